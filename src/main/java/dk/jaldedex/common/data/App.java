/*
 * Holds process-wide state in static fields that onCreate fills: the instance, a device id kept in
 * the default preferences, and the app config parsed from XML. Other code reads this state through
 * static getters that use the stored instance, so none of them may be called before onCreate has
 * run. Event data is parsed lazily on the first request and then cached. The active event id lives
 * in preferences, and getActiveEventEntry matches it against the config's events.
 */
package dk.jaldedex.common.data;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import app.feed.AppConfig;
import app.feed.ConfigEvent;
import app.feed.ConfigXmlHandler;
import app.feed.Event;
import app.feed.EventData;
import app.feed.EventXmlHandler;
import dk.jaldedex.common.R;

/**
 * Application wide state: the application context and preferences, the app config (Config XML),
 * the active event, the events being shown and the resource lookups the screens share.
 */
public class App extends Application {

    /**
     * Set first in onCreate; every static helper that touches resources or preferences goes
     * through it.
     */
    private static App instance;
    private static String appName;
    private static String appCode;
    private static AppConfig settings;
    private static EventData eventData;
    /**
     * Current filter; 0 means no filter, which onCreate and clearFilters both restore.
     */
    private static int filterId;

    /** Race start (the config's Date). */
    public Date startTimeDate;

    /** Race distance in metres, set by the app at start-up. */
    public static int routeLength;

    public static Event currentEvent;
    public static Event selectedEvent;
    public static Event selectedMap;
    public static EventData currentEvents;
    public static Location lastLocation;

    /** Ids sent with push subscriptions. */
    public static String deviceId;
    public static String pushToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getPreferences, which reads instance.
        instance = this;

        SharedPreferences preferences = getPreferences();
        deviceId = preferences.getString("dk.jaldedex.device_id", null);
        // The id is made once and stored, so the same id is sent on every later launch until the
        // app's data is cleared.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("dk.jaldedex.device_id", deviceId).apply();
        }

        // loadConfig never returns null, so settings.date and settings.events can be read here
        // without a check.
        settings = loadConfig();
        startTimeDate = settings.date;
        // Nothing is chosen or loaded yet at start (also when the host starts the app again in one process).
        eventData = null;
        currentEvent = selectedEvent = selectedMap = null;
        currentEvents = null;
        lastLocation = null;
        filterId = 0;
    }

    /**
     * The downloaded Config XML in the data path, else the bundled copy. Never null: a config that
     * cannot be read gives an empty one.
     */
    private AppConfig loadConfig() {
        // The parsed config is read back from this static field after parsing, so it is cleared
        // first; otherwise a config left from an earlier parse could be returned when this one
        // fails.
        ConfigXmlHandler.currentConfig = null;
        try {
            XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            reader.setContentHandler(new ConfigXmlHandler());
            InputStream input = AppConfig.openFile(this, "config.xml");
            // A null stream means there is no downloaded copy, and the bundled raw resource is
            // used instead.
            if (input == null) {
                input = getResources().openRawResource(R.raw.config);
            }
            // The stream is closed even when parsing throws.
            try {
                reader.parse(new InputSource(input));
            } finally {
                input.close();
            }
        } catch (Exception ex) {
            // Any failure, from making the parser to a malformed file, drops a half-filled result
            // so the empty config below is used.
            ConfigXmlHandler.currentConfig = null;
        }
        return ConfigXmlHandler.currentConfig != null ? ConfigXmlHandler.currentConfig : new AppConfig();
    }

    public static App getInstance() {
        return instance;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setAppCode(String code) {
        appCode = code;
    }

    public static void setEventDistance(int metres) {
        routeLength = metres;
    }

    public static SharedPreferences getPreferences() {
        // Needs onCreate to have set instance.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /** Active event (profile) id; 0 when none is chosen. */
    public static int getActiveEventId() {
        return getPreferences().getInt("dk.jaldedex.active_event", 0);
    }

    public static void setActiveEventId(int id) {
        getPreferences().edit().putInt("dk.jaldedex.active_event", id).apply();
    }

    public static void setCurrentImageUrl(String url) {
        getPreferences().edit().putString("dk.jaldedex.default_image_url", url).apply();
    }

    public static void setLoginToken(String token) {
        getPreferences().edit().putString("dk.jaldedex.login_token", token).apply();
    }

    public static AppConfig getSettings() {
        return settings;
    }

    /** The config's event entry of the active event, or null. */
    public static ConfigEvent getActiveEventEntry() {
        // Linear search in which the first config entry with this id wins; with no entry of that
        // id the result is null.
        int id = getActiveEventId();
        for (ConfigEvent event : settings.events) {
            if (event.id == id) {
                return event;
            }
        }
        return null;
    }

    /**
     * All events: the downloaded event_data.xml, else the bundled copy, parsed once. Null when
     * neither can be read.
     */
    public static synchronized EventData getEventData() {
        // Parsed only on the first call, and the synchronized method keeps two threads from
        // parsing at once; after a failure eventData stays null, so the next call tries again.
        if (eventData == null) {
            try {
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                EventXmlHandler handler = new EventXmlHandler();
                reader.setContentHandler(handler);
                InputStream input = AppConfig.openFile(instance, "event_data.xml");
                if (input == null) {
                    input = instance.getResources().openRawResource(R.raw.event_data);
                }
                try {
                    reader.parse(new InputSource(input));
                } finally {
                    input.close();
                }
                // Stored only after a full parse.
                eventData = handler.eventData;
            } catch (Exception ex) {
                eventData = null;
            }
        }
        return eventData;
    }

    public static int getFilterId() {
        return filterId;
    }

    public static void clearFilters() {
        filterId = 0;
    }

    public static String getResourceString(int resId) {
        return instance.getString(resId);
    }

    public static boolean getBoolean(int resId) {
        return instance.getResources().getBoolean(resId);
    }

    /** Language code of the content (da / en). */
    public static String getLanguage() {
        return getResourceString(R.string.title_lang_code);
    }

    public static Locale getLocale() {
        // Built from the language code alone, with no country.
        return new Locale(getLanguage());
    }

    /** Drawable id by resource name, 0 when there is none. */
    public static int getDrawableId(String name) {
        return instance.getResources().getIdentifier(name, "drawable", instance.getPackageName());
    }

    public static int parseValue(String text) {
        // Throws NumberFormatException for text that is not a whole number, such as "" or "1.5".
        return Integer.parseInt(text);
    }

    /** Folder of the downloaded config and data files. */
    public static String getDataPath() {
        return new File(instance.getFilesDir(), "data").getAbsolutePath();
    }

    /** Folder name of the image file cache. */
    public static String getCacheName() {
        return "images";
    }

    public static void deleteDirectory(File dir) {
        // listFiles gives null when dir is not a directory or cannot be read; then only dir itself
        // is deleted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // Runs after the contents are gone, because File.delete does not remove a directory that
        // still has entries; a failed delete is ignored.
        dir.delete();
    }
}
