/*
 * Draws a list of LocationInfo records as Baidu map markers and tracks which one is selected.
 * setLocations or refreshOverlays wipes the map and then passes each matching record through
 * addOverlay. addOverlay parses the coordinate, picks an icon by status, and appends the marker to
 * overlays and its MapLocation to overlayItems at the same index, so one position names the same
 * point in both lists. selectedIndex decides which position gets the selected icon and the info
 * window. Results go back through the supplied Handler: what 104 with arg1 set to the index when a
 * marker is tapped, and REPORT_LOCATION_MAP_SUCESS after every rebuild.
 */
package com.talnodex.exreport.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.util.Constants;
import com.talnodex.log.Logger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationOverlayManager {

    private Handler handler;
    private TalnodexMapView mapView;
    private Context context;
    /**
     * Position in overlays and overlayItems of the selected marker. It starts at 0, so until
     * selectItem runs, the first marker added gets the selected icon and info window.
     */
    int selectedIndex;
    /**
     * Filter from the last refresh, reused by selectItem and updateAddress to rebuild the same
     * subset.
     */
    private String currentFilter;
    private ArrayList<LocationInfo> locations;

    /**
     * Parallel lists that addOverlay fills together and clearAll empties together, so their
     * indexes always line up.
     */
    private List<Overlay> overlays = new ArrayList<>();
    private List<MapLocation> overlayItems = new ArrayList<>();
    /**
     * The MapLocation whose info window is open. addOverlay sets it and clearAll nulls it, so it
     * stays null after a refresh that adds fewer than selectedIndex + 1 markers.
     */
    MapLocation selectedMarker;
    int markerLimit = 1000;

    public List<MapLocation> getOverlayItems() {
        return overlayItems;
    }

    public LocationOverlayManager(Context context, TalnodexMapView mapView, Handler handler) {
        this.handler = handler;
        this.mapView = mapView;
        this.context = context;
        // Finds the tapped marker by identity in overlays. Because both lists grow in step, arg1
        // is also a valid index into overlayItems and for selectItem. Returning true consumes the
        // click even when nothing matches.
        this.mapView.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                for(int i=0; i<overlays.size(); i++) {
                    if (overlays.get(i) == marker) {
                        Message message = new Message();
                        message.what = 104;
                        message.arg1 = i;
                        message.arg2 = 1;
                        LocationOverlayManager.this.handler.sendMessage(message);
                        break;
                    }
                }
                return true;
            }
        });

    }

    /**
     * Removes every marker and forgets the selection. refreshOverlays calls this first, so markers
     * never pile up across refreshes.
     */
    public void clearAll() {
        mapView.clearMap();
        overlays.clear();
        overlayItems.clear();
        selectedMarker = null;
    }

    /**
     * Linear search of overlayItems by LocationInfo code. A miss returns 0, which looks the same
     * as a match on the first item; use indexOfCodeOrNegative when a miss must be detected.
     */
    public int indexOfCode(String code) {
        if (overlayItems != null) {
            for (int i=0; i<overlayItems.size(); i++) {
                if (overlayItems.get(i).getInfo().getCode().equals(code)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Same search as indexOfCode, but it returns -1 when no item's code equals the argument.
     */
    public int indexOfCodeOrNegative(String code) {
        if (overlayItems != null) {
            for (int i=0; i<overlayItems.size(); i++) {
                if (overlayItems.get(i).getInfo().getCode().equals(code)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void onDataChanged() {

    }

    /**
     * Icons decoded lazily by loadBitmaps and kept for the manager's lifetime, so each resource is
     * decoded at most once.
     */
    private Bitmap redMarker, redMarkerSelected, blueMarker, blueMarkerSelected, greyMarker, greyMarkerSelected;

    /**
     * Stores the data and rebuilds. The refresh sets selectedMarker only when a marker lands at
     * selectedIndex, and only then is the map moved to it.
     */
    public void setLocations(ArrayList<LocationInfo> locations, String filter) {
        this.locations = locations;
        refreshOverlays(filter);
        if (selectedMarker != null) {
            mapView.setPosition(selectedMarker); // the map shows the marker whose window is open
        }
    }

    /**
     * Indexes the full, unfiltered list. A position from overlayItems matches it only when every
     * location passed the filter and had a usable coordinate.
     */
    public LocationInfo getLocation(int position) {
        return this.locations.get(position);
    }

    /**
     * 刷新地图上的标记
     */
    public void refreshOverlays(String filter) {
        currentFilter = filter;
        clearAll();
        loadBitmaps();
        int pointValid = 0;
        if (locations != null && locations.size() != 0) {
            int leftLon = 0; // 左边经度
            int rightLon = 0; // 右边经度
            int topLat = 0; // 上边纬度
            int bottomLat = 0; // 下边纬度
            for (int i = 0; i < locations.size(); i++) {
                // A location passes when the filter is REPORT_LOCATION_ALL or equals its status.
                // The filter must not be null, because a null filter reaches filter.equals.
                if (Constants.REPORT_LOCATION_ALL.equals(filter)
                        || filter.equals(locations.get(i).getStatus())) {
                    LocationInfo location = locations.get(i);
                    Point convertedPoint = new Point();
                    // addOverlay fills the Point with the scaled integer coordinates. A null
                    // return means the coordinate was missing or unparsable and no marker was
                    // drawn.
                    MapLocation coordinate = addOverlay(pointValid, location, convertedPoint);
                    // pointValid advances only when a marker is added, so selectedIndex is
                    // matched against the index in overlays.
                    if (coordinate != null) {
                        pointValid++;
                        if (bottomLat == 0) {
                            bottomLat = convertedPoint.y;
                        } else {
                            bottomLat = Math.min(bottomLat, convertedPoint.y);
                        }
                        leftLon = leftLon == 0 ? convertedPoint.x : Math.min(
                                leftLon, convertedPoint.x);
                        topLat = Math.max(topLat, convertedPoint.y);
                        rightLon = Math.max(rightLon, convertedPoint.x);
                    }
                }
            }
        }
        // Sent after every rebuild, including when locations is null or empty or nothing matched
        // the filter.
        handler.sendEmptyMessage(Constants.REPORT_LOCATION_MAP_SUCESS);
    }

    /**
     * Writes the address into the selected marker's LocationInfo, then rebuilds all markers from
     * the locations list so titles and the info window are regenerated through buildAddressText.
     */
    public void updateAddress(String address) {
        if (selectedMarker != null) {
            LocationInfo locationToFill = selectedMarker.getInfo();
            locationToFill.setAddress(address);
            if (locationToFill != null) {
                selectedMarker.setTitle(buildAddressText(locationToFill));
            }
        }
        refreshOverlays(currentFilter);
    }

    /**
     * Returns null when nothing is selected or the selected marker carries no LocationInfo.
     */
    public LocationInfo getSelectedLocation() {
        if (selectedMarker != null) {
            if (selectedMarker.getInfo() != null) {
                return selectedMarker.getInfo();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * position must lie within overlayItems. The following refresh clears selectedMarker, and
     * addOverlay sets it again to the rebuilt item at that position, drawn with the selected icon
     * and info window.
     */
    public void selectItem(int position) {
        selectedIndex = position;
        selectedMarker = overlayItems.get(position);
        mapView.setPosition(selectedMarker);
        mapView.clearMap();
        refreshOverlays(currentFilter);
    }

    /**
     * Red and grey statuses get their own icon pairs; any other status, including null, falls
     * through to blue.
     */
    private Bitmap pickMarkerBitmap(LocationInfo location, boolean selected) {
        Bitmap icon;
        if (Constants.REPORT_LOCATION_RED.equals(location.getStatus())) {
            Logger.info("LocationOverlay", location.getName() + "红色图标");
            icon = selected ? redMarkerSelected : redMarker;
        } else if (Constants.REPORT_LOCATION_GREY.equals(location.getStatus())) {
            Logger.info("LocationOverlay", location.getName() + "灰色图标");
            icon = selected ? greyMarkerSelected : greyMarker;
        } else {
            Logger.info("LocationOverlay", location.getName() + "蓝色图标");
            icon = selected ? blueMarkerSelected : blueMarker;
        }
        return icon;
    }

    /**
     * The coordinate is a comma-separated string. Element 1 is passed first and element 0 second
     * to CoordinateConverter. A null string, fewer than two parts or a non-number returns null
     * before anything is added to either list.
     */
    private MapLocation addOverlay(int itemIndex, LocationInfo location, Point p) {
        String coord = location.getCoordinate();
        if (coord == null) {
            return null;
        }
        String[] arr = coord.split(",");
        if (arr.length < 2) {
            return null;
        }
        double[] pair;
        try {
            pair = CoordinateConverter.convert(Double.parseDouble(arr[1]), Double.parseDouble(arr[0]));
        } catch (NumberFormatException e) {
            return null;
        }
        // Both values are scaled by 100000 and truncated to int. For example, pair {30.12345678,
        // 120.5} gives x 12050000 and y 3012345, and p and the MapLocation receive the same
        // values.
        p.set((int) (pair[1] * 100000), (int) (pair[0] * 100000));
        Bitmap icon = pickMarkerBitmap(location, itemIndex == selectedIndex);
        MapLocation item = new MapLocation((int) (pair[1] * 100000), (int) (pair[0] * 100000));
        item.setInfo(location);
        String title = buildAddressText(location);
        String content = buildTimeText(location);
        // Caps the title at 40 characters in total: a 50-character title becomes its first 37
        // characters plus "...". Content is capped the same way at 30.
        if (title.length() > 40) {
            title = title.substring(0, 37) + "...";
        }
        if (content.length() > 30) {
            content = content.substring(0, 27) + "...";
        }
        item.setTitle(title);
        item.setContent(content);
        // The selected item gets an info window built from the trimmed title and content, offset
        // by minus the icon height, and becomes selectedMarker.
        if (itemIndex == selectedIndex) {
            View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.infoview_location, null, false);
            ((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.tv_content)).setText(item.getContent());
            mapView.showInfoWindow(view, BaiduMapRenderer.locationToLatLng(item), -icon.getHeight());
            selectedMarker = item;
        }
        // Both lists are appended together to keep their indexes aligned.
        overlays.add(mapView.addMarker(icon, item));
        overlayItems.add(item);
        return item;
    }

    private void loadBitmaps() {
        if (redMarker == null) {
            redMarker = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.figures_executive_complete);
        }
        if (redMarkerSelected == null) {
            redMarkerSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_position);
        }
        if (blueMarker == null) {
            blueMarker = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.figures_executive_blue);
        }
        if (blueMarkerSelected == null) {
            blueMarkerSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_location);
        }
        if (greyMarker == null) {
            greyMarker = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.figures_executive_grey);
        }
        if (greyMarkerSelected == null) {
            greyMarkerSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.gray_position);
        }
    }

    /**
     * A null or empty address shows a status text instead: address state 0 gives the in-progress
     * message and any other state gives the failure-and-retry message.
     */
    private String buildAddressText(LocationInfo location) {
        String address;
        String addressLocation = location.getAddress();
        String locationState = "";
        if (TextUtils.isEmpty(addressLocation)) {
            switch (location.getAddressState()) {
                case 0:
                    locationState = "正在获取定位地址...";
                    break;
                default:
                    locationState = "获取地址失败, 点击重试";
                    break;
            }
            address = "地址：" + locationState;
        } else {
            address = "地址：" + addressLocation;
        }
        return address;
    }

    private String buildTimeText(LocationInfo location) {
        return "时间：" + location.getTime();
    }

}
