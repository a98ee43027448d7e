package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services Maps' BitmapDescriptorFactory (needs Google Play services,
 * not on this machine).
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /**
     * Works before Maps initialization, where the real factory throws; defaultMarker and fromAsset
     * are absent.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image must not be null");
        return new BitmapDescriptor(0, image, null);
    }

    /** A file of that name in the app's internal files directory. */
    public static BitmapDescriptor fromFile(String fileName) {
        if (fileName == null) throw new NullPointerException("fileName must not be null");
        return new BitmapDescriptor(0, null, fileName);
    }
}
