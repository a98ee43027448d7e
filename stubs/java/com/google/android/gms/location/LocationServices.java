package com.google.android.gms.location;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' LocationServices (the fused provider is not on this machine):
 * the clients, served from Android's LocationManager (see FusedLocationProviderClient).
 */
public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // Returns nothing in this stub, unlike Play services, where it returns a PendingResult;
        // updates come from LocationManager providers, not the fused provider.
        @Override
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            if (looper == null) throw new NullPointerException("invalid null looper");
            LocationUpdates.start(client.getContext(), request, listener, looper, listener::onLocationChanged);
            client.onDisconnect(() -> LocationUpdates.stop(client.getContext(), listener));
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            LocationUpdates.stop(client.getContext(), listener);
        }
    };

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
