package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient (the fused provider is a Google
 * Play services service, not on this machine). Fixes come from Android's LocationManager: updates
 * from its GPS and network providers, the last location as the newest fix either one knows.
 * Without location permission, like the real client, it throws SecurityException.
 */
public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) throw new NullPointerException("invalid null looper");
        LocationUpdates.start(context, request, callback, looper, location -> callback.onLocationResult(LocationResult.create(java.util.Collections.singletonList(location))));
        // The Task is already complete on return, whereas the library's Task completes only after
        // the request is registered.
        return Task.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationUpdates.stop(context, callback);
        return Task.forResult(null);
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : LocationUpdates.providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return Task.forResult(best);
    }
}
