/*
 * Tests the live tracker map at a race clock 100 minutes in: the replay controls, seeking by
 * distance, and which runners get markers. openTracker reaches the tracker through the participant
 * sheet's live menu and waits for markers and the followed participant. metresAt turns the replay
 * clock into a distance from the recorded splits, and onRoute turns a distance into a map
 * position. assertOnHerSplits compares both with the tracker's entry and marker. RaceTracker's
 * replayTime and replayStep are static fields that the tests read as the tracker leaves them.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.feed.Checkpoint;
import app.feed.RaceTracker;
import app.feed.Result;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live tracker as the participant sheet's live menu opens it, 100 minutes into the race (the
 * event file as downloaded on race day): the runner, still on the course, comes from the local
 * results server, RaceTracker places her on the route.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackerActivityTest {

    static LiveTrackerActivity openTracker() throws Exception {
        ParticipantActivity sheet = ParticipantActivityTest.open(89, 1035, "now-100m");
        shadowOf(sheet).clickMenuItem(R.id.menu_live);
        Intent live = shadowOf(sheet).getNextStartedActivity();
        LiveTrackerActivity tracker = Robolectric.buildActivity(LiveTrackerActivity.class, live).setup().get();
        // Markers and latestParticipant are filled in asynchronously, so the tracker is polled
        // until both are set.
        waitFor(() -> tracker.markers != null && tracker.latestParticipant != null);
        return tracker;
    }

    @After
    public void raceClock() {
        // System properties are shared by the whole JVM, so the race-start property is cleared
        // after every test.
        System.clearProperty("stubs.server.raceStart");
    }

    /** Where the route puts a distance: between the two route points around it. */
    static LatLng onRoute(List<Checkpoint> route, int metres) {
        // Finds the first segment whose far point lies at or past metres; a distance beyond the
        // last point makes get throw. Example: points at 1000 and 2000 metres with metres 1250
        // give f = 0.25, a quarter of the way from a to b.
        int i = 0;
        while (route.get(i + 1).number < metres) i++;
        Checkpoint a = route.get(i), b = route.get(i + 1);
        double f = (metres - a.number) / (double) (b.number - a.number);
        return new LatLng(a.location.latitude + (b.location.latitude - a.location.latitude) * f,
                a.location.longitude + (b.location.longitude - a.location.longitude) * f);
    }

    /** Julie Marker's (bib 338) recorded splits: seconds at 0, 5, 10 and 15 km. */
    static final int[] SPLITS = {0, 1765, 3529, 5317};

    /** Where her splits put her at a replay clock (seconds) below her last split. */
    static int metresAt(double clock) {
        // k stops at the first split at or after the clock, and each split interval counts 5000
        // metres. Example: clock 2647 stops at k = 2 and gives 5000 + 5000 * 882 / 1764 = 7500
        // metres. A clock past the last split runs k off the array.
        int k = 1;
        while (SPLITS[k] < clock) k++;
        return (int) (5000 * (k - 1) + 5000 * (clock - SPLITS[k - 1]) / (SPLITS[k] - SPLITS[k - 1]));
    }

    /** The runner's entry and marker stand where her splits put her at the replay clock. */
    static void assertOnHerSplits(LiveTrackerActivity tracker) throws Exception {
        Result runner = null;
        // Picks the entry with bib text 338; without one, runner stays null and the next line
        // throws.
        for (Result entry : tracker.results.entries) if (entry.getBibText().equals("338")) runner = entry;
        int metres = runner.timing.getTotalDistance();
        assertEquals(metresAt(RaceTracker.replayTime), metres, 20);
        Marker marker = null;
        for (Marker m : tracker.markers) if (m.getTitle().equals(runner.getFullName())) marker = m;
        // The marker must sit within 1e-4 degrees of the point that route 0 gives for the
        // tracker's own distance.
        LatLng expected = onRoute(tracker.route.getCheckpoints(0), metres);
        assertEquals(expected.latitude, marker.getPosition().latitude, 1e-4);
        assertEquals(expected.longitude, marker.getPosition().longitude, 1e-4);
    }

    @Test
    public void replayRunsTheClockAndMovesTheRunnerAlongTheRoute() throws Exception {
        LiveTrackerActivity tracker = openTracker();
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.replay_section).getVisibility());
        assertTrue(tracker.pauseButton.isEnabled());
        Result runner = tracker.results.entries.get(0);
        assertEquals(runner.getBibText() + " - " + runner.getFullName(), tracker.participantSpinner.getAdapter().getItem(1));
        // the route's stops for the shown kinds: km pins, start/finish, drink stations
        assertTrue(tracker.stopMarkers.length > 20);

        tracker.findViewById(R.id.replay_pause_button).performClick(); // shows "Play"
        assertEquals(3, tracker.replayState);
        // fast forward: 180 race seconds per refresh
        tracker.findViewById(R.id.replay_ff_button).performClick();
        // The step scales with the organizer's replay interval. Example: a 2000 ms interval gives
        // 360 race seconds per refresh.
        assertEquals(180 * tracker.appData.organizer.replayInterval / 1000.0, RaceTracker.replayStep, 0.001);
        // idleFor advances the looper clock, not real time, so 15 seconds of refreshes run at
        // once. The clock must end past 1800 seconds but before the last split, where metresAt
        // still applies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(RaceTracker.replayTime > 1800 && RaceTracker.replayTime < SPLITS[3]);
        assertOnHerSplits(tracker);

        // dragging the seek bar back to 5 km: every runner goes to that point, and the replay goes on
        tracker.onStartTrackingTouch(tracker.replaySeekBar);
        tracker.onProgressChanged(tracker.replaySeekBar, 5000, true);
        tracker.onStopTrackingTouch(tracker.replaySeekBar);
        double seek = RaceTracker.replayTime;
        assertTrue(seek > SPLITS[1] && seek < SPLITS[2]);
        assertOnHerSplits(tracker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(RaceTracker.replayTime > seek);
        assertOnHerSplits(tracker);

        tracker.findViewById(R.id.replay_play_button).performClick(); // shows "Pause"
        assertEquals(2, tracker.replayState);
        double paused = RaceTracker.replayTime;
        // After the replay_play_button click the state is 2, and 20 looper seconds must leave the
        // clock exactly where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(paused, RaceTracker.replayTime, 0);
    }

    @Test
    public void draggingPastHerLastSplitGoesToItsTime() throws Exception {
        LiveTrackerActivity tracker = openTracker();
        tracker.onStartTrackingTouch(tracker.replaySeekBar);
        // 18000 metres lies past the last split at 15 km, so the clock goes to that split's time
        // instead of one computed from the distance.
        tracker.onProgressChanged(tracker.replaySeekBar, 18000, true);
        tracker.onStopTrackingTouch(tracker.replaySeekBar);
        // the drag's refresh moves the clock on by one step
        assertEquals(SPLITS[3] + RaceTracker.replayStep, RaceTracker.replayTime, 0.001);
    }

    @Test
    public void aFavouriteTakingAnotherOnesPlaceGetsAMarker() throws Exception {
        // The overview follows the leaders and the favourites: Jonas Hald (OnReg 1003)
        ParticipantActivity jonas = ParticipantActivityTest.open(57, 1003, "now-100m");
        // The first click makes this participant a favourite before the overview opens.
        jonas.onFavoriteButtonClick(null);
        Intent overview = new Intent(RuntimeEnvironment.getApplication(), LiveTrackerActivity.class)
                .putExtra("dk.jaldedex.navigation.drawer", false);
        LiveTrackerActivity tracker = Robolectric.buildActivity(LiveTrackerActivity.class, overview).setup().get();
        // The overview counts as ready once there is one marker per result entry and more than one
        // entry.
        waitFor(() -> tracker.markers != null && tracker.markers.length == tracker.results.entries.size()
                && tracker.results.entries.size() > 1);
        // Jonas is no longer a favourite, Julie Marker (OnReg 1035) is
        jonas.onFavoriteButtonClick(null);
        ParticipantActivity julie = ParticipantActivityTest.open(89, 1035, "now-100m");
        julie.onFavoriteButtonClick(null);
        // loadDataIfAllowed fetches again with the changed favourites. The wait ends when the new
        // favourite's entry is in the results, and a marker must then carry her name.
        tracker.loadDataIfAllowed();
        String name = julie.participant.getFullName();
        waitFor(() -> tracker.results.indexOfEntry(julie.participant) >= 0);
        boolean shown = false;
        for (Marker m : tracker.markers) if (m.getTitle().equals(name)) shown = true;
        assertTrue(shown);
    }
}
