/*
 * Wraps static calls to Firebase Analytics. Each logging method builds a Bundle of parameters,
 * passes ids, titles and search terms through sanitize, and hands the bundle to the shared
 * FirebaseAnalytics instance. logScreen also records the screen in currentScreen, and screenNames
 * maps a screen's simple class name to the name used in reports. isEnabled tests a feature bit
 * against a fixed mask.
 */
package app.util;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import dk.jaldedex.common.data.App;

/**
 * Analytics events, screen views and user properties, sent to Firebase Analytics.
 */
public final class Analytics {

    /** Feature bits of isEnabled: search events (32) and alert events (128). */
    private static final int ENABLED_FEATURES = 32 | 128;

    /** Made on first use of Analytics (after the app's start); the main screen sets it again at start-up. */
    public static FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(App.getInstance());

    /** The screen logged last. */
    public static String currentScreen;

    /** Screen name of each screen class (simple class name). */
    public static final Map<String, String> screenNames = new HashMap<>();

    static {
        // Several classes share one name, e.g. MainActivity and HomeActivity both report as Home;
        // a class not listed here has no entry, so its lookup returns null.
        screenNames.put("MainActivity", "Home");
        screenNames.put("HomeActivity", "Home");
        screenNames.put("ResultActivity", "Results");
        screenNames.put("ParticipantActivity", "Participant");
        screenNames.put("LiveTrackerActivity", "Live Tracker");
        screenNames.put("SearchParticipantActivity", "Participant Search");
        screenNames.put("SearchProfileActivity", "Profile Search");
        screenNames.put("SimpleProfileSelectActivity", "Profile Select");
        screenNames.put("SettingsActivity", "Settings");
        screenNames.put("MapsActivity", "Map");
        screenNames.put("MapBarActivity", "Map Select");
        screenNames.put("SearchMapActivity", "Map Search");
        screenNames.put("ResultsMapActivity", "Results Map");
        screenNames.put("RouteMapActivity", "Route Map");
        screenNames.put("CompassActivity", "Compass");
        screenNames.put("NewsActivity", "News");
        screenNames.put("InfoActivity", "Info");
        screenNames.put("InfoBarActivity", "Info");
        screenNames.put("ProgramActivity", "Program");
        screenNames.put("ProgramActivity2", "Calendar");
        screenNames.put("CalendarDetailActivity", "Calendar Detail");
        screenNames.put("CalendarDetailActivity2", "Event Detail");
        screenNames.put("PostListActivity", "Posts");
        screenNames.put("SocialActivity", "Social");
        screenNames.put("SocialActivityScreen", "Photos");
        screenNames.put("PhotoSetActivity", "Photo Set");
        screenNames.put("PhotoSetBrowserActivity", "Photo Browser");
        screenNames.put("ImageViewerActivity", "Image Viewer");
        screenNames.put("VideoActivity", "Videos");
        screenNames.put("VideoPlayerActivity", "Video Player");
        screenNames.put("MediaPlayerActivity", "Media Player");
        screenNames.put("WebViewActivity", "Browser");
        screenNames.put("VideoWebViewActivity", "Browser");
        screenNames.put("ImageShareActivity", "Photo Share");
        screenNames.put("PaceActivity", "Pace");
        screenNames.put("PaceSplitActivity", "Pace Splits");
        screenNames.put("EventListActivity", "Events");
        screenNames.put("EventListActivity2", "Events");
        screenNames.put("EventsPagerActivity", "Events");
        screenNames.put("EventSearchActivity", "Event Search");
        screenNames.put("EventSelectActivity", "Event Select");
        screenNames.put("EventHubActivity", "Event");
        screenNames.put("MyWorkoutsActivity", "Workouts");
        screenNames.put("ResultsListActivity", "My Results");
        screenNames.put("OffersActivity", "Offers");
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private Analytics() {
    }

    /** One event: e.g. ("pace_edit", "pace_edit_time", "Time"). */
    public static void logEvent(String event, String itemId, String title) {
        Bundle bundle = new Bundle();
        // Going through sanitize, a null id or title is sent as an empty string rather than left
        // out.
        bundle.putString("item_id", sanitize(itemId));
        bundle.putString("item_name", sanitize(title));
        firebaseAnalytics.logEvent(event, bundle);
    }

    /** A media event with the seconds played: e.g. ("media_player", "media_paused", 12.5f, id, title). */
    public static void logEvent(String event, String action, float seconds, String itemId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // The float seconds are widened to a double; e.g. 12.5f is sent as 12.5.
        bundle.putDouble("duration", seconds);
        bundle.putString("item_id", sanitize(itemId));
        bundle.putString("item_name", sanitize(title));
        firebaseAnalytics.logEvent(event, bundle);
    }

    /** The same event on the secondary stream (marked as such). */
    public static void logEventSecondary(String event, String itemId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", sanitize(itemId));
        bundle.putString("item_name", sanitize(title));
        // The secondary stream differs from logEvent only by this extra stream parameter; the
        // event name stays the same.
        bundle.putString("stream", "secondary");
        firebaseAnalytics.logEvent(event, bundle);
    }

    /** A screen view; the last three may be null (content type, page id and title of a page). */
    public static void logScreen(String screen, String screenClass, String contentType, String itemId, String title) {
        // currentScreen is updated on every call, even when screen is null.
        currentScreen = screen;
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screen);
        bundle.putString("screen_class", screenClass);
        // Null optional values are left out of the bundle, unlike logEvent, which sends an empty
        // string; id and title are sanitized only when present.
        if (contentType != null) bundle.putString("content_type", contentType);
        if (itemId != null) bundle.putString("item_id", sanitize(itemId));
        if (title != null) bundle.putString("item_name", sanitize(title));
        // Screen views go out as an ordinary event named screen_view, carrying screen_name and
        // screen_class.
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public static void logSearch(String event, String term) {
        Bundle bundle = new Bundle();
        // The term is trimmed and cut to 100 characters, and the event name is the caller's.
        bundle.putString("search_term", sanitize(term));
        firebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Tests the bits of feature against the mask: 32 or 128 gives true, 64 gives false, 33 gives
     * true because bit 32 is set, and 0 always gives false.
     */
    public static boolean isEnabled(int feature) {
        return (ENABLED_FEATURES & feature) != 0;
    }

    /** Value first, then the property name. */
    public static void setUserProperty(String value, String name) {
        // The pair is also written to the debug log before it is sent.
        Log.d("FIRAnalytics", "User property " + name + " = " + value);
        // The argument order swaps here, because Firebase takes the name first and the value
        // second.
        firebaseAnalytics.setUserProperty(name, value);
    }

    /** Parameter text as analytics takes it: trimmed, at most 100 characters, "" for null. */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String value = text.trim();
        // Trimming comes first, so leading spaces do not count toward the limit; e.g. a
        // 130-character title keeps only its characters 0 to 99.
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
}
