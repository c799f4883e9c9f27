/*
 * Drives the meal menu screen under Robolectric with meals stored through TestData, then reads the
 * rendered rows back from the ExpandableListAdapter. The first test checks which days and meals
 * appear, in what order, and with which category, rating and price. The second counts content
 * observers on two meals' photo URIs. Rebinding a recycled row must swap its observer rather than
 * add one, and destroying the activity must release them all.
 */
package de.zalvovo.app.miratec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;
import de.zalvovo.app.miratec.lite.MealMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MealMenuTest {

    /**
     * Blocks until TestData's background workers are idle, so loads started by the activity do not
     * run on into the next test.
     */
    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if the row has no such id.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheChosenMensasMealsGroupedByDateFromTodayOn() {
        Application app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        Uri mensa = TestData.mensa(app, 1, 10, "Mensa Nord", "Hessen", "Frankfurt");
        TestData.meal(app, 1, 100, "Old soup", "Soup", -1, null);
        TestData.meal(app, 1, 101, "Pasta", "Main", 0, 4.0f);
        TestData.meal(app, 1, 102, "Salad", null, 0, null);
        TestData.meal(app, 1, 103, "Curry", "Main", 1, null);
        TestData.price(app, 101, 2.5f, "EUR", "Students");
        // No intent is passed to the activity below, so the mensa it shows comes from this stored
        // preference, as the title assertion checks.
        new Prefs(app).setSelectedUrl(mensa.toString());

        MealMenuActivity activity = Robolectric.buildActivity(MealMenuActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Mensa Nord", activity.getTitle().toString());
        ExpandableListView list = activity.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The meal stored with offset -1 is left out, leaving two groups: Salad and Pasta under
        // Today, and Curry under Tomorrow.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Today", text(adapter.getGroupView(0, true, null, list), R.id.RelativeDateTextField));
        assertEquals("Tomorrow", text(adapter.getGroupView(1, false, null, list), R.id.RelativeDateTextField));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Salad", text(adapter.getChildView(0, 0, false, null, list), R.id.MealName));

        final View pasta = adapter.getChildView(0, 1, true, null, list);
        assertEquals("Pasta", text(pasta, R.id.MealName));
        assertEquals("Main", text(pasta, R.id.MealCategory));
        assertEquals(4.0f, ((RatingBar) pasta.findViewById(R.id.MealRating)).getRating(), 0.01);
        // The price text is filled in after the row is bound, so the test polls for it before
        // checking that 2.5 shows as 2.50.
        TestData.waitFor(() -> text(pasta, R.id.MealPrice).length() > 0);
        assertTrue(text(pasta, R.id.MealPrice).contains("2.50"));
        assertEquals("Curry", text(adapter.getChildView(1, 0, true, null, list), R.id.MealName));
    }

    @Test
    public void aRecycledRowKeepsOnePhotoObserverUntilTheMenuCloses() {
        Application app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        Uri mensa = TestData.mensa(app, 1, 10, "Mensa Nord", "Hessen", "Frankfurt");
        TestData.meal(app, 1, 101, "Pasta", "Main", 0, null);
        TestData.meal(app, 1, 102, "Salad", null, 0, null);
        ActivityController<MealMenuActivity> controller = Robolectric.buildActivity(MealMenuActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, mensa)).setup();
        ExpandableListView list = controller.get().getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Uri pastaPhotos = TestData.uri(app, "meals/101/photos");
        Uri saladPhotos = TestData.uri(app, "meals/102/photos");
        // Waiting first puts observers registered while the activity loaded into the baseline, so
        // the comparison sees only what the three getChildView calls add.
        TestData.awaitIdleWorkers();
        int before = shadowOf(app.getContentResolver()).getContentObservers(pastaPhotos).size()
                + shadowOf(app.getContentResolver()).getContentObservers(saladPhotos).size();
        // The Pasta row is passed back as convertView, rebound to Salad and then to Pasta again.
        // If each bind added an observer, the sum would grow by three instead of one.
        View row = adapter.getChildView(0, 0, false, null, list);
        adapter.getChildView(0, 1, false, row, list);
        adapter.getChildView(0, 0, false, row, list);
        assertEquals(before + 1, shadowOf(app.getContentResolver()).getContentObservers(pastaPhotos).size()
                + shadowOf(app.getContentResolver()).getContentObservers(saladPhotos).size());

        // Destroying the activity must unregister every observer on both URIs, leaving zero.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(pastaPhotos).size()
                + shadowOf(app.getContentResolver()).getContentObservers(saladPhotos).size());
    }
}
