/*
 * Caches per-city customer counts for one customer status, grouped by level code, and mirrors them
 * in the city_customer_number table. dataStatus drives the flow: while it is NOT_LOADED,
 * needLoadFromDb asks for loadFromDb, and until a server answer is recorded, needRequestFromServer
 * asks for a request whose result goes to addCityCustomerNumberList. Both paths rebuild the
 * grouped map, adding a 全部 key with per-city totals, and set dataChanged, which stays true until
 * setDataChanged(false).
 */
package com.talnodex.customer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.talnodex.log.Logger;
import com.talnodex.mapevent.LatLngRegistry;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 和搜索客户地图相关的一些临时参数信息。
 */
public class CityCustomerNumbers {
    public enum CityCustomerNumDataStatus
    {
        NOT_LOADED,
        LOADED_FROM_SERVER,
        LOADED_FROM_DB,
        NOT_EXIST_IN_SERVER,
        NOT_EXIST_IN_DB;
    }
    private static final String TAG = "CityCustomerNumbers";

    /**
     * 根据查询到的客户信息建立的到城市客户数的对应关系。
     * 关键字为客户级别和全部，对应的list是由当前城市及城市客户数量组成的对应关系中满足该级别的数据
     */
    private Map<String, List<CityCustomeNumber>> levelCodeToCityCustomeNumberListMap = new HashMap<String, List<CityCustomeNumber>>();

    private volatile boolean dataChanged = false;
    private DbHelper db;
    private static final String tableName = "city_customer_number";

    /**
     * Fixed at construction; it selects which table rows are read and which are deleted before a
     * save.
     */
    private BriefCustomerInfo.CustomerStatus status;
    /**
     * One load state for the whole table, not per city.
     */
    private CityCustomerNumDataStatus dataStatus = CityCustomerNumDataStatus.NOT_LOADED;

    private Context context;

    /**
     * @param status 客户状态
     */
    public CityCustomerNumbers(Context context,BriefCustomerInfo.CustomerStatus status) {
        this.context = context;
        this.status = status;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public List<CityCustomeNumber> getCityCustomeNumberList(String key) {
        // Returns null for a key never built; after clear() every key returns null.
        return levelCodeToCityCustomeNumberListMap == null ? null : levelCodeToCityCustomeNumberListMap.get(key);
    }

    public boolean needRequestFromServer() {
        // Only a recorded server answer, with data or without, stops further requests; the
        // database states still allow one.
        boolean needRequest = (dataStatus != CityCustomerNumDataStatus.LOADED_FROM_SERVER && dataStatus!=CityCustomerNumDataStatus.NOT_EXIST_IN_SERVER);
        Logger.debug(TAG, "datatatus:" + dataStatus);
        Logger.debug(TAG, "needRequestFromServer:" + needRequest);
        return needRequest;
    }

    public boolean needLoadFromDb() {
        // True only until a state is recorded; after a load that got a cursor it holds a database
        // state, and after a server answer a server state.
        boolean needLoad = dataStatus == CityCustomerNumDataStatus.NOT_LOADED;
        Logger.debug(TAG, "datatatus:" + dataStatus);
        Logger.debug(TAG, "needLoadFromDb:" + needLoad);
        return needLoad;
    }

    public void addCityCustomerNumberList(List<CityCustomeNumber> cityCustomeNumberList) {
        Logger.debug(TAG, "addCityCustomerNumberList");
        // A null or empty answer only changes the state: the cached map and the stored rows are
        // kept.
        if (cityCustomeNumberList != null && cityCustomeNumberList.size() > 0) {
            setCityCustomerNumberList(cityCustomeNumberList);
            saveToDb(cityCustomeNumberList);
            // The state is set after saving, so if saveToDb throws, the data can still be
            // requested.
            dataStatus = CityCustomerNumDataStatus.LOADED_FROM_SERVER;
        } else {
            //服务端不存在该城市
            dataStatus = CityCustomerNumDataStatus.NOT_EXIST_IN_SERVER;
        }

    }


    /**
     * Rebuilds the map from scratch: each entry goes into the list of its level code, and per-city
     * totals are summed into new entries stored under 全部. For city A with level rows of num 3 and
     * 2, 全部 holds one entry for A with num 5, taking name, point and status from A's first row.
     */
    private void setCityCustomerNumberList(List<CityCustomeNumber> cityCustomeNumberList)
    {
        Logger.debug(TAG,"setCityCustomerNumberList");
        dataChanged = true;

        levelCodeToCityCustomeNumberListMap.clear();

        if (cityCustomeNumberList == null || cityCustomeNumberList.isEmpty()) {
            return;
        }

        Map<String, CityCustomeNumber> cityMap = new HashMap<String, CityCustomeNumber>();
        //处理城市客户数对应关系信息
        for (CityCustomeNumber cityCustomerNum : cityCustomeNumberList) {
            List<CityCustomeNumber> cityCustomerNumList = levelCodeToCityCustomeNumberListMap.get(cityCustomerNum.levelCode);
            if (cityCustomerNumList == null) {
                cityCustomerNumList = new ArrayList<CityCustomeNumber>();
                levelCodeToCityCustomeNumberListMap.put(cityCustomerNum.levelCode, cityCustomerNumList);
            }
            cityCustomerNumList.add(cityCustomerNum);
            //数量汇总
            CityCustomeNumber cityCus = cityMap.get(cityCustomerNum.clientCityId);
            if (cityCus == null) {
                cityCus = new CityCustomeNumber();
                cityCus.cityName = cityCustomerNum.cityName;
                cityCus.clientCityId = cityCustomerNum.clientCityId;
                cityCus.customerStatus = cityCustomerNum.customerStatus;
                cityCus.latlon = cityCustomerNum.latlon;
                cityCus.levelCode = "全部";
                cityCus.num = "0";
                cityMap.put(cityCustomerNum.clientCityId, cityCus);
            }

            // A row whose num is not an integer is left out of its city's total but stays in its
            // level list.
            try {
                int currCount = Integer.valueOf(cityCus.num);
                cityCus.num = String.valueOf(currCount + Integer.valueOf(cityCustomerNum.num));
            } catch (NumberFormatException e) {
            }

        }
        List<CityCustomeNumber> list = new ArrayList<CityCustomeNumber>();
        list.addAll(cityMap.values());
        // Put last, so a level code equal to 全部 in the input is replaced by the totals.
        levelCodeToCityCustomeNumberListMap.put("全部", list);
    }

    /**
     * Empties the cache without touching dataStatus or the table, so needLoadFromDb and
     * needRequestFromServer answer as before.
     */
    public void clear(){
        dataChanged = true;
        levelCodeToCityCustomeNumberListMap.clear();
    }

    public void saveToDb(List<CityCustomeNumber> cityCustomeNumList) {
        Logger.debug(TAG, "saveToDb");

        createDbOperatorIfNesessary();
        // Deletes only the rows stored with this instance's status, so rows of other statuses stay.
        db.delete(tableName, "status=?", new String[]{String.valueOf(status.ordinal())});

        if(cityCustomeNumList==null||cityCustomeNumList.isEmpty())
        {
            return ;
        }

        HashMap<String, ArrayList<ContentValues>> table = new HashMap<String, ArrayList<ContentValues>>();
        Map<String, HashMap<String, ArrayList<ContentValues>>> records = new HashMap<String, HashMap<String, ArrayList<ContentValues>>>();
        ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
        table.put("1", insertList);

        // Each row's status comes from its own customerStatus, which must be non-null.
        for (CityCustomeNumber number : cityCustomeNumList) {
            ContentValues values = new ContentValues();
            values.putNull("id");
            values.put("clientCityId", number.clientCityId);
            values.put("cityName", number.cityName);
            values.put("levelCode", number.levelCode);
            values.put("num",number.num);
            values.put("status", number.customerStatus.ordinal());
            insertList.add(values);
        }
        records.put(tableName, table);
        db.insertBatch(records);
    }

    private void createDbOperatorIfNesessary() {
        if (db == null) {
            db = DbHelper.getInstance(context);
        }
    }

    public void loadFromDb() {
        Logger.debug(TAG, "load city customer num FromDb");

        List<CityCustomeNumber> cityCustomeNumList = new ArrayList<CityCustomeNumber>();

        createDbOperatorIfNesessary();

        String statusStr = String.valueOf(status.ordinal());

        String selection = "status=?";
        String[] selectionArgs = new String[]{
                statusStr
        };

        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String clientCityId = cursor.getString(cursor.getColumnIndex("clientCityId"));
                String cityName = cursor
                        .getString(cursor.getColumnIndex("cityName"));

                String levelCode = cursor
                        .getString(cursor.getColumnIndex("levelCode"));

                String num = cursor
                        .getString(cursor.getColumnIndex("num"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                CityCustomeNumber number = new CityCustomeNumber();
                number.cityName = cityName;
                number.clientCityId = clientCityId;
                // The status column holds the ordinal as text; 0 maps to ALL and any other value
                // to NEW.
                number.customerStatus = status.equals("0") ? BriefCustomerInfo.CustomerStatus.ALL : BriefCustomerInfo.CustomerStatus.NEW;

                try {
                    // Points come from LatLngRegistry, not from the table, scaled like
                    // BriefCustomerInfo.latlonPoint: degrees times 100000, truncated, latitude as
                    // x. A city with no registered point gets (-1, -1); a NumberFormatException
                    // drops the row.
                    if (LatLngRegistry.getLatLng(clientCityId) != null) {
                        LatLng latLng = LatLngRegistry.getLatLng(clientCityId);
                        number.latlon = new Point((int) (latLng.latitude * 1e5), (int) (latLng.longitude * 1e5));
                    } else {
                        //内存中未对应城市级别查询到经纬度
                        Logger.debug(TAG, "id为" + clientCityId + "的城市未获取到经纬度");
                        number.latlon = new Point(-1, -1);
                    }
                } catch (NumberFormatException e) {
                    continue;
                }

                number.levelCode = levelCode;
                number.num = num;
                cityCustomeNumList.add(number);

            }
            cursor.close();

            // With a null cursor the state stays NOT_LOADED, so needLoadFromDb keeps returning
            // true.
            if(cityCustomeNumList.size()>0)
            {
                dataStatus = CityCustomerNumDataStatus.LOADED_FROM_DB;
                setCityCustomerNumberList(cityCustomeNumList);
            }else
            {
                dataStatus = CityCustomerNumDataStatus.NOT_EXIST_IN_DB;
            }

        }
    }
}
