/*
 * Checks the first launch path: the meal menu launcher, created without any intent data, forwards
 * to the selection screen and finishes itself. The selection screen then builds three tabs that
 * all carry the forwarded intent's action and opens on the state list. It also starts a mensa sync
 * and shows a progress dialog, which closes once a sync-stopped broadcast for the mensas path
 * arrives.
 */
package de.zalvovo.app.miratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TabHost;

import de.zalvovo.app.miratec.lite.MealMenuActivity;
import de.zalvovo.app.miratec.lite.MensaSelectionOptionsActivity;
import de.zalvovo.app.miratec.service.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @After
    public void awaitIdleWorkers() {
        TestData.awaitIdleWorkers();
    }

    @Test
    public void launcherHandsOverToTheSelectionWhichSyncsTheMensas() {
        MealMenuActivity launcher = Robolectric.buildActivity(MealMenuActivity.class).create().get();
        // The handover happens during onCreate, so create() alone is enough for the shadow to have
        // recorded the started intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MensaSelectionOptionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The forwarded intent is passed on so that its action can reach the tabs, and setup()
        // drives the activity through create, start and resume.
        MensaSelectionOptionsActivity selection = Robolectric.buildActivity(MensaSelectionOptionsActivity.class, next)
                .setup().get();
        TabHost tabs = selection.getTabHost();
        for (String tag : new String[] { "states", "map", "favourites" }) {
            // Each tab's content is an intent, which the tab spec's shadow exposes so that its
            // action can be compared with the launcher's.
            Intent tab = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
            assertEquals(next.getAction(), tab.getAction());
        }
        assertEquals("de.zalvovo.app.miratec.ui.MensaStateSelectionActivity",
                shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        // The sync is started as a service on the application, so it is read from the
        // application's shadow rather than the activity's.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.ACTION_SYNC_MENSAS, sync.getAction());

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The broadcast's data is the provider's mensas path, and idling the main looper delivers
        // it so that the dialog can be dismissed before the check.
        selection.sendBroadcast(new Intent(SyncService.ACTION_SYNC_STOPPED, TestData.uri(selection, "mensas")));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
