/*
 * Tests the comments screen of a meal, which loads the meal's ratings from the test server and
 * lists them. Setup stores one menu with two meals locally. Ratings are written to the server
 * before the screen opens, through the app's own API client and through TestData.otherUser.
 * Loading is asynchronous, so each test polls with TestData.waitFor before it reads rows. A failed
 * load shows a retry dialog, and its positive button loads again.
 */
package de.zalvovo.app.miratec.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.TestServer;
import de.zalvovo.app.miratec.api.MiraTecApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MealCommentsTest {

    @Rule
    public final TestServer server = new TestServer();

    private Application app;

    @Before
    public void storeMeals() {
        app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        TestData.meal(app, 1, 1002, "Spaghetti Bolognese", "Hauptgericht", -1, null);
        TestData.meal(app, 1, 1003, "Gemüsecurry mit Reis", "Vegetarisch", -1, null);
    }

    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    /**
     * Builds the activity through its whole lifecycle with a view intent on the meal's content
     * URI.
     */
    private MealCommentsActivity open(long mealId) {
        Uri meal = TestData.uri(app, "meals/" + mealId);
        return Robolectric.buildActivity(MealCommentsActivity.class, new Intent(Intent.ACTION_VIEW, meal)).setup().get();
    }

    /**
     * Calling getView with a null convertView inflates a fresh row, so the result never depends on
     * a recycled view.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheMealsRatingsWithCommentDateAndStars() throws Exception {
        TestData.otherUser().setMyRating(1002, (byte) 2, "Too salty");
        new MiraTecApi(app).setMyRating(1002, (byte) 5, "Great");
        ListView list = open(1002).getListView();
        // A count of 2 means loading has finished. The other user's rating comes first. Its date
        // is compared with the activity's own DATE_FORMAT applied to now, so it matches only when
        // the rating was made on the same day.
        TestData.waitFor(() -> list.getCount() == 2);
        assertEquals("Too salty", text(list, 0, R.id.CommentText));
        assertEquals(MealCommentsActivity.DATE_FORMAT.format(new java.util.Date()), text(list, 0, R.id.CommentDate));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(5.0f, ((RatingBar) second.findViewById(R.id.CommentRating)).getRating(), 0.01);

        ListView none = open(1003).getListView();
        // For a meal with no ratings, the only row is a plain TextView showing the no-comments
        // message. The wait ends once that row has no CommentText child.
        TestData.waitFor(() -> none.getAdapter().getView(0, null, none).findViewById(R.id.CommentText) == null);
        assertEquals(app.getString(R.string.no_comments_message),
                ((TextView) none.getAdapter().getView(0, null, none)).getText().toString());
    }

    @Test
    public void aConnectionErrorOffersARetry() throws Exception {
        // Stopping the server before the screen opens makes the first load fail, which brings up
        // the retry dialog.
        server.stop();
        ListView list = open(1002).getListView();
        TestData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.retry_loading_comments_question),
                org.robolectric.Shadows.shadowOf(retry).getMessage().toString());

        server.start();
        // This rating is added only after the failure, so seeing it proves the retry reloaded from
        // the server. Idling the main looper runs the work that the click posted.
        new MiraTecApi(app).setMyRating(1002, (byte) 4, "Fine");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestData.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.CommentText) != null);
        assertEquals("Fine", text(list, 0, R.id.CommentText));
    }
}
