/*
 * Wraps a map view in a FrameLayout so screens drive the map through one object: it builds the
 * inner MapView, hides its scale and zoom controls, and forwards camera moves, markers, info
 * windows, marker-click listeners, snapshots and lifecycle calls to it. A zoomLevel field mirrors
 * the map's zoom. It is seeded from the map status at construction, updated when a camera change
 * finishes, and stepped by zoomIn and zoomOut. Finished camera changes and setZoomHandler post
 * messages to a caller-supplied Handler. pauseMap, resumeMap and destroyMap pass the host's
 * lifecycle through to the inner MapView.
 */
package com.talnodex.mapevent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.lidroid.xutils.util.IOUtils;
import com.talnodex.log.Logger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TalnodexMapView extends FrameLayout {

    /**
     * Called after a snapshot's write attempt ends without an exception.
     */
    public interface SnapshotCallback {
        void onComplete();
    }

    private MapView mapView;
    /**
     * Receives what 100 as soon as it is set and what 108 after each finished camera change;
     * sendHandlerMessage posts any other code to it.
     */
    private Handler zoomHandler;
    /**
     * Kept in step with the map so zoomIn and zoomOut can step from it; setZoomLevel changes it
     * without moving the map.
     */
    private float zoomLevel = 0;

    public TalnodexMapView(@NonNull Context context) {
        super(context);
        initView();
    }

    public TalnodexMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TalnodexMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Shared by all three constructors; the zoom can only be read once the inner MapView exists,
     * which is why it follows addView's setup here.
     */
    private void initView() {
        mapView = new MapView(getContext());
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        // The map fills the whole frame, so the wrapper's size is the map's size.
        addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        zoomLevel = getMap().getMapStatus().zoom;
        getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            // Runs when a camera change settles. The new zoom is stored before the handler is
            // told, so the handler can read it through getZoomLevel.
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                zoomLevel = mapStatus.zoom;
                zoomHandler.sendEmptyMessage(108);
            }
        });
    }

    /**
     * Saves with no toasts and no callback.
     */
    public void saveSnapshot(Context context, String path) {
        saveSnapshot(context, path, false,null);
    }

    /**
     * The snapshot arrives asynchronously, so the "in progress" toast below shows before the
     * success toast. The file's folder is made when missing. The callback runs after the write
     * attempt. It does not run if opening or writing the file throws; those errors are only printed.
     */
    public void saveSnapshot(Context context, String path, boolean showTips, SnapshotCallback callback) {
        // Captured in a final local for the anonymous snapshot callback.
        final String savePath = path;
        if (getMap() != null) {
            getMap().snapshot(new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    File file = new File(savePath);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 does not change the pixels. A
                        // flush only follows a successful encode, but the toast and callback below
                        // run either way.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            out.flush();
                        }
                        if (showTips) {
                            Toast.makeText(context, "屏幕截图成功，图片存在: " + file.toString(), Toast.LENGTH_SHORT).show();
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream on success and on failure; out stays null if the file
                        // never opened.
                        IOUtils.closeQuietly(out);
                    }
                }
            });
            // Shown right after the snapshot is requested, while the bitmap is still on its way.
            if (showTips) {
                Toast.makeText(context, "正在截取屏幕图片...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts what 100 at once, so the handler hears about the map as soon as it is attached.
     */
    public void setZoomHandler(Handler handler) {
        zoomHandler = handler;
        zoomHandler.sendEmptyMessage(100);
    }

    public BaiduMap getMap() {
        return mapView.getMap();
    }

    /**
     * The message is dropped when no handler has been set.
     */
    public void sendHandlerMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        if (zoomHandler != null) {
            zoomHandler.sendMessage(msg);
        }
    }

    /**
     * The yOffset shifts the window vertically relative to the point.
     */
    public void showInfoWindow(View view, LatLng point, int yOffset) {
        InfoWindow window = new InfoWindow(view, point, yOffset);
        showInfoWindow(window);
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        getMap().showInfoWindow(infoWindow);
    }

    /**
     * Returns the geographic rectangle now on screen, or null when the map is not available.
     */
    public LatLngBounds getLatLngBounds() {
        if (getMap() == null) {
            return null;
        }
        return getMap().getMapStatus().bound;
    }

    /**
     * Logs the current visible bounds, records the requested zoom, then animates to a status built
     * with only a zoom value.
     */
    public void setZoom(float zoomLevel) {
        Logger.log("bounds", getMap().getMapStatus().bound.toString());
        this.zoomLevel = zoomLevel;
        MapStatus.Builder zoomBuilder = new MapStatus.Builder();
        zoomBuilder.zoom(zoomLevel);
        getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(zoomBuilder.build()));
    }

    /**
     * Converts the app's location type to a map coordinate, then animates to a status built with
     * only that target.
     */
    public void setPosition(MapLocation location) {
        LatLng center = BaiduMapRenderer.locationToLatLng(location);
        MapStatus.Builder zoomBuilder = new MapStatus.Builder();
        zoomBuilder.target(center);
        getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(zoomBuilder.build()));
    }

    public void setPosition(LatLng center) {
        MapStatus.Builder zoomBuilder = new MapStatus.Builder();
        zoomBuilder.target(center);
        getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(zoomBuilder.build()));
    }

    public void clearMap() {
        getMap().clear();
    }

    /**
     * Places a marker with the bitmap as its icon and returns the overlay, so the caller can keep
     * a handle on it.
     */
    public Overlay addMarker(Bitmap bitmap, MapLocation location) {
        OverlayOptions ooMarkerLocationA = new MarkerOptions()
                .position(BaiduMapRenderer.locationToLatLng(location))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return getMap().addOverlay(ooMarkerLocationA);
    }

    public Overlay addMarker(Bitmap bitmap, LatLng latLng) {
        OverlayOptions ooMarkerLocationA = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return getMap().addOverlay(ooMarkerLocationA);
    }

    /**
     * Held so the next setOnMarkerClickListener call can remove it from the map before setting the
     * new one.
     */
    private BaiduMap.OnMarkerClickListener markerClickListener;

    /**
     * When the map is unavailable, nothing changes and the old listener stays in place.
     */
    public void setOnMarkerClickListener(BaiduMap.OnMarkerClickListener markerClickListener) {
        if (getMap() != null) {
            if (this.markerClickListener != null) {
                getMap().removeMarkerClickListener(this.markerClickListener);
            }
            this.markerClickListener = markerClickListener;
            getMap().setOnMarkerClickListener(markerClickListener);
        }
    }

    /**
     * Steps out by half a level, clamps at the map's minimum and disables the zoom-out button
     * there. For example, with a minimum of 3 and zoomLevel 3.4, the step gives 2.9, which is
     * clamped to 3, and the button turns off. The zoom-in button is re-enabled on every call,
     * since there is now room to zoom in.
     */
    public void zoomOut(ImageView mSDKImgBtnZoomIn, ImageView mSDKImgBtnZoomOut) {
        zoomLevel -= .5f;
        if (zoomLevel <= getMap().getMinZoomLevel()) {
            zoomLevel = getMap().getMinZoomLevel();
            mSDKImgBtnZoomOut.setEnabled(false);
        }
        mSDKImgBtnZoomIn.setEnabled(true);
        setZoom(zoomLevel);
    }

    /**
     * Mirrors zoomOut: adds 0.5, clamps at the maximum and disables zoom-in there, and re-enables
     * zoom-out on every call.
     */
    public void zoomIn(ImageView mSDKImgBtnZoomIn, ImageView mSDKImgBtnZoomOut) {
        zoomLevel += .5f;
        if (zoomLevel >= getMap().getMaxZoomLevel()) {
            zoomLevel = getMap().getMaxZoomLevel();
            mSDKImgBtnZoomIn.setEnabled(false);
        }
        mSDKImgBtnZoomOut.setEnabled(true);
        setZoom(zoomLevel);
    }

    public void pauseMap() {
        mapView.onPause();
    }

    public void resumeMap() {
        mapView.onResume();
    }

    public void destroyMap() {
        mapView.onDestroy();
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Changes only the stored value; the map keeps its zoom until setZoom, zoomIn or zoomOut runs.
     */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Unlike addMarker, the created overlay is not returned.
     */
    public void addOverlay(OverlayOptions options) {
        getMap().addOverlay(options);
    }

    /**
     * Limits the camera to the given bounds.
     */
    public void setStatusLimits(LatLngBounds latLngBounds) {
        getMap().setMapStatusLimits(latLngBounds);
    }

    public void doNothing() {

    }

}
