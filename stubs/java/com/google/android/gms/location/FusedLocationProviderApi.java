package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi (Google Play services is not on this
 * machine): location updates through a connected GoogleApiClient.
 */
public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
