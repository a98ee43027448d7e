/*
 * Holds one workout or race result as public fields, with getters that treat a zero field as unset
 * and fall back to values on the last element of laps. getStatus classifies the entry from
 * lapDuration, offset and isPaused, and several getters and formatters branch on that status, with
 * status 2 drawing on settings. Time and pace text goes through formatTime and formatPace, which
 * choose a layout from an app boolean resource. The object crosses Android component boundaries
 * through writeToParcel and CREATOR, which must handle the fields in exactly the same order.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.data.App;
import util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class Workout implements Parcelable
{

    /**
     * Numeric fields start at zero, and getDuration, getDistance, getElevationGain, getStepCount
     * and getCaloriesBurned read zero as unset and then fall back to the last lap.
     */
    public Calendar startDate;

    public int pauseTime;
    public int offset;

    public int movingTime;
    public int lapDuration;
    public int elapsedTime;

    public int distance;
    public int duration;
    public int elapsed;
    public int heartRate;
    public int calories;
    public int steps;

    public int elevationGain;
    public int maxSpeed;

    public int minElevation;
    public int maxElevation;
    public int minAltitude;
    public int maxAltitude;

    public int avgCadence;
    public int avgHeartRate;

    public String name;

    public Date start;
    public Date end;

    /**
     * Cache filled by getLapGroups; once it is non-empty it is returned as is, so later additions
     * to laps or settings.criteria do not change it.
     */
    public ArrayList lapGroups;
    /**
     * Splits in feed order; getters take fallback totals from the last element, with minCount read
     * as distance and maxCount as time.
     */
    public List<Criteria> laps;

    /**
     * Filled by addPreTime; it is not parcelled, so a copy rebuilt by CREATOR has it empty.
     */
    public ArrayList notes;
    /**
     * Filled by addLapTime; it is not parcelled either.
     */
    public ArrayList markers;

    public Course course;
    public Settings settings;
    public Checkpoint checkpoint;

    public int version;

    /* Results-feed values without a counterpart above */
    public int rank;
    /**
     * These fields, together with the tracking fields below, travel in writeToParcel as one int
     * array whose index order CREATOR must mirror.
     */
    public int lapCount;
    public int lapDistance;
    public Date date;
    public int firstTotal;
    public int secondTotal;
    public int thirdTotal;
    public int fourthTotal;
    public int clockGun;
    public int finishNet;
    public int finishGross;

    /* Live tracking state (RaceTracker) */
    public int checkpointIndex;
    public int startDuration;
    public int endDuration;
    public int timeGap;

    /**
     * Leaves startDate, start, end and course null but gives the lists and settings objects, so
     * getters can call laps.size() and read settings without null checks.
     */
    public Workout()
    {
        this.startDate   = null;

        this.pauseTime  = 0;
        this.offset     = 0;

        this.distance   = 0;
        this.duration   = 0;
        this.elapsed    = 0;
        this.heartRate  = 0;
        this.calories   = 0;
        this.steps      = 0;

        this.elevationGain =   0;
        this.maxSpeed      =   0;

        this.elapsedTime   =   0;
        this.movingTime    =   0;
        this.lapDuration   =   0;

        this.minElevation =   0;
        this.maxElevation =   0;
        this.minAltitude  =   0;
        this.maxAltitude  =   0;

        this.avgCadence   = 0;
        this.avgHeartRate = 0;

        this.name  = "";
        this.start = null;
        this.end   = null;

        this.lapGroups = new ArrayList();
        this.laps  = new ArrayList();
        this.notes = new ArrayList();
        this.markers = new ArrayList();

        this.course     = null;
        this.settings   = new Settings();
        this.checkpoint = new Checkpoint();

        this.version = 0;
    }

    /** A split of the results feed. */
    public void addTime(Criteria split)
    {
        this.laps.add(split);
    }

    /** A pre-start time of the results feed; kept, not shown. */
    public void addPreTime(ParcelItem preTime)
    {
        this.notes.add(preTime);
    }

    /** A lap of a lap race; kept, not shown. */
    public void addLapTime(LapTime lap)
    {
        this.markers.add(lap);
    }

    // Leaves all fields uninitialised; the caller sets them.
    public Workout(int ignored)
    {
    }

    /**
     * Returns the first positive value among duration, lapDuration and the last lap's maxCount,
     * else 0. For example, duration 0 and lapDuration 3600 gives 3600 even when laps exist.
     */
    public int getDuration()
    {
        if (this.duration > 0)
        {
            return this.duration;
        }

        if (this.lapDuration > 0)
        {
            return this.lapDuration;
        }

        if (this.laps.size() > 0)
        {
            return this.getLastLap().maxCount;
        }

        return 0;
    }

    // 1 = setup, 2 = paused, 3 = completed, 4 = active
    public int getStatus()
    {
        // A positive lapDuration comes first, so a finished entry is 3 even if offset or start and
        // end would otherwise mark it paused.
        if (this.lapDuration > 0)
        {
            return 3;
        }

        // offset above zero with no lapDuration counts as started, and isPaused then separates 2
        // from 4; for example, offset 120 with isPaused false gives 4.
        if (this.offset > 0)
        {
            if (this.isPaused())
            {
                return 2;
            }

            return 4;
        }

        return 1;
    }

    /**
     * Splits laps and then settings.criteria into runs of consecutive entries that share the same
     * value string, and caches them. The open run carries across from laps into criteria, so a
     * last lap and a first criterion with equal values join one group. For example, values A, A, B
     * followed by criteria B, C give [A, A], [B, B] and [C].
     */
    public List<List<Criteria>> getLapGroups()
    {
        if (this.lapGroups.size() == 0)
        {
            // The size check fails before measure is compared, so the first entry always opens a
            // new group.
            String measure = "";
            List<Criteria> group;
            List<Criteria> lapGroup = new ArrayList();
            if (this.laps.size() > 0)
            {
                group = lapGroup;
                for (Criteria lap : this.laps)
                {
                    if (group.size() > 0 && lap.value.equals(measure))
                    {
                        group.add(lap);
                    }
                    else
                    {
                        // A new value closes the current run, but only when it holds entries.
                        if (group.size() > 0)
                        {
                            lapGroups.add(group);
                        }

                        group = new ArrayList();
                        group.add(lap);

                        measure = lap.value;
                    }
                }

                for (Criteria lap : this.settings.criteria)
                {
                    if (group.size() > 0 && lap.value.equals(measure))
                    {
                        group.add(lap);
                    }
                    else
                    {
                        if (group.size() > 0)
                        {
                            lapGroups.add(group);
                        }

                        group = new ArrayList();
                        group.add(lap);

                        measure = lap.value;
                    }
                }

                // The loops close a run only when a different value arrives, so the last open run
                // is added here.
                if (group.size() > 0)
                {
                    lapGroups.add(group);
                }
            }
            else
            {
                if (this.settings.criteria.size() > 0)
                {
                    group = lapGroup;
                    for (Criteria lap : this.settings.criteria)
                    {
                        if (group.size() > 0 && lap.value.equals(measure))
                        {
                            group.add(lap);
                        }
                        else
                        {
                            if (group.size() > 0)
                            {
                                lapGroups.add(group);
                            }

                            group = new ArrayList();
                            group.add(lap);

                            measure = lap.value;
                        }
                    }

                    if (group.size() > 0)
                    {
                        lapGroups.add(group);
                    }
                }
            }
        }

        return lapGroups;
    }

    /**
     * With both start and end set, the result depends only on the signs of secondsUntil for each
     * date, shifted by settings.updatedTime. Without them, an entry with offset above zero, no
     * lapDuration and an empty name counts as paused.
     */
    public boolean isPaused()
    {
        if (this.start != null && this.end != null)
        {
            // Both terms are widened to long, so the sum is done in long arithmetic.
            final long dt1 = (long) TimeUtils.secondsUntil(this.start) + (long) this.settings.updatedTime;
            final long dt2 = (long) TimeUtils.secondsUntil(this.end) + (long) this.settings.updatedTime;

            return dt1 <= 0 && dt2 >= 0;
        }
        else if (this.offset > 0 && this.lapDuration == 0)
        {
            if (this.name.length() == 0)
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Builds a time label for a point distance along the course, in minCount units. Past the known
     * total it projects offset plus getDuration plus the average rate times the extra distance
     * divided by 1000. Verbose mode needs a lap whose minCount matches exactly. The other mode
     * works from the lap before the point and the rate of the first lap at or beyond it.
     */
    public String describeAt(int distance, boolean verbose)
    {
		int totalDistance = this.getDistance();
		
		if (verbose)
		{
			if (distance > totalDistance)
			{
				final int additionalDistance = distance - this.getDistance();
				double averageSpeed = this.getAverageSpeed();
				// Example: duration 3000 and distance 10000 give getAverageSpeed 300 outside
				// status 2, so offset 60 at distance 12000 yields 60 + 3000 + 300 * 2000 / 1000 =
				// 3660.
				final int seconds = this.offset + this.getDuration() + (int)(averageSpeed * additionalDistance / 1000.0);

				return App.getResourceString(R.string.TERM_TOTALTIME) + ": " + this.formatTime(seconds);
			}
			else if (distance > 0)
			{
				// Only an exact minCount match yields a time; any other distance at or below the
				// total falls through to the dash text.
				for (Criteria lap: this.laps)
				{
					if (lap.minCount == distance)
					{
						return App.getResourceString(R.string.term_time) + ": " + this.formatTime(lap.maxCount) + " / " +  App.getResourceString(R.string.TERM_SPEED) + ": " + this.formatPace(lap.latitude) + " min/km";
					}
				}
			}

			return "Time: - / Speed: -";
		}
		else
		{
			if (distance > totalDistance)
			{
				final int additionalDistance = distance - this.getDistance();
				double averageSpeed = this.getAverageSpeed();
				final int seconds = this.offset + this.getDuration() + (int)(averageSpeed * additionalDistance / 1000.0);

				return App.getResourceString(R.string.TERM_TOTALTIME) + ": " + this.formatTime(seconds);
			}
			
			// previousLap keeps the last lap before distance, and averageSpeed takes the latitude
			// of the first lap at or beyond it.
			Criteria previousLap = null;
			double averageSpeed = 0.0;
			
			if (this.laps.size() > 0)
			{
				for (Criteria lap: this.laps)
				{
					if (distance <= lap.minCount)
					{
						averageSpeed = lap.latitude;
						break;
					}
					else
					{
						previousLap = lap;
					}
				}
				
				// Example: laps at minCount 5000 (maxCount 1500) and 10000 (latitude 310) with
				// distance 7000 give offset + 1500 + 310 * 2000 / 1000 = offset + 2120. If no lap
				// reaches distance, averageSpeed stays 0 and the time is just offset plus the last
				// lap's maxCount.
				if (previousLap != null)
				{
					final int deltaDistance = distance - previousLap.minCount;
					final int seconds = this.offset + previousLap.maxCount + (int)(averageSpeed * deltaDistance / 1000.0);

					return App.getResourceString(R.string.TERM_TOTALTIME) + ": " + this.formatTime(seconds);
				}
				else if (averageSpeed > 0.0)
				{
					final int seconds = this.offset + (int)(averageSpeed * distance / 1000.0);

					return App.getResourceString(R.string.TERM_TOTALTIME) + ": " + this.formatTime(seconds);
				}
			}
			else
			{
				if (distance > 0)
				{
					// Without laps, the whole-workout rate from getAverageSpeed is applied from
					// zero.
					averageSpeed = this.getAverageSpeed();
					final int seconds = this.offset + (int)(averageSpeed * distance / 1000.0);

					return App.getResourceString(R.string.TERM_TOTALTIME) + ": " + this.formatTime(seconds);
				}
			}

			return App.getResourceString(R.string.TERM_TOTALTIME) + ": -";
		}
    }
    
    /**
     * In status 2 a positive settings.level wins. Otherwise the last lap's minCount comes before
     * the distance field, which is the reverse of the order in getDistance.
     */
    public int getTotalDistance()
    {
		if (this.getStatus() == 2 && this.settings.level > 0)
		{
			return this.settings.level;
		}
		else if (this.laps.size() > 0)
		{
			return this.getLastLap().minCount;
		}
		else
		{
			return this.distance;
		}
    }
    
    /**
     * end is the last lap whose value equals label, and start is the last other lap seen before
     * the first match. The result is end.minCount minus start.minCount. For example, 5K at 5000,
     * 10K at 10000 and 10K at 15000 with label 10K give 15000 - 5000 = 10000. With no earlier lap
     * the result is end.minCount, and with no match it is 0.
     */
    public int getDistanceForLabel(String label)
    {
		// In status 2 a positive settings.level whose title equals label skips the lap scan.
		if (this.getStatus() == 2 && this.settings != null)
		{
			if (this.settings.level > 0 && this.settings.title.equals(label))
			{
				return this.settings.level;
			}
		}

	    Criteria start = null;
	    Criteria end = null;
	    Criteria lap;

		if (this.laps.size() > 0)
		{
			for (Iterator<Criteria> iter = this.laps.iterator(); iter.hasNext();)
			{
				lap = iter.next();

				if (lap.value.equals(label))
				{
					end = lap;
				}
				else
				{
					if (end == null)
					{
						start = lap;
					}
				}
			}
		}

		if (start != null && end != null)
		{
			return end.minCount - start.minCount;
		}
		else if (end != null)
		{
			return end.minCount;
		}

		return 0;
    }

    /**
     * Divides getTotalDistance by 1000 and prints two decimals, except that exactly 21097 and
     * 42195 get three, so they print as 21.097 and 42.195 rather than rounded. The trailing empty
     * argument adds nothing, and the decimal separator follows the default locale.
     */
    public String formatDistance(boolean hasUnit)
    {
		String unit = "";
		
		if (hasUnit)
		{
			unit = " km";
		}

		int distance = this.getTotalDistance();
		
        String base_distance = "%.2f%s%s";
		
	    if (distance == 21097 || distance == 42195)
	    {
	        base_distance = "%.3f%s%s";
	    }

        return String.format(base_distance, (float) distance / 1000.0f, unit, "");
    }
    
    /**
     * Prefers the distance field, then the last lap's minCount, else 0.
     */
    public int getDistance()
    {
		if (this.distance > 0)
	    {
			return this.distance;
	    }

	    if (this.laps.size() > 0)
	    {
			return this.getLastLap().minCount;
	    }

	    return 0;
    }
    
    /**
     * Whole thousands print as an integer (10000 becomes "10"), and other values print with three
     * decimals (10500 becomes "10.500").
     */
    public String formatKm(boolean verbose)
    {
		String suffix = (verbose) ? " km" : "";

		int distance = this.getDistance();

        if (distance % 1000 > 0)
        {
        	return String.format("%.3f%s", (float)distance / 1000.0f, suffix);
        }
        else
        {
        	return String.valueOf(distance / 1000) + suffix;
        }
    }
    
    /**
     * Returns null for an empty list; every caller in this class checks laps.size() first.
     */
    public Criteria getLastLap()
    {
		if (this.laps.size() > 0)
		{
			return this.laps.get(this.laps.size() - 1);
		}
		else
		{
			return null;
		}
    }

    /**
     * Falls back to the last lap's padding.
     */
    public int getElevationGain()
    {
		if (this.elevationGain > 0)
	    {
			return this.elevationGain;
	    }

	    if (this.laps.size() > 0)
	    {
			return this.getLastLap().padding;
	    }

	    return 0;
    }
    
    /**
     * Shows the number only for a completed entry (status 3); any other status gives a dash even
     * when a gain is known.
     */
    public String getElevationText()
    {
		if (this.getElevationGain() > 0 && this.getStatus() == 3)
		{
        	return Integer.toString(this.getElevationGain());
		}
		else
		{
			return "-";
		}
    }
    
    /**
     * Falls back to the last lap's height.
     */
    public int getStepCount()
    {
		if (this.steps > 0)
	    {
			return this.steps;
	    }

	    if (this.laps.size() > 0)
	    {
			return this.getLastLap().height;
	    }

	    return 0;
    }

    /**
     * Like the elevation text, this shows a number only in status 3.
     */
    public String getStepCountText()
    {
		if (this.getStepCount() > 0 && this.getStatus() == 3)
		{
        	return Integer.toString(this.getStepCount());
		}
		else
		{
			return "-";
		}
    }
    
    /**
     * Falls back to the last lap's width.
     */
    public int getCaloriesBurned()
    {
		if (this.calories > 0)
	    {
			return this.calories;
	    }

	    if (this.laps.size() > 0)
	    {
			return this.getLastLap().width;
	    }

	    return 0;
    }

    /**
     * Unlike the elevation and step texts, calories show regardless of status.
     */
    public String getCaloriesText()
    {
		if (this.getCaloriesBurned() > 0)
		{
        	return Integer.toString(this.getCaloriesBurned());
		}
		else
		{
			return "-";
		}
    }

    /**
     * A finished entry returns lapDuration, status 2 uses the maxCount of the last settings
     * criterion, and every other case gives 0.
     */
    public int getLastLapDuration()
    {
		if (this.lapDuration > 0)
		{
			return this.lapDuration;
		}
	    else if (this.getStatus() == 2)
		{
	    	if (this.settings.criteria.size() > 0)
			{
	    		final List<Criteria> criteria = this.settings.criteria;
	    		return criteria.get(criteria.size() - 1).maxCount;
			}
		}

	    return 0;
    }

    /**
     * A positive settings.startTime comes first, then getDuration. A started entry with no
     * duration uses the negated secondsUntil(startDate), and otherwise zero is formatted.
     */
    public String getFormattedDuration()
    {
		if (this.settings.startTime > 0)
	    {
			return this.formatTime(this.settings.startTime);
	    }

	    int duration = 0;
	    if (this.getDuration() > 0)
	    {
			duration = this.getDuration();
	    }
	    else if (this.offset > 0)
	    {
	    	final long seconds = TimeUtils.secondsUntil(this.startDate);
	    	duration = -(int)seconds;
	    }

		return this.formatTime(duration);
    }

    /**
     * Status 2 prefers settings.ratio and then the last lap's latitude; all other cases, including
     * status 2 with neither, use getSpeed.
     */
    public double getAverageSpeed()
    {
		if (this.getStatus() == 2)
		{
			if (this.settings.ratio > 0.0)
			{
				return this.settings.ratio;
			}
			else if (this.laps.size() > 0)
			{
				return this.getLastLap().latitude;
			}
		}

	    return this.getSpeed();
    }

    public String getName()
    {
		// An empty name falls back to the formatted finish time.
		if (this.name.length() > 0)
	    {
			return this.name;
	    }
	    else
	    {
	    	return this.formatTime(this.lapDuration);
	    }
    }

    /**
     * Under 3600 seconds prints m:ss, so 125 becomes "2:05"; otherwise h:mm:ss, so 3725 becomes
     * "1:02:05".
     */
    public static String formatDuration(long seconds)
    {
        if (seconds < 3600)
        {
			return String.format("%d:%02d",
            	seconds / 60,
            	seconds % 60
            );
        }
        else
        {
        	return String.format("%d:%02d:%02d",
            	seconds / 3600,
            	(seconds % 3600) / 60,
            	(seconds % 60)
            );
        }
    }

    /**
     * Truncates to whole seconds and prints m:ss; for example, 305.7 becomes "5:05".
     */
    public static String formatPace(double pace)
    {
    	final int p = (int)pace;
		if (App.getBoolean(R.bool.BOOL_IMPERIALSPEED))
        {
        	return String.format("%d:%02d", (p / 60), (p % 60));
        }
        else
	    {
	        return String.format("%d:%02d", (p / 60), (p % 60));
	    }
    }
    
	/**
	 * When the boolean resource is set, this delegates to formatDuration, so short times drop the
	 * hour; otherwise it always prints h:mm:ss, so 125 becomes "0:02:05".
	 */
	public static String formatTime(long seconds)
	{
		if (App.getBoolean(R.bool.BOOL_IMPERIALSPEED))
	    {
	        return Workout.formatDuration(seconds);
	    }
	    else
	    {
	    	return String.format("%d:%02d:%02d",
	            seconds / 3600,
	            (seconds % 3600) / 60,
	            (seconds % 60)
	        );
	    }
	}

	/**
	 * Returns getDuration times 1000 divided by getDistance, which is time per thousand distance
	 * units. For example, 3000 over 10000 gives 300.0. The value is computed in float and then
	 * widened, and a zero distance returns 0.0 instead of dividing.
	 */
	public double getSpeed()
	{
		if (this.getDistance() > 0)
	    {
			return this.getDuration() * 1000.0f / this.getDistance();
	    }
	    else
	    {
	    	return 0.0;
	    }
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * CREATOR reads these values back one for one, so adding or reordering a field needs the same
	 * change there. lapGroups, notes, markers, course and checkpoint are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeValue(this.startDate);

		parcel.writeInt(this.pauseTime);
		parcel.writeInt(this.offset);

		parcel.writeInt(this.movingTime);
		parcel.writeInt(this.lapDuration);
		parcel.writeInt(this.elapsedTime);

		parcel.writeInt(this.distance);
		parcel.writeInt(this.duration);
		parcel.writeInt(this.elapsed);
		parcel.writeInt(this.heartRate);
		parcel.writeInt(this.calories);
		parcel.writeInt(this.steps);

		parcel.writeInt(this.elevationGain);
		parcel.writeInt(this.maxSpeed);

		parcel.writeInt(this.minElevation);
		parcel.writeInt(this.maxElevation);
		parcel.writeInt(this.minAltitude);
		parcel.writeInt(this.maxAltitude);

		parcel.writeInt(this.avgCadence);
		parcel.writeInt(this.avgHeartRate);

		parcel.writeInt(this.version);
		parcel.writeString(this.name);

		parcel.writeValue(this.start);
		parcel.writeValue(this.end);

		// Parcel.writeList writes each element with writeValue, so each Criteria must be a type
		// Parcel can write.
		parcel.writeList(this.laps);

		parcel.writeParcelable(settings, 0);

		// The positions in this array are the indices CREATOR unpacks; its length, 14, must match
		// the array read there.
		parcel.writeIntArray(new int[] { rank, lapCount, lapDistance, firstTotal, secondTotal, thirdTotal,
				fourthTotal, clockGun, finishNet, finishGross, checkpointIndex, startDuration, endDuration, timeGap });
		parcel.writeValue(this.date);
	}

	public static final Parcelable.Creator<Workout> CREATOR = new Parcelable.Creator<Workout>() {
		@Override
		public Workout createFromParcel(Parcel parcel)
		{
			// The int constructor sets nothing, so the block below supplies the same defaults as
			// the no-argument constructor. Fields not read from the parcel keep them.
			Workout workout = new Workout(0);

		    workout.startDate   = null;

		    workout.pauseTime  = 0;
		    workout.offset     = 0;

		    workout.distance   = 0;
		    workout.duration   = 0;
		    workout.elapsed    = 0;
		    workout.heartRate  = 0;
		    workout.calories   = 0;
		    workout.steps      = 0;

		    workout.elevationGain =   0;
		    workout.maxSpeed      =   0;

		    workout.elapsedTime   =   0;
		    workout.movingTime    =   0;
		    workout.lapDuration   =   0;

		    workout.minElevation =   0;
		    workout.maxElevation =   0;
		    workout.minAltitude  =   0;
		    workout.maxAltitude  =   0;

		    workout.avgCadence   = 0;
		    workout.avgHeartRate = 0;

		    workout.name  = "";
		    workout.start = null;
		    workout.end   = null;

		    workout.lapGroups = new ArrayList();
		    workout.laps  = new ArrayList();
		    workout.notes = new ArrayList();
		    workout.markers = new ArrayList();

		    workout.course     = null;
		    workout.settings   = new Settings();
		    workout.checkpoint = new Checkpoint();

		    workout.version = 0;

			workout.startDate = (Calendar)parcel.readValue(Calendar.class.getClassLoader());

			workout.pauseTime = parcel.readInt();
			workout.offset = parcel.readInt();

			workout.movingTime = parcel.readInt();
			workout.lapDuration = parcel.readInt();
			workout.elapsedTime = parcel.readInt();

			workout.distance = parcel.readInt();
			workout.duration = parcel.readInt();
			workout.elapsed = parcel.readInt();
			workout.heartRate = parcel.readInt();
			workout.calories = parcel.readInt();
			workout.steps = parcel.readInt();

			workout.elevationGain = parcel.readInt();
			workout.maxSpeed = parcel.readInt();

			workout.minElevation = parcel.readInt();
			workout.maxElevation = parcel.readInt();
			workout.minAltitude = parcel.readInt();
			workout.maxAltitude = parcel.readInt();

			workout.avgCadence = parcel.readInt();
			workout.avgHeartRate = parcel.readInt();

			workout.version = parcel.readInt();
			workout.name = parcel.readString();

			workout.start = (Date)parcel.readValue(Date.class.getClassLoader());
			workout.end = (Date)parcel.readValue(Date.class.getClassLoader());

			// Appends into the empty list created above.
			parcel.readList(workout.laps, Criteria.class.getClassLoader());

		    // Replaces the default Settings assigned above.
		    workout.settings = (Settings)parcel.readParcelable(Settings.class.getClassLoader());

			// Parcel.readIntArray throws if the written length differs from this array's length.
			int[] values = new int[14];
			parcel.readIntArray(values);
			workout.rank = values[0];
			workout.lapCount = values[1];
			workout.lapDistance = values[2];
			workout.firstTotal = values[3];
			workout.secondTotal = values[4];
			workout.thirdTotal = values[5];
			workout.fourthTotal = values[6];
			workout.clockGun = values[7];
			workout.finishNet = values[8];
			workout.finishGross = values[9];
			workout.checkpointIndex = values[10];
			workout.startDuration = values[11];
			workout.endDuration = values[12];
			workout.timeGap = values[13];
			// Read last, because it was written after the int array.
			workout.date = (Date)parcel.readValue(Date.class.getClassLoader());

			return workout;
		}

		@Override
		public Workout[] newArray(int size)
		{
			return new Workout[size];
		}
	};

}
