/*
 * Runs the sync service under Robolectric against the local server that the TestServer rule
 * provides, and checks what the service leaves in the content provider. Each test starts the
 * service with an intent and then drives it to completion with TestData.runStartedServices, so the
 * assertions see a finished sync. Rows are read back through content URIs built by TestData.uri.
 * Counts on nested paths such as menus/1/mensas check the links between stored rows as well as the
 * rows themselves. The tests cover progress reporting, reuse of the stored etag, deletion of rows
 * the server no longer lists, and the error result of a meal-menu sync.
 */
package de.zalvovo.app.miratec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;
import de.zalvovo.app.miratec.lite.MealMenuActivity;
import de.zalvovo.app.miratec.providers.MiraTecContentProvider;
import de.zalvovo.app.miratec.storage.Tables;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * JUnit needs a rule field to be public. The server runs for each test, and some tests stop it
     * to put another server in its place or to make the sync fail.
     */
    @Rule
    public final TestServer server = new TestServer();

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    /**
     * Waits for background workers after every test so that work queued by one test cannot finish
     * during the next one.
     */
    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    /**
     * Under Robolectric, startService only records the intent, and runStartedServices then
     * executes it, so a caller can assert as soon as this method returns.
     */
    private void syncMensas() throws Exception {
        app.startService(new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC_MENSAS));
        TestData.runStartedServices(app);
    }

    /**
     * Returns null when no row exists, which lets tests check deletion as well as the stored name.
     * The finally block closes the cursor on both paths.
     */
    private String mensaName(long id) {
        Cursor c = cr.query(TestData.uri(app, "mensas/" + id), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(Tables.MENSA_COL_NAME.getName())) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void mensaSyncStoresTheMenusAndMensasAndReportsItsProgress() throws Exception {
        // The observer is registered before the sync starts so that the first notification is
        // caught. Each change is recorded as "type progress" read from the sync-state row. A
        // change that finds no row adds nothing.
        final Uri syncState = TestData.uri(app, "syncstate");
        final List<String> progress = new ArrayList<String>();
        // With a null Handler, the ContentObserver gets onChange called directly on the thread
        // that sends the notification.
        cr.registerContentObserver(syncState, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor c = cr.query(syncState, null, null, null, null);
                if (c.moveToFirst()) {
                    progress.add(c.getString(c.getColumnIndex(MiraTecContentProvider.SYNC_STATE_COL_TYPE)) + " "
                            + c.getString(c.getColumnIndex(MiraTecContentProvider.SYNC_STATE_COL_PROGRESS)));
                }
                c.close();
            }
        });
        syncMensas();
        assertEquals(3, TestData.count(cr, TestData.uri(app, "menus")));
        assertEquals(5, TestData.count(cr, TestData.uri(app, "mensas")));
        assertEquals(2, TestData.count(cr, TestData.uri(app, "menus/1/mensas")));
        assertEquals("Mensa Garching", mensaName(32));
        assertNotNull(new Prefs(app).getMenusListEtag());
        // The first entry must come from the mensa phase, and the sync-state table must be empty
        // again once the sync has ended.
        assertTrue(progress.toString(), progress.size() > 0 && progress.get(0).startsWith("mensas "));
        assertEquals(0, TestData.count(cr, syncState));
    }

    @Test
    public void aSecondMensaSyncSendsTheEtagAndWhatTheServerNoLongerListsIsDeleted() throws Exception {
        // The first sync stores an etag. The second sync must then leave the local edits alone:
        // mensa 32 keeps its new name, and the count grows from 5 to 7 through the two mensas
        // added by hand.
        syncMensas();
        ContentValues renamed = new ContentValues();
        renamed.put(Tables.MENSA_COL_NAME.getName(), "Renamed");
        cr.update(TestData.uri(app, "mensas/32"), renamed, null, null);
        TestData.mensa(app, 1, 19, "Closed mensa", "Hessen", "Frankfurt am Main");
        TestData.menu(app, 99, "Closed menu");
        TestData.mensa(app, 99, 990, "Mensa of a closed menu", "Hessen", "Kassel");

        syncMensas();
        assertEquals("Renamed", mensaName(32));
        assertEquals(7, TestData.count(cr, TestData.uri(app, "mensas")));

        // Clearing the etag makes the next sync fetch and apply the full list. That restores the
        // name, brings the count back to 5, and removes the unknown menu 99 together with mensa
        // 19.
        new Prefs(app).setMenusListEtag(null);
        syncMensas();
        assertEquals("Mensa Garching", mensaName(32));
        assertEquals(5, TestData.count(cr, TestData.uri(app, "mensas")));
        assertEquals(0, TestData.count(cr, TestData.uri(app, "menus/99")));
        assertEquals(null, mensaName(19));
    }

    @Test
    public void anEmptyMenuListFromTheServerDeletesEveryMenu() throws Exception {
        TestData.menu(app, 99, "Closed menu");
        TestData.mensa(app, 99, 990, "Mensa of a closed menu", "Hessen", "Kassel");
        // The rule's server is stopped so that a standalone server can serve a data file that
        // lists no menus and no meals.
        server.stop();
        java.io.File noMenus = java.io.File.createTempFile("data", ".json");
        java.nio.file.Files.write(noMenus.toPath(), "{\"menus\": [], \"meals\": []}".getBytes("UTF-8"));
        // Started on CanteenServer.PORT so the sync reaches it in place of the stopped server. The
        // finally block stops it even if the sync throws.
        canteenserver.CanteenServer empty = canteenserver.CanteenServer.start(canteenserver.CanteenServer.PORT, noMenus);
        try {
            syncMensas();
        } finally {
            empty.stop();
        }
        // An empty list deletes every menu and every mensa, including the ones stored by hand, and
        // still stores an etag.
        assertEquals(0, TestData.count(cr, TestData.uri(app, "menus")));
        assertEquals(0, TestData.count(cr, TestData.uri(app, "mensas")));
        assertNotNull(new Prefs(app).getMenusListEtag());
    }

    @Test
    public void mealSyncStoresTheMenuWhichTheLaunchersMealMenuShowsAfterItsRefresh() throws Exception {
        // A photo is uploaded for meal 1002 through a second user before the sync, so the meal
        // sync has a photo to store. Its server id is kept so the stored row can be found later.
        long photoId = TestData.otherUser().addPhoto(1002, new java.io.ByteArrayInputStream(TestData.jpeg())).getResult().getId();
        syncMensas();

        Uri mensa = TestData.uri(app, "mensas/11");
        MealMenuActivity menu = Robolectric.buildActivity(MealMenuActivity.class, new Intent(Intent.ACTION_VIEW, mensa)).setup().get();
        // Opening the menu only queues a refresh, so the list stays empty until the queued service
        // runs. After that it shows 3 groups.
        assertEquals(0, menu.getExpandableListAdapter().getGroupCount());
        TestData.runStartedServices(app);
        assertEquals(3, menu.getExpandableListAdapter().getGroupCount());
        assertEquals(5, TestData.count(cr, TestData.uri(app, "menus/1/meals")));
        assertEquals(2, TestData.count(cr, TestData.uri(app, "meals/1002/prices")));
        assertEquals(2, TestData.count(cr, TestData.uri(app, "meals/1002/additives")));
        assertEquals(1, TestData.count(cr, TestData.uri(app, "meals/1004/additives")));
        assertEquals(1, TestData.count(cr, TestData.uri(app, "photos/" + photoId)));
        assertEquals(1, TestData.count(cr, TestData.uri(app, "meals/1002/photos")));
    }

    @Test
    public void aMenuTheServerDoesNotKnowIsDeleted() throws Exception {
        TestData.menu(app, 99, "Closed menu");
        // Mensa 99 belongs to menu 99, which the server does not know, so syncing its meal menu
        // has to fail.
        Uri mensa = TestData.mensa(app, 99, 990, "Mensa of a closed menu", "Hessen", "Kassel");
        TestData.meal(app, 99, 9901, "Old meal", null, 0, null);
        // A one-element array, because the anonymous receiver can only capture final locals. It
        // keeps 0 if no result is delivered.
        final int[] result = { 0 };
        Intent sync = new Intent(SyncService.ACTION_SYNC_MEAL_MENU, mensa, app, SyncService.class);
        sync.putExtra(SyncService.EXTRA_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
            }
        });
        app.startService(sync);
        TestData.runStartedServices(app);
        // The failure is reported as RESULT_IO_ERROR. The last broadcast sent must be the stop
        // broadcast, and the unknown menu and its meal must be deleted locally.
        assertEquals(SyncService.RESULT_IO_ERROR, result[0]);
        List<Intent> broadcasts = org.robolectric.Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(SyncService.ACTION_SYNC_STOPPED, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(0, TestData.count(cr, TestData.uri(app, "menus/99")));
        assertEquals(0, TestData.count(cr, TestData.uri(app, "meals/9901")));
    }
}
