/*
 * Wraps the shared Remote Config instance so that every read goes through config(). On first use,
 * config() installs the bundled defaults before any value is returned. Defaults come from two XML
 * resources parsed by loadDefaults, with the app's file merged over the common one. update() later
 * fetches server values and activates them on top. The typed getters read straight from the
 * instance, so a key that is set nowhere yields the library's default value.
 */
package util;

import android.content.res.XmlResourceParser;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import dk.jaldedex.common.R;
import dk.jaldedex.common.data.App;

/**
 * Remote settings (URLs, keys, limits) from Firebase Remote Config over the app's defaults in
 * res/xml. The defaults are in place from the first read, so screens may read settings while
 * they are constructed, before the main screen has set up Remote Config.
 */
public final class RemoteConfig {

    /**
     * Set once, under the class lock, in config(). It keeps the defaults from being parsed and
     * installed again on each read. Nothing resets it, so a defaults file is never read a second
     * time.
     */
    private static boolean defaultsLoaded;

    private RemoteConfig() {
    }

    /**
     * Synchronized so that two threads reading for the first time do not both parse the XML and
     * install the defaults.
     */
    private static synchronized FirebaseRemoteConfig config() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (!defaultsLoaded) {
            Map<String, Object> defaults = loadDefaults(R.xml.remote_config_defaults);
            // Merged after the common defaults, so an app key with the same name replaces the
            // common value.
            defaults.putAll(loadDefaults(R.xml.remote_config_app));
            config.setDefaultsAsync(defaults);
            defaultsLoaded = true;
        }
        return config;
    }

    /** The value, "" when unset. */
    public static String getString(String key) {
        return config().getString(key);
    }

    /** An API key. */
    public static String getSecret(String key) {
        return config().getString(key);
    }

    public static int getInt(String key) {
        // Remote Config keeps numbers as long. The cast keeps the low 32 bits, so a value beyond
        // int range wraps instead of failing.
        return (int) config().getLong(key);
    }

    /** True for 1, true, yes, on (any case). */
    public static boolean getBoolean(String key) {
        return config().getBoolean(key);
    }

    /** Fetches the remote values and puts them in force. */
    public static void update() {
        // Returns at once. The fetch runs in the background and its result is not observed here,
        // so new values reach only reads made after it completes.
        config().fetchAndActivate();
    }

    /**
     * Defaults in Remote Config's XML form:
     * {@code <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>}.
     */
    public static Map<String, Object> loadDefaults(int xmlRes) {
        Map<String, Object> defaults = new HashMap<>();
        // Reads a compiled XML resource through the App singleton, so App must exist before the
        // first setting is read.
        XmlResourceParser parser = App.getInstance().getResources().getXml(xmlRes);
        try {
            // tag names the element whose text is being read. It is cleared at every end tag so
            // that whitespace between elements is never taken as a key or value.
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    // A new entry clears the pair so that a key or value cannot carry over from
                    // the entry before.
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // An entry without a key is dropped, and one without a value gets "", so the
                    // map never holds null. A repeated key keeps its last value.
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            // Any parse or I/O failure becomes unchecked. A broken defaults file therefore fails
            // on the first read instead of quietly giving empty settings.
            throw new IllegalStateException("Bad remote config defaults " + xmlRes, e);
        } finally {
            // Closed in finally so the parser is released on success and on failure alike.
            parser.close();
        }
        return defaults;
    }
}
