/*
 * Decodes the farmer and agency marker bitmaps once, when the helper is built, and keeps the
 * customer list it is given. Setting customers stores the list and sends an empty message with
 * what 291 to the handler passed in, so the handler's owner acts on it.
 */
package com.talnodex.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.talnodex.sales.R;

import java.util.List;

/**
 * 管理客户在地图上的标识图标
 */
public class CustomerMarkerHelper {

	private Bitmap farmerBitmap;// 养殖户的标识图片
	private Bitmap agencyBitmap;// 经销商的标识图片
	private Handler handler;
	private List<CustomerInfo> customers;
	public CustomerMarkerHelper(Context context, Handler handler) {
		this.handler = handler;
		farmerBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.farmers_loaction);
		agencyBitmap = BitmapFactory
				.decodeResource(context.getResources(), R.drawable.agency_location);
	}

	public void setCustomers(List<CustomerInfo> customers) {
		this.customers = customers;
		this.drawMarkers();
	}

	public void drawMarkers() {
		// Nothing is drawn here; the message only tells the handler to act.
		handler.sendEmptyMessage(291);
	}
	
	public void recycle(){
		
	}
	
	
}
