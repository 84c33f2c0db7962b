/*
 * Draws location reports as clickable annotations on a MyMapView and keeps them in list in the
 * order they were added. setPoints stores the reports and calls refreshByType. That method clears
 * old annotations and keeps only reports whose status matches the filter. Each kept report's
 * coordinate becomes a map point, and its icon and text colour are chosen by status. Its title
 * comes from the organization path and grey-point data. The map is then fitted to the points and
 * the handler is notified. setSelected and getTrojectoryIndex work on positions in list, which
 * match each item's tag but not its index in points once a filter drops reports.
 */
package com.talnodex.exreport.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.LocationOverlayItem;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.manager.OrganizationManager;
import com.talnodex.exreport.util.Constants;
import com.talnodex.mapevent.MyMapView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.GreyPoint;
import com.talnodex.userdefined.warings.GreyRateDataManager;
import com.ellaza.map.CalloutStyle;
import com.ellaza.map.CustomAnnotation;
import com.ellaza.map.Vector2D;
import com.ixnofen.soslocation.UtilConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationOverlay {

	private Context context;

	private MyMapView mMapView;

	private Handler mHandler;

	LocationOverlayItem selectedItem;

	private ArrayList<LocationInfo> points;

	private CustomAnnotation mAnnotation;

	/**
	 * Annotations currently on the map; a position here equals that item's tag.
	 */
	private List<LocationOverlayItem> list = new ArrayList<LocationOverlayItem>();

	/**
	 * Overwritten by every getMyTitle call with the last organization looked up.
	 */
	private Organization organization;

	private int mBitmapID;

	private Bitmap bitmap_red;

	private Bitmap bitmap_blue;

	private Bitmap bitmap_grey;
	
	private OrganizationPopupView.OnRequestListener listener;

	public LocationOverlay(final Context context, int iconResId,
			MyMapView mapView, Handler handler) {

		this.mHandler = handler;
		this.mMapView = mapView;
		this.mBitmapID = iconResId;
		this.context = context;
	}

	public List<LocationOverlayItem> getList() {
		return list;
	}

	/**
	 * Removes each annotation from the renderer before emptying list, so none stay drawn.
	 */
	public void clear() {

		int len = list.size();
		for (int i = 0; i < len; i++) {
			LocationOverlayItem item = list.get(i);
			this.mMapView.getMapRenderer().removeAnnotation(item);
		}

		list.clear();
	}

	public int getTrojectoryIndex(String code) {
		// 0 is also the fallback when no code matches, so a miss reads the same as a match at the
		// first item.
		int index = 0;
		if (this.list != null) {
			for (int i = 0, len = list.size(); i < len; i++) {
				LocationOverlayItem item = list.get(i);
				if (item.getLocationInfo().getCode().equals(code)) {
					return i;
				}
			}
		}

		return index;
	}

	public void removePopView() {
	}

	private int getTextSize() {
		DisplayMetrics wm = new DisplayMetrics();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// Scales with screen width, e.g. 1080 pixels gives 36.
		return width / 30;
	}

	public void setPoints(ArrayList<LocationInfo> mPoints, String type) {
		this.points = mPoints;
		refreshByType(type);
	}

	public LocationInfo getLocationInfo(int index) {
		// Indexes the unfiltered points, the same index passed as i to each LocationOverlayItem,
		// not a position in list.
		return this.points.get(index);
	}

	public void refreshByType(String type) {
		clear();
		// Bitmaps are decoded once and shared by every later refresh.
		if (bitmap_red == null) {
			bitmap_red = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.location_red_pop);
		}
		if (bitmap_blue == null) {
			bitmap_blue = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.location_blue_pop);
		}
		if (bitmap_grey == null) {
			bitmap_grey = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.location_grey_pop);
		}
		// Bounding box of the plotted points in map units: the laL values track y and the lot
		// values track x.
		int point_laL = 0;
		int point_lot = 0;
		int point_high_laL = 0;
		int point_high_lot = 0;

		int num = 0;
		Vector2D pivot = new Vector2D(0.5f, 0.6f);
		Vector2D textvec = new Vector2D(0.5f, 0.9f);

		List<LocationInfo> infos=new ArrayList<LocationInfo>();
		int index=0;
		if (points != null && points.size() != 0) {
			for (int i = 0; i < points.size(); i++) {
				// Type "-1" keeps every report; any other type keeps only reports with exactly
				// that status.
				if (!Constants.REPORT_LOCATION_ALL.equals(type)
						&& !type.equals(points.get(i).getStatus()))
					continue;
				infos.add(points.get(i));
				LocationOverlayItem item = null;
				// coordinate is "lon,lat" in WGS-84; map points use GCJ-02 scaled by 1e5
				String[] loc = points.get(i).getCoordinate().split(",");
				double[] locConverter = UtilConverter.wgs84ToGcj02(Double
						.parseDouble(loc[1]), Double.parseDouble(loc[0]));

				// x takes element 1 and y element 0 of the converted pair, scaled by 100000 and
				// truncated, e.g. 116.397125 becomes 11639712.
				Point point = new Point((int) (100000 * locConverter[1]),
						(int) (100000 * locConverter[0]));
				
				// Status "0" uses the red icon, "2" the grey one, and any other status, including
				// "1", the blue one.
				if (Constants.REPORT_LOCATION_RED.equals(points.get(i)
						.getStatus())) {
					item = new LocationOverlayItem(2,
							point, i, pivot, bitmap_red);
				} else if(Constants.REPORT_LOCATION_GREY.equals(points.get(i)
						.getStatus())){
					item = new LocationOverlayItem(2,
							point, i, pivot, bitmap_grey);
				}else {
					item = new LocationOverlayItem(2,
							point, i, pivot, bitmap_blue);
				}
				item.setClickable(true);
				item.setSelected(true);
				// The tag counts only kept reports, so it matches the item's position in list.
				item.setTag(index);
				index++;
				item.setLocationInfo(points.get(i));
				item.setTitle(points.get(i).getName());
				CalloutStyle cs = item.getCalloutStyle();
				cs.anchor.set(0.5f, 0);
				cs.leftIcon = 0;
				cs.rightIcon = 0;
				cs.subtitleSize = 12;
				cs.titleSize = 12;
				item.setCalloutStyle(cs);
				String title = getMyTitle(item.getLocationInfo())
						+ points.get(i).getName();
				String subTitle = getSubTitle(item.getLocationInfo());

				// Long text is cut to 27 characters plus "...", so it never exceeds 30.
				if (title.length() > 30) {
					title = title.substring(0, 27) + "...";
				}

				if (subTitle.length() > 30) {
					subTitle = subTitle.substring(0, 27) + "...";
				}
				item.setTitle(title);
				item.setSubtitle(subTitle);
				// Text colour follows the same status split as the icon, but the third case uses
				// COLOR_BLACK rather than a blue.
				int color = 0;
				if (Constants.REPORT_LOCATION_RED.equals(points.get(i)
						.getStatus())) {
					color = Constants.COLOR_RED;
				} else if(Constants.REPORT_LOCATION_GREY.equals(points.get(i)
						.getStatus())){
					color = Constants.COLOR_GRAY;
				} else {
					color = Constants.COLOR_BLACK;
				}

				item.setIconText("", color, textvec);
				this.mMapView.getMapRenderer().addAnnotation(item);
				this.list.add(item);
				// A minimum of 0 means not yet set, while the maxima use num to detect the first
				// point.
				if (point_laL == 0) {
					point_laL = point.y;
				} else {
					point_laL = Math.min(point_laL, point.y);
				}

				if (point_lot == 0) {
					point_lot = point.x;
				} else {
					point_lot = Math.min(point_lot, point.x);
				}
				point_high_laL = num == 0 ? point.y : Math.max(point_high_laL, point.y);
				point_high_lot = num == 0 ? point.x : Math.max(point_high_lot, point.x);

				num++;
			}

			animateTo(point_laL, point_high_laL, point_lot, point_high_lot, num);
		}
		// Sent on every refresh, even when nothing was plotted.
		this.mHandler.sendEmptyMessage(Constants.REPORT_LOCATION_MAP_SUCESS);
	}

	/**
	 * Returns "" when the code has no organization, so the title is then just the name. Also
	 * stores the looked-up organization in organization.
	 */
	private String getMyTitle(LocationInfo info) {
		String title = "";
		OrganizationManager organizationManager = new OrganizationManager(
				context);
		organization = organizationManager.getOrganizationByCode(info.getCode());
		if (organization != null) {
			Organization ancestor = organizationManager
					.getOrganizationByCode(organization.getparentCode());

			ArrayList<String> names = new ArrayList<String>();
			// Walks up parent links until a lookup returns null, collecting names nearest first;
			// the organization's own name is not included.
			while (ancestor != null) {
				names.add(ancestor.getName());
				ancestor = new OrganizationManager(context)
						.getOrganizationByCode(ancestor.getparentCode());
			}
			StringBuilder sb = new StringBuilder();
			// Reverses the names so the outermost comes first: parents C, then B, then A give
			// "A/B/C".
			for (int i = names.size() - 1; i >= 0; i--) {
				if (i != names.size() - 1) {
					sb.append("/");
				}
				sb.append(names.get(i));
			}
			GreyPoint gp = new GreyRateDataManager(context)
						.getGreyPointByCode(info.getCode());
			// An all-digit grey point value gets a percent sign, any other value is shown
			// unchanged, and a missing record shows dashes.
			if(gp != null){
				title = "灰点率："
					+ (TextUtils.isDigitsOnly(gp.getGrayPoint()) ? gp
							.getGrayPoint() + "%"
							: gp.getGrayPoint());
			}else{
				title = "灰点率：---";
			}
			
			title += "  部门：" + sb.toString();
		}
		return title;
	}

	private String getSubTitle(LocationInfo info) {
		return "时间：" + info.getReceiveTime();
	}

	private void animateTo(int sz_item_north, int sz_item_south, int sz_item_east, int sz_item_west, int num) {

		// With nothing plotted, the view is left where it was.
		if(num==0) 
		   return; 
		

     	// The parameters receive min y, max y, min x and max x in that order, so top holds the
     	// largest y and bottom the smallest.
     	Rect rect = new Rect(); 
    	rect.left = sz_item_east ; 
    	rect.right = sz_item_west; 
    	rect.top = sz_item_south; 
    	rect.bottom = sz_item_north; 
 
    	mMapView.getMapRenderer().fitWorldArea(rect); 

	}

	public void setSelected(int index) {

		// index is a position in list and must be in range.
		selectedItem = this.list.get(index);
		
		// The centre and zoom changes made between begin and commit run as one animation,
		// committed with a duration argument of 500.
		mMapView.getMapRenderer().beginAnimations();

		mMapView.getMapRenderer().setWorldCenter(list.get(index).getPosition());

		// Zoom is capped at 3: a current level of 5 drops to 3, while 2 stays 2.
		mMapView.getMapRenderer().setZoomLevel(
				Math.min(3, mMapView.getMapRenderer().getZoomLevel()));
		
		mMapView.getMapRenderer().commitAnimations(500, 0);
		selectedItem.setSelected(true);
		this.selectedItem.showCallout(true);

	}

	public LocationOverlayItem getSelectedItem() {
		return selectedItem;
	}

	public void setListener(OrganizationPopupView.OnRequestListener listener) {
		this.listener = listener;
	}

}
