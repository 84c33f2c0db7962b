/*
 * Draws one work record's location trail on a map view: a polyline joining the points, plus a
 * numbered marker for each point, with the marker at selectedIndex in the pressed style. drawRoute
 * reads the record set by setRecord and fills points and overlays in entry order, so points index
 * i matches the marker labelled i+1. select reads points before clearing them, so it needs a prior
 * drawRoute; it then recentres, wipes the map and redraws with the new highlight.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.talnodex.map.BaiduMapRenderer;
import com.talnodex.map.MapLocation;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class TrajectoryMapHelper {
	private List<MapLocation> points = new ArrayList<MapLocation>();
	private List<Overlay> overlays = new ArrayList<Overlay>();
	private Context context;
	private TalnodexMapView mapView;
	private Handler handler;
	/**
	 * Index of the highlighted marker; it starts at 0, so the first drawRoute highlights entry 0.
	 */
	int selectedIndex;

	private WorkExecute record;
	private int lineColor = 0;

	MapLocation position;
	private int nextIndex;

	private Bitmap normalMarker;
	private Bitmap pressedMarker;

	public TrajectoryMapHelper(Context context, TalnodexMapView mapView,
			Handler handler) {
		this.handler = handler;
		this.mapView = mapView;
		this.context = context;
		normalMarker = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.figures_executive_location_normal);

		pressedMarker = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.figures_executive_location_press);
	}

	public void setRecord(WorkExecute record) {
		this.record = record;
	}

	public void select(int position) {
		// The point is read before points is cleared below; an index outside the last drawn route
		// throws.
		this.position = points.get(position);
		this.selectedIndex = position;
		mapView.setPosition(this.position);
		mapView.clearMap();
		overlays.clear();
		points.clear();
		drawRoute();
	}

	public void drawRoute() {
		ArrayList<LatLng> locationLngLat = new ArrayList<LatLng>();
		lineColor = 0xff4891e5;

		List<WorkLocationEntry> locations = record.getWorkLocationEntries();
		if (locations != null) {
			int count = locations.size();
			for (int i = 0; i < count; i++) {

				WorkLocationEntry entry = record.getWorkLocationEntries().get(i);
				// Degree strings are scaled by 1e5 and truncated to int, e.g. "116.397128" becomes
				// 11639712; a non-numeric string throws NumberFormatException.
				locationLngLat.add(BaiduMapRenderer
						.locationToLatLng(new MapLocation(
								(int) (Double.parseDouble(entry.getLongitude()) * 1e5),
								(int) (Double.parseDouble(entry.getLatitude()) * 1e5))));
			}

			// A polyline needs at least two points; a single entry gets only its marker.
			if (locationLngLat.size() > 1) {
				PolylineOptions polyOp = new PolylineOptions().width(10)
						.color(lineColor).points(locationLngLat);
				mapView.addOverlay(polyOp);
			}

			for (int i = 0; i < count; i++) {
				addMarker(i);
			}

			nextIndex = count + 1;
		}
	}

	private Bitmap createMarker(int i, boolean isPressed) {
		Bitmap markerBitmap = isPressed ? pressedMarker : normalMarker;
		markerBitmap = NumberMarkerUtil.drawNumberMarker(context,
				markerBitmap, String.valueOf(i + 1), isPressed);
		return markerBitmap;
	}

	/**
	 * 清除overlays
	 */
	public void clearOverlays() {
		overlays.clear();
		mapView.clearMap();
		points.clear();
		position = null;
	}

	private MapLocation addMarker(int i) {

		WorkLocationEntry entry = record.getWorkLocationEntries().get(i);

		MapLocation p = new MapLocation(
				(int) (Double.parseDouble(entry.getLongitude()) * 1e5),
				(int) (Double.parseDouble(entry.getLatitude()) * 1e5));

		Bitmap markerBitmap = createMarker(i, i == selectedIndex);

		// Markers and points are appended together so their indices stay aligned.
		overlays.add(mapView.addMarker(markerBitmap, p));
		points.add(p);
		return p;
	}
}
