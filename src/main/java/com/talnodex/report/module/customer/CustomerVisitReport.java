/*
 * Drives a customer-visit report: it builds downlink requests for pie-chart statistics and for
 * paged lists of visited customers, filtered by the ReportSift period, customer level and
 * visit-count bucket. Server replies are parsed in ResponseHandler2 callbacks, cached in the
 * ixnofen_custom_visit_pie and ixnofen_custom_visit_tb tables, and handed to the caller's Handler
 * as Messages whose what codes separate results from empty or failed states. Without a network, or
 * when a request fails, the same kinds of Messages are built from the cached rows instead.
 * pieDataByLevel keeps the last parsed pie data per level, so loadPieData(false) can redraw
 * without a request. pageNum and pageOffset track online and offline paging separately.
 */
package com.talnodex.report.module.customer;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dict.CustomerDictLoader;
import com.talnodex.dao.Customer;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.PieSlice;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class CustomerVisitReport {

	/**
	 * Base HSV triples (hue in degrees, saturation, value) for the first six pie slices;
	 * buildSliceColors derives every later slice color from them in this order.
	 */
	private static final float[] REDDISH_HSV = {10, 0.7f, 0.99f};
	private static final float[] BLUE_HSV = {235, 0.44f, 0.8f};
	private static final float[] CYAN_HSV = {196, 0.7f, 1};
	private static final float[] YELLOW_HSV = {47, 1, 0.97f};
	private static final float[] INDIGO_HSV = {204, 0.76f, 0.86f};
	private static final float[] GREEN_HSV = {100, 0.6f, 0.78f};

	private ReportSift reportSift;
	private String employeeCode;
	private RequestHandle request;
	private Handler handler;
	/**
	 * Compiled lazily by isNumeric on its first call.
	 */
	private Pattern numericPattern;

	/**
	 * One-based page number sent to the server; setVisitCountFilter resets it to 1 and nextPage
	 * increments it.
	 */
	private int pageNum = 0;
	/**
	 * Zero-based page index for offline loads; it is reset together with pageNum but advanced only
	 * by loadLocalVisitList, after each query.
	 */
	private int pageOffset = 0;
	private DbHelper database = null;
	/**
	 * Declared volatile because it is reassigned on the offline loader thread and in the pie
	 * callback, and read by loadPieData on the caller's thread.
	 */
	private volatile HashMap<String, PieData> pieDataByLevel = new HashMap<String, PieData>();

	public CustomerVisitReport(Handler handler, ReportSift reportSift) {
		this.handler = handler;
		this.reportSift = reportSift;
		database = DbHelper.getInstance(SOSApplication.getInstance());
		// The employee code must be loaded before it is copied into reportSift.code; other methods
		// read reportSift without a null check, so they need a non-null filter.
		loadEmployeeCode();
		if (reportSift != null) {
			reportSift.code = this.employeeCode;
		}
	}

	/**
	 * Fills reportSift.customerlevels from the customer level dictionary only when the list is
	 * null or empty, so a list the caller already set is kept; each CustomerLevel gets only the
	 * dictionary text as its name.
	 */
	private void ensureCustomerLevels() {
		if ((reportSift.customerlevels == null)
				|| (reportSift.customerlevels.size() == 0)) {
			reportSift.customerlevels = new ArrayList<CustomerLevel>();
			CustomerDictLoader loader = new CustomerDictLoader(
					SOSApplication.getInstance());
			for (DictInfo dictInfo : loader.loadCustomerLevels()) {
				CustomerLevel level = new CustomerLevel();
				level.setName(dictInfo.getText());
				reportSift.customerlevels.add(level);
			}
		}
	}

	public ReportSift getReportSift() {
		return this.reportSift;
	}

	/**
	 * Prefers the stored employeeCode preference; an empty value falls back to the organization
	 * row for this device's id, and the code stays empty if no row matches.
	 */
	private void loadEmployeeCode() {
		employeeCode = PreferenceHelper.getInstance(SOSApplication.getInstance()).getString(
				"employeeCode");
		if ("".equals(employeeCode)) {
			String deviceId = UserSession.getDeviceId(SOSApplication.getInstance());
			employeeCode = queryCodeByDevice(deviceId);
		}
	}

	/**
	 * Reads the code column of the first matching organization row; the cursor is closed before
	 * returning whether or not a row was found.
	 */
	private String queryCodeByDevice(String deviceId) {
		Cursor cursor = database.query("v30_md_organization", null, "deviceId=?",
				new String[] { deviceId }, null, null, null);
		String code = "";
		if ((cursor != null) && (cursor.getCount() > 0)
				&& (cursor.moveToFirst())) {
			code = cursor.getString(cursor.getColumnIndex("code"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return code;
	}

	/**
	 * Maps the tapped slice's label to a visit bucket by the first digit it contains, checked from
	 * 0 to 4, e.g. the label for four or more visits contains "4" and yields "four". A null slice
	 * or a label with no digit keeps the previous bucket. Both page counters restart before the
	 * first page is requested.
	 */
	public void setVisitCountFilter(PieSerie data) {
		if (data != null) {
			String name = data.getName();
			if (name.contains("0")) {
				reportSift.customerVisitConut = "zero";
			} else if (name.contains("1")) {
				reportSift.customerVisitConut = "one";
			} else if (name.contains("2")) {
				reportSift.customerVisitConut = "two";
			} else if (name.contains("3")) {
				reportSift.customerVisitConut = "three";
			} else if (name.contains("4")) {
				reportSift.customerVisitConut = "four";
			}
		}
		pageNum = 1;
		pageOffset = 0;
		requestVisitList();
	}

	/**
	 * Only pageNum is advanced here; offline, loadLocalVisitList reads pageOffset, which it
	 * advances itself after each query.
	 */
	public void nextPage() {
		pageNum++;
		requestVisitList();
	}

	/**
	 * Online, the JSON carries the list type, device id, level filter, visit bucket and page, and
	 * the reply goes to VisitListCallback. Offline, cached rows are sent with what code 330 rather
	 * than the 110 used for server data.
	 */
	public void requestVisitList() {
		if (NetworkUtil2.isNetworkAvailable(SOSApplication.getInstance())) {
			JsonObject2 json = new JsonObject2();
			try {
				json.put("type", this.getVisitCountType());
				json.put("deviceId", UserSession.getDeviceId(SOSApplication.getInstance()));
				json.put("lastUpdateTime", "");
				// The level value 全部 selects every level and is sent as an empty string.
				json.put("custLevel",
						"全部".equals(reportSift.customerlevel) ? ""
								: reportSift.customerlevel);
				json.put("visitNum", reportSift.customerVisitConut);
				json.put("pageNum", "" + pageNum);

				HttpClient client = SOSApplication.getAppDataHolder();
				RequestParams params = new RequestParams();
				params.put("downlinkReqStr", json.toString());
				// The handle is kept so cancelRequest can abort it; each new request overwrites
				// it, so only the latest one can be cancelled.
				request = client.sendRequest(SOSApplication.getInstance(),
						AppConfig.getDownlinkUrl(), params, new VisitListCallback());
			} catch (JsonException e) {
				e.printStackTrace();
			}
		} else {
			loadLocalVisitList(330);
		}
	}
	
	/**
	 * 加载离线被拜访客户列表
	 */
	private void loadLocalVisitList(int responseHandlerId) {
		Cursor cursor;
		// The bucket name becomes the stored visitNum value; a null or unrecognised bucket counts
		// as 0.
		String visitNum = "0";
		if(reportSift.customerVisitConut != null) {
			if (reportSift.customerVisitConut.equals("zero")) {
				visitNum = "0";
			} else if (reportSift.customerVisitConut.equals("one")) {
				visitNum = "1";
			} else if (reportSift.customerVisitConut.equals("two")) {
				visitNum = "2";
			} else if (reportSift.customerVisitConut.equals("three")) {
				visitNum = "3";
			} else if (reportSift.customerVisitConut.equals("four")) {
				visitNum = "4";
			}
		}
		// An empty or 全部 level omits the custLevel condition. The "four" bucket matches
		// visitNum>=4 and the other buckets match exactly. Each page is 20 rows ordered by id at
		// offset pageOffset*20, e.g. the third offline load reads rows 40 to 59. In the level
		// branch, single quotes in the level text are doubled before it is embedded in the SQL
		// literal.
		if (this.reportSift.customerlevel.equals("")
				|| "全部".equals(this.reportSift.customerlevel)) {
			if (visitNum.equals("4")) {
				String sql = "select * from ixnofen_custom_visit_tb where custType='"
						+ this.getVisitCountType()
						+ "' and visitNum>="
						+ Integer.parseInt(visitNum)
						+ " order by id limit "
						+ 20
						+ " offset " + pageOffset * 20;
				cursor = database.rawQuery(sql);
			} else {
				String sql = "select * from ixnofen_custom_visit_tb where custType='"
						+ this.getVisitCountType()
						+ "' and visitNum="
						+ Integer.parseInt(visitNum)
						+ " order by id limit "
						+ 20
						+ " offset " + pageOffset * 20;
				cursor = database.rawQuery(sql);
			}
		} else {
			if (visitNum.equals("4")) {
				String sql = "select * from ixnofen_custom_visit_tb where custType='"
						+ this.getVisitCountType()
						+ "' and visitNum>="
						+ Integer.parseInt(visitNum)
						+ " and custLevel='"
						+ reportSift.customerlevel.replace("'", "''")
						+ "' order by id limit "
						+ 20
						+ " offset " + pageOffset * 20;
				cursor = database.rawQuery(sql);

			} else {
				String sql = "select * from ixnofen_custom_visit_tb where custType='"
						+ this.getVisitCountType()
						+ "' and visitNum="
						+ Integer.parseInt(visitNum)
						+ " and custLevel='"
						+ reportSift.customerlevel.replace("'", "''")
						+ "' order by id limit "
						+ 20
						+ " offset " + pageOffset * 20;
				cursor = database.rawQuery(sql);

			}
		}
		// Incremented right after the query, so pageOffset>1 below means this was not the first
		// offline page.
		pageOffset++;

		ArrayList<Customer> customerlist = new ArrayList<Customer>();
		// A page shorter than 20 rows marks the end of the list: 550 is sent only for pages after
		// the first, 440 in every such case, and both go out before the list message itself.
		if (cursor.getCount() < 20) {
			if (pageOffset> 1) {
				handler.sendEmptyMessage(550);
			}
			handler.sendEmptyMessage(440);
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer customer = new Customer();
			customer.setName(cursor.getString(cursor
					.getColumnIndex("custCode")));
			customer.setLevel(cursor.getString(cursor
					.getColumnIndex("custLevel")));
			// visitNum is read as text and set on the Customer only when isNumeric accepts it;
			// otherwise the Customer keeps its default count.
			String visitNum_db = cursor.getString(cursor
					.getColumnIndex("visitNum"));
			if (isNumeric(visitNum_db)) {
				customer.setVisitNum(Integer.parseInt(visitNum_db));
			}
			customer.setLastVisitDate(cursor.getString(cursor
					.getColumnIndex("lastVisitTime")));
			customerlist.add(customer);
			cursor.moveToNext();
		}
		if (cursor != null) {
			cursor.close();
		}

		// The what code comes from the caller: 330 when offline from the start, 220 when a server
		// request failed or its reply was not valid JSON.
		Message message = handler.obtainMessage();
		message.what = responseHandlerId;
		message.obj = customerlist;
		handler.sendMessage(message);
	}

	/**
	 * The period 本月 selects the monthly list type; any other value selects the weekly type.
	 */
	private String getVisitCountType() {
		String visitCountListType = "";
		if ("本月".equals(this.reportSift.time)) {
			visitCountListType = "visitCountListMonth";

		} else {
			visitCountListType = "visitCountListWeek";
		}
		return visitCountListType;
	}

	/**
	 * Parses one list page, records the server's update time, replaces the cached rows for the
	 * current filter on the first page, and sends the parsed customers with what code 110.
	 */
	private void parseVisitListResponse(String data) {
		SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");

		try {
			JsonObject2 json = new JsonObject2(data);
			String lastUpdateTime = json.getString("lastUpdateTime");
			// A non-empty lastUpdateTime is read as epoch milliseconds and saved as month-day
			// hour:minute under customLevelLastTime in the PIE preferences.
			if (!lastUpdateTime.equals("")) {
				savePreference("customLevelLastTime",
						f.format(new Date(Long.parseLong(lastUpdateTime))));

			}
			JsonArray customLevels = json.getJsonArray("data");
			// The same short-page rule as offline, here keyed on the server page number.
			if (customLevels.length() < 20) {
				if (pageNum > 1) {
					handler.sendEmptyMessage(550);
				}
				handler.sendEmptyMessage(440);
			}

			// 删除原来的符合条件数据插入新的数据
			if (pageNum == 1) {
				String visitNum = "0";
				if ("zero".equals(this.reportSift.customerVisitConut)) {
					visitNum = "0";
				} else if ("one".equals(reportSift.customerVisitConut)) {
					visitNum = "1";
				} else if ("two".equals(reportSift.customerVisitConut)) {
					visitNum = "2";
				} else if ("three".equals(reportSift.customerVisitConut)) {
					visitNum = "3";
				} else if ("four".equals(reportSift.customerVisitConut)) {
					visitNum = "4";
				}
				if (this.reportSift.customerlevel.equals("")
						|| "全部".equals(this.reportSift.customerlevel)) {
					if (visitNum.equals("4")) {
						database.execSQL("delete from ixnofen_custom_visit_tb where custType=? "
								+ " and visitNum>=? ", new Object[] {
								this.getVisitCountType(),
								Integer.parseInt(visitNum) });
					} else {

						database.execSQL("delete from ixnofen_custom_visit_tb where custType=? "
								+ " and visitNum=? ", new Object[] {
								this.getVisitCountType(),
								Integer.parseInt(visitNum) });
					}

				} else {
					if (visitNum.equals("4")) {
						database.execSQL("delete from ixnofen_custom_visit_tb where custType=?"
								+ " and custLevel=? and visitNum>=? ",
								new Object[] { this.getVisitCountType(),
										this.reportSift.customerlevel,
										Integer.parseInt(visitNum) });
					} else {

						database.execSQL("delete from ixnofen_custom_visit_tb where custType=?"
								+ " and custLevel=? and visitNum=? ",
								new Object[] { this.getVisitCountType(),
										this.reportSift.customerlevel,
										Integer.parseInt(visitNum) });
					}

				}

				System.out.println("删除数据库数据" + 0);
			}
			ArrayList<Customer> customerlist = new ArrayList<Customer>();
			// Each item is both added to the returned list and inserted as a cache row tagged with
			// the current list type.
			for (int i = 0; i < customLevels.length(); i++) {
				JsonObject2 item = customLevels.getJsonObject(i);
				Customer customer = new Customer();
				customer.setName(item.getString("custCode"));
				customer.setLevel(item.getString("custLevel"));
				customer.setVisitNum(Integer.parseInt(item.getString("visitNum")));
				customer.setLastVisitDate(item.getString("lastVisitTime"));
				customerlist.add(customer);

				// --------------插入数据库------------
				ContentValues values = new ContentValues();
				values.put("custCode", customer.getName());
				values.put("custType", this.getVisitCountType());
				values.put("custLevel", customer.getLevel());
				values.put("visitNum", customer.getVisitNum());
				values.put("lastVisitTime", customer.getLastVisitDate());
				database.insert("ixnofen_custom_visit_tb",
						null, values);

			}

			Message message = handler.obtainMessage();
			message.what = 110;
			message.obj = customerlist;
			handler.sendMessage(message);

		} catch (JsonException e) {
			// A reply that is not valid JSON falls back to the cached page, sent with what code
			// 220.
			loadLocalVisitList(220);
			e.printStackTrace();
		}
	}

	/**
	 * 加载离线的饼图数据
	 * 
	 */
	private void loadPieDataLocal(final int custType, final String customerLevel) {
		// Runs on a new thread: rebuilds a per-level map from the cached pie rows for the period
		// type, replaces pieDataByLevel with it, then sends what 3 with the chart result for the
		// requested level, or 4 when the table has no rows for this type or that level is missing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Cursor cursor;
				ensureCustomerLevels();
				HashMap<String, PieData> levels = new HashMap<String, PieData>();
				cursor = database.query(
						"ixnofen_custom_visit_pie", null,
						"custType=?", new String[] { custType + "" }, null,
						null, null);
				// An empty result still replaces the shared map with an empty one, so a later
				// loadPieData(false) sends 7.
				if (cursor.getCount() < 1) {
					if (cursor != null) {
						cursor.close();
					}
					pieDataByLevel = levels;
					handler.sendEmptyMessage(4);

				} else {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						PieData pieData = new PieData();
						String customerLevelName = cursor.getString(cursor
								.getColumnIndex("customLevelName"));
						pieData.setAllVisit(cursor.getString(cursor
								.getColumnIndex("custNum")));
						pieData.setAverageVisit(cursor.getString(cursor
								.getColumnIndex("averageVisit")));
						pieData.setNewDate(cursor.getString(cursor
								.getColumnIndex("newDate")));
						// visitdata holds the JSON array text stored by PieDataCallback; if it
						// fails to parse, this level's series are left unset.
						String visitData = cursor.getString(cursor
								.getColumnIndex("visitdata"));
						JsonArray itemsArray;
						try {
							itemsArray = new JsonArray(visitData);
							ArrayList<PieSerie> pieSeries = new ArrayList<PieSerie>();
							for (int j = 0; j < itemsArray.length(); j++) {
								JsonObject2 series = itemsArray.getJsonObject(j);
								PieSerie pieSerie = new PieSerie();
								String name = series.getString("name");
								// Server bucket names become display labels, checked in this
								// order; an unmatched name is shown as it is. Buckets with a zero
								// count are dropped, so they get neither a color nor a slice.
								if (name.contains("zero")) {
									name = "被拜访0次：";
								} else if (name.contains("one")) {
									name = "被拜访1次：";
								} else if (name.contains("two")) {
									name = "被拜访2次：";
								} else if (name.contains("three")) {
									name = "被拜访3次：";
								} else if (name.contains("four")) {
									name = "被拜访4次及以上：";
								}
								pieSerie.setName(name);
								pieSerie.setNum(series.getFloat("num"));
								if (pieSerie.getNum() != 0) {
									pieSeries.add(pieSerie);
								}
							}
							pieData.setSeries(pieSeries);

						} catch (JsonException e) {
							e.printStackTrace();
						}
						// Levels whose total customer count is "0" are left out of the map.
						if (!pieData.getAllVisit().equals("0")) {
							levels.put(customerLevelName, pieData);
						}
						cursor.moveToNext();

					}

					if (cursor != null) {
						cursor.close();
					}
					pieDataByLevel = levels;
					if (pieDataByLevel.get(customerLevel) != null) {
						ArrayList resultList = buildPieResult(pieDataByLevel
								.get(customerLevel));
						Message message = handler.obtainMessage();
						message.obj = resultList;
						message.what = 3;
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(4);
					}

				}
			}

		}).start();

	}

	/**
	 * With refresh, it fetches weekly or monthly statistics, or reads the cache when offline.
	 * Without refresh, it reuses pieDataByLevel for the current level and sends what 1 with the
	 * chart result plus the PieData itself as a third element, or 7 when that level has no data.
	 */
	public void loadPieData(boolean refresh) {
		if (refresh) {
			if (NetworkUtil2.isNetworkAvailable(SOSApplication.getInstance())) {
				JsonObject2 json = new JsonObject2();
				try {
					// Only the value 本周 selects the weekly request type here, while the cache key
					// passed to the callback comes from getTimeType.
					if (reportSift.time.equals("本周")) {
						json.put("type", "visitCountWeek");
					} else {
						json.put("type", "visitCountMonth");
					}

					json.put("deviceId", UserSession.getDeviceId(SOSApplication.getInstance()));
					json.put("lastUpdateTime", "");

					HttpClient client = SOSApplication.getAppDataHolder();
					RequestParams params = new RequestParams();
					params.put("downlinkReqStr", json.toString());
					// The callback captures the period type and level at send time, so a filter
					// change before the reply arrives does not change which level is answered.
					request = client.sendRequest(SOSApplication.getInstance(),
							AppConfig.getDownlinkUrl(), params,
							new PieDataCallback(this.getTimeType(),
									reportSift.customerlevel));
				} catch (JsonException e) {
					e.printStackTrace();
				}
			} else {
				loadPieDataLocal(this.getTimeType(), reportSift.customerlevel);
			}

		} else {
			if (pieDataByLevel.get(reportSift.customerlevel) != null) {
				ArrayList resultList = buildPieResult(pieDataByLevel
						.get(reportSift.customerlevel));
				resultList.add(pieDataByLevel.get(reportSift.customerlevel));
				Message message = handler.obtainMessage();
				message.obj = resultList;
				message.what = 1;
				handler.sendMessage(message);
			} else {
				handler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * Cancels only the most recent request, and only while it is unfinished; true is passed as
	 * cancel's interrupt flag.
	 */
	public void cancelRequest() {
		if (request != null && !request.isFinished()) {
			request.cancel(true);
		}
	}

	/**
	 * Numeric period type used as the custType key of the pie cache: 2 for 本月 and 1 for anything
	 * else.
	 */
	private int getTimeType() {
		if ("本月".equals(this.reportSift.time)) {
			return 2;
		} else {
			return 1;

		}
	}

	/**
	 * Its callbacks are flagged to use a pool thread. Every failure falls back to the cached list
	 * with what code 220, and every success goes through parseVisitListResponse.
	 */
	private final class VisitListCallback extends ResponseHandler2 {

		public VisitListCallback() {
			this.setUsePoolThread(true);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String content, Throwable error) {
			loadLocalVisitList(220);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			parseVisitListResponse(content);
		}

	}

	/**
	 * 饼图统计请求回调，结果缓存到本地数据库
	 */
	private final class PieDataCallback extends ResponseHandler2 {
		/**
		 * Period type (1 or 2) used as the cache key; customerLevel names the level whose chart is
		 * sent back.
		 */
		private int custType;
		private String customerLevel;

		public PieDataCallback(int custType, String customerLevel) {
			this.custType = custType;
			this.customerLevel = customerLevel;
			this.setUsePoolThread(true);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String content, Throwable error) {
			// The cache is read only if an earlier successful reply stored haveData as true;
			// otherwise what 6 is sent.
			String haveData = loadPreference("haveData");
			if (haveData.equals("true")) {
				loadPieDataLocal(custType, customerLevel);

			} else {
				handler.sendEmptyMessage(6);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			// The shared map is replaced before parsing, so loadPieData(false) calls made during
			// parsing see only the levels added so far.
			pieDataByLevel = new HashMap<String, PieData>();
			ensureCustomerLevels();
			try {
				JsonObject2 json = new JsonObject2(content);
				JsonArray arrayVisit = json.getJsonArray("data");
				// Cached rows for this period are deleted as soon as the data array is read, so an
				// empty array leaves the cache empty for this period and sends 5.
				database.delete("ixnofen_custom_visit_pie",
						"custType=?", new String[] { custType + "" });
				if (arrayVisit.length() == 0) {
					handler.sendEmptyMessage(5);
				} else {
					for (int i = 0; i < arrayVisit.length(); i++) {
						JsonObject2 visit = arrayVisit.getJsonObject(i);
						PieData pieData = new PieData();
						String customerLevelName = visit.getString("name");

						// ------------- 插入数据库------------
						ContentValues values = new ContentValues();
						values.put("custType", custType + "");
						values.put("customLevelName", customerLevelName);
						values.put("custNum", visit.getString("custNum"));
						// averageVisit is parsed as a double and stored as text; zero is written
						// as "0" rather than "0.0", while e.g. 2.5 is written as "2.5".
						double d = visit.getDouble("averageVisit");
						if (d == 0) {
							values.put("averageVisit", "0");
							pieData.setAverageVisit("0");
						} else {
							values.put("averageVisit", d + "");
							pieData.setAverageVisit(d + "");
						}
						values.put("newDate", visit.getString("newDate"));
						// The raw visitdata array is stored as JSON text so loadPieDataLocal can
						// rebuild the series from it.
						values.put("visitdata", visit.getJsonArray("visitdata")
								.toString());
						database.insert("ixnofen_custom_visit_pie", null,
								values);

						pieData.setAllVisit(visit.getString("custNum"));
						pieData.setNewDate(visit.getString("newDate"));

						JsonArray visitData = visit.getJsonArray("visitdata");

						ArrayList<PieSerie> pieSeries = new ArrayList<PieSerie>();
						for (int j = 0; j < visitData.length(); j++) {
							JsonObject2 series = visitData.getJsonObject(j);
							PieSerie pieSerie = new PieSerie();
							String name = series.getString("name");
							if (name.contains("zero")) {
								name = "被拜访0次：";
							} else if (name.contains("one")) {
								name = "被拜访1次：";
							} else if (name.contains("two")) {
								name = "被拜访2次：";
							} else if (name.contains("three")) {
								name = "被拜访3次：";
							} else if (name.contains("four")) {
								name = "被拜访4次及以上：";
							}
							pieSerie.setName(name);
							pieSerie.setNum(series.getFloat("num"));
							if (pieSerie.getNum() != 0) {
								pieSeries.add(pieSerie);
							}
						}
						pieData.setSeries(pieSeries);
						if (!pieData.getAllVisit().equals("0")) {
							pieDataByLevel.put(customerLevelName, pieData);
						}

					}
					// When the requested level exists, its PieData is appended to the result,
					// haveData is set so later failures may use the cache, and what 1 with arg1 11
					// is sent; otherwise 2 is sent, although the rows have already been cached.
					if (pieDataByLevel.get(customerLevel) != null) {

						ArrayList resultList = buildPieResult(pieDataByLevel
								.get(customerLevel));
						resultList
								.add(pieDataByLevel.get(customerLevel));

						savePreference("haveData", "true");
						Message message = handler.obtainMessage();
						message.obj = resultList;
						message.what = 1;
						message.arg1 = 11;
						handler.sendMessage(message);
					} else {
						handler.sendEmptyMessage(2);
					}
				}

			} catch (JsonException e) {
				// When the body is not valid JSON, the cached rows for this period have not been
				// deleted yet.
				String haveData = loadPreference("haveData");
				// With haveData set, the cache is read as in onFailure; otherwise what 2 is sent.
				if (haveData.equals("true")) {
					loadPieDataLocal(custType, customerLevel);

				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}
	}

	/**
	 * Build data to render chart.
	 */
	private ArrayList buildPieResult(PieData pieData) {
		// Each series count is divided by the level total and rounded half up; a series that
		// rounds below 1 is raised to 1 while the running remainder is positive. E.g. counts 1 and
		// 299 of 300 give 0.33 (raised to 1) and 99.67 (rounded to 100), so percentages can sum
		// past 100. A total that does not parse counts as 0.
		int totalNum = parseIntSafe(pieData.getAllVisit());
		List<PieSerie> pieSeries = pieData.getSeries();
		int curPercent = 100;
		int size = pieSeries.size();
		for (int i = 0; i < size; i++) {
			PieSerie pieSerie = pieSeries.get(i);
			// String.valueOf gives BigDecimal the float's shortest decimal text, so rounding works
			// on that text rather than on the binary value.
			BigDecimal percent = new BigDecimal(String.valueOf(pieSerie.getNum()
					* 1.0f / (totalNum * 1.0f) * 100));
			int per = percent.setScale(0, BigDecimal.ROUND_HALF_UP)
					.intValue();
			if (curPercent > 0 && per < 1) {
				per = 1;
			}
			curPercent -= per;
			pieSerie.setPercent(per);
		}

		// Colors are assigned in series order after the percentages, so each series keeps its
		// color even when its slice is skipped below.
		int[] colors = buildSliceColors(pieSeries.size());
		size = pieSeries.size();
		for (int i = 0; i < size; i++) {
			pieSeries.get(i).setColor(colors[i]);
		}

		ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
		size = pieSeries.size();
		// Only series with a positive percentage become slices; the result is [series, slices],
		// and some callers append the PieData as a third element.
		for (int i = 0; i < size; i++) {
			int per = pieSeries.get(i).getPercent();
			if (per > 0) {
				slices.add(new PieSlice(per * 1.0f, pieSeries.get(i).getColor()));
			}
		}

		ArrayList resultList = new ArrayList();
		resultList.add(pieSeries);
		resultList.add(slices);
		return resultList;
	}

	/**
	 * Build colors for the slices of the pie chart.
	 * 
	 * @param size
	 *            Count of its slices.
	 */
	private int[] buildSliceColors(int size) {
		// Slices 0 to 5 use the base colors, 6 to 11 the same hues with value lowered by 0.2, and
		// 12 to 17 with saturation lowered by 0.2; from 18 on the base colors repeat by i mod 6.
		// E.g. slice 8 is a darker CYAN and slice 20 is plain CYAN. Copies keep the shared
		// constants unchanged.
		float[][] primaryHSVs = new float[][] {REDDISH_HSV, BLUE_HSV, CYAN_HSV,
				YELLOW_HSV, INDIGO_HSV, GREEN_HSV};
		int[] colors = new int[size];
		for (int i = 0; i < size; i++) {
			if (i < 6) {
				colors[i] = Color.HSVToColor(primaryHSVs[i]);
			} else if (i < 12) {
				int primaryIdx = i - 6;
				float[] hsv = Arrays.copyOf(primaryHSVs[primaryIdx],
						primaryHSVs[primaryIdx].length);
				// E.g. BLUE's value 0.8 becomes 0.6 for slice 7.
				hsv[2] -= 0.2f;
				colors[i] = Color.HSVToColor(hsv);
			} else if (i < 18) {
				int primaryIdx = i - 12;
				float[] hsv = Arrays.copyOf(primaryHSVs[primaryIdx],
						primaryHSVs[primaryIdx].length);
				hsv[1] -= 0.2f;
				colors[i] = Color.HSVToColor(hsv);
			} else {
				colors[i] = Color.HSVToColor(primaryHSVs[i % primaryHSVs.length]);
			}
		}
		return colors;
	}

	/**
	 * 保存数据
	 */
	private void savePreference(String key, String value) {
		// Writes with commit() into the private PIE preferences file that loadPreference reads.
		SharedPreferences sp = SOSApplication.getInstance()
				.getSharedPreferences("PIE", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(key, value).commit();

	}

	/**
	 * 读取数据
	 */
	public String loadPreference(String key) {
		SharedPreferences sp = SOSApplication.getInstance()
				.getSharedPreferences("PIE", Context.MODE_PRIVATE);
		// A missing key reads as an empty string, so callers can compare the result with "true"
		// without a null check.
		return sp.getString(key, "");

	}

	private boolean isNumeric(String str) {
		if (numericPattern == null) {
			// The pattern must match the whole string; an empty string matches too.
			numericPattern = Pattern.compile("[0-9]*");
		}
		return numericPattern.matcher(str).matches();
	}

	/**
	 * Returns 0 for null or non-integer text instead of throwing NumberFormatException.
	 */
	private int parseIntSafe(String str) {
		int val = 0;
		try {
			val = Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		return val;
	}
}
