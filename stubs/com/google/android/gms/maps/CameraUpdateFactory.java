// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only newLatLngBounds exists here; the real factory also offers newLatLng, zoomTo and others.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** A move that shows the bounds inside the map view, padding pixels from each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
