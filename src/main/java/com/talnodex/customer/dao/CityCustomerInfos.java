/*
 * Caches brief customer records by city in memory, grouped by level code, and mirrors them in the
 * city_customer_info table. Each city has a load state in existCityInfoIdMap: needLoadFromDb and
 * needRequestCityInfo tell whether to read the table with loadFromDb or to fetch from the server
 * and pass the result to addBriefCityCustomerList. Both paths replace the city's cached records
 * and set dataChanged, which stays true until setDataChanged(false). The instance's status filters
 * what is cached and selects which table rows are read or replaced, so setStatus must be called
 * first.
 */
package com.talnodex.customer.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import com.talnodex.log.Logger;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CityCustomerInfos {

    public enum CityInfoStatus
    {
        LOADED_FROM_SERVER,
        LOADED_FROM_DB,
        NOT_EXIST_IN_SERVER,
        NOT_EXIST_IN_DB;
    }

    private static final String TAG = "CityCustomerInfos";

    /**
     * Volatile, so a write on one thread is visible to isDataChanged on another.
     */
    private volatile boolean dataChanged = false;

    /**
     * Maps each level code to the cached records of that level, plus the key 全部 holding every
     * cached record; lists emptied by a reload stay in the map.
     */
    private Map<String,List<BriefCustomerInfo>> levelCodeToCustomerInfoListMap = new HashMap<String, List<BriefCustomerInfo>>();

    /**
     * Per-city load state; a city with no entry has had nothing recorded yet.
     */
    private Map<String,CityInfoStatus> existCityInfoIdMap = new HashMap<String, CityInfoStatus>();
    private DbHelper db;
    private static final String tableName = "city_customer_info";

    /**
     * Must be set before loading or saving, since both call its ordinal(); records with another
     * status are left out of the grouped map.
     */
    private BriefCustomerInfo.CustomerStatus status;

    private Context context ;

    public CityCustomerInfos(Context context)
    {
        this.context = context;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setStatus(BriefCustomerInfo.CustomerStatus status) {
        this.status = status;
    }

    /**
     * Returns null, not an empty list, for a level code never cached.
     */
    public List<BriefCustomerInfo> getBriefCustomerInfo(String levelCode)
    {
        return levelCodeToCustomerInfoListMap.get(levelCode);
    }

    /**
     * 判断该城市信息是否已经存在。如果不存在则需要请求。
     * @param cityId 行政区id
     * @return
     */
    public boolean needRequestCityInfo(String cityId)
    {
        if(!existCityInfoIdMap.containsKey(cityId))
        {

        }
        // A city with no entry yields null, which is neither server state, so it still needs a
        // request; only LOADED_FROM_SERVER and NOT_EXIST_IN_SERVER stop further requests, while
        // both database states still allow one.
        CityInfoStatus cityInfoStatus = existCityInfoIdMap.get(cityId) ;
        boolean needRequest = (cityInfoStatus != CityInfoStatus.LOADED_FROM_SERVER && cityInfoStatus != CityInfoStatus.NOT_EXIST_IN_SERVER);
        Logger.debug(TAG, "needRequestCityInfo id:"+cityId+" "+needRequest);
        return needRequest;
    }

    /**
     * True only when the city has no recorded state; once any state is set, even one that found
     * nothing, the table is not read again.
     */
    public boolean needLoadFromDb(String cityId)
    {
        if(!existCityInfoIdMap.containsKey(cityId))
        {

            return  true;
        }else
        {
            return false;
        }
    }

    /**
     * 获取需要重新请求的城市列表。
     * 已经存在的城市和已经确认服务器上不存在的城市不需要重新获取。
     * @param cityidList
     * @return
     */
    public List<String> getNeedRequestCityInfoIdList(List<String> cityidList)
    {
        // Keeps the input order and any duplicate ids, checking each against the current states.
        List<String> needRequestList = new ArrayList<String>();
        for(String id : cityidList)
        {
            if(needRequestCityInfo(id))
            {
                needRequestList.add(id);
            }
        }
        return needRequestList;
    }

    public void addBriefCityCustomerList(String cityId,List<BriefCustomerInfo> briefCustomerInfoList)
    {
        Logger.debug(TAG, "addBriefCityCustomerList id="+cityId+" status="+status);
        // A null or empty list marks the city as absent on the server, so needRequestCityInfo will
        // not ask again.
        if(briefCustomerInfoList==null||briefCustomerInfoList.isEmpty()  )
        {
            //服务端不存在该城市
            setCityInfoStatus(cityId, CityInfoStatus.NOT_EXIST_IN_SERVER);
        }else{
            setCityInfoStatus(cityId, CityInfoStatus.LOADED_FROM_SERVER);
        }
        // Runs even for an empty list, so the city's stale cached records are removed, and the
        // save then deletes its stored rows without inserting any.
        setCityCustomerInfoList(cityId, briefCustomerInfoList);

        saveToDataBase(cityId,status, briefCustomerInfoList);
    }

    public void setCityInfoStatus(String id,CityInfoStatus cityInfoStatus)
    {
        Logger.debug(TAG,"setCityInfoStatus,id="+id+"status:"+cityInfoStatus);
        existCityInfoIdMap.put(id, cityInfoStatus);
    }

    /**
     * Replaces the stored rows for one city and status: delete first, then insert, so saving the
     * same list twice leaves one copy. Rows are written with each record's own status, not with
     * customerStatus.
     */
    public void saveToDataBase(String cityId,BriefCustomerInfo.CustomerStatus customerStatus,List<BriefCustomerInfo> briefCustomerInfoList)
    {
        createDbIfNesessary();
        Logger.debug(TAG, "saveToDataBase:id"+cityId+",status:"+customerStatus);
        String selection = "clientCityId=? and status=?";
        String status = String.valueOf(customerStatus.ordinal());
        String[] selectionArgs = new String[]{
                cityId,
                status
        };
        db.delete(tableName, selection, selectionArgs );
        if(briefCustomerInfoList!=null&&!briefCustomerInfoList.isEmpty())
        {
            saveListToDatabase(briefCustomerInfoList);
        }
    }

    private void saveListToDatabase(List<BriefCustomerInfo> briefCustomerInfoList)
    {
        // Builds the nested map passed to insertBatch: table name, then the key "1", then the list
        // of rows.
        HashMap<String, ArrayList<ContentValues>> table = new HashMap<String, ArrayList<ContentValues>>();
        Map<String, HashMap<String, ArrayList<ContentValues>>> records = new HashMap<String, HashMap<String, ArrayList<ContentValues>>>();
        ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
        table.put("1", insertList);

        for(BriefCustomerInfo info:briefCustomerInfoList)
        {
            ContentValues values = new ContentValues();
            values.putNull("id");
            values.put("name", info.name);
            values.put("code", info.code);
            values.put("poiId", info.poiId);
            values.put("latlon", info.latlon);
            values.put("levelCode", info.levelCode);
            values.put("typeCode", info.typeCode);
            values.put("clientCityId", info.clientCityId);
            // Status is stored by ordinal, matching the selection used by saveToDataBase and
            // loadFromDb; a record with a null status fails here.
            values.put("status", info.status.ordinal());
            insertList.add(values);
        }
        records.put("city_customer_info", table);

        db.insertBatch(records);
    }

    public void loadFromDb(String cityId)
    {
        Logger.debug(TAG, "loadFromDb:id"+cityId);
        List<BriefCustomerInfo> briefCustomerInfoList = new ArrayList<BriefCustomerInfo>();
        createDbIfNesessary();

        // Throws if setStatus has not been called.
        String status = String.valueOf(this.status.ordinal());

        String selection = "clientCityId=? and status=?";
        String[] selectionArgs = new String[]{
                cityId,
                status
        };
        Cursor cursor = db.query("city_customer_info", null, selection, selectionArgs,null,null,null);
        if(cursor!=null)
        {
            try {
            while(cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String code = cursor.getString(cursor.getColumnIndex("code"));
                String poiId = cursor.getString(cursor.getColumnIndex("poiId"));
                String latlon = cursor.getString(cursor.getColumnIndex("latlon"));
                String levelCode = cursor.getString(cursor.getColumnIndex("levelCode"));
                // Rows with an empty level code are grouped under 未分级 instead of an empty key.
                if(DensityUtil.isEmpty(levelCode)){
                    levelCode = "未分级";
                }
                String typeCode = cursor.getString(cursor.getColumnIndex("typeCode"));

                BriefCustomerInfo info = new BriefCustomerInfo();
                info.clientCityId = cityId;
                info.code = code;
                // The stored latlon is "lat,lon"; a string without exactly two parts leaves
                // latlonPoint and latlon null. Degrees are scaled by 100000 and truncated, so
                // "39.9,116.4" gives (3990000, 11640000).
                String[] data = latlon.split(",");
                if(data!=null&&data.length==2)
                {
                    int lat = (int) (Float.valueOf(data[0])*100000.0);
                    int lon  = (int) (Float.valueOf(data[1])*100000.0);
                    info.latlonPoint = new Point(lat,lon);
                    info.latlon = latlon;
                }
                info.levelCode = levelCode;
                info.name = name;
                info.poiId =  poiId;
                // Rows are stamped with the instance status and the requested city, so they pass
                // the status filter in setCityCustomerInfoList.
                info.status = this.status;
                info.typeCode = typeCode;
                briefCustomerInfoList.add(info);

            }
            } finally {
                cursor.close();
            }
            // A state is recorded only when a cursor came back; with a null cursor the city keeps
            // no state and needLoadFromDb stays true.
            if(briefCustomerInfoList.size()>0)
            {
                setCityCustomerInfoList(cityId, briefCustomerInfoList);
                setCityInfoStatus(cityId,CityInfoStatus.LOADED_FROM_DB);
            }else
            {
                //数据库中也不存在
                setCityInfoStatus(cityId,CityInfoStatus.NOT_EXIST_IN_DB);
            }

        }

    }

    /**
     * Drops the city's previous records from every list, then adds each matching record twice: to
     * its level-code list and to 全部. Records whose status differs from the instance status are
     * skipped.
     */
    private void setCityCustomerInfoList(String cityId,List<BriefCustomerInfo> briefCustomerInfoList)
    {
        clearBriefCustomerInfoIfNesessary(cityId);
        dataChanged = true;

        if(briefCustomerInfoList!=null)
        {
            for(BriefCustomerInfo info:briefCustomerInfoList)
            {
                if(info.status==status)
                {
                    String levelCode = info.levelCode;
                    List<BriefCustomerInfo> list = levelCodeToCustomerInfoListMap.get(levelCode);
                    if(list==null)
                    {
                        list = new ArrayList<BriefCustomerInfo>();
                        levelCodeToCustomerInfoListMap.put(levelCode, list);
                    }
                    list.add(info);

                    list = levelCodeToCustomerInfoListMap.get("全部");
                    if(list==null)
                    {
                        list = new ArrayList<BriefCustomerInfo>();
                        levelCodeToCustomerInfoListMap.put("全部", list);
                    }
                    list.add(info);
                }
            }
        }


    }

    private void createDbIfNesessary()
    {
        if(db==null)
        {
            db = DbHelper.getInstance(context);
        }
    }

    /**
     * Removes in place through the iterator, so lists already returned by getBriefCustomerInfo
     * change too; every cached record needs a non-null clientCityId.
     */
    private void clearBriefCustomerInfoIfNesessary(String cityId)
    {
        for(List<BriefCustomerInfo> list:levelCodeToCustomerInfoListMap.values())
        {
            Iterator<BriefCustomerInfo> iterator = list.iterator();
            while(iterator.hasNext())
            {
                BriefCustomerInfo i = iterator.next();
                if(i.clientCityId.equals(cityId))
                {
                    iterator.remove();
                }
            }
        }
    }

}
