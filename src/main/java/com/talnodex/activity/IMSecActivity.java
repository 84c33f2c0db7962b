/*
 * Shows a day-by-day or filtered list of reminders and also answers location and photo requests
 * through the ImSessionHost callbacks. List data is read on a background thread from DataCenter,
 * then handed back through the shared handler so that remindList, the adapter and the
 * pull-to-refresh view are only touched on the main thread. A location request starts the Baidu
 * location client. The first fix with an address places a marker, and a map snapshot taken one
 * second later is sent with the fix to the stored callback. The static helpers start the visit,
 * plan and route pages and must be called with an IMSecActivity as the context, because they cast
 * it to start activities for a result.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.easemob.chatuidemo.activity.BaseActivity;
import com.talnodex.DataCenter.DataCenter;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.adapter.ReminderAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.entity.VisitEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.handler.VisitModuleStore;
import com.talnodex.im.session.ImCallback;
import com.talnodex.im.session.ImSessionHost;
import com.talnodex.im.session.ImSessionInfo;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.messages.EventBusObject;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.popMenu.IMSimplePopMenu;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 小秘书列表页面
 */
@NickName("hqxms")
public class IMSecActivity extends BaseActivity implements View.OnClickListener, ReminderAdapter.ReminderListener,
		ImSessionHost, PtrFrameLayout.OnRefreshListener {

	private Context		appContext	= null;
	private String		logTag		= "IMSecActivity";

	/**
	 * Last fix as integer longitude and latitude scaled by 1E5, for example latitude 31.23456 is
	 * kept as 3123456; updateMapLocation reads it back to place the marker.
	 */
	private Point		lastPoint	= new Point(0, 0);
	/**
	 * Day whose reminders were loaded last in the unfiltered list; refreshData resets it to now
	 * and each pull-to-refresh moves it back one day.
	 */
	private Calendar	calendar	= Calendar.getInstance();
	private TalnodexMapView	mapView;
	private Runnable	mapUpdateTask	= new Runnable() {

											@Override
											public void run() {
												updateMapLocation();
											}
										};

	private LocationClient	locationClient;
	private BaiduLocationListener	locationListener;

	private String			address;
	private String			locationType;
	private double			latitude, longitude;
	private float			radius;

	private ImCallback		locationCallback;
	private ImCallback		photoCallback;

	private ListView		listView;
	private ReminderAdapter	adapter;
	private List<RemindData> remindList;
	/**
	 * Set only when a snapshot is taken, so getLocationInfo returns null here until the first one
	 * runs.
	 */
	private String			screenshotPath;

	private static final int MSG_LOCATION_TIMEOUT		= 0;

	private static final int MSG_LOCATION_SUCCESS		= 1;

	private static final int MSG_REFRESH_DATA			= 2;

	private static final int MSG_NEXT_ATTENDANCE		= 3;

	private static final int REQUEST_CODE_TAKE_PHOTO	= 1;

	/**
	 * Reset to 1 by each startLocation; a fix without an address raises it, and the request is
	 * abandoned once it passes 10.
	 */
	private int				locationRetryCount			= 1;

	/**
	 * 小秘书下拉刷新控件
	 */
	private PtrClassicDefaultFrameLayout	refreshLayout;

	/**
	 * 小秘书筛选记录类型
	 */
	private String			filterType;

	/**
	 * 小秘书筛选页码，从0开始
	 */
	private int				pageIndex;

	private TextView		titleView;

	/**
	 * 小秘书筛选栏标题
	 */
	private String			filterLabel;

	/**
	 * Main-thread handler shared by the location listener, the loader threads and the snapshot
	 * task; releaseHandler sets it to null, and every sender checks for null so that nothing is
	 * posted after onDestroy.
	 */
	@SuppressLint("HandlerLeak")
	private Handler			handler						= new Handler() {

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOCATION_TIMEOUT:
			// Starting from 1, the tenth fix with no address brings the count to 11; at the 3000
			// ms scan span that is roughly half a minute of retries.
			locationRetryCount++;

			if (locationRetryCount > 10) {
				Log.i(logTag, "location num is out of limit");
				stopLocation();
				sendLocationFailure();
			}

			break;
		case MSG_LOCATION_SUCCESS:
			Log.i(logTag, "location success");

			// Draws the marker and schedules the snapshot, which in turn delivers the result to
			// locationCallback.
			updateMapLocation();
			break;

		case MSG_REFRESH_DATA:
			adapter.updateReminders(remindList);
			adapter.notifyDataSetChanged();
			refreshLayout.refreshComplete();
			break;
		// Sent with a delay by onAttendanceDue, so that calls arriving close together end in a
		// single startLocation.
		case MSG_NEXT_ATTENDANCE:
			startLocation();
			break;
		default:
			break;
		}

		super.handleMessage(msg);
	}
};

	/**
	 * 截屏任务
	 */
	private Runnable screenshotTask = new Runnable() {

		@Override
		public void run() {
			// Built on each run under the user folder at the same relative path, and kept in the
			// field so that getLocationInfo can return it.
			screenshotPath = DensityUtil.buildPath(UserSession.getUserFolder(), "attendance/" + "screenshot");
			mapView.saveSnapshot(IMSecActivity.this, screenshotPath, false, new TalnodexMapView.SnapshotCallback() {

				@Override
				public void onComplete() {
					// Runs only after the snapshot is saved, so the callback receives an image
					// path that is already written.
					sendLocationResult();
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		setContentView(R.layout.activity_imsec);
		initViews();
		initLocation();
		initAdapter();
	}

	private void initViews() {
		initMap();

		titleView = (TextView) findViewById(R.id.top_activity_name);
		titleView.setText("示例小秘书");
		// 隐藏标题图标
		ImageView sImage = (ImageView) findViewById(R.id.top_activity_icon);
		sImage.setVisibility(View.GONE);

		ImageView btnRight1 = (ImageView) findViewById(R.id.top_right_btn1);
		btnRight1.setVisibility(View.GONE);

		ImageView btnRight = (ImageView) findViewById(R.id.top_right_btn);
		btnRight.setOnClickListener(this);

		TextView btnLeftText = (TextView) findViewById(R.id.top_left_text);
		btnLeftText.setOnClickListener(this);

		// The filter menu drives filterType; a null filterType means the day-by-day list, and any
		// other value selects paged, type-filtered loading.
		final IMSimplePopMenu menu = (IMSimplePopMenu)findViewById(R.id.tv_filter);

		menu.setActivity(this);
		menu.setMenuContainerId(R.id.popFragment);
		menu.setSelectedItem("全部消息");
		menu.setMenuList(Arrays.asList("全部消息", "客户拜访", "考勤", "审批", "活动"));
		menu.setOnItemSelectedListener(new IMSimplePopMenu.OnItemSelectedListener() {
			@Override
			public void onItemSelected(String selectedItem) {
				// Picking the current label again does nothing, so the loaded pages are not reset.
				if(!selectedItem.equals( filterLabel)){
					filterLabel = selectedItem;
					pageIndex = 0;
					// The page count and the list are reset before the switch, so the first
					// filtered page starts from page 0 on an empty list.
					remindList.clear();

					switch(selectedItem) {
						case "客户拜访":
							// The filter value is a comma-joined list of reminder type names,
							// passed unchanged to DataCenter.getFilteredData.
							filterType = "VisitRemindData,VisitTomorrowNoPlanData,VisitNotCompleteData";
							loadFilteredData();
							UserTrackLogger.recordTitleClick("khbf");
							break;
						case "考勤":
							filterType = "AttendRemindData,AttendOutRemindData";
							loadFilteredData();
							UserTrackLogger.recordTitleClick("kq");
							break;
						case "审批":
							filterType = "ApproveRemindData";
							loadFilteredData();
							UserTrackLogger.recordTitleClick("sp");
							break;
						case "活动":
							filterType = "ActivityRemindData";
							loadFilteredData();
							UserTrackLogger.recordTitleClick("hd");
							break;
						// "全部消息" and any label not listed above return to unfiltered mode;
						// refreshData replaces the list and reloads today.
						default:
							filterType = null;
							refreshData();
							UserTrackLogger.recordTitleClick("qbxx");
							break;
					}
				}
			}
		});

		FrameLayout panel = (FrameLayout) findViewById(R.id.popFragment);
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserTrackLogger.warnDeprecatedClick(v, "筛选");
				menu.hideMenu();
			}
		});
		// Seeds filterLabel with the menu's initial selection, so the first pick of the same item
		// is ignored.
		filterLabel = menu.getSelectedItem();

		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.ptr_im_sec);
		refreshLayout.setRefreshTimeVisibility(View.GONE);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setPullRefreshEnable(true);
		// The texts describe pull-to-refresh as loading the previous day, which matches onRefresh
		// in unfiltered mode.
		refreshLayout.setTitleTexts(new String[] { "获取前一天消息", "松开获取", "正在获取...", "获取完成" });
		listView = (ListView) findViewById(R.id.sec_item_list);
	}

	/**
	 * 设置标题栏图标，根据是否已查看过演示显示不同的图标
	 */
	private void setupTitleIcon() {
		// Called from onResume, so the icon reflects the preference again after returning from the
		// guide page.
		titleView.setCompoundDrawablePadding(DensityUtil.dip2px(this, 5));
		// The flag is false until the guide has been opened once, and the other drawable is shown
		// until then.
		if (PreferenceUtil.getBoolean("experience_station_imsec")) {
			Drawable drawable = getResources().getDrawable(R.drawable.question_explanation);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			titleView.setCompoundDrawables(null, null, drawable, null);
		} else {
			Drawable drawable = getResources().getDrawable(R.drawable.question_explanationnew);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			titleView.setCompoundDrawables(null, null, drawable, null);
		}

		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserTrackLogger.recordTitleClick("yd");
				Intent intent = new Intent(IMSecActivity.this, PluginActivity.class);
				intent.putExtra("mode", "url");
				intent.putExtra("url", "https://plugin.vendor.example/experience/admin.html?mod=xms");
				intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");// 透传事件标识，用于行为分析
				startActivity(intent);
				// Setting the flag here means the icon changes on the next onResume.
				if (!PreferenceUtil.getBoolean("experience_station_imsec")) {
					PreferenceUtil.putBoolean("experience_station_imsec", true);
				}
			}
		});

	}

	private void initAdapter() {
		adapter = new ReminderAdapter(this);
		adapter.setListener(this);
		listView.setAdapter(adapter);
	}

	private void initMap() {
		mapView = (TalnodexMapView) findViewById(R.id.bmapView);
		mapView.setZoom(16);
		mapView.setZoomHandler(handler);
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.resumeMap();
		}

		// The title icon is rebuilt on every resume, and a location request left pending by
		// onPause is restarted.
		setupTitleIcon();
		// onPause clears the handler queue, which drops any pending snapshot, so a callback that
		// is still stored needs a new fix to be answered.
		if (locationCallback != null) {
			startLocation();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration lasts from onStart to onStop, so reminder and approval events are only
		// handled while the activity is visible.
		EventBus.getDefault().register(this);
		// Every start reloads from scratch: today's data when unfiltered, otherwise page 0 of the
		// current filter into a new list.
		if (filterType == null) {
			refreshData();
		} else {
			pageIndex = 0;
			remindList = new ArrayList<>();
			loadFilteredData();
		}
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.pauseMap();
		}
		// Removes every queued message and runnable, including the pending snapshot and loader
		// posts already queued; location itself keeps running until stopLocation.
		cancelMapTask();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		// The client is stopped before its reference is dropped, and the handler is nulled before
		// the map is destroyed, so late listener callbacks and loader threads find a null handler
		// and post nothing.
		stopLocation();
		releaseLocation();
		releaseHandler();
		releaseMap();
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("fh");
			break;
		case R.id.top_right_btn:
			startActivity(new Intent(this, IMSecSetActivity.class));
			UserTrackLogger.recordTitleClick("sz");
			break;
		default:
			break;
		}
	}

	class BaiduLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// All fields are overwritten on every callback, failed ones included, so
			// getLocationInfo and the photo result always carry the latest fix.
			int errorCode = location.getLocType();
			address = location.getAddrStr();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// Only code 61 is labelled gps; every other code, failure codes included, is labelled
			// network.
			locationType = errorCode == 61 ? "gps" : "network";
			lastPoint.set((int) (longitude * 1E5), (int) (latitude * 1E5));
			radius = location.getRadius();

			StringBuilder sb = new StringBuilder(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(errorCode);
			sb.append("\nlatitude : ");
			sb.append(latitude);
			sb.append("\nlontitude : ");
			sb.append(longitude);
			sb.append("\nradius : ");
			sb.append(radius);

			// This switch only adds detail to the log text and does not affect how the fix is
			// handled.
			switch (location.getLocType()) {
			case BDLocation.TypeGpsLocation:
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\nheight : ");
				sb.append(location.getAltitude());
				sb.append("\ndirection : ");
				sb.append(location.getDirection());
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append("\ndescribe : ");
				sb.append("gps定位成功");

				break;
			case BDLocation.TypeNetWorkLocation:
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				//运营商信息
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
				sb.append("\ndescribe : ");
				sb.append("网络定位成功");
				break;
			case BDLocation.TypeOffLineLocation:
				sb.append("\ndescribe : ");
				sb.append("离线定位成功，离线定位结果也是有效的");
				break;
			case BDLocation.TypeServerError:
				sb.append("\ndescribe : ");
				sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间，会有人追查原因");
				break;
			case BDLocation.TypeNetWorkException:
				sb.append("\ndescribe : ");
				sb.append("网络不同导致定位失败，请检查网络是否通畅");
				break;
			case BDLocation.TypeCriteriaException:
				sb.append("\ndescribe : ");
				sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
				break;
			default:
				break;
			}

			Log.i("BaiduLocationApiDem", sb.toString());

			// An address is the success test: an empty address or the literal text "null" counts
			// as a failed try and is replaced by a placeholder message.
			if (TextUtils.isEmpty(address) || "null".equals(address)) {
				address = "地址获取失败";
				if (handler != null) {
					handler.sendEmptyMessage(MSG_LOCATION_TIMEOUT);
				}
			} else {
				// Stopping on the first usable fix keeps the 3000 ms scan from producing more
				// markers and snapshots.
				stopLocation();
				if (handler != null) {
					handler.sendEmptyMessage(MSG_LOCATION_SUCCESS);
				}
			}
		}

	}

	@Override
	public void onRefresh(PtrFrameLayout frs) {
		UserTrackLogger.recordShare("小秘书列表");
		// Unfiltered mode prepends the previous day's reminders, so each pull moves calendar back
		// one more day; filtered mode fetches the next page instead.
		if (filterType == null) {
			calendar.add(Calendar.DATE, -1);
			loadDayData(DateUtil.getTimeMillis(calendar));
		} else {
			loadFilteredData();
		}
	}

	/**
	 * Starts a new list and moves calendar back to now, so the next pull loads yesterday.
	 */
	private void refreshData() {
		remindList = new ArrayList<>();
		calendar = Calendar.getInstance();
		loadDayData(DateUtil.getTimeMillis(calendar));
		// DataCenter.markRead is called with an empty string on every full refresh.
		DataCenter.markRead("");
	}

	private void loadDayData(final long day){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The day is passed as a millisecond value in string form; the query runs off the
				// main thread.
				final List<RemindData> data = DataCenter.getDayData("" + day);
				final Handler h = handler;
				if(data != null && h != null){
					h.post(new Runnable() {
						@Override
						public void run() {
							// Adds to whatever list the field holds when this runs, and addAll(0,
							// …) puts older days above newer ones.
							remindList.addAll(0, data);
							adapter.updateReminders(remindList);
							adapter.notifyDataSetChanged();
							refreshLayout.refreshComplete();
						}
					});
				} else {
					Logger.warn(logTag, "get one day data null");
				}
			}
		}).start();
	}

	private void loadFilteredData(){
		// Type and page are captured before the thread starts, so the result can be checked
		// against the state at delivery time.
		final String type = filterType;
		final int page = pageIndex;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Pages hold 10 items and are numbered from 0.
				final List<RemindData> data = DataCenter.getFilteredData(type, 10, page);
				final Handler h = handler;
				if(data != null && h != null){
					h.post(new Runnable() {
						@Override
						public void run() {
							// Results are dropped if the filter or page changed while the query
							// ran, for example when the user switched filters, so stale pages are
							// not mixed into the new list.
							if (TextUtils.equals(type, filterType) && page == pageIndex) {
								pageIndex++;
								remindList.addAll(0, data);
								adapter.updateReminders(remindList);
								adapter.notifyDataSetChanged();
							}
							// Called even for a dropped result, so the pull-to-refresh indicator
							// still finishes.
							refreshLayout.refreshComplete();
						}
					});
				} else {
					Logger.warn(logTag, "get filter data null, filter " + type + " page " + page);
				}
			}
		}).start();
	}

	/**
	 * Must run before any startLocation, since start and stop do nothing while locationClient is
	 * null.
	 */
	public void initLocation() {
		locationClient = new LocationClient(appContext);
		locationListener = new BaiduLocationListener();
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Requests gcj02 coordinates in high-accuracy mode with an address, because the listener
		// treats a missing address as a failure.
		option.setCoorType("gcj02");
		option.setProdName("com.example.sales.4.0");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		// A 3000 ms scan span keeps fixes coming until stopLocation runs, which gives the retry
		// counter its successive tries.
		option.setScanSpan(3000);
		locationClient.setLocOption(option);
	}

	private void startLocation() {
		Log.i(logTag, "startLocation");

		// Only a stopped client is started and has its retry count reset, so repeated requests
		// while one is running do not restart the count.
		if (locationClient != null && !locationClient.isStarted()) {
			locationRetryCount = 1;
			locationClient.start();
		}
	}

	private void stopLocation() {
		Log.i(logTag, "stopLocation");
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}

	/**
	 * 释放资源
	 */
	private void releaseLocation() {
		locationClient = null;
	}

	private void updateMapLocation() {
		// Converts the scaled integer point back through MapLocation to the LatLng the map uses.
		LatLng latLng = BaiduMapRenderer.locationToLatLng(new MapLocation(lastPoint.x, lastPoint.y));
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_location_xhdpi);

		mapView.addMarker(bitmap, latLng);

		mapView.setPosition(latLng);

		if (handler != null) {
			// Removing the snapshot first means several quick fixes end in one snapshot, taken
			// 1000 ms after the last one.
			handler.removeCallbacks(screenshotTask);
			handler.postDelayed(screenshotTask, 1000);
		}
	}

	private void cancelMapTask() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	private void releaseHandler() {
		if (handler != null) {
			// After this, every later handler use that checks for null becomes a no-op.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	private void releaseMap() {
		if (mapView != null) {
			mapView.destroyMap();
			mapView.clearMap();
			mapView = null;
		}
	}

	@Override
	public ImSessionInfo getLocationInfo() {
		// Put together from the last fix and the last snapshot path; values stay at their defaults
		// if no fix has arrived yet.
		ImSessionInfo info = new ImSessionInfo();
		info.setLocationType(locationType);
		info.setAddress(address);
		info.setLatitude(latitude);
		info.setLongitude(longitude);
		info.setImagePath(screenshotPath);
		Logger.debug(logTag, "--------- get location " + address + " " + screenshotPath);
		return info;
	}

	@Override
	public void requestLocation(ImCallback callback) {
		// Only one location request is held; a new request replaces the earlier callback, which
		// then never hears back.
		locationCallback = callback;

		startLocation();
	}

	private void sendLocationResult() {
		if (locationCallback != null) {
			locationCallback.onSuccess(getLocationInfo());
		}
		// Cleared after delivery, so each request is answered at most once and onResume does not
		// restart location for it.
		locationCallback = null;
	}

	private void sendLocationFailure() {
		if (locationCallback != null) {
			locationCallback.onFailure();
		}
		locationCallback = null;
	}

	private void startCamera() {
		Intent intent = new Intent();
		intent.putExtra("typeFileFolder", "attendance/camera");
		intent.setClass(IMSecActivity.this, CameraActivity.class);
		startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	}

	@Override
	public void requestPhoto(ImCallback callback) {
		photoCallback = callback;

		// The result arrives in onActivityResult under REQUEST_CODE_TAKE_PHOTO.
		startCamera();
	}

	private void sendPhotoResult(Object result) {
		if (photoCallback != null) {
			photoCallback.onSuccess(result);
		}
		photoCallback = null;
	}

	private void cancelPhotoResult() {
		if (photoCallback != null) {
			photoCallback.onFailure();
		}
		photoCallback = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_TAKE_PHOTO:
			// A missing result intent or an empty path reports failure; otherwise the photo path
			// is sent together with the last known location fields.
			if (data != null) {
				String imgPath = data.getExtras().getString("imgfilepath");

				if (TextUtils.isEmpty(imgPath)) {
					cancelPhotoResult();
				} else {
					ImSessionInfo info = new ImSessionInfo();
					info.setLocationType(locationType);
					info.setAddress(address);
					info.setLatitude(latitude);
					info.setLongitude(longitude);
					info.setImagePath(imgPath);
					sendPhotoResult(info);
					adapter.notifyDataSetChanged();
				}
			} else {
				cancelPhotoResult();
			}

			break;
		// Result of the location page started by startVisitFlow or startVisit. It records the
		// visit start, then continues into the visit page.
		case 1000:

			// The resultCode is not checked; any non-null result intent starts a visit.
			if(data != null){
				PointInfo pointInfo = data.getParcelableExtra("pointInfo");
				String customerCode = data.getStringExtra("customerCode");
				// The current time in milliseconds, as a string, serves as both plan and visit
				// date.
				String date = DateUtil.getTimeMillis(Calendar.getInstance()) + "";

				// 记录拜访图片和备注到静态变量
				visitImg = data.getStringExtra("intent_key_visit_img");
				visitImgDesc = data.getStringExtra("intent_key_visit_img_desc");
				// Only the image path is defaulted to empty; the description can stay null.
				if (visitImg == null) {
					visitImg = "";
				}

				// The first customer matching the code supplies the name used for the submission
				// and the visit page.
				List customerList = VisitDataManager.getCustomersByCodes(IMSecActivity.this, customerCode);
				String customerName = ((CustomerModle) customerList.get(0)).getName();

				VisitHandler visitHandler = new VisitHandler(IMSecActivity.this);
				// The visit is submitted before the visit page opens, using the point info
				// returned by the location page.
				visitHandler.submitVisit(pointInfo, customerCode, customerName,
					date, date, "", "0", true, null, visitImg, visitImgDesc);

				startVisit(IMSecActivity.this, pointInfo, customerCode, customerName,
					date, "", "0", date, visitImg, visitImgDesc);
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 开始拜访流程
	 *
	 * @param context Activity上下文对象
	 * @param pointInfo 打卡点信息，可为null
	 * @param customerCode  开始拜访的客户编码
	 * @param customerName  客户名称
	 * @param planDate   计划日期
	 * @param repairPlanDate    补录计划日期
	 * @param isTemp    是否为临时拜访的客户
	 * @param visitDate 拜访开始时间
	 * @param visitImg  拜访现场照片路径
	 * @param visitImgDesc  拜访现场照片备注
     */
	public static void startVisit(Context context, PointInfo pointInfo, String customerCode, String customerName, String planDate,
								  String repairPlanDate, String isTemp, String visitDate, String visitImg, String visitImgDesc) {

		// 已配置拜访模块时进入拜访填写页面
		VisitModuleStore store = new VisitModuleStore(SOSApplication.getAppContext());

		// With no point info, no configured visit modules send the user to the location page,
		// whose result comes back as request 1000; with modules, the visit page opens with the
		// given visitDate.
		if(pointInfo == null)  {

			if(store.getVisitModules() == null || store.getVisitModules().size() == 0) {
				Intent customerIntent = new Intent();
				customerIntent.putExtra("titleName", "客户拜访");
				customerIntent.putExtra("customerCode", customerCode);
				customerIntent.putExtra("is_to_take_photo", true);
				customerIntent.setClass(context, InitiativeLocationActivity.class);
				((IMSecActivity) context).startActivityForResult(customerIntent, 1000);
				return ;
			}

			Intent customerIntent = new Intent();
			customerIntent = buildVisitIntent(customerIntent, customerCode, customerName, isTemp, visitDate, planDate, repairPlanDate, visitImg, visitImgDesc);
			customerIntent.setClass(context, CustomerVisitIngActivity.class);

			((IMSecActivity)context).startActivityForResult(customerIntent, 1001);
		} else {

			// With point info, the visit page opens only when modules are configured, stamped with
			// the current time; otherwise nothing is started.
			if (store.getVisitModules() != null && store.getVisitModules().size() > 0) {//跳到拜访自定义模块填写页面
				Intent pointIntent = new Intent();
				pointIntent.putExtra("pointInfo", pointInfo);
				pointIntent = buildVisitIntent(pointIntent, customerCode, customerName, isTemp, DateUtil.getTimeMillis(Calendar.getInstance()) + "", planDate, repairPlanDate
						, visitImg, visitImgDesc);
				pointIntent.setClass(context, CustomerVisitIngActivity.class);

				((IMSecActivity)context).startActivityForResult(pointIntent, 1001);
			}
		}
	}


	/**
	 * Fills the shared visit extras onto the given intent and returns that same intent.
	 */
	private static Intent buildVisitIntent(Intent intent, String customerCode, String customerName, String isTemp, String visitDate, String planDate
		, String repairPlanDate, String visitImg, String visitImgDesc) {
		intent.putExtra("customerCode", customerCode);
		intent.putExtra("customerName", customerName);
		intent.putExtra("visitDate", visitDate);
		intent.putExtra("isTemp", isTemp);
		intent.putExtra("planDate", planDate);
		intent.putExtra("repairPlanDate", repairPlanDate);
		intent.putExtra("intent_key_visit_img", visitImg);
		intent.putExtra("intent_key_visit_img_desc", visitImgDesc);

		return intent;
	}


	public static void startVisitFlow(final Context context, final Intent intent) {
		// At most one visit can be active; an active visit sends the user to finish it rather than
		// start a new one.
		final VisitEntity visitEntity = VisitDataManager.queryFirstActiveVisit("", true);
		if (visitEntity != null) {		//当前有客户正在拜访中
			// 弹框提示去结束拜访
			DialogHelper.getInstance(context).showDialog(visitEntity.getCustomerName(),
					"此客户正在拜访中，请先结束拜访", "去结束",
				new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
						// Passing null point info sends this through the no-point branch of
						// startVisit, using the stored plan and visit dates of the active visit.
						startVisit(context, null, visitEntity.getCustomerCode(),
								visitEntity.getCustomerName(), visitEntity.getPlanDate(), "", "0", visitEntity.getVisitDate(), "", "");
					}
				}, "取消", new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});

		} else {
			// No active visit: the caller's intent is sent to the location page, which asks for a
			// photo, under request 1000.
			intent.putExtra("is_to_take_photo", true);
			intent.setClass(context, InitiativeLocationActivity.class);
			((IMSecActivity) context).startActivityForResult(intent, 1000);
		}
	}

	/**
	 * 新增计划
	 *
	 * @param visitDate 拜访开始日期
     */
	public static void startAddPlan(Context context, String visitDate) {
		// Started under request 1002, which onActivityResult does not handle apart from passing it
		// to super.
		Intent intent = new Intent();
		intent.setClass(context, PlanAddPlanActivity.class);
		intent.putExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE, visitDate);
		intent.putExtra("titleName", "新增计划");
		intent.putExtra("showType", 1);
		((IMSecActivity)context).startActivityForResult(intent, 1002);
	}

	/**
	 * 跳转到路线图
     */
	public static void startRoute(Context context) {
		// Also started under request 1002, so its result only reaches super.onActivityResult.
		Intent intent = new Intent(context, PlanRouteActivity.class);
		((IMSecActivity)context).startActivityForResult(intent, 1002);
	}

	/**
	 * Any posted RemindData reloads today's list, even while a filter is selected.
	 */
	public void onEventMainThread(RemindData data) {
		refreshData();
	}

	/**
	 * 处理审批相关事件，按标签更新对应的列表项
	 *
	 * @param eo
	 */
	public void onEventMainThread(EventBusObject eo) {
		// The event's string info is the tag of the list row to update, and its object is cast to
		// String as the approval result.
		String type = eo.getStrInfo();
		String approveResult = (String) eo.getObj();
		View itemView = listView.findViewWithTag(type);
		// A row that is not on screen is skipped, except for type 1013, which reloads the whole
		// list.
		if (itemView == null && eo.getType() != 1013) {
			return;
		}
		switch (eo.getType()) {
		case 1013:
			refreshData();
			break;
		case 1003:
			itemView.findViewById(R.id.approve_apply_btn).setVisibility(View.GONE);
			itemView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
			TextView approveDesc = (TextView) itemView.findViewById(R.id.approve_desc);
			approveDesc.setVisibility(View.VISIBLE);
			// A result of "1" shows agreed, "-1" shows refused, and any other value shows
			// forwarded.
			approveDesc.setText("1".equals(approveResult) ? "已同意" : ("-1".equals(approveResult) ? "已拒绝" : "已转交"));

			break;
		case 1014:
			itemView.findViewById(R.id.approve_apply_btn).setVisibility(View.GONE);
			itemView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
			approveDesc = (TextView) itemView.findViewById(R.id.approve_desc);
			approveDesc.setVisibility(View.VISIBLE);
			approveDesc.setText("已作废");
			break;
		// Types 1008 and 1009 both show the apply button again and hide the progress view and the
		// description.
		case 1008:
			itemView.findViewById(R.id.approve_apply_btn).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
			itemView.findViewById(R.id.approve_desc).setVisibility(View.GONE);
			break;
		case 1009:
			itemView.findViewById(R.id.approve_apply_btn).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
			itemView.findViewById(R.id.approve_desc).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAttendanceDue() {
		// Replaces any pending message, so calls within 500 ms of each other trigger a single
		// startLocation.
		handler.removeMessages(MSG_NEXT_ATTENDANCE);
		handler.sendEmptyMessageDelayed(MSG_NEXT_ATTENDANCE, 500);
	}

	/**
	 * Static, so the values outlive the activity; each request-1000 result overwrites them before
	 * they are passed on to the visit page.
	 */
	public static String visitImg = "";
	public static String visitImgDesc = "";
}
