/*
 * Turns a list of located points into tappable map markers on a MyMapView and then moves the view
 * so the markers are visible. setPoints stores the list and calls refreshByType. refreshByType
 * removes the previous markers, builds one annotation per point, and tracks the bounding box of
 * the scaled coordinates. A single point centres the map on that point, while two or more fit the
 * map to their box. Each marker's title combines a grey-point value with the point's organization
 * path, looked up through OrganizationManager and GreyRateDataManager.
 */
package com.talnodex.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.manager.OrganizationManager;
import com.talnodex.mapevent.MyMapView;
import com.talnodex.report.model.LocationInfo;
import com.talnodex.report.model.LocationOverlayItem;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.GreyPoint;
import com.talnodex.userdefined.warings.GreyRateDataManager;
import com.ellaza.map.CalloutStyle;
import com.ellaza.map.CustomAnnotation;
import com.ellaza.map.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class LocationOverlay {
	/**
	 * Holds every annotation added by the last refresh; clear removes exactly these from the
	 * renderer, so any item added to the map must also be added here.
	 */
	private List<CustomAnnotation> list=new ArrayList<CustomAnnotation>();	
	private MyMapView mMapView;
	private Context context;
	private ArrayList<LocationInfo> points;
	/**
	 * Each bitmap is decoded on the first refresh and reused by later ones.
	 */
	private Bitmap bitmap_red,bitmap_blue,bitmap_grey;
	public LocationOverlay(Context context,MyMapView mapView){
		this.mMapView=mapView;
		this.context=context;
	}
	public void clear(){
		int len=list.size();
		for (int i = 0; i < len; i++) {
			mMapView.getMapRenderer().removeAnnotation(list.get(i));
		}
		list.clear();
	}
	/**
	 * Returns one twentieth of the screen width in pixels, for example 54 on a display 1080 pixels
	 * wide.
	 */
	private int getTextSize(){
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		int width = context.getResources().getDisplayMetrics().widthPixels;
		return width/20;
	}
	public void setPoints(ArrayList<LocationInfo> points){
		this.points=points;
		refreshByType();
	}
	/**
	 * Redraws all location markers and moves the map so that they are visible.
	 */
	public void refreshByType()
	{
		// Clearing first keeps repeated refreshes from stacking markers. A null or empty list
		// still removes the old markers, and the early return below then leaves the map where it
		// is.
		clear();
		if(bitmap_red==null){
			bitmap_red=BitmapFactory.decodeResource(this.context.getResources(),R.drawable.location_red_pop);
		}
		if(bitmap_blue==null){
			bitmap_blue=BitmapFactory.decodeResource(this.context.getResources(),R.drawable.location_blue_pop);
		}
		if(bitmap_grey==null){
			bitmap_grey=BitmapFactory.decodeResource(this.context.getResources(),R.drawable.location_grey_pop);
		}
		int minLat = 0;
		int minLon = 0;
		int maxLat = 0;
		int maxLon = 0;
		int num=0;
		// Both anchors are fractions of the marker bitmap and are shared by every item.
		Vector2D pivot = new Vector2D(0.5f, 0.82f);
		Vector2D textvec = new Vector2D(0.5f, 0.9f);
        
		if (points==null||points.size()==0) {
            return;
		}	
		for(int i=0;i<points.size();i++){
			// The coordinate is "x,y" with longitude first, scaled by 1E5 and truncated to int, so
			// "116.5,39.25" gives x 11650000 and y 3925000. A value without a comma throws
			// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
			String[] loc=points.get(i).getCoordinate().split(",");
			Point point=new Point((int)(Double.parseDouble(loc[0])*1E5d),(int)(Double.parseDouble(loc[1])*1E5d));			

			LocationOverlayItem item;
			// Status "0" picks red, "2" picks grey, and anything else, including null, picks blue;
			// the label colour below follows the same split.
			if("0".equals(points.get(i).getStatus()))
				item=new LocationOverlayItem(2, point, i,pivot, bitmap_red);
			else if("2".equals(points.get(i).getStatus()))
				item=new LocationOverlayItem(2, point, i,pivot, bitmap_grey);
			else
				item=new LocationOverlayItem(2, point, i,pivot, bitmap_blue);
			item.setClickable(true);
			item.setSelected(true);
			// The tag is the index into points, which links a tapped annotation back to its
			// LocationInfo.
			item.setTag(i);
			item.setmPoint(points.get(i));
			item.setTitle(getTitle(points.get(i)));
			item.setSubtitle(getSubTitle(points.get(i)));
			CalloutStyle calloutStyle = item.getCalloutStyle();
			// The callout is centred horizontally on the marker at anchor y 0.0.
			calloutStyle.anchor.set(0.5f, 0.0f);
			calloutStyle.leftIcon = 0;
			calloutStyle.rightIcon = 102;
			calloutStyle.subtitleSize=12;
			calloutStyle.titleSize=12;
			item.setCalloutStyle(calloutStyle);
			int color;
			if("0".equals(points.get(i).getStatus()))
				color=Color.RED;
			else if("2".equals(points.get(i).getStatus()))
				color=0xff898989;
			else
				color=0xff333333;
			item.setIconText(points.get(i).getName(), color,textvec);
			
			mMapView.getMapRenderer().addAnnotation(item);
			list.add(item);
			// The minimums treat 0 as "not yet set", so the first point seeds them. The maximums
			// are seeded by the first point.
			if (minLat==0) {
				minLat=point.y;
			}else {
				minLat=Math.min(minLat, point.y);
			}
			
			if (minLon==0) {
				minLon=point.x;
			}else {
				minLon=Math.min(minLon, point.x);
			}
			// num is zero only on the first pass, so the first point seeds both maxima.
			maxLat=num==0?point.y:Math.max(maxLat, point.y);	
			maxLon=num==0?point.x:Math.max(maxLon, point.x);
			num++;
		}
		// With one point, the minima equal that point's coordinates, so the map centres on it
		// instead of fitting an area.
		if(points.size()==1){
			mMapView.getMapRenderer().setWorldCenter(new Point(minLon, minLat));
			mMapView.onNeedsDisplay();
		}else{
			animateTo(minLat ,maxLat,minLon,maxLon,num);
		}
	}
	/**
	 * Returns an empty title when the code matches no organization. Otherwise it joins the
	 * ancestors root first, without the organization itself: if the organization's parent is B and
	 * B's parent is A, the path is "A/B".
	 */
	private String getTitle(LocationInfo locationInfo){
		String title="";
		OrganizationManager organizationDao=new OrganizationManager(context);
		Organization organization=organizationDao.getOrganizationByCode(locationInfo.getCode());
		if(organization!=null){
			Organization ancestor=organizationDao.getOrganizationByCode(organization.getparentCode());
			ArrayList<String>alOrganizationStrings=new ArrayList<String>();
			// The walk ends only when a parent code resolves to no organization.
			while (ancestor!=null) {
				alOrganizationStrings.add(ancestor.getName());
				ancestor=organizationDao.getOrganizationByCode(ancestor.getparentCode());
			}
			StringBuilder sb=new StringBuilder();
			for(int i=alOrganizationStrings.size()-1;i>=0;i--){
				if(i!=alOrganizationStrings.size()-1){
					sb.append("/");
				}
				sb.append(alOrganizationStrings.get(i));
			}
			

			GreyRateDataManager greyRateDataManager=new GreyRateDataManager(context);
			GreyPoint greyPoint=greyRateDataManager.getGreyPointByCode(locationInfo.getCode());
			if(greyPoint!=null){
				title="\u7070\u70b9\u7387\uff1a";
				// Digit-only values such as "15" become "15%", and any other value is shown
				// unchanged.
				title+=TextUtils.isDigitsOnly(greyPoint.getGrayPoint())?greyPoint.getGrayPoint()+"%":greyPoint.getGrayPoint();
			}else{
				title+="\u7070\u70b9\u7387\uff1a---";
			}
			title+="\u90e8\u95e8\uff1a"+sb.toString();
		}
		return title;
	}
	private String getSubTitle(LocationInfo locationInfo){
		return "\u65f6\u95f4\uff1a"+locationInfo.getLocationTime();
	}
	/**
	 * The rect is in scaled world units, with top at the largest latitude and bottom at the
	 * smallest. num 0 leaves the map unchanged.
	 */
	private void animateTo(int minLat,int maxLat,int minLon,int maxLon,int num) {
		
		if (num!=0) {
			Rect rect=new Rect();
			rect.left=minLon;
			rect.right=maxLon;
			rect.top=maxLat;
			rect.bottom=minLat;
			mMapView.getMapRenderer().fitWorldArea(rect);
		}
	}
}
