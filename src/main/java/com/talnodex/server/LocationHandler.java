/*
 * Looks up points of interest near a point by running one nearby query per code in POI_QUERY_TYPE,
 * in array order and each on its own thread. The caller must call assemblePoiList each time a
 * query completes. That method collects the page, starts the next category and, after the last
 * one, sorts, filters by mDistance and sends the list to the Handler. resetPoiTypeNum must run
 * before a new search. Reverse geocoding is started on a background thread, and initCalloutStyle
 * sets up callout bubbles.
 */
package com.talnodex.server;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.ellaza.map.CalloutStyle;
import com.ellaza.poiquery.PoiFavoriteInfo;
import com.ellaza.poiquery.PoiQuery;
import com.ellaza.poiquery.ReverseGeocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * the class of location tool
 */
public class LocationHandler {
    public static final int POI_SELECT_SHOW = 10006;

    /**
     * poiTypeNum indexes the next entry to query, so 0 through 5 are its valid values.
     */
    public static final int[] POI_QUERY_TYPE = {510, 511, 391, 347, 460};
    public static final int POI_QUERY_RESET = 10011;
    public static final int POI_QUERY_FAILD = 10010;
    public static final int POI_SELECT_RESULT = 10004;
    public static final int REVERSE_GEOCODER_SUCCESS = 10003;
    public static final int POI_SELECT_FINFISH = 10005;
    public static final int POI_SELECT_SUCCESS = 10001;
    public static final int LOCATION_SUCCESS = 10002;
    public static final int REVERSE_GEOCODER_ERROR = 10012;
    
    //MAP终端终端距离范围
    public static final int DISTANCE_RANGE_OFFSET = 150;
    public static final String INTENT_KEY_POINTINFO= "pointInfo";
    public static final String INTENT_KEY_CUS_CODE= "customerCode";
    public static final String INTENT_KEY_TITLENAME= "titleName";
   
	public static final int POI_SELECT_NOT = 10007;

	public  static final int RETRY_LOCATION = 10008;
	public  static final int SHOW_LISTVIEW_DATA = 10009;
    private PoiQuery mPoiQuery;
    private Handler mHandler;
    private int poiTypeNum = 0;
    private ArrayList<PoiFavoriteInfo> mItems = new ArrayList<PoiFavoriteInfo>();
    private ReverseGeocoder mReverseGeocoder;
    private Point mPoint = null;
    private float mDistance;


    /**
     * Orders entries by ascending distance, using the difference of the two distances as the
     * result.
     */
    class SortByDistance implements Comparator<PoiFavoriteInfo> {
        @Override
        public int compare(PoiFavoriteInfo obj1, PoiFavoriteInfo obj2) {
            if (obj1.distance != obj2.distance)
                return (obj1.distance - obj2.distance);
            else
                return 0;
        }
    }

    public LocationHandler(PoiQuery mPoiQuery, ReverseGeocoder mReverseGeocoder, Handler mHandler) {
        this.mPoiQuery = mPoiQuery;
        this.mReverseGeocoder = mReverseGeocoder;
        this.mHandler = mHandler;
    }

    public void resetPoiTypeNum() {
        this.poiTypeNum = 0;
        this.mItems = new ArrayList<PoiFavoriteInfo>();
    }

    public int getPoiTypeNum() {
        return poiTypeNum;
    }

    public void setmDistance(float mDistance) {
        this.mDistance = mDistance;
    }

    /**
     * Stores the point for the chained calls from assemblePoiList. Once every category has been
     * issued it does nothing. For example, poiTypeNum 4 queries the last code and becomes 5, and
     * the next call is a no-op.
     */
    public void queryPoi(final Point point) {
        mPoint = point;
        if (poiTypeNum + 1 <= LocationHandler.POI_QUERY_TYPE.length) {
            final int type = LocationHandler.POI_QUERY_TYPE[poiTypeNum];
            poiTypeNum++;
            new Thread() {
                @Override
                public void run() {
                    mPoiQuery.queryNearby(point, type, null);
                }
            }.start();
        }
    }

    /**
     * Only starts the geocoder on a new thread. The result is not handled in this class.
     */
    public void startReverseGeocoder(final Point mPoint) {
        //开启子线程开始重查询
        new Thread() {
            @Override
            public void run() {
                mReverseGeocoder.start(mPoint);
            }
        }.start();
    }

    /**
     * Appends the current result page to mItems. After the last category, it sorts all items by
     * ascending distance, drops those farther than mDistance, and posts the list as
     * SHOW_LISTVIEW_DATA. Otherwise it queries the next category. mItems is replaced with a fresh
     * list by resetPoiTypeNum.
     */
    public void assemblePoiList() {
        if (mPoiQuery.getResultNumber() != 0) {
            int begin = mPoiQuery.getCurrentPageFirstResultIndex();
            int end = mPoiQuery.getCurrentPageLastResultIndex();
            for (int i = begin; i <= end; i++) {
                PoiFavoriteInfo info = mPoiQuery.getResultAsPoiFavoriteInfo(i);
                mItems.add(info);
            }
        }
        // queryPoi has already advanced poiTypeNum, so after the fifth query it equals 5 and this
        // branch finishes the search.
        if (poiTypeNum >= LocationHandler.POI_QUERY_TYPE.length) {
            Collections.sort(mItems, new SortByDistance());
            // Walks backwards so that each removal does not shift the indices still to be checked.
            for (int i = mItems.size() - 1; i >= 0; i--) {
                PoiFavoriteInfo pfi = mItems.get(i);
                if (pfi.distance > mDistance) {
                    mItems.remove(i);
                }
            }

            Message msg = new Message();
            // The list itself is handed over. resetPoiTypeNum later swaps in a new list and leaves
            // this one untouched.
            msg.obj = mItems;
            msg.what = LocationHandler.SHOW_LISTVIEW_DATA;
            mHandler.sendMessage(msg);
        }else{
        	//继续请求poi查询
        	queryPoi(mPoint);
        }
    }

    /**
     * Changes the given style in place and returns the same object. leftIcon ends as 107.
     */
    public CalloutStyle initCalloutStyle(CalloutStyle style) {
        style.anchor.set(0.5f, 0.0f); //设置气泡点

        style.leftIcon = 0;
        style.rightIcon = 106; //气泡右侧更多锚点图标
        style.leftIcon = 107; //气泡左侧图标

        style.subtitleSize = 14;//副标题大小
        style.subtitleColor = 0xff898989;//副标题颜色

        style.titleSize = 17;//标题大小
        style.titleColor = 0xff333333;//标题颜色
        return style;
    }
}
