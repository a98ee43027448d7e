package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Google Play services location stand-in (the fused provider is not on this machine):
 * registers Android LocationManager listeners for a caller's callback, one per provider the
 * request's accuracy uses (high accuracy: GPS and network; otherwise network, or GPS when that is
 * all there is), and removes them again.
 */
final class LocationUpdates {
    interface Sink {
        void onLocation(Location location);
    }

    private static final Map<Object, android.location.LocationListener> listeners = new HashMap<>();

    private LocationUpdates() {}

    static List<String> providers(LocationManager manager) {
        List<String> result = new ArrayList<>();
        List<String> all = manager.getAllProviders();
        if (all.contains(LocationManager.GPS_PROVIDER)) result.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER)) result.add(LocationManager.NETWORK_PROVIDER);
        return result;
    }

    static void start(Context context, LocationRequest request, Object key, Looper looper, final Sink sink) {
        stop(context, key);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = providers(manager);
        if (request.getPriority() != Priority.PRIORITY_HIGH_ACCURACY && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sink.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        for (String provider : providers) {
            // Only the request's minimum update interval and priority are used, with no minimum
            // distance; the real fused provider also honours the interval, update limits and other
            // request fields.
            manager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(), 0f, listener, looper);
        }
        listeners.put(key, listener);
    }

    static void stop(Context context, Object key) {
        android.location.LocationListener listener = listeners.remove(key);
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    }
}
