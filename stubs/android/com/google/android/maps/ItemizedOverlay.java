/*
 * Stand-in for the Google Maps add-on (the map renderer is not rebuilt): a layer of items that
 * populate() reads from createItem and size; onTap(index) is an item tap.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private ArrayList<Item> items = new ArrayList<Item>();

    /**
     * defaultMarker is ignored here, while the add-on draws it for items that have no marker of
     * their own.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        ArrayList<Item> populated = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            populated.add(createItem(i));
        }
        items = populated;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    protected static Drawable boundCenterBottom(Drawable balloon) {
        balloon.setBounds(-balloon.getIntrinsicWidth() / 2, -balloon.getIntrinsicHeight(),
                balloon.getIntrinsicWidth() / 2, 0);
        return balloon;
    }
}
