/*
 * Collects the event's server settings, filled in by string setters that each take one raw text
 * value from the event data. The numeric setters keep the previous value, which starts as a
 * constructor default, whenever the text does not parse. The flag setters turn the flag off for
 * any text they do not recognise. Screens read the public fields directly, and getRefreshDelay
 * picks the map reload delay. The whole object is parcelled as one int array and one boolean
 * array.
 */
package app.feed;

import android.os.Parcel;
import android.os.Parcelable;

import util.RemoteConfig;

/**
 * Server settings of the event data (the root elements of the event XML): refresh intervals in
 * milliseconds, result limits, tracking delays in seconds and search switches. One object is
 * shared by all events of one EventData.
 */
public final class Organizer implements Parcelable {
    public int version;
    public int resultsCacheKey;
    public int favoritesEventId;
    /** Tick interval of the result screens. */
    public int intervalMillis;
    /** Reload delay of the participant screen, and the one used while fast reloads are on. */
    public int liveSeconds;
    public int recordedSeconds;
    public boolean preferRecorded;
    /** Tick interval of the live map, live and replayed. */
    public int liveInterval;
    public int replayInterval;
    public int mapReloadDelay;
    public int mapFastReloadDelay;
    public int defaultRecords;
    public int maxRecords;
    public int activeRecordLimit;
    public int maxResults;
    public int minDelay;
    public int maxDelay;
    public boolean validateResults;
    public boolean trackingEnabled;
    public boolean resetStart;
    public boolean slowdownWarning;
    public boolean searchBibBeforeStart;
    public boolean enableProfileId;
    public boolean containsSearch;
    public boolean containsSearchTyped;
    public boolean available;
    public boolean availableForAll;
    public int minAutoSearchChars;

    public Organizer() {
        this.version = 0;
        this.resultsCacheKey = 0;
        this.favoritesEventId = 0;
        // These defaults hold until a setter receives parsable text, so an event without the
        // element keeps them.
        this.intervalMillis = 1000;
        this.liveSeconds = 30000;
        this.recordedSeconds = 0;
        this.preferRecorded = false;
        this.liveInterval = 1000;
        this.replayInterval = 1000;
        this.mapReloadDelay = 30000;
        this.mapFastReloadDelay = 0;
        this.defaultRecords = 10;
        this.maxRecords = 50;
        this.activeRecordLimit = 50;
        this.maxResults = 50;
        this.minDelay = -60;
        this.maxDelay = 600;
        this.validateResults = false;
        this.trackingEnabled = false;
        this.resetStart = false;
        this.slowdownWarning = false;
        this.searchBibBeforeStart = false;
        this.enableProfileId = false;
        this.containsSearch = false;
        this.containsSearchTyped = false;
        this.available = false;
        this.availableForAll = false;
        this.minAutoSearchChars = 3;
    }

    /**
     * The results API address with the API user and key; the callers append "&eventid=..." to it,
     * so UL_BASE_URL holds the "?" already. Empty when no base address is configured.
     */
    public static String getBaseUrl() {
        String base = RemoteConfig.getString("UL_BASE_URL");
        if (base == null || base.length() == 0) {
            return "";
        }
        return base + "&apiuser=" + RemoteConfig.getString("UL_APU") + "&apikey=" + RemoteConfig.getSecret("UL_APK");
    }

    /**
     * Time between two map reloads: the fast delay while fast reloads are asked for and set,
     * otherwise the normal one.
     */
    public int getRefreshDelay(boolean fast) {
        // With the default delays, a fast request while mapFastReloadDelay is 0 still gets 30000.
        return fast && this.mapFastReloadDelay > 0 ? this.mapFastReloadDelay : this.mapReloadDelay;
    }

    /**
     * Trims surrounding spaces, so " 15 " gives 15. Null or non-numeric text such as "abc" makes
     * parseInt or trim throw, and the fallback is returned instead.
     */
    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Accepts "yes", "true" and "on" in any case, and "1". Every other text, including "0" and
     * "2", gives false. Null text throws, because trim runs outside any catch.
     */
    private static boolean isTruthy(String s) {
        String v = s.trim();
        return v.equalsIgnoreCase("Yes") || v.equalsIgnoreCase("True") || v.equalsIgnoreCase("On") || v.equals("1");
    }

    public void setAndroidVersion(String s) { this.version = toInt(s, this.version); }

    public void setCacheKey(String s) { this.resultsCacheKey = toInt(s, this.resultsCacheKey); }

    public void setMainEventId(String s) { this.favoritesEventId = toInt(s, this.favoritesEventId); }

    public void setRefreshInterval(String s) { this.intervalMillis = toInt(s, this.intervalMillis); }

    public void setReloadInterval(String s) { this.liveSeconds = toInt(s, this.liveSeconds); }

    /**
     * A positive fast reload delay is preferred over the normal one.
     */
    public void setFastReloadInterval(String s) {
        // Text such as "0", "-5" or unparsable text that leaves the value at 0 switches the
        // preference off.
        this.recordedSeconds = toInt(s, this.recordedSeconds);
        this.preferRecorded = this.recordedSeconds > 0;
    }

    public void setMapRefreshInterval(String s) {
        this.liveInterval = toInt(s, this.liveInterval);
        // Live and replay ticks always share the one configured interval.
        this.replayInterval = this.liveInterval;
    }

    public void setMapReloadInterval(String s) { this.mapReloadDelay = toInt(s, this.mapReloadDelay); }

    public void setMapFastReloadInterval(String s) { this.mapFastReloadDelay = toInt(s, this.mapFastReloadDelay); }

    public void setTopResults(String s) { this.defaultRecords = toInt(s, this.defaultRecords); }

    public void setMaxTopResults(String s) { this.maxRecords = toInt(s, this.maxRecords); }

    public void setMaxLiveResults(String s) { this.activeRecordLimit = toInt(s, this.activeRecordLimit); }

    public void setMaxSearchResults(String s) { this.maxResults = toInt(s, this.maxResults); }

    public void setMinTrackingDelay(String s) { this.minDelay = toInt(s, this.minDelay); }

    public void setMaxTrackingDelay(String s) { this.maxDelay = toInt(s, this.maxDelay); }

    /**
     * Unlike the int setters, unrecognised text here clears an earlier true value instead of
     * keeping it.
     */
    public void setValidateResults(String s) { this.validateResults = isTruthy(s); }

    public void setUpdateTracking(String s) { this.trackingEnabled = isTruthy(s); }

    public void setUpdateRaceTime(String s) { this.resetStart = isTruthy(s); }

    public void setEnablePreResults(String s) { this.searchBibBeforeStart = isTruthy(s); }

    public void setEnableProfileId(String s) { this.enableProfileId = isTruthy(s); }

    public void setEnableWcSearch(String s) { this.containsSearch = isTruthy(s); }

    public void setEnableLiveWcSearch(String s) { this.containsSearchTyped = isTruthy(s); }

    public void setEnableAutoSearch(String s) { this.available = isTruthy(s); }

    public void setEnableLiveAutoSearch(String s) { this.availableForAll = isTruthy(s); }

    public void setMinAutoSearchChars(String s) { this.minAutoSearchChars = toInt(s, this.minAutoSearchChars); }

    public static final Parcelable.Creator<Organizer> CREATOR = new Parcelable.Creator<Organizer>() {
        public Organizer createFromParcel(Parcel parcel) {
            Organizer obj = new Organizer();
            // These sizes must equal the lengths of the two array literals in writeToParcel; the
            // Android Parcel array readers throw when the lengths differ.
            int[] ints = new int[17];
            boolean[] flags = new boolean[11];
            // The reads follow the write order: the ints, then the flags.
            parcel.readIntArray(ints);
            parcel.readBooleanArray(flags);
            // Each index matches the position of its field in writeToParcel's int array, so the
            // two lists must change together.
            obj.version = ints[0];
            obj.resultsCacheKey = ints[1];
            obj.favoritesEventId = ints[2];
            obj.intervalMillis = ints[3];
            obj.liveSeconds = ints[4];
            obj.recordedSeconds = ints[5];
            obj.liveInterval = ints[6];
            obj.replayInterval = ints[7];
            obj.mapReloadDelay = ints[8];
            obj.mapFastReloadDelay = ints[9];
            obj.defaultRecords = ints[10];
            obj.maxRecords = ints[11];
            obj.activeRecordLimit = ints[12];
            obj.maxResults = ints[13];
            obj.minDelay = ints[14];
            obj.maxDelay = ints[15];
            obj.minAutoSearchChars = ints[16];
            // The same positional pairing applies to the booleans.
            obj.preferRecorded = flags[0];
            obj.validateResults = flags[1];
            obj.trackingEnabled = flags[2];
            obj.resetStart = flags[3];
            obj.slowdownWarning = flags[4];
            obj.searchBibBeforeStart = flags[5];
            obj.enableProfileId = flags[6];
            obj.containsSearch = flags[7];
            obj.containsSearchTyped = flags[8];
            obj.available = flags[9];
            obj.availableForAll = flags[10];
            return obj;
        }

        public Organizer[] newArray(int size) {
            return new Organizer[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The order here defines the indices used in createFromParcel. New fields go at the end of
        // both lists, and the array sizes there must grow to match.
        parcel.writeIntArray(new int[] { version, resultsCacheKey, favoritesEventId, intervalMillis, liveSeconds,
                recordedSeconds, liveInterval, replayInterval, mapReloadDelay, mapFastReloadDelay, defaultRecords,
                maxRecords, activeRecordLimit, maxResults, minDelay, maxDelay, minAutoSearchChars });
        parcel.writeBooleanArray(new boolean[] { preferRecorded, validateResults, trackingEnabled, resetStart,
                slowdownWarning, searchBibBeforeStart, enableProfileId, containsSearch, containsSearchTyped,
                available, availableForAll });
    }
}
