/*
 * Success listener for a last-location request: it forwards a non-null fix to the screen's
 * onLocationChanged, the same method that handles live updates.
 */
package common;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import app.screens.FusedLocationActivity;

/**
 * Hands the last known fix to the location screen that asked for it; no fix (null) is ignored.
 */
public final class LastLocationListener implements OnSuccessListener<Location> {
    public final FusedLocationActivity host;

    public LastLocationListener(FusedLocationActivity host) {
        this.host = host;
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            host.onLocationChanged(location);
        }
    }
}
