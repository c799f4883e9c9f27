/*
 * Shows mensas as markers on a Google map. The markers come from the provider's "mensas" URI, or
 * from the intent's data under ACTION_VIEW. One managed cursor feeds MensaOverlay. A second cursor
 * on the same URI only decides whether the "no mensas" message shows, and a content observer
 * re-checks it after each change. A double tap zooms in at the tapped point, and two layout
 * buttons zoom in and out. Tapping a balloon either returns the mensa URI under ACTION_PICK or
 * opens the meal menu for it.
 */
package de.zalvovo.app.miratec.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;

public class MensaMapActivity extends MapActivity {

    private MapView mapView;
    private MapController mapController;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.mensa_selection_map);

        mapView = (MapView) findViewById(R.id.mapview);
        mapController = mapView.getController();

        Uri mensasUri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("mensas").build();
        // A data URI counts only with ACTION_VIEW and when it is non-null; otherwise every mensa
        // is shown.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW))
            if (getIntent().getData() != null)
                mensasUri = getIntent().getData();

        // The built-in zoom controls are turned off because the layout's own buttons replace them.
        mapView.setBuiltInZoomControls(false);
        mapView.displayZoomControls(false);
        OnGestureListener doubleTapListener = new SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // zoomInFixing keeps the tapped pixel at the same screen position while the zoom
                // level rises by one.
                mapController.zoomInFixing((int) e.getX(), (int) e.getY());
                return super.onDoubleTap(e);
            }
        };
        final GestureDetector gestureDetector = new GestureDetector(doubleTapListener);

        mapView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        Button zoomOutButton = (Button) findViewById(R.id.btn_zoom_out);
        zoomOutButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mapController.zoomOut();
            }
        });
        Button zoomInButton = (Button) findViewById(R.id.btn_zoom_in);
        zoomInButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mapController.zoomIn();
            }
        });

        // The overlay gets its own cursor, which it requeries and walks on a background thread.
        // This one is only counted here.
        final Cursor mensasCursor = managedQuery(mensasUri, null, null, null, null);
        Cursor mensasOverlayCursor = managedQuery(mensasUri, null, null, null, null);
        new MensaOverlay(this, mapView, mensasOverlayCursor, new MensaOverlay.OnBalloonTapHandler() {

            @Override
            public void onBalloonTap(Uri mensaUri) {
                Intent intent = new Intent();
                intent.setData(mensaUri);
                if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    intent.setClass(MensaMapActivity.this,
                            MiraTec.getActivityClass(MensaMapActivity.this,
                                    R.string.activity_meal_menu));
                    startActivity(intent);
                }
            }
        });
        // An empty result shows the no-mensas text over the map, and any rows hide it.
        if (mensasCursor.getCount() > 0) {
            hideOverlayMessage();
        } else {
            setOverlayMessage(R.string.map_overlay_no_mensas);
        }
        // The observer's Handler belongs to the thread running onCreate, so the requery and view
        // updates run there after each provider change.
        mensasCursor.registerContentObserver(new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                mensasCursor.requery();
                if (mensasCursor.getCount() > 0) {
                    hideOverlayMessage();
                } else {
                    setOverlayMessage(R.string.map_overlay_no_mensas);
                }
            }
        });
    }

    private void hideOverlayMessage() {
        ((TextView) findViewById(R.id.mapoverlay)).setVisibility(View.GONE);
    }

    private void setOverlayMessage(int resId) {
        TextView view = (TextView) findViewById(R.id.mapoverlay);
        view.setText(resId);
        view.setVisibility(View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.maps.MapActivity#isRouteDisplayed()
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result is forwarded to the parent activity, which is then finished.
        if (resultCode == Activity.RESULT_OK) {
            getParent().setResult(resultCode, data);
            getParent().finish();
        }
    }
}
