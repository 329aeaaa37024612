// Stand-in for the Google Maps SDK's com.google.android.gms.maps.OnMapReadyCallback (the real SDK
// needs Google Play services, which no machine here has).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
