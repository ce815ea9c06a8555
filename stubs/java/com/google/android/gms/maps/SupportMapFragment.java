// Stand-in for Google Play services maps' SupportMapFragment (the Play services host app is not available here).
// Its view draws the GoogleMap's lines and markers on a plain background (no map tiles: those come
// from Google's servers) and turns taps and drags into marker clicks and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options;
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        f.options = options;
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = new GoogleMap(view, options);
        view.map = map;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending)
            deliver(callback);
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /** The callback comes on the main thread once the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && getView() != null)
            deliver(callback);
        else
            pending.add(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (map != null)
                callback.onMapReady(map);
        });
    }

    static final class MapView extends View {
        GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE9, 0xE5, 0xDC));
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (map == null)
                return;
            Projection p = map.getProjection();
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.getPolylines()) {
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                Point prev = null;
                for (LatLng ll : line.getPoints()) {
                    Point pt = p.toScreenLocation(ll);
                    if (prev != null)
                        canvas.drawLine(prev.x, prev.y, pt.x, pt.y, paint);
                    prev = pt;
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker m : map.getMarkers()) {
                if (m.getPosition() == null)
                    continue;
                Point pt = p.toScreenLocation(m.getPosition());
                Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap(getContext()) : null;
                if (icon != null) {
                    float left = pt.x - icon.getWidth() * m.getAnchorU(), top = pt.y - icon.getHeight() * m.getAnchorV();
                    if (left >= 0 && top >= 0 && left + icon.getWidth() <= getWidth() && top + icon.getHeight() <= getHeight())
                        canvas.drawBitmap(icon, left, top, paint); // whole icons only, as the map shows them
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(pt.x, pt.y - 12 * getResources().getDisplayMetrics().density, 8 * getResources().getDisplayMetrics().density, paint);
                }
            }
        }

        private Marker markerAt(int x, int y) {
            Projection p = map.getProjection();
            float slop = 24 * getResources().getDisplayMetrics().density;
            List<Marker> all = map.getMarkers();
            for (int i = all.size() - 1; i >= 0; i--) { // the topmost (last drawn) first
                Marker m = all.get(i);
                if (m.getPosition() == null)
                    continue;
                Point pt = p.toScreenLocation(m.getPosition());
                Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap(getContext()) : null;
                float w = icon != null ? icon.getWidth() : slop, h = icon != null ? icon.getHeight() : slop;
                float left = pt.x - w * m.getAnchorU(), top = pt.y - h * m.getAnchorV();
                if (x >= left - slop / 2 && x <= left + w + slop / 2 && y >= top - slop / 2 && y <= top + h + slop / 2)
                    return m;
            }
            return null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (map == null)
                return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX();
                    downY = lastY = e.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > 8 * getResources().getDisplayMetrics().density)
                        dragging = true;
                    if (dragging) {
                        map.onDrag(e.getX() - lastX, e.getY() - lastY);
                        lastX = e.getX();
                        lastY = e.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging)
                        map.onDragEnd();
                    else
                        map.onTap((int) e.getX(), (int) e.getY(), markerAt((int) e.getX(), (int) e.getY()));
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }
}
