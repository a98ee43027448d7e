package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services Maps' Marker (needs Google Play services, not on this
 * machine): a marker kept in its map's marker list until removed. At most one marker of a map
 * shows its info window, and only a marker with a title has one.
 */
public final class Marker {
    private final List<Marker> layer;
    private LatLng position;
    private final String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which passes the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> layer) {
        if (options.position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.layer = layer;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        layer.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Reports only the flag that these methods set; nothing here closes the window when the map is
     * tapped, as the real map does.
     */
    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (!layer.contains(this) || title == null) return;
        for (Marker other : layer) other.infoWindowShown = false;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        layer.remove(this);
    }
}
