package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' SupportMapFragment (the renderer needs Google Play
 * services, not on this machine): an androidx fragment whose view holds the GoogleMap stand-in,
 * handed to each getMapAsync callback on the main thread once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private MapSurface surface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (surface == null) surface = new MapSurface(inflater.getContext());
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
        return surface;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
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
