/*
 * Shows points on a Google map as markers and reacts to camera and marker events. Each added
 * marker is kept in markerList, and its snippet holds a square id, a tab and a network key, so a
 * square or a zoom layer can later be removed by prefix. The camera idle listener caps zoom at 20
 * and otherwise tells the parent holder that the view changed. The marker click listener zooms
 * into a lone non-network point, or under a BigMapHolderFragment opens a point, cycling through
 * points stacked at one position. The first location fix after attach recenters the map once.
 */
package com.ixmeno.wifimapandreviews.ui.maps.google;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.WifiApplication;
import com.ixmeno.wifimapandreviews.model.Point;
import com.ixmeno.wifimapandreviews.model.Square;
import com.ixmeno.wifimapandreviews.ui.maps.BigMapHolderFragment;
import com.ixmeno.wifimapandreviews.ui.maps.IMapHolder;
import com.ixmeno.wifimapandreviews.utils.ui.MapBitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class MapGoogleFragment extends MapGoogleCommonFragment {
    /**
     * Set true once the first location fix has moved the camera; reset in onAttach so a reattached
     * fragment recenters once more.
     */
    boolean isMovedToFirstMyLocation = false;
    private MapBitmapFactory mapBitmapFactory;
    /**
     * Index of the point last opened among the points under mClickedPosition; -1 after a marker
     * that has a single point.
     */
    private int mClickedIndex;
    private LatLng mClickedPosition;
    /**
     * Every marker this fragment adds, so it can be found again by snippet and removed.
     */
    private final ArrayList<Marker> markerList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_google, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isMovedToFirstMyLocation = false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        oMap.setOnCameraIdleListener(() -> {
            // The zoom is truncated, so 20.7 counts as 20 and passes; 21.0 and above is animated
            // back to 20, and the parent is notified on the idle event that follows that
            // animation.
            int zoom = (int) oMap.getCameraPosition().zoom;
            if (zoom > 20) {
                oMap.animateCamera(CameraUpdateFactory.zoomTo(20));
            } else {
                if (getParentFragment() instanceof IMapHolder) {
                    ((IMapHolder) getParentFragment()).onMapViewChanged();
                }
            }
        });
        oMap.setOnMarkerClickListener(oMarker -> {

            List<Point> points = ((IMapHolder) getParentFragment()).getPointFromPosition(oMarker.getPosition());
            // A lone non-network point is not opened; the camera centers on it and zooms in one
            // level, e.g. from 12.0 to 13.0.
            if (points != null && points.size() == 1 && points.get(0).eType != Point.EPointType.PT_NETWORK) {
                oMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(points.get(0).getPosition(),
                        oMap.getCameraPosition().zoom + 1)));
            } else {
                IMapHolder oParent = ((IMapHolder) getParentFragment());

                if (oParent instanceof BigMapHolderFragment) {
                    Point point = null;
                    if (points.size() > 1) {
                        // Повторное нажатие на тот же маркер перебирает точки по кругу
                        if (mClickedPosition == null || !mClickedPosition.equals(oMarker.getPosition())) {
                            mClickedIndex = 0;
                        } else {
                            // Pre-increment, then wrap: with three points, repeated clicks on one
                            // marker give indices 0, 1, 2, 0.
                            mClickedIndex = ++mClickedIndex % points.size();
                        }
                        try {
                            point = points.get(mClickedIndex);
                        } catch (Exception ignored) {
                        }

                        mClickedPosition = oMarker.getPosition();

                        // This already runs on the UI thread, which redrawMarker needs because it
                        // does not post itself.
                        redrawMarker(points.get(mClickedIndex));

                    } else if (points.size() == 1) {
                        mClickedIndex = -1;
                        point = points.get(0);
                    } else {
                        // With no point at this position, the key is the snippet's part after the
                        // tab; a bulk snippet such as "sq\t" splits to one element, so the key
                        // becomes "".
                        String strParams = oMarker.getSnippet();

                        if (strParams != null) {
                            String[] data = strParams.split("\t");
                            String key = data.length > 1 ? data[1] : "";
                            if (oParent != null) {
                                point = oParent.getPointFromMap(key);
                            }
                        }
                    }
                    if (point != null) {
                        oParent.openPointInfo(point, (int) oMap.getCameraPosition().zoom);
                    }
                }

                return true;
            }
            // Returning true consumes the click, so the map's default marker handling does not
            // run.
            return true;
        });
    }

    public void addPointsToMap(final Square oSquare) {
        // Marker changes are posted to the UI thread; a null square or a square without points
        // adds nothing.
        runOnUiThread(() -> {
            if (oSquare == null || oSquare.oPoints == null) {
                return;
            }
            String pref = oSquare.sId;
            ArrayList<Point> points = new ArrayList<>(oSquare.oPoints.values());
            for (Point point : points) {
                // Each marker is tracked so removeFromMap can match it by the square-id prefix.
                markerList.add(oMap.addMarker(getMarkerOptions(pref, point)));
            }
        });
    }

    /**
     * Создает маркер из точки сквера
     */
    private MarkerOptions getMarkerOptions(final String pref, final Point p) {
        // The bitmap factory is fetched once and kept for later markers.
        if (mapBitmapFactory == null) {
            mapBitmapFactory = MapBitmapFactory.getInstance(WifiApplication.getContext().getResources());
        }
        MarkerOptions oMarker = new MarkerOptions();
        // fY is used as latitude and fX as longitude.
        oMarker.position(new LatLng(p.fY, p.fX));
        if (p.eType == Point.EPointType.PT_NETWORK) {
            oMarker.icon(mapBitmapFactory.getNetworkImageDescriptor(p, false));
            // Network snippets are "squareId\tkey"; redrawMarker matches them by the trailing key
            // and the click handler splits them on the tab.
            oMarker.snippet(pref + "\t" + p.oID.getKey());
        } else {
            oMarker.flat(true);
            // Every non-network point gets a flat, centered icon chosen from its point count.
            oMarker.icon(mapBitmapFactory.getBulkImageDescriptor(p.nCount));
            oMarker.anchor(0.5f, 0.5f);
            oMarker.snippet(pref + "\t");
        }
        return oMarker;
    }

    public void removeFromMap(final Square oSquare) {
        runOnUiThread(() -> {
            // A copy is walked because removing from markerList while iterating it would throw
            // ConcurrentModificationException.
            ArrayList<Marker> list = new ArrayList<>(markerList);
            for (Marker marker : list) {
                // Only markers from addPointsToMap carry a square-id prefix; markers from
                // addMarker have an empty snippet or a bare key.
                if (marker.getSnippet().startsWith(oSquare.sId)) {
                    marker.remove();
                    markerList.remove(marker);
                }
            }
        });
    }

    /**
     * Перерисовывает маркер точки
     */
    public void redrawMarker(final Point point) {
        String key = point.getKey();

        // A copy is walked since matching markers are removed from and re-added to markerList
        // inside the loop.
        ArrayList<Marker> list = new ArrayList<>(markerList);
        for (Marker marker : list) {
            // Every marker whose snippet ends with the key is replaced. The new marker keeps the
            // old snippet's square prefix when it has one; otherwise addMarker gives the bare key or "".
            String snippet = marker.getSnippet();
            if (snippet.endsWith(key)) {
                marker.remove();
                markerList.remove(marker);
                int tab = snippet.indexOf('\t');
                if (tab >= 0) {
                    markerList.add(oMap.addMarker(getMarkerOptions(snippet.substring(0, tab), point)));
                } else {
                    addMarker(point);
                }
            }
        }
    }

    /**
     * Добавляет маркер точки на карту
     *
     * @param oPoint
     *         точка
     */
    public boolean addMarker(final Point oPoint) {
        // Returns false and adds nothing while the map is not ready.
        if (oMap != null) {
            MarkerOptions oMarker = new MarkerOptions();
            oMarker.position(oPoint.getPosition());

            final MapBitmapFactory mapBitmapFactory = MapBitmapFactory.getInstance(ProtoBaseApplication.getContext().getResources());

            // Only PT_BULK gets the cluster icon here, whereas getMarkerOptions gives it to every
            // non-network type.
            if (oPoint.eType == Point.EPointType.PT_BULK) {
                oMarker.flat(true);
                final BitmapDescriptor circle = mapBitmapFactory.getBulkImageDescriptor(oPoint.nCount);
                oMarker.icon(circle);

                oMarker.anchor(0.5f, 0.5f);
                // An empty snippet never starts with a zoom prefix, so
                // removeAllMarkersNonCurrentLayer removes these markers on its next run.
                oMarker.snippet("");
            } else {
                final BitmapDescriptor bd = mapBitmapFactory.getNetworkImageDescriptor(oPoint, false);
                oMarker.icon(bd);
                oMarker.snippet(oPoint.oID.getKey());
            }

            markerList.add(oMap.addMarker(oMarker));
            return true;
        }

        return false;
    }

    public void onGotMyLocation(final Location oLoc) {
        // Only the first non-null fix moves the camera, to zoom 17; later fixes leave the current
        // view alone.
        if (!isMovedToFirstMyLocation && oLoc != null) {
            isMovedToFirstMyLocation = true;
            moveToLocation(oLoc.getLatitude(), oLoc.getLongitude(), 17);
        }
    }

    /**
     * Удалить все маркеры, кроме текущего уровня
     */
    public void removeAllMarkersNonCurrentLayer(final int nZoom) {
        runOnUiThread(() -> {
            // Keeps markers whose snippet starts with the zoom and a colon: for nZoom 14 only
            // snippets beginning "14:" stay, and all others, empty snippets included, are removed.
            String strLayer = nZoom + ":";
            ArrayList<Marker> list = new ArrayList<>(markerList);
            for (Marker marker : list) {
                if (!marker.getSnippet().startsWith(strLayer)) {
                    marker.remove();
                    markerList.remove(marker);
                }
            }
        });
    }
}
