/* Stand-in for the Google Maps add-on (the map renderer is not rebuilt): a layer on a MapView. */
package com.google.android.maps;

public abstract class Overlay {
}
