package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Google Play services' location LocationListener (Google Play services is not on this machine). */
public interface LocationListener {
    void onLocationChanged(Location location);
}
