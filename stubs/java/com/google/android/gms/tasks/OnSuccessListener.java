package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnSuccessListener (Google Play services is not on this machine). */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
