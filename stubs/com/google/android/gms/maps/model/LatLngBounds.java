// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.LatLngBounds.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Skips the SDK's check, which throws when the southwest latitude exceeds the northeast
        // one.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** The middle of the bounds (longitude taken across the antimeridian when the bounds span it). */
    public LatLng getCenter() {
        double east = northeast.longitude;
        if (east < southwest.longitude) east += 360.0;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0,
                (southwest.longitude + east) / 2.0);
    }
}
