/*
 * An osmdroid map screen that, after the user's camera moves settle, snaps the zoom to a few fixed
 * levels and then loads points for the visible area through GeoManager. A GeoManager callback
 * hands it the MapView and shows or hides the loader view around each load, switching to the UI
 * thread because loads run on a background thread. The map and loader fields are read by that
 * callback at call time, so they only need to be set before the first load starts. Lifecycle calls
 * are passed on to the MapView.
 */
package com.ixmeno.wifi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixmeno.wifi.ad.AdManagerWithAppLovinMediation;
import com.ixmeno.wifi.ad.gdpr.GDPRIniter;
import com.ixmeno.wifi.map.Buratino;
import com.ixmeno.wifi.map.GeoManager;
import com.ixmeno.wifil.databinding.ActivityMapsBinding;

import java.util.ArrayList;
import java.util.Arrays;

import org.metalev.multitouch.controller.MultiTouchController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MapsActivity extends FragmentActivity {

    private GeoManager mGeoManager;
    private static final String TAG = "MapActivity";

    private ActivityMapsBinding _activityMapsBinding;

    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;

    private MapView mMap = null;
    private View loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The ad manager is handed to the GDPR helper, which is initialized before its consent
        // check runs.
        AdManagerWithAppLovinMediation adManagerWithAppLovinMediation = new AdManagerWithAppLovinMediation(this);
        GDPRIniter gdprIniter = new GDPRIniter(this, adManagerWithAppLovinMediation);

        gdprIniter.initialize();
        gdprIniter.checkAndShowGDPR();

        Context ctx  = getApplicationContext();
        // osmdroid settings are loaded from default preferences before the layout containing the
        // MapView is inflated.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        _activityMapsBinding = ActivityMapsBinding.inflate(getLayoutInflater());
        // The callbacks read mMap and loader when they run rather than capturing them now, since
        // both are still null here and are assigned below.
        mGeoManager = new GeoManager(ctx, new GeoManager.OnMapGetCallback() {
            @Override
            public MapView onMapGet() {
                return mMap;
            }

            @Override
            public void onStartLoading() {
                runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
            }

            @Override
            public void onFinishLoading() {
                runOnUiThread(() -> {
                    loader.setVisibility(View.GONE);
                    mMap.postInvalidate();
                });
            }
        });

        setContentView(_activityMapsBinding.getRoot());
        _activityMapsBinding.privacyPolicy.setOnClickListener(view -> openPrivacyPolicy());
        mMap = _activityMapsBinding.map;
        mMap.setTileSource(TileSourceFactory.MAPNIK);
        mMap.setBuiltInZoomControls(true);
        mMap.setMultiTouchControls(true);
        // Zoom is limited to 9–17, the range the snapping logic in onMapCameraChange expects.
        mMap.setMinZoomLevel(9.0);
        mMap.setMaxZoomLevel(17.0);
        mMap.setZoomRounding(true);
        loader = _activityMapsBinding.loader;
        moveToNextPoint();
        // DelayedMapListener batches scroll and zoom events and reports only after 1000 ms without
        // new ones, so a drag triggers one load instead of many.
        mMap.addMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                onMapCameraChange();
                return false;
            }
            @Override
            public boolean onZoom(ZoomEvent event) {
                onMapCameraChange();
                return false;
            }
        }, 1000));

    }

    /**
     * Uses the integer part of the zoom, so points load only at 9, 11, 14 and 17. For example,
     * 15.6 becomes 15, is animated to 17 and returns without loading. 14.7 becomes 14 and loads at
     * once. When a snap happens, the load waits for a later camera event.
     */
    private void onMapCameraChange() {

        // Snap the zoom to the supported levels before loading points
        int zoom = (int) mMap.getZoomLevelDouble();
        if (zoom > 17) {
            mMap.getController().zoomTo(17.0, 500L);
            return;
        }
        if (zoom > 14 && zoom < 17) {
            mMap.getController().zoomTo(17.0, 500L);
            return;
        }
        if (zoom > 11 && zoom < 14) {
            mMap.getController().zoomTo(14.0, 500L);
            return;
        }
        if (zoom == 10) {
            mMap.getController().zoomTo(11.0, 500L);
            return;
        }

        MultiTouchController.PositionAndScale sc = new MultiTouchController.PositionAndScale();
        mMap.getPositionAndScale(mMap, sc);
        // The bounding box is captured on the UI thread before the worker starts, so the thread
        // never touches the view's projection.
        BoundingBox box = mMap.getProjection().getBoundingBox();
        // Load the points for the visible area off the UI thread
        new Thread(() -> mGeoManager.processNewPosition(Buratino.getFitSquares(box.getLonEast(), box.getLatNorth(), box.getLonWest(), box.getLatSouth(), zoom))).start();

    }

    public void moveToNextPoint() {
        // Animates over 2000 ms to a fixed point at zoom 9, the minimum level.
        mMap.getController().animateTo(new GeoPoint(48.8583, 2.2944), 9.0, 2000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarding resume and pause lets the MapView start and stop its own tile work together
        // with the activity.
        mMap.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only denied permissions the user may still be asked for are requested again. An empty
        // result, such as a cancelled request, requests nothing.
        ArrayList<String> actualPermissionsGranted = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                actualPermissionsGranted.add(permissions[i]);
        }
        // The same request code is reused, so the answer comes back through this method again.
        if (actualPermissionsGranted.size() > 0)
            ActivityCompat.requestPermissions(
                    this,
                    actualPermissionsGranted.toArray(new String[0]),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    private void openPrivacyPolicy() {

        // startActivity throws when no app can handle the view intent, and the exception is
        // swallowed, so the tap then does nothing.
        try {
            Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
            defaultBrowser.setData(Uri.parse("https://www.mapsapp.example/privacy"));
            startActivity(defaultBrowser);
        } catch (Exception ex) {
            //скорее всего не доступно открытие ссылки
        }
    }


    /**
     * Checks each permission separately and requests only those not yet granted, in a single call.
     * If every permission is already granted, nothing is requested.
     */
    private void requestPermissionsIfNecessary(String[] permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            //if not granted ask
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permission);
        }

        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


}
