package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (the client needs Google Play services, which is not on this
 * machine). It keeps what the app logs, in order, and the user properties it sets, and writes
 * each event to the log (tag FIRAnalytics) instead of sending it.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Logged events: name and parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Any event name is stored here, whereas the real client drops events with invalid names,
        // such as ones over 40 characters or with a reserved prefix.
        events.add(new java.util.AbstractMap.SimpleImmutableEntry<>(name, params == null ? new Bundle() : new Bundle(params)));
        Log.d("FIRAnalytics", "Logging event: " + name + ", " + params);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name); else userProperties.put(name, value);
    }
}
