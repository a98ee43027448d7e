/*
 * Drives MainActivity under Robolectric from a launcher intent and checks what the home screen
 * shows and starts. It covers the feed entry, feature buttons, countdown, both drawers, the
 * offline and outdated-app alerts, the notification permission request, the profile choice and the
 * image loader's shutdown. Most tests first save a spectator profile with spectator() and then
 * build the activity with start(launcher()). Before each test, freshStart clears
 * BaseMainActivity.activeInstance. Feed loads finish off the main thread, so tests wait with
 * HostState.waitFor. Dialogs posted to the paused main looper appear only after that looper is
 * idled.
 */
package dk.jaldedex.chm;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.feed.Item;
import app.feed.SimpleProfile;
import app.screens.BaseMainActivity;
import app.screens.RaceCountdownTimer;

import com.google.firebase.analytics.FirebaseAnalytics;

import dk.jaldedex.common.activities.SimpleProfileSelectActivity;
import dk.jaldedex.common.data.App;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: CHMApp from the manifest, then MainActivity as the launcher opens it, with the home
 * feed from the local replacement server and the feature buttons, banners and menus from the
 * app's raw data files.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {


    /**
     * Reads a TextView's current text by id. It fails with ClassCastException if the id names
     * another view type, and with NullPointerException if the layout has no such id.
     */
    static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The spectator profile the profile screen saves for the main event. */
    static void spectator() {
        // Role 1 is the profile the home reports to analytics as "spectator". It is saved for the
        // settings' main event, so the home finds a profile and does not open the profile choice
        // on start.
        SimpleProfile.saveProfile(new SimpleProfile(1, App.getSettings().mainEvent));
    }

    /** The screen intents the activity started, oldest first (a permission request is not one). */
    static List<Intent> screensStarted(android.app.Activity activity) {
        // getNextStartedActivity pops the newest intent, so inserting each one at index 0 rebuilds
        // start order. The loop drains the queue, so a later call sees only intents started since.
        // Intents with no component are dropped.
        List<Intent> started = new java.util.ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                started.add(0, next);
            }
        }
        return started;
    }

    static MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned home is
        // already resumed and its loaders have been started.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent launcher() {
        // Tests add extras to this intent for pending messages or deep links.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN);
    }

    @Before
    public void freshStart() {
        // one launcher instance per test (the app keeps its running home in a static)
        BaseMainActivity.activeInstance = null;
    }

    @Test
    public void homeShowsFeedEntryFeatureButtonsCountdownAndBothDrawers() throws Exception {
        spectator();
        MainActivity home = start(launcher());
        // The entry turns visible once the feed load posts to the main looper. waitFor idles the
        // looper until then, or fails after 15 s.
        View entry = home.findViewById(R.id.layout_entry);
        waitFor(() -> entry.getVisibility() == View.VISIBLE);

        // the feed entry of the moment (method=home) with the cover image
        List<String> headings = Arrays.asList("City Half Marathon 2027", "The race is on", "Thank you, runners!");
        // The heading depends on where the current time falls against the race, so any of the
        // three entries is accepted. The actual heading doubles as the failure message.
        assertTrue(text(home, R.id.text_heading), headings.contains(text(home, R.id.text_heading)));
        assertFalse(text(home, R.id.text_title).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.image_container).getVisibility());

        // section 0 of main_data.xml: titles, descriptions and icons
        View first = home.findViewById(R.id.feature_button1);
        assertEquals("Results", ((TextView) first.findViewById(R.id.feature_button_title)).getText().toString());
        assertEquals("Live results and split times", ((TextView) first.findViewById(R.id.feature_button_desc)).getText().toString());
        // getCreatedFromResId checks that the icon came from that drawable resource, not just that
        // some drawable is set.
        assertEquals(R.drawable.ic_action_trophy, shadowOf(((android.widget.ImageView) first.findViewById(R.id.feature_button_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Pace", ((TextView) home.findViewById(R.id.feature_button6).findViewById(R.id.feature_button_title)).getText().toString());
        assertNotNull(((android.widget.ImageView) home.findViewById(R.id.left_banner_image)).getDrawable());

        // the countdown to the race start, days first
        long days = (App.getSettings().date.getTime() - System.currentTimeMillis()) / 86400000L;
        assertEquals(View.VISIBLE, home.findViewById(R.id.counter_container).getVisibility());
        assertEquals(home.getString(R.string.home_countdown_to_race_heading), text(home, R.id.counter_header));
        // Expected days are the remaining milliseconds divided by 86,400,000 with integer
        // division. One day either way is allowed because the screen computed its figure at an
        // earlier instant.
        assertTrue(text(home, R.id.days_counter), Math.abs(Long.parseLong(text(home, R.id.days_counter)) - days) <= 1);
        // Hours and seconds are only range-checked, since their values depend on when the test
        // runs.
        assertTrue(Integer.parseInt(text(home, R.id.hrs_counter)) < 24);
        assertTrue(Integer.parseInt(text(home, R.id.secs_counter)) < 60);

        // left menu (app_config.xml, the spectator's rows) and the right profile drawer
        ListView menu = home.findViewById(R.id.drawer_list);
        // Index 2 of the left menu's adapter is the Home row for a spectator.
        assertEquals("Home", ((Item) menu.getAdapter().getItem(2)).title);
        ListView right = home.findViewById(R.id.right_drawer);
        assertEquals("Results", ((Item) right.getAdapter().getItem(3)).title);
        // getView renders row 1, the profile row, without it being on screen. For a spectator its
        // title is the login text.
        View profileRow = right.getAdapter().getView(1, null, right);
        assertEquals(home.getString(R.string.login), ((TextView) profileRow.findViewById(R.id.text_drawer_title)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.right_drawer_button).getVisibility());
        // Starting the home sets the profile_type analytics user property from the saved profile's
        // role.
        assertEquals("spectator", FirebaseAnalytics.getInstance(home).userProperties.get("profile_type"));
    }

    @Test
    public void countdownShowsDaysHoursMinutesSecondsInThatOrder() {
        spectator();
        MainActivity home = start(launcher());
        // Sets the start 2 days, 3 hours, 4 minutes and 5.5 s ahead: ((2*24+3)*60+4) = 3,064
        // minutes = 183,840,000 ms, plus 5,500 ms. The extra half second keeps the seconds at 5
        // while the test runs.
        home.appSettings.date = new java.util.Date(System.currentTimeMillis() + ((2L * 24 + 3) * 60 + 4) * 60000L + 5500L);
        // The tick argument is 0, yet the fields show the time left until appSettings.date, so the
        // timer reads the remaining time from the date.
        new RaceCountdownTimer(home).onTick(0);
        assertEquals("2", text(home, R.id.days_counter));
        assertEquals("3", text(home, R.id.hrs_counter));
        assertEquals("4", text(home, R.id.mins_counter));
        assertEquals("5", text(home, R.id.secs_counter));
    }

    @Test
    public void offlineTheHomeStillOpensWithTheOfflineAlert() {
        spectator();
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity home = start(launcher());
        // The alert is posted to the paused main looper, so the looper must be idled before
        // getLatestAlertDialog can find it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_no_network_alert_title), shadowOf(alert).getTitle().toString());
        // Feature buttons come from bundled data, so they still show without a network.
        assertEquals("Results", ((TextView) home.findViewById(R.id.feature_button1).findViewById(R.id.feature_button_title)).getText().toString());
        // no permission request while offline
        assertNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void olderAppAndPendingMessageAreShownAsAlerts() {
        spectator();
        Context app = RuntimeEnvironment.getApplication();
        // Lowering the installed versionCode to 0 is what makes the home treat the app as
        // outdated.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // The title and message extras on the launch intent are shown as an alert, with the title
        // as its title and the message as its body.
        start(launcher().putExtra("title", "Start moved").putExtra("message", "The start is at 10:30"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new java.util.ArrayList<>();
        // Two alerts are shown, so every shown dialog is collected as a "title: message" string
        // rather than only the latest one.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        assertTrue(titles.toString(), titles.contains("Start moved: The start is at 10:30"));
        // The old-version message holds an [App] placeholder that is replaced by the app name.
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.app_old_version_title) + ": "
                + app.getString(R.string.app_old_version_message).replace("[App]", app.getString(R.string.app_name))));
    }

    @Test
    public void notificationsPermissionIsAskedUnlessTheConfigTurnsItOff() {
        spectator();
        MainActivity home = start(launcher());
        // With default settings, POST_NOTIFICATIONS is requested while the home starts.
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

        // The static is cleared again so a second home can be built in the same test. The flag is
        // set on App's settings object and holds for the rest of this test.
        BaseMainActivity.activeInstance = null;
        App.getSettings().notificationsDisabled = true;
        MainActivity quiet = start(launcher());
        assertNull(shadowOf(quiet).getLastRequestedPermission());
    }

    @Test
    public void withoutAProfileTheProfileChoiceOpensOnceForADeepLinkedProfile() {
        // No profile is saved here, so the first screen the home starts is the profile choice.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertEquals(SimpleProfileSelectActivity.class.getName(), screensStarted(home).get(0).getComponent().getClassName());

        // a spectator asked to choose again by a link: once, not on every return to the home
        spectator();
        BaseMainActivity.activeInstance = null;
        org.robolectric.android.controller.ActivityController<MainActivity> again =
                Robolectric.buildActivity(MainActivity.class, launcher().putExtra("profileid", "7")).setup();
        assertEquals(SimpleProfileSelectActivity.class.getName(), screensStarted(again.get()).get(0).getComponent().getClassName());
        // Pausing and resuming must not start the choice again. screensStarted already drained the
        // earlier intents, so an empty list means nothing new was started.
        again.pause().resume();
        assertTrue(screensStarted(again.get()).isEmpty());
    }

    @Test
    public void rightDrawerClickClosesTheRightDrawer() throws Exception {
        spectator();
        MainActivity home = start(launcher());
        // Passing false opens the drawer without animation, so it is open at once.
        home.drawerLayout.openDrawer(Gravity.END, false);
        assertTrue(home.drawerLayout.isDrawerOpen(Gravity.END));
        ListView right = home.findViewById(R.id.right_drawer);
        right.performItemClick(right.getChildAt(3), 3, 3);
        // The drawer closes through posted steps, so fake time is advanced 600 ms before checking.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(home.drawerLayout.isDrawerOpen(Gravity.END));

        // the profile row opens the profile choice, as the "Change profile" button does
        shadowOf(home).clearNextStartedActivities();
        right.performItemClick(right.getChildAt(1), 1, 1);
        assertEquals(SimpleProfileSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheHomeEndsItsImageThreads() {
        spectator();
        org.robolectric.android.controller.ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        home.pause().stop().destroy();
        // Destroying the home must shut down its image loader's executor.
        assertTrue(home.get().imageLoader.executor.isShutdown());
    }
}
