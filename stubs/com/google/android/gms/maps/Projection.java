// Stand-in for the Google Maps SDK's com.google.android.gms.maps.Projection: maps between
// positions and screen pixels of the map view for the camera it was taken from (the visible
// bounds spread linearly over the view, padding pixels in from each edge).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {
    private final LatLngBounds bounds;
    private final int padding;
    private final int width;
    private final int height;

    Projection(LatLngBounds bounds, int padding, int width, int height) {
        this.bounds = bounds;
        this.padding = padding;
        this.width = width;
        this.height = height;
    }

    private double innerWidth() {
        return Math.max(1, width - 2 * padding);
    }

    private double innerHeight() {
        return Math.max(1, height - 2 * padding);
    }

    private double lngSpan() {
        double span = bounds.northeast.longitude - bounds.southwest.longitude;
        return span < 0 ? span + 360 : span;
    }

    public Point toScreenLocation(LatLng location) {
        double lngOffset = location.longitude - bounds.southwest.longitude;
        if (lngOffset < 0 && bounds.northeast.longitude < bounds.southwest.longitude) lngOffset += 360;
        double x = padding + lngOffset / lngSpan() * innerWidth();
        // Latitude maps linearly to y here, while the SDK's Web Mercator projection stretches
        // latitudes toward the poles, so away from the bounds' middle its pixels differ from
        // these.
        double y = padding + (bounds.northeast.latitude - location.latitude)
                / (bounds.northeast.latitude - bounds.southwest.latitude) * innerHeight();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = bounds.southwest.longitude + (point.x - padding) / innerWidth() * lngSpan();
        double lat = bounds.northeast.latitude - (point.y - padding) / innerHeight()
                * (bounds.northeast.latitude - bounds.southwest.latitude);
        return new LatLng(lat, lng);
    }
}
