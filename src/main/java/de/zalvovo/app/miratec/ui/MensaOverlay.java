/*
 * Balloon map overlay whose markers are built from a mensa cursor. FillItemsTask reads id,
 * coordinates, name and address on a background thread into a new list. It then posts a swap to
 * mHandler's thread that replaces items and calls populate. The constructor starts the first fill,
 * and a content observer starts a fill with a requery on every change. Until the first swap, items
 * is null and the overlay reports zero items. A balloon tap is turned into the URI mensas/<id> and
 * passed to the OnBalloonTapHandler.
 */
package de.zalvovo.app.miratec.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;

import java.util.ArrayList;

public class MensaOverlay extends BalloonItemizedOverlay<MensaOverlay.MensaOverlayItem> {

    public static interface OnBalloonTapHandler {

        public void onBalloonTap(Uri mensaUri);
    }

    private ArrayList<MensaOverlayItem> items;
    private Context context;
    private FillItemsTask task;
    private Drawable marker;
    /**
     * Created on the constructing thread, which in MensaMapActivity is the UI thread; the observer
     * callbacks and item swaps run there.
     */
    private Handler mHandler = new Handler();
    private MapView map;
    private OnBalloonTapHandler onBalloonTapHandler;

    public MensaOverlay(Context ctx, MapView map, Cursor cursor, OnBalloonTapHandler tapHandler) {
        // getMarker is called once for the superclass's default marker and once for the items.
        // Each call loads the drawable and sets its bounds.
        super(getMarker(ctx), map);
        this.marker = getMarker(ctx);
        this.context = ctx;
        this.map = map;
        this.onBalloonTapHandler = tapHandler;

        // Called without arguments, so params is empty and the first fill reads the cursor without
        // requerying.
        task = new FillItemsTask(cursor);
        task.execute();
        cursor.registerContentObserver(new ContentObserver(mHandler) {

            @Override
            public void onChange(boolean selfChange) {
                // Each change replaces the task reference with a new fill that requeries first.
                // Overlapping fills are ordered by the overlay lock inside doInBackground.
                if (task != null) {
                    synchronized (task) {
                        task = new FillItemsTask(cursor);
                        task.execute(true);
                    }
                } else {
                    task = new FillItemsTask(cursor);
                    task.execute(true);
                }
            }
        });
        // items is still null here, so populate sees size 0 and the overlay starts empty.
        populate();
    }

    private static Drawable getMarker(Context ctx) {
        Drawable d = ctx.getResources().getDrawable(R.drawable.restaurant);
        // boundCenterBottom puts the bounds' bottom centre at the anchor, so the pin's tip marks
        // the location.
        boundCenterBottom(d);
        return d;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.google.android.maps.ItemizedOverlay#createItem(int)
     */
    @Override
    protected MensaOverlayItem createItem(int i) {
        // Indices come from populate, which asks for 0 to size()-1, so a null list is never
        // indexed.
        return items == null ? null : items.get(i);
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.maps.ItemizedOverlay#size()
     */
    @Override
    public int size() {
        return items == null ? 0 : items.size();
    }

    private class FillItemsTask extends AsyncTask<Boolean, Integer, Void> {

        private Cursor c;

        public FillItemsTask(Cursor cursor) {
            c = cursor;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // One fill at a time: each change replaces the task, so the lock is the overlay.
            synchronized (MensaOverlay.this) {
                // A stale or closed cursor makes the fill stop without posting, and the overlay
                // keeps its previous items.
                try {
                    // true is passed only by the observer, so only change-driven fills requery.
                    if (params.length > 0 && params[0])
                        c.requery();
                    final int idCol = c.getColumnIndex(Tables.MENSA_COL_ID.getName());
                    final int latCol = c.getColumnIndex(Tables.MENSA_COL_LATITUDE.getName());
                    final int lonCol = c.getColumnIndex(Tables.MENSA_COL_LONGITUDE.getName());
                    final int nameCol = c.getColumnIndex(Tables.MENSA_COL_NAME.getName());
                    final int streetCol = c.getColumnIndex(Tables.MENSA_COL_STREET.getName());
                    final int cityCol = c.getColumnIndex(Tables.MENSA_COL_CITY.getName());
                    final int zipCol = c.getColumnIndex(Tables.MENSA_COL_POSTAL_CODE.getName());
                    final int count = c.getCount();
                    final ArrayList<MensaOverlayItem> newItems = new ArrayList<MensaOverlayItem>(count);
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        long id = c.getLong(idCol);
                        // Degrees become integer microdegrees for GeoPoint, cast toward zero:
                        // 52.520008 becomes 52520008.
                        int lat = (int) (c.getDouble(latCol) * 1E6);
                        int lon = (int) (c.getDouble(lonCol) * 1E6);
                        String name = c.getString(nameCol);
                        String street = c.getString(streetCol);
                        String zip = c.getString(zipCol);
                        String city = c.getString(cityCol);
                        GeoPoint point = new GeoPoint(lat, lon);
                        // The snippet is "<street>\n<zip> <city>". String.valueOf and append write
                        // the text "null" for null values.
                        MensaOverlayItem item = new MensaOverlayItem(point, name, new StringBuilder(
                                String.valueOf(street)).append('\n').append(zip).append(' ').append(city)
                                .toString(), id, marker);
                        newItems.add(item);
                    }
                    // The map draws on the UI thread, so the items change there. The overlay is
                    // taken off the map while they are replaced and only re-added after
                    // populate().
                    mHandler.post(new Runnable() {
                        public void run() {
                            map.getOverlays().remove(MensaOverlay.this);
                            items = newItems;
                            populate();
                            map.getOverlays().add(MensaOverlay.this);
                            map.invalidate();
                        }
                    });

                } catch (StaleDataException e) {
                } catch (IllegalStateException e) {
                }
                return null;
            }
        }
    }

    public static class MensaOverlayItem extends OverlayItem {

        /**
         * Kept for onBalloonTap, which builds the mensa URI from it.
         */
        long id;
        Drawable marker;

        /**
         * Create a new OverlayItem
         * @param point Indicates the geographic coordinates for this
         *            OverlayItem
         * @param mensaName A String showing when tapped
         * @param mensaInfo A String showing below the title
         */
        public MensaOverlayItem(GeoPoint point, String mensaName, String mensaInfo, long id,
                Drawable marker) {
            super(point, mensaName, mensaInfo);
            this.id = id;
            this.marker = marker;
        }

        @Override
        public Drawable getMarker(int stateBitset) {
            return marker;
        }

        public long getId() {
            return id;
        }
    }

    @Override
    protected boolean onBalloonTap(int index, MensaOverlayItem item) {
        // For id 7 this gives <provider URI>/mensas/7.
        Uri mensaUri = MiraTec.getContentProviderUri(context).buildUpon().appendPath("mensas")
                .appendPath(Long.toString(item.getId())).build();
        onBalloonTapHandler.onBalloonTap(mensaUri);
        // Returning true marks the tap as handled.
        return true;
    }
}
