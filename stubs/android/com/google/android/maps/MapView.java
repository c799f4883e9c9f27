/*
 * Stand-in for the Google Maps add-on's MapView (the map renderer is not rebuilt; no tiles are
 * drawn): holds the overlays and a zoom level from 1 to 21.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private int zoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    boolean setZoom(int level) {
        if (level < 1 || level > 21) {
            return false;
        }
        zoomLevel = level;
        return true;
    }

    /**
     * Empty here, while the add-on shows its built-in zoom controls when on is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }
}
