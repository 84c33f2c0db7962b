/*
 * Puts customer markers on a MyMapView and zooms the map to fit them. setCusrtomerPoint stores the
 * list and calls refresh. refresh removes the markers from the previous pass, builds a
 * CustomerOverlayItem for each located dealer ("dis") or farmer ("cus"), tracks the bounding box
 * of their positions, fits the map to that box and then messages the Handler. itemList records
 * what is on the map, so removal only finds markers that refresh itself added.
 */
package com.talnodex.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;

import com.talnodex.mapevent.MyMapView;
import com.talnodex.sales.R;
import com.ellaza.map.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class CustomerOverlay {

	private MyMapView mMapView;
	private List<CustomerOverlayItem> itemList = new ArrayList<CustomerOverlayItem>();
	private Handler mHandler;
	private List<CustomerBean> mCustomerPoint;

	private Bitmap mFarmersDrawable;
	private Bitmap mDealersDrawable;

	/**
	 * Both marker bitmaps are decoded once here and shared by every item that refresh builds.
	 */
	public CustomerOverlay(MyMapView mapview, Context context, Handler rHandler) {
		this.mHandler = rHandler;
		this.mMapView = mapview;
		mFarmersDrawable = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.farmers_loaction);
		mDealersDrawable = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.agency_location);
	}

	public void setCusrtomerPoint(List<CustomerBean> customerPoint) {
		this.mCustomerPoint = customerPoint;
		refresh();
	}

	/**
	 * Nothing happens until a customer list has been set.
	 */
	public void refresh() {
		if (mCustomerPoint == null) {
			return;
		}
		// Old markers are removed before new ones are added, so repeated refreshes do not stack
		// duplicates.
		if (itemList != null) {
			for (CustomerOverlayItem annotation : itemList) {
				mMapView.getMapRenderer().removeAnnotation(annotation);
			}
			itemList.clear();
		}
		// For the minimums, 0 also means "not yet set". The checks after each added marker rely on
		// this.
		int minLat = 0, minLon = 0, maxLat = 0, maxLon = 0;
		int len = mCustomerPoint.size();

		Vector2D pivot = new Vector2D(0.5f, 0.82f);
		Vector2D textvec = new Vector2D(0.5f, 1.2f);

		for (int i = 0; i < len; i++) {
			CustomerBean customer = mCustomerPoint.get(i);

			// A latitude of exactly 0 counts as no location. The marker is skipped.
			if (customer.getLatitude() == 0) {
				continue;
			}

			// Degrees are scaled by 100000 and truncated to int, with x as longitude and y as
			// latitude. For example, longitude 116.39712 becomes x 11639712.
			Point point = new Point((int) (customer.getLongitude() * 100000),
					(int) (customer.getLatitude() * 100000));
			CustomerOverlayItem item = null;

			// Dealers get the dealer icon and a red label, and farmers get the farmer icon and a
			// green label. Any other type leaves item null, and that customer is skipped below.
			if ("dis".equals(customer.getType())) {
				// i is the index in mCustomerPoint, not in itemList, so it stays tied to the input
				// entry even when earlier customers were skipped.
				item = new CustomerOverlayItem(2, point, i, pivot,
						mDealersDrawable);
				item.setIconText(customer.getName(), Color.RED, textvec);
				item.setTitle("经销商:" + customer.getName() + "  " + "资金:"
						+ customer.getAbility() + "  " + customer.getIsUnique());
				item.setSubtitle("养殖户:" + customer.getFamersNum() + "  "
						+ "母猪:" + customer.getSowNum() + "  " + "育肥猪:"
						+ customer.getPigNum());
			} else if ("cus".equals(customer.getType())) {
				// A level that matches none of the three codes leaves the status text empty.
				String cooperation = "";
				if (customer.getLevle().equals(
						"aah_workplan_createfarmer_customerstatus_cy")) {
					cooperation = "使用中";
				} else if (customer.getLevle()
						.equals("aah_workplan_createfarmer_customerstatus_qz")) {
					cooperation = "潜在";
				} else if (customer.getLevle()
						.equals("aah_workplan_createfarmer_customerstatus_ty")) {
					cooperation = "已停用";
				}
				item = new CustomerOverlayItem(2, point, i, pivot,
						mFarmersDrawable);
				item.setIconText(customer.getName(), Color.GREEN, textvec);
				item.setTitle("养殖户:" + customer.getName() + "  " + "客户状态:"
						+ cooperation);
				item.setSubtitle("母    猪:" + customer.getSowNum() + "  "
						+ "育肥猪:" + customer.getPigNum());
			}
			if (item == null) {
				continue;
			}
			item.setClickable(true);
			item.setSelected(true);
			item.setCustomer(customer);
			mMapView.getMapRenderer().addAnnotation(item);
			itemList.add(item);

			Point gp = item.getPosition();
			// Because 0 means unset, the first placed marker seeds both minimums. The maximums
			// start at 0 and grow through Math.max. For example, y values 3990000 and then 3120000
			// give minLat 3120000 and maxLat 3990000.
			if (minLat == 0) {
				minLat = gp.y;
			} else {
				minLat = Math.min(minLat, gp.y);
			}
			if (minLon == 0) {
				minLon = gp.x;
			} else {
				minLon = Math.min(minLon, gp.x);
			}

			maxLat = Math.max(maxLat, gp.y);
			maxLon = Math.max(maxLon, gp.x);

		}

		// Only placed markers are counted, so animateTo returns early when none were placed.
		animateTo(minLat, maxLat, minLon, maxLon, itemList.size());

		// The Handler is messaged after every refresh that had a list, even when no marker was
		// placed.
		mHandler.sendEmptyMessage(291);

	}

	/**
	 * top takes the larger latitude and bottom the smaller, so north is at the top of the rect
	 * passed to fitWorldArea.
	 */
	private void animateTo(int minLat, int maxLat, int minLon, int maxLon,
			int num) {
		if (num == 0) {
			return;
		}
		Rect rect = new Rect();
		rect.left = minLon;
		rect.right = maxLon;
		rect.top = maxLat;
		rect.bottom = minLat;

		mMapView.getMapRenderer().fitWorldArea(rect);
	}

	public void removePopView() {
	}

}
