/*
 * Answers a single location column with one field map whose value is "latitude,longitude". The
 * application's location manager is tried first; if it holds a location, the response is sent
 * synchronously. Otherwise a newly built location manager is started, and its callback sends
 * either the coordinates or "0,0". The "0,0" case is the only path in this class that passes true
 * as the second argument to onExtraResponse. The last argument is always an empty string.
 */
package com.talnodex.convertible.extra;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.config.LocationConfig;
import com.talnodex.statistics.Statistics;
import com.ixnofen.logapi.tools.log.LogApi;
import com.ixnofen.sosconfig.SOSGlobalConfigEntity;
import com.ixnofen.soslocation.SOSLocationBuilder;
import com.ixnofen.soslocation.SOSLocationConfigEntity;
import com.ixnofen.soslocation.SOSLocationEntityFactory;
import com.ixnofen.soslocation.SOSLocationManager;
import com.ixnofen.soslocation.SOSLocationManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述： 单次位置请求处理
 */
public class ExtraLocationFunc implements ExtraFunc {
    public Context context;
    /**
     * The empty default is replaced by whatever the constructor receives.
     */
    public String columCode = "";
    private LocationConfig locationConfig;

    public ExtraLocationFunc(String columCode, Context context, LocationConfig locationConfig) {
        this.columCode = columCode;
        this.context = context;
        this.locationConfig = locationConfig;
    }

    @Override
    public void addExtraElement(ExtraRespon extraRespon) {
        LogApi.getInstance("talnodex/log/").debug("ExtraFunc", "ExtraLocationFunc addExtraElement begin");
        // Captured before the lookup so both branches report elapsed milliseconds; it is final for
        // use inside the listener.
        final long time = System.currentTimeMillis();
        Location location = SOSApplication.getInstance().getSosLocationManager().getLocation();
        if (location != null) {
            List<Map> lists = new ArrayList<Map>();
            Map map = new HashMap();
            map.put("metadata_column_code", columCode);
            map.put("source_metadata_column_code", "");
            map.put("type", "tsEditText");
            // Statistics is recorded before the value is put into the map; the map is still sent
            // afterwards.
            Statistics.getLocation(location, context, (int) (System.currentTimeMillis() - time));
            Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement location is not null");
            map.put("value", location.getLatitude() + "," + location.getLongitude());
            lists.add(map);
            // No generated code accompanies a plain location, hence the empty last argument.
            extraRespon.onExtraResponse(lists, false, SOSGlobalConfigEntity.retryCount, "");
        } else {
            SOSLocationConfigEntity config = (SOSLocationConfigEntity) SOSLocationEntityFactory.prepareEntity(context, 2);

            SOSLocationManager manager = SOSLocationBuilder.build(context, config);
            // Each onLocationChanged call sends its own one-element list to the same ExtraRespon.
            manager.start(new SOSLocationManagerListener() {
                @Override
                public void onLocationChanged(Location location) {
                    List<Map> lists = new ArrayList<Map>();
                    Map map = new HashMap();
                    map.put("metadata_column_code", columCode);
                    map.put("source_metadata_column_code", "");
                    map.put("type", "tsEditText");
                    // Called before the null check, so Statistics also receives a null location.
                    Statistics.getLocation(location, context, (int) (System.currentTimeMillis() - time));
                    if (location != null) {
                        Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement location is not null");
                        map.put("value", location.getLatitude() + "," + location.getLongitude());
                        lists.add(map);
                        extraRespon.onExtraResponse(lists, false, SOSGlobalConfigEntity.retryCount, "");
                    } else {
                        Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement location is null 0,0");
                        // The "0,0" placeholder keeps the field present when no location arrives,
                        // and the flag passed becomes true, unlike the other paths.
                        map.put("value", "0,0");
                        lists.add(map);
                        extraRespon.onExtraResponse(lists, true, SOSGlobalConfigEntity.retryCount, "");
                    }
                    Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement end");
                }
            });

        }

    }

}
