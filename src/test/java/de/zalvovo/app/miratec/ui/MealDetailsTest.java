/*
 * Walks through the meal screens under Robolectric: opening a meal from the meal menu, the meal's
 * tabs, the info list with rating, comment, price and photos, rating through the disclaimer and
 * the rating dialog, taking and uploading a photo, and viewing, reporting and deleting photos.
 * Setup stores one menu with a mensa and three meals, and meal 1004 is the one these tests expect
 * to be refused with "tomorrow". Started activities and services are read back from shadows
 * instead of launched. Each next screen is then built by hand from the recorded intent. Info rows
 * are inflated straight from the adapter by position, so the asserted positions encode the list's
 * layout.
 */
package de.zalvovo.app.miratec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.markupartist.android.widget.ActionBar;

import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.lite.MealActivity;
import de.zalvovo.app.miratec.lite.MealMenuActivity;
import de.zalvovo.app.miratec.service.InteractiveFeaturesService;
import de.zalvovo.app.miratec.service.PhotoUploadService;
import de.zalvovo.app.miratec.storage.Tables;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MealDetailsTest {

    @Rule
    public final TestServer server = new TestServer();

    private Application app;
    /**
     * The URI of meal 1002 as returned by TestData.meal. Intents opened for that meal must carry
     * exactly this URI.
     */
    private Uri pasta;

    @Before
    public void storeMeals() {
        app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        TestData.mensa(app, 1, 11, "Mensa Bockenheim", "Hessen", "Frankfurt am Main");
        pasta = TestData.meal(app, 1, 1002, "Spaghetti Bolognese", "Hauptgericht", 0, 3.5f);
        // Writing the rating count, own rating and comment straight into the row gives the header
        // and the own-rating rows something to show without a sync.
        ContentValues rated = new ContentValues();
        rated.put(Tables.MEAL_COL_NUMBER_OF_RATINGS.getName(), 2);
        rated.put(Tables.MEAL_COL_OWN_RATING.getName(), 4);
        rated.put(Tables.MEAL_COL_OWN_COMMENT.getName(), "Nice");
        app.getContentResolver().update(pasta, rated, null, null);
        TestData.price(app, 1002, 2.5f, "EUR", "Students");
        TestData.meal(app, 1, 1003, "Gemüsecurry mit Reis", "Vegetarisch", 0, null);
        TestData.meal(app, 1, 1004, "Schnitzel mit Pommes", "Hauptgericht", 1, null);
    }

    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A null convertView gives a newly inflated row on every call, detached from the list's own
     * views.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The info list's adapter is a MergeListAdapter whose getAdapter(i) returns the sub-adapter
     * owning position i. The first position owned by the given class is returned, or -1 when no
     * such section exists.
     */
    private static int positionOf(ListView list, Class<?> part) {
        for (int i = 0; i < list.getCount(); i++) {
            if (part.isInstance(((de.zalvovo.app.miratec.ui.adapter.MergeListAdapter) list.getAdapter()).getAdapter(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The meal menu's context item on today's first meal. */
    private static RoboMenuItem contextItem(int id, long mealId) {
        // The packed position of child 0 in group 0 together with the meal id stands for a long
        // press on that row. Overriding getMenuInfo lets onContextItemSelected see which meal was
        // chosen.
        final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, 0), mealId);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private MealInfoActivity info(Uri meal) {
        return Robolectric.buildActivity(MealInfoActivity.class, new Intent(Intent.ACTION_VIEW, meal)).setup().get();
    }

    /**
     * Passes the row, its position and its id the way a tap would. Idling the main looper then
     * runs what the click posted, such as opening a dialog.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aMealOpensFromTheMealMenuWithItsInfoAndCommentsTabs() throws Exception {
        Uri own = TestData.photo(app, new MiraTecApi(app), 1002);
        ContentValues older = new ContentValues();
        // Moving the own photo to an earlier time makes the other user's photo, added after it,
        // the newest. The newest photo takes row 7, and the own photo takes row 8, whose date ends
        // in 12:30.
        older.put(Tables.USER_PHOTO_COL_DATE_TIME.getName(), "2026-01-02 12:30:00");
        app.getContentResolver().update(own, older, null, null);
        Uri newest = TestData.photo(app, TestData.otherUser(), 1002);

        MealMenuActivity menu = Robolectric.buildActivity(MealMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, TestData.uri(app, "mensas/11"))).setup().get();
        ExpandableListView list = menu.getExpandableListView();
        // A click on child 1 of group 0 with id 1002 starts MealActivity for the pasta URI. The
        // context menu's open item must start the same URI.
        menu.onChildClick(list, null, 0, 1, 1002);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(MealActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pasta, open.getData());
        menu.onContextItemSelected(contextItem(R.id.open_meal, 1002));
        assertEquals(pasta, shadowOf(menu).getNextStartedActivity().getData());

        MealActivity meal = Robolectric.buildActivity(MealActivity.class, open).setup().get();
        assertEquals("Spaghetti Bolognese", meal.getTitle().toString());
        TabHost tabs = meal.getTabHost();
        // The comments tab's content intent is read from its TabSpec. The current tab is the
        // general one, and its intent is used to build the info activity.
        Intent comments = shadowOf(shadowOf(tabs).getSpecByTag("comments")).getContentAsIntent();
        assertEquals(MealCommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(pasta, comments.getData());
        Intent general = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();

        ListView details = Robolectric.buildActivity(MealInfoActivity.class, general).setup().get().getListView();
        View header = row(details, 0);
        assertEquals("Spaghetti Bolognese", text(header, R.id.MealName));
        assertEquals("Hauptgericht", text(header, R.id.MealCategory));
        assertEquals(3.5f, ((RatingBar) header.findViewById(R.id.MealRating)).getRating(), 0.01);
        // The header shows the average of 3.5 and the count of 2 from setup. Row 2 shows the own
        // rating of 4, and row 3 shows the own comment.
        assertEquals("(2 ratings)", text(header, R.id.MealRatingCount));
        assertEquals(4.0f, ((RatingBar) row(details, 2).findViewById(R.id.MealRating)).getRating(), 0.01);
        assertEquals("Nice", text(row(details, 3), R.id.CommentText));
        // Price 2.5 with currency EUR and label Students renders with two decimals as "Students:
        // EUR2.50". Row 6 is the label above the photos.
        assertEquals("Students: EUR2.50", ((TextView) row(details, 5)).getText().toString());
        assertEquals(app.getString(R.string.meal_info_photos_label), ((TextView) row(details, 6)).getText().toString());
        // Rows 0 to 6 plus two photo rows make 9. The item id at row 7 is the row id of the newest
        // photo.
        assertEquals(9, details.getCount());
        assertEquals(Long.parseLong(newest.getLastPathSegment()), details.getItemIdAtPosition(7));
        assertTrue(text(row(details, 8), R.id.MealPhotoDate).endsWith("12:30"));

        ListView curry = info(TestData.uri(app, "meals/1003")).getListView();
        // Meal 1003 has no own comment stored, so its list has no comment section. Its last row is
        // the placeholder that offers to take a photo.
        assertEquals(-1, positionOf(curry, de.zalvovo.app.miratec.ui.adapter.MealCommentAdapter.class));
        View takePhoto = row(curry, curry.getCount() - 1);
        assertEquals(app.getString(R.string.no_meal_photo_label), text(takePhoto, R.id.NoMealPhotoLabel));
    }

    @Test
    public void aRecycledPhotoRowShowsItsNewPhotoWhateverTheOldOneDid() throws Exception {
        Uri missing = TestData.photo(app, TestData.otherUser(), 1002);
        android.database.Cursor row = app.getContentResolver().query(missing,
                new String[] { Tables.USER_PHOTO_COL_URL_THUMB.getName() }, null, null, null);
        row.moveToFirst();
        ContentValues broken = new ContentValues();
        broken.put(Tables.USER_PHOTO_COL_DATE_TIME.getName(), "2026-01-03 12:30:00");
        // The suffix points the thumbnail URL at an address this test expects to fail. This
        // photo's later time puts it in row 7.
        broken.put(Tables.USER_PHOTO_COL_URL_THUMB.getName(), row.getString(0) + "-missing");
        row.close();
        app.getContentResolver().update(missing, broken, null, null);
        Uri stored = TestData.photo(app, TestData.otherUser(), 1002);
        ContentValues thumbnail = new ContentValues();
        thumbnail.put(Tables.USER_PHOTO_COL_DATE_TIME.getName(), "2026-01-02 12:30:00");
        // This photo carries its thumbnail bytes in the row itself, so it can be shown without a
        // download. It sits in row 8.
        thumbnail.put(Tables.USER_PHOTO_COL_THUMBNAIL.getName(), TestData.jpeg());
        app.getContentResolver().update(stored, thumbnail, null, null);
        ListView details = info(pasta).getListView();
        assertEquals(Long.parseLong(missing.getLastPathSegment()), details.getItemIdAtPosition(7));

        View photoRow = row(details, 7);
        // Binding photo 8 into the view that showed photo 7 reuses the row as a convertView.
        // Waiting for the workers lets any load started by the first binding settle before the
        // check.
        details.getAdapter().getView(8, photoRow, details);
        TestData.awaitIdleWorkers();
        assertEquals(View.VISIBLE, photoRow.getVisibility());
        details.getAdapter().getView(7, photoRow, details);
        // Binding the failing photo hides the row once its load fails. Rebinding the stored photo
        // must make it visible again at once, with no wait.
        TestData.waitFor(() -> photoRow.getVisibility() == View.GONE);
        details.getAdapter().getView(8, photoRow, details);
        assertEquals(View.VISIBLE, photoRow.getVisibility());
    }

    @Test
    public void aPastMealIsRatedThroughTheDisclaimerAndTheRatingDialog() throws Exception {
        MealInfoActivity activity = info(pasta);
        ListView details = activity.getListView();
        // Clicking the rating section shows the disclaimer first. Accepting it stores the
        // acceptance in Prefs and then opens the rating dialog.
        click(details, positionOf(details, de.zalvovo.app.miratec.ui.adapter.MealRatingAdapter.class));
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.disclaimer), shadowOf(disclaimer).getMessage().toString());
        click(disclaimer, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new Prefs(app).isDisclaimerAccepted());

        Dialog rating = ShadowDialog.getLatestDialog();
        RatingBar stars = (RatingBar) rating.findViewById(R.id.MealRating);
        EditText comment = (EditText) rating.findViewById(R.id.MealCommentEdit);
        View ok = rating.findViewById(android.R.id.button1);
        // The dialog starts from the own rating 4 and the comment Nice. Zero stars disables OK, so
        // a rating cannot be sent empty.
        assertEquals(4.0f, stars.getRating(), 0.01);
        assertEquals("Nice", comment.getText().toString());
        stars.setRating(0);
        assertFalse(ok.isEnabled());
        stars.setRating(5);
        comment.setText("Even better");
        ok.performClick();
        // OK starts a service that sends the rating. Running it and idling the main looper let the
        // list show the new own rating and comment, and the header shows 5 as well.
        TestData.runStartedServices(app);
        ShadowLooper.idleMainLooper();
        assertEquals(5.0f, ((RatingBar) row(details, 2).findViewById(R.id.MealRating)).getRating(), 0.01);
        assertEquals("Even better", text(row(details, 3), R.id.CommentText));
        assertEquals(5.0f, ((RatingBar) row(details, 0).findViewById(R.id.MealRating)).getRating(), 0.01);

        ListView later = info(TestData.uri(app, "meals/1004")).getListView();
        click(later, positionOf(later, de.zalvovo.app.miratec.ui.adapter.MealRatingAdapter.class));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Meal 1004 cannot be rated yet, and the refusal message names "tomorrow".
        assertEquals(app.getString(R.string.cant_rate_meal_of_specific_day_message, "tomorrow"), message);
    }

    @Test
    public void aPhotoTakenFromTheCameraActionIsConfirmedAndUploaded() throws Exception {
        // Accepting the disclaimer in advance lets the camera action start the camera at once. The
        // camera action is the last child of the action bar.
        new Prefs(app).setDisclaimerAccepted(true);
        MealActivity meal = Robolectric.buildActivity(MealActivity.class, new Intent(Intent.ACTION_VIEW, pasta)).setup().get();
        ActionBar actionBar = (ActionBar) meal.findViewById(R.id.actionbar);
        actionBar.getChildAt(actionBar.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(meal).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera result is imitated the way a camera returns a small picture without an output
        // URI: as a Bitmap in the "data" extra.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(meal).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The captured picture goes to a confirm screen started with ACTION_PICK. The preview is
        // not linked to the meal activity, so its result is handed back by hand with
        // receiveResult.
        ShadowActivity.IntentForResult confirm = shadowOf(meal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, confirm.intent.getAction());
        MealPhotoActivity preview = Robolectric.buildActivity(MealPhotoActivity.class, confirm.intent).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.confirm_buttons).getVisibility());
        preview.findViewById(R.id.retry_button).performClick();
        // RESULT_RETRY makes the meal activity open the camera again.
        shadowOf(meal).receiveResult(confirm.intent, MealPhotoActivity.RESULT_RETRY, shadowOf(preview).getResultIntent());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(meal).getNextStartedActivityForResult().intent.getAction());

        // A fresh preview built from the same confirm intent. Upload returns RESULT_OK, which
        // starts PhotoUploadService with the pasta URI and the bitmap.
        preview = Robolectric.buildActivity(MealPhotoActivity.class, confirm.intent).setup().get();
        preview.findViewById(R.id.upload_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(meal).receiveResult(confirm.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(PhotoUploadService.ACTION_UPLOAD_PHOTO, upload.getAction());
        assertEquals(pasta, upload.getData());
        assertNotNull(upload.getParcelableExtra("data"));

        MealActivity later = Robolectric.buildActivity(MealActivity.class,
                new Intent(Intent.ACTION_VIEW, TestData.uri(app, "meals/1004"))).setup().get();
        actionBar = (ActionBar) later.findViewById(R.id.actionbar);
        actionBar.getChildAt(actionBar.getChildCount() - 1).performClick();
        assertEquals(app.getString(R.string.meal_photo_not_allowed_message, "tomorrow"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // For meal 1004 the camera action only shows a refusal and starts nothing for a result.
        assertEquals(null, shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void theMealMenusCameraOpensTheTakePhotoScreenWhichACancelledCameraCloses() {
        MealMenuActivity menu = Robolectric.buildActivity(MealMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, TestData.uri(app, "mensas/11"))).setup().get();
        // The context menu's take-picture item starts TakePhotoActivity with ACTION_EDIT.
        menu.onContextItemSelected(contextItem(R.id.take_picture, 1002));
        Intent edit = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(TakePhotoActivity.class.getName(), edit.getComponent().getClassName());
        ExpandableListView list = menu.getExpandableListView();
        // Child 1 of group 0 is the curry. Its thumbnail becomes visible only after binding
        // finishes in the background, hence the wait before the click.
        final View curry = list.getExpandableListAdapter().getChildView(0, 1, true, null, list);
        TestData.waitFor(() -> curry.findViewById(R.id.MealImageThumb).getVisibility() == View.VISIBLE);
        curry.findViewById(R.id.MealImageThumb).performClick();
        Intent icon = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, icon.getAction());
        assertEquals(TestData.uri(app, "meals/1003"), icon.getData());

        TakePhotoActivity take = Robolectric.buildActivity(TakePhotoActivity.class, edit).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // TakePhotoActivity opens the camera as soon as it is built, and a cancelled camera makes
        // it finish.
        shadowOf(take).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(take.isFinishing());
    }

    @Test
    public void photosShowFullScreenWhereOwnOnesAreDeletedAndOthersReported() throws Exception {
        Uri own = TestData.photo(app, new MiraTecApi(app), 1002);
        Uri others = TestData.photo(app, TestData.otherUser(), 1002);
        MealInfoActivity infoActivity = info(pasta);
        ListView details = infoActivity.getListView();
        // Both photos keep the times TestData gave them, so the other user's photo may sit in row
        // 7 or row 8. The item id at row 7 decides which row to click.
        click(details, details.getItemIdAtPosition(7) == Long.parseLong(others.getLastPathSegment()) ? 7 : 8);
        Intent show = shadowOf(infoActivity).getNextStartedActivity();
        assertEquals(others, show.getData());

        MealPhotoActivity full = Robolectric.buildActivity(MealPhotoActivity.class, show).setup().get();
        // The hidden progress view marks the end of loading, after which the full image must be
        // visible.
        TestData.waitFor(() -> full.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, full.findViewById(R.id.image).getVisibility());
        // A MenuBuilder lets the options menu be created and queried directly. Delete is enabled
        // only for the user's own photo, and report only for someone else's.
        MenuBuilder options = new MenuBuilder(full);
        full.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.menu_photo_delete).isEnabled());
        assertTrue(options.findItem(R.id.menu_photo_report).isEnabled());
        full.onOptionsItemSelected(options.findItem(R.id.menu_photo_report));
        Intent reportIntent = shadowOf(full).getNextStartedActivity();
        ReportPhotoActivity report = Robolectric.buildActivity(ReportPhotoActivity.class, reportIntent).setup().get();
        assertEquals(app.getString(R.string.report_photo_dialog_title), report.getTitle().toString());
        View ok = report.findViewById(android.R.id.button1);
        // OK stays disabled until a reason is chosen. Sending finishes the activity and queues a
        // service that delivers the report.
        assertFalse(ok.isEnabled());
        ((android.widget.RadioButton) report.findViewById(R.id.ReportReasonOffensive)).setChecked(true);
        ((EditText) report.findViewById(R.id.ReportText)).setText("Not a meal");
        ok.performClick();
        assertTrue(report.isFinishing());
        TestData.runStartedServices(app);
        // The server records each report as "photo id: reason: text".
        assertEquals(others.getLastPathSegment() + ": offensive: Not a meal", server.get().getReports().get(0));

        MealPhotoActivity mine = Robolectric.buildActivity(MealPhotoActivity.class, new Intent(Intent.ACTION_VIEW, own)).setup().get();
        options = new MenuBuilder(mine);
        mine.onCreateOptionsMenu(options);
        assertTrue(options.findItem(R.id.menu_photo_delete).isEnabled());
        assertFalse(options.findItem(R.id.menu_photo_report).isEnabled());
        mine.onOptionsItemSelected(options.findItem(R.id.menu_photo_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_photo_confirm_message), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mine.isFinishing());
        // peekNextStartedService leaves the intent queued, so runStartedServices still runs the
        // delete. Afterwards the own photo is gone and one photo is left for the meal.
        Intent delete = shadowOf(app).peekNextStartedService();
        assertEquals(InteractiveFeaturesService.ACTION_DELETE_PHOTO, delete.getAction());
        TestData.runStartedServices(app);
        assertEquals(0, TestData.count(app.getContentResolver(), own));
        assertEquals(1, TestData.count(app.getContentResolver(), TestData.uri(app, "meals/1002/photos")));
    }
}
