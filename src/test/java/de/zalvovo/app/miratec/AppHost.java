/*
 * One test method drives the app from its first screen. A mensa given through the mensa system
 * property is synced and stored in Prefs. The launcher intent is then launched, and each screen
 * that finishes after starting another is replaced by that one. launch builds each activity
 * through its whole setup life cycle and then runs the services it started. print collects the
 * visible text views and adapter rows, lets the main looper run, and writes out their text. For a
 * TabActivity, the tab labels are listed, and the first tab's activity is launched and printed
 * too.
 */
package de.zalvovo.app.miratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import de.zalvovo.app.miratec.service.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (not in the default test run): starts the canteen server stand-in,
 * launches the manifest's launcher activity under Robolectric, runs the services the app starts as Android would, follows the
 * screens it hands over to, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void start() throws Exception {
        String mensa = System.getProperty("mensa");
        if (mensa != null) {
            // A mensa chosen on an earlier start, which stored the mensas and that mensa's meals.
            Uri mensaUri = TestData.uri(app, "mensas/" + mensa);
            app.startService(new Intent(app, SyncService.class).setAction(SyncService.ACTION_SYNC_MENSAS));
            app.startService(new Intent(SyncService.ACTION_SYNC_MEAL_MENU, mensaUri, app, SyncService.class));
            // Both syncs run before the launch, so the launched screens find the stored mensas and
            // meals.
            TestData.runStartedServices(app);
            new Prefs(app).setSelectedUrl(mensaUri.toString());
        }
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next;
        // A screen that finished itself and started another is followed. The loop stops at the
        // first screen that stays open or starts nothing.
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = launch(next);
        }
        print(screen);
        if (screen instanceof TabActivity) {
            TabActivity tabs = (TabActivity) screen;
            TabHost host = tabs.getTabHost();
            // No tab count is read here, so the loop runs until selecting index i yields no tab
            // spec, either through an IndexOutOfBoundsException or as null.
            for (int i = 0; ; i++) {
                host.setCurrentTab(i);
                TabHost.TabSpec spec;
                try {
                    spec = shadowOf(host).getCurrentTabSpec();
                } catch (IndexOutOfBoundsException end) {
                    break;
                }
                if (spec == null) {
                    break;
                }
                StringBuilder label = new StringBuilder();
                texts(shadowOf(spec).getIndicatorAsView(), label);
                System.out.println("tab: " + label.toString().trim());
            }
            // Going back to tab 0 makes it the current tab, whose content intent is launched
            // below.
            host.setCurrentTab(0);
            // Robolectric's TabHost starts no tab activity: the current tab's screen runs here.
            print(launch(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent()));
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        // Only intents with an explicit component can be launched this way. The class name is
        // loaded and cast, unchecked, to an Activity type.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the given intent, so
        // onCreate sees that intent's action and data.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Services started during setup, such as a sync, run before the screen is returned.
        TestData.runStartedServices(app);
        return activity;
    }

    private void print(Activity activity) throws InterruptedException {
        List<View> shown = new ArrayList<View>();
        // The views are gathered before the looper runs and their text is read afterwards, so text
        // set in the meantime is printed.
        collect(activity.getWindow().getDecorView(), shown);
        // 25 rounds of idling the main looper, each followed by a 40 ms sleep, give work on other
        // threads about one second to post back.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(40);
        }
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        for (View view : shown) {
            StringBuilder line = new StringBuilder();
            texts(view, line);
            if (line.length() > 0) {
                System.out.println(line.toString().trim());
            }
        }
    }

    /** Visible views; an adapter view stands for all its rows, as its adapter builds them. */
    private static void collect(View view, List<View> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Each row is built fresh by the adapter with no view to reuse, so rows that are
            // scrolled out of sight are printed too.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                shown.add(adapter.getView(i, null, (ViewGroup) view));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        } else if (view instanceof TextView) {
            shown.add(view);
        }
    }

    private static void texts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
