package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener (Google Play services is not on this machine). */
public interface OnFailureListener {
    void onFailure(Exception e);
}
