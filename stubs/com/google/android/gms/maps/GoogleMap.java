// Stand-in for the Google Maps SDK's com.google.android.gms.maps.GoogleMap (the real map draws
// through Google Play services, which no machine here has). It keeps its markers and its camera in
// memory and draws nothing. A camera move tells the move-started listener (reason: developer
// animation) and then the idle listener, both posted to the main thread as the real map does.
// Touches on the map view act as on the real map: a drag pans the camera (move started with reason
// gesture, idle on release) and a tap on a marker goes to the marker click listener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private LatLngBounds cameraBounds;
    private int cameraPadding;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    /** Made by SupportMapFragment for its view. */
    GoogleMap(View mapView) {
        this.mapView = mapView;
        mapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return onMapTouch(event);
            }
        });
    }

    private boolean onMapTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    if (cameraMoveStartedListener != null) {
                        cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }
                if (dragging && cameraBounds != null) {
                    // The camera follows the finger: the point under the last touch moves to the new one.
                    Projection projection = getProjection();
                    LatLng from = projection.fromScreenLocation(new Point((int) lastX, (int) lastY));
                    LatLng to = projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
                    double dLat = from.latitude - to.latitude, dLng = from.longitude - to.longitude;
                    cameraBounds = new LatLngBounds(
                            new LatLng(cameraBounds.southwest.latitude + dLat, cameraBounds.southwest.longitude + dLng),
                            new LatLng(cameraBounds.northeast.latitude + dLat, cameraBounds.northeast.longitude + dLng));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
                } else {
                    Marker marker = markerAt(event.getX(), event.getY());
                    // The listener's return value is ignored. When a listener returns false, the
                    // real map centres the camera on the marker and opens its info window; here
                    // nothing follows.
                    if (marker != null && markerClickListener != null) markerClickListener.onMarkerClick(marker);
                }
                return true;
            // There is no pinch zoom or rotation here, while the real map zooms and rotates with
            // two fingers.
            default:
                return false;
        }
    }

    /** The topmost marker within 24dp of the point, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        float radius = 24 * mapView.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point p = projection.toScreenLocation(markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= radius) return markers.get(i);
        }
        return null;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Needs a location permission, as the real map does; without one it throws SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && mapView.getContext().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != 0
                && mapView.getContext().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Moves at once: the stand-in has no frames to animate through. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * Applies any update even before the map view has a size, whereas the real map throws
     * IllegalStateException for a bounds update on a map of zero size.
     */
    private void applyCamera(final CameraUpdate update) {
        cameraBounds = update.bounds;
        cameraPadding = update.padding;
        handler.post(new Runnable() {
            public void run() {
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(
                            OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** The projection of the current camera over the map view's size (the screen's before layout). */
    public Projection getProjection() {
        int width = mapView.getWidth() > 0 ? mapView.getWidth()
                : mapView.getResources().getDisplayMetrics().widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight()
                : mapView.getResources().getDisplayMetrics().heightPixels;
        LatLngBounds bounds = cameraBounds != null ? cameraBounds
                : new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 179.999));
        return new Projection(bounds, cameraPadding, width, height);
    }
}
