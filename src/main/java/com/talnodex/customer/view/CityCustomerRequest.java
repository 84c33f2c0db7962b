/*
 * Loads customer map data from the local v30_md_customer table in two shapes: per-city customer
 * summaries with converted map points, and nationwide per-city counts grouped by level. Each load
 * runs synchronously on the caller's thread. It sets state to REQUESTING and builds a where
 * clause, narrowed to customers created yesterday when the status is NEW. It then walks the
 * cursor, sets REQUEST_SUCCESS and hands the list to the Callback. The static MapIdConverter
 * translates between client city ids and the server city codes stored in the table.
 */
package com.talnodex.customer.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.talnodex.application.SOSApplication;
import com.talnodex.customer.dao.BriefCustomerInfo;
import com.talnodex.customer.dao.CityCustomeNumber;
import com.talnodex.customer.dao.MapIdConverter;
import com.talnodex.log.Logger;
import com.talnodex.mapevent.LatLngRegistry;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.storage.DbHelper;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *	按城市请求该城市下所有客户的主要信息（概要CustomerInfo）
 */
public class CityCustomerRequest {

	/**
	 * 回调
	 */
	interface Callback{

		/**
		 * 加载城市客户信息成功时回调
		 * @param cityid 城市id
		 * @param customers 城市客户概要信息
		 */
		void onCityCustomersLoaded(String cityid, List<BriefCustomerInfo> customers);


		/**
		 * 加载城市客户数量成功时回调
		 * @param customer_numbers 城市客户数量概要信息
		 */
		void onCityNumbersLoaded(List<CityCustomeNumber> customer_numbers);
	}

	/**
	 * loadCityCustomers and loadCityNumbers move this to REQUESTING at their start and to
	 * REQUEST_SUCCESS at their end.
	 */
	enum RequestState{
		INIT,
		REQUESTING,
		REQUEST_SUCCESS,
		REQUEST_FAIL,
		REQUEST_CANCELED
	}

	/**
	 * 正在加载的城市
	 */
	private String currentCityId = "-1";

	/**
	 * Read by CityCustomerRequester so it does not start a second load of the same kind while this
	 * one is REQUESTING.
	 */
	private RequestState state = RequestState.INIT;

	/**
	 * 回调对象
	 */
	private Callback callback;

	/**
	 * 服务器返回的城市编码与id映射
	 */
	private static MapIdConverter converter;

	/**
	 * converter is static and is built only on the first construction, so later instances reuse
	 * the MapIdConverter made with the first Context.
	 */
	public CityCustomerRequest(Context context, Callback callback) {
		this.callback = callback;
		if(converter == null){
			converter = new MapIdConverter(context);
		}
	}

	/**
	 * 从数据库加载城市客户列表
	 * @param cityid 城市id
	 */
	public void loadCityCustomers(Context context, String cityid, BriefCustomerInfo.CustomerStatus status) {
		// The table stores server city codes, so the client id is mapped before it goes into the
		// where clause. The client id is still what each result carries and what the callback
		// receives.
		String serverCityId = converter.getServerCityId(cityid);
		Logger.debug("CityCustomerRequest", "本地获取城市客户信息 clientId:" + cityid
				+ " serverId:" + serverCityId + "status");
		currentCityId = cityid;
		state = RequestState.REQUESTING;

		//符合该城市并且客户状态正常的客户信息
		String where = "status='0' and area_city_code='" + serverCityId + "'" ;

		// For NEW, rows are further limited to createon within the range from the start of
		// yesterday to the start of today, upper bound excluded.
		if(status == BriefCustomerInfo.CustomerStatus.NEW) {
			//查询条件增加一个创建日期为昨天的条件
			String[] startEndDate = getYesterdayRange();
			where += " and createon >='" + startEndDate[0] + "' and createon <'" + startEndDate[1] +"'";
		}

		DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
		Cursor cursor = dbHelper.query("v30_md_customer", new String[]{"code", "name", "poi_id",
						"coordinate", "createby", "cust_type"},
				where, null, null, null, null);

		List<BriefCustomerInfo> list = new ArrayList<BriefCustomerInfo>();
		if(cursor != null){
			// A row becomes a result only when its coordinate has exactly two comma-separated
			// parts that parse and convert to a non-zero point. Any other row is dropped without
			// error.
			while(cursor.moveToNext()){
				BriefCustomerInfo info = new BriefCustomerInfo();
				info.clientCityId = cityid;
				info.code = cursor.getString(cursor.getColumnIndex("code"));
				info.name = cursor.getString(cursor.getColumnIndex("name"));

				String point = cursor.getString(cursor.getColumnIndex("coordinate"));
				String[] strings = point == null ? null : point.split(",");
				if(strings != null && strings.length == 2) {
					try{
						// The stored text is read as "a,b", and the second part is passed to
						// CoordinateConverter first. The returned array is read with index 1 as
						// latitude and index 0 as longitude.
						double[] gpsPoint = CoordinateConverter.convert(Double.parseDouble(strings[1]),Double.parseDouble(strings[0]));
						// Degrees are scaled by 100000 and truncated, so a latitude of 31.230416
						// becomes 3123041. Any value under 0.00001 truncates to 0, and that row is
						// skipped below.
						int latitudeE6 = (int) (gpsPoint[1] * 100000);
						int longitudeE6 = (int) (gpsPoint[0] * 100000);
						if(latitudeE6 == 0 || longitudeE6 == 0) {
							continue;
						}
						info.latlonPoint = new Point(latitudeE6, longitudeE6);
						// latlon keeps the converted degrees as "lat,lng" text with six decimals
						// each, from %f.
						info.latlon = String.format("%f,%f", gpsPoint[1], gpsPoint[0]);
					} catch (Exception e){
						continue;
					}

					String levelcode = cursor.getString(cursor.getColumnIndex("createby"));
					// An empty createby marks the customer as ungraded and fills both the code and
					// the display text. Otherwise only levelCode is set, and levelText stays as
					// BriefCustomerInfo leaves it.
					if(DensityUtil.isEmpty(levelcode)){
						info.levelCode = "未分级";
						info.levelText = "未分级";
					}else{
						info.levelCode = levelcode;
					}

					String typecode = cursor.getString(cursor.getColumnIndex("cust_type"));
					info.typeCode = typecode;

					info.poiId = cursor.getString(cursor.getColumnIndex("poi_id"));

					info.status = status;
					list.add(info);
				}
			}
			cursor.close();
		}
		// Set before the callback, so a receiver that checks getState sees the load as finished.
		state = RequestState.REQUEST_SUCCESS;
		// Runs on the same thread as the query. The list is empty when the cursor is null or no
		// row qualifies.
		callback.onCityCustomersLoaded(cityid, list);
	}

	/**
	 * 获得当天和昨天的起始毫秒值
	 *
	 * @return String[starTime,endTime]
	 */
	private String[] getYesterdayRange() {
		// Uses the default time zone. The end is today's local midnight and the start is one
		// calendar day earlier, so the range covers all of yesterday even across a month end. Both
		// are returned as decimal millisecond strings, start first.
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		//获得当天的起始毫秒值
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long endTimeMills = calendar.getTimeInMillis();

		//获得昨天的起始毫秒值
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		long startTimeMills = calendar.getTimeInMillis();

		return new String[]{String.valueOf(startTimeMills), String.valueOf(endTimeMills)};
	}

	/**
	 * 从数据库加载全国城市和数量的列表
	 */
	public void loadCityNumbers(Context context, BriefCustomerInfo.CustomerStatus status) {
		// "0" is the id used for the nationwide count load, and CityCustomerRequester reports that
		// load with "0" as well.
		currentCityId = "0";
		state = RequestState.REQUESTING;

		Logger.debug("CityCustomerRequest", "本地获取全国城市数量");

		List<CityCustomeNumber> poiAddress = new ArrayList<CityCustomeNumber>();

		// Grouping by city code and createby gives one row per city and level pair. A city with
		// customers in three levels therefore yields three CityCustomeNumber entries, each with
		// its own num.
		String[] columns = new String[]{"count(*) as num", "area_city_code", "createby"};
		//客户状态正常的客户信息
		String where = "status='0'";

		if(status == BriefCustomerInfo.CustomerStatus.NEW) {
			//查询条件增加一个创建日期为昨天的条件
			String[] startEndDate = getYesterdayRange();
			where = "status='0' and createon >='" + startEndDate[0] + "' and createon <'" + startEndDate[1] +"'";
		}

		String groupBy = "area_city_code," + "createby";
		DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
		Cursor cursor_city = dbHelper.query("v30_md_customer", columns, where, null, groupBy, null, null);

		List<CityCustomeNumber> list = new ArrayList<CityCustomeNumber>();
		if (cursor_city != null) {
			while (cursor_city.moveToNext()) {
				String cityid = cursor_city.getString(cursor_city.getColumnIndex("area_city_code"));
				// A row without a city code cannot be mapped or placed, so it is skipped.
				if (DensityUtil.isEmpty(cityid)) {
					continue;
				}
				CityCustomeNumber customerNumber = new CityCustomeNumber();
				// The server code is translated to both a display name and a client id. A null
				// client id keeps the entry out of the list below.
				customerNumber.cityName = converter.getCityNameByServerId(cityid);
				customerNumber.clientCityId = converter.getClientCityId(cityid);
				customerNumber.num = cursor_city.getString(cursor_city.getColumnIndex("num"));
				customerNumber.levelCode = cursor_city.getString(cursor_city.getColumnIndex("createby"));
				if (DensityUtil.isEmpty(customerNumber.levelCode)) {
					customerNumber.levelCode = "未分级";
				}
				if (customerNumber.clientCityId != null) {
					// A NumberFormatException from the lookups below drops only this entry, and
					// the loop goes on.
					try {
						// A registered city point is preferred, scaled by 100000 like the customer
						// points, so 39.9 becomes 3990000.
						if (LatLngRegistry.getLatLng(customerNumber.clientCityId) != null) {
							LatLng latLng = LatLngRegistry.getLatLng(customerNumber.clientCityId);
							customerNumber.latlon = new Point(
									(int) (latLng.latitude * 100000),
									(int) (latLng.longitude * 100000));
						} else {
							Logger.debug("CityCustomerRequest", "id为" + customerNumber.clientCityId
									+ "的城市未获取到经纬度");
							// Fallback: scan this city's customers, with no status or date filter,
							// and take the first coordinate that converts to a non-zero point. If
							// none qualifies, latlon stays unset and the entry is still added.
							DbHelper helper = DbHelper.getInstance(SOSApplication.getAppContext());
							Cursor dataCursor = helper.query("v30_md_customer", new String[]{"code", "name", "poi_id",
											"coordinate", "createby", "cust_type"},
									"area_city_code='" + cityid + "'", null, null, null, null);
							if(dataCursor != null){
								while(dataCursor.moveToNext()){
									String point = dataCursor.getString(dataCursor.getColumnIndex("coordinate"));
									String[] strings = point == null ? null : point.split(",");
									if (strings != null && strings.length == 2) {
										try {
											double[] gpsPoint = CoordinateConverter.convert(Double.parseDouble(strings[1]), Double.parseDouble(strings[0]));
											int latitudeE6 = (int) (gpsPoint[1] * 100000);
											int longitudeE6 = (int) (gpsPoint[0] * 100000);
											if(latitudeE6 == 0 || longitudeE6 == 0) {
												continue;
											}
											customerNumber.latlon = new Point(latitudeE6, longitudeE6);
											break;
										} catch (Exception e) {

										}
									}
								}
								dataCursor.close();
							}
						}
						customerNumber.customerStatus = status;
						list.add(customerNumber);
					} catch (NumberFormatException e) {

					}
				}
			}
			cursor_city.close();
		}
		state = RequestState.REQUEST_SUCCESS;
		// Runs on the calling thread. The list can be empty.
		callback.onCityNumbersLoaded(list);
	}

	/**
	 * Holds "-1" until the first load. After that it holds the last city requested, or "0" after a
	 * count load, even once that load has finished.
	 */
	public String getCurrentCityId() {
		return currentCityId;
	}

	public RequestState getState() {
		return state;
	}

}
