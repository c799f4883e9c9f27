/* Stand-in for the Google Maps add-on (the map renderer is not rebuilt): changes a MapView's zoom. */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public boolean zoomIn() {
        return mapView.setZoom(mapView.getZoomLevel() + 1);
    }

    public boolean zoomOut() {
        return mapView.setZoom(mapView.getZoomLevel() - 1);
    }

    /**
     * The pixel arguments are ignored, while the add-on keeps that screen point fixed as it zooms
     * in.
     */
    public boolean zoomInFixing(int xPixel, int yPixel) {
        return zoomIn();
    }
}
