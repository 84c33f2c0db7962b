/*
 * Obtains the device position through the Baidu LocationClient, and runs reverse-geocoding and
 * nearby-POI searches, reporting each outcome to a single LocationCallback. The SDK listeners
 * never call that callback directly: the location listener and the two search listeners post
 * Messages to one Handler, whose switch on msg.what calls the matching notify method, so results
 * arrive on the thread whose Looper the Handler is bound to. start() resets the retry count and
 * starts the client, which repeats fixes every 3000 ms. A fix with an address stops the client and
 * reports success, while fixes without one count toward a timeout. Call setCallback before
 * start(), because each notify method drops its result while the callback is null.
 */
package com.talnodex.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.dao.PointInfo;
import com.talnodex.log.Logger;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.PoiSearchHelper;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.server.LocationHandler;

import java.util.ArrayList;
import java.util.List;

public class BaiduLocationProvider implements BaseHandler.HandlerListener, LocationProvider {
    private String tag = "LocationBaidu";
    /**
     * Set from each fix: "gps" for a GPS fix, "network" for any other type code, including the
     * failure codes.
     */
    private String locType;
    /**
     * The latest fix fills these fields, and the reverse-geocode branch of the handler reuses them
     * for the coordinates it reports.
     */
    private double longitude;//经度
    private double latitude;//纬度
    private float radius;//精度
    private String address;
    private BaiduLocationListener locationListener;
    private LocationClient locationClient;
    private Context context;
    /**
     * Counts failed address lookups: start() resets it to 1, the handler's case 0 raises it, and
     * the run times out once it exceeds 2.
     */
    private int retryCount = 1;
    private PoiSearchHelper poiSearcher;
    private ReverseGeocoder reverseGeocoder;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * this provider; every listener result passes through here.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Name of the first POI in the latest reverse-geocode result, or null when that result had
        // none.
        private String pendingAddress;
        private ArrayList<PointInfo> pendingPoiList = new ArrayList<PointInfo>();

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted for a fix without a usable address. Tracing from start(), the first such
                // fix raises retryCount to 2 and waits for the next scan; the second raises it to
                // 3, which stops the client and reports a timeout.
                case 0:
                    retryCount++;
                    if (retryCount > 2) {
                        Log.i(tag, "trying to location is out of limit");
                        stopLocation();
                        notifyLocationTimeout();//通知定位超时
                    }
                    break;
                // Reports the stored fix fields, then stops the client; the fix listener has
                // already called destroy(), and stopLocation only stops when isStarted is true.
                case 1:
                    Log.i(tag, "location success");
                    notifyLocationSuccess();
                    stopLocation();
                    break;
                case LocationHandler.SHOW_LISTVIEW_DATA: {
                    // msg.obj must be the ArrayList<PointInfo> built by the POI listener, or this
                    // unchecked cast fails.
                    pendingPoiList = (ArrayList<PointInfo>) msg.obj;
                    notifyPoiList(pendingPoiList);
                    break;
                }
                case LocationHandler.REVERSE_GEOCODER_SUCCESS: {
                    // 逆地理编码成功
                    ReverseGeoCodeResult result = (ReverseGeoCodeResult) msg.obj;
                    // The address from the result replaces the one stored from the fix.
                    address = result.getAddress();
                    pendingAddress = null;
                    if (result.getPoiList() != null && result.getPoiList().size() > 0) {
                        PoiInfo poiInfo = result.getPoiList().get(0);
                        pendingAddress = poiInfo.name;
                    }
                    // Latitude and longitude come from the fields of the last location fix, not
                    // from the reverse-geocode result, and distance is fixed at 0.
                    PointInfo info = new PointInfo();
                    info.setLongitude(longitude);
                    info.setLatitude(latitude);
                    info.setDistance(0);
                    info.setAddress(address);
                    info.setPoiName(pendingAddress);
                    notifyReverseGeoLocation(info);
                    break;
                }
                // 错误回调
                case LocationHandler.POI_QUERY_FAILD: {
                    notifyNetworkError();
                    break;
                }
                // The reverse-geocode listener posts an empty string, so the fixed fallback text
                // is what reaches onGeoError.
                case LocationHandler.REVERSE_GEOCODER_ERROR: {
                    String message = (String) msg.obj;
                    if (TextUtils.isEmpty(message)) {
                        message = "地理名称获取失败";
                    }
                    notifyError(message);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private LocationCallback listener;

    /**
     * The client and the searchers are built here, so the location listener is registered before
     * any start() call.
     */
    public BaiduLocationProvider(Context context) {
        this.context = context;
        initClient();
        initSearchers();
    }

    @Override
    public void setCallback(LocationCallback locationCallback) {
        this.listener = locationCallback;
    }

    @Override
    public void start() {
        // Resetting here gives each start() the full allowance of two address-less fixes before it
        // times out.
        retryCount = 1;
        startLocation();
    }

    @Override
    public void destroy() {
        // Stops fixes first and then removes every queued handler message, so nothing that was
        // still queued reaches the callback after this call.
        stopLocation();
        removeCallbacks();
    }

    /**
     * Reverse-geocodes the point given by loc's integer pointX and pointY, converted through
     * BaiduMapRenderer.locationToLatLng; the answer comes back later through the handler as
     * onReverseGeoResult or onGeoError.
     */
    @Override
    public void showLocation(Location loc) {
        if (reverseGeocoder != null) {
            Point point = new Point(loc.getPointX(), loc.getPointY());
            reverseGeocoder.reverseGeocode(BaiduMapRenderer.locationToLatLng(new MapLocation(
                    (int) point.x, (int) point.y)));
        } else {
            Logger.error(tag, "mLocationHandler is null");
        }
    }

    /**
     * Searches around the location's pointX and pointY with a radius argument of 150; results
     * arrive as onPoiListReceived or onNetworkError, and a null location is only logged.
     */
    @Override
    public void searchNearby(Location location) {
        if (location != null) {
            if (poiSearcher != null) {
                poiSearcher.searchNearby(BaiduMapRenderer.locationToLatLng(new MapLocation(location.getPointX(), location.getPointY())), 150);
            } else {
                Logger.error(tag, "mLocationHandler is null");
            }
        } else {
            Logger.error(tag, "location is null");
        }
    }

    /**
     * Removes queued messages before stopping, the reverse order of destroy(); retryCount stays as
     * it is until the next start().
     */
    @Override
    public void pause() {
        removeCallbacks();
        stopLocation();
    }

    /**
     * Runs for each fix the client delivers, about every 3000 ms while it is started. It stores
     * the fix in the outer fields, logs a summary, and judges success only by whether an address
     * came back.
     */
    class BaiduLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            VdsAgent.onReceiveLocation(this, location);
            int locType = location.getLocType();
            address = location.getAddrStr();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            BaiduLocationProvider.this.locType = locType == BDLocation.TypeGpsLocation ? "gps" : "network";
            radius = location.getRadius();
            // This text is only written to Log.i and nothing else reads it.
            StringBuilder sb = new StringBuilder(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(locType);
            sb.append("\nlatitude : ");
            sb.append(latitude);
            sb.append("\nlontitude : ");
            sb.append(longitude);
            sb.append("\nradius : ");
            sb.append(radius);
            switch (location.getLocType()) {
                case BDLocation.TypeGpsLocation:

                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());
                    sb.append("\nheight : ");
                    sb.append(location.getAltitude());
                    sb.append("\ndirection : ");
                    sb.append(location.getDirection());
                    sb.append("\naddr : ");
                    sb.append(location.getAddrStr());
                    sb.append("\ndescribe : ");
                    sb.append("gps定位成功");
                    break;
                case BDLocation.TypeNetWorkLocation:
                    sb.append("\naddr : ");
                    sb.append(location.getAddrStr());
                    // 运营商信息
                    sb.append("\noperationers : ");
                    sb.append(location.getOperators());
                    sb.append("\ndescribe : ");
                    sb.append("网络定位成功");
                    break;
                case BDLocation.TypeOffLineLocation:
                    sb.append("\ndescribe : ");
                    sb.append("离线定位成功，离线定位结果也是有效的");
                    break;
                case BDLocation.TypeServerError:
                    sb.append("\ndescribe : ");
                    sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间，会有人追查原因");
                    break;
                case BDLocation.TypeNetWorkException:
                    sb.append("\ndescribe : ");
                    sb.append("网络不同导致定位失败，请检查网络是否通畅");
                    break;
                case BDLocation.TypeCriteriaException:
                    sb.append("\ndescribe : ");
                    sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
                    break;
                default:
                    break;
            }
            Log.i(tag, sb.toString());
            // An empty address, or the literal text "null", counts as a failed fix: address is
            // replaced with placeholder text, message 0 is posted, and the client keeps scanning.
            if (TextUtils.isEmpty(address) || "null".equals(address)) {
                address = "地址获取失败";
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                // destroy() stops the client and drops queued messages before message 1 is posted,
                // so this call cannot remove its own success message.
                destroy();
                if (handler != null) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * Asks for GPS, high accuracy, gcj02 coordinates and an address with every fix. The address
     * request is what the success test in onReceiveLocation depends on, and the 3000 ms scan span
     * sets the pace of the retries.
     */
    private void initClient() {
        locationClient = new LocationClient(context);
        locationListener = new BaiduLocationProvider.BaiduLocationListener();
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);                                               // 打开gps
        option.setCoorType("gcj02");                                           // 设置坐标类型
        option.setProdName("com.talnodex.sales.4.0");                             // 设置产品线名称
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 高精度
        option.setIsNeedAddress(true);                                         // 返回的定位结果包含地址信息
        option.setOpenGps(true);                                               // 打开gps
        option.setScanSpan(3000);                                              // 设置发起定位请求的间隔时间为3000ms
        locationClient.setLocOption(option);
    }

    /**
     * A client that is already started is left alone, so repeated start() calls don't restart
     * scanning.
     */
    private void startLocation() {
        Log.i(tag, "startLocation");
        if (locationClient != null) {
            if (!locationClient.isStarted()) {
                locationClient.start();
            }
        }
    }

    private void stopLocation() {
        Log.i(tag, "stopLocation");
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
        }
    }

    private void notifyLocationSuccess() {
        if (listener != null) {
            Location location = new Location();
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setLocType(locType);
            location.setAddress(address);
            location.setRadius(radius);
            // Map coordinates are degrees times 1e5, truncated toward zero by the int cast:
            // longitude 116.5 gives pointX 11650000 and latitude 39.5 gives pointY 3950000.
            location.setPointX((int) (longitude * 1e5));
            location.setPointY((int) (latitude * 1e5));
            listener.onLocationSuccess(location);
        }
    }

    private void notifyLocationTimeout() {
        if (listener != null) {
            listener.onLocationTimeout();
        }
    }

    /**
     * Uses the same ×1e5 conversion as notifyLocationSuccess, but leaves radius and locType unset.
     */
    private void notifyReverseGeoLocation(PointInfo info) {
        if (listener != null) {
            Location location = new Location();
            location.setLatitude(info.getLatitude());
            location.setLongitude(info.getLongitude());
            location.setAddress(info.getAddress());
            location.setPoiName(info.getPoiName());
            location.setPointX((int) (info.getLongitude() * 1e5));
            location.setPointY((int) (info.getLatitude() * 1e5));
            listener.onReverseGeoResult(location);
        }
    }

    private void notifyError(String message) {
        if (listener != null) {
            listener.onGeoError(message);
        }
    }

    private void notifyPoiList(List<PointInfo> list) {
        if (listener != null) {
            listener.onPoiListReceived(list);
        }
    }

    private void notifyNetworkError() {
        if (listener != null) {
            listener.onNetworkError("请检查网络");
        }
    }

    /**
     * A null token removes every pending Message and Runnable on the handler.
     */
    private void removeCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initSearchers() {
        /** 创建逆地址查找 */
        reverseGeocoder = new ReverseGeocoder(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A null result or any error code is posted as REVERSE_GEOCODER_ERROR with an
                // empty string as its text.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    // 遇到错误，
                    Message message = new Message();
                    message.obj = "";
                    message.what = LocationHandler.REVERSE_GEOCODER_ERROR;
                    handler.sendMessage(message);
                } else {
                    sendReverseGeoResult(result);
                }
            }

            // Forward geocoding is never requested here, so its result is ignored.
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }
        });

        /** 初始化搜索模块，注册事件监听 */
        poiSearcher = new PoiSearchHelper(new OnGetPoiSearchResultListener() {
            public void onGetPoiResult(PoiResult result) {
                // A failed search reaches the callback only as the generic network-error text.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Message message = new Message();
                    message.what = LocationHandler.POI_QUERY_FAILD;
                    if (null != handler) {
                        handler.sendMessage(message);
                    }
                } else {
                    // 成功，取出POI结果
                    List<PoiInfo> list = result.getAllPoi();
                    Message message = new Message();
                    ArrayList<PointInfo> resList = new ArrayList<PointInfo>();
                    // Each PoiInfo becomes a PointInfo carrying its name, address, distance and
                    // coordinates, kept in the order the SDK returned them.
                    for (PoiInfo info : list) {
                        PointInfo pi = new PointInfo();
                        pi.setPoiName(info.name);
                        pi.setAddress(info.address);
                        pi.setDistance(info.distance);
                        pi.setLongitude(info.location.longitude);
                        pi.setLatitude(info.location.latitude);
                        resList.add(pi);
                    }
                    message.obj = resList;
                    message.what = LocationHandler.SHOW_LISTVIEW_DATA;
                    if (null != handler) {
                        handler.sendMessage(message);
                    }
                }
            }

            // The detail and indoor callbacks only log an empty line.
            public void onGetPoiDetailResult(PoiDetailResult result) {
                Log.e("TAG", "");
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult arg0) {
                Log.e("TAG", "");
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult arg0) {
                Log.e("TAG", "");
            }
        });
    }

    /**
     * Messages from BaseHandler go to the same handler; msg must be an android.os.Message, or the
     * cast throws ClassCastException.
     */
    @Override
    public <T> void onResult2(T msg) {
        handler.sendMessage((Message) msg);
    }

    /**
     * Hands the whole result to the handler, which reads the address and the first POI on the
     * handler's thread.
     */
    private void sendReverseGeoResult(ReverseGeoCodeResult result) {
        Message message = new Message();
        message.obj = result;
        message.what = LocationHandler.REVERSE_GEOCODER_SUCCESS;
        handler.sendMessage(message);
    }
}
