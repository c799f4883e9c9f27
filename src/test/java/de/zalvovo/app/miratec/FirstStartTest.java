package de.zalvovo.app.miratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.zalvovo.app.miratec.lite.MealMenuActivity;
import de.zalvovo.app.miratec.lite.MensaSelectionOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void launcherHandsOverToTheSelection() {
        MealMenuActivity launcher = Robolectric.buildActivity(MealMenuActivity.class).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MensaSelectionOptionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
