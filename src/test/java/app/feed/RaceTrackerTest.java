/*
 * Builds runners by hand, hands them to RaceTracker for event 2701 and checks the estimates it
 * writes into each runner's timing. The estimates cover distance covered, next split times, map
 * position and replayed progress. The first constructor flag is true in the replay tests and the
 * second in the recorded-workout test. Replay tests drive time through the static replayTime and
 * lastReplayTime fields and tick(true). Because those fields are static, values set in one test
 * stay for the tests after it.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.TimeUtils;

/** Live position and split estimates for the bundled event (route from chm_route.csv). */
@RunWith(RobolectricTestRunner.class)
public class RaceTrackerTest {

    /**
     * Criteria fields serve as a split: label is the id, minCount the metres, maxCount the race
     * seconds and latitude the pace in seconds per kilometre. For 5000 m in 1500 s the pace is
     * 300.
     */
    static Criteria split(String id, int metres, int raceSeconds) {
        Criteria split = new Criteria();
        split.label = id;
        split.value = "RUN";
        split.minCount = metres;
        split.maxCount = raceSeconds;
        split.latitude = raceSeconds * 1000.0 / metres;
        split.mode = 1;
        return split;
    }

    /** A runner on the course, started raceSeconds ago, with the given splits passed. */
    static Result runner(int raceSeconds, Criteria... splits) {
        Result runner = new Result();
        runner.email = "HM";
        runner.license = "W";
        // A window from an hour ago to an hour ahead puts the runner's race in progress now.
        runner.timing.start = new Date(System.currentTimeMillis() - 3600000L);
        runner.timing.end = new Date(System.currentTimeMillis() + 3600000L);
        runner.timing.offset = 36070;
        // A negative offset puts the start raceSeconds in the past.
        runner.timing.startDate = TimeUtils.calendarOffset(-raceSeconds * 1000L);
        for (Criteria split : splits) {
            runner.timing.laps.add(split);
        }
        return runner;
    }

    @Test
    public void runnerBetweenTwoSplits() throws Exception {
        Event event = EventXmlHandlerTest.parseEventData().findEvent(2701);
        Result runner = runner(1800, split("5K", 5000, 1500));
        List<Result> entries = new ArrayList<>();
        entries.add(runner);
        new RaceTracker(event, false, false).setEntries(entries);

        // 300 s past the 5 km split at 5:00 min/km: just short of 6 km.
        Settings estimate = runner.timing.settings;
        // At 300 s/km from the 5 km split, 300 s later gives 5000 + 300 * 1000 / 300 = 6000, and
        // the expected 5999 is one metre below that.
        assertEquals(5999, estimate.level);
        assertEquals(4, estimate.criteria.size());
        assertEquals("10K", estimate.criteria.get(0).unit);
        // 10K at 3000 s is twice the 1500 s 5K time at the same pace. The fourth entry is the
        // finish: 21.097 km at 300 s/km is 6329.1, so 6329.
        assertEquals(3000, estimate.criteria.get(0).maxCount);
        assertEquals(6329, estimate.criteria.get(3).maxCount);
        // On the route between Islands Brygge (5970 m) and the point at 6473 m.
        double latitude = runner.timing.checkpoint.location.latitude;
        assertTrue(latitude < 55.664 && latitude > 55.660);
    }

    @Test
    public void recordedStartEstimatesTheFinish() throws Exception {
        // The race is on now; the recorded workout so far: 3 km in 15 minutes.
        Event event = EventXmlHandlerTest.parseEventData().findEvent(2701);
        event.organizer.trackingEnabled = false;
        RaceDistance distance = event.findSessionById("HM");
        // Moving the distance's window around now makes it live, so the recorded workout drives
        // the estimate.
        distance.startTime = new Date(System.currentTimeMillis() - 3600000L);
        distance.endTime = new Date(System.currentTimeMillis() + 3600000L);
        Result runner = runner(600);
        runner.timing.distance = 3000;
        runner.timing.duration = 900;
        List<Result> entries = new ArrayList<>();
        entries.add(runner);
        new RaceTracker(event, false, true).setEntries(entries);

        // 3 km in 900 s is 300 s/km, and 600 s on the clock at that pace gives 2000 m.
        assertEquals(2000, runner.timing.settings.level);
        Criteria finish = runner.timing.settings.criteria.get(0);
        assertEquals("Finish", finish.unit);
        // The finish at the same pace is 21097 m * 0.3 s/m = 6329 s.
        assertEquals(6329, finish.maxCount);
    }

    @Test
    public void replayedDistanceFollowsTheClock() throws Exception {
        Event event = EventXmlHandlerTest.parseEventData().findEvent(2701);
        event.organizer.trackingEnabled = false;
        Result runner = runner(0, split("5K", 5000, 1500), split("10K", 10000, 3000));
        List<Result> entries = new ArrayList<>();
        entries.add(runner);
        RaceTracker tracker = new RaceTracker(event, true, false);
        tracker.setEntries(entries);

        // The expected values match 1800 s and then 1803 s at 300 s/km past the 5K split: 5000 +
        // 300 / 0.3 = 6000 m, then 10 m more.
        RaceTracker.replayTime = 1797;
        RaceTracker.lastReplayTime = 1797;
        tracker.tick(true);
        assertEquals(6000, runner.timing.settings.level);
        tracker.tick(true);
        assertEquals(6010, runner.timing.settings.level);
    }

    @Test
    public void replayOfWorkoutsWithoutSplits() throws Exception {
        Event event = EventXmlHandlerTest.parseEventData().findEvent(2701);
        event.organizer.trackingEnabled = false;
        Result standing = runner(0);
        standing.timing.duration = 900;
        Result running = runner(0);
        running.timing.distance = 21097;
        running.timing.duration = 6000;
        List<Result> entries = new ArrayList<>();
        entries.add(standing);
        entries.add(running);
        RaceTracker tracker = new RaceTracker(event, true, false);
        tracker.setEntries(entries);

        RaceTracker.replayTime = 2997;
        RaceTracker.lastReplayTime = 2997;
        tracker.tick(true);
        // A workout with a duration but no distance stays at 0.
        assertEquals(0, standing.timing.elapsed);
        // Half the recorded time: 10548 m, shown as the last whole 5 km.
        assertEquals(10000, running.timing.elapsed);
        // 3000 s * 10000 / 10548 m is about 2844, the clock time at which the shown 10 km was
        // reached.
        assertEquals(2844, running.timing.elapsedTime);
    }

    @Test
    public void untrackedRunnerOfAnUnknownDistance() throws Exception {
        Event event = EventXmlHandlerTest.parseEventData().findEvent(2701);
        event.organizer.trackingEnabled = false;
        Result runner = runner(600);
        // A distance id the event does not list leaves the checkpoint number at 0.
        runner.email = "10K";
        List<Result> entries = new ArrayList<>();
        entries.add(runner);
        new RaceTracker(event, false, false).setEntries(entries);
        assertEquals(0, runner.timing.checkpoint.number);
    }
}
