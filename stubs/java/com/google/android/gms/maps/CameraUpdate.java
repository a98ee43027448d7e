package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Play services Maps' CameraUpdate (needs Google Play services, not on this
 * machine): a camera move, worked out against the map's current camera and size when applied.
 * Made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
