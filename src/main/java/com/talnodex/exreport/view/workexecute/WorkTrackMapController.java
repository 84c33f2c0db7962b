/*
 * Draws a work track on a Baidu map from the location entries of the data source. Each entry
 * becomes a numbered marker, the markers are joined by a polyline when there are at least two, and
 * the selected entry also gets an info window. refreshTrack walks the entries in order and calls
 * addPoint for each one. addPoint builds the marker, fills its title and content through
 * buildInfoFields and formatTime, and appends to points and overlays, so both lists stay indexed
 * like the entries. A marker click is turned back into that index and posted to the handler,
 * selectPoint redraws the whole track around a new selection, and setDataSource must be called
 * before either refreshTrack or selectPoint.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.talnodex.DataCenter.DataModel.DCCustomer;
import com.talnodex.DataCenter.DataModel.PhotoEventData;
import com.talnodex.DataCenter.DataModel.TaskEventData;
import com.talnodex.DataCenter.DataModel.VisitEventData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.DataCenter.DataModel.XmlEventData;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.log.Logger;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.talnodex.util.CardTextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkTrackMapController {
	private TalnodexMapView mapView;
	private MapLocation selectedPoint;
	/**
	 * Filled in entry order by addPoint, so index i in points and in overlays both belong to entry
	 * i of the data source; both lists are emptied on each refresh and by clearTrack.
	 */
	private List<MapLocation> points = new ArrayList<MapLocation>();
	private List<Overlay> overlays = new ArrayList<Overlay>();
	private int pointCount;
	private WorkExecute dataSource;
	private int lineColor = 0;
	/**
	 * Starts at 0, so a refresh before any selectPoint call draws entry 0 as the selected one.
	 */
	private int selectedIndex;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private Context context;
	private FragmentActivity activity;
	private Handler handler;

	public WorkTrackMapController(Context context, TalnodexMapView mapView,Handler handler,FragmentActivity activity) {
		this.handler = handler;
		this.mapView = mapView;
		this.context = context;
		normalBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.figurres_executive_location_normal_margin);
		pressedBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.figures_executive_location_press);
		this.activity = activity;

		mapView.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers are matched by identity against overlays, so arg1 is the entry index of
				// the clicked marker; returning true marks the click as handled.
				for (int i = 0; i < overlays.size(); i++) {
					if (overlays.get(i) == marker) {

						Message msg = new Message();
						msg.what = 104;
						msg.arg1 = i;
						msg.arg2 = 1;
						WorkTrackMapController.this.handler.sendMessage(msg);
						break;

					}
				}
                return true;

			}
		});
	}

	public void setDataSource(WorkExecute dataSource) {
		this.dataSource = dataSource;
	}

	public void selectPoint(int position) {
		// Throws if position is outside the points of the last refresh, which includes any call
		// made before the first refresh.
		selectedPoint = points.get(position);
		this.selectedIndex = position;
		mapView.setPosition(selectedPoint);
		// refreshTrack only adds overlays, so the old markers, line and info window are cleared
		// first.
		mapView.clearMap();
		refreshTrack();
	}

	public void refreshTrack() {
		ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
		points.clear();
		overlays.clear();
		lineColor = 0xFF4891E5;
		List<WorkLocationEntry> locationEntries = dataSource.getWorkLocationEntries();
		if (locationEntries != null) {
			int size = locationEntries.size();
			LatLngBounds.Builder mapBoundsBuilder = new LatLngBounds.Builder();
			for (int i = 0; i < size; i++) {

				MapLocation location = addPoint(i);

				LatLng latLng =BaiduMapRenderer.locationToLatLng(location);

				mapBoundsBuilder.include(latLng);
				trackPoints.add(latLng);
			}
			pointCount = size + 1;

			// A polyline needs two points, so a single entry draws just its marker.
			if (trackPoints.size() > 1) {
				PolylineOptions mPolyline = new PolylineOptions().width(13).color(lineColor)
				                                    .points(trackPoints);
				mapView.addOverlay(mPolyline);
			}
		}
	}


	private Bitmap createMarkerBitmap(int index, boolean isSelected) {
		Bitmap bitmap = (isSelected ? pressedBitmap : normalBitmap);
		// Labels are one-based: entry 0 shows "1".
		return NumberMarkerUtil.drawNumberMarker(context, bitmap, String.valueOf(index + 1), isSelected);

	}

	public void clearTrack() {
		mapView.clearMap();
		points.clear();
		overlays.clear();
		selectedPoint = null;

	}

	// Adds the marker of the given entry; the selected entry also gets an info window
	private MapLocation addPoint(int index) {
		WorkLocationEntry locationEntry = dataSource.getWorkLocationEntries().get(index);
		// Degrees are scaled by 100000 and truncated, with longitude passed first: "116.397128"
		// becomes 11639712. A null or non-numeric coordinate throws here and stops the refresh.
		MapLocation location = new MapLocation((int) (Double.parseDouble(locationEntry.getLongitude()) * 100000),
				(int) (Double.parseDouble(locationEntry.getLatitude()) * 100000));
		Bitmap bitmap = createMarkerBitmap(index, index == selectedIndex);

		String[] info = buildInfoFields(dataSource, locationEntry);
		// Null info leaves the marker without title or content; the time field is never shown.
		if (info != null) {
			location.setTitle(info[1]);
			location.setContent(info[2]);
		}
		if (index == selectedIndex) {
			View view = LayoutInflater.from(mapView.getContext()).inflate(R.layout.map_info_window_work_track, null, false);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
			tv_title.setText(location.getTitle());
			tv_content.setText(location.getContent());
			
			view.findViewById(R.id.rl_center).setOnClickListener(new View.OnClickListener() {
				
				@Override	
				public void onClick(View v) {
					mapView.sendHandlerMessage(101);
				}
			});
			
			
			view.findViewById(R.id.iv_right).setOnClickListener(new  View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mapView.sendHandlerMessage(102);
				}


			});


			// The window is anchored at the marker's position, with the negated height of the
			// marker bitmap as its offset.
			mapView.showInfoWindow(view,BaiduMapRenderer.locationToLatLng(location),-bitmap.getHeight());

		}

		// Appending here keeps overlays aligned with the entry index that the marker click
		// listener reports.
		overlays.add(mapView.addMarker(bitmap, location));

		points.add(location);

		return location;
	}

	// 0:timeText 1:customerName 2:workItem
	private String[] buildInfoFields(WorkExecute workExecute, WorkLocationEntry workLocationEntry) {
		// Returns null when the entry has no IM data or its child event is of an unhandled type;
		// otherwise the customer name and work item come from the child event, with default labels
		// when the event names no customer.
		String timeText = "";
		String customerName = "";
		String workItem = "";
		IMWorkInfo imWorkInfo = new IMWorkInfo(activity);
		if (workLocationEntry.getImData() != null) {
			timeText = formatTime(workLocationEntry);
			imWorkInfo.analyticalMessageInfo(workLocationEntry.getImData());
			WorkEventData workEventData = imWorkInfo.toWorkEventData();
			// Only the type of the child event decides which branch below fills the fields.
			WorkEventData childWorkEventData = WorkEventData.getChildEventData(workEventData);
			customerName = "暂无客户名称";
			if (childWorkEventData instanceof VisitEventData) {
				VisitEventData visitEventData = (VisitEventData) childWorkEventData;
				DCCustomer customer = visitEventData.getCustomer();
				if (customer != null) {
					customerName = customer.getName();
				}
				List<String> list = visitEventData.getVisitWork();
				// Each item is appended as "[item]、" and the final "、" is cut, so ["A","B"] gives
				// "[A]、[B]"; a null or empty list becomes the single customer-visit label.
				StringBuilder builder = new StringBuilder();
				if (list == null) {
					list = new ArrayList<String>();
				}
				if (list.size() == 0) {
					list.add("客户拜访");
				}
				if (list != null && list.size() != 0) {
					if (list != null) {
						for (String str : list) {
							builder.append("[").append(str).append("]、");
						}
					}
					if (builder.length() > 0) {
						workItem = builder.substring(0, builder.length() - 1);

					}
				}
			} else if (childWorkEventData instanceof PhotoEventData) {
				DCCustomer customer = ((PhotoEventData) childWorkEventData).getCustomer();
				if (customer != null) {
					customerName = customer.getName();
				}
				workItem = "[客户拍照]";
			} else if (childWorkEventData instanceof XmlEventData) {
				XmlEventData xmlEventData = (XmlEventData) childWorkEventData;
				String subType = xmlEventData.getSubType();
				// The first parsed field is taken as the customer name; subtypes other than 3, 4,
				// 5 and 8 leave the work item empty.
				String[] temp = CardTextUtil.parseFields(subType, xmlEventData.getData());
				if (temp.length > 0) {
					customerName = temp[0];
				}
				if (subType.equals("3")) {
					workItem = "[订单]";
				} else if (subType.equals("4")) {
					workItem = "[促销]";
				} else if (subType.equals("5")) {
					workItem = "[新增客户]";
				} else if (subType.equals("8")) {
					workItem = "[自定义模块]";
				}
			} else if (childWorkEventData instanceof TaskEventData) {
				TaskEventData taskEventData = (TaskEventData) childWorkEventData;
				// An empty or null customer name falls back to the no-linked-customer label.
				customerName = TextUtils.isEmpty(taskEventData.getCustomerName()) ? "无关联客户" : taskEventData.getCustomerName();
				workItem = "[任务]";

			} else {
				// unsupported event type: no info
				Logger.log("WorkTrack", "timeText=" + timeText + " customerName=" + customerName + " workItem=" + workItem);
				return null;
			}
			return new String[] { timeText, customerName, workItem };
		} else {
			Logger.log("WorkTrack", "timeText=" + timeText + " customerName=" + customerName + " workItem=" + workItem);
			return null;
		}

	}

	/**
	 * Reads the location time as epoch milliseconds and formats it as hours and minutes in the
	 * default time zone; a null entry, or a null or non-numeric time, gives an empty string.
	 */
	private String formatTime(WorkLocationEntry workLocationEntry) {
		String timeText = "";
		if (workLocationEntry != null) {
			long time = 0;
			try {
				time = Long.parseLong(workLocationEntry.getLocationTime());
			} catch (NumberFormatException e) {
				return timeText;
			}

			// For example, 90061000 ms with a UTC default zone is 01:01:01 on the second day,
			// giving "01:01".
			timeText = new SimpleDateFormat("HH:mm").format(new Date(time));
		}

		return timeText;
	}
}
