/*
 * Draws a single location marker, an optional info window and a fixed-radius circle on a Baidu
 * MapView, passing scaled integer MapLocation coordinates through gcjEncrypt before placing
 * anything. The constructor builds the view and starts a zoom to 18; the host then forwards
 * lifecycle calls, and onResume notifies the ready listener each time it runs. The overlay methods
 * share circleOverlay: addOverlay clears the map and then re-adds the stored circle with the new
 * marker, so the two stay together. After release the view reference is null, so getMap returns
 * null and the null-guarded methods do nothing.
 */
package com.talnodex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 百度地图渲染引擎具体实现
 */
public class BaiduMapRenderer implements MapRenderer {

    private final Context context;
    private MapView mapView;
    private float scale = 1f;
    /**
     * Shared by every marker; its bitmap height also sets the info window's upward offset in
     * addOverlay.
     */
    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_location_xhdpi);
    /**
     * Kept across clears so addOverlay can redraw the circle; null until addCircleOverlay runs on
     * a live map.
     */
    private CircleOptions circleOverlay;
    private MapReadyListener readyCallback;

    public BaiduMapRenderer(Context context) {
        this.context = context;
        mapView = new MapView(context, new BaiduMapOptions());
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);

        // The builder sets only zoom 18, which is applied through animateMapStatus as soon as the
        // view exists.
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(18f);
        this.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    public void setCallback(MapReadyListener callback) {
        // Must be set before onResume, which calls the listener without a null check.
        readyCallback = callback;
    }

    @Override
    public void onCreate(Bundle data) {
        mapView.onCreate(context, data);
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // Fires on every resume, not just the first, so the listener may run many times for one
        // screen.
        readyCallback.onMapReady();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        mapView.onSaveInstanceState(state);
    }

    @Override
    public void takeScreenshot(String path) {
        // After release getMap is null, so the request and the progress toast are both skipped.
        if (this.getMap() != null) {
            // The snapshot arrives asynchronously, so the progress toast below appears before this
            // callback runs; the image goes to attendance/screenshot under the session storage
            // path and replaces any earlier file there.
            this.getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    String basePath = UserSession.getStoragePath(context);
                    File file = new File(DensityUtil.buildFilePath(basePath, "attendance/screenshot"));
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        boolean saved;
                        try {
                            // Flush happens only after a successful compress, but the finally
                            // block closes the stream either way.
                            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            if (saved) {
                                out.flush();
                            }
                        } finally {
                            out.close();
                        }
                        // A failed compress returns quietly with no toast, and I/O failures are
                        // only printed.
                        if (!saved) {
                            return;
                        }
                        Toast toast = Toast.makeText(context, "屏幕截图成功，图片存在: " + file.toString(), Toast.LENGTH_SHORT);
                        if (toast instanceof Toast) {
                            VdsAgent.showToast(toast);
                        } else {
                            toast.show();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            Toast toast = Toast.makeText(context, "正在截取屏幕图片...", Toast.LENGTH_SHORT);
            if (toast instanceof Toast) {
                VdsAgent.showToast(toast);
            } else {
                toast.show();
            }

        }
    }

    @Override
    public View getView() {
        return mapView;
    }

    private BaiduMap getMap() {
        // Null once release has run; the null checks in the other methods depend on this.
        return mapView == null ? null : mapView.getMap();
    }

    @Override
    public void moveToLocation(MapLocation location) {
        // There is no null check, so calling this after release throws; the builder copies the
        // current status, so zoom and the other status values are kept and only the centre
        // changes.
        LatLng ll = locationToLatLng(location);
        MapStatus mapStatus = new MapStatus.Builder(this.getMap().getMapStatus()).target(ll).build();
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
        this.getMap().animateMapStatus(mapStatusUpdate);
    }

    @Override
    public void addOverlay(MapLocation location) {
        Logger.debug("BaiduRenderer", "addOverlay = " + location.toString());
        if (this.getMap() != null) {
            LatLng ll = locationToLatLng(location);
            MarkerOptions overlayOptions = new MarkerOptions().position(ll).icon(markerIcon);
            // Clearing first leaves at most one marker on the map, and the stored circle is then
            // re-added so it is not lost along with the old marker.
            this.getMap().clear();
            if (circleOverlay != null) {
                this.getMap().addOverlay(circleOverlay);
            }
            if (!TextUtils.isEmpty(location.title)) {
                View view = LayoutInflater.from(context).inflate(R.layout.infoview_location, null, false);
                ((TextView)view.findViewById(R.id.tv_title)).setText(location.getTitle());
                ((TextView)view.findViewById(R.id.tv_content)).setText(location.getContent());
                // The y offset is minus the icon's pixel height, e.g. -64 for a 64-pixel icon,
                // which places the window that far above the point.
                InfoWindow infoWindow = new InfoWindow(view,locationToLatLng(location),- markerIcon.getBitmap().getHeight());
                this.getMap().showInfoWindow(infoWindow);
            }
            this.getMap().addOverlay(overlayOptions);

        }
    }

    @Override
    public void changeOverlay(MapLocation old, MapLocation now) {
        // old is only logged and must be non-null; addOverlay then replaces everything with the
        // new marker.
        Logger.debug("BaiduRenderer", "changeOverlay = " + old.toString());
        this.addOverlay(now);
    }

    @Override
    public void removeOverlay(MapLocation location) {
        Logger.debug("BaiduRenderer", "removeOverlay = " + location.toString());
    }

    @Override
    public void clearOverlay() {
        Logger.debug("BaiduRenderer", "clearOverlay");
        if (this.getMap() != null) {
            // circleOverlay is kept, so the next addOverlay draws the circle again.
            this.getMap().clear();
        }
    }

    @Override
    public void release() {
        Logger.debug("BaiduRenderer", "releaseMapView");
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void addCircleOverlay(MapLocation location) {
        Logger.debug("BaiduRenderer", "addCircleOverlay = " + location.toString());

        if (this.getMap() != null) {
            LatLng ll = locationToLatLng(location);

            // Stored so addOverlay can restore the circle after clearing. A new call leaves the
            // previous circle on the map until the next clear.
            circleOverlay = new CircleOptions()
                    .fillColor(Color.argb(144, 188, 228, 255))
                    .stroke(new Stroke(1, Color.argb(35, 1, 1, 1)))
                    .center(ll)
                    .radius(60);
            this.getMap().addOverlay(circleOverlay);
        }
    }

    public static LatLng locationToLatLng(MapLocation location) {
        // Stored values are degrees times 100000, e.g. latitude 3012345 gives 30.12345 before the
        // transform; index 0 of the result is latitude and index 1 is longitude.
        double[] ll = gcjEncrypt(location.getLatitude() / 100000.0, location.getLongitude() / 100000.0);
        return new LatLng(ll[0], ll[1]);
    }

    public static LatLng pointToLatLng(Point point) {
        // Point y is used as latitude and x as longitude without scaling, so each Point unit
        // counts as one whole degree.
        double[] ll = gcjEncrypt(point.y, point.x);
        return new LatLng(ll[0], ll[1]);
    }

    /**
     * 坐标加密
     */
    public static double[] gcjEncrypt(double lat,double lon){

        //纬度
        double lat_d = lat;
        double lon_d = lon;

        // Converts to polar form, nudges the radius and the angle by small sine and cosine terms,
        // then adds fixed offsets; with lat 0 and lon 0, rad is 0 and theta is 0.000003, giving
        // {0.006, 0.0065}.
        double rad = Math.sqrt(lon_d * lon_d + lat_d * lat_d) + 0.00002 * Math.sin(lat_d * Math.PI);
        double theta = Math.atan2(lat_d, lon_d) + 0.000003 * Math.cos(Math.PI * lon_d);
        return new double[]{rad * Math.sin(theta) + 0.006, rad * Math.cos(theta) + 0.0065};
    }

    /**
     * 坐标解密
     */
    public static double[] gcjDecrypt (double lat,double lon){
        //纬度
        double lat_gcj = lat;
        double lon_gcj = lon;
        // Reverses gcjEncrypt's steps: it removes the offsets, then subtracts the nudges. For
        // {0.006, 0.0065}, x and y are 0, so rad is 0 and the result is {0, 0}; because the nudges
        // use the shifted value, other round trips come back close to the start but not always
        // exactly on it.
        double x_bd = lon_gcj - 0.0065;
        double y_bd = lat_gcj - 0.006;
        double rad = Math.sqrt(x_bd * x_bd + y_bd * y_bd) - 0.00002 * Math.sin(y_bd * Math.PI);
        double theta = Math.atan2(y_bd, x_bd) - 0.000003 * Math.cos(Math.PI * x_bd);
        double lon_wgs = rad * Math.cos(theta);
        double lat_wgs = rad * Math.sin(theta);
        return new double[]{lat_wgs, lon_wgs};

    }

}
