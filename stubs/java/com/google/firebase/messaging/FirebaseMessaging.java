package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging (the client needs Google Play services, which is not on
 * this machine). Topic subscriptions are kept here; the returned Task completes at once.
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Any topic succeeds at once, unchecked; the real client validates the name and subscribes
        // over the network.
        topics.add(topic);
        return Task.forResult(null);
    }
}
