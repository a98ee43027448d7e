/*
 * Checks that MainActivity sends each item type to its screen or to another app. It covers feature
 * buttons, left-drawer rows, Items passed to navigateTo, the signup dialog listener and the left
 * banner. The @Before method saves a spectator profile, builds a fresh home and drops the intents
 * its start produced. Each getNextStartedActivity in a test therefore returns the intent of the
 * click just made.
 */
package dk.jaldedex.chm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import app.feed.Item;
import app.feed.SimpleProfile;
import app.screens.BaseMainActivity;

import dk.jaldedex.common.activities.MapsActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SettingsActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.data.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Feature buttons, banners and drawer rows open the screen their item type names.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * A fresh home for each test, built with a spectator profile.
     */
    MainActivity home;

    @Before
    public void home() {
        // Cleared so that setup creates a new running home instead of finding the previous test's.
        BaseMainActivity.activeInstance = null;
        SimpleProfile.saveProfile(new SimpleProfile(1, App.getSettings().mainEvent));
        home = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // Drops whatever setup started, so the first intent read in a test is the one its own
        // click started.
        shadowOf(home).clearNextStartedActivities();
    }

    /**
     * Builds an Item from the four fields most types use. Tests set user, details or code
     * themselves where a type needs them.
     */
    static Item item(String type, String title, String url, String extra) {
        Item item = new Item();
        item.type = type;
        item.title = title;
        item.url = url;
        item.extra = extra;
        return item;
    }

    @Test
    public void featureButtonAndDrawerRowOpenTheirScreens() {
        // Feature button 2 opens the map with the route id, the drawer flag set and a title taken
        // from the data.
        home.findViewById(R.id.feature_button2).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("route", map.getStringExtra("dk.jaldedex.extra_map_id"));
        assertTrue(map.getBooleanExtra("dk.jaldedex.navigation.drawer", false));
        assertEquals("The course through Copenhagen", map.getStringExtra(Intent.EXTRA_TITLE));

        // left drawer: "Results" of the menu data; the home stays under the opened screen
        ListView menu = home.findViewById(R.id.drawer_list);
        // performItemClick with a null view still reaches the list's click listener; position 3 is
        // the Results row.
        menu.performItemClick(null, 3, 3);
        Intent results = shadowOf(home).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Results", results.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(home.isFinishing());
    }

    @Test
    public void mailShareBrowserSettingsAndWebPageRows() {
        Item mail = item("mail", "Write to us", null, "App feedback");
        mail.user = "info@example.com,app@example.com";
        home.navigateTo(mail);
        // The mail item's send intent comes wrapped in a chooser, so it is unwrapped from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The comma-separated user field is split into the EXTRA_EMAIL array, and extra becomes
        // the subject.
        assertArrayEquals(new String[]{"info@example.com", "app@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));

        Item share = item("app_share", "Tell a friend", "https://www.example.com/app", null);
        share.details = "Get the race app";
        home.navigateTo(share);
        Intent text = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is details and url joined by CRLF.
        assertEquals("Get the race app\r\nhttps://www.example.com/app", text.getStringExtra(Intent.EXTRA_TEXT));

        home.navigateTo(item("browser", "Race website", "https://www.example.com/halfmarathon", ""));
        Intent browser = shadowOf(home).getNextStartedActivity();
        // A browser item opens its url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/halfmarathon", browser.getDataString());

        home.navigateTo(item("settings", "Settings", null, ""));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Item page = item("webview", "Course", "http://127.0.0.1:18080/news", "");
        // The code field is passed as the web page screen's config extra.
        page.code = "zoom";
        home.navigateTo(page);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Course", web.getStringExtra("dk.jaldedex.title"));
        assertEquals("zoom", web.getStringExtra("dk.jaldedex.config"));

        // the web page screen shows that page under that title
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("http://127.0.0.1:18080/news", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Course", screen.getSupportActionBar().getTitle().toString());
        // opened from the drawer, a themed screen has the left menu but no profile drawer button
        assertEquals("Home", ((Item) ((ListView) screen.findViewById(R.id.drawer_list)).getAdapter().getItem(2)).title);
        assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.right_drawer_button).getVisibility());
    }

    @Test
    public void signupAndBannerDialogsOpenTheirPages() {
        Item signup = item("signup", "Sign up", "https://www.example.com/halfmarathon/signup", "");
        // The listener is called directly with the positive button, as the signup dialog would
        // call it. It opens the item's url with ACTION_VIEW.
        new app.screens.SignupOkListener(home, signup).onClick(null, DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.example.com/halfmarathon/signup", page.getDataString());

        // The left banner's click shows a signup dialog titled from the banner data. The dialog is
        // posted, so the looper is idled before it is read.
        home.onLeftBannerClick(home.findViewById(R.id.left_banner_image));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign up for 2028", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the same signup page as the listener above.
        assertEquals("https://www.example.com/halfmarathon/signup", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
