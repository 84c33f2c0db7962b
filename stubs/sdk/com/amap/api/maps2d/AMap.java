// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): the map of a MapView. It draws no tiles,
// only its markers; it keeps markers, circles and the camera. The short method names are the ones the app calls:
// a(CameraUpdate) moves the camera, a() gives the camera position, b() removes every marker and
// circle, d() redraws the view.
package com.amap.api.maps2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    /** Callback type of a camera move; the app passes none (moves here are immediate). */
    public interface a_3 {
    }

    private final MapView view;
    private final List<Object> overlays = new ArrayList<Object>();
    private LatLng target = new LatLng(39.908127, 116.375257);
    private float zoom = 10f;

    AMap(MapView view) {
        this.view = view;
    }

    public void a(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = Math.max(3f, Math.min(19f, update.zoom));
        }
    }

    public CameraPosition a() {
        return new CameraPosition(target, zoom, 0, 0);
    }

    public void b() {
        overlays.clear();
    }

    public void d() {
        view.invalidate();
    }

    /** Draws the markers, the camera's target at the view's centre (Web Mercator at the camera's zoom). */
    void draw(Canvas canvas) {
        double size = 256 * Math.pow(2, zoom);
        for (Object o : overlays) {
            if (o instanceof Marker && ((Marker) o).getPosition() != null) {
                LatLng p = ((Marker) o).getPosition();
                float x = (float) ((p.longitude - target.longitude) / 360 * size) + view.getWidth() / 2f;
                float y = (float) ((mercator(target.latitude) - mercator(p.latitude)) / (2 * Math.PI) * size) + view.getHeight() / 2f;
                ((Marker) o).draw(view.getResources(), canvas, x, y);
            }
        }
    }

    private static double mercator(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(overlays, options);
        overlays.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(overlays, options);
        overlays.add(c);
        return c;
    }

    /** A picture of the map view as it is now, handed over after this call returns. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(b));
                listener.onMapScreenShot(b);
            }
        });
    }
}
