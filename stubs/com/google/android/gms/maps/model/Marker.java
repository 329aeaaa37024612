// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker: position, tag and
// icon are kept in memory.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private Object tag;

    /** Made by GoogleMap.addMarker from the options. */
    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        // The icon is only stored here; the SDK redraws the marker with it.
        icon = iconDescriptor;
    }
}
