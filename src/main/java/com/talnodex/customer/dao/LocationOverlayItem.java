/*
 * Wraps one map marker: its point, an optional customer record, the map overlay drawn for it, a
 * tag and a LocationInfo.
 */
package com.talnodex.customer.dao;

import android.graphics.Point;

import com.baidu.mapapi.map.Overlay;

/**
 * 地图上标记信息的包装
 *
 */
public class LocationOverlayItem {

	private int tag;
	private Point point;
	private BriefCustomerInfo info;
	private Overlay overlay;
	private LocationInfo mPoint;
	
	public LocationOverlayItem(Point p)
	{
		point = p;
	}
	public Point getPoint()
	{
		return point;
	}
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	public void setPoint(Point point) {
		this.point = point;
	}
	public BriefCustomerInfo getInfo() {
		return info;
	}
	public void setInfo(BriefCustomerInfo info) {
		this.info = info;
	}
	
	/**
	 * Items match when the x and y of the point inside each one's LocationInfo are equal; tag,
	 * point, info and overlay are ignored. Both items need a LocationInfo set, or the call throws.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if(o!=null&&o instanceof LocationOverlayItem)
		{
			LocationOverlayItem i = (LocationOverlayItem) o;
			if(i.getmPoint().getmPoint().x==this.getmPoint().getmPoint().x&&i.getmPoint().getmPoint().y==this.getmPoint().getmPoint().y)
			{
				result = true;
			}
		}
		return result;
	}
	public LocationInfo getmPoint() {
		return mPoint;
	}
	public void setmPoint(LocationInfo mPoint) {
		this.mPoint = mPoint;
	}
	public Overlay getOverlay() {
		return overlay;
	}
	public void setOverlay(Overlay overlay) {
		this.overlay = overlay;
	}
	
	
	
}
