/*
 * Builds one text field per column code for a form record that is linked to a location. Location
 * columns get "latitude,longitude", and every other column gets a record id made from the device
 * id and the current time. A cached last location is used at once; without one, a fresh location
 * request is made and the fields are delivered later from its listener. Both paths report the
 * location and the elapsed time to statistics, then call back with SosConfig.ELEMENT_TYPE and the
 * record id.
 */
package com.talnodex.convertible.extras;

import android.content.Context;
import android.location.Location;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.config.LocationConfig;
import com.talnodex.log.Logger;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.util.UserSession;
import com.ixnofen.sosconfig.SosConfig;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;
import com.ixnofen.soslocation.LocationListener;
import com.ixnofen.soslocation.LocationServiceFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：定位需要相同的记录id，额外加入一条字段
 */
public class ExtraLocationFunc implements ExtraFunc {
  private LocationConfig locationConfig;

  public List<String> columnCodes;
  public Context context;

  public ExtraLocationFunc(List<String> columnCodes, Context context,
          LocationConfig locationConfig) {

    this.columnCodes = columnCodes;
    this.context = context;
    this.locationConfig = locationConfig;
  }

  @Override
  public void addExtraElement(final ElementCallback callback) {
    Logger.log("ExtraFunc", "ExtraLocationFunc addExtraElement begin");
    // Start time for the elapsed-time figure; on the fresh-request path it covers the whole wait
    // for a fix.
    final long timeBegin = System.currentTimeMillis();
    // 使用统一的Id，将定位记录跟表单记录关联起来
    SOSApplication app = SOSApplication.getInstance();
    // A null here means there is no cached fix, which selects the asynchronous branch below.
    Location lastLocation = app.getLocationService().getLastLocation();

    if (lastLocation != null) {
      List<Map> locationValues = new ArrayList<Map>();
      // Made once per call so that the location record and every id column share one value, for
      // example the device id, an underscore, then 1700000000000.
      String locationRecordId = UserSession.getDeviceId(context) + "_"
              + new Date().getTime();
      for (String columnCode : columnCodes) {
        Map locationValue = new HashMap();
        locationValue.put("source_metadata_column_code", "");
        locationValue.put("type", "tsEditText");

        // Only these two column codes count as location columns; latitude 31.2 and longitude 121.5
        // give the value "31.2,121.5".
        if (columnCode.equals("v30_md_customer.location") ||
                columnCode.equals("v30_md_distributor.location")) {
          locationValue.put("metadata_column_code", columnCode);
          locationValue.put("value", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        } else {
          locationValue.put("metadata_column_code", columnCode);
          locationValue.put("value", locationRecordId);
        }
        locationValues.add(locationValue);
      }

      // The millisecond difference is cast to int, and on this path it covers only building the
      // fields.
      final int elapsedTime = (int) (System.currentTimeMillis() - timeBegin);
      //统计定位信息
      StatisticsUploader.reportLocation(lastLocation, context, elapsedTime);

      Logger.log("ExtraFunc", "ExtraLocationFunc addExtraElement location is not null");
      // Runs synchronously, before addExtraElement returns; hasUrls is false on both paths.
      callback.addElements(locationValues, false, SosConfig.ELEMENT_TYPE, locationRecordId);
    } else {
      // 没有缓存的定位时，重新请求一次定位
      LocationCallback locationCallback = (LocationCallback) LocationConfigLoader.load(context, 2);
      // Here the callback runs only from onLocationChanged, so callers cannot rely on having the
      // fields when addExtraElement returns.
      LocationServiceFactory.create(context, locationCallback).requestLocation(new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
          VdsAgent.onLocationChanged(this, location);
          List<Map> locationValues = new ArrayList<Map>();
          // The id is made when the location is delivered, not when it is requested.
          String locationRecordId = UserSession.getDeviceId(context) + "_"
                  + new Date().getTime();
          for (String columnCode : columnCodes) {
            Map locationValue = new HashMap();
            locationValue.put("source_metadata_column_code", "");
            locationValue.put("type", "tsEditText");

            if(location != null){
              if (columnCode.equals("v30_md_customer.location") ||
                      columnCode.equals("v30_md_distributor.location")) {
                locationValue.put("metadata_column_code", columnCode);
                locationValue.put("value", location.getLatitude() + "," + location.getLongitude());
              } else {
                locationValue.put("metadata_column_code", columnCode);
                locationValue.put("value", locationRecordId);
              }
            } else {
              // A null fix still yields a full set of fields, with "0,0" as the location value, so
              // the form still gets its record id.
              if (columnCode.equals("v30_md_customer.location") ||
                      columnCode.equals("v30_md_distributor.location")) {
                locationValue.put("metadata_column_code", columnCode);
                locationValue.put("value", "0,0");
              } else {
                locationValue.put("metadata_column_code", columnCode);
                locationValue.put("value", locationRecordId);
              }
            }
            locationValues.add(locationValue);
          }
          // Unlike the cached path, the fields are handed over before the statistics report is
          // sent.
          callback.addElements(locationValues, false, SosConfig.ELEMENT_TYPE, locationRecordId);
          //统计定位信息
          final int elapsedTime = (int) (System.currentTimeMillis() - timeBegin);
          StatisticsUploader.reportLocation(location, context, elapsedTime);
          Logger.log("ExtraFunc", "ExtraLocationFunc addExtraElement end");
        }
      });
    }
  }

}
