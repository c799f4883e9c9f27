/*
 * Opens each lite screen in turn: the meal menu for a stored mensa, the selection tabs, the map
 * and the meal details for a stored meal. For each, it checks that the screen's own view sits
 * inside the content container and is shown, that both ad views are gone and that the ad container
 * stays visible. One menu with one mensa and one meal is inserted through the provider before the
 * screens start.
 */
package de.zalvovo.app.miratec.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.TestData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiteEditionTest {

    /** The screen sits in the ad frame, and with no ad from either network both ads are hidden. */
    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    private static void assertFramedWithoutAd(Activity activity, int contentViewId) {
        // Work posted during setup must have run before the views' visibility is read.
        ShadowLooper.idleMainLooper();
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_container);
        // The search starts at the container rather than the activity, which proves the screen's
        // view is nested inside the frame.
        assertNotNull(content.findViewById(contentViewId));
        // isShown also needs every ancestor to be visible, so a hidden frame would fail here.
        assertTrue(content.findViewById(contentViewId).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.madvertise).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.admob).getVisibility());
        // The container itself stays visible even though both ads inside it are gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void eachLiteScreenIsFramedAndUsableWithoutAds() {
        Application app = RuntimeEnvironment.getApplication();
        TestData.menu(app, 1, "Menu");
        Uri mensa = TestData.mensa(app, 1, 10, "Mensa Nord", "Hessen", "Frankfurt");
        Uri meal = TestData.meal(app, 1, 101, "Pasta", "Main", 0, null);

        // The URI that the insert returned identifies the mensa the menu screen shows.
        android.content.Intent open = new android.content.Intent(android.content.Intent.ACTION_VIEW, mensa);
        assertFramedWithoutAd(Robolectric.buildActivity(MealMenuActivity.class, open).setup().get(), android.R.id.list);
        assertFramedWithoutAd(Robolectric.buildActivity(MensaSelectionOptionsActivity.class).setup().get(), android.R.id.tabhost);
        assertFramedWithoutAd(Robolectric.buildActivity(MensaMapActivity.class).setup().get(), R.id.mapview);
        open = new android.content.Intent(android.content.Intent.ACTION_VIEW, meal);
        // The meal screen is opened on the meal's URI, just as the menu screen was on the mensa's.
        assertFramedWithoutAd(Robolectric.buildActivity(MealActivity.class, open).setup().get(), android.R.id.tabhost);
    }
}
