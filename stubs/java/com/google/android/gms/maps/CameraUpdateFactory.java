package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services Maps' CameraUpdateFactory (needs Google Play services, not on
 * this machine). Zoom follows the web Mercator scale of the real maps: the world is 256 dp wide
 * at zoom 0 and doubles with each level (2 to 21).
 */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {}

    /**
     * These work before any map exists in this stub, while the real factory throws until Maps is
     * initialized; the real factory's zoomIn, zoomTo and scrollBy moves are absent.
     */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h, density) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h, density) -> new CameraPosition(latLng, clamp(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((current, w, h, density) -> position);
    }

    /**
     * Fits the bounds into the map less the padding on each side, north up and untilted. Like the
     * real map, applying it before the map view has a size throws IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h, density) -> {
            if (w <= 0 || h <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            double north = mercatorY(bounds.northeast.latitude);
            double south = mercatorY(bounds.southwest.latitude);
            double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latFraction = (north - south) / (2 * Math.PI);
            double widthDp = Math.max(1, w - 2 * padding) / density;
            double heightDp = Math.max(1, h - 2 * padding) / density;
            double zoom = MAX_ZOOM;
            if (lngFraction > 0) zoom = Math.min(zoom, log2(widthDp / (256 * lngFraction)));
            if (latFraction > 0) zoom = Math.min(zoom, log2(heightDp / (256 * latFraction)));
            double centerLat = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
            double centerLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;
            return new CameraPosition(new LatLng(centerLat, centerLng), clamp((float) zoom), 0f, 0f);
        });
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
