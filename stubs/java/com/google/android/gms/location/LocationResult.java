package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' LocationResult (Google Play services is not on this machine): a batch of fixes, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(new ArrayList<>(locations));
    }

    /**
     * The library also offers getLastLocation(), which this class lacks.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
