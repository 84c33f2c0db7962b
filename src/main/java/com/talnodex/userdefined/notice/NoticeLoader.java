/*
 * Loads notice data for a screen by delegating to NoticeDataManager and logs the call and the
 * number of records returned.
 */
package com.talnodex.userdefined.notice;

import android.app.Activity;
import android.content.Context;

import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeLoader {
    private static final String TABLE_NAME = "ixnofen_notice_tb";
    
    private static final String TAG = "PublizeLoad";

    private Activity activity;
    private Context context;
    private ArrayList<HashMap<String,Object>> data;
    
    public NoticeLoader(Activity atx,Context ctx){
        this.activity = atx;
        this.context = ctx;
        data = new ArrayList<HashMap<String,Object>>();

    }
    
    /*
     * 获取公告数据
     */
    public ArrayList<HashMap<String, Object>> getPublizeData() {
		LogApi.getInstance("talnodex/log/").debug(TAG, "getPublizeData");
		// Each call replaces the held list with a fresh query result instead of appending to it.
		data = new NoticeDataManager(context).queryNotices();
		LogApi.getInstance("talnodex/log/").debug(TAG, "getPublizeData end size = " + data.size());
        return data;
    }

}
