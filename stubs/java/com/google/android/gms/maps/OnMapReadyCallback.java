package com.google.android.gms.maps;

/** Stand-in for Google Play services Maps' OnMapReadyCallback (Google Play services is not on this machine). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
