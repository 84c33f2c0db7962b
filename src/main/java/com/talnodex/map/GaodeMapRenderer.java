/*
 * Draws one marker and one circle on an AMap 2D MapView and also receives its own screenshot
 * result. The map object is fetched lazily by ensureMap during onCreate, which then notifies the
 * ready listener; until then every aMap-guarded method does nothing. The marker and circle fields
 * track the current overlays so that each add replaces the previous one. Positions come straight
 * from MapLocation's scaled integers divided by 100000, with no further conversion, and every
 * camera move made here uses zoomLevel.
 */
package com.talnodex.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 高德地图渲染引擎具体实现
 */
public class GaodeMapRenderer implements AMap.OnMapScreenShotListener, MapRenderer {

    /**
     * Null until ensureMap runs from onCreate.
     */
    private AMap aMap;
    private MapView mapView;
    private MapReadyListener callback;
    private String tag = "GaodeRenderer";
    private Circle circle;
    private Context context;

    /**
     * Applied at the first map setup and by every camera move in this class, so any zoom the user
     * sets is replaced on the next move.
     */
    private float zoomLevel = 17f;
    private LatLonPoint defaultPoint = new LatLonPoint(39.908127, 116.375257);

    private Marker marker; // 使用变量记着当前显示的覆盖物

    public GaodeMapRenderer(Context context) {
        this.context = context;
        AMapOptions options = new AMapOptions();
        options.c(false);
        // Only the view is built here; aMap stays null until onCreate.
        mapView = new MapView(context, options);
    }

    private void ensureMap() {
        // The null check makes the setup run once per renderer, even if onCreate is called again.
        if (aMap == null) {
            aMap = mapView.getMap();

            // 设置地图显示的缩放级别
            aMap.a(CameraUpdateFactory.a(zoomLevel));

            //获取 缩放级别
            float f = aMap.a().zoom;
            Logger.info(tag, "当前地图的缩放级别" + f);

        }
    }

    @Override
    public void setCallback(MapReadyListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle data) {
        if (mapView != null) {
            mapView.a(data);
        }
        // Order matters: the view gets the saved state before the map is fetched, and the listener
        // is told only after aMap exists; a listener set after onCreate is not notified.
        ensureMap();
        if (callback != null) {
            callback.onMapReady();
        }
    }

    @Override
    public void onPause() {
        // No null check is needed here because mapView is never cleared, not even by release.
        mapView.b();
    }

    @Override
    public void onResume() {
        mapView.a();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if (mapView != null) {
            mapView.b(state);
        }
    }


    @Override
    public void takeScreenshot(String path) {
        if (aMap != null) {
            // Registers this object as the listener; the bitmap arrives later in onMapScreenShot.
            aMap.getMapScreenShot(this);
            aMap.d();
        }
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {

        if (bitmap != null) {
            try {
                String basePath = UserSession.getStoragePath(context);
                String filePath = DensityUtil.buildFilePath(basePath, "attendance/screenshot");
                // Writes a quality-100 JPEG to attendance/screenshot under the session storage
                // path, the same path the Baidu renderer uses for its PNG, replacing any earlier
                // file.
                FileOutputStream fos = new FileOutputStream(filePath);
                boolean b = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);


                //关闭输出流
                try {
                    // Flush and close sit in separate try blocks, so close still runs when flush
                    // fails.
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The outcome is only logged; nothing is shown to the user.
                if (b) {
                    Log.d(tag, "截屏成功");
                } else {
                    Log.d(tag, "截屏失败");
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public void moveToLocation(MapLocation location) {
        if (aMap != null) {
            // Scaled values become degrees, e.g. 11637525 becomes 116.37525, already GCJ-02 as the
            // map draws them, like the marker and circle. The camera also resets to zoomLevel.
            LatLng gcjPoint = new LatLng(location.getLatitude() / 100000.0, location.getLongitude() / 100000.0);
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(gcjPoint, zoomLevel);
            aMap.a(update);
        }
    }

    @Override
    public void addOverlay(final MapLocation location) {
        if (aMap != null) {
            // Any tracked marker is removed first, so repeated calls leave one marker. The new one
            // is anchored at (0.5, 1.0), putting the icon's bottom centre on the position.
            if (marker != null) {
                removeOverlay(location);
            }

            //添加Marker
            marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 1.0f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_xhdpi))
                    .a(location.title)
                    .b(location.getContent())
                    .position(new LatLng(location.getLatitude() / 100000.0, location.getLongitude() / 100000.0)));

            if (!TextUtils.isEmpty(location.title)) {
                marker.b();
            }
            aMap.d();
        }
    }

    @Override
    public void changeOverlay(MapLocation old, MapLocation now) {
        // Both locations must be non-null, or the call does nothing.
        if (old != null && now != null) {
            LatLng newPoint = new LatLng(now.getLatitude() / 100000.0, now.getLongitude() / 100000.0);
            // Zoom is zoomLevel, tilt 0 and bearing 30, so the map turns as well as moving before
            // the marker is redrawn.
            CameraPosition cameraPosition = new CameraPosition(newPoint, zoomLevel, 0, 30);
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            this.moveCamera(mCameraUpdate, null);
            addOverlay(now);
        }
    }

    private void moveCamera(CameraUpdate mCameraUpdate, AMap.a_3 callback) {
        // There is no aMap null check, so changeOverlay before onCreate throws.
        aMap.a(mCameraUpdate);
    }

    @Override
    public void removeOverlay(MapLocation location) {
        // Acts on the tracked marker whatever location is passed, and the field still holds its
        // reference afterwards.
        if (marker != null) {
            marker.a();
        }

    }

    @Override
    public void clearOverlay() {
        // Does nothing before onCreate.
        if (aMap != null) {
            aMap.b();
        }
    }

    @Override
    public void release() {
        if (mapView != null) {
            // mapView is kept, so getView still returns it after release.
            mapView.c();
        }
    }

    @Override
    public void addCircleOverlay(MapLocation location) {
        if (aMap != null) {
            LatLng ll = new LatLng(location.getLatitude() / 100000.0, location.getLongitude() / 100000.0);
            // The camera centres on the circle's point at zoomLevel; the circle has a 60 m radius,
            // uses the same fill colour as the Baidu circle, and only the newest one stays in the
            // circle field.
            aMap.a(CameraUpdateFactory.newLatLngZoom(ll, zoomLevel));
            if (circle != null) {
                circle.a();
            }
            circle = aMap.addCircle(new CircleOptions().center(ll).radius(60d)
                    .a(Color.argb(35, 1, 1, 1))
                    .b(Color.argb(144, 188, 228, 255))
                    .a(3f));

            aMap.d();

        }

    }
}
