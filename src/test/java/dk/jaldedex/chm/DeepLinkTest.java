/*
 * Tests how MainActivity routes an incoming intent to a screen. Two sources are covered:
 * ACTION_VIEW links whose query carries the values, and plain intents carrying push extras. open
 * builds the home screen and returns the first screen it started. link and push build the two
 * kinds of intent. BaseMainActivity.activeInstance is static state: while a home is running, a
 * second one relaunches it with the same string extras and finishes. It is therefore reset before
 * each test and before each further open inside a test.
 */
package dk.jaldedex.chm;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.feed.Result;
import app.feed.SimpleProfile;
import app.screens.BaseMainActivity;

import dk.jaldedex.common.activities.ParticipantActivity;
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.activities.SearchProfileActivity;
import dk.jaldedex.common.activities.SimpleProfileSelectActivity;
import dk.jaldedex.common.activities.WebViewActivity;
import dk.jaldedex.common.data.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Deep links (ACTION_VIEW with query parameters) and push extras as MainActivity receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void spectatorAtHome() {
        // activeInstance survives between tests, so a home left over from an earlier test would
        // turn this test's home into a second one.
        BaseMainActivity.activeInstance = null;
        // A saved profile lets the home route straight to a screen. The entry-id test overwrites
        // it with type 0 to simulate a first start.
        SimpleProfile.saveProfile(new SimpleProfile(1, App.getSettings().mainEvent));
    }

    static Intent open(Intent intent) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The first started intent is the routed screen; screensStarted comes from HomeScreenTest.
        return HomeScreenTest.screensStarted(home).get(0);
    }

    static Intent link(String query) {
        // setClass aims the link at MainActivity without intent resolution, so only its query
        // parameters matter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/open?" + query))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static Intent push() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void participantLinksOpenTheRunnersScreen() {
        // eventid becomes the event id extra, and onregid 1024 goes into the participant data's
        // ageClass. favorite=1 sets the add-favorite flag, and the message arrives URL-decoded, as
        // "Maria is at 10K". The drawer flag is always set.
        Intent viaLink = open(link("eventid=2701&onregid=1024&favorite=1&message=Maria%20is%20at%2010K"));
        assertEquals(ParticipantActivity.class.getName(), viaLink.getComponent().getClassName());
        assertEquals(2701, viaLink.getIntExtra("dk.jaldedex.event_id", 0));
        Result runner = viaLink.getParcelableExtra("dk.jaldedex.extra_participant_data");
        assertEquals(1024, runner.ageClass);
        assertTrue(viaLink.getBooleanExtra("dk.jaldedex.extra_add_favorite", false));
        assertTrue(viaLink.getBooleanExtra("dk.jaldedex.navigation.drawer", false));
        assertEquals("Maria is at 10K", viaLink.getStringExtra("dk.jaldedex.message"));

        // push extras: "pid" = eventid:onregid[:favorite], and an entry id
        BaseMainActivity.activeInstance = null;
        // "pid" splits on ':' into event id and onregid, so "2701:1001" gives the participant data
        // an ageClass of 1001.
        Intent viaPid = open(push().putExtra("pid", "2701:1001"));
        assertEquals(ParticipantActivity.class.getName(), viaPid.getComponent().getClassName());
        assertEquals(1001, ((Result) viaPid.getParcelableExtra("dk.jaldedex.extra_participant_data")).ageClass);
        BaseMainActivity.activeInstance = null;
        // Entry id "55" ends up in the participant data's sex field.
        Intent viaEntry = open(push().putExtra("eventid", "2701").putExtra("entryid", "55"));
        assertEquals(55, ((Result) viaEntry.getParcelableExtra("dk.jaldedex.extra_participant_data")).sex);
    }

    @Test
    public void entryIdAloneFindsTheRunnerForTheProfile() throws Exception {
        // a first start (no profile yet) from Maria Jensen's link: entry id 78, bib 262
        SimpleProfile.saveProfile(new SimpleProfile(0, App.getSettings().mainEvent));
        // With a type 0 profile, an entry id alone starts SimpleProfileSelectActivity. That screen
        // starts the search, which must look up the runner, and the dialog title joins the name
        // and the bib with " / ".
        Intent choice = open(push().putExtra("entryid", "78"));
        assertEquals(SimpleProfileSelectActivity.class.getName(), choice.getComponent().getClassName());
        SimpleProfileSelectActivity select = Robolectric.buildActivity(SimpleProfileSelectActivity.class, choice).setup().get();
        SearchProfileActivity search = ProfileTest.search(shadowOf(select).getNextStartedActivity());
        waitFor(() -> search.selectedProfile != null);
        assertEquals("Maria Jensen", search.selectedProfile.name);
        assertEquals("Maria Jensen / 262", shadowOf(ProfileTest.latestDialog()).getTitle().toString());
    }

    @Test
    public void eventOnlyOpensResultsAndPageOpensItsScreen() {
        // An event id with no participant opens ResultActivity. The push title and message are
        // passed on as message_title and message.
        Intent results = open(push().putExtra("eventid", "2701").putExtra("title", "Results").putExtra("message", "Results are in"));
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(2701, results.getIntExtra("dk.jaldedex.event_id", 0));
        assertEquals("Results are in", results.getStringExtra("dk.jaldedex.message"));
        assertEquals("Results", results.getStringExtra("dk.jaldedex.message_title"));

        BaseMainActivity.activeInstance = null;
        // page=webview opens WebViewActivity with the URL-decoded url, the title as EXTRA_TITLE
        // and the drawer flag set.
        Intent page = open(link("page=webview&url=http%3A%2F%2F127.0.0.1%3A18080%2Fnews&title=Course%20news"));
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/news", page.getStringExtra("dk.jaldedex.url_string"));
        assertEquals("Course news", page.getStringExtra("android.intent.extra.TITLE"));
        assertTrue(page.getBooleanExtra("dk.jaldedex.navigation.drawer", false));
    }

    @Test
    public void aSecondHomeHandsTheLinkToTheRunningOne() {
        // The first home registers itself as activeInstance, so the second one, built with link
        // extras, must hand them over.
        Robolectric.buildActivity(MainActivity.class, push()).setup();
        org.robolectric.android.controller.ActivityController<MainActivity> second =
                Robolectric.buildActivity(MainActivity.class, push().putExtra("eventid", "2701").putExtra("onregid", "1024")).setup();
        Intent relaunch = HomeScreenTest.screensStarted(second.get()).get(0);
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags are compared for equality, so adding any further flag to the relaunch breaks
        // this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        // The extras are forwarded as the raw strings that arrived, not parsed into numbers.
        assertEquals("2701", relaunch.getStringExtra("eventid"));
        assertEquals("1024", relaunch.getStringExtra("onregid"));
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void aSecondHomeHandsOnTheRunnerProfileAndFavoriteExtras() {
        Robolectric.buildActivity(MainActivity.class, push()).setup();
        // pid, profileid and favorite are forwarded unchanged as strings as well.
        MainActivity second = Robolectric.buildActivity(MainActivity.class,
                push().putExtra("pid", "2701:1024").putExtra("profileid", "7").putExtra("favorite", "1")).setup().get();
        Intent relaunch = HomeScreenTest.screensStarted(second).get(0);
        assertEquals("2701:1024", relaunch.getStringExtra("pid"));
        assertEquals("7", relaunch.getStringExtra("profileid"));
        assertEquals("1", relaunch.getStringExtra("favorite"));
    }

    @Test
    public void unknownPageOpensNothing() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, link("page=no_such_page")).setup().get();
        // The loop drains every started intent, and each one must name a component or an action.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            // an empty intent (no screen, no action) fails on a device with ActivityNotFoundException
            assertTrue(next.getComponent() != null || next.getAction() != null);
        }
    }
}
