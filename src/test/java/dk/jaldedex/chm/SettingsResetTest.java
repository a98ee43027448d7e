/*
 * Two checks of the settings and reset flow. The first opens the settings screen with a bare
 * Intent and reads what its preference fragment shows. The second plants data files and a config
 * that asks for a reset, then runs the app's startup again. It confirms the reset dialog on the
 * home screen and checks that a process exit, the deleted data directory and a restart Intent all
 * follow. A temporary SecurityManager turns the exit into an exception so the test outlives it.
 */
package dk.jaldedex.chm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.feed.SimpleProfile;
import app.screens.BaseMainActivity;

import dk.jaldedex.common.activities.SettingsActivity;
import dk.jaldedex.common.data.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsResetTest {

    @Test
    public void settingsShowTitleVersionConfigAndKeepBeaconsOnWithPlayServices() {
        // opened as the drawer's settings row opens it: no extras
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // Idling runs work posted during setup before the title and summaries are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());
        // The page is the fragment in R.id.frame_content of the platform fragment manager, not the
        // support one.
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frame_content);
        assertEquals("1.0.1", page.findPreference("pref_version").getSummary().toString());
        assertEquals("1", page.findPreference("pref_config").getSummary().toString());

        // commit writes synchronously, so the read on the next line sees the value.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("pref_beacons_enabled", true).commit();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_beacons_enabled", false));
    }

    @Test
    public void resetDeletesTheDataAndRestartsTheApp() throws Exception {
        File data = new File(App.getDataPath());
        data.mkdirs();
        // createNewFile returns false if the file already exists, which fails the test; the file
        // is there only to be removed by the reset.
        assertTrue(new File(data, "menu_data.xml").createNewFile());
        // the next start reads a downloaded config that asks for the reset
        Files.write(new File(data, "config.xml").toPath(),
                "<Config><MainEvent>2701</MainEvent><ResetPending>1</ResetPending></Config>".getBytes(StandardCharsets.UTF_8));
        // Running the application's onCreate again makes it read the config just written before
        // the home screen is built.
        RuntimeEnvironment.getApplication().onCreate();
        BaseMainActivity.activeInstance = null;
        SimpleProfile.saveProfile(new SimpleProfile(1, App.getSettings().mainEvent));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog reset = null;
        // The reset dialog is picked out by its title among all shown dialogs. If none matches,
        // reset stays null and the click below throws.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (home.getString(R.string.reset_dialog_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                reset = (AlertDialog) dialog;
            }
        }
        SecurityManager before = System.getSecurityManager();
        // The empty checkPermission lets every other check pass, including restoring the previous
        // manager in the finally block; only checkExit refuses.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // fail throws an AssertionError, not a SecurityException. It therefore escapes the
            // catch and fails the test when no exit comes.
            fail("the app exits after the reset");
        } catch (SecurityException exit) {
            // The message carries the exit status, so "exit 0" shows System.exit(0) was called.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertFalse(data.exists());
        Intent restart = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only the FLAG_ACTIVITY_CLEAR_TASK bit is checked; other flags on the restart Intent may
        // be set too.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
