package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' PatternItem (needs Google Play services, not on this
 * machine): one stroke pattern element, a length in pixels.
 */
public class PatternItem {
    public final float length;

    PatternItem(float length) {
        if (length < 0) throw new IllegalArgumentException("Invalid pattern length: " + length);
        this.length = length;
    }
}
