/*
 * Shows a data-entry form whose top row is the user's current place, and submits that place as an
 * extra column value. initViews leads into initData, which builds the location client, binds the
 * form from the intent extras and starts locating. A fix stores the coordinates and posts message
 * 1, whose default branch runs a reverse geocode; the geocoder callback then posts 10003 or 10012,
 * so resultHandler updates the two labels on the main thread. Tapping the row stops locating and
 * opens InitiativeLocationActivity, whose result replaces the stored place. For modules where
 * isSpecialModule holds, a contact list is also built, kept in two maps keyed by position.
 */
package com.talnodex.convertible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactAddActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.customwidget.cascade.TsEditText;
import com.talnodex.dao.PointInfo;
import com.talnodex.handler.ReverseGeocoder;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.sales.R;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.ContactInfoParser;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;
import com.ixnofen.soslocation.CoordinateConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationBizActivity extends BizActivity {
	private View topView;
	private RelativeLayout locationLayout;
	private TextView addressText;
	private TextView poiNameText;
	
	/**
	 * Reused buffer for the scaled integer coordinates passed to the geocoder.
	 */
	private Point point = new Point();
	/**
	 * The current place, shown in the labels and sent by submitXmlDocument. Location fixes,
	 * geocode results and the picker result all write it; onActivityResult treats empty poiName
	 * and address as no place yet.
	 */
	private String address = "";
	private String poiName = "";
	/**
	 * Holds the location client's coordinates, or a picked point after gcjEncrypt. Both stay zero
	 * until the first fix.
	 */
	private double latitude = 0;
	private double longitude = 0;
	
	private LocationReceiver locationListener;
	private LocationClient locationClient;
	private ReverseGeocoder geoCoderHelper;
	
	/**
	 * Contact JSON strings and their row views, both keyed by Integer position. They stay null
	 * unless initContactControl ran, and onActivityResult then skips card-scan handling.
	 */
	HashMap contactValues;
	HashMap contactViews;
	LinearLayout contactContainer;
	TextView addContactView;
	
	@SuppressLint("HandlerLeak")
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so every label change goes through here. The message 1
			// posted by LocationReceiver falls to the default branch and starts the reverse
			// geocode.
			switch (msg.what) {
			case 10003:
				ReverseGeoCodeResult res = (ReverseGeoCodeResult) msg.obj;
				address = res.getAddress();
				// With no POIs in the result, poiName keeps its earlier value, for example one set
				// by the picker.
				if (res.getPoiList() != null) {
					if (res.getPoiList().size() > 0) {
						PoiInfo poiInfo = res.getPoiList().get(0);
						poiName = poiInfo.name;
					}
				}
				// falls through to refresh the labels
			case 589827:
				// Reached by falling through from 10003 and sent directly after a picked location;
				// each label is hidden when its text is empty.
				if (poiName.isEmpty()) {
					poiNameText.setVisibility(View.GONE);
				} else {
					poiNameText.setVisibility(View.VISIBLE);
				}
				if (address.isEmpty()) {
					addressText.setVisibility(View.GONE);
				} else {
					addressText.setVisibility(View.VISIBLE);
				}
				poiNameText.setText(poiName);
				addressText.setText(address);

				return;
			// Sent when the geocoder returns null or an error: the POI label shows a failure text
			// and the address line is hidden.
			case 10012:
				poiNameText.setText("获取地址失败");
				addressText.setVisibility(View.GONE);
				return;
			// Any other code, including the 1 posted after a location fix, reverse-geocodes the
			// stored coordinates.
			default:
				retryGeocode();
				return;
			}
		}
	};

	private void clearState() {
	}
	
	/**
	 * The ReverseGeocoder is built on the first call and reused afterwards. It is released in
	 * onDestroy.
	 */
	private void requestReverseGeocode() {
		// Lazy creation keeps one geocoder per activity until onDestroy. Example: latitude 39.5
		// and longitude 116.25 give point (11625000, 3950000), with x holding longitude; the int
		// cast drops any further fraction.
		if (geoCoderHelper == null) {
			initGeoCoder();
		}
		// coordinates scaled to integer units of 1e-5 degrees
		point.set((int) (longitude * 1E5), (int) (latitude * 1E5));
		geoCoderHelper.reverseGeocode(BaiduMapRenderer
				.locationToLatLng(new MapLocation(point.x, point.y)));
	}
	
	private void retryGeocode() {
		requestReverseGeocode();
		
	}
	
	@Override
	public void initViews() {
		// The application context must be set before initData, because initLocationClient and the
		// dp conversions use it.
		context = this.getApplicationContext();

		setContentView(R.layout.activity_biz_location);
		ScrollView parentView = (ScrollView) findViewById(R.id.sl_parent);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		View.OnTouchListener bizDismissListener = new CarameCallBack.TouchDismissListener();
		parentView.setOnTouchListener(bizDismissListener);
		// The progress dialog covers the setup done in initData, which dismisses it at its end.
		showProgress("请稍候…", "正在获取数据…");
		
		initData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The geocoder exists only if a reverse geocode was ever requested.
		if (geoCoderHelper != null) {
			geoCoderHelper.release();
		}
		clearState();
		stopLocating();
		// With the client nulled, later startLocating or stopLocating calls do nothing.
		locationClient = null;
	}

	private void initGeoCoder() {
		geoCoderHelper = new ReverseGeocoder(
				new OnGetGeoCoderResultListener() {

					@Override
					public void onGetGeoCodeResult(GeoCodeResult result) {
					}

					@Override
					public void onGetReverseGeoCodeResult(
							ReverseGeoCodeResult result) {
						// Null or error results post 10012 so the handler shows the failure text;
						// successful ones go through sendGeoResult as 10003, so the UI changes
						// only inside resultHandler.
						if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
							Message msg = new Message();
							msg.obj = "";
							msg.what = 10012;
							resultHandler.sendMessage(msg);
						}else {
							sendGeoResult(result);
						}

					}

				});
	}
	
	@Override
	public void initData() {
		// The client is built first but started only after the form is loaded, by restartLocating
		// below.
		initLocationClient();
		
		// topView must be bound before initControlInfo, because its createRowLayout makes topView
		// visible.
		topView = findViewById(R.id.view_top);
		containerLayout = (LinearLayout) findViewById(R.id.llbiz);
		containerLayout.setPadding(0, DensityUtil.dpToPx(context, 6), 0,
				DensityUtil.dpToPx(context, 6));
		locationLayout = (RelativeLayout) findViewById(R.id.location_layout);
		addressText = (TextView) findViewById(R.id.location_address);
		poiNameText = (TextView) findViewById(R.id.location_poiName);

		locationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("dw");
				// Locating is stopped so that a late fix cannot overwrite the place the user is
				// about to pick.
				if (locationClient != null && locationClient.isStarted()) {
					stopLocating();
				}
				Activity parentActivity = LocationBizActivity.this;
				// The picker is started from the outermost of up to two parent activities, so its
				// result is delivered to that activity's onActivityResult.
				if(getParent() != null && getParent().getParent() != null) {
					parentActivity = getParent().getParent();
				}else if(getParent() != null) {
					parentActivity = getParent();
				}
				// Module 44 and the pairs 340/64 and 341/65 each open the picker with their own
				// title; any other module opens nothing.
				if (moduleId.equals("44")) {
					startLocationActivity(parentActivity,"新增客户");
				} else if (moduleId.equals("340") || moduleId.equals("64")) {
					startLocationActivity(parentActivity,"开始出差");
				} else if (moduleId.equals("341") || moduleId.equals("65")) {
					startLocationActivity(parentActivity,"结束出差");
				}
				
			}
		});

		// Without extras no form is loaded and locating never starts, but the progress dialog is
		// still dismissed.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			moduleId = extras.getString("moduleid");
			modulesId = extras.getString("modulesid");
			parentId = extras.getString("parentid");
			titleName = extras.getString("titleName");
			String vcf = extras.getString("vcf");

			initControlInfo();

			computeRowBreaks();

			loadControllers();

			restartLocating();

			// Contact controls are added after the widgets exist, because initContactControl hides
			// some of them and fills others.
			if (isSpecialModule()) {
				initContactControl(vcf);
			}
		}

		dismissProgress();
	}

	@Override
	public void initControlInfo() {
		Logger.info("BizActivity", "initCtrlInfo begin");
		// A null parentId loads the module's own controls, and a non-empty one loads that parent's
		// child controls and shows topView. An empty parentId matches neither branch and leaves
		// columns and columnDefinitions as they were.
		if (parentId == null) {
			columns = ModuleUtils.getControlList(modulesId, moduleId);
			columnDefinitions = ModuleUtils.getColumnDefinitions(modulesId, moduleId);
		} else if (!parentId.equals("")) {
			columns = ModuleUtils.getChildControlList(modulesId, parentId,
					moduleId);
			columnDefinitions = ModuleUtils.getChildColumnDefinitions(modulesId, parentId,
					moduleId);
			createRowLayout();
		}
		Logger.info("BizActivity", "initCtrlInfo end");
	}
	
	@Override
	public void loadControllers() {
		super.loadControllers();
	}

	public void createRowLayout() {
		topView.setVisibility(View.VISIBLE);
	}

	@Override
	public void submitXmlDocument(List<Map> controlValueMaps) {
		List<Map> valueMaps = new ArrayList<Map>();
		
		String markColumnCode = "";
		// The column code depends on the module: 44 writes the customer location, 340 or 64 the
		// actual departure, and 341 or 65 the actual destination. Any other module sends an empty
		// code.
		if (moduleId.equals("44")) {
			markColumnCode = "v30_md_customer.location";
		} else if (moduleId.equals("340") || moduleId.equals("64")) {
			markColumnCode = "v30_bd_accommodation.actual_depart";
		} else if (moduleId.equals("341") || moduleId.equals("65")) {
			markColumnCode = "v30_bd_accommodation.actual_destination";
		}
		Map locationMap = new HashMap();
		locationMap.put("metadata_column_code", markColumnCode);
		locationMap.put("source_metadata_column_code", "");
		locationMap.put("type", "tsEditText");
		// infoValueJson holds the escaped POI name and address. For example, poiName Park and
		// address Main St 1, which have nothing to escape, give {"poiName":"Park","address":"Main
		// St 1"}.
		locationMap.put("infoValueJson", "{\"poiName\":\"" + DynamicNewCustomerActivity.escapeJson(this.poiName)+"\",\"address\":\"" + DynamicNewCustomerActivity.escapeJson(this.address)+"\"}");
		locationMap.put("infoValue", this.address);
		locationMap.put("original",
				"{\"text\":\"备注地址\",\"inputType\":\"default\"}");
		// The stored coordinates go through gcjDecrypt, and value is the resulting latitude, then
		// longitude, joined by a comma.
		double[] gcjDecrypt = CoordinateConverter
				.gcjDecrypt(latitude, longitude);
		locationMap.put("value", gcjDecrypt[0] + "," + gcjDecrypt[1]);
		
		valueMaps.add(locationMap);
		super.submitXmlDocument(valueMaps);
	}

	public void startLocationActivity(Activity parentActivity, String titleName) {
		Intent intng = new Intent(parentActivity, InitiativeLocationActivity.class);
		intng.putExtra("titleName", titleName);
		intng.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "dwqr");
		parentActivity.startActivityForResult(intng, 102);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CardScanHelper gets the first chance at every result, and the other request codes are
		// checked only when it declines. With no contact control that step is skipped.
		if(contactViews == null 
				|| !CardScanHelper.handleActivityResult(this, requestCode, resultCode, data, CardScanHelper.TYPE_CONTACT_ADD, contactViews.size())) {
			// 200 with 300 comes back from ContactAddActivity after it edits the contact at pos;
			// an empty result leaves that entry unchanged.
			if (requestCode == 200 && resultCode == 300) {
				if (data != null) {
					int pos = data.getIntExtra("pos", -1);
					String name = data.getStringExtra("name");
					String result = data.getStringExtra("result");
	
					if (result == null || result.isEmpty()) {
						return;
					}
					bindContactEntry(pos, name, result);
				}
			} else if (102 == requestCode && data != null) {
				// 102 carries the picked PointInfo. Its coordinates go through gcjEncrypt before
				// storing, since submitXmlDocument applies gcjDecrypt, and 589827 refreshes the
				// labels without a new geocode.
				PointInfo pointInfoResult = (PointInfo) data
						.getParcelableExtra("pointInfo");
				double[] gcjEncrypt = CoordinateConverter.gcjEncrypt(
						pointInfoResult.getLatitude(),
						pointInfoResult.getLongitude());
				latitude = gcjEncrypt[0];
				longitude = gcjEncrypt[1];
				address = pointInfoResult.getAddress();
				poiName = pointInfoResult.getPoiName();
				resultHandler.sendEmptyMessage(589827);
			} else if ("".equals(poiName) && "".equals(address)) {
				startLocating();
			}
		}

	}

	private void restartLocating() {
		startLocating();

	}
	
	public void initLocationClient() {		
		locationClient = new LocationClient(context);
		locationListener = new LocationReceiver();
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		// Requests gcj02 coordinates with an address in high-accuracy mode, with a 3000 ms scan
		// span. Fixes keep repeating until LocationReceiver stops the client after the first
		// usable one.
		option.setOpenGps(true);
		option.setCoorType("gcj02"); 
		option.setProdName("com.talnodex.sales.4.0");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setScanSpan(3000);
		locationClient.setLocOption(option);
	}
	
	private void startLocating() {
		Logger.debug("BizActivity", "startLocation");
		// The isStarted checks let start and stop be called repeatedly, and a null client after
		// onDestroy is ignored.
		if (locationClient != null && !locationClient.isStarted()) {
			locationClient.start();
		}
	}
	
	private void stopLocating() {
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}
	
	class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			VdsAgent.onReceiveLocation(this, location);
			int loctype = location.getLocType();
			boolean isNetwork = false;
			// 61: GPS fix, 161: network fix
			if ((loctype == 61) || (loctype == 161)) {
				isNetwork = true;
			}
			// Callbacks with other fix types are ignored, and the client keeps scanning.
			if (isNetwork) {	
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				// This address is provisional: the geocode started by message 1 replaces it with
				// the geocoder's address.
				address = location.getAddrStr();
				// Both a null and the literal text null become the failure text.
				if("null".equals(address) ||  address==null){
					 address = "地址获取失败";
				}
				Logger.debug("BizActivity", "定位 location is not null,mLongitude = "
						+ location.getLongitude() + " and mLatitude = "
						+ location.getLatitude());	
				// Stopping after the first usable fix keeps later scans from overwriting the
				// stored place.
				stopLocating();
				resultHandler.sendEmptyMessage(1);
			}
		} 
	}
	
	private void sendGeoResult(ReverseGeoCodeResult res) {
		Message msg = new Message();
		msg.obj = res;
		msg.what = 10003;
		resultHandler.sendMessage(msg);
	}

	private void initContactControl(String vcf) {
		hideContactControls();
		
		// The matching form fields are hidden first, then the inflated contact block is appended
		// after the form widgets.
		LinearLayout contactView = (LinearLayout) View.inflate(context, R.layout.customer_contact_ctrl, null);
		containerLayout.addView(contactView);
		
		contactValues = new HashMap<>();
		contactViews = new HashMap<>();
		contactContainer = (LinearLayout)contactView.findViewById(R.id.ll_contact);
		addContactView = (TextView)contactView.findViewById(R.id.add_contact);
		
		contactView.findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				// At most 8 contacts are allowed, counted by stored values; the scan dialog
				// receives the current row count.
				if(contactValues.size() >= 8){
					DensityUtil.showToast(context, "最多8个联系人哦～");
					return;
				}
				CardScanHelper.showCardScanDialog(LocationBizActivity.this, CardScanHelper.TYPE_CONTACT_ADD, contactViews.size());
			}
		});
		addSpacer();
		
		// A non-empty vcf fills the customer name and address widgets and appends its contact at
		// the next position, contactValues.size().
		if(vcf != null && vcf.length()>0) {
			ContactInfoParser vcfParser = new ContactInfoParser(vcf);
			if(vcfParser.isValid()) {
				setCustomerName(vcfParser.getCustomerName());
				setCustomerAddress(vcfParser.getCustomerAddress());
				bindContactEntry(contactValues.size(), vcfParser.getContactName(), vcfParser.getContactJson());
			} else {
				showToast("识别出错，请重试");
			}
		}
	}

	private void showToast(String content) {
		Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
		if (!(toast instanceof Toast)) {
			toast.show();
		} else {
			VdsAgent.showToast((Toast) toast);
		}
	}

	class ContactClickListener implements View.OnClickListener {
		int pos;
		String name;
		String result;
		public ContactClickListener(int pos, String name, String result) {
			this.pos = pos;
			this.name = name;
			this.result = result;
		}
		@Override
		@Instrumented
		public void onClick(View view) {
			VdsAgent.onClick(this, view);
			Intent intent = new Intent(LocationBizActivity.this,ContactAddActivity.class);
			intent.putExtra("pos", pos);
			intent.putExtra("name", name);
			intent.putExtra("result", result);
			startActivityForResult(intent, 200);
		}
	}
	
	private void bindContactEntry(int pos, String name, String result) {
		TextView nameView;
		// An existing position keeps its row and gets the new name and JSON; a new position
		// inflates and appends a row. Either way a fresh listener captures the latest name and
		// result, so a tap reopens ContactAddActivity with current data.
		if(contactViews.containsKey(pos)){
			LinearLayout view = (LinearLayout) contactViews.get(pos);
			nameView = (TextView)view.findViewById(R.id.phone_tv);
			nameView.setText(name);
			contactValues.put(pos, result);
		}
		else {
			LinearLayout contactView = (LinearLayout) View.inflate(context, R.layout.customer_contact_item, null);
			contactContainer.addView(contactView);
			
			nameView = (TextView) contactView.findViewById(R.id.phone_tv);
			nameView.setText(name);
			contactValues.put(pos, result);
			contactViews.put(pos, contactView);
		}
		if(nameView != null) {
			nameView.setOnClickListener(new ContactClickListener(pos, name, result));
		}
	}

	public String getContactsJson() {
		if(!isSpecialModule()) {
			return "";
		}
		try {
			JsonArray contacts = new JsonArray();
			// Reads keys 0 to size()-1 in order, so the array follows position order. Any parse
			// failure makes the whole result an empty string, as does a module where
			// isSpecialModule is false.
			for (int i = 0; i < contactValues.size(); i++) {
				String aJson = (String) contactValues.get(i);
				contacts.add(new JsonObject2(aJson));
			}
			return contacts.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void setCustomerName(String customerName) {
		// Every matching TsEditText is set, so widgets sharing this column code all get the value.
		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i] != null
					&& widgets[i].metadataColumnCode != null
					&& widgets[i].metadataColumnCode
							.equals("v30_md_customer.name")
					&& widgets[i] instanceof TsEditText) {
				((TsEditText) widgets[i]).setText2(customerName);
			}
		}
	}
	
	private void setCustomerAddress(String customerAddr) {
		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i] != null
					&& widgets[i].metadataColumnCode != null
					&& widgets[i].metadataColumnCode
							.equals("v30_md_customer.address")
					&& widgets[i] instanceof TsEditText) {
				((TsEditText) widgets[i]).setText2(customerAddr);
			}
		}
	}

	private void hideContactControls() {
		// Only TsEditText widgets that isCustomerContactField accepts are hidden, and null slots
		// in widgets are skipped.
		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i] != null
					&& isCustomerContactField(widgets[i])
					&& widgets[i] instanceof TsEditText) {
				((TsEditText) widgets[i]).setVisibility2(View.GONE);
			}
		}
	}
}
