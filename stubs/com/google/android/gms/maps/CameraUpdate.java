// Stand-in for the Google Maps SDK's com.google.android.gms.maps.CameraUpdate: the camera move
// CameraUpdateFactory describes, applied by GoogleMap.moveCamera/animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Holds only bounds and padding; the real class also describes zoom, target and scroll moves.
 */
public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
