/*
 * Shows a location row on a dynamic entry form and submits the stored coordinates as an extra
 * column value. initData first builds the location client in submitData, then loadLocation either
 * uses the application's last cached location or starts the client. Fixes and picker results both
 * end in resultHandler2, which redraws the label. Tapping the row stops locating and opens
 * InitiativeLocationActivity from the parent activity when there is one.
 */
package com.talnodex.convertible;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.PointInfo;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.ixnofen.soslocation.CoordinateConverter;
import com.ixnofen.soslocation.SosLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationDynamicActivity extends DynamicIncreasedActivity {
	private RelativeLayout locationLayout;
	private TextView addressView;
	
	private String address = "";
	private String poiName = "";
	private double latitude = 0;
	private double longitude = 0;
	
	private LocationClient locationClient;
	private LocationDynamicReceiver locationListener;
	
	/**
	 * Every message, whatever its what, only redraws the label from poiName and address.
	 */
	private Handler resultHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			createItemLayout();
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_customer_loc;
	}

	@Override
	public void initViews() {
		locationLayout=(RelativeLayout) this.findViewById(R.id.location_layout);
		addressView=(TextView) this.findViewById(R.id.location_address);
		locationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Stopping first keeps a late fix from replacing the picked place. Modules other
				// than 44, 340/64 and 341/65 open no picker.
				if (locationClient != null && locationClient.isStarted()) {
					stopLocating();
				}
				Activity parentActivity = LocationDynamicActivity.this;
				if(getParent() != null) {
					parentActivity = getParent();
				}
				if (moduleId.equals("44")) {
					startLocationActivity(parentActivity, "新增客户端");
				} else if (moduleId.equals("340") || moduleId.equals("64")) {
					startLocationActivity(parentActivity, "开始出差");
				} else if (moduleId.equals("341") || moduleId.equals("65")) {
					startLocationActivity(parentActivity, "结束出差");
				}
				
			}
		});
		super.initViews();
	}
	
	@Override
	public void initData() {		
		super.initData();
		submitData();
		loadLocation();
	}
	
	public void startLocationActivity(Activity parentActivity, String titleName) {
		Intent intng = new Intent(parentActivity, InitiativeLocationActivity.class);
		intng.putExtra("titleName", titleName);
		parentActivity.startActivityForResult(intng, 102);
	}

	@Override
	public void requestData(CarameCallBack.LoadCallback oper) {
		// loadData runs first, then a one-entry list with the location column, chosen by module,
		// is submitted. Its value is latitude then longitude with no conversion at this point.
		loadData(oper);
		List<Map> controlValueMaps = new ArrayList<Map>();
		
		String markColumnCode = "";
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
		locationMap.put("value", latitude + "," + longitude);
				
		controlValueMaps.add(locationMap);
		submitXmlDocument(controlValueMaps);
	}
	
	/**
	 * Joins the POI name and address with a comma. poiName Park and address Main St give Park,Main
	 * St; a POI alone gives Park, with a trailing comma; with neither set the label is empty.
	 */
	private void createItemLayout() {
		String addressStr = "";
		if (!"".equals(poiName) && poiName != null) {
				addressStr = poiName + ",";
		}
		if (!"".equals(address) && address != null) {
				addressStr = addressStr + address;
		}
		
		addressView.setText(addressStr);
	}

	private void loadLocation() {
		// The cached location avoids waiting for a fix; its address is used, but poiName keeps its
		// current value.
		SosLocation location = (SosLocation)SOSApplication.getInstance().getLocationService().getLastLocation();
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			address = location.getAddress();
			resultHandler2.sendEmptyMessage(1);
		} else {
			startLocating();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Picked coordinates are stored without conversion, unlike live fixes, which go through
		// gcjDecrypt. Any other return with no place yet restarts locating.
		if (102 == requestCode && data != null) {
			PointInfo pointInfoResult = (PointInfo) data
					.getParcelableExtra("pointInfo");
			latitude = pointInfoResult.getLatitude();
			longitude = pointInfoResult.getLongitude();
			address = pointInfoResult.getAddress();
			poiName = pointInfoResult.getPoiName();
			resultHandler2.sendEmptyMessage(1);
		} else if ("".equals(poiName) && "".equals(address)) {
			startLocating();
		}

	}

	public void submitData() {
		// Creates and configures the client but does not start it; the 3000 ms scan span repeats
		// fixes until the receiver stops it.
		locationClient = new LocationClient(context);
		locationListener = new LocationDynamicReceiver();
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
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
		Logger.debug("CustomActivity", "startLocation");
		if (locationClient != null && !locationClient.isStarted()) {
			locationClient.start();
		}
	}
	
	private void stopLocating() {
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the client and unregisters the receiver before the base teardown, so no further
		// fixes reach this receiver.
		stopLocating();
		if (locationClient != null && locationListener != null) {
			locationClient.unRegisterLocationListener(locationListener);
		}
		super.onDestroy();
	}

	class LocationDynamicReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			VdsAgent.onReceiveLocation(this, location);
			int loctype = location.getLocType();
			boolean isNetwork = false;
			// 61: GPS fix, 161: network fix
			if ((loctype == 61) || (loctype == 161)) {
				isNetwork = true;
			}
			if (isNetwork) {	
				// Fixes of type 61 or 161 pass through gcjDecrypt before storing, and a null or
				// "null" address becomes the failure text. The client then stops after this first
				// usable fix.
				double[] gcjDecrypt = CoordinateConverter.gcjDecrypt(location.getLatitude(), location.getLongitude());
				latitude = gcjDecrypt[0];
				longitude = gcjDecrypt[1];
				
				address = location.getAddrStr();
				if("null".equals(address) ||  address==null){
					 address = "地址获取失败";
				}
				Logger.debug("CustomActivity", "定位 location is not null,mLongitude = "
						+ location.getLongitude() + " and mLatitude = "
						+ location.getLatitude());	
				stopLocating();
				resultHandler2.sendEmptyMessage(1);
			}
		} 
	}

}
