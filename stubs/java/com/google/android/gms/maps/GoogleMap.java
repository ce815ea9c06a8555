// Stand-in for Google Play services maps' GoogleMap (the Play services host app is not available here).
// It keeps the camera, markers and lines, draws them into its SupportMapFragment's view and calls
// back its listeners on the main thread (camera idle after each move, marker and map taps).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner, Polyline.Owner {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final View view;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private boolean idlePending;
    private final Runnable idle = () -> {
        idlePending = false;
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    };

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        if (options != null) {
            mapType = options.mapType;
            uiSettings.setZoomControlsEnabled(options.zoomControlsEnabled);
            if (options.camera != null)
                camera = clamp(options.camera);
        }
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMapType(int type) { mapType = type; view.invalidate(); }

    public int getMapType() { return mapType; }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) { // not laid out yet: the screen size
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, w, h, density);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }

    /** The map is drawn as soon as it is made, so the callback comes on the next main-loop turn. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            handler.post(callback::onMapLoaded);
    }

    public void moveCamera(CameraUpdate update) {
        camera = clamp(update.change.apply(camera));
        view.invalidate();
        if (!idlePending) {
            idlePending = true;
            handler.post(idle);
        }
    }

    /** The stand-in does not animate: the camera is moved at once, then idle is reported. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            handler.post(callback::onFinish);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    @Override
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    @Override
    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
        view.invalidate();
    }

    /** Markers now on the map, oldest first (what the map view draws). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** A tap on the map view: the marker under it gets the click, else the map does. */
    void onTap(int x, int y, Marker hit) {
        if (hit != null) {
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(hit);
            if (!consumed)
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
        } else if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    /** A drag on the map view by (dx, dy) pixels moves the camera target along. */
    void onDrag(float dx, float dy) {
        Projection p = getProjection();
        android.graphics.Point c = p.toScreenLocation(camera.target);
        LatLng target = p.fromScreenLocation(new android.graphics.Point(Math.round(c.x - dx), Math.round(c.y - dy)));
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
        view.invalidate();
    }

    void onDragEnd() {
        moveCamera(CameraUpdateFactory.newCameraPosition(camera));
    }

    private static CameraPosition clamp(CameraPosition c) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom));
        return zoom == c.zoom ? c : new CameraPosition(c.target, zoom, c.tilt, c.bearing);
    }
}
