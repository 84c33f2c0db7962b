/*
 * Builds one form-field map per configured column code and hands the list to the given
 * ExtraRespon. Columns "v30_md_customer.location" and "v30_md_distributor.location" get a
 * "latitude,longitude" string, and every other column gets a "userId_millis" code that is also
 * passed back as the response's last argument. When the application's location manager already
 * holds a location, the list is built and sent at once on the calling thread. Otherwise a new
 * location manager is built and started, and the list is built and sent from its callback, using
 * "0,0" for the location columns if that callback gets no location.
 */
package com.talnodex.convertible.extra;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 位置字段填经纬度，其余字段填生成的编码
 */
public class ExtraAahLocationFunc implements ExtraFunc {
    /**
     * Column codes to fill; each one yields one map, and the maps keep this order.
     */
    public List<String> columCodes;
    public Context context;
    private LocationConfig locationConfig;

    public ExtraAahLocationFunc(List<String> columCodes, Context context, LocationConfig locationConfig) {
        this.columCodes = columCodes;
        this.context = context;
        this.locationConfig = locationConfig;
    }

    @Override
    public void addExtraElement(ExtraRespon extraRespon) {
        LogApi.getInstance("talnodex/log/").debug("ExtraFunc", "ExtraLocationFunc addExtraElement begin");
        // Start time for the elapsed milliseconds given to Statistics; it is final so the
        // anonymous listener below can read it.
        final long time = System.currentTimeMillis();
        // A non-null cached location lets the whole response happen synchronously, before
        // addExtraElement returns.
        Location location = SOSApplication.getInstance().getSosLocationManager().getLocation();
        if (location != null) {
            List<Map> lists = new ArrayList<Map>();
            // Generated once, so all non-location columns share the same code. For example, user
            // id 42 at millisecond 1000 gives "42_1000". The empty-string concatenation forces
            // string building whatever getUserId returns.
            String extraValue = PersistentSharedConfig.getUserId(context) + "" + "_" + new Date().getTime();
            for (String columCode : columCodes) {
                Map map = new HashMap();
                map.put("source_metadata_column_code", "");
                map.put("type", "tsEditText");
                // Only these two exact codes receive coordinates. The value joins the two doubles
                // with a comma, so 31.2 and 121.5 become "31.2,121.5".
                if (columCode.equals("v30_md_customer.location") || columCode.equals("v30_md_distributor.location")) {
                    map.put("metadata_column_code", columCode);
                    map.put("value", location.getLatitude() + "," + location.getLongitude());
                } else {
                    map.put("metadata_column_code", columCode);
                    map.put("value", extraValue);
                }
                lists.add(map);
            }
            // In this branch Statistics is recorded before the response is sent; the listener
            // branch records it afterwards.
            Statistics.getLocation(location, context, (int) (System.currentTimeMillis() - time));
            Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement location is not null");
            extraRespon.onExtraResponse(lists, false, SOSGlobalConfigEntity.retryCount, extraValue);
        } else {
            // No cached location, so a separate manager is configured from the prepared entity,
            // and the result arrives only through onLocationChanged.
            SOSLocationConfigEntity config = (SOSLocationConfigEntity) SOSLocationEntityFactory.prepareEntity(context, 2);

            SOSLocationManager manager = SOSLocationBuilder.build(context, config);
            manager.start(new SOSLocationManagerListener() {
                @Override
                public void onLocationChanged(Location location) {
                    List<Map> lists = new ArrayList<Map>();
                    // The code is generated when the callback runs, not when addExtraElement was
                    // called, so its millisecond part reflects the callback time.
                    String extraValue = PersistentSharedConfig.getUserId(context) + "" + "_" + new Date().getTime();
                    for (String columCode : columCodes) {
                        Map map = new HashMap();
                        map.put("source_metadata_column_code", "");
                        map.put("type", "tsEditText");
                        if (location != null) {
                            if (columCode.equals("v30_md_customer.location") || columCode.equals("v30_md_distributor.location")) {
                                map.put("metadata_column_code", columCode);
                                map.put("value", location.getLatitude() + "," + location.getLongitude());
                            } else {
                                map.put("metadata_column_code", columCode);
                                map.put("value", extraValue);
                            }
                        } else {
                            if (columCode.equals("v30_md_customer.location") || columCode.equals("v30_md_distributor.location")) {
                                map.put("metadata_column_code", columCode);
                                map.put("value", "0,0");
                            } else {
                                map.put("metadata_column_code", columCode);
                                map.put("value", extraValue);
                            }
                        }
                        lists.add(map);
                    }
                    extraRespon.onExtraResponse(lists, false, SOSGlobalConfigEntity.retryCount, extraValue);
                    // Receives the callback's location even when it is null, with the time
                    // measured from the original request.
                    Statistics.getLocation(location, context, (int) (System.currentTimeMillis() - time));
                    Log.d("ExtraFunc", "ExtraLocationFunc addExtraElement end");
                }
            });

        }

    }

}
