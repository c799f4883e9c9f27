/*
 * Dispatches incoming intents by action to one of three handlers, each of which reads the target
 * row through the intent's data URI. The handlers write to the content provider and call the API,
 * which is built fresh per request. A network failure hands the unchanged intent to retryIntent,
 * which schedules it again through AlarmManager and carries a retry counter in a private extra.
 * Server failures for photos raise a notification keyed by the photo id. Success toasts are posted
 * to the main looper.
 */
package de.zalvovo.app.miratec.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import de.zalvovo.app.errorreporter.ReportingIntentService;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;

import eu.miratec.api.ApiResult;
import eu.miratec.api.ApiServerException;
import eu.miratec.api.PhotoReportReason;
import eu.miratec.api.model.OwnRating;
import eu.miratec.api.model.SuccessIndicator;

import java.io.IOException;

/**
 * Runs photo deletion, photo reporting and meal rating requests against the MiraTec API. Each
 * handler updates the local row before the call and corrects or reverts it afterwards. Network
 * errors reschedule the same intent with exponential backoff.
 */
public class InteractiveFeaturesService extends ReportingIntentService {

    /**
     * This is the same string as the platform's Intent.ACTION_DELETE.
     */
    public static final String ACTION_DELETE_PHOTO = "android.intent.action.DELETE";
    public static final String ACTION_REPORT_PHOTO = InteractiveFeaturesService.class.getName() + ".reportPhoto";
    public static final String ACTION_POST_MEAL_COMMENT = InteractiveFeaturesService.class.getName()
            + ".postComment";

    /**
     * Reason codes read by reportPhoto; any other non-negative value is reported as "other", and a
     * missing extra (read as -1) cancels the report.
     */
    public static final int PHOTO_REPORT_REASON_OTHER = 0;
    public static final int PHOTO_REPORT_REASON_WRONG_MEAL = 1;
    public static final int PHOTO_REPORT_REASON_OFFENSIVE = 2;

    public static final String EXTRA_MEAL_COMMENT_TEXT = InteractiveFeaturesService.class.getName() + ".commentText";
    public static final String EXTRA_MEAL_COMMENT_RATING = InteractiveFeaturesService.class.getName() + ".commentRating";
    public static final String EXTRA_REPORT_PHOTO_REASON = InteractiveFeaturesService.class.getName()
            + ".reportPhotoReason";
    public static final String EXTRA_REPORT_PHOTO_COMMENT = InteractiveFeaturesService.class.getName()
            + ".reportPhotoComment";
    public static final String EXTRA_DELETE_PHOTO_COMMENT = InteractiveFeaturesService.class.getName()
            + ".deletePhotoComment";

    /**
     * Written only by retryIntent, so a first delivery reads it as 0.
     */
    private static final String EXTRA_RETRY_COUNT = InteractiveFeaturesService.class.getName() + ".retryCount";

    private static final String TAG = InteractiveFeaturesService.class.getSimpleName();

    private static final int NOTIFICATION_REPORT_SERVER_ERROR = MiraTec.NOTIFICATION_SERVER_ERROR_REPORT_PHOTO;

    /**
     * Caps the backoff at 2^11 = 2048 seconds, about 34 minutes.
     */
    private static final int MAX_BACKOFF_EXPONENT = 11;

    public InteractiveFeaturesService() {
        super(InteractiveFeaturesService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent.getAction().equals(ACTION_DELETE_PHOTO)) {
            deletePhoto(intent);
        } else if (intent.getAction().equals(ACTION_REPORT_PHOTO)) {
            reportPhoto(intent);
        } else if (intent.getAction().equals(ACTION_POST_MEAL_COMMENT)) {
            postComment(intent);
        }
    }

    private void postComment(Intent intent) {
        Uri mealUri = intent.getData();
        // Only the row id is needed; if the URI matches no row, the method returns without
        // touching anything.
        Cursor c = getContentResolver().query(mealUri, new String[] {SQLiteTable.ID_COLUMN.getName()}, null, null,
                null);
        long mensaMealId = 0;
        try {
            if (!c.moveToFirst()) {
                return;
            } else {
                mensaMealId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        // Without a rating extra, nothing is written or sent; a comment on its own is dropped.
        if (intent.hasExtra(EXTRA_MEAL_COMMENT_RATING)) {
            int rating = intent.getIntExtra(EXTRA_MEAL_COMMENT_RATING, -1);
            String commentToSend = null;
            if (intent.hasExtra(EXTRA_MEAL_COMMENT_TEXT)) {
                commentToSend = intent.getStringExtra(EXTRA_MEAL_COMMENT_TEXT);
            }
            // The local row is updated before the request, so the new rating and comment appear
            // even while the call is pending or being retried.
            ContentValues values = new ContentValues();
            if (commentToSend == null) {
                values.putNull(Tables.MEAL_COL_OWN_COMMENT.getName());
            } else {
                values.put(Tables.MEAL_COL_OWN_COMMENT.getName(), commentToSend);
            }
            values.put(Tables.MEAL_COL_OWN_RATING.getName(), rating);
            getContentResolver().update(mealUri, values, null, null);
            MiraTecApi api = new MiraTecApi(this);
            ApiResult<OwnRating> result;
            try {
                // The cast keeps only the low 8 bits, so a rating of 300 would be sent as 44.
                result = api.setMyRating(mensaMealId, (byte) rating, commentToSend);
            } catch (IOException e) {
                retryIntent(intent);
                return;
            } catch (ApiServerException e) {
                return;
            }
            values.clear();
            // A null result clears the comment and the average but keeps the rating written
            // locally.
            if (result == null) {
                values.putNull(Tables.MEAL_COL_OWN_COMMENT.getName());
                values.putNull(Tables.MEAL_COL_AVERAGE_RATING.getName());
            } else {
                // Values returned by the server replace the locally written rating and comment.
                values.put(Tables.MEAL_COL_OWN_RATING.getName(), result.getResult().getRating());
                if (result.getResult().getComment() != null) {
                    values.put(Tables.MEAL_COL_OWN_COMMENT.getName(), result.getResult().getComment());
                } else {
                    values.putNull(Tables.MEAL_COL_OWN_COMMENT.getName());
                }
                if (result.getResult().getAverage() != null) {
                    values.put(Tables.MEAL_COL_AVERAGE_RATING.getName(), result.getResult().getAverage());
                } else {
                    values.putNull(Tables.MEAL_COL_AVERAGE_RATING.getName());
                }
            }
            getContentResolver().update(mealUri, values, null, null);
        }
    }

    /**
     * Re-sends the same intent after 2^n seconds, where n is the retry count before this attempt
     * capped at MAX_BACKOFF_EXPONENT: count 0 waits 1 s, count 3 waits 8 s, and count 20 is capped
     * to 11 and waits 2048 s.
     */
    private void retryIntent(Intent intent) {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // parse retry counter
        long retryCount = intent.getLongExtra(EXTRA_RETRY_COUNT, 0);
        // The counter keeps growing beyond the cap; only the delay is limited.
        intent.putExtra(EXTRA_RETRY_COUNT, retryCount + 1);
        // the pending intent must carry the incremented counter
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // calculate new wakeup time (exponential backoff)
        if (retryCount > MAX_BACKOFF_EXPONENT) {
            retryCount = MAX_BACKOFF_EXPONENT;
        }
        // With the cap at 11, the int shift stays far below overflow.
        long sleepSeconds = 1 << (int) retryCount;
        // elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP type, which counts time spent asleep
        // and wakes the device when the alarm fires. Setting an alarm whose PendingIntent equals
        // one already scheduled (same action and data, extras ignored) replaces it, so equal
        // failing intents share one pending retry.
        long triggerTime = SystemClock.elapsedRealtime() + sleepSeconds * 1000;
        // schedule retry
        manager.set(type, triggerTime, pendingIntent);
    }

    private void reportPhoto(Intent intent) {
        Uri photoUri = intent.getData();
        MiraTecApi api = new MiraTecApi(this);
        // The first column of the first matching row is taken as the photo id sent to the API.
        Cursor c = getContentResolver().query(photoUri, new String[] {Tables.MEAL_COL_ID.getName()}, null, null, null);
        long photoId = 0;
        try {
            if (!c.moveToFirst()) {
                return;
            } else {
                photoId = c.getLong(0);
            }
        } finally {
            c.close();
        }
        // A missing reason stops the report before any local change.
        int reason = intent.getIntExtra(EXTRA_REPORT_PHOTO_REASON, -1);
        if (reason == -1) {
            return;
        }

        PhotoReportReason reportReason;

        switch (reason) {
        case PHOTO_REPORT_REASON_OFFENSIVE:
            reportReason = PhotoReportReason.offensive;
            break;
        case PHOTO_REPORT_REASON_WRONG_MEAL:
            reportReason = PhotoReportReason.wrongMeal;
            break;
        case PHOTO_REPORT_REASON_OTHER:
        default:
            reportReason = PhotoReportReason.other;
            break;
        }

        String comment = intent.getStringExtra(EXTRA_REPORT_PHOTO_COMMENT);

        // The photo is flagged as reported before the call, and every failure path below except
        // IOException clears the flag again.
        setPhotoReportedState(photoUri, true);

        try {
            ApiResult<SuccessIndicator> result = api.reportPhoto(photoId, reportReason, comment);
            // If the server answers without success, the flag is reverted and a notification shows
            // the server's message, or empty text when there is none.
            if (!result.getResult().isSuccess()) {
                // report went wrong
                setPhotoReportedState(photoUri, false);
                Log.w(TAG, "Photo could not be reported: " + result.getResult().getMessage());
                CharSequence tickerText = getText(R.string.notification_ticker_server_error);
                Notification notif = new Notification(android.R.drawable.stat_notify_error, tickerText,
                        System.currentTimeMillis());
                CharSequence contentTitle = getText(R.string.report_photo_server_error_notification_title);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                notif.setLatestEventInfo(getApplicationContext(), contentTitle, result.getResult().getMessage() != null
                        ? result.getResult().getMessage() : "", contentIntent);
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Adding the photo id gives each photo its own notification, and a later failure
                // for the same photo replaces it; the cast keeps the low 32 bits of the id.
                notifMgr.notify(NOTIFICATION_REPORT_SERVER_ERROR + (int) photoId, notif);
            } else {
                // report was successful
                Handler h = new Handler(getMainLooper());
                // A Toast needs a Looper thread, so it is posted to the main looper instead of
                // being shown from this handler.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InteractiveFeaturesService.this, R.string.report_photo_successfull_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (IOException e) {
            // The reported flag stays set while the retry is pending.
            retryIntent(intent);
            return;
        } catch (ApiServerException e) {
            // Unlike an unsuccessful result, a server exception shows fixed resource text instead
            // of a server message.
            Log.e(TAG, "Could not report photo", e);
            setPhotoReportedState(photoUri, false);
            CharSequence tickerText = getText(R.string.notification_ticker_server_error);
            Notification notif = new Notification(android.R.drawable.stat_notify_error, tickerText,
                    System.currentTimeMillis());
            CharSequence contentTitle = getText(R.string.report_photo_server_error_notification_title);
            CharSequence contentText = getText(R.string.report_photo_server_error_notification_text);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
            notif.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifMgr.notify(NOTIFICATION_REPORT_SERVER_ERROR + (int) photoId, notif);
        }
    }

    private void deletePhoto(Intent intent) {
        Uri photoUri = intent.getData();
        MiraTecApi api = new MiraTecApi(this);
        // As in reportPhoto, the first column of the first row supplies the id that is sent to the
        // API.
        Cursor c = getContentResolver().query(photoUri, new String[] {Tables.MEAL_COL_ID.getName()}, null, null, null);
        long photoId = 0;
        try {
            if (!c.moveToFirst()) {
                return;
            } else {
                photoId = c.getLong(0);
            }
        } finally {
            c.close();
        }

        // The photo is flagged as deleted locally before the request; success removes the row, and
        // a server failure clears the flag.
        setPhotoDeletedState(photoUri, true);

        try {
            ApiResult<SuccessIndicator> result = api.deletePhoto(photoId);
            if (result.getResult().isSuccess()) {
                // On success, the row is removed entirely instead of being left flagged.
                getContentResolver().delete(photoUri, null, null);
                Handler h = new Handler(getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InteractiveFeaturesService.this, R.string.delete_photo_successfull_toast,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                setPhotoDeletedState(photoUri, false);
                CharSequence tickerText = getText(R.string.notification_ticker_server_error);
                Notification notif = new Notification(android.R.drawable.stat_notify_error, tickerText,
                        System.currentTimeMillis());
                CharSequence contentTitle = getText(R.string.delete_photo_server_error_notification_title);
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
                notif.setLatestEventInfo(getApplicationContext(), contentTitle, result.getResult().getMessage(),
                        contentIntent);
                notif.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Delete failures use the same id base as report failures, so for a given photo
                // one notification replaces the other.
                notifMgr.notify(NOTIFICATION_REPORT_SERVER_ERROR + (int) photoId, notif);
            }
        } catch (IOException e) {
            // The deleted flag stays set until a retry succeeds or fails on the server.
            retryIntent(intent);
            return;
        } catch (ApiServerException e) {
            setPhotoDeletedState(photoUri, false);
            CharSequence tickerText = getText(R.string.notification_ticker_server_error);
            Notification notif = new Notification(android.R.drawable.stat_notify_error, tickerText,
                    System.currentTimeMillis());
            CharSequence contentTitle = getText(R.string.delete_photo_server_error_notification_title);
            CharSequence contentText = getText(R.string.delete_photo_server_error_notification_text);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
            notif.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifMgr.notify(NOTIFICATION_REPORT_SERVER_ERROR + (int) photoId, notif);
        }
    }

    /**
     * Writes only the deleted flag on the row behind the URI; every other column is left
     * unchanged.
     */
    private void setPhotoDeletedState(Uri photoUri, boolean deleted) {
        ContentValues values = new ContentValues();
        values.put(Tables.USER_PHOTO_COL_DELETED.getName(), deleted);
        getContentResolver().update(photoUri, values, null, null);
    }

    /**
     * Writes only the reported flag, which is used both to mark a report as pending and to revert
     * it.
     */
    private void setPhotoReportedState(Uri photoUri, boolean reported) {
        ContentValues values = new ContentValues();
        values.put(Tables.USER_PHOTO_COL_REPORTED.getName(), reported);
        getContentResolver().update(photoUri, values, null, null);
    }

}
