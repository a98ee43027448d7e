package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' GoogleMap (the renderer needs Google Play services,
 * which is not on this machine). It keeps what is put on the map (markers, lines, circles,
 * overlays, style), the camera and the listeners; the map view it belongs to (MapSurface) tells it
 * its size, and a tap on that view hits the marker drawn there. The get...s() list readers are not
 * in the real API: they let a screen's result be read back.
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float density;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0, 0);
    private MapStyleOptions mapStyle;
    private int width;
    private int height;
    private boolean loaded;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnPolylineClickListener polylineClickListener;
    Runnable onChange;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    GoogleMap(float density) {
        this.density = density;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
        polylines.clear();
        circles.clear();
        groundOverlays.clear();
        changed();
    }

    public Marker addMarker(MarkerOptions options) {
        changed();
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        changed();
        return new Polyline(options, polylines);
    }

    public Circle addCircle(CircleOptions options) {
        changed();
        return new Circle(options, circles);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        changed();
        return new GroundOverlay(options, groundOverlays);
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    /** Applies a JSON style array; false (style unchanged) when the text is not one. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.json);
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, width, height, density);
        changed();
    }

    /** Ends where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Called once, when the map has been laid out (at once, posted, if it already has been). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) postMapLoaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // Stored only: nothing here calls it, while the real map calls it when its my-location
        // button is tapped.
        myLocationButtonClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        // Stored only and never called, while the real map calls it on a tap of the my-location
        // dot.
        myLocationClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        // Stored only and never called: taps reach markers alone, while the real map also reports
        // taps on clickable polylines.
        polylineClickListener = listener;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<>(groundOverlays);
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** From the map view: its size in pixels; the first non-empty size means the map has loaded. */
    void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        if (!loaded && width > 0 && height > 0) {
            loaded = true;
            if (mapLoadedCallback != null) postMapLoaded();
        }
    }

    private void postMapLoaded() {
        handler.post(() -> {
            OnMapLoadedCallback callback = mapLoadedCallback;
            if (callback != null) {
                mapLoadedCallback = null;
                callback.onMapLoaded();
            }
        });
    }

    /**
     * From the map view: a tap at (x, y) pixels. The marker drawn nearest within 24 dp of it is
     * clicked; unless the listener consumes the click, its info window opens and the camera
     * centres on it. Returns whether a marker was hit.
     */
    boolean onTap(float x, float y) {
        Marker hit = null;
        // Hits by distance to the marker's position rather than by its drawn icon's bounds as in
        // the real map; on equal distance the later marker wins.
        double best = 24 * density;
        for (Marker marker : markers) {
            double[] p = toScreen(marker.getPosition());
            double d = Math.hypot(p[0] - x, p[1] - y);
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit == null) return false;
        if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
            hit.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
        }
        return true;
    }

    /** Screen pixels of a point for the current camera (web Mercator, rotated by the bearing). */
    double[] toScreen(LatLng point) {
        // Tilt is ignored, so points are laid flat where the real map draws a perspective view.
        double scale = 256 * Math.pow(2, camera.zoom) * density;
        double dx = (point.longitude - camera.target.longitude) / 360.0 * scale;
        double dy = -(CameraUpdateFactory.mercatorY(point.latitude) - CameraUpdateFactory.mercatorY(camera.target.latitude)) / (2 * Math.PI) * scale;
        double angle = Math.toRadians(-camera.bearing);
        return new double[]{width / 2.0 + dx * Math.cos(angle) - dy * Math.sin(angle),
                height / 2.0 + dx * Math.sin(angle) + dy * Math.cos(angle)};
    }
}
