/*
 * Tests the photo upload service against the canteen server. A meal photo given as a bitmap extra
 * named "data" or as a file URI extra is uploaded, stored under the meal and announced by a
 * success notification with id 1000000 plus the server's photo id. When the server is down, a
 * failure notification with id 2000000 plus the meal id carries a service intent that repeats the
 * upload once the server is back.
 */
package de.zalvovo.app.miratec.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;

import eu.miratec.api.model.Photo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadServiceTest {

    @Rule
    public final TestServer server = new TestServer();

    private Application app;
    private Uri meal;
    private NotificationManager notifications;

    @Before
    public void storeMeal() {
        app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        meal = TestData.meal(app, 1, 1002, "Spaghetti Bolognese", "Hauptgericht", 0, null);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Intent upload() {
        return new Intent(PhotoUploadService.ACTION_UPLOAD_PHOTO, meal, app, PhotoUploadService.class);
    }

    /**
     * Reads the server's list through the second user and takes the last entry as the newest
     * upload, so at least one photo must exist. That photo's row must be stored locally and its
     * success notification posted.
     */
    private void assertUploaded(int photos) throws Exception {
        List<Photo> onServer = TestData.otherUser().getPhotos(1002).getResult();
        assertEquals(photos, onServer.size());
        long id = onServer.get(photos - 1).getId();
        assertEquals(1, TestData.count(app.getContentResolver(), TestData.uri(app, "photos/" + id)));
        assertEquals(photos, TestData.count(app.getContentResolver(), TestData.uri(app, "meals/1002/photos")));
        Notification done = shadowOf(notifications).getNotification(1000000 + (int) id);
        assertEquals(app.getString(R.string.photo_upload_notification_successfull_title),
                done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void thePhotoOfAMealIsUploadedFromTheBitmapOrAnImageUri() throws Exception {
        // A bitmap of 1600 by 1200 is passed directly as the "data" extra.
        app.startService(upload().putExtra("data", Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)));
        TestData.runStartedServices(app);
        assertUploaded(1);

        // The image path writes a real JPEG to a temporary file and passes its file URI as a
        // string.
        File image = File.createTempFile("meal", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(TestData.jpeg());
        }
        app.startService(upload().putExtra(PhotoUploadService.EXTRA_IMAGE_URI, Uri.fromFile(image).toString()));
        TestData.runStartedServices(app);
        assertUploaded(2);
        // Both success notifications are still posted, one for each upload.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void aFailedUploadPostsANotificationThatRetries() throws Exception {
        server.stop();
        app.startService(upload().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        TestData.runStartedServices(app);
        Notification failed = shadowOf(notifications).getNotification(2000000 + 1002);
        assertEquals(app.getString(R.string.photo_upload_notification_failed_title),
                failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the failure notification starts a service rather than an activity.
        assertTrue(shadowOf(failed.contentIntent).isService());
        Intent retry = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(PhotoUploadService.ACTION_UPLOAD_PHOTO, retry.getAction());
        // The saved intent keeps the meal URI, so the retry uploads for the same meal.
        assertEquals(meal, retry.getData());

        server.start();
        app.startService(retry);
        TestData.runStartedServices(app);
        // The first attempt stored nothing on the server, so the retry leaves exactly one photo.
        assertUploaded(1);
    }
}
