package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the Google Play services Maps stand-in: what MapFragment and SupportMapFragment share.
 * Holds the fragment's map view and hands the GoogleMap stand-in to each getMapAsync callback on
 * the main thread once the view exists.
 */
final class MapReady {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapSurface surface;

    /** The fragment's view; callbacks that waited for it are answered. */
    View view(Context context) {
        if (surface == null) surface = new MapSurface(context);
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
        return surface;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("getMapAsync must be called on the main thread.");
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (surface != null) deliver(callback);
        else pending.add(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = surface.map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
