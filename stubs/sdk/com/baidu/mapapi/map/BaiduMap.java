// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map of a MapView. It draws no tiles,
// only its markers; it keeps the overlays, the info window and the status (centre, zoom, limits), answers status and
// projection questions, and tells the listeners about status changes and marker taps.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Reason given to onMapStatusChangeStart for changes the app asked for. */
    static final int REASON_API = 3;
    private static final float MIN_ZOOM = 4f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final List<OnMarkerClickListener> markerListeners = new ArrayList<OnMarkerClickListener>();
    private OnMapStatusChangeListener statusListener;
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private LatLngBounds limits;
    private InfoWindow infoWindow;

    BaiduMap(MapView view) {
        this.view = view;
    }

    private int width() {
        return Math.max(view.getWidth(), 1);
    }

    private int height() {
        return Math.max(view.getHeight(), 1);
    }

    public MapStatus getMapStatus() {
        Projection p = getProjection();
        LatLng sw = p.fromScreenLocation(new Point(0, height()));
        LatLng ne = p.fromScreenLocation(new Point(width(), 0));
        return new MapStatus(target, zoom,
                new LatLngBounds.Builder().include(sw).include(ne).build());
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height());
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMapStatusLimits(LatLngBounds bounds) {
        limits = bounds;
        apply(target, zoom);
    }

    /** Applies the change at once; the listener hears start and change now and finish afterwards. */
    public void animateMapStatus(MapStatusUpdate update) {
        MapStatus s = update.status;
        apply(s.target != null ? s.target : target, Float.isNaN(s.zoom) ? zoom : s.zoom);
    }

    private void apply(LatLng newTarget, float newZoom) {
        final OnMapStatusChangeListener l = statusListener;
        if (l != null) {
            l.onMapStatusChangeStart(getMapStatus());
            l.onMapStatusChangeStart(getMapStatus(), REASON_API);
        }
        double lat = newTarget.latitude;
        double lon = newTarget.longitude;
        if (limits != null) {
            lat = Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, lat));
            lon = Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, lon));
        }
        target = new LatLng(lat, lon);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        placeInfoWindow();
        if (l != null) {
            l.onMapStatusChange(getMapStatus());
            view.post(new Runnable() {
                @Override
                public void run() {
                    l.onMapStatusChangeFinish(getMapStatus());
                }
            });
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        if (listener != null && !markerListeners.contains(listener)) {
            markerListeners.add(listener);
        }
    }

    public void removeMarkerClickListener(OnMarkerClickListener listener) {
        markerListeners.remove(listener);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create(this);
        overlays.add(o);
        return o;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** Removes every overlay and the info window. */
    public void clear() {
        for (Overlay o : overlays) {
            o.map = null;
        }
        overlays.clear();
        hideInfoWindow();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        if (window.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.view.getParent()).removeView(window.view);
        }
        view.addView(window.view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    /** The window's bottom centre sits yOffset pixels from its point (negative is above). */
    private void placeInfoWindow() {
        if (infoWindow == null) {
            return;
        }
        Point p = getProjection().toScreenLocation(infoWindow.position);
        infoWindow.view.measure(0, 0);
        infoWindow.view.setTranslationX(p.x - infoWindow.view.getMeasuredWidth() / 2f);
        infoWindow.view.setTranslationY(p.y + infoWindow.yOffset - infoWindow.view.getMeasuredHeight());
    }

    /** A picture of the map view as it is now, handed over after this call returns. */
    public void snapshot(final SnapshotReadyCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                // The picture holds only this view's background, markers and child views, not a
                // rendered map as the Baidu SDK's snapshot does.
                Bitmap b = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                callback.onSnapshotReady(b);
            }
        });
    }

    /** Draws each marker's icon (without one, a red 48 px square) where tap() finds it. */
    void drawMarkers(Canvas canvas) {
        Projection p = getProjection();
        Paint paint = new Paint();
        paint.setColor(0xffe53935);
        // Only markers are drawn; circle and polyline overlays stay in the list but never show,
        // unlike the Baidu SDK, which draws them.
        for (Overlay o : overlays) {
            if (o instanceof Marker) {
                Marker m = (Marker) o;
                Point at = p.toScreenLocation(m.position);
                Bitmap icon = m.icon == null ? null : m.icon.getBitmap();
                float left = at.x - (icon == null ? 48 : icon.getWidth()) * m.anchorX;
                float top = at.y - (icon == null ? 48 : icon.getHeight()) * m.anchorY;
                if (icon == null) {
                    canvas.drawRect(left, top, left + 48, top + 48, paint);
                } else {
                    canvas.drawBitmap(icon, left, top, null);
                }
            }
        }
    }

    /**
     * A tap at (x, y) of the view: the topmost marker whose icon (or, without an icon, a 48 px
     * square above its point) holds the point goes to the click listeners.
     */
    boolean tap(float x, float y) {
        Projection p = getProjection();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!(overlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker m = (Marker) overlays.get(i);
            Point at = p.toScreenLocation(m.position);
            Bitmap icon = m.icon == null ? null : m.icon.getBitmap();
            int w = icon == null ? 48 : icon.getWidth();
            int h = icon == null ? 48 : icon.getHeight();
            float left = at.x - w * m.anchorX;
            float top = at.y - h * m.anchorY;
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                boolean handled = false;
                for (OnMarkerClickListener l : new ArrayList<OnMarkerClickListener>(markerListeners)) {
                    handled |= l.onMarkerClick(m);
                }
                return handled;
            }
        }
        return false;
    }
}
