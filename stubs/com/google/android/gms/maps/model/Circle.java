// Stand-in for Google Play services' maps Circle (host app on the phone): a circle drawn on a
// GoogleMap, read back through its getters.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    public Circle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("a circle needs a center");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius is negative");
        }
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
