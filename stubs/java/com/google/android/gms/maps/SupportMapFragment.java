package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for Google Play services Maps' SupportMapFragment (the renderer needs Google Play
 * services, not on this machine): an androidx fragment whose view holds the GoogleMap stand-in,
 * handed to each getMapAsync callback on the main thread once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private final MapReady ready = new MapReady();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ready.view(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        ready.getMapAsync(callback);
    }
}
