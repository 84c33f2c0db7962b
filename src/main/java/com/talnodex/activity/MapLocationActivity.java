/*
 * Shows one location passed in intent extras as a marked point with its address on an in-app map.
 * The map view reports through zoomHandler: message 100 means the map can be used, which sets a
 * base zoom, marks it ready and only then reads the extras and draws the marker. Message 103
 * carries whether zooming in and out is still possible and toggles the two buttons. Zoom clicks
 * are ignored until that ready message arrives, and pause, resume and destroy are forwarded to the
 * map view.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.ixnofen.soslocation.CoordinateConverter;

public class MapLocationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the converted point scaled by 100000 and cut to int, x for longitude and y for
     * latitude, reused on each showLocation call.
     */
    private Point markerPoint = new Point(0, 0);
    private TextView titleText, leftText, rightText;

    private double latitude = 0;
    private double longitude = 0;
    private String address;

    private TalnodexMapView mapView;
    private ImageView zoomOutButton, zoomInButton;

    private boolean mapReady = false;

    @SuppressLint("HandlerLeak")
    public Handler zoomHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Zoom 14 is the fallback when no location is shown; showLocation changes it
                    // to 16 when the extras hold coordinates.
                    mapView.setZoom(14);
                    mapReady = true;
                    initData();
                    break;
                case 103:
                    // A missing zoomIn or zoomOut key reads as false and disables that button.
                    Bundle b = msg.getData();
                    if (!b.getBoolean("zoomIn")) {
                        zoomInButton.setEnabled(false);
                    } else {
                        zoomInButton.setEnabled(true);
                    }

                    if (!b.getBoolean("zoomOut")) {
                        zoomOutButton.setEnabled(false);
                    } else {
                        zoomOutButton.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Missing extras default to 0, which showLocation treats as no location.
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        address = intent.getStringExtra("address");
        showLocation();
    }

    private void showLocation() {
        // A coordinate of exactly 0 on either axis also skips drawing, so points on the equator or
        // the prime meridian are never shown.
        if (latitude == 0 || longitude == 0)
            return;

        double[] result = CoordinateConverter.convert(latitude, longitude);
        // result[0] is the latitude and result[1] the longitude; for example 30.123456 becomes
        // 3012345, since the cast drops the fraction.
        markerPoint.set((int) (result[1] * 100000), (int) (result[0] * 100000));
        MapLocation location = new MapLocation(markerPoint.x, markerPoint.y);
        mapView.setZoom(16);
        mapView.setPosition(location);
        Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.work_icon_location_red);
        mapView.addMarker(pin, BaiduMapRenderer.locationToLatLng(location));

        View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.map_info_window_singleline, null, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setText(address);

        // The info window is anchored at the same point as the pin and offset by the pin's
        // negative height.
        mapView.showInfoWindow(view, BaiduMapRenderer.locationToLatLng(location), -pin.getHeight());
    }

    @Override
    public void initView() {
        leftText = (TextView) findViewById(R.id.top_left_text);
        leftText.setOnClickListener(this);
        leftText.setText("返回");
        titleText = (TextView) findViewById(R.id.top_activity_name);
        titleText.setText("位置信息");
        rightText = (TextView) findViewById(R.id.top_right_text);
        rightText.setVisibility(View.INVISIBLE);

        mapView = (TalnodexMapView) findViewById(R.id.bmapView);
        // The handler is registered here so the map's ready and zoom-state messages reach this
        // activity; initData runs only from that ready message.
        mapView.setZoomHandler(zoomHandler);

        zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
        zoomOutButton.setOnClickListener(this);

        zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
        zoomInButton.setOnClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_customer_punctuation;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();
                break;
            case R.id.btn_zoom_in:
                if (mapReady)
                    mapView.zoomIn(zoomInButton, zoomOutButton);
                break;
            case R.id.btn_zoom_out:
                if (mapReady)
                    mapView.zoomOut(zoomInButton, zoomOutButton);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.pauseMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.resumeMap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.destroyMap();
        mapView = null;
    }
}
