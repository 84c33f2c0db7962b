/*
 * Draws WorkExecute records as markers on a Baidu map view and tracks which one is selected.
 * setWorkExecutes sorts the records into executed, idle and leave lists by type. refreshMarkers
 * then clears the map, takes the list matching filterType as currentList and adds one marker per
 * record in list order, so indexes in overlays, points and currentList line up. Marker taps are
 * turned back into that index and posted to the UI handler, and selectPosition redraws so the
 * chosen record gets the selected icon and an info window. setFilterType must be called before
 * refreshMarkers.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class WorkExecuteMapManager {
	
	private TalnodexMapView mapView;
	private List<WorkExecute> workExecutes;
	// 执行中的列表
	private List<WorkExecute> executedList = new ArrayList<WorkExecute>();
	// 巡回中的列表
	private List<WorkExecute> idleList = new ArrayList<WorkExecute>();
	// 离开的列表
	private List<WorkExecute> leaveList = new ArrayList<WorkExecute>();
	// 当前顯示的列表
	private List<WorkExecute> currentList;
	// 过滤的根据状态
	private WorkExecuteStatus filterType;
	// 地图上所有点
	private List<MapLocation> points = new ArrayList<MapLocation>();
	// 地图上所有点
	private List<Overlay> overlays = new ArrayList<Overlay>();
	
	private Bitmap executedIcon;
	private Bitmap executedSelectedIcon;
	private Bitmap idleIcon;
	private Bitmap idleSelectedIcon;
	private Bitmap leaveIcon;
	private Bitmap leaveSelectedIcon;
	
	// 当前选中的项
	private int selectedIndex = 0;
	private MapLocation selectedPoint;
	// 定位点的有效区域
	int validRange = 1000;
	// UI Handler
	private Handler handler;
	
	private Context context;
	
	
	public WorkExecuteMapManager(Context context, TalnodexMapView mapView, Handler handler){
		this.handler = handler;
		this.mapView = mapView;
		this.context = context;
		this.mapView.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){

			@Override
			public boolean onMarkerClick(Marker marker) {
				// The marker is found by identity in overlays, whose order matches currentList, so
				// the index sent in arg1 is the record's position in the current list.
				for(int i = 0; i < overlays.size();i++){
					if(overlays.get(i) == marker){
						// 更新子项
						Message msg = new Message();
						msg.what = 104;
						msg.arg1 = i;
						msg.arg2 = 1;
						WorkExecuteMapManager.this.handler.sendMessage(msg);
						break;
					}
				}
				// Returning true consumes the tap even when no marker in overlays matched.
				return true;
			}
		});
	}
	
	public void setWorkExecutes(List<WorkExecute> workExecutes){
		this.workExecutes = workExecutes;
		// The three status lists are emptied before regrouping so earlier records do not carry
		// over.
		executedList.clear();
		idleList.clear();
		leaveList.clear();
		classifyWorkExecutes();
	}
	
	
	public List<WorkExecute> getCurrentList() {
		return currentList;
	}

	public void setFilterType(WorkExecuteStatus filterType) {
		this.filterType = filterType;
	}

	public void clearMarkers() {
		this.mapView.clearMap();
		this.overlays.clear();
		this.points.clear();
		selectedPoint = null;
	}
	
	public int indexOfWorkExecute(WorkExecute workExecute){
		if(this.currentList == null){
			return -1;
		}
		return this.currentList.indexOf(workExecute);
	}
	
	public void refreshMarkers(){
		clearMarkers();
		loadIcons();
		// A null filterType makes the switch in getListByFilter throw NullPointerException.
		currentList = this.getListByFilter(this.filterType);
		if(currentList == null){
			 return;
		}
		MapLocation hPoint = null;
		for (int i = 0; i < currentList.size(); i++) {
			hPoint = addMarker(i, currentList.get(i), new Point());
			points.add(hPoint);
		}
		
	}

	private void classifyWorkExecutes() {
		// Records whose type is none of the three statuses join no list, but they still appear
		// under the ALL filter.
		for(WorkExecute workExecute : workExecutes){
			switch(workExecute.getType()){
			case EXECUTED: executedList.add(workExecute); break;
			case IDLE: idleList.add(workExecute); break;
			case LEAVE: leaveList.add(workExecute); break;
			default:break;
			}
		}
	}
	
	private List<WorkExecute> getListByFilter(WorkExecuteStatus filterType){
		List<WorkExecute> list = null;
		switch(filterType){
		case EXECUTED: list = executedList; break;
		case IDLE: list = idleList; break;
		case LEAVE: list = leaveList; break;
		case ALL: list = workExecutes;break;
		default:break;
		}
		return list;
	}

	public void selectPosition(int position) {
		// Checked against points, the markers now drawn, so an index from the full list but beyond
		// the filtered list is ignored.
		if (position >= points.size() || position < 0) {
			return;
		}
		this.selectedIndex = position;
		this.selectedPoint = points.get(position);
		mapView.setPosition(this.selectedPoint); 
		this.mapView.clearMap();
		// The redraw is what moves the selected icon and the info window to the new record.
		refreshMarkers();
	}

	private Bitmap getIconBitmap(WorkExecute workExecute, boolean isSelected){
		Bitmap icon = null;
		switch(workExecute.getType()){
		case EXECUTED: icon = isSelected ? executedSelectedIcon : executedIcon ;break;
		case IDLE: icon = isSelected ? idleSelectedIcon : idleIcon;break;
		case LEAVE: icon = isSelected ? leaveSelectedIcon : leaveIcon;break;
		default:break;
		}
		return icon;
	}
	
	private MapLocation addMarker(int currentIndex, WorkExecute workExecute, Point mPoint) {
		// Degrees are scaled by 100000 and truncated to int, with x as longitude and y as
		// latitude; 116.40396 becomes 11640396.
		mPoint.set((int)(Double.parseDouble(workExecute.getLongitude()) * 100000.0), (int)(Double.parseDouble(workExecute.getLatitude()) * 100000.0));
		Bitmap icon = getIconBitmap(workExecute, currentIndex == selectedIndex);
		
		MapLocation hPoint = new MapLocation(mPoint.x, mPoint.y);
		overlays.add(mapView.addMarker(icon, hPoint));
		if (currentIndex == selectedIndex) {
			View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.map_info_window_work_track, null, false);
			((TextView)view.findViewById(R.id.tv_title)).setText(getAddressText(workExecute));
			((TextView)view.findViewById(R.id.tv_content)).setText(getTimeText(workExecute));
			
			view.findViewById(R.id.rl_center).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mapView.sendHandlerMessage(101);
					
				}
			});
			
			view.findViewById(R.id.iv_right).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mapView.sendHandlerMessage(102);
				}
			});
			// The negative icon height lifts the info window so it sits above the marker instead
			// of over it.
			mapView.showInfoWindow(view, BaiduMapRenderer.pointToLatLng(mPoint), - icon.getHeight());
		}
		return hPoint;
	}
	
	private String getAddressText(WorkExecute workExecute){
		String text = "";
		String addressStr = workExecute.getAddress();
		//地址
		if(TextUtils.isEmpty(addressStr)){
			String addressNullPrompt = "";
			switch (workExecute.getAddressStatus()) {
			case 0:
				addressNullPrompt = "正在获取定位地址...";
				break;
			default:
				addressNullPrompt = "获取地址失败, 点击重试";
				break;
			}
			addressStr = addressNullPrompt;
			text = "地址：" + addressStr;
		}else{
			text = "地址：" + addressStr;
		}
		// Texts over 30 characters keep their first 27 and gain "...", so the result is at most 30
		// characters.
		if (text.length() > 30) {
			text = text.substring(0, 27) + "...";
		}
		return text;
	}
	
	public void onNotify(String jsonData) {

	}
	
	private String getTimeText(WorkExecute workExecute){
		String text = "";
		String locationTime = workExecute.getLocationTime();
		// locationTime must hold milliseconds since the epoch as digits, formatted in the device's
		// default time zone; a null or non-numeric value makes parseLong throw.
		text = "时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.parseLong(locationTime)); 
		return text;
	}
	
	private void loadIcons(){
		// Each bitmap is decoded once and reused on later refreshes.
		if(executedIcon == null){
			executedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.figures_executive_complete);
		}
		
		if(executedSelectedIcon == null){
			executedSelectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_position);
		}
		
		if(idleIcon == null){
			idleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.figures_executive_blue);
		}
		
		if(idleSelectedIcon == null){
			idleSelectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_location);
		}
		
		if(leaveIcon == null){
			leaveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.figures_executive_grey);
		}
		
		if(leaveSelectedIcon == null){
			leaveSelectedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.gray_position);
		}
		
	}
	
}
