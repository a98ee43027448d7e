package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links (the client needs Google Play services, which is not on
 * this machine). The link an app was opened with is the intent's data; without one the Task's
 * result is null, as for an intent that carries no dynamic link.
 */
public final class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Any data URI is taken as the link, unresolved; the real client resolves a dynamic link
        // to its deep link.
        Uri link = intent != null ? intent.getData() : null;
        return Task.forResult(link != null ? new PendingDynamicLinkData(link) : null);
    }
}
