/*
 * Robolectric tests of ResultActivity against a local results server whose race clock is set
 * through a system property. Before each test, raceDay sets that clock to three hours ago and
 * saves the server's eventinfo reply as event_data.xml in the app's data path; a test may call it
 * again with another start, and the After step clears the property. openResults starts the screen
 * with the extras the event list sends and returns once the current page has rows; totals fetches
 * that page's fragment. The tests then drive the fragment's spinners, index fields and buildQuery
 * directly and read rows through the adapter's getView.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.feed.Event;
import app.feed.Organizer;
import app.feed.RaceTracker;
import app.feed.Result;
import app.feed.Workout;
import app.screens.ResultsFragment;

import dk.jaldedex.common.data.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The results screen as the event list opens it: event 2701, the totals tab loaded from the local
 * results server with the race three hours in the past (everyone finished).
 */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {


    /**
     * Race day: the results server's clock set to the given start (e.g. "now-3h") and the event data as
     * the results service publishes it then (its eventinfo reply, dates on that start), saved where
     * the app keeps its downloaded data files (AppConfig.openFile).
     */
    static void raceDay(String raceStart) throws IOException {
        // Set before the request below, so the eventinfo reply already carries dates based on this
        // start.
        System.setProperty("stubs.server.raceStart", raceStart);
        File data = new File(App.getDataPath());
        // mkdirs creates the folder on a fresh run; its result is ignored because it is also false
        // when the folder already exists.
        data.mkdirs();
        URL eventInfo = new URL(Organizer.getBaseUrl() + "&method=eventinfo&eventid=2701&fullinfo=true");
        try (InputStream in = eventInfo.openStream()) {
            // REPLACE_EXISTING lets a test call raceDay again and overwrite the file the Before
            // step wrote.
            Files.copy(in, new File(data, "event_data.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the text of a TextView inside a row by its id; a missing id gives a
     * NullPointerException and a view of another kind a ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ResultActivity openResults() throws InterruptedException {
        // Title, event id and a false drawer flag are the extras the event list passes; later
        // tests leave some out to see how the screen copes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("android.intent.extra.TITLE", "City Half Marathon 2027")
                .putExtra("dk.jaldedex.event_id", 2701)
                .putExtra("dk.jaldedex.navigation.drawer", false);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The fragment is fetched once and captured by the lambda, so waitFor checks that same
        // instance; the null check covers the time before its adapter exists.
        ResultsFragment page = totals(activity);
        waitFor(() -> page.resultListAdapter != null && page.resultListAdapter.getCount() > 0);
        return activity;
    }

    static ResultsFragment totals(ResultActivity activity) {
        // Returns the fragment for the pager's current item, so after setCurrentItem it gives the
        // newly chosen tab's page.
        return (ResultsFragment) activity.pagerAdapter.findPageFragment(activity.viewPager);
    }

    @Before
    public void raceOver() throws IOException {
        // Runs before every test, so each one starts from a finished race unless it calls raceDay
        // again.
        raceDay("now-3h");
    }

    @After
    public void raceClock() {
        // Cleared so a clock set here, in Before or inside a test, does not carry over into later
        // tests in the same JVM.
        System.clearProperty("stubs.server.raceStart");
    }

    @Test
    public void totalsTabRanksTheFinishersUnderTheLeaderCard() throws Exception {
        ResultActivity activity = openResults();
        assertEquals(activity.currentEvent.category, activity.getSupportActionBar().getSubtitle());
        // The tab strip's first child holds the tab views: three tabs, the first two titles
        // checked in upper case.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_strip)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("OVERALL", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("FAVOURITES", ((TextView) tabs.getChildAt(1)).getText().toString());

        ResultsFragment page = totals(activity);
        // Page code 10 is the totals tab; other tests reach 13 for favourites and 14 for the
        // national tab, and buildQuery below also uses 12.
        assertEquals(10, page.page);
        // A throwaway parent so getView can inflate rows with layout params.
        FrameLayout parent = new FrameLayout(activity);
        // Row 0: the winner's card
        assertEquals(0, page.resultListAdapter.getItemViewType(0));
        assertEquals("Abel Kiprono", ((Result) page.resultListAdapter.getItem(0)).getFullName());
        // Then the ranked finishers, fastest first
        View first = page.resultListAdapter.getView(1, null, parent);
        assertEquals("1", text(first, R.id.res_value_position));
        assertEquals("Abel Kiprono", text(first, R.id.res_title_name));
        // The winner's card shows his finish time, as his row does
        assertEquals(text(first, R.id.res_value_xtime), text(page.resultListAdapter.getView(0, null, parent), R.id.txtRuntime));
        View second = page.resultListAdapter.getView(2, null, parent);
        assertEquals("2", text(second, R.id.res_value_position));
        assertEquals("Yohannes Tesfaye", text(second, R.id.res_title_name));
        int previous = 0;
        // Runs over the finisher rows and stops at the first row whose type is not 1.
        for (int row = 1; page.resultListAdapter.getItemViewType(row) == 1; row++) {
            int time = 0;
            // Folds each h:mm:ss time into seconds, e.g. 1:05:30 gives (1*60 + 5)*60 + 30 = 3930;
            // times must never decrease down the list, and equal times pass.
            for (String part : text(page.resultListAdapter.getView(row, null, parent), R.id.res_value_xtime).split(":")) {
                time = time * 60 + Integer.parseInt(part);
            }
            assertTrue(time >= previous);
            previous = time;
        }

        // A row tap opens that runner's sheet
        page.onItemClick(null, second, 2, 2);
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), sheet.getComponent().getClassName());
        // The sheet receives the tapped runner's Result; these tests tell runners apart by
        // ageClass.
        assertEquals(1002, ((Result) sheet.getParcelableExtra("dk.jaldedex.extra_participant_data")).ageClass);
    }

    @Test
    public void leaderCardMidRaceShowsTheGapToTheCourseRecord() throws Exception {
        // Overrides the Before setup: rewriting event_data.xml with a start forty minutes ago puts
        // the race under way when the screen opens.
        raceDay("now-40m");
        ResultActivity activity = openResults();
        ResultsFragment page = totals(activity);
        // The auto refresh puts the leader on the card once he has passed a split
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, page.resultListAdapter.getItemViewType(0));
        Result leader = (Result) page.resultListAdapter.getItem(0);
        assertEquals("Abel Kiprono", leader.getFullName());
        View card = page.resultListAdapter.getView(0, null, new FrameLayout(activity));
        assertEquals("Course record men", text(card, R.id.font_name));
        // Race time so far against the record time: still ahead of it
        long gap = leader.timing.settings.startTime - leader.timing.course.time;
        assertTrue(gap < 0);
        assertEquals("-" + Workout.formatDuration(-gap), text(card, R.id.txtDiff));
    }

    @Test
    public void categoryFilterListsThatCategoryOnly() throws Exception {
        ResultsFragment page = totals(openResults());
        // Category index 0 sends no category, as buildQuery below shows; the primary tags follow
        // from index 1, so the W tag's index is one more than its place in primaryTags.
        int women = 1 + page.eventData.primaryTags.indexOf("W");
        page.onItemSelected(page.categorySpinner, null, women, women);
        // The condition needs the first entry to be a woman, so the men's list still held from the
        // first load cannot satisfy it.
        waitFor(() -> page.resultListAdapter.getCount() > 0 && page.resultData.entries.get(0).license.equals("W"));
        for (Result r : page.resultData.entries) {
            assertEquals("W", r.license);
        }
        FrameLayout parent = new FrameLayout(page.getActivity());
        // The rank restarts at 1 within the filtered list.
        assertEquals("1", text(page.resultListAdapter.getView(1, null, parent), R.id.res_value_position));
        // The winner's time is outside the women's course record window (record plus grace): the
        // card has no record to compare with
        View card = page.resultListAdapter.getView(0, null, parent);
        assertEquals("", text(card, R.id.font_name));
        assertEquals("+0:00", text(card, R.id.txtDiff));
    }

    @Test
    public void categoryTabListsThatAgeGroupOnly() throws Exception {
        ResultsFragment page = totals(openResults());
        // The app sends the label as it is ("Kvinder 18-39 år"); the host's URL handling encodes it
        String label = "Kvinder 18-39 år";
        // Age groups follow index 0 and the primary tags, in the order of the first session's
        // categories; the loop adds one for each category before the wanted label.
        int index = 1 + page.eventData.primaryTags.size();
        for (int c = 0; !page.eventData.sessions.get(0).categories.get(c).label.equals(label); c++) index++;
        page.onItemSelected(page.categorySpinner, null, index, index);
        // As with the women's filter, the condition checks the first entry's category so the
        // unfiltered list does not end the wait.
        waitFor(() -> page.resultListAdapter.getCount() > 0 && label.equals(page.resultData.entries.get(0).categoryTitle));
        for (Result r : page.resultData.entries) {
            assertEquals(label, r.categoryTitle);
        }
    }

    @Test
    public void nationalTabKeepsItsCategoriesOnAnotherDistance() throws Exception {
        // The event offers a second distance, a 10K with the same categories
        File file = new File(App.getDataPath(), "event_data.xml");
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Searching back from the HM id finds the <Distance> tag that opens the half marathon's
        // block.
        int start = xml.lastIndexOf("<Distance>", xml.indexOf("<DistanceID>HM<"));
        // end lies just past the last closing </Distance>, so the copy spans from the HM block's
        // start to the end of the last distance.
        int end = xml.lastIndexOf("</Distance>") + "</Distance>".length();
        String tenK = xml.substring(start, end).replace("<DistanceID>HM<", "<DistanceID>10K<");
        // The copy, with its id changed to 10K, is inserted right after the original, making it
        // the second distance: index 1 in the distance spinner.
        Files.write(file.toPath(), (xml.substring(0, end) + tenK + xml.substring(end)).getBytes("UTF-8"));
        ResultActivity activity = openResults();
        // Tab 2 is the national tab, page code 14.
        activity.viewPager.setCurrentItem(2);
        ResultsFragment page = totals(activity);
        assertEquals(14, page.page);

        page.onItemSelected(page.distanceSpinner, null, 1, 1);
        // The national choices of the 10K, the last one its women's championship
        int last = page.categorySpinner.getAdapter().getCount() - 1;
        page.onItemSelected(page.categorySpinner, null, last, last);
        // The category spinner now holds the 10K session's add-ons, so its last entry equals
        // getSessionAddOns(1) at the same index.
        assertEquals(page.eventData.getSessionAddOns(1).get(last), page.categorySpinner.getAdapter().getItem(last));
        // The query names the 10K and the second national category of session 1, the one the last
        // spinner entry maps to, with ncall=1.
        assertTrue(page.buildQuery().contains("&distance=10K&nccategory="
                + page.eventData.sessions.get(1).nationalCategories.get(1).label + "&ncall=1"));
    }

    @Test
    public void withoutNetworkTheAlertSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Only the event id is passed, without a title or drawer flag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("dk.jaldedex.event_id", 2701);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Idling lets the posted dialog show before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.app_no_network_title), alert.getTitle().toString());
        assertEquals(activity.getString(R.string.app_no_network_text), alert.getMessage().toString());
    }

    @Test
    public void buildQueryFollowsTabDistanceCategoryAndSplit() throws Exception {
        ResultsFragment page = totals(openResults());
        String base = Organizer.getBaseUrl() + "&eventid=2701";
        // With recordLimit 0 the query falls back to the organizer's default record count; a
        // positive limit is sent as it is.
        page.recordLimit = 0;
        assertEquals(base + "&method=lateststandings&distance=HM&records=" + page.eventData.organizer.defaultRecords, page.buildQuery());
        // Category 1, the first primary tag, is sent as sex=M; split index 2 switches the method
        // to timingpointstandings with time=10K, and split 0 goes back to lateststandings.
        page.categoryIndex = 1;
        page.splitIndex = 2;
        page.recordLimit = 150;
        assertEquals(base + "&method=timingpointstandings&distance=HM&sex=M&time=10K&records=150", page.buildQuery());
        // The first index after the primary tags is the first age group, sent as category= with
        // its label.
        page.categoryIndex = 1 + page.eventData.primaryTags.size();
        page.splitIndex = 0;
        assertEquals(base + "&method=lateststandings&distance=HM&category="
                + page.eventData.sessions.get(0).categories.get(0).label + "&records=150", page.buildQuery());
        // On page 14 the index counts past the secondary tags instead and maps to a national
        // category with ncall=1.
        page.page = 14;
        page.categoryIndex = 1 + page.eventData.secondaryTags.size();
        assertEquals(base + "&method=lateststandings&distance=HM&nccategory="
                + page.eventData.sessions.get(0).nationalCategories.get(0).label + "&ncall=1&records=150", page.buildQuery());
        // Page 12 sends sex=W only, with no distance or category, whatever the index fields hold.
        page.page = 12;
        assertEquals(base + "&method=lateststandings&sex=W&records=150", page.buildQuery());
        // Favourites: nothing stored gives no query at all
        page.page = 13;
        assertEquals("", page.buildQuery());
        // With distance index 5, the totals page also builds no query.
        page.distanceIndex = 5;
        page.page = 10;
        assertEquals("", page.buildQuery());
    }

    @Test
    public void favouritesTabListsTheFavouritesAndShowsThemOnTheTracker() throws Exception {
        // Jonas Hald (OnReg 1003) made a favourite with his sheet's toggle
        ParticipantActivityTest.open(57, 1003, "now-100m").onFavoriteButtonClick(null);
        ResultActivity activity = openResults();
        activity.viewPager.setCurrentItem(1);
        ResultsFragment page = totals(activity);
        assertEquals(13, page.page);
        waitFor(() -> page.resultListAdapter != null && page.resultListAdapter.getCount() > 0);
        assertEquals("Jonas Hald", page.resultData.entries.get(0).getFullName());
        assertEquals(1, page.resultData.entries.size());

        // The action button passes the loaded favourites to the live tracker as a parcelable
        // extra.
        page.actionButton.performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveTrackerActivity.class.getName(), live.getComponent().getClassName());
        RaceTracker favourites = live.getParcelableExtra("dk.jaldedex.extra_results_data");
        assertEquals(1003, favourites.entries.get(0).ageClass);

        // The tracker's overview list (favourites under the leaders) opens the runner's sheet
        LiveTrackerActivity tracker = Robolectric.buildActivity(LiveTrackerActivity.class, live).setup().get();
        // More than one entry means the leaders have joined the favourite; his row index depends
        // on them, so the loop finds it by ageClass.
        waitFor(() -> tracker.results.entries.size() > 1);
        int row = 0;
        while (((Result) tracker.adapter.getItem(row)).ageClass != 1003) row++;
        tracker.onItemClick(null, null, row, row);
        Intent sheet = shadowOf(tracker).getNextStartedActivity();
        assertEquals(ParticipantActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(1003, ((Result) sheet.getParcelableExtra("dk.jaldedex.extra_participant_data")).ageClass);
    }

    @Test
    public void comingBackToAnEventFetchedOnOpeningKeepsItsPages() throws Exception {
        // An event known by its id only: the screen fetches its details first
        App.currentEvent = new Event(2701, new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("dk.jaldedex.event_id", 2701)
                .putExtra("dk.jaldedex.navigation.drawer", false);
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        ResultActivity activity = controller.get();
        waitFor(() -> activity.eventLoaded);
        // Leaving the screen and coming back hands the details over again
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.eventSwitched);
        // instantiateItem at position 1 must still return the favourites page, code 13, after the
        // restart.
        assertEquals(13, ((ResultsFragment) activity.pagerAdapter.instantiateItem(activity.viewPager, 1)).page);
    }
}
