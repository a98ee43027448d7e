package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationCallback (Google Play services is not on this machine). */
public abstract class LocationCallback {
    /**
     * The library's callback also has onLocationAvailability, which is missing here.
     */
    public void onLocationResult(LocationResult result) {}
}
