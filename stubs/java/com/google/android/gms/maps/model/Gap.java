package com.google.android.gms.maps.model;

/** Stand-in for Google Play services Maps' Gap (not on this machine): a blank stretch of a stroke. */
public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
