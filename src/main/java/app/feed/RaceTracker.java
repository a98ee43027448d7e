/*
 * Works out and animates the estimated race progress of a list of participant results. Positions
 * come either from live split and clock data or from a replay driven by a static clock shared by
 * every instance. setEntries installs the list, resets the replay state, works out time gaps and
 * an optional recorded start for the first entry, then runs refreshEntry on each entry.
 * refreshEntry derives pace and estimated splits, places the entry on the route's checkpoints and
 * matches a course. tick is then called again and again: in replay mode it advances the clock and
 * replays laps through updateEntry, then it moves each paused entry with a positive offset
 * forward. event must be set before any of these calls, and a parcel carries only the title and
 * the entries.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.common.data.App;

import helper.ListHelper;
import util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds the tracked entries together with the event they belong to. Nearly every method reads
 * event.organizer, event.mediaInfo or event.findSessionById, so event must not be null once
 * entries are installed.
 */
public final class RaceTracker implements Parcelable {
    /* Replay variables */
    public static double replayTime = 0;
    /**
     * Seconds added to replayTime on each updating tick. setEntries resets it to 3.0 when replay
     * mode starts.
     */
    public static double replayStep = 3.6f;
    /**
     * replayTime as it stood after the previous replay tick. tick compares the two to tell whether
     * the clock has gone backwards and the entries must be re-seeded.
     */
    public static double lastReplayTime = 0;
    /**
     * The live participant list. setEntries stores the caller's list object itself, so later
     * changes the caller makes to that list show up here too.
     */
    public List<Result> entries;
    public Event event;
    public boolean replayMode;
    public boolean useRecordedStart;
    public String title = "";
    /**
     * Restores a tracker from a parcel in the order writeToParcel wrote it: title first, then the
     * entry list. The event is not in the parcel; it is taken from App.currentEvent. Both flags
     * come back false.
     */
    private RaceTracker(Parcel parcel) {
        entries = new ArrayList<Result>();
        event = null;
        useRecordedStart = false;
        replayMode = false;
        title = parcel.readString();
        parcel.readList(entries, Result.class.getClassLoader());
        event = App.currentEvent;
    }

    /**
     * Builds a tracker with an empty list. Entries are added later through setEntries or
     * insertEntry.
     */
    public RaceTracker(Event event, boolean replay, boolean recordedStart) {
        entries = new ArrayList<Result>();
        this.event = event;
        this.replayMode = replay;
        this.useRecordedStart = recordedStart;
    }

    public RaceTracker() {}

    public static final Parcelable.Creator<RaceTracker> CREATOR = new Parcelable.Creator() {

        @Override
        public RaceTracker createFromParcel(Parcel source) {
            return new RaceTracker(source);
        }

        public RaceTracker[] newArray(int size) {
            return new RaceTracker[size];
        }
    };

    /**
     * In replay mode the entry is first re-seeded at the current replay time, with init and seek
     * both true, so its laps match the clock the other entries show. refreshEntry then works out
     * its pace, splits and map position before it goes into the list. The add throws if position
     * is greater than entries.size().
     */
    public void insertEntry(Result result, int position) {
        if (this.replayMode) {
            updateEntry(result, TimeUtils.calendarOffset(-(int) replayTime * 1000), (int) replayTime, true, true);
        }
        refreshEntry(result);
        entries.add(position, result);
    }

    /**
     * Rebuilds the entry's timing as it would look after distance seconds of replay.
     * referenceTiming keeps the full recorded timing, and timing becomes a working copy that holds
     * only the laps passed so far. Once distance reaches the reference duration, the full timing
     * is put back.
     */
    public void updateEntry(Result entry, GregorianCalendar calendar, int distance, boolean init, boolean seek) {
        /* Find the current position and speed of the competitors */

        if (entry == null) return;

        // With init, referenceTiming is the same object as timing. The new Workout assigned below
        // then leaves referenceTiming holding the complete recorded laps.
        if (init) entry.referenceTiming = entry.timing;
        if (init || seek) {
            entry.referenceTiming.course = entry.timing.course;

            // The working copy starts with no laps. It keeps the lap count, offset and course, and
            // gets a start and end window of 24 hours either side of now.
            Workout timing0 = new Workout();
            timing0.lapCount = entry.timing.lapCount;
            timing0.offset = entry.timing.offset;
            timing0.course = entry.referenceTiming.course;

            /* Add window dates (24 hours) offset +/- */
            Calendar calendar0 = TimeUtils.calendarOffset(-86400000L);
            try { timing0.start = new Date(calendar0.getTimeInMillis()); } catch (IllegalArgumentException iae) { }
            calendar0 = TimeUtils.calendarOffset(86400000L);
            try { timing0.end = new Date(calendar0.getTimeInMillis()); } catch (IllegalArgumentException iae) { }

            // From here on, entry.timing and entry.referenceTiming are separate objects until the
            // finished branch joins them again.
            entry.timing = timing0;
        }

        /* Lookup current level by calendar, timing and distance */
        entry.timing.startDate = calendar;

        // The replay clock has reached the recorded duration, so the entry is treated as finished
        // and placed at the checkpoint that matches its full recorded distance.
        if (distance >= entry.referenceTiming.getDuration()) {
            try {
                MapAnnotation media = event.mediaInfo;

                if (media != null) {

                    ArrayList<Checkpoint> checkpoints = media.getCheckpoints(0);

                    /// Set parameters when the checkpoints are known
                    if (checkpoints.size() > 0) {
                        Checkpoint checkpoint = checkpoints.get(0);
                        Checkpoint nextCheckpoint = checkpoints.get(0);

                        // The distance used is the reference total, which is the whole recorded
                        // course and not the partial working copy.
                        int currentDistance = entry.referenceTiming.getTotalDistance();

                        if (currentDistance > 0 && entry.timing.checkpointIndex == 0) {
                            int stepLevel = 10;
                            // Coarse starting index, scaled from the share of App.routeLength
                            // covered and capped at the last checkpoint. The empty-bodied loop
                            // then steps back 10 at a time, never below 0, until a checkpoint's
                            // number no longer exceeds the distance. For example, index 25 becomes
                            // 15, then 5, then 0.
                            int positionEstimate = (int) Math.min((currentDistance / App.routeLength) * checkpoints.size(), checkpoints.size() - 1);
                            for (checkpoint = checkpoints.get(positionEstimate); positionEstimate > 0 && (currentDistance < checkpoint.number); positionEstimate = Math.max(0, positionEstimate - stepLevel), checkpoint = checkpoints.get(positionEstimate));

                            entry.timing.checkpointIndex = positionEstimate;
                        }

                        // Scans forward from the stored index and stops at the first checkpoint
                        // past the distance. The last checkpoint passed is recorded on
                        // referenceTiming, which becomes timing just below.
                        for (int i = entry.timing.checkpointIndex; i < checkpoints.size(); i++) {
                            Checkpoint item = checkpoints.get(i);
                            if (currentDistance < item.number) break;
                            entry.referenceTiming.checkpointIndex = i;
                            entry.referenceTiming.checkpoint.location = item.location;
                            entry.referenceTiming.checkpoint.number = entry.timing.settings.level;
                        }

                    }

                }
            } catch (IOException e) { e.printStackTrace(); }

            // The course matched for the working copy is carried over before timing is swapped
            // back to the reference object.
            entry.referenceTiming.course = entry.timing.course;
            entry.timing = entry.referenceTiming;
        } else {

            // Still racing, and the reference laps exist. distance is compared with each lap's
            // maxCount, so maxCount is on the replay clock's scale and minCount is the lap's
            // position.
            if (entry.referenceTiming.laps.size() > 0) {
                Criteria lastBaseline = null;
                if (entry.timing.laps.size() > 0) {
                    lastBaseline = entry.timing.laps.get(entry.timing.laps.size() - 1);
                } else {
                    lastBaseline = new Criteria();
                }

                // The first pending split. Laps only need to be split up again when there is none,
                // or when the clock has passed it.
                Criteria firstBaseline = (entry.timing.settings.criteria.size() > 0 ? entry.timing.settings.criteria.get(0) : null);
                Criteria nextBaseline = firstBaseline;

                /// Lookup and Update Baseline
                if (firstBaseline == null || distance >= firstBaseline.maxCount) {

                    // Splits the reference laps into those already passed (maxCount <= distance),
                    // which become the working laps, and those still ahead, which become the
                    // pending criteria. Both keep their reference order.
                    ArrayList<Criteria> buffer1 = new ArrayList<Criteria>();
                    ArrayList<Criteria> buffer2 = new ArrayList<Criteria>();

                    for (Criteria item : entry.referenceTiming.laps) {
                        if (item.maxCount <= distance) {
                            buffer1.add(item);
                        } else {
                            buffer2.add(item);
                        }
                    }

                    entry.timing.laps = buffer1;
                    entry.timing.settings.criteria = buffer2;

                    if (buffer1.size() > 0)
                        lastBaseline = (Criteria) ListHelper.fromEnd(buffer1, 1);
                    else
                        lastBaseline = new Criteria();

                    if (buffer2.size() > 0)
                        nextBaseline = buffer2.get(0);
                    else
                        nextBaseline = null;

                    if (nextBaseline != null) {

                        /// Recalculate speed for linear interpolation
                        int distance0 = (nextBaseline.maxCount - lastBaseline.maxCount) * 1000 / (nextBaseline.minCount - lastBaseline.minCount);

                        // The current distance argument (the replay time) and the next split's
                        // value are stored with the pace. startTime is the value tick later
                        // measures delays against.
                        entry.timing.settings.startTime = distance;
                        entry.timing.settings.title = nextBaseline.value;
                        entry.timing.settings.ratio = distance0;
                    }

                    // The passed laps have changed, so the course is matched again against the
                    // duration of the new last lap.
                    matchCategory(entry);
                }

                // Places the runner past the last passed lap at that pace. With the last lap at
                // 4000 / 1200 and pace 300, distance 1230 gives 4000 + 30 * 1000 / 300 = 4100.
                if (entry.timing.settings.ratio > 0)
                    entry.timing.settings.level = lastBaseline.minCount + (int) ((distance - lastBaseline.maxCount) * 1000 / entry.timing.settings.ratio);

            } else {
                // No recorded laps exist, so progress is scaled from the reference distance and
                // rounded down to whole 5000-unit blocks. With reference distance 42000, duration
                // 12000 and distance 3000: 42000*3000/12000 = 10500, juice = 2, elapsed = 10000
                // and time = 12000*10000/42000 = 2857.
                int realDistance = entry.referenceTiming.getDistance() * distance / entry.referenceTiming.getDuration();
                int juice = realDistance / 5000;
                int time = (juice > 0 ? entry.referenceTiming.getDuration() * juice * 5000 / entry.referenceTiming.getDistance() : 0);
                entry.timing.elapsed = juice * 5000;
                entry.timing.elapsedTime = time;
            }

        }
    }

    /**
     * Finds an entry by bib text without regard to case and returns the first match. Returns -1
     * for null or when nothing matches.
     */
    public int indexOfEntry(Result result) {
        if (result != null) {
            for (int i = 0; i < entries.size(); i++) {
                Result o = entries.get(i);
                if (result.getBibText().equalsIgnoreCase(o.getBibText())) return i;
            }
        }

        return -1;
    }

    /**
     * Returns a "bib - full name" label for each entry, with the "follow none" text put at index
     * 0. The entry at list index i therefore has label index i + 1.
     */
    public ArrayList entryLabels() {
        ArrayList list = new ArrayList();

        for (Result o : entries) {
            list.add(o.getBibText() + " - " + o.getFullName());
        }

        list.add(0, App.getResourceString(R.string.tracker_follow_none));

        return list;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Called once per animation step. With update true in replay mode, it first advances the
     * shared clock and replays laps. It then moves every paused entry that has a positive timing
     * offset, either by extrapolating its pace (tracking enabled) or by reading its recorded
     * history.
     */
    public void tick(boolean update) {
        /* Advance the replay clock and move the participant markers */

        if (replayMode && update) {
            // Moving event.startDate back by the replay time makes live-clock maths against the
            // start date see a race that has run for replayTime seconds.
            replayTime += replayStep;
            Calendar c = TimeUtils.calendarOffset((-(int) replayTime * 1000));
            event.startDate = new Date(c.getTimeInMillis());

            Log.d("DEBUG", "REPLAY MODE: Race Time = " + Workout.formatTime((int) replayTime));

            GregorianCalendar calendar = TimeUtils.calendarOffset(-(int) replayTime * 1000);
            // If the clock has gone backwards since the last tick, the working timings are rebuilt
            // from their references through the seek path. Otherwise the working copies are only
            // advanced.
            boolean seek = lastReplayTime > replayTime;
            for (Result entry : entries) updateEntry(entry, calendar, (int) replayTime, false, seek);

            lastReplayTime = replayTime;
        }

        // Cleared on every tick, so the warning reflects only entries found too early on this
        // tick.
        event.organizer.slowdownWarning = false;

        for (Result entry : entries) {
            if (entry.timing.isPaused() && entry.timing.offset > 0) {

                if (event.organizer.trackingEnabled) {

                    if (entry.timing.settings.ratio > 0) {
                        // Race time is the negated secondsUntil of the entry's start date, less
                        // updatedTime.
                        entry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(entry.timing.startDate) - entry.timing.settings.updatedTime;

                        if (entry.timing.laps.size() > 0) {
                            Criteria lastBaseline = entry.timing.getLastLap();

                            // Extrapolates from the last passed lap at the stored pace. With the
                            // last lap at 4000/1200, pace 300 and race time 1230, timeframe is 30
                            // and level becomes 4000 + 30 * 1000 / 300 = 4100.
                            long timeframe = entry.timing.settings.startTime - lastBaseline.maxCount;

                            if (timeframe > 0 && entry.timing.settings.ratio > 0)
                                entry.timing.settings.level = lastBaseline.minCount + (int) (timeframe * 1000 / entry.timing.settings.ratio);

                            Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", entry.timing.settings.level, entry.timing.settings.ratio, Workout.formatTime(entry.timing.settings.startTime), Workout.formatTime(timeframe)));
                        } else {
                            // With no laps passed, position is race time over pace from zero. For
                            // example, 600 * 1000 / 300 = 2000.
                            if (entry.timing.settings.startTime > 0)
                                entry.timing.settings.level = (int) (entry.timing.settings.startTime * 1000 / entry.timing.settings.ratio);
                            Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s", entry.timing.settings.level, entry.timing.settings.ratio, Workout.formatTime(entry.timing.settings.startTime)));
                        }
                    }


                    if (entry.timing.settings.criteria.size() > 0) {
                        Criteria nextBaseline = entry.timing.settings.criteria.get(0);

                        // The estimate has reached the next split. If the race time against that
                        // split's maxCount falls outside the organizer's [minDelay, maxDelay]
                        // window, the estimate is held 5 units before the split, and a race time
                        // that is too early raises slowdownWarning.
                        if (entry.timing.settings.level >= nextBaseline.minCount) {
                            entry.timing.settings.enabled = true;

                            long timeframe = entry.timing.settings.startTime - nextBaseline.maxCount;

                            if (timeframe < event.organizer.minDelay || timeframe > event.organizer.maxDelay) {
                                entry.timing.settings.level = Math.max(0, nextBaseline.minCount - 5);

                                if (timeframe < event.organizer.minDelay)
                                    event.organizer.slowdownWarning = true;
                            }

                            Log.d("TRACKING", String.format("SLOWDOWN WARNING: Distance: %d, Delay: %s", entry.timing.settings.level, Workout.formatTime(timeframe)));
                        }
                    }


                    // The estimate is never allowed to reach the session's threshold distance. It
                    // is held 5 units short, not below 0, and flagged as enabled.
                    RaceDistance trigger = event.findSessionById(entry.email);

                    if (trigger != null && entry.timing.settings.level >= trigger.thresholdDistance) {
                        entry.timing.settings.level = Math.max(0, trigger.thresholdDistance - 5);
                        entry.timing.settings.enabled = true;
                    }

                    try {
                        MapAnnotation media = event.mediaInfo;
                        if (media != null) {
                            ArrayList<Checkpoint> checkpoints = media.getCheckpoints(0);

                            // Set parameters when the checkpoints are known
                            if (checkpoints.size() > 0) {
                                Checkpoint checkpoint = checkpoints.get(0);
                                Checkpoint nextCheckpoint = checkpoints.get(0);

                                int currentDistance = entry.timing.getTotalDistance();

                                // Same coarse-then-step-back lookup as in updateEntry, but on the
                                // working timing. Here the stored checkpointIndex is kept between
                                // ticks, so later ticks scan forward from where the last tick
                                // stopped.
                                if (currentDistance > 0 && entry.timing.checkpointIndex == 0) {
                                    int stepLevel = 10;
                                    int positionEstimate = (int) Math.min((currentDistance / App.routeLength) * checkpoints.size(), checkpoints.size() - 1);
                                    for (checkpoint = checkpoints.get(positionEstimate); positionEstimate > 0 && (currentDistance < checkpoint.number); positionEstimate = Math.max(0, positionEstimate - stepLevel), checkpoint = checkpoints.get(positionEstimate));

                                    entry.timing.checkpointIndex = positionEstimate;
                                    nextCheckpoint = checkpoint;
                                }

                                // nextCheckpoint becomes the first checkpoint beyond the distance,
                                // or the last checkpoint if none is beyond it. checkpoint stays
                                // the last one passed, or index 0.
                                for (int i = entry.timing.checkpointIndex; i < checkpoints.size(); i++) {
                                    Checkpoint item = checkpoints.get(i);
                                    nextCheckpoint = item;
                                    if (currentDistance < item.number) break;
                                    entry.timing.checkpointIndex = i;
                                    checkpoint = item;
                                }

                                currentDistance = entry.timing.getTotalDistance();

                                /// Calculate position estimate
                                double percent = (double)(currentDistance - checkpoint.number) / (nextCheckpoint.number + 1 - checkpoint.number);
                                double lat = checkpoint.location.latitude + ((nextCheckpoint.location.latitude - checkpoint.location.latitude) * percent);
                                double lng = checkpoint.location.longitude + ((nextCheckpoint.location.longitude - checkpoint.location.longitude) * percent);
                                entry.timing.checkpoint.location = new LatLng(lat, lng);
                                entry.timing.checkpoint.number = entry.timing.settings.level;
                            }

                        }
                    } catch (IOException e) { e.printStackTrace(); }

                } else {
                    // Tracking is disabled, so the position is read from the recorded history
                    // instead of being extrapolated. time is the race time minus endTime, with 0.5
                    // added before truncating.
                    entry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(entry.timing.startDate) - entry.timing.settings.updatedTime;
                    int time = (int) (entry.timing.settings.startTime - entry.timing.settings.endTime + 0.5f);


                    if (entry.timing.settings.history.size() > 0) {
                        // One recorded position per second of race time
                        entry.timing.settings.enabled2 = Math.min(entry.timing.settings.history.size() - 1, time);

                        // The chosen history sample gives both the distance and the map location.
                        // Its index is never past the last sample, although a negative time is not
                        // clamped here.
                        Checkpoint cp = (Checkpoint) entry.timing.settings.history.get(entry.timing.settings.enabled2);
                        entry.timing.settings.level = cp.number;
                        entry.timing.checkpoint.location = cp.location;
                        entry.timing.checkpoint.number = entry.timing.settings.level;
                    }

                    Log.d("TRACKING", String.format("REFRESH: Distance: %d / Speed: %f / Race Time = %s / Record: = %d (%d)", entry.timing.settings.level, entry.timing.settings.ratio, Workout.formatTime(entry.timing.settings.startTime), entry.timing.settings.enabled2, time));
                }

            }
        }
    }

    /**
     * Call this after the tracker has its event. The list is expected to be grouped by distance,
     * because the time gap is measured against the first entry of each run of equal distance.
     */
    public void setEntries(List<Result> entries) {
        /// Set up the data source from the participant list
        this.entries = entries;

        if (replayMode) {
            // Restarts the shared replay clock from zero with the event starting now, and seeds
            // every entry's working timing at time 0.
            replayStep = 3.0f;
            replayTime = 0;
            lastReplayTime = 0;
            event.startDate = new Date();

            GregorianCalendar calendar = TimeUtils.calendarOffset(-(int) replayTime * 1000);
            for (Result entry : entries) updateEntry(entry, calendar, (int) replayTime, true, true);
        }

        Result baseline = null;
        for (Result entry : entries) {

            // A new baseline starts whenever the distance differs from the current baseline's
            // distance. For example, durations 3600 and 3700 at one distance give gaps 0 and 100,
            // and the next distance starts again at 0.
            if (baseline == null || entry.timing.getDistance() != baseline.timing.getDistance())
                baseline = entry;

            entry.timing.timeGap = entry.timing.getDuration() - baseline.timing.getDuration();
        }

        // The recorded-start option applies only to the first entry, which takes its start, end
        // and finished state from the matching session.
        if (useRecordedStart && this.entries.size() > 0) {
            Result focusedEntry = this.entries.get(0);

            RaceDistance trigger = event.findSessionById(focusedEntry.email);
            if (trigger != null) {

                focusedEntry.timing.start = trigger.startTime;
                focusedEntry.timing.end = trigger.endTime;

                focusedEntry.finished = true;

                // The start and end durations are set to the full duration only once the recorded
                // distance has reached the session threshold.
                if (focusedEntry.timing.getDistance() >= trigger.thresholdDistance) {
                    focusedEntry.timing.startDuration = focusedEntry.timing.getDuration();
                    focusedEntry.timing.endDuration = focusedEntry.timing.getDuration();
                }

                // status 2: paused
                if (focusedEntry.timing.getStatus() == 2) {

                    // Pace and race time are taken from the timing only when no race time has been
                    // stored yet.
                    if (focusedEntry.timing.settings.startTime == 0) {
                        focusedEntry.timing.settings.ratio = focusedEntry.timing.getSpeed();
                        focusedEntry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(focusedEntry.timing.startDate) - focusedEntry.timing.settings.updatedTime;
                    }

                    if (event.organizer.resetStart) {
                        focusedEntry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(focusedEntry.timing.startDate);
                        focusedEntry.timing.settings.updatedTime = 0;
                    }

                    // ratio is cast to int before dividing, so a pace of 299.9 divides as 299.
                    if (focusedEntry.timing.settings.startTime > 0 && focusedEntry.timing.settings.ratio > 0)
                        focusedEntry.timing.settings.level = (int) ((focusedEntry.timing.settings.startTime * 1000)) / (int) (focusedEntry.timing.settings.ratio);

                    // Holds the estimate 5 units short of the threshold, as tick and refreshEntry
                    // do, but without the lower bound of 0 they use.
                    if (focusedEntry.timing.settings.level >= trigger.thresholdDistance) {
                        focusedEntry.timing.settings.level = trigger.thresholdDistance - 5;
                        focusedEntry.timing.settings.enabled = true;
                    }


                    /// Setup Estimated Splits ///
                    /// Only building an estimated split if there are no planned splits
                    if (focusedEntry.timing.settings.criteria.size() == 0 && focusedEntry.timing.settings.ratio > 0) {
                        // A single estimated split at the session's last split. Its expected time
                        // is pace times distance over 1000; for example, pace 300 at distance
                        // 10000 gives maxCount = minLevel = 3000.
                        Criteria split = new Criteria();
                        Split lastMatch = (Split) ListHelper.fromEnd(trigger.splits, 1);
                        split.unit = lastMatch.name;
                        split.minCount = lastMatch.distance;
                        split.value = lastMatch.segmentId;
                        split.latitude = focusedEntry.timing.settings.ratio;
                        split.mode = 1;
                        split.maxCount = split.minLevel = (int) (split.latitude * split.minCount / 1000);
                        focusedEntry.timing.settings.criteria.add(split);
                    }

                }
            }
        }

        // Runs last, so each entry is refreshed with the gaps, recorded start and seeded splits
        // set above.
        for (Result entry : entries) refreshEntry(entry);
    }


    /**
     * Clears the course and then picks the first course in event.alerts that matches. A course
     * matches when its license equals the entry's license (ignoring case) and the last lap
     * duration is below the course time plus its grace, which is graceFinished for finished
     * entries and graceDefault otherwise. List order therefore decides ties, and without a
     * positive lap duration the course stays null.
     */
    public void matchCategory(Result entry) {
        /// Find the course matching the entry

        entry.timing.course = null;

        if (event.alerts.size() > 0) {
            int duration = entry.timing.getLastLapDuration();

            if (duration > 0) {

                for (Course course : (ArrayList<Course>) event.alerts) {

                    if (entry.license.equalsIgnoreCase(course.license)) {

                        int graceDuration = (entry.finished ? course.graceFinished : course.graceDefault);

                        if (duration < course.time + graceDuration) {

                            // A non-empty course nationCode must contain the entry's nationCode as
                            // a substring, with "-" used when the entry has none. Otherwise a
                            // non-empty course nation must equal the entry's nation name, and if
                            // both are empty any nation matches.
                            if (course.nationCode.length() > 0 ? (course.nationCode.contains(entry.nationCode.length() > 0 ? entry.nationCode : "-")) : (course.nation.length() > 0 ? course.nation.equals(entry.getNationName()) : true)) {
                                entry.timing.course = course;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /// Update the participant's estimated splits and position on the route
    public void refreshEntry(Result entry) {
        /// Setup Estimated Splits ///
        /// We are also finding the checkpoint marking the current position on the route

        if (event.organizer.trackingEnabled) {

            /// Setup Estimated Timings ///
            if (entry.timing.isPaused() && entry.timing.offset > 0) {
                /// Find Baseline Criteria
                Criteria lastBaseline = entry.timing.getLastLap();

                // A lap has been passed, so pace and position are anchored to that lap. The race
                // time and title are seeded only while startTime is still 0.
                if (lastBaseline != null) {

                    if (entry.timing.settings.startTime == 0) {
                        entry.timing.settings.title = lastBaseline.value;
                        entry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(entry.timing.startDate);
                    }

                    if (event.organizer.resetStart) {
                        entry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(entry.timing.startDate);
                        entry.timing.settings.updatedTime = 0;
                    }

                    /// Speed from the split interval
                    double speed = 0;
                    if (lastBaseline.minCount > 0) {
                        // Pace in maxCount units per 1000 minCount units, measured over the whole
                        // race or, when an earlier lap has a smaller minCount, over the last
                        // interval. For example, laps 3000/900 and 4000/1200 give 300.001, and
                        // race time 1230 then gives level 4000 + (int)(30000 / 300.001) = 4099.
                        speed = ((1000f * lastBaseline.maxCount) / lastBaseline.minCount) + 0.001f;

                        if (entry.timing.laps.size() > 1) {
                            Criteria lastBaseline0 = entry.timing.laps.get(entry.timing.laps.size() - 2);

                            if (lastBaseline0.minCount < lastBaseline.minCount)
                                speed = ((1000f * (lastBaseline.maxCount - lastBaseline0.maxCount)) / (lastBaseline.minCount - lastBaseline0.minCount)) + 0.001f;
                        }
                    }

                    // Starting pace comes from the lap itself. In mode 2, latitude is converted as
                    // 3600 divided by it; in other modes it is used as stored.
                    entry.timing.settings.ratio = (lastBaseline.mode == 2 ? (3600 / lastBaseline.latitude) : lastBaseline.latitude);

                    entry.timing.settings.level = lastBaseline.minCount;

                    long timeframe = entry.timing.settings.startTime - lastBaseline.maxCount;

                    if (timeframe > 0 && speed > 0) {

                        // The measured pace is written back onto the lap as well, so later
                        // refreshes and the estimated splits use it.
                        lastBaseline.latitude = speed;
                        entry.timing.settings.ratio = speed;

                        entry.timing.settings.level += (int) (timeframe * 1000 / speed);
                    }

                    Log.d("TRACKING", String.format("UPDATE: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", entry.timing.settings.level, entry.timing.settings.ratio, Workout.formatTime(entry.timing.settings.startTime), Workout.formatTime(timeframe)));

                } else if (entry.timing.settings.ratio > 0) {

                    if (event.organizer.resetStart) {
                        entry.timing.settings.startTime = -(int) TimeUtils.secondsUntil(entry.timing.startDate);
                        entry.timing.settings.updatedTime = 0;
                    }

                    // With no lap passed, position comes from race time and the existing pace
                    // alone.
                    if (entry.timing.settings.startTime > 0)
                        entry.timing.settings.level = (int) (entry.timing.settings.startTime * 1000 / entry.timing.settings.ratio);
                    Log.d("TRACKING", String.format("UPDATE: Distance: %d / Speed: %f / Race Time = %s", entry.timing.settings.level, entry.timing.settings.ratio, Workout.formatTime(entry.timing.settings.startTime)));
                }


                RaceDistance trigger = event.findSessionById(entry.email);
                if (trigger != null && entry.timing.settings.ratio > 0) {
                    List<Criteria> splits = entry.timing.laps;
                    ArrayList<Split> matches = trigger.splits;
                    // Estimated splits start after the laps already passed. If the last lap's
                    // label names one of the session's splits, they start just after that split.
                    int start = splits.size();
                    int end = matches.size();

                    if (lastBaseline != null && lastBaseline.label.length() > 0) {
                        for (int i = 0; i < end; i++) {
                            Split result = matches.get(i);

                            if (lastBaseline.label.equalsIgnoreCase(result.name)) {
                                start = i + 1;
                                break;
                            }
                        }
                    }

                    // The pending criteria are rebuilt from scratch on each refresh, which
                    // discards any estimates from an earlier call.
                    entry.timing.settings.criteria = new ArrayList<Criteria>();

                    /// Setup Estimated Splits ///
                    for (int i = start; i < end; i++) {
                        Split match = matches.get(i);
                        Criteria criteria = new Criteria();
                        criteria.unit = match.name;
                        criteria.minCount = (int) match.distance;
                        criteria.value = match.segmentId;
                        criteria.latitude = entry.timing.settings.ratio;
                        criteria.mode = 1;

                        if (lastBaseline != null) {
                            // Each estimate chains from the previous one. With the last lap at
                            // 4000/1200 and pace 300, a split at 5000 gets minLevel 300 and
                            // maxCount 1500, and a following split at 6000 gets 1800.
                            criteria.minLevel = (int) (criteria.latitude * (criteria.minCount - lastBaseline.minCount) / 1000);
                            criteria.maxCount = lastBaseline.maxCount + criteria.minLevel;
                        } else {
                            criteria.maxCount = criteria.minLevel = (int) (criteria.latitude * criteria.minCount / 1000);
                        }

                        criteria.enabled = true;

                        entry.timing.settings.criteria.add(criteria);

                        Log.d("TRACKING", String.format("ESTIMATED SPLIT: Distance: %d / Speed: %f / Race Time = %s / Split Time = %s", criteria.minCount, criteria.latitude, Workout.formatTime(criteria.maxCount), Workout.formatTime(criteria.minLevel)));

                        lastBaseline = criteria;
                    }
                }

                // enabled is cleared here and set again only if the first pending split or the
                // threshold has been reached below.
                entry.timing.settings.enabled = false;

                /// Lookup First Baseline
                if (entry.timing.settings.criteria.size() > 0) {
                    Criteria firstBaseline = entry.timing.settings.criteria.get(0);

                    if (entry.timing.settings.level >= firstBaseline.minCount) {
                        entry.timing.settings.enabled = true;

                        long timeframe = entry.timing.settings.startTime - firstBaseline.maxCount;

                        if (timeframe < event.organizer.minDelay || timeframe > event.organizer.maxDelay) {
                            // Unlike tick, the hold here is 1 unit before the split and no
                            // slowdown warning is raised.
                            entry.timing.settings.level = Math.max(0, firstBaseline.minCount - 1);
                        }

                        Log.d("TRACKING", String.format("SLOWDOWN WARNING: Distance: %d, Delay: %s", entry.timing.settings.level, Workout.formatTime(timeframe)));
                    }
                }


                if (trigger != null && entry.timing.settings.level >= trigger.thresholdDistance) {
                    entry.timing.settings.level = Math.max(0, trigger.thresholdDistance - 5);
                    entry.timing.settings.enabled = true;
                }

            }

            // Runs whether or not the entry is paused. The checkpoint index always restarts at 0
            // here, so the scan covers the whole route.
            try {
                MapAnnotation media = event.mediaInfo;
                if (media != null) {
                    ArrayList<Checkpoint> checkpoints = media.getCheckpoints(0);

                    if (checkpoints.size() > 0) {
                        Checkpoint checkpoint = checkpoints.get(0);
                        Checkpoint nextCheckpoint = checkpoints.get(0);

                        entry.timing.checkpointIndex = 0;

                        /// Lookup checkpoint (status 1: not started, 3: finished)
                        if (entry.timing.getStatus() == 1) {
                            entry.timing.checkpoint.location = checkpoint.location;
                            entry.timing.checkpoint.number = 0;
                        } else if (entry.timing.getStatus() == 3) {
                            entry.timing.checkpointIndex = checkpoints.size() - 1;
                            Checkpoint temp = checkpoints.get(entry.timing.checkpointIndex);
                            entry.timing.checkpoint.location = temp.location;
                            entry.timing.checkpoint.number = temp.number;
                        } else {

                            // Same forward scan and straight-line interpolation as in tick. An
                            // entry past every checkpoint is placed relative to the last one.
                            for (int i = 0; i < checkpoints.size(); i++) {
                                Checkpoint item = checkpoints.get(i);
                                nextCheckpoint = item;
                                if (entry.timing.getTotalDistance() < item.number) break;
                                entry.timing.checkpointIndex = i;
                                checkpoint = item;
                            }

                            int currentDistance = entry.timing.getTotalDistance();

                            /// Calculate position estimate
                            double percent = (double)(currentDistance - checkpoint.number) / (nextCheckpoint.number + 1 - checkpoint.number);
                            double lat = checkpoint.location.latitude + ((nextCheckpoint.location.latitude - checkpoint.location.latitude) * percent);
                            double lng = checkpoint.location.longitude + ((nextCheckpoint.location.longitude - checkpoint.location.longitude) * percent);
                            entry.timing.checkpoint.location = new LatLng(lat, lng);
                            entry.timing.checkpoint.number = entry.timing.settings.level;
                        }


                    }

                 }

                /// Fetch Category
                matchCategory(entry);

            } catch (IOException e) { e.printStackTrace(); }

        } else if (entry.timing.settings.history.size() == 0) {

            if (event.hasGalleryItems()) {

                RaceDistance trigger = event.findSessionById(entry.email);
                if (trigger != null && trigger.segments.size() > 0) {

                    if (entry.timing.getStatus() == 3) {
                        SegmentEntry result = (SegmentEntry) ListHelper.fromEnd(trigger.segments, 1);

                        if (result.mapAnnotation.points.size() > 0) {
                            entry.timing.checkpoint.location = result.mapAnnotation.points.get(result.mapAnnotation.points.size() - 1);
                            entry.timing.checkpoint.number = entry.timing.getTotalDistance();
                        }
                    } else {
                        SegmentEntry result = (SegmentEntry) trigger.segments.get(0);

                        if (result.mapAnnotation.points.size() > 0) {
                            entry.timing.checkpoint.location = result.mapAnnotation.points.get(0);
                            entry.timing.checkpoint.number = 0;
                        }
                    }

                 }
            } else {

                try {
                    MapAnnotation media = event.mediaInfo;
                    if (media != null) {
                        ArrayList<Checkpoint> checkpoints = media.getCheckpoints(0);

                        if (checkpoints.size() > 0) {
                            Checkpoint checkpoint = checkpoints.get(0);

                            /// Lookup checkpoint (status 3: finished)
                            if (entry.timing.getStatus() == 3) {
                                entry.timing.checkpointIndex = checkpoints.size() - 1;
                                Checkpoint cp = checkpoints.get(entry.timing.checkpointIndex);
                                entry.timing.checkpoint.location = cp.location;
                                entry.timing.checkpoint.number = cp.number;
                            } else {
                                entry.timing.checkpoint.location = checkpoint.location;
                                entry.timing.checkpoint.number = 0;
                            }
                        }

                    }

                } catch (IOException e) { e.printStackTrace(); }

            }

        }

        // Runs on every path, so the last refreshed entry with a positive updatedTime sets the
        // event's offset.
        if (entry.timing.settings.updatedTime > 0)
            event.offsetMillis = entry.timing.settings.updatedTime;
    }

    /**
     * Writes only the title and entries, in the order the parcel constructor reads them back.
     * Flags, replay state and the event are not written.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeList(entries);
    }
}
