// Stand-in for the maker's map library (com.ellaza.map): the renderer of a map view. Nothing is
// drawn; it keeps the annotations, the world centre (x = longitude, y = latitude, degrees x
// 100000) and the zoom level, and maps world points to view pixels in spherical Web Mercator
// (256 px per world at level 0).
package com.ellaza.map;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapRenderer {

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 16f;

    private final View view;
    private final List<CustomAnnotation> annotations = new ArrayList<CustomAnnotation>();
    private Point worldCenter = new Point(11640400, 3991500);
    private float zoomLevel = 10f;

    public MapRenderer(View view) {
        this.view = view;
    }

    public void addAnnotation(CustomAnnotation annotation) {
        if (!annotations.contains(annotation)) {
            annotations.add(annotation);
        }
    }

    public void removeAnnotation(CustomAnnotation annotation) {
        annotations.remove(annotation);
    }

    public void setWorldCenter(Point center) {
        worldCenter = new Point(center);
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    }

    /** Changes take effect at once, so an animation block needs no bookkeeping. */
    public void beginAnimations() {
    }

    public void commitAnimations(int durationMs, int flags) {
        view.invalidate();
    }

    /** Centres the area (top is the north edge) and takes the largest level that shows it whole. */
    public void fitWorldArea(Rect area) {
        setWorldCenter(new Point((area.left + area.right) / 2, (area.top + area.bottom) / 2));
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        float level = MAX_ZOOM;
        while (level > MIN_ZOOM) {
            double s = scale(level);
            double dx = Math.abs(x(area.right) - x(area.left)) * s;
            double dy = Math.abs(y(area.top) - y(area.bottom)) * s;
            if (dx <= w && dy <= h) {
                break;
            }
            level -= 1f;
        }
        setZoomLevel(level);
    }

    public PointF world2screen(Point world) {
        double s = scale(zoomLevel);
        float px = (float) ((x(world.x) - x(worldCenter.x)) * s + view.getWidth() / 2.0);
        float py = (float) ((y(world.y) - y(worldCenter.y)) * s + view.getHeight() / 2.0);
        return new PointF(px, py);
    }

    private static double scale(float level) {
        return 256.0 * Math.pow(2, level);
    }

    /** Longitude (x 100000) as a fraction of the world width. */
    private static double x(int lon) {
        return (lon / 100000.0 + 180.0) / 360.0;
    }

    /** Latitude (x 100000) as a fraction of the world height, north at 0. */
    private static double y(int lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat / 100000.0))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
