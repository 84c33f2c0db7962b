/*
 * Shows customers on a map, together with a level spinner, a gallery of customer cards, zoom
 * buttons and a menu that opens pie-chart screens. onCreate starts a location client; the first
 * valid fix is stored as scaled integers, and the client is stopped. A handler message then
 * reverse-geocodes that fix, and the resulting city is requested and centred on the map. The
 * requester, the overlay and the map view all report back through codes posted to messageHandler,
 * which is the single place where views, status text and the refresh animation change. When the
 * network is lost, a connectivity receiver is registered; once the network returns, it posts a
 * reload and unregisters itself.
 */
package com.talnodex.customer.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.config.city.CityLog;
import com.talnodex.customer.dao.BriefCustomerInfo;
import com.talnodex.customer.dao.CityCustomerInfos;
import com.talnodex.customer.dao.CityCustomerNumbers;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dict.CustomerDictLoader;
import com.talnodex.customer.dict.CustomerRequestTask;
import com.talnodex.customer.utils.Constants;
import com.talnodex.customer.widget.SpinnerEx;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.mapevent.LatLngRegistry;
import com.talnodex.report.CustomLevelPieActivity;
import com.talnodex.sales.R;
import com.talnodex.server.LocationHandler;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideDialog;
import com.talnodex.widget.GuideHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@NickName("khzlfb")
public class CustomerActivity extends BaseActivity implements View.OnClickListener,
		PoiOverlay.Callback {

	/**
	 * Set to this activity in initView. It is used by the dict loaders, the overlay bitmap and the
	 * location client.
	 */
	private Context context;
	private TalnodexMapView mapView;
	private TextView menuButton;

	private TextView requestingInfoText;
	@SuppressWarnings("unused")
	private SimpleDateFormat dateFormat;

	private Timer refreshTimer;

	private TextView refreshButton;
	private SpinnerEx levelSpinner;
	private LinearLayout listContainer;
	private ImageView zoomOutButton;
	private ImageView zoomInButton;
	private TextView countText;
	private TextView updateTimeText;
	private CustomerGalleryAdapter galleryAdapter;
	private Gallery viewPager;

	private LocationClient locationClient;
	private GuideDialog guideDialog;
	private BDLocationListener locationListener;
	private PoiOverlay mapPresenter;
	private CityCustomerRequester listPresenter;
	private ArrayList<DictInfo> dictList;
	private ArrayList<DictInfo> dictTypeList;
	/**
	 * Read from the "status" extra, defaulting to 569. 569 selects the ALL customer status and the
	 * "客户总量" title; any other value selects NEW. It is also passed to the overlay as its max
	 * visible count.
	 */
	private int status = 569;
	/**
	 * Spinner position of the initial customer level. It is 0 when the "level" extra is missing or
	 * its code is not in levelIndexMap.
	 */
	private int level = 0;
	/**
	 * Last zoom level seen by handler cases 100 and 103.
	 */
	private float zoomLevel = 0;
	/**
	 * Maps each level dict code to its position in dictList, so a code passed in the intent can be
	 * turned into a spinner index.
	 */
	private Map<String, Integer> levelIndexMap = new HashMap<String, Integer>();
	private TextView backButton;
	private CustomerRequestTask requestTask;
	/**
	 * Makes sure the no-network dialog appears at most once during the activity's lifetime, even
	 * if code 578 arrives repeatedly.
	 */
	private boolean networkAlerted = false;

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish() are dropped, so views that are being torn down
			// are not touched.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			// 记录缩放级别并开始请求数据
			case 100:
				zoomLevel = mapView.getZoomLevel();
				createIng();
				break;
			// 移动到指定坐标
			case 110: {
				Point point = (Point) msg.obj;
				mapPresenter.moveToPoint(point);
				break;
			}
				// gallery位置选中改变
			case 104:
				// A selection change is forwarded to the overlay only when arg2 is non-zero. With
				// arg2 = 0 the message is ignored.
				if (msg.arg2 != 0) {
					int selectedPos = msg.arg1;
					mapPresenter.selectGalleryPosition(selectedPos);
				}
				break;
			// 隐藏列表
			case 107:
				listContainer.setVisibility(View.GONE);
				break;
			// 开始请求
			case 577:
				// msg.obj must be set. The string "0" means the country-wide count request; any
				// other value is a city name shown in the text.
				if (msg.obj.equals("0")) {
					requestingInfoText.setText("正在请求全国城市客户数");
				} else {
					requestingInfoText.setText("正在请求" + msg.obj + "的客户信息");
				}
				showRefreshAnimation();
				break;
			// 请求结束
			case 579:
				// arg1 == 1 marks success. Icons are refreshed only when the overlay's current
				// level matches the data that arrived: country-wide counts at city level, a city's
				// customers at district level.
				if (msg.arg1 == 1) {
					if (msg.obj.equals("0")) {
						if (mapPresenter.isCityLevel()) {
							mapPresenter.refreshIcons();
						}
						requestingInfoText.setText("请求全国城市客户数成功");
					} else {
						requestingInfoText.setText("请求" + msg.obj + "成功");
						if (mapPresenter.isDistrictLevel()) {
							mapPresenter.refreshIcons();
						}
					}
				} else {
					requestingInfoText.setText("请求" + msg.obj + "失败");
				}
				break;
			// 隐藏刷新动画
			case 580:
				hideRefreshAnimation();
				break;
			// 请求失败
			case Constants.SYNC_CUST_ERR_MSG:
				dissmissProgress();
				showErrorDialog("网络信号差，请稍后再试");
				break;
			// 无网络时注册网络变化监听
			case 578:
				// The receiver later posts 109 when connectivity returns, which reloads city data.
				registerNetworkReceiver();
				requestingInfoText.setText("无网络状态");
				if (!networkAlerted) {
					String content = getString(R.string.the_current_network);
					DialogHelper
							.getInstance(CustomerActivity.this)
							.showDialog(null, content, "确定", null);
					networkAlerted = true;
				}
				break;
			case 108:
			case 109:
			case 111:
			case 112:
				// 地图中心点移动或者缩放都要触发城市检索
				if (dataReady) {
					Logger.debug("CustomerActivity", "MAP MOVED OR ZOOMED");
					listPresenter.loadCityData();
				}
				break;
			// 刷新图标并加载客户数据
			case 581:
				// Also guarded by dataReady, for the same reason as the map-change cases.
				if (dataReady) {
					mapPresenter.refreshIcons();
					listPresenter.tryLoadCustomers();
				}
				break;
			// 反地理编码当前位置
			case LocationHandler.LOCATION_SUCCESS:
				reverseGeocodeLocation();
				break;
			// 缩放按钮状态更新
			case 103:
				if (zoomLevel != mapView.getZoomLevel()) {
					zoomLevel = mapView.getZoomLevel();
				}
				Bundle zoomBundle = msg.getData();
				// Bundle.getBoolean returns false for a missing key, so a message without these
				// keys disables both zoom buttons.
				zoomInButton.setEnabled(zoomBundle.getBoolean("zoomIn"));
				zoomOutButton.setEnabled(zoomBundle.getBoolean("zoomOut"));
				break;
			default:
				break;
			}
		}
	};
	private final DialogHelper.DialogCancelListener dialogCancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			if (requestTask != null) {
				requestTask.cancel();
			}
		}
	};
	private boolean loadingFlag = false;
	/**
	 * Set last in initData, after listPresenter and mapPresenter exist. The handler checks it
	 * before calling them.
	 */
	private boolean dataReady = false;

	/**
	 * Longitude and latitude multiplied by 100000 and truncated. (0, 0) means no fix has been
	 * stored yet.
	 */
	private Point lastLocation = new Point(0, 0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// This progress dialog stays up until initData dismisses it.
		createProgress("请稍候…", "正在刷新数据…");
		startLocation();
	}



	@Override
	public String getUserTrackPageName() {
		// The tracked page name follows the same "status" extra: 576 gives one name, anything else
		// (including a missing extra) gives the other.
		if (getIntent().getIntExtra("status", 569) == 576) {
			return "xzkhfb";
		} else {
			return "khzlfb";
		}
	}

	/**
	 * 显示引导页
	 */
	public void showGuide(Context context, String key, int type) {
		// The guide shows when its key has not been recorded yet, or when "switchGuide" is false.
		// Once shown, the key is stored as true. The dialog is built once and reused.
		if (!PreferenceHelper.getInstance(context).getBoolean(key)
				|| !PreferenceHelper.getInstance(CustomerActivity.this).getBoolean("switchGuide")) {
			if (guideDialog == null) {
				guideDialog = new GuideDialog(context, new GuideDialog.GuideClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						hideGuide();
					}
				}, type, 0);
			}
			if (!guideDialog.isShowing()) {
				guideDialog.show();
				PreferenceHelper.getInstance(context).putBoolean(key, true);
			}
		}
	}

	/**
	 * Closing the first guide immediately chains into the next one, key "guide21" with type 21,
	 * but only if the dialog was actually showing.
	 */
	private void hideGuide() {
		if (guideDialog != null && guideDialog.isShowing()) {
			guideDialog.cancel();
			GuideHelper guideHelper = new GuideHelper();
			guideHelper.showGuide(CustomerActivity.this, "guide21", 21, 0);
		}
	}

	/**
	 * Builds the spinner's labels and the code-to-index map from the level dicts, and resolves the
	 * initial level from the intent. It also loads the type dicts that initMapView hands to the
	 * overlay.
	 */
	private void initLevelSpinner() {
		CustomerDictLoader dictLoader = new CustomerDictLoader(context);
		dictList = dictLoader.loadCustomerLevels();
		ArrayList<String> texts = new ArrayList<String>();
		// A null dict list leaves the spinner empty and the map empty, so level falls back to 0.
		if (dictList != null) {
			int count = dictList.size();
			for (int i = 0; i < count; i++) {
				DictInfo info = dictList.get(i);
				texts.add(info.getText());
				levelIndexMap.put(info.getCode(), i);
			}
		}

		Intent intent = getIntent();
		status = intent
				.getIntExtra("status", 569);
		String mLevelCode = intent.getStringExtra("level");

		if (mLevelCode == null) {
			level = 0;
		} else {
			Integer index = levelIndexMap.get(mLevelCode);
			if (index != null) {
				level = index;
			} else {
				level = 0;
			}
		}

		levelSpinner = (SpinnerEx) findViewById(R.id.spinner_level);

		// level must be resolved before this call so the spinner opens on the requested entry.
		levelSpinner.setItems(texts, level);
		levelSpinner.setOnItemSelectedListener(new LevelSelectedListener());

		CustomerDictLoader typeLoader = new CustomerDictLoader(context);
		dictTypeList = typeLoader.loadCustomerTypes();
		Logger.debug("CustomerActivity", "dictType:" + dictTypeList.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through the back button's click, so it follows the same path of pausing
		// the request, stopping the animation and calling finish.
		boolean isKeyDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
			isKeyDown = true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}

		return isKeyDown;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_back:
			UserTrackLogger.recordTitleClick("fh");
			// Pauses an in-flight request before the activity finishes.
			if (listPresenter != null && listPresenter.isRequesting()) {
				listPresenter.pause();
			}
			hideRefreshAnimation();
			finish();
			break;
		case R.id.menu:
			showMenu(v);
			break;
		case R.id.btn_zoom_out:
			// Both buttons are handed over so the map view can enable or disable them at the zoom
			// limits.
			mapView.zoomOut(zoomInButton, zoomOutButton);
			break;
		case R.id.btn_zoom_in:
			mapView.zoomIn(zoomInButton, zoomOutButton);
			break;
		default:
			break;
		}
	}

	private void showErrorDialog(String message) {
		DialogHelper.getInstance(this)
                .showAlertDialog("提示", message, "确定", new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}

	@Override
	protected void onPause() {
		// Each lifecycle call is forwarded to the map, guarded because mapView is only set in
		// initView.
		if (mapView != null) {
			mapView.pauseMap();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.resumeMap();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the map, closes any open dialog, drops the network receiver if it is
		// registered, stops location and detaches its listener.
		if (mapView != null) {
			mapView.destroyMap();
		}
		DialogHelper.getInstance(this).dismissDialog();
		unregisterNetworkReceiver();
		stopLocation();
		if (locationClient != null && locationListener != null) {
			locationClient.unRegisterLocationListener(locationListener);
		}
		super.onDestroy();
	}

	@Override
	public void initData() {
		initLevelSpinner();
		dissmissProgress();
		initMapView();
		dataReady = true;
	}

	private void reverseGeocodeLocation() {
		// Skips geocoding while no fix has been stored, that is while the point is still (0, 0).
		if (lastLocation != null
				&& (lastLocation.x != 0 || lastLocation.y != 0)) {
			ReverseGeocoder geocoder = new ReverseGeocoder(
					new OnGetGeoCoderResultListener() {
						@Override
						public void onGetGeoCodeResult(GeoCodeResult result) {

						}

						@Override
						public void onGetReverseGeoCodeResult(
								ReverseGeoCodeResult result) {
							// Only an error-free result is used. The forward-geocode callback is
							// left empty because only reverse geocoding is requested.
							if (result != null
									&& result.error == SearchResult.ERRORNO.NO_ERROR) {
								Log.e("TAG", "cityinfo = " + result);
								String cityName = result.getAddressDetail().city;
								// Caches the city's coordinates under its name, requests that
								// city's customers, recentres the map and saves the city name, in
								// that order.
								LatLngRegistry.putLatLng(cityName,
										result.getLocation());
								listPresenter.requestCity(cityName);
								mapPresenter.moveToLatLng(result.getLocation());
								CityLog.CityLogStore.saveCity(cityName);
							}

						}
					});
			// Turns the stored scaled integers back into a map LatLng through MapLocation.
			geocoder.reverseGeocode(BaiduMapRenderer
					.locationToLatLng(new MapLocation(lastLocation.x, lastLocation.y)));
		}
	}

	
	private void initMapView() {
		// 569 maps to ALL; any other status maps to NEW.
		BriefCustomerInfo.CustomerStatus customerStatus = status == 569 ? BriefCustomerInfo.CustomerStatus.ALL
				: BriefCustomerInfo.CustomerStatus.NEW;
		// A new requester is created on every call. The overlay below is created only once and
		// keeps its first settings.
		listPresenter = new CityCustomerRequester();
		CityCustomerInfos infos = new CityCustomerInfos(getApplicationContext());
		infos.setStatus(customerStatus);
		CityCustomerNumbers numbers = new CityCustomerNumbers(
				getApplicationContext(), customerStatus);

		// The infos and numbers objects are shared by the overlay and the requester, so data the
		// requester loads is the same data the overlay draws.
		if (mapPresenter == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.customer_location);
			mapPresenter = new PoiOverlay(context, bitmap, mapView,
					messageHandler);
			mapPresenter.setCallback(this);
			mapPresenter.setLevelDicts(dictList);
			mapPresenter.setTypeDicts(dictTypeList);
			mapPresenter.setSelectedIndex(level);
			mapPresenter.setCityInfos(infos);
			mapPresenter.setCityNumbers(numbers);
			mapPresenter.setMaxVisibleCount(status);
			mapPresenter.setGallery(viewPager);
			mapPresenter.setAdapter(galleryAdapter);
		}
		listPresenter.setHandler(messageHandler);
		// The overlay is passed in as the requester's network-state object.
		listPresenter.setNetState(mapPresenter);
		listPresenter.setCustomerStatus(customerStatus);
		listPresenter.init(getApplicationContext());
		listPresenter.setMapView(mapView);
		listPresenter.setCustomerInfos(infos);
		listPresenter.setCustomerNumbers(numbers);
	}

	@Override
	public void initView() {
		// context is assigned after showGuide, which is why the guide receives `this` directly.
		showGuide(this, "guide20", 20);
		context = CustomerActivity.this;
		status = getIntent().getIntExtra("status", 569);
		TextView topTitleView = (TextView) findViewById(R.id.top_activity_name);
		topTitleView.setText(status == 569 ? "客户总量"
				: "新增客户");

		requestingInfoText = (TextView) findViewById(R.id.requesting_info);

        viewPager = (Gallery) findViewById(R.id.view_pager);

		backButton = (TextView) findViewById(R.id.top_left_back);

        menuButton = (TextView) findViewById(R.id.menu);
		refreshButton = (TextView) findViewById(R.id.top_refresh);
		backButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
		zoomOutButton.setOnClickListener(this);
		zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomInButton.setOnClickListener(this);
		countText = (TextView) findViewById(R.id.tv_num);
		updateTimeText = (TextView) findViewById(R.id.tv_update_time);

		mapView = (TalnodexMapView) findViewById(R.id.bmapView);
		mapView.setZoomHandler(messageHandler);
		listContainer = (LinearLayout) findViewById(R.id.llcontainter);
		galleryAdapter = new CustomerGalleryAdapter(getLayoutInflater(),
				CustomerActivity.this);
		viewPager.setAdapter(galleryAdapter);
		viewPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Gallery positions are wrapped onto the overlay items; with 3 items, position 7
				// shows item 7 % 3 = 1. The size check avoids dividing by zero when there are no
				// items.
				if (mapPresenter.getOverlayItems().size() != 0) {
					mapPresenter.showInfoWindow(position
							% mapPresenter.getOverlayItems().size());
				}
			}
		});
		viewPager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			@Instrumented
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				VdsAgent.onItemSelected(this, parent, view, position, id);
				if (mapPresenter.getOverlayItems().size() != 0) {
					mapPresenter.showInfoWindow(position
							% mapPresenter.getOverlayItems().size());
				}
				
				// Notifies the adapter after every selection, so the cards are redrawn when the
				// selection changes.
				galleryAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		dateFormat = new SimpleDateFormat(
				getString(R.string.report_location_update_date_format));
	}

	@Override
	public int getLayout() {
		return R.layout.activity_report_customer;
	}

	/**
	 * Builds a popup with two entries, each opening a pie-chart activity and then dismissing the
	 * popup.
	 */
	private void showMenu(View v) {
		View customerPopupMenu = getLayoutInflater().inflate(
				R.layout.customer_activity_menu, null);
		
		final PopupWindow popup = new PopupWindow(customerPopupMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, with a background drawable and outside touches enabled, so a tap outside the
		// popup closes it.
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new ColorDrawable());
		popup.setOutsideTouchable(true);

		View levelPieButton = customerPopupMenu.findViewById(R.id.first_item);
		View typePieButton = customerPopupMenu.findViewById(R.id.second_item);
		levelPieButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				Intent intent = new Intent(CustomerActivity.this,
						CustomLevelPieActivity.class);
				startActivity(intent);
				popup.dismiss();
			}
		});

		typePieButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				Intent intent = new Intent(CustomerActivity.this,
						CustomVisitPieActivity.class);
				startActivity(intent);
				popup.dismiss();
			}
		});

		if (!(popup instanceof PopupWindow)) {
			popup.showAsDropDown(v);
		} else {
			VdsAgent.showAsDropDown(popup, v);
		}
	}

	/**
	 * Refreshes icons only when the chosen position differs from the overlay's current index.
	 * Re-selecting the same level changes nothing.
	 */
	class LevelSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		@Instrumented
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			VdsAgent.onItemSelected(this, parent, view, position, id);
			UserTrackLogger.recordTitleClick("dj");
			if (mapPresenter.getSelectedIndex() != position) {
				mapPresenter.setSelectedIndex(position);
				// The max visible count is set again from status before each refresh.
				mapPresenter.setMaxVisibleCount(status);
				mapPresenter.refreshIcons();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Requests high-accuracy GCJ-02 fixes with address lookup, polling every 3000 ms. The listener
	 * stops the client after the first usable fix.
	 */
	private void startLocation() {
		Logger.debug("CustomerActivity", "startLocation");
		locationClient = new LocationClient(context);
        locationListener = new LocationListener();
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("gcj02");
		option.setProdName("com.example.sales.4.0");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setScanSpan(3000);

		locationClient.setLocOption(option);
		if (locationClient != null && !locationClient.isStarted()) {
			locationClient.start();
		}
	}

	private void stopLocation() {
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}

	/**
	 * Polls every 1000 ms, starting 500 ms after it is scheduled. Once the requester is idle, it
	 * cancels itself and posts 580 so the animation is hidden on the main thread. For a request
	 * that ends at 1.2 s, the check at 1.5 s hides the animation.
	 */
	private void startRefreshTimer() {
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (listPresenter != null && !listPresenter.isRequesting()) {
					refreshTimer.cancel();
					messageHandler
							.sendEmptyMessage(580);
				}
			}
		}, 500, 1000);
	}

	private Animation refreshAnimation;

	/**
	 * A non-null refreshAnimation means one is already running, so repeated start messages create
	 * neither a second animation nor a second timer.
	 */
	private void showRefreshAnimation() {
		if (refreshAnimation == null) {
			refreshAnimation = AnimationUtils.loadAnimation(this,
					R.anim.top_refresh_anim);
			LinearInterpolator interpolator = new LinearInterpolator();
			refreshAnimation.setInterpolator(interpolator);
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.startAnimation(refreshAnimation);
			startRefreshTimer();
		}
	}

	private void hideRefreshAnimation() {
		refreshButton.clearAnimation();
		refreshButton.setVisibility(View.INVISIBLE);
		// Resetting to null lets the next start message begin a new animation and timer.
		refreshAnimation = null;
	}

	/**
	 * Tracks registration so the receiver is never registered twice or unregistered while not
	 * registered; Android throws IllegalArgumentException in the latter case.
	 */
	private boolean receiverRegistered = false;

	private void registerNetworkReceiver() {
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void unregisterNetworkReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(networkReceiver);
			receiverRegistered = false;
		}
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				Logger.info("CustomerActivity", "网络状态已经改变");
				boolean netWorkState = com.talnodex.util.NetworkUtil.isNetworkAvailable(CustomerActivity.this);
				// Acts only when the network is available again: it posts 109 to reload city data
				// and removes itself. A disconnect leaves it registered.
				if (netWorkState) {
					Logger.info("CustomerActivity", "网络可用，发送MAPVIEW_CHANGE消息");
					messageHandler.sendEmptyMessage(109);
					unregisterNetworkReceiver();
					requestingInfoText.setText("网络恢复");
				}
			}
		}

	};

	/**
	 * Accepts only GPS or network fixes and skips any fix with a zero longitude or latitude.
	 */
	class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
		    VdsAgent.onReceiveLocation(this, location);
			int errCode = location.getLocType();
			boolean normal = (errCode == BDLocation.TypeGpsLocation || errCode == BDLocation.TypeNetWorkLocation);
			if (normal) {
				if (location.getLongitude() == 0.0
						|| location.getLatitude() == 0.0) {
					return;
				}
				// Scales by 100000 and truncates; for example, longitude 116.40739 is stored as
				// 11640739.
				lastLocation
						.set((int) (location.getLongitude() * 100000), (int) (location.getLatitude() * 100000));
				// Stopping the client means only the first usable fix is geocoded. The geocode is
				// started through the handler so it runs on the main thread.
				stopLocation();
				// 定位成功后反地理编码当前位置
				messageHandler.sendEmptyMessage(LocationHandler.LOCATION_SUCCESS);
			}
		}

	}

}
