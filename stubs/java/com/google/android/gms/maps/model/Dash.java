package com.google.android.gms.maps.model;

/** Stand-in for Google Play services Maps' Dash (not on this machine): a drawn stretch of a stroke. */
public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
