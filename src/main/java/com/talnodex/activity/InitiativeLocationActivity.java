/*
 * Lets the user confirm a position on a map and returns it to the caller, with an optional photo.
 * initView builds the location tracker and map controller, and the map's onMapReady callback then
 * runs initData. That either reuses a point passed in or starts a new fix. Tracker callbacks then
 * update currentLocation, the map markers and the nearby-POI list. Tapping a list item sends
 * message 10001 to the handler, which moves the selection marker and copies the point into
 * selectedLocation. On confirm, selectedLocation is used before currentLocation, its coordinates
 * go through CoordinateConverter, any photo is stored and queued for upload, and the point is
 * returned in the same intent that is kept across recreation.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnodex.util.DateUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PoiSearchAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.CameraActivity;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.dao.PointInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.location.Location;
import com.talnodex.location.LocationCallback;
import com.talnodex.location.LocationTracker;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.MapController;
import com.talnodex.map.MapLocation;
import com.talnodex.map.MapReadyListener;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.photomessage.PhotoMessageDao;
import com.talnodex.userdefined.photomessage.PhotoUploadTask;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.KeyboardUtil;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

@NickName(value = "dwqr")
public class InitiativeLocationActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, MapReadyListener,
		BaseHandler.HandlerListener, LocationCallback {

	private LinearLayout progressLayout, bottomLayout;
	private FrameLayout locBgLayout;
	private TextView poiListTip, leftText, rightText;
	private ImageView retryImage, locIngIcon, locationButton, centerImage, photoBtn;
	private ProgressBar progressBar;
	private ListView listView;

	private EditText remark_edit;
	AlertDialog alertDialog;
	private String titleName;
	/**
	 * Intent that was passed in or restored from saved state; it also carries the result, so
	 * extras written to it here are read again by initData and returned by setResult.
	 */
	private Intent intent;
	private LocationTracker locationTracker;
	private MapController mapManager;
	private PoiSearchAdapter poiAdapter;
	/**
	 * Backs the POI list. onPoiListReceived replaces this reference and onItemClick indexes into
	 * it, so it has to stay the list the adapter is showing.
	 */
	private ArrayList<PointInfo> pointList = new ArrayList<>();

	private TextView mapChangeText;
	private Drawable baiduIcon, gaodeIcon;

	private ImageView iv_photo;
	private String photoFilePath = "";
	private String photoDesc = "";
	/**
	 * Stays "0,0" until the camera returns a poiInfo string; it is stored with the photo detail on
	 * confirm.
	 */
	private String poiInfoJson = "0,0";

	private ImageLoader imageLoader;

	/**
	 * Device fix from the tracker or from the passed-in point; null until one of those arrives.
	 */
	private Location currentLocation = null;
	/**
	 * Point picked from the list; null until an item is tapped and reset to null by the locate
	 * button.
	 */
	private Location selectedLocation = null;

	private LinearLayout ll_photo_click;

	private TranslateAnimation animation;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Handles message 10001, whose obj is the PointInfo picked in the list; any other code is
		// ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				PointInfo point = (PointInfo) msg.obj;
				if (point != null) {
					// Degrees are scaled by 100000 and truncated to int map units, so longitude
					// 116.403874 becomes 11640387.
					MapLocation overlay = new MapLocation((int) (point
							.getLongitude() * 100000),
							(int) (point.getLatitude() * 100000), point
									.getPoiName(), point.getAddress());
					overlay.setRank(R.drawable.map_loc_ing);

					// The first pick adds a new marker. Later picks rebuild the previous marker
					// from the stored map coordinates so changeOverlay can find it and replace it.
					if (selectedLocation == null) {
						selectedLocation = new Location();
						mapManager.addOverlay(overlay);
					} else {
						MapLocation oldOverlay = new MapLocation(selectedLocation.getMapLongitude(),
								selectedLocation.getMapLatitude(),

								selectedLocation.getPoiName(), selectedLocation.getAddress());
						mapManager.changeOverlay(oldOverlay, overlay);
					}
					mapManager.moveToLocation(overlay);

					selectedLocation.setAddress(point.getAddress());
					selectedLocation.setPoiName(point
							.getPoiName());
					selectedLocation.setLatitude(point.getLatitude());
					selectedLocation.setLongitude(point.getLongitude());
					selectedLocation.setLocationType(point.getLocationType());
					selectedLocation.setDistance(point.getDistance());

					// The scaled ints from the overlay are stored so that the next replacement, or
					// removal by the locate button, rebuilds an identical marker.
					selectedLocation.setMapLongitude(overlay.getLongitude());
					selectedLocation.setMapLatitude(overlay.getLatitude());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * true: a photo has to be taken; false: no photo needed
	 * */
	private boolean takePhotoMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent is restored before super.onCreate, and initView only falls back to getIntent
		// when this field is still null.
		if (savedInstanceState != null) {
			intent = savedInstanceState.getParcelable("intent");
		}
		super.onCreate(savedInstanceState);
		// mapManager is assigned in initMapComponents; this call only runs if it already exists at
		// this point.
		if (mapManager != null) {
			mapManager.create(null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("intent", intent);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initData() {
		// Called from onMapReady, so it runs again each time the map reports ready, and it rereads
		// the photo extras kept in the intent.
		PointInfo coorInfo = intent.getParcelableExtra("pointInfo");
		takePhotoMode = intent.getBooleanExtra("is_to_take_photo", false);
		photoFilePath = intent
				.getStringExtra("intent_key_visit_img");
		photoDesc = intent
				.getStringExtra("intent_key_visit_img_desc");
		// A new fix is started unless there is a nonzero passed-in point and currentLocation
		// already exists. A latitude or longitude of exactly 0 counts as no point.
		if (coorInfo == null || coorInfo.getLatitude() == 0
				|| coorInfo.getLongitude() == 0 || currentLocation == null) {
			createLocateAnimation();
			startLocateAnimation();
			locationTracker.startLocation();
		} else {
			// Overwrites the fix with the passed-in point, then marks it and searches for POIs
			// without locating. The same 100000 scaling as the handler keeps the markers
			// consistent.
			currentLocation.setLatitude(coorInfo.getLatitude());
			currentLocation.setLongitude(coorInfo.getLongitude());
			currentLocation.setLocationType(coorInfo.getLocationType());
			currentLocation.setMapLongitude((int) (coorInfo.getLongitude() * 100000));
			currentLocation.setMapLatitude((int) (coorInfo.getLatitude() * 100000));
			currentLocation.setDistance(coorInfo.getDistance());
			currentLocation.setPoiName(coorInfo.getPoiName());
			currentLocation.setAddress(coorInfo.getAddress());
			markCurrentLocation();
			searchNearbyPoi();
			rightText.setEnabled(true);
		}

		imageLoader = SOSApplication.getInstance().getImageLoader();
	}

	private void createLocateAnimation() {
		// Moves the icon up 30 px and back, 500 ms each way, repeating for as long as it is not
		// cancelled.
		animation = new TranslateAnimation(0, 0, 0, -30);
		animation.setDuration(500L);
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setRepeatMode(Animation.REVERSE);
	}

	@Override
	public void initView() {
		if (intent == null) {
			intent = getIntent();
		}
		// Has to run before mapManager.getView() below, because it creates mapManager.
		initMapComponents();

		titleName = intent.getStringExtra("titleName");
		leftText = (TextView) findViewById(R.id.top_left_text);
		leftText.setText("返回");
		leftText.setOnClickListener(this);
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText(titleName);
		rightText = (TextView) findViewById(R.id.top_right_text);
		rightText.setText("确定");
		rightText.setOnClickListener(this);
		// Confirm stays disabled until a fix arrives (onLocationSuccess or the passed-in point in
		// initData) or the retry dialog is cancelled.
		rightText.setEnabled(false);

		((LinearLayout) findViewById(R.id.ll_mapview))
				.addView(mapManager.getView());
		locBgLayout = (FrameLayout) findViewById(R.id.map_loc_bg);
		locIngIcon = (ImageView) findViewById(R.id.map_loc_ing);
		locationButton = (ImageView) findViewById(R.id.map_location);
		locationButton.setOnClickListener(this);

		centerImage = (ImageView) findViewById(R.id.map_center);

		progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		progressLayout.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.poi_progress);
		poiListTip = (TextView) findViewById(R.id.poi_list_tip);
		retryImage = (ImageView) findViewById(R.id.poi_retry_img);

		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);

		bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);

		ll_photo_click = (LinearLayout) findViewById(R.id.ll_photo_click);

		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		remark_edit = (EditText) findViewById(R.id.remark);
		iv_photo.setOnClickListener(this);

		remark_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable charSequence) {
				// Keeps photoDesc in step with the remark box so that showNoPoiState can restore
				// it.
				photoDesc = charSequence.toString();
			}
		});

		mapChangeText = (TextView) findViewById(R.id.map_change_text);
		mapChangeText.setOnClickListener(this);

		baiduIcon = ContextCompat.getDrawable(this, R.drawable.map_type_baidu_s);
		gaodeIcon = ContextCompat.getDrawable(this, R.drawable.map_type_gd_s);

		baiduIcon.setBounds(0, 0, baiduIcon.getMinimumWidth(),
				baiduIcon.getMinimumHeight());
		gaodeIcon.setBounds(0, 0, gaodeIcon.getMinimumWidth(),
				gaodeIcon.getMinimumHeight());

		// The icon follows the stored map type; any other value leaves the drawable unset.
		String currentMapType = UserSession.getMapType();
		if (currentMapType.equals("com.talnodex.sales.baidu")) {
			mapChangeText.setCompoundDrawables(null, baiduIcon, null, null);

		} else if (currentMapType.equals("com.talnodex.sales.gaode")) {
			mapChangeText.setCompoundDrawables(null, gaodeIcon, null, null);

		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_initiative_loc_layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info("InitiativeLocationActivity", "onPause");
		if (mapManager != null) {
			mapManager.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapManager != null) {
			mapManager.onResume();
		}
		// Posted to the view's queue so the keyboard is hidden on a later pass of the main loop,
		// after onResume returns.
		progressLayout.post(new Runnable() {

			@Override
			public void run() {
				KeyboardUtil.hideKeyboard(InitiativeLocationActivity.this);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.info("InitiativeLocationActivity", "onDestroy");
		long ms = System.currentTimeMillis();
		// The map and tracker are released here; the elapsed time is only logged.
		mapManager.release();
		locationTracker.destroy();
		long endTime = System.currentTimeMillis();
		Logger.info("InitiativeLocationActivity", "destroy time =" + (endTime - ms));
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("qx");
			break;

		case R.id.top_right_text: {
			UserTrackLogger.recordTitleClick("qd");
			onConfirmClick();
			break;
		}
		// The list area works as a retry button. It is made non-clickable while loading, and
		// onNetworkError makes it clickable again.
		case R.id.progress_layout: {
			// refresh
			progressLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			poiListTip.setText("周边位置加载中…");
			retryImage.setVisibility(View.GONE);
			progressLayout.setClickable(false);
			searchNearbyPoi();
			break;
		}
		case R.id.map_location: {
			// Removes the selection marker and clears selectedLocation, so a later confirm falls
			// back to currentLocation, then recenters on the fix.
			if (selectedLocation != null) {
				MapLocation marker = new MapLocation(selectedLocation.getMapLongitude(),
						selectedLocation.getMapLatitude(),
						selectedLocation.getPoiName(), selectedLocation.getAddress());
				mapManager.removeOverlay(marker);
				selectedLocation = null;
			}

			if (currentLocation != null) {
				MapLocation marker = new MapLocation(currentLocation.getMapLongitude(),
						currentLocation.getMapLatitude(),
						currentLocation.getPoiName(), currentLocation.getAddress());
				mapManager.moveToLocation(marker);
			}
			break;
		}

		case R.id.map_change_text: {
			UserTrackLogger.recordTitleClick("qhdt");
			Intent intent = new Intent();
			intent.setClass(this, MapListActivity.class);
			// Request code 99 is handled in onActivityResult.
			startActivityForResult(intent, 99);
			break;
		}
		case R.id.iv_photo:
			UserTrackLogger.recordTitleClick("pz");
			// With no photo, a tap opens the camera (request 1). Otherwise it opens the viewer
			// (request 2), which can report that the photo was deleted.
			if (TextUtils.isEmpty(photoFilePath)) {
				openCamera();
			} else {
				openImagePager(0, new String[] { "file:///" + photoFilePath });
			}
			break;
		default:
			break;
		}
	}

	private void openCamera() {
		Intent intent = new Intent();
		intent.putExtra("typeFileFolder", "visitingLoaction/camera");
		intent.setClass(this, CameraActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// camera
		case 1:
			// A null data (for example a cancelled capture) leaves the current photo unchanged.
			if (data != null) {
				Bundle bun = data.getExtras();
				photoFilePath = bun.getString("imgfilepath");
				intent.putExtra("intent_key_visit_img", photoFilePath);// initData reads it again whenever the map reports ready (Baidu: on every resume)
				poiInfoJson = bun.getString("poiInfo");
				Logger.debug("InitiativeLocationActivity", "onCameraResult add imgfilepath = "
						+ photoFilePath);
				DisplayImageOptions options = ImageOptionsUtil.getDisplayOptions(0);
				imageLoader.displayImage("file:///" + photoFilePath, iv_photo,
						options);
			}
			break;
		// delete image
		case 2:
			if (data != null) {
				Bundle bun = data.getExtras();
				int[] deletedIndex = bun.getIntArray("index");
				String[] deletedImgFilePath = bun.getStringArray("path");
				Logger.debug("InitiativeLocationActivity",
						"onCameraResult delete imgfilepath = " + deletedImgFilePath);
				// Any nonempty index array clears the one photo, because the viewer was given a
				// single path.
				if (deletedIndex != null && deletedIndex.length > 0) {
					photoFilePath = "";
					intent.putExtra("intent_key_visit_img", photoFilePath);
					iv_photo.setImageResource(R.drawable.attendance_photo);
				}
			}
			break;
		case 99:
			if (data != null) {
				String newMapType = data.getStringExtra("selectMapType");
				// The map is reloaded only when the type actually changes; unknown values are
				// ignored.
				if ("com.talnodex.sales.baidu".equals(newMapType)) {
					if (!UserSession.getMapType().equals("com.talnodex.sales.baidu")) {
						UserSession.setMapType(newMapType);
						reloadMapView();
					}
				} else if ("com.talnodex.sales.gaode".equals(newMapType)) {
					if (!UserSession.getMapType().equals("com.talnodex.sales.gaode")) {
						UserSession.setMapType(newMapType);
						reloadMapView();
					}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initMapComponents() {
		// On the first run the map type is set to the gaode value before anything reads it.
		if (UserSession.needsDefaultMapType()) {
			UserSession.setNeedsDefaultMapType(false);
			UserSession.setMapType("com.talnodex.sales.gaode");
		}

		// A new tracker and controller are bound to the current map type; reloadMapView calls this
		// again after releasing the old ones.
		locationTracker = new LocationTracker(context, this);
		locationTracker.setMapType(UserSession.getMapType());

		mapManager = new MapController(context, this);
		mapManager.switchRenderer(this, UserSession.getMapType());
	}

	private void startLocateAnimation() {
		if (animation == null) {
			createLocateAnimation();
		}
		locIngIcon.startAnimation(animation);
	}

	private void stopLocateAnimation() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		locBgLayout.setVisibility(View.GONE);
	}

	private void reloadMapView() {
		// The old map and tracker are released before new ones are made, so two never run at once.
		mapManager.release();
		locationTracker.destroy();
		initMapComponents();

		LinearLayout container = (LinearLayout) findViewById(R.id.ll_mapview);
		container.removeAllViews();
		container.addView(mapManager.getView());

		String currentMapType = UserSession.getMapType();
		if (currentMapType.equals("com.talnodex.sales.baidu")) {
			mapChangeText.setCompoundDrawables(null, baiduIcon, null, null);
		} else if (currentMapType.equals("com.talnodex.sales.gaode")) {
			mapChangeText.setCompoundDrawables(null, gaodeIcon, null, null);
		}

		// The list is reset to its loading state, and mapManager.create starts the new map. Its
		// onMapReady runs initData again to locate and search.
		pointList.clear();
		if (poiAdapter == null) {
			poiAdapter = new PoiSearchAdapter(this, pointList);
		}
		listView.setAdapter(poiAdapter);
		listView.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		poiListTip.setText("周边位置加载中…");
		retryImage.setVisibility(View.GONE);
		progressLayout.setClickable(false);

		mapManager.create(null);
	}

	public void openImagePager(int index, String[] fileList) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", fileList);
		intent.putExtra("image_index", index);
		startActivityForResult(intent, 2);
	}

	public void savePhotoRecord(String fileFullPath, String desc, String photoId, String poiInfo) {
		// Inserts the message row, then the detail row linked by the returned id, then uploads the
		// photos for that id.
		long photo_msg_id = insertPhotoMessage(photoId, desc);

		// The file name is the text after the last slash, so "/a/b/c.jpg" gives "c.jpg". With no
		// slash, lastIndexOf returns -1 and the whole path is used.
		int lastIndex = fileFullPath.lastIndexOf("/");
		String fileName = fileFullPath.substring(lastIndex + 1, fileFullPath.length());
		insertPhotoDetail(photo_msg_id, fileFullPath, fileName, desc, poiInfo);

		PhotoUploadTask uploadTask = new PhotoUploadTask(InitiativeLocationActivity.this,
				photo_msg_id, "业务拍照信息");
		uploadTask.uploadPhotos();
	}

	private long insertPhotoMessage(String picCode, String desc) {
		ContentValues cv = new ContentValues();
		// An empty description is replaced by a fixed default; insertPhotoDetail applies the same
		// default, so both rows agree.
		if (TextUtils.isEmpty(desc)) {
			desc = "拜访拍照确认位置信息";
		}
		cv.put("code", picCode);
		cv.put("name", desc);
		cv.put("renderTime", DateUtil.getNowTime());
		cv.put("off_line_identification", "-1");
		PhotoMessageDao pmd = new PhotoMessageDao(this);
		return pmd.insertMessage(cv);
	}

	private void insertPhotoDetail(long photo_msg_id, String picPath, String picName,
			String desc, String poiInfo) {
		ContentValues cv = new ContentValues();
		cv.put("description",
				TextUtils.isEmpty(desc) ? "拜访拍照确认位置信息" : desc);
		cv.put("category", "");
		cv.put("categoryName", "");
		cv.put("picPath", picPath);
		cv.put("picName", picName);
		cv.put("photo_msg_id", photo_msg_id);
		cv.put("poiInfo", poiInfo);

		PhotoMessageDao pmd = new PhotoMessageDao(this);
		pmd.insertDetail(cv);
	}

	/**
	 * 设置周边位置列表区域的显示状态
	 */
	private void setListState(int progressStatus, int listViewStatus, int progressBarStatus,
			String positionTipText, int imgViewStatus, boolean clickStatus) {

		progressLayout.setVisibility(progressStatus);
		listView.setVisibility(listViewStatus);
		progressBar.setVisibility(progressBarStatus);
		poiListTip.setText(positionTipText);
		retryImage.setVisibility(imgViewStatus);
		progressLayout.setClickable(clickStatus);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with no result. Every key returns false, including back after finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	private void onConfirmClick() {
		// The location counts as incomplete when there is no fix or the fix has no address or POI
		// name yet.
		if (currentLocation == null
				|| TextUtils.isEmpty(currentLocation.getAddress())
				|| TextUtils.isEmpty(currentLocation.getPoiName())) {
			if (NetworkUtil.isNetworkAvailable(context)) {
				// When online, OK does nothing so the screen keeps waiting for the fix, and Cancel
				// finishes with no result. When offline, whatever is available is returned at
				// once.
				DialogHelper
						.with(this)
						.showConfirmDialog("温馨提示",
								"正在定位中，选择确定等待定位",
								getString(R.string.friendly_ok),
								new DialogHelper.DialogButtonListener() {
									@Override
									public void onDialogBottonButtonClick() {

									}
								},
								getString(R.string.friendly_cancle),
								new DialogHelper.DialogButtonListener() {
									@Override
									public void onDialogBottonButtonClick() {
										finish();
									}
								});
			} else {
				returnLocationResult();
			}
		} else {
			returnLocationResult();
		}
	}

	private void returnLocationResult() {
		PointInfo coorInfo = new PointInfo();
		// The list selection is used before the device fix. With neither, the result is 0,0 with
		// the other fields left unset.
		if (selectedLocation != null) {
			// The converter's result is read as latitude at index 0 and longitude at index 1. Null
			// strings are replaced by "" before they are returned.
			double[] point = CoordinateConverter.convert(
					selectedLocation.getLatitude(), selectedLocation.getLongitude());
			coorInfo.setLatitude(point[0]);
			coorInfo.setLongitude(point[1]);
			coorInfo.setPoiName(selectedLocation.getPoiName() == null ? ""
					: selectedLocation.getPoiName());
			coorInfo.setAddress(selectedLocation.getAddress() == null ? ""
					: selectedLocation.getAddress());
			coorInfo.setDistance(selectedLocation.getDistance());
			coorInfo.setLocationType(selectedLocation.getLocationType() == null ? ""
					: selectedLocation.getLocationType());
		} else if (currentLocation != null) {
			double[] point = CoordinateConverter.convert(currentLocation.getLatitude(),
					currentLocation.getLongitude());
			coorInfo.setLatitude(point[0]);
			coorInfo.setLongitude(point[1]);
			coorInfo.setPoiName(currentLocation.getPoiName() == null ? ""
					: currentLocation.getPoiName());
			coorInfo.setAddress(currentLocation.getAddress() == null ? ""
					: currentLocation.getAddress());
			coorInfo.setDistance(currentLocation.getDistance());
			coorInfo.setLocationType(currentLocation.getLocationType() == null ? ""
					: currentLocation.getLocationType());
		} else {
			coorInfo.setLatitude(0);
			coorInfo.setLongitude(0);
		}

		intent.putExtra("pointInfo", coorInfo);
		if (remark_edit != null) {
			// The remark box is read again here so that the returned description is its final
			// text.
			photoDesc = remark_edit.getText().toString();
		}
		// The photo is stored and queued only when a path exists; the path and description are
		// returned either way, possibly empty.
		if (!TextUtils.isEmpty(photoFilePath)) {
			savePhotoRecord(photoFilePath, photoDesc, "", poiInfoJson);
		}
		intent.putExtra("intent_key_visit_img",
				photoFilePath);
		intent.putExtra("intent_key_visit_img_desc",
				photoDesc);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		UserTrackLogger.recordListItemClick("dzlb", position);
		if (poiAdapter != null) {
			poiAdapter.setSelectedPosition(position);
			poiAdapter.notifyDataSetChanged();
		}

		// The pick goes through handler message 10001, the same path onResult2 uses.
		Message msg = new Message();
		msg.what = 10001;
		// position indexes pointList, which must be the list the adapter is showing, or the wrong
		// point or an index error follows.
		msg.obj = pointList.get(position);
		handler.sendMessage(msg);
	}

	@Override
	public <T> void onResult2(T t) {
		// The value is cast to Message, so anything else throws ClassCastException.
		handler.sendMessage((Message) t);
	}

	@Override
	public void onLocationSuccess(Location location) {
		// Enables confirm and marks the fix. The reverse geocode result comes back through
		// onReverseGeoResult and the POI list through onPoiListReceived.
		rightText.setEnabled(true);
		currentLocation = location;
		markCurrentLocation();
		locationTracker.reverseGeocode(currentLocation);
		locationTracker.searchPoi(currentLocation);
	}

	private void markCurrentLocation() {
		// Stops and hides the locating animation, then adds the fix marker with its distance and a
		// circle, and centers the map on it.
		stopLocateAnimation();
		MapLocation overlay = new MapLocation(currentLocation.getMapLongitude(),
				currentLocation.getMapLatitude(), currentLocation.getPoiName(),
				currentLocation.getAddress(), currentLocation.getDistance());
		overlay.setRank(R.drawable.location_poi_loc);
		mapManager.addOverlay(overlay);
		mapManager.addCircleOverlay(overlay);
		mapManager.moveToLocation(overlay);
	}

	@Override
	public void onNetworkError(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			// The list area becomes a clickable retry that runs searchNearbyPoi again.
			setListState(View.VISIBLE, View.GONE, View.GONE, msg + ",或点击重试", View.GONE, true);
		} else {
			setListState(View.VISIBLE, View.GONE, View.GONE, "点击重试", View.GONE, true);
		}
	}

	@Override
	public void onLocationTimeout() {
		// Location is stopped first; the dialog is built on the first timeout and reused on later
		// ones.
		locationTracker.stopLocation();
		if (alertDialog == null) {
			alertDialog = createRetryDialog("定位失败", "当前网络不可用.请检查网络");
		}
		if (!(alertDialog instanceof AlertDialog)) {
			alertDialog.show();
		} else {
			VdsAgent.showDialog(alertDialog);
		}
	}

	@Override
	public void onReverseGeoResult(Location location) {
		// The old marker is rebuilt from currentLocation before its names change, so it matches
		// the marker added in markCurrentLocation. Only the names are copied back; the fix's
		// coordinates stay.
		MapLocation oldMarker = new MapLocation(currentLocation.getMapLongitude(),
				currentLocation.getMapLatitude(), currentLocation.getPoiName(),
				currentLocation.getAddress());
		MapLocation newMarker = new MapLocation(location.getMapLongitude(),
				location.getMapLatitude(), location.getPoiName(), location.getAddress());
		newMarker.setRank(R.drawable.location_poi_loc);
		mapManager.changeOverlay(oldMarker, newMarker);
		currentLocation.setPoiName(location.getPoiName());
		currentLocation.setAddress(location.getAddress());
	}

	@Override
	public void onGeoError(String msg) {
		if (msg != null && msg.length() > 0) {
			// The search-cancelled message is not shown as a toast; any other nonempty message is.
			if (!msg.equals("取消搜索操作")) {
				ToastUtil.showToast(context, msg);
			}
		}
	}

	@Override
	public void onPoiListReceived(List<PointInfo> points) {
		// The cast assumes the tracker sends an ArrayList. Replacing the field lets onItemClick
		// read the new points.
		pointList = (ArrayList<PointInfo>) points;
		if (pointList.size() > 0) {
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (poiAdapter == null) {
				poiAdapter = new PoiSearchAdapter(context, pointList);
				listView.setAdapter(poiAdapter);
			} else {
				poiAdapter.setPois(pointList);
			}
			// The first row is highlighted, but selectedLocation is set only after a tap.
			poiAdapter.setSelectedPosition(0);
			poiAdapter.notifyDataSetChanged();
		} else {
			showNoPoiState();
		}
	}

	public void searchNearbyPoi() {
		// A fresh adapter is installed over the cleared list; results arrive later in
		// onPoiListReceived. With no fix the list stays empty and only an error is logged.
		pointList.clear();
		poiAdapter = new PoiSearchAdapter(this, pointList);
		listView.setAdapter(poiAdapter);
		if (currentLocation != null) {
			locationTracker.searchPoi(currentLocation);
		} else {
			Logger.error("InitiativeLocationActivity", "mLocation is null");
		}
	}

	@Override
	public void onMapReady() {
		// startLocateAnimation rebuilds the animation if markCurrentLocation has already cancelled
		// it.
		initData();
		startLocateAnimation();
	}

	/**
	 * 显示没有周边位置坐标时的文案UI和相关业务逻辑
	 */
	private void showNoPoiState() {
		// In photo mode the photo area is shown, and any saved photo and description are restored
		// so the user can confirm with a photo. Otherwise the screen finishes with no result.
		if (this.takePhotoMode) {
			setListState(View.VISIBLE, View.GONE, View.GONE, "周边无数据，请拍照定位", View.GONE, false);
			this.ll_photo_click.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(this.photoFilePath)) {
				DisplayImageOptions options = ImageOptionsUtil.getDisplayOptions(0);
				imageLoader.displayImage("file:///" + this.photoFilePath, this.iv_photo, options);
			}
			if (!TextUtils.isEmpty(this.photoDesc)) {
				this.remark_edit.setText(photoDesc);
			}
		} else {
			setListState(View.VISIBLE, View.GONE, View.GONE, "周边无数据", View.GONE, false);
			this.ll_photo_click.setVisibility(View.GONE);
			finish();
		}
	}

	private AlertDialog createRetryDialog(String title, String msg) {
		// Cancel shows the no-POI state and enables confirm, and retry starts location again. Both
		// close the dialog through the alertDialog field, which holds this dialog once
		// onLocationTimeout has assigned it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		LayoutInflater inflater = LayoutInflater.from(this);
		View popDialog = inflater.inflate(R.layout.pop_dialog, null);
		((TextView) popDialog.findViewById(R.id.tvTitle)).setText(title);
		((TextView) popDialog.findViewById(R.id.tvMessage)).setText(msg);
		Button cancelBut = ((Button) popDialog.findViewById(R.id.btnCancel));
		cancelBut
				.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						showNoPoiState();
						rightText.setEnabled(true);
						if (alertDialog != null) {
							alertDialog.dismiss();
						}

					}
				});

		Button okBut = ((Button) popDialog
				.findViewById(R.id.btnDetermin));
		okBut.setText("重试");
		okBut
				.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						locationTracker.startLocation();
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
					}
				});

		builder.setView(popDialog);
		return builder.create();
	}
}
