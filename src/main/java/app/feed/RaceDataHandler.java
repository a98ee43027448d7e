/*
 * Turns a race-results XML reply, read through SAX callbacks, into Result objects, one per Record
 * element. startElement creates the holder objects and sets the section flags. endElement reads
 * the text gathered for each closing tag and routes it by testing, in a fixed order, whether Data
 * has opened, whether a Record is open, and then which section flag is set. Because of that
 * routing, one tag name such as Segment, TimeOfDay or DistanceTitle fills different fields in
 * different sections. The current* holders, in* flags and lists are state shared by both
 * callbacks, and nothing here resets them between documents. After parsing, buildResult or
 * getRacers hand the racers to callers.
 */
package app.feed;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import util.TimeUtils;
import util.StringUtils;

public final class RaceDataHandler extends XmlValueReader {
    /**
     * Supplies the visibility flag copied into each new Result, the time zone for date parsing,
     * and the fallback start date for start-clock calculations.
     */
    public final Event context;
    public Result currentRacer = null;
    public Criteria currentSplit = null;
    public ParcelItem currentPreStart = null;
    public LapTime currentLap = null;
    public Checkpoint currentGps = null;
    /**
     * These are boxed Booleans, so the constructor must set each one to false. A null flag would
     * make an if test such as if (inInfo) throw NullPointerException when it unboxes.
     */
    public Boolean inInfo, inTimes, inPreTimes, inLapTimes, inTracking, inTimesEstimated, inGpsEstimated;
    /**
     * Stays empty until an Event tag closes inside Info, so any Record that opens before that gets
     * an empty event name.
     */
    public String eventName = "";
    /** Text of an Error element that came before Data; null when the reply had none. */
    public String errorMessage = null;
    /**
     * Stays null until a Data element opens. endElement and buildResult both treat null as meaning
     * no Data has been seen yet.
     */
    public ArrayList<Result> racers = null;
    /**
     * Non-null only between the opening and closing of a Pictures element. While it is set,
     * endElement sends closing tags to the picture branch instead of the racer fields.
     */
    public ArrayList<String> pictureUrls = null;

    public RaceDataHandler(Event context) {
        inInfo = false;
        inTimes = false;
        inPreTimes = false;
        inLapTimes = false;
        inTracking = false;
        inTimesEstimated = false;
        inGpsEstimated = false;
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The base class is called first, before any holder is created, so its own work runs on
        // every element.
        super.startElement(uri, localName, qName, attributes);
        if (localName.equalsIgnoreCase("Data")) {
            // A second Data element would replace the list and drop any racers already collected.
            racers = new ArrayList<>();
        } else if (localName.equalsIgnoreCase("Info")) {
            inInfo = true;
        } else if (localName.equalsIgnoreCase("Record")) {
            // The event name and bibShown are copied at the moment the Record opens. An Info block
            // must therefore close before the Record for its Event text to reach this racer.
            currentRacer = new Result();
            currentRacer.event = eventName;
            currentRacer.bibShown = context.isVisible;
        } else if (localName.equalsIgnoreCase("Times")) {
            inTimes = true;
        } else if (localName.equalsIgnoreCase("Time")) {
            // A Criteria is created even when Time appears outside Times. In that case the racer
            // branch reads the Time tag as the overall duration, and this holder goes unused.
            currentSplit = new Criteria();
        } else if (localName.equalsIgnoreCase("PreTimes")) {
            inPreTimes = true;
        } else if (localName.equalsIgnoreCase("PreTime")) {
            // The defaults mean that a PreTime missing Id or TimeOfDay is still added, with an
            // empty name or a count of 0.
            currentPreStart = new ParcelItem();
            currentPreStart.name = "";
            currentPreStart.count = 0;
        } else if (localName.equalsIgnoreCase("LapTimes")) {
            inLapTimes = true;
        } else if (localName.equalsIgnoreCase("LapTime")) {
            // All fields start at neutral values, so a LapTime with missing child tags is still
            // added with zeros and an empty name.
            currentLap = new LapTime();
            currentLap.fullName = "";
            currentLap.raceTime = 0;
            currentLap.lapTime = 0;
            currentLap.transTime = 0;
            currentLap.dayTime = 0;
            currentLap.estimated = false;
        } else if (localName.equalsIgnoreCase("Tracking")) {
            inTracking = true;
        } else if (localName.equalsIgnoreCase("TimesEstimated")) {
            inTimesEstimated = true;
        } else if (localName.equalsIgnoreCase("EstimatedTime")) {
            currentSplit = new Criteria();
            // Only estimated entries set enabled here. Measured Time entries leave it as Criteria
            // creates it.
            currentSplit.enabled = true;
        } else if (localName.equalsIgnoreCase("GPSEstimated")) {
            inGpsEstimated = true;
        } else if (localName.equalsIgnoreCase("Pictures")) {
            pictureUrls = new ArrayList<>();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Clears the inherited capturing flag on every closing tag, before any branch below runs.
        capturing = false;
        // Before Data opens, only an Error tag is read. An Error that appears after Data is
        // therefore never stored.
        if (racers == null) {
            if (localName.equalsIgnoreCase("Error")) {
                errorMessage = text.toString();
            }
        } else if (currentRacer == null) {
            if (inInfo) {
                if (localName.equalsIgnoreCase("Event")) {
                    eventName = text.toString();
                } else if (localName.equalsIgnoreCase("Info")) {
                    inInfo = false;
                }
            }
        } else if (inTimesEstimated) {
            if (localName.equalsIgnoreCase("TimesEstimated")) {
                inTimesEstimated = false;
                currentSplit = null;
            } else if (currentSplit != null) {
                if (localName.equalsIgnoreCase("DistanceLength")) {
                    currentSplit.minCount = toInt();
                } else if (localName.equalsIgnoreCase("DistanceTitle")) {
                    currentSplit.unit = text.toString();
                } else if (localName.equalsIgnoreCase("Segment")) {
                    currentSplit.value = text.toString();
                } else if (localName.equalsIgnoreCase("TimeRace")) {
                    currentSplit.maxCount = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeSplit")) {
                    currentSplit.minLevel = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeTrans")) {
                    currentSplit.setTimeTrans(toSeconds());
                } else if (localName.equalsIgnoreCase("TimeSegment")) {
                    currentSplit.maxLevel = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                    currentSplit.step = toSeconds();
                } else if (localName.equalsIgnoreCase("AvgSplit")) {
                    if (text.toString().contains(".")) {
                        currentSplit.latitude = toDouble();
                        currentSplit.mode = 2;
                    } else {
                        currentSplit.latitude = toSeconds();
                        currentSplit.mode = 1;
                    }
                } else if (localName.equalsIgnoreCase("AvgSegment")) {
                    if (text.toString().contains(".")) {
                        currentSplit.longitude = toDouble();
                        currentSplit.mode = 2;
                    } else {
                        currentSplit.longitude = toSeconds();
                        currentSplit.mode = 1;
                    }
                } else if (localName.equalsIgnoreCase("EstimatedTime")) {
                    // A finished estimated split goes into the tracking settings through
                    // addCriteria, not into the measured splits that addTime receives.
                    currentRacer.timing.settings.addCriteria(currentSplit);
                    currentSplit = null;
                }
            }
        } else if (inGpsEstimated) {
            if (localName.equalsIgnoreCase("GPSDistance")) {
                // Fills the checkpoint created by the previous GPSSequence close.
                currentGps.setNumber(text.toString());
            } else if (localName.equalsIgnoreCase("GPSEstimate")) {
                // Expects the form latitude,longitude. For example, 47.1,8.5 gives LatLng(47.1,
                // 8.5). Text without exactly one comma is skipped, while non-numeric parts make
                // parseDouble throw NumberFormatException.
                String[] point = text.toString().split(",");
                if (point.length == 2) {
                    currentGps.location = new LatLng(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                }
            } else if (localName.equalsIgnoreCase("GPSSequence")) {
                // Closing a GPSSequence stores the checkpoint filled so far and starts a new one.
                // Each checkpoint therefore collects fields until the next GPSSequence or the end
                // of the section.
                if (currentGps != null) {
                    currentRacer.timing.settings.addPoint(currentGps);
                }
                currentGps = new Checkpoint();
            } else if (localName.equalsIgnoreCase("GPSEstimated")) {
                // Stores the last pending checkpoint, which no later GPSSequence close would
                // otherwise flush.
                if (currentGps != null) {
                    currentRacer.timing.settings.addPoint(currentGps);
                    currentGps = null;
                }
                inGpsEstimated = false;
            }
        } else if (inTracking) {
            if (localName.equalsIgnoreCase("Segment")) {
                currentRacer.timing.settings.title = text.toString();
            } else if (localName.equalsIgnoreCase("DistanceCompleted")) {
                // Unlike toInt, this calls Integer.parseInt directly, so empty or non-numeric text
                // throws NumberFormatException.
                currentRacer.timing.settings.level = Integer.parseInt(text.toString());
            } else if (localName.equalsIgnoreCase("AvgHHMMSS")) {
                currentRacer.timing.settings.ratio = toSeconds();
            } else if (localName.equalsIgnoreCase("AvgMilliSecs")) {
                // Integer division drops the remainder. For example, 65400 ms becomes a ratio of
                // 65 s.
                currentRacer.timing.settings.ratio = Integer.parseInt(text.toString()) / 1000;
            } else if (localName.equalsIgnoreCase("RaceTimerHHMMSS")) {
                // The same timer text sets both startTime and endTime.
                currentRacer.timing.settings.startTime = toSeconds();
                currentRacer.timing.settings.endTime = toSeconds();
                if (currentRacer.timing.startDate != null) {
                    // The assignment inside the format call both stores updatedTime and logs it.
                    // The skew is found only if startDate is already known, which means ClockStart
                    // must close before Tracking. For example, if secondsUntil returns -3600 and
                    // startTime is 3590, updatedTime is 3600 - 3590 = 10.
                    Log.d("DEBUG", String.format("Clock skew: %d",
                            currentRacer.timing.settings.updatedTime =
                                    -TimeUtils.secondsUntil(currentRacer.timing.startDate) - currentRacer.timing.settings.startTime)
                    );
                }
            } else if (localName.equalsIgnoreCase("RaceTimerMilliSecs")) {
                // This is the millisecond form of the timer, truncated to whole seconds, so
                // 7200999 becomes 7200.
                currentRacer.timing.settings.startTime = Integer.parseInt(text.toString()) / 1000;
                currentRacer.timing.settings.endTime = Integer.parseInt(text.toString()) / 1000;
                if (currentRacer.timing.startDate != null) {
                    Log.d("DEBUG", String.format("Tracking Clock Skew: %d",
                            currentRacer.timing.settings.updatedTime =
                                    -TimeUtils.secondsUntil(currentRacer.timing.startDate) - currentRacer.timing.settings.startTime)
                    );
                }
            } else if (localName.equalsIgnoreCase("SlowDownWarning")) {
                currentRacer.timing.settings.setActive(text.toString());
            } else if (localName.equalsIgnoreCase("GPSUpdatedMillisecs")) {
                currentRacer.timing.settings.position = Integer.parseInt(text.toString()) / 1000;
            } else if (localName.equalsIgnoreCase("GPSPosition")) {
                String[] position = text.toString().split(",");
                if (position.length == 2) {
                    Checkpoint point = new Checkpoint();
                    point.location = new LatLng(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
                    // The point takes the current settings level. A DistanceCompleted tag placed
                    // earlier in the Tracking block therefore determines its number.
                    point.number = currentRacer.timing.settings.level;
                    currentRacer.timing.settings.addPoint(point);
                }
            } else if (localName.equalsIgnoreCase("Tracking")) {
                // The flag turns off only when the Tracking element itself closes, so all nested
                // tags before that stay in this branch.
                inTracking = false;
            }
        } else if (inTimes) { // splits
            // Closing Times nulls the holder, so later Time tags outside the section update
            // timing.duration instead of adding a split.
            if (localName.equalsIgnoreCase("Times")) {
                inTimes = false;
                currentSplit = null;
            } else if (currentSplit != null) {
                if (localName.equalsIgnoreCase("DistanceLength")) {
                    currentSplit.minCount = toInt();
                } else if (localName.equalsIgnoreCase("DistanceTitle")) {
                    currentSplit.unit = text.toString();
                } else if (localName.equalsIgnoreCase("Id")) {
                    currentSplit.label = text.toString();
                } else if (localName.equalsIgnoreCase("Segment")) {
                    currentSplit.value = text.toString();
                } else if (localName.equalsIgnoreCase("TimeRaceRankDistance")) {
                    currentSplit.width = toInt();
                } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceSex")) {
                    currentSplit.height = toInt();
                } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceCategory")) {
                    currentSplit.padding = toInt();
                } else if (localName.equalsIgnoreCase("TimeRaceRankDistanceStartGroup")) {
                    currentSplit.margin = toInt();
                } else if (localName.equalsIgnoreCase("TimeRace")) {
                    currentSplit.maxCount = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeSplit")) {
                    currentSplit.minLevel = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeTrans")) {
                    currentSplit.setTimeTrans(toSeconds());
                } else if (localName.equalsIgnoreCase("TimeSegment")) {
                    currentSplit.maxLevel = toSeconds();
                } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                    currentSplit.step = toSeconds();
                } else if (localName.equalsIgnoreCase("AvgSplit")) {
                    if (text.toString().contains(".")) {
                        currentSplit.latitude = toDouble();
                        currentSplit.mode = 2;
                    } else {
                        currentSplit.latitude = toSeconds();
                        currentSplit.mode = 1;
                    }
                } else if (localName.equalsIgnoreCase("AvgSegment")) {
                    if (text.toString().contains(".")) {
                        currentSplit.longitude = toDouble();
                        currentSplit.mode = 2;
                    } else {
                        currentSplit.longitude = toSeconds();
                        currentSplit.mode = 1;
                    }
                } else if (localName.equalsIgnoreCase("Time")) {
                    // A finished split is handed to the racer's timing and the holder is cleared,
                    // so tags that follow before the next Time opens are ignored.
                    currentRacer.timing.addTime(currentSplit);
                    currentSplit = null;
                }
            }
        } else if (inPreTimes) {
            if (localName.equalsIgnoreCase("PreTimes")) {
                inPreTimes = false;
            } else if (currentPreStart != null) {
                if (localName.equalsIgnoreCase("Id")) {
                    currentPreStart.name = text.toString();
                } else if (localName.equalsIgnoreCase("TimeOfDay")) {
                    // The time of day goes into the integer count field through toSeconds.
                    currentPreStart.count = toSeconds();
                } else if (localName.equalsIgnoreCase("PreTime")) {
                    currentRacer.timing.addPreTime(currentPreStart);
                    currentPreStart = null;
                }
            }
        } else if (inLapTimes) {
            if (localName.equalsIgnoreCase("LapTimes")) {
                inLapTimes = false;
                currentLap = null;
            } else if (currentLap != null) {
                if (localName.equalsIgnoreCase("LapFullName")) {
                    currentLap.fullName = text.toString();
                } else if (localName.equalsIgnoreCase("LapTimeRace")) {
                    currentLap.raceTime = toSeconds();
                } else if (localName.equalsIgnoreCase("LapTimeLap")) {
                    currentLap.lapTime = toSeconds();
                } else if (localName.equalsIgnoreCase("LapTimeTrans")) {
                    currentLap.transTime = toSeconds();
                } else if (localName.equalsIgnoreCase("LapTimeDay")) {
                    currentLap.dayTime = toSeconds();
                } else if (localName.equalsIgnoreCase("LapTime")) {
                    // Each completed lap is appended in document order through addLapTime.
                    currentRacer.timing.addLapTime(currentLap);
                    currentLap = null;
                }
            }
        } else if (pictureUrls != null) {
            // While a Pictures list is open, any closing tag other than PictureUrl or Pictures is
            // dropped, including racer fields.
            if (localName.equalsIgnoreCase("PictureUrl")) {
                pictureUrls.add(text.toString());
            } else if (localName.equalsIgnoreCase("Pictures")) {
                // The racer keeps the list object itself, and nulling the field ends the picture
                // branch for the tags that follow.
                currentRacer.tags = pictureUrls;
                pictureUrls = null;
            }
        } else { // Racer
            if (localName.equalsIgnoreCase("EntryID")) {
                // Each racer tag is copied as-is into the Result member named here, read either as
                // text, through toInt, or through a setter.
                currentRacer.sex = toInt();
            } else if (localName.equalsIgnoreCase("OnRegId")) {
                currentRacer.setAgeClass(text.toString());
            } else if (localName.equalsIgnoreCase("AllowPublic")) {
                currentRacer.setActive(text.toString());
            } else if (localName.equalsIgnoreCase("AllowPictures")) {
                currentRacer.setPublished(text.toString());
            } else if (localName.equalsIgnoreCase("AllowVideo")) {
                currentRacer.setEnabled(text.toString());
            } else if (localName.equalsIgnoreCase("FirstName")) {
                currentRacer.firstName = text.toString();
            } else if (localName.equalsIgnoreCase("LastName")) {
                currentRacer.lastName = text.toString();
            } else if (localName.equalsIgnoreCase("Bib")) {
                currentRacer.bib = text.toString();
            } else if (localName.equalsIgnoreCase("Gender")) {
                currentRacer.license = text.toString();
            } else if (localName.equalsIgnoreCase("BirthYear")) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text,
                // which ends the parse of the whole reply.
                currentRacer.laps = Integer.parseInt(text.toString());
            } else if (localName.equalsIgnoreCase("Team")) {
                currentRacer.team = text.toString();
            } else if (localName.equalsIgnoreCase("Club")) {
                currentRacer.club = text.toString();
            } else if (localName.equalsIgnoreCase("City")) {
                currentRacer.city = text.toString();
            } else if (localName.equalsIgnoreCase("Nation")) {
                currentRacer.nation = text.toString();
            } else if (localName.equalsIgnoreCase("NationCode")) {
                currentRacer.nationCode = text.toString();
            } else if (localName.equalsIgnoreCase("Distance")) {
                currentRacer.email = text.toString();
            } else if (localName.equalsIgnoreCase("Category")) {
                currentRacer.category = text.toString();
            } else if (localName.equalsIgnoreCase("StartGroup")) {
                currentRacer.gender = text.toString();
            } else if (localName.equalsIgnoreCase("DistanceTitle")) {
                currentRacer.distanceTitle = text.toString();
            } else if (localName.equalsIgnoreCase("CategoryTitle")) {
                currentRacer.categoryTitle = text.toString();
            } else if (localName.equalsIgnoreCase("StartGroupTitle")) {
                currentRacer.note = text.toString();
            } else if (localName.equalsIgnoreCase("TimingPoint")) {
                currentRacer.timingPoint = text.toString();
            } else if (localName.equalsIgnoreCase("ProfileUrl")) {
                currentRacer.label = text.toString();
            } else if (localName.equalsIgnoreCase("PhotoUrl")) {
                currentRacer.photoUrl = text.toString();
            } else if (localName.equalsIgnoreCase("SpeakerNote")) {
                currentRacer.comment = text.toString();
            } else if (localName.equalsIgnoreCase("GPSLastHeartRate")) {
                currentRacer.startGroup = Integer.parseInt(text.toString());
            } else if (localName.equalsIgnoreCase("AVGHeartRate")) {
                currentRacer.finishOrder = Integer.parseInt(text.toString());
            } else if (localName.equalsIgnoreCase("Status")) {
                currentRacer.timing.name = text.toString();
            } else if (localName.equalsIgnoreCase("Rank")) {
                currentRacer.timing.rank = toInt();
            } else if (localName.equalsIgnoreCase("RankAll")) {
                currentRacer.timing.calories = toInt();
            } else if (localName.equalsIgnoreCase("RankSex")) {
                currentRacer.timing.steps = toInt();
            } else if (localName.equalsIgnoreCase("RankCat")) {
                currentRacer.timing.elevationGain = toInt();
            } else if (localName.equalsIgnoreCase("RankStgr")) {
                currentRacer.timing.maxSpeed = toInt();
            } else if (localName.equalsIgnoreCase("StartersAll")) {
                currentRacer.timing.firstTotal = toInt();
            } else if (localName.equalsIgnoreCase("StartersSex")) {
                currentRacer.timing.secondTotal = toInt();
            } else if (localName.equalsIgnoreCase("StartersCat")) {
                currentRacer.timing.thirdTotal = toInt();
            } else if (localName.equalsIgnoreCase("StartersStgr")) {
                currentRacer.timing.fourthTotal = toInt();
            } else if (localName.equalsIgnoreCase("Time")) {
                // Only Time tags outside a Times section reach this point, because the Times
                // branch above catches every tag while inTimes is set.
                currentRacer.timing.duration = toSeconds();
            } else if (localName.equalsIgnoreCase("DistanceCompleted")) {
                currentRacer.timing.distance = toInt();
            } else if (localName.equalsIgnoreCase("Laps")) {
                currentRacer.timing.lapCount = toInt();
            } else if (localName.equalsIgnoreCase("LapsKm")) {
                // Kilometres become whole metres, with the fraction cut by the cast. For example,
                // 1.5 becomes 1500 and 0.4004 becomes 400.
                currentRacer.timing.lapDistance = (int) (1000d * toDouble());
            } else if (localName.equalsIgnoreCase("DistanceStartDate")) {
                // DistanceStartDate must close before ClockStart for the racer's own start date to
                // be used. Otherwise ClockStart falls back to context.startDate.
                currentRacer.timing.start = parseDateDmy(context.getTimeZone());
            } else if (localName.equalsIgnoreCase("DistanceEndDate")) {
                currentRacer.timing.end = parseDateDmy(context.getTimeZone());
            } else if (localName.equalsIgnoreCase("TimeFinish")) {
                // Only the first non-zero value is kept. A later duplicate tag is ignored, but a
                // zero reading leaves room for a later one.
                if (currentRacer.timing.lapDuration == 0) {
                    currentRacer.timing.lapDuration = toSeconds();
                }
            } else if (localName.equalsIgnoreCase("TimeFinishNet")) {
                if (currentRacer.timing.finishNet == 0) {
                    currentRacer.timing.finishNet = toSeconds();
                }
            } else if (localName.equalsIgnoreCase("TimeFinishGross")) {
                if (currentRacer.timing.finishGross == 0) {
                    currentRacer.timing.finishGross = toSeconds();
                }
            } else if (localName.equalsIgnoreCase("ClockGun")) {
                currentRacer.timing.clockGun = toSeconds();
            } else if (localName.equalsIgnoreCase("ClockStart")) {
                // The start clock becomes the offset, and startDate is that offset applied to the
                // racer's start date, or to the event's start date if the racer has none, in the
                // event's time zone.
                currentRacer.timing.offset = toSeconds();
                currentRacer.timing.startDate = TimeUtils.toCalendar(
                        currentRacer.timing.start != null
                                ? currentRacer.timing.start
                                : context.startDate,
                        currentRacer.timing.offset,
                        context.getTimeZone()
                );
            } else if (localName.equalsIgnoreCase("Record")) {
                // This is a fallback for racers with tracking or lap data whose ClockStart was
                // missing or zero. If a gun time exists, it stands in as the offset and startDate
                // is rebuilt.
                if (currentRacer.timing.offset == 0 && (currentRacer.timing.settings.startTime > 0 || currentRacer.timing.laps.size() > 0)) {
                    if (currentRacer.timing.clockGun > 0) {
                        currentRacer.timing.offset = currentRacer.timing.clockGun;
                        currentRacer.timing.startDate = TimeUtils.toCalendar(
                                currentRacer.timing.start != null
                                        ? currentRacer.timing.start
                                        : context.startDate,
                                currentRacer.timing.offset,
                                context.getTimeZone()
                        );
                        // The skew is recalculated only when a tracking timer was read, using the
                        // same formula as the Tracking branch.
                        if (currentRacer.timing.settings.startTime > 0) {
                            Log.d("DEBUG", String.format("Clock skew (from gun time): %d",
                                    currentRacer.timing.settings.updatedTime =
                                            -TimeUtils.secondsUntil(currentRacer.timing.startDate) - currentRacer.timing.settings.startTime)
                            );
                        }
                    }
                }
                // The racer is added only when its Record closes, so the list keeps document order
                // and a Record left unclosed is never added.
                racers.add(currentRacer);
                currentRacer = null;
            }
        }
    }

    /**
     * Returns status 0 when StringUtils.hasText accepts the error text, with no value set. It
     * returns -1 and an empty list when no Data element opened, and 1 with the racers in document
     * order otherwise.
     */
    public ValueBox buildResult() {
        if (StringUtils.hasText(errorMessage)) {
            // The error check comes first, but errorMessage can only be set before Data opens. An
            // error reply therefore never carries partial racer data.
            return new ValueBox(0);
        } else if (racers == null) {
            ValueBox box = new ValueBox(-1);
            box.value = new ArrayList<>();
            return box;
        } else {
            ValueBox box = new ValueBox(1);
            box.value = getRacers(false);
            return box;
        }
    }

    /**
     * When inverseOrder is false, this returns the handler's own list, not a copy. Changes a
     * caller makes to it also change racers.
     */
    public List<Result> getRacers(boolean inverseOrder) {
        if (racers == null) {
            return new ArrayList<>();
        } else if (inverseOrder) {
            // This is an insertion sort that builds a new list in O(n²) comparisons. Greater
            // distance comes first, and within equal distance the shorter duration comes first.
            ArrayList<Result> list = new ArrayList<>();

            // search for the appropriate position for each item
            for (Result racer : racers) {
                // position search
                int i;
                boolean toEnd = true;
                for (i = 0; i < list.size(); i++) {
                    Result item = list.get(i);
                    // Because both comparisons are strict, a racer equal on distance and duration
                    // goes after the ones already placed, so ties keep document order. For
                    // example, A(10, 500), B(10, 400) and C(12, 900) become [A], then [B, A], then
                    // [C, B, A].
                    if (racer.timing.getDistance() > item.timing.getDistance()
                            || (racer.timing.getDistance() == item.timing.getDistance() && racer.timing.getDuration() < item.timing.getDuration())
                    ) {
                        list.add(i, racer);
                        toEnd = false;
                        break;
                    }
                }

                // insert to the end of list
                if (toEnd) {
                    // If no earlier position qualifies, the racer goes to the end. This also
                    // covers the first racer, when the list is empty.
                    list.add(racer);
                }
            }

            return list;
        } else {
            return racers;
        }
    }
}
