/*
 * Builds the customer lists that the visit screens show, and uploads visit start and end records
 * and customer detail edits. Lists are read from the local database through CustomerHandler; each
 * customer is wrapped in a VisitCustomer and given any promotion active now through setPromotion.
 * A customer whose visit has begun but not ended takes priority: while one exists, the paging,
 * search, sort and nearby queries return only that customer. actionType, serachKey, pageNo and the
 * last coordinates are shared state that getCurrentAction reads to rebuild the current list, for
 * example after a customer sync. Uploads store the visit details in fields and register this
 * object with UploadUtils; onRequestSaved then uses those fields to write an operator record.
 */
package com.talnodex.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.Customer;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.http.RequestParams;
import com.talnodex.sync.Synchronization;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.DistanceUtil;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.logapi.tools.log.LogApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Results go to mHandlerListener, sometimes as a Message whose what is one of the codes below, and
 * sometimes as a bare list.
 */
public class CustomerVisitHandler extends BaseHandler implements
		UploadUtils.OnRequestSavedListener {
	
	public static final String TAG = "CustomerVisitHandler";

	// 定位类型
	private static final String CELL = "1";
	/**
	 * Codes written to the locationType field of the visit JSON; parperVisitJson maps the
	 * PointInfo location type string onto them.
	 */
	private static final String GPS = "0";
	private static final String NETWORK = "2";

	/**
	 * Values for actionType, which picks the branch in getCurrentAction and so the message code
	 * and list it returns.
	 */
	public static final int NEAR_ACTION = 0;// 根据经纬度就近处理
	public static final int SEARCH_ACTION = 1;// 根据客户名称模糊查询客户
	public static final int NOT_ACTION = 2;// 无动作，根据客户名称顺序读取客户
	/**
	 * Starts as NOT_ACTION, so a refresh before any setActionType call returns the paged name
	 * list.
	 */
	private int actionType = NOT_ACTION;
	
	/**
	 * Message.what codes delivered to the listener.
	 */
	public static final int VISIT_CUSTOMER_SUCCESS = 1048595; // 拜访客户成功

	public static final int GET_TODAY_CUSTOMER_VISIT = 1048592; // 获取当天拜访客户信息
	public static final int GET_ALL_CUSTOMER_VISIT = 1048593;// 获取所有客户拜访信息
	public static final int GET_LOCATION_FAILD = 1048594;// 获取定位失败告诉客户端
	public static final int GET_CUSTOMER_PAGE = 1048596;// 分页返回
	public static final int GET_CUSTOMER_NEAR = 1048597;// 就近拜访
	public static final int GET_CUSTOMER_UN_END = 1048598;// 拜访未正常结束的客户信息
	
	/**
	 * Values for tempVisitFalg: PLAN_VISIT for customers named in today's plan, TEMP_VISIT for all
	 * others.
	 */
	public static final String PLAN_VISIT = "0"; // 计划拜访
	public static final String TEMP_VISIT = "1"; // 临时拜访
	/**
	 * Radius in the units DistanceUtil.getDistance returns; sortCustomerByCoordinate keeps a
	 * customer only if its distance is at most this plus the location accuracy. With accuracy 50
	 * the limit is 2050, so 2049 is kept and 2051 is dropped.
	 */
	public static final int OFFSET_DISTANCE = 2000; // 偏移距离
	
	/**
	 * Compared with the customer's visit status: UNVISITE means the next upload starts a visit,
	 * and any other value means it ends one.
	 */
	public static final String UNVISITE = "0"; // 未拜访
	public static final String VISITED = "1"; // 已拜访
	
	private CustomerHandler mCustomerHandler;
	private Context mContext;
	/**
	 * Last position given to nearCustomer, reused by getCurrentAction in NEAR_ACTION so a refresh
	 * keeps the same centre.
	 */
	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAccuracy = 0;
	
    private PhotoImageHandler mPhotoImageHandler;
    
    /**
     * Last key passed to queryCustomerByKey, reused by a SEARCH_ACTION refresh.
     */
    private String serachKey = "";
    /**
     * Page counter shared by search and name paging. It is incremented before each query, so the
     * first query after a reset asks for page 1.
     */
    private int pageNo = 0;
    
    
    /**
     * Name used in the operator record text; set by both uploadVisit and uploadDetailInfo.
     */
    private String customerName;
    
    // 同步数据完成
 	public static final int SYNC_DATA_SUCCESS = 2097168;
 	// 同步数据超时
 	public static final int SYNC_DATA_TIMEOUT = 2097169;
 	// 同步数据失败
 	public static final int SYNC_DATA_ERROR = 2097170;
 	// 无网络连接
 	public static final int SYNC_DATA_NONET = 2097171;

	
	public CustomerVisitHandler(Context context) {
		super(context);
		mContext = context;
		mCustomerHandler = new CustomerHandler(context);
		mPhotoImageHandler = new PhotoImageHandler(context);
	}
	
	public String getSerachKey() {
		return serachKey;
	}
	
	public int getPageNo() {
		return pageNo;
	}
	
	/**
	 * Call before starting a new listing or a new search key, because queryCustomerByKey and
	 * getCustomerByPage do not reset pageNo when the key changes.
	 */
	public void clearPage() {
		pageNo = 0;
	}
	/**
	 * 设置标识
	 * @param actionType
	 */
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
	
	/**
	 * 获取标识
	 * @return
	 */
	public int getActionType() {
		return this.actionType;
	}
	
	/**
	 * 通知客户表同步结果，并附带当前动作的数据
	 */
	private void processTempSyncResult(int result) {
		// Rebuilds the current action's list synchronously on the sync callback's thread, so the
		// listener receives data that includes the newly synced customers.
		if(mHandlerListener != null) {
			Message msg = new Message();
			msg.what = result;
			msg.obj = getCurrentAction().obj;
			mHandlerListener.onHandlerListener(msg);
		}
	}
	
	/**
	 * 通知获取今日拜访计划
	 */
	private void processTodaySyncResult(int result) {
		if(mHandlerListener != null) {
			Message msg = new Message();
			msg.what = result;
			// Rereads today's plan after the plan table sync, on success or failure alike.
			msg.obj = queryTodayVisitItem();
			mHandlerListener.onHandlerListener(msg);
		}
	}
	
	/**
	 * 增量同步
	 */
	private void syncData(String tableName, SynchronizedListener syncListener) {
		// Without a network no sync is started, so neither syncSuccess nor syncFailure fires; the
		// only signal is SYNC_DATA_NONET.
		if(DeviceTools.isNetworkAvailable(mContext)) {
			Synchronization sync = new Synchronization(mContext);
			sync.syncTables(tableName, syncListener);
		} else {
			Message msg = new Message();
			msg.what = SYNC_DATA_NONET;
			if(mHandlerListener != null) {
				mHandlerListener.onHandlerListener(msg);
			}
		}
	}
	
	/**************************************** 同步数据 - Start ****************************************/
	
	/**
	 * 同步路线拜访对象表
	 */
	public void syncVisitPlan() {
		SynchronizedListener syncListener = new SynchronizedListener() {
			
			@Override
			public void syncSuccess() {
				processTodaySyncResult(SYNC_DATA_SUCCESS);
			}
			
			@Override
			public void syncFailure() {
				processTodaySyncResult(SYNC_DATA_ERROR);
			}
		};
		syncData("v30_visitplan_tb", syncListener);
	}
	
	/**
	 * 获取今日拜访计划，主要从数据库读取，然后处理数据
	 */
	public void getTodayVisitItem() {
		// The listener receives the bare list rather than a Message, so the receiver must tell
		// results apart by type.
		new Thread() {
			@Override
			public void run() {
				ArrayList<VisitCustomer> list = queryTodayVisitItem();
				if(mHandlerListener != null) {
					mHandlerListener.onHandlerListener(list);
				}
			}
		}.start();
	}
	
	/**
	 * 按排序字段获取整个客户对象
	 */
	public void getCustomer(final String orderby) {
		
		new Thread() {
			@Override
			public void run() {
				// Unlike the paged variant, this does not touch pageNo.
				ArrayList<VisitCustomer> list = getCustomerSort(orderby);
				if(mHandlerListener != null) {
					mHandlerListener.onHandlerListener(list);
				}
			}
		}.start();
	}
	
	/**
	 * 获取整个客户对象（分页处理）
	 */
	public void getCustomer() {
		
		new Thread() {
			@Override
			public void run() {
				// Each call advances pageNo, so calling it again fetches the next page.
				ArrayList<VisitCustomer> list = getCustomerByPage();
				if(mHandlerListener != null) {
					Message msg = new Message();
					msg.what = GET_CUSTOMER_PAGE;
					msg.obj = list;
					mHandlerListener.onHandlerListener(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 同步客户表
	 */
	public void syncCustomer() {
		SynchronizedListener syncListener = new SynchronizedListener() {
			
			@Override
			public void syncSuccess() {
				processTempSyncResult(SYNC_DATA_SUCCESS);
			}
			
			@Override
			public void syncFailure() {
				processTempSyncResult(SYNC_DATA_ERROR);
			}
		};
		syncData("v30_md_customer", syncListener);
	}
	
	/****************************************** 同步数据 - End ******************************************/
	
	/**
	 * 能根据Action执行相应的动作
	 * Action 决定了动作
	 * ActionType是不变的 决定发送那种消息
	 */
	public void getCurrentActionData() {
		new Thread() {
			@Override
			public void run() {
				Message msg = getCurrentAction();
				if(mHandlerListener != null) {
					mHandlerListener.onHandlerListener(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 根据动作类型返回数据
	 * @return
	 */
	private Message getCurrentAction() {
		// An actionType outside the three constants leaves what at 0 and obj as an empty list.
		Message msg = new Message();
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		switch (actionType) {
		case NEAR_ACTION:// 就近
			msg.what = GET_CUSTOMER_NEAR; // 只更新CustomerList
			list = sortCustomerByCoordinate(mLatitude, mLongitude, mAccuracy);
			break;
		case SEARCH_ACTION:// 根据名字查询
			msg.what = GET_ALL_CUSTOMER_VISIT;
			list = queryCustomerByKey(serachKey);
			break;
		case NOT_ACTION:
			msg.what = GET_CUSTOMER_PAGE;// 根据名字顺序查询
			list = getCustomerByPage();
			break;
		default:
			break;
		}
		msg.obj = list;
		
		return msg;
	}

	/**
	 * 查询可能有拜访未结束的客户，这种情况可能发生在用户登录为结束就拜访注销的情况
	 * 
	 * @return
	 */
	public ArrayList<VisitCustomer> queryCustomerVisitStatus() {

		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		// Looks for a customer whose status is VISITED, that is, a visit begun but not ended; the
		// result has at most one entry, expanded so the screen opens it.
		Customer cus = mCustomerHandler.queryCustomerVisitStatus(VISITED);
		if (cus != null) {
			VisitCustomer vc = new VisitCustomer();
			vc.setVisit(true);   //状态为登记
			vc.setExpand(true);
			vc.setCustomer(cus);
			list.add(vc);
		}

		return list;
	}
	
	/**
	 * 根据Key检索客户并组装成VisitCustomer对象
	 * @param key
	 */
	public void queryCustomer(String key) {
		// Runs on the caller's thread. Because queryCustomerByKey increments pageNo, repeated
		// calls with the same key step through the pages.
		ArrayList<VisitCustomer> list = queryCustomerByKey(key);
		if(mHandlerListener != null) {
			Message msg = new Message();
			msg.what = GET_CUSTOMER_PAGE;
			msg.obj = list;
			mHandlerListener.onHandlerListener(msg);
		}
	}
	
	/**
	 * 根据客户编号查询拜访客户
	 * @param customerCode 客户编号
	 * @return
	 */
	public VisitCustomer queryVisitCustomerByCode(String customerCode){

		// There are three cases. If the open visit is this customer, it is returned as is, with
		// visit enabled. If another customer's visit is open, this one is returned with visit
		// disabled. If no visit is open, it is returned with visit enabled.
		VisitCustomer visitCustomer = new VisitCustomer();
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		list = queryCustomerVisitStatus();
		if (list.size() >0) {
			if (list.get(0).getCustomer().getCode().equals(customerCode)) {
				visitCustomer = list.get(0);
			} else {
				visitCustomer.setCustomer(mCustomerHandler.queryCustome(customerCode));
				visitCustomer.setVisit(false);
			}
		} else {
			visitCustomer.setVisit(true);
			visitCustomer.setCustomer(mCustomerHandler.queryCustome(customerCode));
		}
		// Every result is flagged as a temporary visit, whatever today's plan says.
		visitCustomer.setTempVisitFalg(TEMP_VISIT);
		setPromotion(visitCustomer);
		
		return visitCustomer;
	}
	
	/**
	 * 根据Key去检索
	 * @param key
	 * @return
	 */
	private synchronized ArrayList<VisitCustomer> queryCustomerByKey(String key) {
		//加载数据
		serachKey = key;
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		//先看是否有未结束的客户，用于拜访完成退出以后再登录的情况上
		list = queryCustomerVisitStatus();
		// When a visit is open only that customer is returned, and pageNo goes back to 0 so the
		// listing restarts at page 1 once the visit ends.
		if (list != null && list.size() > 0 ) {
			pageNo = 0;
		} else {
		     // For example, the first call moves pageNo from 0 to 1 and queries page 1; the next
		     // call queries page 2.
		     pageNo++;
			//根据key的匹配去提取数据
			ArrayList<Customer> customerList = mCustomerHandler.queryCustomerByName(key, pageNo);
			for (Customer customer : customerList) {
				VisitCustomer vc = new VisitCustomer();
				vc.setVisit(true);
				vc.setCustomer(customer);
				setPromotion(vc);
				list.add(vc);
			}
		}
		
		return list;
	}
	
	/**
	 * 就近动作
	 * @param latitude
	 * @param longitude
	 * @param accuracy
	 */
	public void nearCustomer(final double latitude, final double longitude, final double accuracy) {
		// The coordinates are stored before sorting so a later NEAR_ACTION refresh uses the same
		// point.
		new Thread() {
			@Override
			public void run() {
				mLatitude = latitude;
				mLongitude = longitude;
				mAccuracy = accuracy;
				ArrayList<VisitCustomer> list = sortCustomerByCoordinate(latitude, longitude, accuracy);
				if(mHandlerListener != null) {
					Message msg = new Message();
					msg.what = GET_CUSTOMER_NEAR;
					msg.obj = list;
					mHandlerListener.onHandlerListener(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 分页处理
	 * @return
	 */
	private synchronized ArrayList<VisitCustomer> getCustomerByPage() {
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		list = queryCustomerVisitStatus();
		if (list != null && list.size() > 0) {
		   pageNo = 0;
		} else {
		  pageNo++;
		  List<Customer> customerList = mCustomerHandler.queryCustomerByPage(pageNo);
		  for (Customer customer : customerList) {
			  VisitCustomer vc = new VisitCustomer();
			  vc.setVisit(true);
			  vc.setCustomer(customer);
			  setPromotion(vc);
			  list.add(vc);
		  }
		}
		
		return list;
	}
	
	/**
	 * 根据名称拼音或者其他某个字段排序
	 * @param orderby
	 * @return
	 */
	private ArrayList<VisitCustomer> getCustomerSort(String orderby) {
		// Returns every matching customer in one list, ordered by the given column, unless a visit
		// is open.
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
        list = queryCustomerVisitStatus();
        if (list == null || list.size() <= 0) {
        	List<Customer> customerList = mCustomerHandler.queryCustomer(orderby);
			for (Customer customer : customerList) {

				VisitCustomer vc = new VisitCustomer();
				vc.setVisit(true);
				vc.setCustomer(customer);
				setPromotion(vc);
				list.add(vc);
			}
        }
		
		return list;
	}
	
	/**
	 * 为客户对象加上距离便于排序
	 */
	@SuppressLint("NewApi")
	private ArrayList<VisitCustomer> sortCustomerByCoordinate(double latitude, double longitude, double acc) {
		LogApi.getInstance("talnodex/log/").debug(TAG, "sortCustomerByCoordinate begin");
		String coordinate = "";
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
        list = queryCustomerVisitStatus();
        if (list == null || list.size() <= 0) {
        	// Customers are read in name_py order and then sorted by distance; Collections.sort is
        	// stable, so customers at equal distance keep their name order.
        	List<Customer> customerList = mCustomerHandler.queryCustomer("name_py");
			for (Customer customer : customerList) {
				VisitCustomer vc = new VisitCustomer();
				vc.setVisit(true);
				coordinate = customer.getCoordinate();
				// Customers without a stored coordinate never appear in the nearby list.
				if(coordinate == null || coordinate.isEmpty()){
					continue;
				}
				// The stored text is "longitude,latitude"; for "116.3,39.9" the longitude is 116.3
				// and the latitude is 39.9.
				String[] coordinates = customer.getCoordinate()
						.split(",");
				// Exactly two non-empty parts are required, so "1,2,3" and ",5" are skipped.
				if(coordinates.length != 2 || coordinates[0].isEmpty() || coordinates[1].isEmpty()){
					continue;
				}
				
				try {
					double poiLongitude = Double.parseDouble(coordinates[0]);
					double poiLatitude = Double
							.parseDouble(coordinates[1]);
					// DistanceUtil takes the longitude before the latitude, for both points.
					int distance = DistanceUtil.getDistance(longitude, latitude,
							poiLongitude, poiLatitude, DistanceUtil.CoordType.WGS84);
					//判断该客户点是否属于当前点周围范围内
					if(distance > OFFSET_DISTANCE + acc){
						continue;
					}
						// The distance is stored as a string so MyComparator can parse it back
						// when sorting.
						customer.setDistance(distance + "");
						vc.setCustomer(customer);
						setPromotion(vc);
						list.add(vc);
				} catch (Exception e) {
					continue;
				}
			}
			Collections.sort(list, new MyComparator());
        }

		return list;
	}

	/**
	 * 获取拜访计划
	 */
	private ArrayList<VisitCustomer> queryTodayVisitItem() {
		LogApi.getInstance("talnodex/log/").debug(TAG, "getTodayVisitItem begin");
		ArrayList<VisitCustomer> list = new ArrayList<VisitCustomer>();
		// The plan row is matched on today's start-of-day millis as text; only the first matching
		// row is used.
		long planDate = DeviceTools.getTodayMills();
		Cursor cursor = mDbOperator.query("v30_visitplan_tb", null, "planDate=?",
				new String[] { String.valueOf(planDate) }, null, null, null);

		if (cursor.moveToFirst()) {

			String customerCodes = cursor.getString(cursor
					.getColumnIndex("customerCodes"));

			// With a plan, the list is built in this order: the open visit customer first, then
			// planned customers in plan order, then customers signed in today who are not in the
			// plan.
			if (customerCodes != null) {  //如果有拜访计划
				String[] codes = customerCodes.split(",");
				//找寻是否有未结束拜访的客户
				List<String> codeList = Arrays.asList(codes);
				VisitCustomer vc = setVisitIngCustomer(codeList, list);
				// When another visit is open, every other entry gets visit disabled, so a second
				// visit cannot be started.
				boolean isVisit = true;
				if (vc != null) {
					isVisit = false;
				}
				for (String code : codes) {
					Customer temp = mCustomerHandler.queryCustome(code);
					// The open visit customer is skipped here because setVisitIngCustomer has
					// already put it at the head.
					if (temp != null && vc != null	&& temp.getCode().equals(vc.getCustomer().getCode())) {
						
					} else if (temp != null) {

						VisitCustomer vcus = new VisitCustomer();
						vcus.setCustomer(temp);
						vcus.setVisit(isVisit);
						setPromotion(vcus);
						vcus.setTempVisitFalg(PLAN_VISIT); //拜访计划
						list.add(vcus);
					}
				}
				setVisitCustomer(codes, list, isVisit);

			} else {
				// A plan row with no codes is treated like no plan: the list holds only the open
				// visit customer, if any, and today's signed customers, all flagged TEMP_VISIT.
				VisitCustomer vc = setVisitIngCustomer(null, list);
				boolean isVisit = true;
				if (vc != null) {
					isVisit = false;
				}
				setVisitCustomer(null, list, isVisit);
			}
		} else {
			VisitCustomer vc = setVisitIngCustomer(null, list);
			boolean isVisit = true;
			if (vc != null) {
				isVisit = false;
			}
			setVisitCustomer(null, list, isVisit);
		}
		// Closed on every path, since each branch falls through to here.
		cursor.close();
		
		LogApi.getInstance("talnodex/log/").debug(TAG, "getTodayVisitItem end list size = " + list.size());
		return list;
	}

	/**
	 * 获取拜访未结束的客户
	 * @param list
	 * @return
	 */
	private VisitCustomer setVisitIngCustomer(List<String> codes, List<VisitCustomer> list) {
		// Adds the open visit customer to the list as a side effect, and returns it so the caller
		// can skip duplicates and disable the other entries.
		VisitCustomer vc = null;
		Customer customer = mCustomerHandler.queryCustomerVisitStatus(VISITED);
		if (customer != null) { // 有拜访未结束的客户
			vc = new VisitCustomer();
			vc.setCustomer(customer);
			vc.setVisit(true);
			vc.setExpand(true);
			setPromotion(vc);
			// With null codes, the open visit is always flagged TEMP_VISIT.
			if (codes != null && codes.contains(customer.getCode())) { // 属于计划内的
				vc.setTempVisitFalg(PLAN_VISIT);
			} else {
				vc.setTempVisitFalg(TEMP_VISIT);
			}
			list.add(vc);
		}

		return vc;
	}

	/**
	 * 就那些当日签到客户插入到对应List里面
	 * @param codes
	 * @param list
	 */
	private void setVisitCustomer(String[] codes, List<VisitCustomer> list, boolean isVisit) {
		// Uses the same start-of-day millis as the plan query; customers already listed from the
		// plan codes are skipped.
		List<Customer> signCustomer = mCustomerHandler
				.queryCustomerBySignTime(DeviceTools.getTodayMills() + "");
		List<String> codeList = null;
		if(codes != null) {
			codeList = Arrays.asList(codes);
		}
		for (Customer cus : signCustomer) {
			if(codeList != null && codeList.contains(cus.getCode())) {
				
			} else {
				VisitCustomer vc = new VisitCustomer();
				vc.setCustomer(cus);
				vc.setTempVisitFalg(TEMP_VISIT);
				vc.setVisit(isVisit);
				setPromotion(vc);
				list.add(vc);
			}
		}
	}

	/**
	 * 检查促销信息是否存在，存在填充进入客户对象
	 * @param vc
	 */
	private void setPromotion(VisitCustomer vc){
		//获取客户的促销信息
		long mills = new Date().getTime();
		// The promotion must satisfy startTime < now < endTime strictly, compared through SQLite
		// datetime(); only the first matching row fills the object.
		String now = format(mills);
		Cursor promCurosr = mDbOperator.query("ixnofen_proexecute_tb", null,
				"code=? and datetime(startTime) < datetime(?) and datetime(endTime)>datetime(?)",
				new String[] { String.valueOf(vc.getCustomer().getCode()), now, now }, null, null, null);
		if(promCurosr.moveToFirst()){
			vc.setPromotionNum(promCurosr.getString(promCurosr.getColumnIndex("promotionNum")));
			vc.setStartTime(promCurosr.getString(promCurosr.getColumnIndex("startTime")));
			vc.setEndTime(promCurosr.getString(promCurosr.getColumnIndex("endTime")));
			vc.setComment(promCurosr.getString(promCurosr.getColumnIndex("comment")));
		}
		if(promCurosr != null){
			promCurosr.close();
		}
	}
	

	/**
	 * 格式化时间
	 * 
	 * @param millis
	 * @return
	 */
	private String format(long millis) {
		// now is always rendered in GMT+8 rather than the device zone, and promotion startTime and
		// endTime text is compared against it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone zone = TimeZone.getTimeZone("GMT+8");
		Date dateTemp = new Date(millis);
		format.setTimeZone(zone);
		return format.format(dateTemp);
	}
	
	/**
	 * 拜访客户
	 */

	private String address;
	/**
	 * Values from the latest uploadVisit call, read back in onRequestSaved to write the record
	 * text.
	 */
	private String poiName;
	private String sginType;
	private String tempVisitFalg;

	
	/**
	 * The local customer row is updated before the upload is queued. The visit code links start
	 * and end: starting builds userId plus current millis (user "u1" at 12345 gives "u112345") and
	 * caches it under httpId, and ending reads that cached code and clears it.
	 */
	public void uploadVisit(PointInfo pointInfo, VisitCustomer visitCustomer, String accompanyVisitCode) {
		address = pointInfo.getAddress();
		poiName = pointInfo.getPoiName();
        customerName = visitCustomer.getCustomer().getName();
		sginType = visitCustomer.getCustomer().getVisitStatus();	
		tempVisitFalg = visitCustomer.getTempVisitFalg();
		mCustomerHandler.updateCustomerByCode(visitCustomer.getCustomer());  //修改客户本地信息
		SharedPreferenceTools share = SharedPreferenceTools.getInstance(mContext);
		  
		String visitCode = "";
		if(!UNVISITE.equals(visitCustomer.getCustomer().getVisitStatus())) {
			visitCode = share.getCache("httpId");
			share.setCache("httpId", "");
		} else {
			visitCode = PersistentSharedConfig.getUserId(mContext)
					+ new Date().getTime() + "";
			share.setCache("httpId", visitCode + "");
		}
		
		String json = parperVisitJson(visitCustomer, pointInfo, visitCode, accompanyVisitCode);
		
		// 请求工具类进行服务器请求
		UploadUtils uploadUtils = new UploadUtils(mContext);
		// Registering this object routes the saved request id and data to onRequestSaved.
		uploadUtils.setOnSavedListener(this);
	    RequestParams requestParams = new RequestParams(
	        		"uplinkStr", json);
	    requestParams.setUseMultipart(true);
		uploadUtils.asyncUpload(Config.getUplinkUrl(), "29", requestParams);
		LogApi.getInstance("talnodex/log/").info(TAG, "uploadVisit end json = " + json);
	}
	
	/**
	 * Produces {"type":"visit","data":{...}} as text; a JSONException is printed and whatever was
	 * added so far is returned.
	 */
	private String parperVisitJson(VisitCustomer visitCustomer, PointInfo pointInfo, String visitCode, String accompanyVisitCode) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("type", "visit");
			data.put("code", visitCustomer.getCustomer().getCode());
			data.put("name", visitCustomer.getCustomer().getName());
			// An empty address falls back to the POI name.
			if(pointInfo != null && !TextUtils.isEmpty(pointInfo.getAddress()) ) {
				data.put("address", pointInfo.getAddress());
			} else {
				data.put("address", pointInfo.getPoiName());
			}
			data.put("deviceId", PersistentSharedConfig.getUserId(mContext));
			data.put("lat", pointInfo.getLatitude());
			data.put("lng", pointInfo.getLongitude());
			
			String locationType = pointInfo.getLocationType();
			// "cell" maps to CELL, "gps" to GPS, and anything else, including null, to NETWORK.
			if("cell".equals(locationType)) {
				data.put("locationType", CELL);
			} else if("gps".equals(locationType)){
				data.put("locationType", GPS); 
			} else {
				data.put("locationType", NETWORK); 
			}

			// Status "0" gets the start visit label and any other status the end label; signType
			// carries the raw status.
			if ("0".equals(visitCustomer.getCustomer().getVisitStatus()))
				data.put("signName", "开始拜访");
			else {
				data.put("signName", "结束拜访");
			}
			data.put("poiId", "");
			data.put("signTime",
					DeviceTools.getDate(new Date().getTime(),
							"yyyy-MM-dd HH:mm:ss"));
			data.put("signType", visitCustomer.getCustomer().getVisitStatus());
			data.put("temp_visit_falg", visitCustomer.getTempVisitFalg());
			data.put("visit_code", visitCode);
			// The accompany code is sent only when it is non-empty.
			if (accompanyVisitCode != null && !TextUtils.isEmpty(accompanyVisitCode)) {
				data.put("accompanyVisitCode", accompanyVisitCode);
			}
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	
	/**
	 * 上传客户详细信息
	 */
	public void uploadDetailInfo(String name, String customerCode, String cus_pic, String  description, String icon) {
		customerName = name;
		mCustomerHandler.updateCustomerInfoByCode((cus_pic != null && !"".equals(cus_pic)) ? "file:///" + cus_pic : icon, description, customerCode);
		
		// A new picture is queued for upload first, then only its file name after the last "/" is
		// sent; "/sdcard/a/b.jpg" becomes "b.jpg".
		if (cus_pic != null && !"".equals(cus_pic)) {
			uploadCustomerIcon(customerCode, cus_pic);
			cus_pic = cus_pic.substring(cus_pic.lastIndexOf("/") + 1,
					cus_pic.length());
		} else {
			// If both the picture and the icon are empty, customerPic is sent exactly as passed
			// in.
			if(icon != null && !"".equals(icon)) {
				cus_pic = icon.substring(icon.lastIndexOf("/") + 1,
						icon.length());
			}
		}

		RequestParams requestParams = new RequestParams();
		requestParams.put("deviceId", PersistentSharedConfig.getUserId(mContext));
		requestParams.put("customerCode", customerCode);
		requestParams.put("customerPic", cus_pic);
		requestParams.put("description", description);
		
		// 请求工具类进行服务器请求
		UploadUtils uploadUtils = new UploadUtils(mContext);
		uploadUtils.setOnSavedListener(this);
		uploadUtils.asyncUpload(Config.getCustomerInfoUrl(), "common", requestParams);
	}
	
	/**
	 * 上传客户头像
	 */
    private void uploadCustomerIcon(String customerCode, String cus_pic){
		// The image row is stored first, and its id is then used to start the upload.
		long id = mPhotoImageHandler.insertImgData(customerCode, cus_pic);
		mPhotoImageHandler.uploadImage(id);
   }
    
    /**
     * Every request gets an operator record with status "-1" and type "1". Requests other than
     * "common" also forward the inner data object of params.uplinkStr to the IM group, sending
     * empty content if that JSON cannot be parsed.
     */
    private void dealOperatorRecord(String content, String function,
    		long  recordsId, String requestData){
    	MyOperatorRecord vo = new MyOperatorRecord();
  		vo.setContent(content);
  		vo.setRequestData(requestData);
  		vo.setCreatetime(System.currentTimeMillis() + "");
  		vo.setStatus("-1");
  		vo.setRecordsId(String.valueOf(recordsId));
  		vo.setType("1");
  		vo.setFunctionType(function);
  		operatorHandler.insertOperRecords(vo);
  		if(!"common".equals(function))
  		{
  		 IMMessageInfo  messageInfo=new IMMessageInfo();
  		 messageInfo.setDataType("json");
  		 messageInfo.setFunctionType("29");
  		 
  		try {
  			String uplinkStr=new JSONObject(requestData).getJSONObject("params").get("uplinkStr").toString();
  			messageInfo.setReqContent(new JSONObject(uplinkStr).getJSONObject("data").toString());
		} catch (JSONException e) {
			e.printStackTrace();
			messageInfo.setReqContent("");
		}
  		
  		operatorHandler.sendInfoToIMGroup(messageInfo);		
  		}
    }
    
	@Override
	public void onRequestSaved(int id, String function,
			String requestData) {
		// "common" requests come from uploadDetailInfo. All others are visit uploads whose text
		// uses the fields from the most recent uploadVisit call, with a null address or POI name
		// shown as empty.
		if("common".equals(function)) {
			dealOperatorRecord(customerName + "修改基本信息", function, id, requestData);
		} else {
			if(address == null || "".equals(address)) {
				address = "";
			}
			if(poiName == null || "".equals(poiName)) {
				poiName = "";
			}
			// A status of "0" means the upload started a visit; anything else means it ended one.
			if (!"0".equals(sginType)) {
				dealOperatorRecord(customerName + ":结束拜访【" + poiName + "," + address
						+ "】", function, id, requestData);
			} else {
				dealOperatorRecord(customerName + ":开始拜访【" + poiName + "," + address
						+ "】", function, id, requestData);
			}
		}
	}
	
	/**
	 * 按距离升序比较
	 *
	 */
	class MyComparator implements Comparator<VisitCustomer>{

		@Override
		public int compare(VisitCustomer lhs, VisitCustomer rhs) {
			// Parses the distance strings set in sortCustomerByCoordinate; it is only used on that
			// method's list, where every entry has one.
			int dis1 = Integer.parseInt(lhs.getCustomer().getDistance());
			int dis2 = Integer.parseInt(rhs.getCustomer().getDistance());
			return dis1 - dis2;
		}
		
	}
}
