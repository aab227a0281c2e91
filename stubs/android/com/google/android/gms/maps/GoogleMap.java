// Stand-in for com.google.android.gms.maps.GoogleMap (Play services Maps, which no registry serves).
// Keeps the markers, polylines and camera position it is given; its view (a MapView) only lists
// the marker titles. Listeners run on the main thread after the call, as with the real map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final float MAX_ZOOM = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private boolean myLocationEnabled;
    private boolean loaded;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        showTitles();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        showTitles();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once with no animation, exactly as moveCamera does.
        move(update);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This only stores the flag, while the real map draws the user's position and throws a
        // SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** The callback runs once, after the map has loaded. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            fireLoaded();
        }
    }

    /** Hands this map to the callback on the main thread, then counts the map as loaded. */
    void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
                loaded = true;
                fireLoaded();
            }
        });
    }

    private void fireLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    private void move(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        if (update.bounds != null) {
            zoom = zoomToFit(update.bounds, update.padding, zoom);
        }
        camera = CameraPosition.fromLatLngZoom(update.target, zoom);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
            }
        });
    }

    /** Largest zoom (256 dp world tile, Mercator) at which the bounds fit inside the padded view. */
    private float zoomToFit(LatLngBounds bounds, int padding, float zoom) {
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - 2 * padding) / density / 256;
        double height = (view.getHeight() - 2 * padding) / density / 256;
        // A view with no size keeps the current zoom, whereas the real map throws an
        // IllegalStateException for bounds before layout.
        if (width <= 0 || height <= 0) {
            return zoom;
        }
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double fit = Math.min(Math.log(width / lngFraction), Math.log(height / latFraction)) / Math.log(2);
        // The cap is a fixed 21 and there is no lower limit, whereas the real map's zoom limits
        // depend on the place and map type.
        return (float) Math.min(MAX_ZOOM, fit);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private void showTitles() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            if (marker.getTitle() != null) {
                text.append(marker.getTitle()).append('\n');
            }
        }
        view.setText(text);
    }
}
