package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services Maps' BitmapDescriptor (needs Google Play services, not on
 * this machine): the image of a marker or overlay, as a drawable id, a bitmap or a file name in
 * the app's files directory. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    /**
     * Public fields here; the real class exposes none.
     */
    public final int resourceId;
    public final Bitmap bitmap;
    public final String fileName;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String fileName) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.fileName = fileName;
    }
}
