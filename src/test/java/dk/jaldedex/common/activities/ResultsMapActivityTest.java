/*
 * Robolectric tests of ResultsMapActivity as a participant sheet opens it. Each test sets the race
 * to forty minutes old with raceDay, opens a sheet through ParticipantActivityTest.open, and
 * passes that sheet's participant and results to the map as extras. The first test checks the
 * route polyline, circles and km markers, then picking the runner again, hiding the km markers and
 * switching to the list. The second checks the marker array for a runner whose point gets no
 * balloon. The After step clears the race clock property that raceDay sets.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.chm.HostState.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.screens.ResultsMapActivity;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The results map as the participant sheet opens it in the results-map flavour: the runner and
 * his results, the segment route of event 2701 with its km markers.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsMapActivityTest {

    @After
    public void raceClock() {
        System.clearProperty("stubs.server.raceStart");
    }

    @Test
    public void showsTheSegmentRouteAndZoomsToTheChosenRunner() throws Exception {
        ResultActivityTest.raceDay("now-40m");
        ParticipantActivity sheet = ParticipantActivityTest.open(57, 1003, "now-40m");
        Intent intent = new Intent(sheet.getApplicationContext(), ResultsMapActivity.class)
                .putExtra("dk.jaldedex.extra_participant_data", sheet.participant)
                .putExtra("dk.jaldedex.extra_results_data", sheet.results)
                .putExtra("dk.jaldedex.navigation.drawer", false);
        ResultsMapActivity map = Robolectric.buildActivity(ResultsMapActivity.class, intent).setup().get();
        // The map and the participant markers are both set up asynchronously; the checks below
        // need both.
        waitFor(() -> map.map != null && map.participantMarkers != null);

        assertEquals(31, map.map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.map.getCircles().size());
        // 5, 10, 15 and 20 km, start and finish
        assertEquals(6, map.trackerMarkers.length);
        Marker runner = map.participantMarkers[0];
        assertEquals("Jonas Hald", runner.getTitle());

        // choosing the runner again zooms to him, opens his balloon and reloads
        Loader<?> before = LoaderManager.getInstance(map).getLoader(0);
        // A spinner reports a selection only when it changes, so position 0 is chosen first;
        // idling after each choice lets the listener run.
        map.participantSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        map.participantSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14f, map.map.getCameraPosition().zoom, 0f);
        assertTrue(map.participantMarkers[0].isInfoWindowShown());
        assertNotSame(before, LoaderManager.getInstance(map).getLoader(0));

        // the km markers can be hidden, and the list replaces the map
        map.onKmButtonClick(map.findViewById(R.id.km_button));
        // Hiding the km markers shrinks trackerMarkers from six to two.
        assertEquals(2, map.trackerMarkers.length);
        // The menu toggle shows the list container, whose adapter holds one row.
        shadowOf(map).clickMenuItem(R.id.menu_results_toggle);
        assertEquals(View.VISIBLE, map.findViewById(R.id.list_container).getVisibility());
        assertEquals(1, map.trackerAdapter.getCount());
    }

    @Test
    public void aRunnerWithoutBalloonSurvivesTheReload() throws Exception {
        ResultActivityTest.raceDay("now-40m");
        ParticipantActivity sheet = ParticipantActivityTest.open(57, 1003, "now-40m");
        // A finished runner's point gets no balloon, so his marker slot stays empty
        sheet.results.entries.get(0).finished = true;
        Intent intent = new Intent(sheet.getApplicationContext(), ResultsMapActivity.class)
                .putExtra("dk.jaldedex.extra_participant_data", sheet.participant)
                .putExtra("dk.jaldedex.extra_results_data", sheet.results)
                .putExtra("dk.jaldedex.navigation.drawer", false);
        ResultsMapActivity map = Robolectric.buildActivity(ResultsMapActivity.class, intent).setup().get();

        // the loaded results update the markers there are
        waitFor(() -> map.map != null && !map.results.entries.get(0).finished);
        // The array keeps one slot for the one runner, although that slot started out empty.
        assertEquals(1, map.participantMarkers.length);
    }
}
