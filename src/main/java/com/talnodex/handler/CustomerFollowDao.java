/*
 * Keeps a local record of which customers the current user follows and passes every follow or
 * unfollow on to the server. Followed customer codes are read from the v43_customer_follow table,
 * newest first, and then turned into full customer models through CustomerListManager. follow
 * inserts or updates a row keyed by customer_code, and unfollow deletes that row. Both write the
 * local table first and then hand the new state to OfflineUploader.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerModle;
import com.talnodex.http.ApiParams;
import com.talnodex.log.Logger;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerFollowDao extends BaseHandler {

	public CustomerFollowDao(Context context) {
		super(context);
	}

	/** 从本地数据库获取已关注的客户 */
	public List<CustomerModle> getFollowedCustomers() {
		// Starts as an empty list, so a null cursor gives an empty result rather than null.
		List<CustomerModle> customers = new ArrayList<CustomerModle>();
		String[] customerCodes = null;
		Cursor cursor = mDbOperator.query("v43_customer_follow",
				null, "is_follow='1'", null, null, null,
				"updateon desc");
		if (cursor != null) {
			// The array is sized from the row count, so index stays in bounds as the loop fills it
			// in updateon-descending order. An empty table gives a zero-length array that is still
			// passed on.
			customerCodes = new String[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				customerCodes[index] = cursor.getString(cursor
						.getColumnIndex("customer_code"));
				index++;
			}
			cursor.close();
		}
		// All codes are resolved in one batch lookup rather than one lookup per row.
		if (customerCodes != null) {
			CustomerListManager manager = new CustomerListManager(mContext);
			customers = manager.getCustomersByCodes(customerCodes);
		}
		return customers;
	}

	/**
	 * 关注
	 */
	public void follow(String customerCode) {
		ContentValues values = new ContentValues();
		values.put("is_follow", "1");
		// On an existing row the same values go to update, so both timestamps are overwritten with
		// the current time.
		values.put("createon", new Date().getTime());
		values.put("updateon", new Date().getTime());
		Cursor cursor = mDbOperator.query("v43_customer_follow",
				null, "customer_code=?",
				new String[] { customerCode }, null, null, null);
		// A matching row is updated in place. Otherwise a new row gets customer_code and an id
		// made of the device id followed by the current millisecond time.
		if (cursor != null && cursor.getCount() > 0) {
			mDbOperator.update("v43_customer_follow", values,
					"customer_code=?",
					new String[] { customerCode });
		} else {
			values.put("customer_code", customerCode);
			values.put("id",
					com.talnodex.util.UserSession.getDeviceId(mContext) + new Date().getTime());
			mDbOperator.insert("v43_customer_follow",
					null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		// Follow sends state "1"; unfollow sends "-1".
		uploadFollowState(customerCode, "1");
	}

	/**
	 * 取消关注
	 */
	public void unfollow(String customerCode) {
		Cursor cursor = mDbOperator.query("v43_customer_follow",
				null, "customer_code=?",
				new String[] { customerCode }, null, null, null);
		// The row is deleted rather than marked, so the is_follow='1' filter in
		// getFollowedCustomers cannot return an unfollowed customer.
		if (cursor != null && cursor.getCount() > 0) {
			mDbOperator.delete("v43_customer_follow",
					"customer_code=?",
					new String[] { customerCode });
		}
		if (cursor != null) {
			cursor.close();
		}
		// The upload is handed off even when no local row existed.
		uploadFollowState(customerCode, "-1");
	}

	/**
	 * 上传关注状态到服务器端
	 */
	private void uploadFollowState(String customerCode, String state) {
		ApiParams requestParams = new ApiParams();
		requestParams.put("deviceId", UserSession.getDeviceId(mContext));
		requestParams.put("customerCode", customerCode);
		requestParams.put("entCode", UserSession.getEntCode());
		requestParams.put("isFollow", state);
		Logger.debug("CustomerFollowServer", "updateFollow requestParams:"
				+ requestParams.toString());
		// The request carries deviceId, customerCode, entCode and isFollow, and is passed to
		// OfflineUploader under the "common" tag.
		OfflineUploader offlineUploader = new OfflineUploader(mContext);
		offlineUploader.upload(AppConfig.getFollowUrl(),
				"common", requestParams);
	}

}
