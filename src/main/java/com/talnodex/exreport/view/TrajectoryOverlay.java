/*
 * Draws one trajectory on the map view. The point string is parsed into coordinates and joined by
 * a polyline, with start, end and intermediate markers plus a rotated direction arrow midway along
 * each segment. drawTrajectory clears the map first, so each call replaces the previous drawing,
 * and it posts a success message to the given handler once everything is added. The four marker
 * bitmaps are decoded once in the constructor and reused for every drawing. Arrow placement and
 * rotation are worked out in screen pixels through the map's projection, so they depend on the
 * map's current zoom and position.
 */
package com.talnodex.exreport.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Handler;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.exreport.util.Constants;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹绘制
 */
public class TrajectoryOverlay {

    private Context context;

    private TrajectoryInfo trajectory;

    private TalnodexMapView mapView;

    private Handler handler;

    private int lineColor = 0;

    /**
     * directionBitmap is never drawn directly; each arrow uses a rotated copy of it.
     */
    private Bitmap startBitmap, endBitmap, directionBitmap, trackBitmap;


    public TrajectoryOverlay(Context context, TalnodexMapView mapView, Handler handler) {
        this.handler = handler;
        this.mapView = mapView;
        this.context = context;

        startBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bubble_start);
        endBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.bubble_end);
        directionBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.direction_point);
        trackBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.trajectory_track);
    }

    public void setTrajectory(TrajectoryInfo trajectory) {
        this.trajectory = trajectory;
    }

    public void clearOverlays() {
        mapView.clearMap();
    }

    public void drawTrajectory(TrajectoryInfo trajectory) {
        this.setTrajectory(trajectory);

        this.clearOverlays();
        // 轨迹点
        String traject = this.trajectory.getTrajectoryPoints();
        // Points are separated by '-', and each point holds two comma-separated numbers, so
        // "a,b-c,d" gives two points.
        String[] upGatherPointArr = traject.split("-");
        int pointCount = upGatherPointArr.length;

        ArrayList<LatLng> Points = new ArrayList<LatLng>();
        // 轨迹线
        lineColor = Color.rgb(72, 145, 229);

        // One matrix is shared by every arrow of this drawing; drawDirectionArrow resets it before
        // each use.
        Matrix matrix = new Matrix();

        // 获得轨迹坐标点
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < pointCount; i++) {
            Point point = parsePoint(i, upGatherPointArr);
            // A single point that cannot be used ends the whole drawing here. The map is already
            // cleared, no line or markers are added, and the handler gets no success message.
            if (point == null) {
                return;
            }

            LatLng pt = BaiduMapRenderer.locationToLatLng(new MapLocation(point.x,
                    point.y));

            builder.include(pt);
            Points.add(pt);
        }

       //画轨迹线
        PolylineOptions polygonOption = null;

        // A line needs at least two points; a single point still gets its marker below.
        if (Points.size() > 1) {
            polygonOption = new PolylineOptions()
                    .width(10)
                    .color(lineColor)
                    .points(Points);
            mapView.addOverlay(polygonOption);
        }

        // 画marker
        for (int i = 0; i < pointCount; i++) {
            if (i != 0 && i != pointCount - 1) {
                drawMarker(  i, Points, matrix, pointCount);
            }
        }

        // 画start与end的marker,防止被重叠
        drawMarker(0, Points, matrix, pointCount);
        drawMarker(pointCount - 1, Points, matrix, pointCount);

        handler.sendEmptyMessage(Constants.REPORT_TRAJECTORY_MAP_SUCESS);
    }

    private Point parsePoint(int i, String[] upGatherPointArr) {
        // Returns null when the entry lacks two non-empty fields, or when the first value is below
        // 73 or the second is below 4. Otherwise both values are converted and scaled.
        Point point = null;
        String[] upGatherPoint = upGatherPointArr[i].split(",");
        if (upGatherPoint.length >= 2 && !upGatherPoint[0].equals("") && !upGatherPoint[1].equals("")) {
            if (Double.parseDouble(upGatherPoint[0]) < 73) {
                return point;
            }
            if (Double.parseDouble(upGatherPoint[1]) < 4) {
                return point;
            }

            // The converter takes the second field first. Index 1 of its result becomes x and
            // index 0 becomes y.
            double[] gcp = CoordinateConverter.convert(Double.parseDouble(upGatherPoint[1]),
                    Double.parseDouble(upGatherPoint[0]));

            point = new Point();
            // Each coordinate is multiplied by 100000 and truncated to an int, so 39.91234 becomes
            // 3991234, the form passed to MapLocation above.
            point.x = (int) (gcp[1] * 100000);
            point.y = (int) (gcp[0] * 100000);
        }
        return point;
    }

    /**
     * 画marker
     */
    private void drawMarker(int i, List<LatLng> Points, Matrix matrix, int pointCount) {
        LatLng point = Points.get(i);

        // The first point gets only the start marker. The last point gets the end marker and an
        // arrow from the point before it. Every other point gets a track marker and an arrow for
        // the segment leading into it. Because i == 0 is tested first, a one-point track never
        // reaches Points.get(i - 1).
        if (i == 0) {
            this.mapView.addMarker(startBitmap, point);
        }
        else if (i == pointCount - 1) {
            LatLng prePoint = Points.get(i - 1);

            this.mapView.addMarker(endBitmap, point);
            // draw end direction
            drawDirectionArrow(prePoint, point,  pointCount, i, matrix);
        }
        else {
            LatLng prePoint = Points.get(i-1);

            MarkerOptions marker4 = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(trackBitmap))
                    .anchor(0.4f,0.3f);
            mapView.addOverlay(marker4);

            drawDirectionArrow(prePoint, point,  pointCount, i, matrix);
        }
    }

    /**
     * 画箭头
     */
    private void drawDirectionArrow(LatLng preLatLng, LatLng currLatLng, int pointCount, int i, Matrix matrix) {
        matrix.reset();

        // Both ends are converted to screen pixels so the midpoint and the angle match what is
        // drawn at the current zoom. The midpoint is then mapped back to a LatLng for the marker.
        Point prePoint = this.mapView.getMap().getProjection().toScreenLocation(preLatLng);
        Point currPoint = this.mapView.getMap().getProjection().toScreenLocation(currLatLng);

        Point point = new Point();
        point.set((prePoint.x + currPoint.x)/2, (prePoint.y + currPoint.y)/2);

        LatLng latLng = this.mapView.getMap().getProjection().fromScreenLocation(point);
        int degrees = calcBearing(prePoint, currPoint);
        matrix.setRotate(degrees);

        // A fresh rotated copy is made for each arrow, so directionBitmap itself stays unrotated.
        Bitmap bitmap =  Bitmap.createBitmap( directionBitmap, 0, 0, directionBitmap.getWidth(),
                directionBitmap.getHeight(), matrix, true);

        MarkerOptions marker = new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .anchor(0.3f, 0.5f);
        mapView.addOverlay(marker);
    }

    /**
     * 计算偏转角
     */
    private int calcBearing(Point prePoint, Point currPoint) {
        // Returns a clockwise angle from screen-up, since screen y grows downward. Moving right
        // gives atan(0)=0 plus 90 = 90, and moving down (dx 0, dy 10) gives 180. Moving left gives
        // 0 plus 270 = 270, moving straight up gives 0, and dx=10, dy=10 gives 45 plus 90 = 135.
        int degrees = 0;

        if ((currPoint.x - prePoint.x) != 0) {
            degrees = (int) (180 * Math.atan(((double) (currPoint.y - prePoint.y) / (currPoint.x - prePoint.x))) / Math.PI);
        }
        else if ((currPoint.y - prePoint.y) > 0) {
            degrees = 180;
        }

        if ((currPoint.x - prePoint.x) > 0) {
            degrees += 90;
        }
        else if ((currPoint.x - prePoint.x) < 0) {
            degrees += 270;
        }
        return degrees;
    }

}
