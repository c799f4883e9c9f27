/*
 * Uploads a photo for one meal to the MiraTec API and records the result locally. The meal is
 * named by the intent's data URI, and the picture comes either from a bitmap in the "data" extra
 * or from an image URI string in EXTRA_IMAGE_URI. The meal's id and name are read from the content
 * resolver first, then an ongoing upload notification is shown. The bitmap is compressed to JPEG
 * and posted, and the returned photo is inserted under the meal's "photos" path. Success, a
 * missing bitmap with unmounted storage, and I/O failure each end in their own notification, and
 * the ongoing one is cancelled in a finally block once it has been shown.
 */
package de.zalvovo.app.miratec.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import de.zalvovo.app.errorreporter.ReportingIntentService;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.BitmapUtils;

import eu.miratec.api.ApiResult;
import eu.miratec.api.ApiServerException;
import eu.miratec.api.model.Photo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoUploadService extends ReportingIntentService {

    /**
     * Passed to the superclass constructor as the service name.
     */
    public static final String NAME = "PhotoUploadService";

    /**
     * onHandleIntent acts only on this action and ignores intents carrying any other.
     */
    public static final String ACTION_UPLOAD_PHOTO = PhotoUploadService.class.getName().concat(
            ".uploadPhoto");
    /**
     * Holds a URI in string form, parsed with Uri.parse; when it yields a bitmap, that bitmap
     * replaces the one from the "data" extra.
     */
    public static final String EXTRA_IMAGE_URI = PhotoUploadService.class.getName().concat(
            ".imageUri");
    public static final String EXTRA_UPLOAD_PHOTO_CALLBACK = PhotoUploadService.class.getName()
            .concat(".uploadPhotoCallback");

    /**
     * A fixed id, so there is at most one upload-in-progress notification at a time, however many
     * meals are queued.
     */
    private static final int UPLOADING_NOTIFICATION = 1;
    /**
     * Success notices use this base plus the uploaded photo's id cast to int, so each uploaded
     * photo gets its own notice.
     */
    private static final int UPLOAD_SUCCESSFULL_START_ID = MiraTec.NOTIFICATION_UPLOAD_SUCCESSFULL;
    private static final int UPLOAD_NOT_SUCCESSFULL_START_ID = MiraTec.NOTIFICATION_UPLOAD_NOT_SUCCESSFULL;

    /**
     * Optional size limit handed to both BitmapUtils calls; when the extra is absent, MAX_SIZE
     * (800) is used.
     */
    private static final String EXTRA_MAXIMUM_IMAGE_EDGE_LENGTH = PhotoUploadService.class
            .getName().concat(".maximumImageSize");
    private static final int MAX_SIZE = 800;

    private static final String TAG = PhotoUploadService.class.getSimpleName();

    public PhotoUploadService() {
        super(NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_UPLOAD_PHOTO)) {
            Uri mensaMealUri = intent.getData();
            // Columns are read back by index, 0 for the id and 1 for the name, so their order here
            // must match the reads below.
            Cursor c = getContentResolver().query(mensaMealUri,
                    new String[] { SQLiteTable.ID_COLUMN.getName(), Tables.MEAL_COL_NAME.getName() },
                    null, null, null);
            // An empty result ends the call before any notification is shown.
            if (!c.moveToFirst()) {
                c.close();
                return;
            }
            long mealId;
            String mealName;
            // The finally closes the cursor even if reading a column throws.
            try {
                mealId = c.getLong(0);
                mealName = c.getString(1);
            } finally {
                c.close();
            }

            // Start notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence tickerText = getText(R.string.photo_upload_progress_ticker);
            long when = System.currentTimeMillis();
            Notification uploadingNotification = new Notification(android.R.drawable.stat_sys_upload,
                    tickerText, when);
            // Ongoing flag keeps the progress notice from being dismissed by the user while the
            // upload runs.
            uploadingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            CharSequence contentText = TextUtils.expandTemplate(
                    getText(R.string.photo_uploading_notification_title), mealName);
            uploadingNotification.setLatestEventInfo(this, tickerText, contentText,
                    PendingIntent.getActivity(this, 3, new Intent(), 0));
            notificationManager.notify(UPLOADING_NOTIFICATION, uploadingNotification);

            try {
                // Get photo bitmap
                int maximumImageSize = intent
                        .getIntExtra(EXTRA_MAXIMUM_IMAGE_EDGE_LENGTH, MAX_SIZE);
                Bitmap bmp = null;
                try {
                    // The scaled bitmap is written back into the intent, so the same intent reused
                    // as the retry PendingIntent in the I/O failure path carries the smaller
                    // image.
                    if ((intent.getExtras() != null) && intent.getExtras().containsKey("data")) {
                        bmp = (Bitmap) intent.getExtras().get("data");
                        if (bmp != null) {
                            bmp = BitmapUtils.scaleDownBitmap(bmp, maximumImageSize, null);
                            intent.putExtra("data", bmp);
                        }
                    }
                } catch (Exception e) {
                    // Ignore unknown extra type
                }
                // Checked after the "data" extra, so a decodable image URI takes priority over any
                // bitmap found there.
                if (intent.hasExtra(EXTRA_IMAGE_URI)
                        && (intent.getStringExtra(EXTRA_IMAGE_URI) != null)) {
                    try {
                        Uri imageUri = Uri.parse(intent.getStringExtra(EXTRA_IMAGE_URI));
                        Bitmap uriBitmap = BitmapUtils.getBitmapFromImageUri(getContentResolver(),
                                imageUri, maximumImageSize);
                        if (uriBitmap != null) {
                            bmp = uriBitmap;
                        }
                    } catch (FileNotFoundException e) {
                        getExceptionReporter().reportException(Thread.currentThread(), e);
                        return;
                    }
                }
                // With storage mounted, a null bitmap is treated as an error and only reported.
                // Without it, the user is asked to mount media, and tapping the notice opens the
                // take-photo activity in edit mode for this meal.
                if (bmp == null) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        getExceptionReporter().reportException(Thread.currentThread(),
                                new NullPointerException("Bitmap to upload is null"));
                        return;
                    } else {
                        Log.w(TAG, "SD Card is not mounted");
                        CharSequence notificationTickerText = getText(R.string.photo_upload_notification_failed_ticker);
                        CharSequence notificationTitle = getText(R.string.photo_upload_notification_failed_title);
                        CharSequence notificationText = TextUtils.expandTemplate(
                                getText(R.string.photo_upload_notification_mount_media), mealName);

                        Notification notification = new Notification(
                                android.R.drawable.stat_notify_error, notificationTickerText,
                                System.currentTimeMillis());
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        Intent i = new Intent(Intent.ACTION_EDIT, mensaMealUri, this,
                                MiraTec.getActivityClass(this, R.string.activity_take_photo));

                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that matches
                        // this one, so the tap uses this intent's meal URI.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                        notification.setLatestEventInfo(this, notificationTitle, notificationText,
                                contentIntent);
                        // The cast keeps only the low 32 bits of the id; for meal id 42 the notice
                        // id is UPLOAD_NOT_SUCCESSFULL_START_ID + 42.
                        notificationManager.notify(
                                UPLOAD_NOT_SUCCESSFULL_START_ID + (int) mealId, notification);
                        return;
                    }
                }
                final MiraTecApi api = new MiraTecApi(this);
                try {
                    final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // The whole image is compressed at JPEG quality 90 into memory, then wrapped
                    // in a byte stream for addPhoto.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                    final byte[] data = outStream.toByteArray();
                    final InputStream stream = new ByteArrayInputStream(data);
                    final ApiResult<Photo> photo;
                    try {
                        photo = api.addPhoto(mealId, stream);
                    } catch (ApiServerException e) {
                        throw new IOException();
                    }
                    if (photo == null) {
                        throw new IOException();
                    }

                    // Appends a "photos" segment to the meal URI, and the returned photo is
                    // inserted there.
                    Uri mealPhotosUri = intent.getData().buildUpon().appendPath("photos")
                            .build();
                    // The API result is mapped with SyncService's photo-to-row conversion, passing
                    // null as its second argument.
                    ContentValues values = SyncService.mealPhotoToContentValues(
                            photo.getResult(), null);
                    getContentResolver().insert(mealPhotosUri, values);

                    CharSequence notificationTickerText = getText(R.string.photo_upload_notification_successfull_ticker);

                    Notification notification = new Notification(
                            android.R.drawable.stat_sys_upload_done, notificationTickerText,
                            System.currentTimeMillis());
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    Intent openMealIntent = new Intent(Intent.ACTION_VIEW, mensaMealUri, this,
                            MiraTec.getActivityClass(this, R.string.activity_meal));

                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                            openMealIntent, 0);

                    CharSequence notificationTitle = getText(R.string.photo_upload_notification_successfull_title);
                    CharSequence notificationText = TextUtils.expandTemplate(
                            getText(R.string.photo_upload_notification_successfull_text), mealName);
                    notification.setLatestEventInfo(this, notificationTitle, notificationText,
                            contentIntent);
                    // Keyed by the photo id, so two successful uploads for the same meal show two
                    // separate notices.
                    notificationManager.notify(UPLOAD_SUCCESSFULL_START_ID
                            + (int) photo.getResult().getId(), notification);

                } catch (IOException e) {
                    // Tapping this notice sends the original intent back to this service through
                    // getService, which runs the same upload again.
                    Log.w(TAG, "Could not upload foto this time", e);
                    CharSequence notificationTickerText = getText(R.string.photo_upload_notification_failed_ticker);
                    CharSequence notificationTitle = getText(R.string.photo_upload_notification_failed_title);
                    CharSequence notificationText = TextUtils.expandTemplate(
                            getText(R.string.photo_upload_notification_failed_text), mealName);

                    Notification notification = new Notification(
                            android.R.drawable.stat_notify_error, notificationTickerText,
                            System.currentTimeMillis());
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    PendingIntent contentIntent = PendingIntent.getService(this, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    notification.setLatestEventInfo(this, notificationTitle, notificationText,
                            contentIntent);
                    // Both failure paths use one id per meal, UPLOAD_NOT_SUCCESSFULL_START_ID plus
                    // the meal id cast to int. A later failure for the same meal replaces the
                    // earlier notice.
                    notificationManager.notify(UPLOAD_NOT_SUCCESSFULL_START_ID + (int) mealId,
                            notification);
                }
            } finally {
                // Runs on every path after the progress notice was posted, including early returns
                // and exceptions.
                notificationManager.cancel(UPLOADING_NOTIFICATION);
            }
        }
    }
}
