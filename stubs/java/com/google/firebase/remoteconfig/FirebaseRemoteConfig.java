package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served, and the Firebase clients
 * need Google Play services, which is not on this machine). The app's defaults are overridden by
 * the values "fetched" from this machine's settings: the properties file remote-config.properties
 * on the class path (written by the local server set-up). As with the real client, activated
 * values are in force from start-up; fetchAndActivate reads the file again once the minimum fetch
 * interval has passed. Values are typed on reading, as the real client does.
 */
public final class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final String SOURCE = "/remote-config.properties";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated;
    private long lastFetch;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
        try {
            activated = fetch();
        } catch (IOException e) {
            activated = new HashMap<>();
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    private Map<String, String> fetch() throws IOException {
        Map<String, String> values = new HashMap<>();
        InputStream in = FirebaseRemoteConfig.class.getResourceAsStream(SOURCE);
        if (in != null) {
            try {
                Properties properties = new Properties();
                properties.load(in);
                for (String key : properties.stringPropertyNames()) values.put(key, properties.getProperty(key));
            } finally {
                in.close();
            }
        }
        lastFetch = System.currentTimeMillis();
        return values;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        return Task.forResult(null);
    }

    /** Completes with true when the fetched values differ from those in force. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        if (System.currentTimeMillis() - lastFetch < settings.getMinimumFetchIntervalInSeconds() * 1000L) {
            task.setResult(false);
            return task;
        }
        try {
            Map<String, String> fetched = fetch();
            boolean changed = !fetched.equals(activated);
            activated = fetched;
            task.setResult(changed);
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }

    private String value(String key) {
        String value = activated.get(key);
        return value != null ? value : defaults.get(key);
    }

    public synchronized String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = value(key);
        // A set value that is not a true word gives false even when the default is true; the real
        // client falls back to the default unless the value is one of its false words.
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    public synchronized long getLong(String key) {
        for (String value : new String[]{activated.get(key), defaults.get(key)}) {
            if (value == null) continue;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // the next source decides
            }
        }
        return 0L;
    }
}
