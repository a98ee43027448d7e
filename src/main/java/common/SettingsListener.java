package common;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import app.screens.LocationActivity2;

/**
 * Hands the last known fix to the location screen that asked for it; no fix (null) is ignored.
 */
public final class SettingsListener implements OnSuccessListener<Location> {
    public final LocationActivity2 host;

    public SettingsListener(LocationActivity2 host) {
        this.host = host;
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            host.onLocationChanged(location);
        }
    }
}
