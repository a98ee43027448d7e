/*
 * Robolectric tests of the participant sheet. open sets the race clock and puts the entry id and
 * OnReg id into a Result's sex and ageClass fields. It then builds the activity and waits for
 * dataLoaded, after which the tests drive the list adapter's rows, buttons and menu items
 * directly. The race clock chosen per test decides whether the runner has finished or is still on
 * the course, and an @After step clears it. Favourites and push channels are checked in the
 * per-event cache files through HttpClient, and the push subscription also against the local push
 * endpoint.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ResultActivityTest.raceDay;
import static dk.jaldedex.common.activities.ResultActivityTest.text;
import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import app.feed.PostList;
import app.feed.Result;
import app.screens.ActivityCountDownTimer;
import app.screens.ResultsFragment;

import dk.jaldedex.common.data.App;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import util.HttpClient;

/**
 * The participant sheet as a push message or the home screen opens it: entry and OnReg id,
 * event 2701; the results come from the local server with the race clock set per test.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipantActivityTest {

    @Before
    public void forgetSharedFolder() throws ReflectiveOperationException {
        // The file provider is reset before each test, so one test's shared-file state does not
        // carry into the next.
        dk.jaldedex.chm.HostState.resetFileProvider();
    }

    static ParticipantActivity open(int entryId, int onRegId, String raceStart) throws Exception {
        // The race clock is set before the activity is built, so it is in force when the activity
        // loads its data for event 2701.
        raceDay(raceStart);
        Result result = new Result();
        result.sex = entryId;
        result.ageClass = onRegId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParticipantActivity.class)
                .putExtra("dk.jaldedex.extra_participant_data", result)
                .putExtra("dk.jaldedex.event_id", 2701)
                .putExtra("dk.jaldedex.extra_add_favorite", false)
                .putExtra("dk.jaldedex.navigation.drawer", true);
        ParticipantActivity activity = Robolectric.buildActivity(ParticipantActivity.class, intent).setup().get();
        // The data loads in the background, and waitFor polls until dataLoaded is set.
        waitFor(() -> activity.dataLoaded);
        return activity;
    }

    static View row(ParticipantActivity activity, int position) {
        // Builds the view for one adapter position under a throwaway parent.
        return activity.listAdapter.getView(position, null, new FrameLayout(activity));
    }

    @After
    public void raceClock() {
        // Clears the race start, so a clock set by one test does not carry into the next.
        System.clearProperty("stubs.server.raceStart");
    }

    @Test
    public void finishedRunnerSheetShowsResultAndSplits() throws Exception {
        // A start three hours back puts the runner past the finish.
        ParticipantActivity activity = open(57, 1003, "now-3h");
        View info = row(activity, 0);
        assertEquals("Jonas Hald", text(info, R.id.fullname));
        assertEquals("#3", text(info, R.id.club));
        assertEquals("3", text(info, R.id.statusStart));
        assertEquals("1:06:00", text(info, R.id.time));
        assertEquals(View.VISIBLE, info.findViewById(R.id.divider).getVisibility());
        // info row, start row, then 5K, 10K, 15K, 20K and the finish
        assertEquals("Start", text(row(activity, 1), R.id.distanceItem));
        assertEquals("5", text(row(activity, 2), R.id.distanceItem));
        assertEquals(activity.getString(R.string.common_text_finish), text(row(activity, 6), R.id.distanceItem));
        // A finished runner gets no countdown timer.
        assertEquals(null, activity.countdownTimer);

        // Landscape drops the info row: the splits move up by one, none blank, none lost
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // onConfigurationChanged is called directly with a copy of the current configuration set
        // to landscape.
        activity.onConfigurationChanged(landscape);
        assertEquals("Start", text(row(activity, 0), R.id.distanceItem));
        assertEquals("5", text(row(activity, 1), R.id.distanceItem));
        assertEquals(activity.getString(R.string.common_text_finish), text(row(activity, 5), R.id.distanceItem));
        // The adapter still declares three view types after the info row is dropped.
        assertEquals(3, activity.listAdapter.getViewTypeCount());
    }

    /** A split between whole kilometres keeps its tenth: 1500 m reads 1.5, not 2. */
    @Test
    public void splitBetweenWholeKilometresShowsItsTenth() throws Exception {
        ParticipantActivity activity = open(57, 1003, "now-3h");
        // Split 0 shows at row 2, after the info and start rows, and its minCount is set to 1500
        // m.
        activity.listAdapter.getSplitResult(0).minCount = 1500;
        assertEquals("1.5", text(row(activity, 2), R.id.distanceItem));
    }

    @Test
    public void runnerOnTheCourseIsRefreshedOnATimer() throws Exception {
        // Forty minutes in, the runner is on the course: status 2, shown as active, with an
        // ActivityCountDownTimer running.
        ParticipantActivity activity = open(57, 1003, "now-40m");
        assertEquals(2, activity.participant.timing.getStatus());
        assertEquals(activity.getString(R.string.common_text_active), text(row(activity, 0), R.id.statusFinish));
        assertTrue(activity.countdownTimer instanceof ActivityCountDownTimer);
    }

    @Test
    public void favouriteToggleKeepsTheFavouritesFile() throws Exception {
        ParticipantActivity activity = open(57, 1003, "now-3h");
        activity.onFavoriteButtonClick(null);
        // One tap writes the OnReg id into the favourites file for event 2701, and the second tap
        // empties the file.
        assertEquals("1003", HttpClient.readCache(activity, "favorites2701.txt"));
        assertEquals("Jonas Hald " + activity.getString(R.string.app_favorite_add_message), ShadowToast.getTextOfLatestToast());
        activity.onFavoriteButtonClick(null);
        assertEquals("", HttpClient.readCache(activity, "favorites2701.txt"));

        // At most 20 favourites per event
        StringBuilder twenty = new StringBuilder("2001");
        // The id 2001 plus 2002 through 2020 gives 20 ids.
        for (int id = 2002; id <= 2020; id++) twenty.append(',').append(id);
        HttpClient.writeCache(activity, twenty.toString(), "favorites2701.txt");
        ParticipantActivity full = open(57, 1003, "now-3h");
        // Adding a 21st id shows the max alert, which waitFor polls for, and leaves the file
        // unchanged.
        full.onFavoriteButtonClick(null);
        String max = full.getString(R.string.app_participant_alert_message_max);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && max.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(twenty.toString(), HttpClient.readCache(full, "favorites2701.txt"));
    }

    @Test
    public void pushSubscriptionIsRecordedByThePushService() throws Exception {
        ParticipantActivity activity = open(57, 1003, "now-3h");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notifications permitted, the tap shows an intro alert whose positive button starts
        // the subscription.
        activity.onNotificationButtonClick(null);
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isChannelSelected());
        // The channel file holds the OnReg id, and the push service's list for this device returns
        // the same id.
        assertEquals("1003", HttpClient.readCache(activity, "channels2701.txt"));
        // The device id is URL-encoded as a query parameter.
        URL list = new URL("https://timing.example/api/push/?method=list&eventid=2701&deviceid="
                + URLEncoder.encode(App.deviceId, "UTF-8"));
        try (InputStream in = list.openStream()) {
            assertEquals("1003", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    @Test
    public void shareSendsThePanelImageWithTheResultText() throws Exception {
        ParticipantActivity activity = open(57, 1003, "now-3h");
        // The share menu item starts a chooser around an ACTION_SEND intent that carries a PNG
        // stream with a content URI and the result text.
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Jonas Hald (bib 3) finished the CPH Half in 1:06:00"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());

        // The share button offers image or text; the image choice opens the photo share screen
        activity.onShareButtonClick(null);
        // The share button's dialog offers two choices, and item 0 opens ImageShareActivity.
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        assertEquals(ImageShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoVideoAndLiveOpenTheirScreens() throws Exception {
        // Opened from a row of the results list, with the row's runner
        raceDay("now-3h");
        ResultActivity results = ResultActivityTest.openResults();
        ResultsFragment totals = ResultActivityTest.totals(results);
        // The row search starts at 1 and steps forward until the name matches.
        int row = 1;
        while (!((Result) totals.resultListAdapter.getItem(row)).getFullName().equals("Mikkel Bruun")) row++;
        // Tapping the row starts ParticipantActivity with that row's runner in its intent.
        totals.onItemClick(null, null, row, row);
        Intent intent = shadowOf(results).getNextStartedActivity();
        ParticipantActivity activity = Robolectric.buildActivity(ParticipantActivity.class, intent).setup().get();
        waitFor(() -> activity.dataLoaded);
        assertTrue(activity.photoButton.isEnabled());
        activity.onPhotoButtonClick(activity.photoButton);
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSetBrowserActivity.class.getName(), photos.getComponent().getClassName());
        // The result photo first, then the runner's pictures
        assertEquals(1 + activity.participant.tags.size(), ((PostList) photos.getParcelableExtra("dk.jaldedex.photoset_data")).items.size());

        // The video button becomes enabled only after its data arrives, so waitFor polls for it.
        waitFor(() -> activity.videoButton.isEnabled());
        activity.onVideoButtonClick(activity.videoButton);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Video", video.getStringExtra("dk.jaldedex.video_title"));
        // startsWith lets anything appended after the video path still pass.
        assertTrue(video.getStringExtra("dk.jaldedex.video_path").startsWith("http://127.0.0.1:18080/video/finish.mp4"));

        shadowOf(activity).clickMenuItem(R.id.menu_live);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveTrackerActivity.class.getName(), live.getComponent().getClassName());
        // The live tracker gets the row's runner, with OnReg id 1004.
        assertEquals(1004, ((Result) live.getParcelableExtra("dk.jaldedex.extra_participant_data")).ageClass);
    }

    @Test
    public void removingAFavouriteNeverSubscribedLeavesNoSubscription() throws Exception {
        ParticipantActivity activity = open(57, 1003, "now-3h");
        // The first tap adds a favourite.
        activity.onFavoriteButtonClick(null);
        // The removal also asks the push service to unsubscribe
        activity.onFavoriteButtonClick(null);
        // The unsubscribe runs in the background, so the test waits for its success log under the
        // DEBUG tag before checking that no channel is selected and the channel file is empty.
        waitFor(() -> ShadowLog.getLogsForTag("DEBUG").stream().anyMatch(l -> l.msg.equals("Update push subscription success")));
        assertFalse(activity.isChannelSelected());
        assertEquals("", HttpClient.readCache(activity, "channels2701.txt"));
    }
}
