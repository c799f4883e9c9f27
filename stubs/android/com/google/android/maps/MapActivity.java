/* Stand-in for the Google Maps add-on (the map renderer is not rebuilt): an activity hosting a MapView. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
