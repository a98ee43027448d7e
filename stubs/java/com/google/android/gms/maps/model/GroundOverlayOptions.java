package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' GroundOverlayOptions (needs Google Play services, not
 * on this machine): an image laid over a box of the map.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        if (image == null) throw new NullPointerException("imageDescriptor must not be null");
        this.image = image;
        return this;
    }

    /**
     * Lacks position(LatLng, float), bearing and transparency setters.
     */
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }
}
