/*
 * Checks that MainActivity's locationClient is connected after the home is set up, disconnected
 * once it is stopped, and connected again after a restart. The static activeInstance is cleared
 * first so this test builds its own home. The main looper is idled before each connected check so
 * posted work has run.
 */
package dk.jaldedex.chm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.screens.BaseMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home screens' location client (LocationActivity): connected while shown, not after. */
@RunWith(RobolectricTestRunner.class)
public class LocationClientTest {

    @Test
    public void homeConnectsItsLocationClientOnlyWhileStarted() {
        BaseMainActivity.activeInstance = null;
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().locationClient.isConnected());

        // pause precedes stop as the lifecycle requires. Disconnecting must happen by the stop.
        home.pause().stop();
        assertFalse(home.get().locationClient.isConnected());
        home.restart().start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().locationClient.isConnected());
    }
}
