/*
 * Drives the interactive features service against the canteen server: posting a rating with a
 * comment, retrying a post that failed through alarms, and deleting and reporting photos. Each
 * test starts the service with an explicit intent and runs it synchronously through
 * TestData.runStartedServices. It then reads the meal or photo row back from the provider and,
 * where it matters, what the server holds, the latest toast or a posted notification. The server
 * rule runs for each test, and a meal with id 1002 dated yesterday is stored before each one.
 */
package de.zalvovo.app.miratec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.storage.Tables;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InteractiveFeaturesServiceTest {

    @Rule
    public final TestServer server = new TestServer();

    private Application app;
    private Uri meal;

    @Before
    public void storeMeal() {
        app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        // The URI that the insert returned serves both as the intent's data and for reading the
        // meal's columns back.
        meal = TestData.meal(app, 1, 1002, "Spaghetti Bolognese", "Hauptgericht", -1, null);
    }

    private void run(String action, Uri data, Intent extras) throws Exception {
        // The explicit component lets runStartedServices find the service class to build.
        Intent intent = new Intent(action, data, app, InteractiveFeaturesService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        app.startService(intent);
        TestData.runStartedServices(app);
    }

    private String column(Uri uri, String column) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        try {
            // Returns null when the URI matches no row; values are read as strings, so numbers
            // compare as "4" or "0".
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    private Intent rating(int stars, String comment) {
        return new Intent().putExtra(InteractiveFeaturesService.EXTRA_MEAL_COMMENT_RATING, stars)
                .putExtra(InteractiveFeaturesService.EXTRA_MEAL_COMMENT_TEXT, comment);
    }

    /**
     * Refused photo actions are looked up by id, 3000000 plus the photo id.
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void aRatingIsSentAndTheServersRatingCommentAndAverageAreStored() throws Exception {
        // The other user's rating of 2, averaged with the app's rating of 4, gives the server
        // average of 3.
        TestData.otherUser().setMyRating(1002, (byte) 2, null);
        // Non-ASCII characters check that the comment survives sending and storing unchanged.
        String comment = "Käse gut gewürzt, süß, schön, 2 €";
        run(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, meal, rating(4, comment));
        assertEquals("4", column(meal, Tables.MEAL_COL_OWN_RATING.getName()));
        assertEquals(comment, column(meal, Tables.MEAL_COL_OWN_COMMENT.getName()));
        assertEquals(3.0f, Float.parseFloat(column(meal, Tables.MEAL_COL_AVERAGE_RATING.getName())), 0.001);
        // The comment is read back from the server through the app's own client, whose rating it
        // is.
        assertEquals(comment, new MiraTecApi(app).getMyRating(1002).getResult().getComment());
    }

    @Test
    public void aRatingThatCannotBeSentIsKeptAndRetriedWithABackoffUpToItsCap() throws Exception {
        // With the server stopped, the post cannot be sent.
        server.stop();
        run(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, meal, rating(5, "Great"));
        // The rating and comment are kept locally even though sending failed.
        assertEquals("5", column(meal, Tables.MEAL_COL_OWN_RATING.getName()));
        assertEquals("Great", column(meal, Tables.MEAL_COL_OWN_COMMENT.getName()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type);
        // The first retry is due 1000 ms after now on the elapsed clock and wakes the device.
        assertEquals(SystemClock.elapsedRealtime() + 1000, first.triggerAtTime);
        Intent retry = shadowOf(first.operation).getSavedIntent();
        assertEquals(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, retry.getAction());

        // The retry count travels as a long extra under the service class name plus ".retryCount".
        String retryCount = InteractiveFeaturesService.class.getName() + ".retryCount";
        run(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, meal, rating(5, "Great").putExtra(retryCount, 3L));
        // The expected delays fit 1000 ms doubled for each retry: a count of 3 gives 8000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 8000, alarms.getNextScheduledAlarm().triggerAtTime);
        run(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, meal, rating(5, "Great").putExtra(retryCount, 11L));
        // A count of 11 gives 1000 times 2048, which is 2048000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 2048000, alarms.getNextScheduledAlarm().triggerAtTime);
        run(InteractiveFeaturesService.ACTION_POST_MEAL_COMMENT, meal, rating(5, "Great").putExtra(retryCount, 40L));
        // A count of 40 stays at 2048000 ms, the cap.
        assertEquals(SystemClock.elapsedRealtime() + 2048000, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void anOwnPhotoIsDeletedOnceTheServerConfirms() throws Exception {
        // The photo is uploaded through the app's own client, so it is stored as own.
        Uri photo = TestData.photo(app, new MiraTecApi(app), 1002);
        run(InteractiveFeaturesService.ACTION_DELETE_PHOTO, photo, null);
        // The row is gone locally, and the server lists no photo for the meal any more.
        assertEquals(0, TestData.count(app.getContentResolver(), photo));
        assertEquals(0, TestData.otherUser().getPhotos(1002).getResult().size());
        assertEquals(app.getString(R.string.delete_photo_successfull_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedDeleteOrReportTakesBackTheMarkAndNotifies() throws Exception {
        Uri others = TestData.photo(app, TestData.otherUser(), 1002);
        long othersId = Long.parseLong(others.getLastPathSegment());
        run(InteractiveFeaturesService.ACTION_DELETE_PHOTO, others, null);
        // The deleted mark is set back to 0 after the server refuses.
        assertEquals("0", column(others, Tables.USER_PHOTO_COL_DELETED.getName()));
        Notification refused = notification(3000000 + (int) othersId);
        assertEquals(app.getString(R.string.delete_photo_server_error_notification_title),
                refused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the server's refusal message.
        assertEquals("Only its uploader can delete a photo", refused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Uri own = TestData.photo(app, new MiraTecApi(app), 1002);
        Intent reason = new Intent().putExtra(InteractiveFeaturesService.EXTRA_REPORT_PHOTO_REASON,
                InteractiveFeaturesService.PHOTO_REPORT_REASON_OTHER);
        // A report of one's own photo is refused, which takes back the reported mark and posts the
        // report error notification.
        run(InteractiveFeaturesService.ACTION_REPORT_PHOTO, own, reason);
        assertEquals("0", column(own, Tables.USER_PHOTO_COL_REPORTED.getName()));
        Notification refusedReport = notification(3000000 + Integer.parseInt(own.getLastPathSegment()));
        assertEquals(app.getString(R.string.report_photo_server_error_notification_title),
                refusedReport.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The server recorded no report for the refused one.
        assertTrue(server.get().getReports().isEmpty());
    }

    @Test
    public void aReportSendsItsReasonAndComment() throws Exception {
        Uri others = TestData.photo(app, TestData.otherUser(), 1002);
        Intent report = new Intent()
                .putExtra(InteractiveFeaturesService.EXTRA_REPORT_PHOTO_REASON, InteractiveFeaturesService.PHOTO_REPORT_REASON_WRONG_MEAL)
                .putExtra(InteractiveFeaturesService.EXTRA_REPORT_PHOTO_COMMENT, "That is a salad");
        run(InteractiveFeaturesService.ACTION_REPORT_PHOTO, others, report);
        assertEquals(1, server.get().getReports().size());
        // The server records each report as the photo id, the reason as wrong_meal and the
        // comment, separated by colons.
        assertEquals(others.getLastPathSegment() + ": wrong_meal: That is a salad", server.get().getReports().get(0));
        assertEquals("1", column(others, Tables.USER_PHOTO_COL_REPORTED.getName()));
        assertEquals(app.getString(R.string.report_photo_successfull_toast), ShadowToast.getTextOfLatestToast());
        // A successful report posts no refusal notification under the photo's id.
        assertNull(notification(3000000 + Integer.parseInt(others.getLastPathSegment())));
        // The reported photo's row stays, with its URL intact.
        assertNotNull(column(others, Tables.USER_PHOTO_COL_URL_FULL.getName()));
    }
}
