package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' MapStyleOptions (needs Google Play services, not on
 * this machine): a JSON style array, checked when the map applies it.
 */
public final class MapStyleOptions {
    public final String json;

    public MapStyleOptions(String json) {
        if (json == null) throw new NullPointerException("json must not be null");
        this.json = json;
    }
}
