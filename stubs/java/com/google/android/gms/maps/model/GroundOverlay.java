package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services Maps' GroundOverlay (needs Google Play services, not on this
 * machine): an overlay kept in its map's overlay list.
 */
public final class GroundOverlay {
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;

    /** Made by GoogleMap.addGroundOverlay, which passes the map's overlay list. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> layer) {
        if (options.image == null) throw new IllegalArgumentException("Options doesn't specify an image");
        if (options.bounds == null) throw new IllegalArgumentException("Options doesn't specify a position");
        // Has no remove or setters, unlike the real GroundOverlay.
        this.image = options.image;
        this.bounds = options.bounds;
        layer.add(this);
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }
}
