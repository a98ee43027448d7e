package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Play services Maps' Circle (needs Google Play services, not on this
 * machine): a circle kept in its map's circle list.
 */
public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int fillColor;

    /** Made by GoogleMap.addCircle, which passes the map's circle list. */
    public Circle(CircleOptions options, List<Circle> layer) {
        // Keeps no stroke and has no remove or setters, unlike the real Circle.
        if (options.center == null) throw new NullPointerException("center must not be null.");
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        layer.add(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }
}
