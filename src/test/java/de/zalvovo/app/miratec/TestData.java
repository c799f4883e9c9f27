/*
 * Writes test rows through the app's content resolver under the provider URI: mensas and meals go
 * under their menu's path, and prices and photos under their meal's path. The helpers also format
 * dates as the database stores them, count rows and make small JPEGs. A second client acts as
 * another user of the local canteen server. The rest drive Robolectric's recorded service starts
 * and the main looper, and waitFor and awaitIdleWorkers poll with a ten-second limit so that work
 * posted by background threads runs before assertions or before the next test.
 */
package de.zalvovo.app.miratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.zalvovo.app.miratec.storage.Tables;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Stores menus, mensas and meals through the app's content provider, as the sync does.
 */
public class TestData {

    /**
     * Every path is relative to the provider URI, so "" is its root and "menus/1" one menu.
     */
    public static Uri uri(Context context, String path) {
        return Uri.withAppendedPath(MiraTec.getContentProviderUri(context), path);
    }

    public static void menu(Context context, long id, String name) {
        ContentValues values = new ContentValues();
        values.put(Tables.MENU_COL_ID.getName(), id);
        values.put(Tables.MENU_COL_NAME.getName(), name);
        context.getContentResolver().insert(uri(context, "menus"), values);
    }

    public static Uri mensa(Context context, long menuId, long id, String name, String state, String city) {
        ContentValues values = new ContentValues();
        values.put(Tables.MENSA_COL_ID.getName(), id);
        values.put(Tables.MENSA_COL_NAME.getName(), name);
        values.put(Tables.MENSA_COL_STATE.getName(), state);
        values.put(Tables.MENSA_COL_CITY.getName(), city);
        // Postal code, street and coordinates derive from the id so that each mensa differs; for
        // id 10 that is "100010", "Street 10", latitude 50.1 and longitude 8.1.
        values.put(Tables.MENSA_COL_POSTAL_CODE.getName(), "1000" + id);
        values.put(Tables.MENSA_COL_STREET.getName(), "Street " + id);
        values.put(Tables.MENSA_COL_LATITUDE.getName(), 50.0 + id / 100.0);
        values.put(Tables.MENSA_COL_LONGITUDE.getName(), 8.0 + id / 100.0);
        return context.getContentResolver().insert(uri(context, "menus/" + menuId + "/mensas"), values);
    }

    /**
     * The rating is a boxed Float so that a test can pass null for a meal with no average rating.
     */
    public static Uri meal(Context context, long menuId, long id, String name, String category, int dayOffset, Float rating) {
        ContentValues values = new ContentValues();
        values.put(Tables.MEAL_COL_ID.getName(), id);
        values.put(Tables.MEAL_COL_NAME.getName(), name);
        values.put(Tables.MEAL_COL_TYPE.getName(), category);
        values.put(Tables.MEAL_COL_DATE.getName(), date(dayOffset));
        values.put(Tables.MEAL_COL_AVERAGE_RATING.getName(), rating);
        return context.getContentResolver().insert(uri(context, "menus/" + menuId + "/meals"), values);
    }

    public static void price(Context context, long mealId, float value, String currency, String type) {
        ContentValues values = new ContentValues();
        values.put(Tables.PRICE_COL_VALUE.getName(), value);
        values.put(Tables.PRICE_COL_CURRENCY.getName(), currency);
        values.put(Tables.PRICE_COL_TYPE.getName(), type);
        context.getContentResolver().insert(uri(context, "meals/" + mealId + "/prices"), values);
    }

    /** The day dayOffset days from today, as the database stores it. */
    public static String date(int dayOffset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls month and year over, so an offset of -1 on the first of a month gives
        // the last day of the previous month.
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        return MiraTec.DB_DATE_FORMAT.format(c.getTime());
    }

    public static int count(ContentResolver cr, Uri uri) {
        android.database.Cursor c = cr.query(uri, null, null, null, null);
        try {
            // The cursor is closed in finally even when getCount throws.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A JPEG as the app's uploads make it. */
    public static byte[] jpeg() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A 4x4 bitmap compressed at quality 90 keeps the bytes few while still being a valid
        // JPEG.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Another user of the canteen server, through the API library. */
    public static eu.miratec.api.MiraTecApi otherUser() throws java.io.IOException {
        // This is a separate client with its own credentials, so the server sees it as a different
        // user from the app's client.
        eu.miratec.api.MiraTecApi api = new eu.miratec.api.MiraTecApi("other", "secret", null);
        api.setBaseUrl("http://127.0.0.1:" + canteenserver.CanteenServer.PORT + "/api");
        // The token is fetched once here, and every later call on this client reuses it.
        api.setAccessToken(api.retrieveAccessToken());
        return api;
    }

    /**
     * Uploads a photo of the meal as the given user and stores it under the meal as the app's sync
     * would: own only when the app's own client uploaded it.
     */
    public static Uri photo(Context context, eu.miratec.api.MiraTecApi user, long mealId) throws Exception {
        // getResult yields the server's photo model, which carries the id the server assigned and
        // under which the row is stored.
        eu.miratec.api.model.Photo photo = user.addPhoto(mealId, new java.io.ByteArrayInputStream(jpeg())).getResult();
        ContentValues values = de.zalvovo.app.miratec.service.SyncService.mealPhotoToContentValues(photo, null);
        // The flag is true only for the app's own client subtype, so photos uploaded through
        // otherUser() are stored as someone else's.
        values.put(Tables.USER_PHOTO_COL_OWN.getName(), user instanceof de.zalvovo.app.miratec.api.MiraTecApi);
        return context.getContentResolver().insert(uri(context, "meals/" + mealId + "/photos"), values);
    }

    /** Runs the services that the app started, as Android would: each intent through its service. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent service;
        // Intents are taken off the shadow's queue one at a time, so services that a handled
        // intent starts in turn are run by this same loop until the queue is empty.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Each started intent must name its component class, as the explicit intents the tests
            // build do.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
            // create, handleIntent and destroy run onHandleIntent synchronously on the test
            // thread.
            Robolectric.buildIntentService(type, service).create().handleIntent().destroy();
            // Idling the main looper runs the toasts, notifications and observer callbacks the
            // service posted before the next intent is handled.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the first check runs work that was already posted, so a condition that
            // already holds returns without sleeping.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep lets background threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the fetcher and AsyncTask threads that the test's screens started wait for work,
     * so that none is still busy when the next test opens its database.
     */
    public static void awaitIdleWorkers() {
        // A thread counts as idle when some frame of its stack is a method named take or getTask,
        // where queue and pool workers block for new work. Threads with other names are ignored,
        // and with no matching threads the check holds at once.
        waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().matches("ConcurrentFetcher.*|AsyncTask.*"))
                .allMatch(e -> Arrays.stream(e.getValue()).anyMatch(
                        f -> f.getMethodName().equals("take") || f.getMethodName().equals("getTask"))));
    }
}
