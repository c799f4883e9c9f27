/*
 * Tests the app's content provider through the content resolver. The cases are listing meal dates
 * and filtering meals by day ranges given as unpadded y/m/d path segments, deleting a menu with
 * all rows that hang off it, updating a photo that is inserted again, and holding back change
 * notifications while suspension is enabled. Each test inserts its own rows with TestData and
 * reads them back through cursors, and names() lists meal names in the order the provider returns
 * them.
 */
package de.zalvovo.app.miratec.providers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.storage.Tables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiraTecContentProviderTest {

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    private Uri uri(String path) {
        return TestData.uri(app, path);
    }

    /** y/m/d of the day dayOffset days from today, unpadded as the app builds it. */
    private static String day(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Calendar.MONTH counts from zero, hence the +1; March 5 gives year/3/5 without leading
        // zeros.
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
    }

    private List<String> names(Uri uri) {
        List<String> names = new ArrayList<String>();
        Cursor c = cr.query(uri, null, null, null, null);
        // An empty result yields an empty list, because isAfterLast is already true after
        // moveToFirst.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex(Tables.MEAL_COL_NAME.getName())));
        }
        c.close();
        return names;
    }

    @Test
    public void dateRangesAndMealDates() {
        TestData.menu(app, 1, "One");
        TestData.menu(app, 2, "Two");
        // Menu 1 has meals two days ago, yesterday, two today and one in three days; the meal of
        // menu 2 today must never show up in menu 1's results.
        TestData.meal(app, 1, 1, "a", "x", -2, null);
        TestData.meal(app, 1, 2, "b", "x", -1, null);
        TestData.meal(app, 1, 3, "c", "x", 0, null);
        TestData.meal(app, 1, 4, "d", "y", 0, null);
        TestData.meal(app, 1, 5, "e", "x", 3, null);
        TestData.meal(app, 2, 6, "other", "x", 0, null);

        Cursor dates = cr.query(uri("menus/1/mealdates"), null, null, null, null);
        // There are four distinct dates, -2, -1, 0 and 3, because today's two meals count once.
        assertEquals(4, dates.getCount());
        dates.moveToFirst();
        // The first row holds the earliest date, in the database's own format.
        assertEquals(TestData.date(-2), dates.getString(dates.getColumnIndex(Tables.MEAL_COL_DATE.getName())));
        dates.close();

        // date-min includes the given day: today's c and d plus e three days ahead.
        assertEquals(Arrays.asList("c", "d", "e"), names(uri("menus/1/meals/date-min/" + day(0))));
        // date-between takes a start day and a number of days, so from yesterday for 2 days gives
        // b, c and d, while e three days ahead falls outside.
        assertEquals(Arrays.asList("b", "c", "d"), names(uri("menus/1/meals/date-between/" + day(-1) + "/2")));
        // One day from today gives only today's meals, c and d.
        assertEquals(Arrays.asList("c", "d"), names(uri("menus/1/meals/date-between/" + day(0) + "/1")));
        // date-max leaves out the given day, so only a and b, from before today, are returned.
        assertEquals(Arrays.asList("a", "b"), names(uri("menus/1/meals/date-max/" + day(0))));
    }

    @Test
    public void deletingAMenuDeletesItsMensasAndItsMealsWithTheirPricesAdditivesAndPhotos() {
        TestData.menu(app, 1, "One");
        TestData.menu(app, 2, "Two");
        TestData.mensa(app, 1, 10, "Nord", "Hessen", "Frankfurt");
        TestData.mensa(app, 2, 20, "Süd", "Hessen", "Darmstadt");
        TestData.meal(app, 1, 100, "Pasta", "Main", 0, null);
        TestData.meal(app, 2, 200, "Soup", "Main", 0, null);
        // Each meal gets one price, one additive and one photo, so that removal under menu 1 and
        // survival under menu 2 can both be checked.
        for (long meal : new long[] { 100, 200 }) {
            TestData.price(app, meal, 2.5f, "EUR", null);
            ContentValues additive = new ContentValues();
            additive.put(Tables.ADDITIVE_COL_NAME.getName(), "Colour " + meal);
            cr.insert(uri("meals/" + meal + "/additives"), additive);
            ContentValues photo = new ContentValues();
            // Photo ids are the meal id plus one, 101 and 201.
            photo.put(Tables.USER_PHOTO_COL_ID.getName(), meal + 1);
            photo.put(Tables.USER_PHOTO_COL_URL_FULL.getName(), "http://127.0.0.1/full");
            photo.put(Tables.USER_PHOTO_COL_URL_THUMB.getName(), "http://127.0.0.1/thumb");
            photo.put(Tables.USER_PHOTO_COL_DATE_TIME.getName(), "2026-01-01 12:00:00");
            cr.insert(uri("meals/" + meal + "/photos"), photo);
        }

        cr.delete(uri("menus/1"), null, null);

        assertEquals(1, TestData.count(cr, uri("menus")));
        assertEquals(0, TestData.count(cr, uri("menus/1/mensas")));
        assertEquals(0, TestData.count(cr, uri("meals/100")));
        assertEquals(0, TestData.count(cr, uri("meals/100/prices")));
        assertEquals(0, TestData.count(cr, uri("meals/100/additives")));
        // Photo 101 belonged to meal 100, so it must be gone when looked up by its own id.
        assertEquals(0, TestData.count(cr, uri("photos/101")));
        // Every row under menu 2 must survive the delete.
        assertEquals(1, TestData.count(cr, uri("menus/2/mensas")));
        assertEquals(1, TestData.count(cr, uri("meals/200/prices")));
        assertEquals(1, TestData.count(cr, uri("meals/200/additives")));
        assertEquals(1, TestData.count(cr, uri("meals/200/photos")));
    }

    @Test
    public void aPhotoInsertedAgainForItsMealIsUpdated() {
        TestData.menu(app, 1, "One");
        TestData.meal(app, 1, 100, "Pasta", "Main", 0, null);
        ContentValues photo = new ContentValues();
        photo.put(Tables.USER_PHOTO_COL_ID.getName(), 101);
        photo.put(Tables.USER_PHOTO_COL_URL_FULL.getName(), "http://127.0.0.1/full");
        photo.put(Tables.USER_PHOTO_COL_URL_THUMB.getName(), "http://127.0.0.1/thumb");
        photo.put(Tables.USER_PHOTO_COL_DATE_TIME.getName(), "2026-01-01 12:00:00");
        cr.insert(uri("meals/100/photos"), photo);
        photo.put(Tables.USER_PHOTO_COL_URL_FULL.getName(), "http://127.0.0.1/full2");
        // The second insert reuses photo id 101 with a changed full URL, so it must update the row
        // rather than add one.
        cr.insert(uri("meals/100/photos"), photo);

        Cursor c = cr.query(uri("photos/101"), null, null, null, null);
        c.moveToFirst();
        assertEquals("http://127.0.0.1/full2", c.getString(c.getColumnIndex(Tables.USER_PHOTO_COL_URL_FULL.getName())));
        c.close();
        assertEquals(1, TestData.count(cr, uri("meals/100/photos")));
    }

    @Test
    public void suspendedNotificationsAreHeldAndReleasedInOrderOfTheirLatestChange() {
        final List<Uri> notified = new ArrayList<Uri>();
        // The observer watches the provider root together with its descendants, so every change
        // URI under it is recorded.
        cr.registerContentObserver(uri(""), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                notified.add(changed);
            }
        });
        ContentValues suspend = new ContentValues();
        suspend.put("enabled", true);
        cr.update(uri("suspension"), suspend, null, null);
        // Enabling suspension itself may notify, so the list is cleared before anything is
        // counted.
        notified.clear();

        TestData.menu(app, 3, "Three");
        ContentValues rename = new ContentValues();
        rename.put(Tables.MENU_COL_NAME.getName(), "Drei");
        cr.update(uri("menus/3"), rename, null, null);
        // Neither the insert nor the rename made while suspended is delivered.
        assertEquals(0, notified.size());

        ContentValues progress = new ContentValues();
        progress.put("type", "mensas");
        progress.put("progress", 50);
        cr.update(uri("syncstate"), progress, null, null);
        // A sync-state update is still delivered at once while suspended.
        assertEquals(Arrays.asList(uri("syncstate")), notified);

        notified.clear();
        suspend.put("enabled", false);
        cr.update(uri("suspension"), suspend, null, null);
        // Disabling delivers the held changes, menus from the insert and menus/3 from the rename,
        // between two notifications of the suspension URI.
        assertEquals(Arrays.asList(uri("suspension"), uri("menus"), uri("menus/3"), uri("suspension")), notified);
    }
}
