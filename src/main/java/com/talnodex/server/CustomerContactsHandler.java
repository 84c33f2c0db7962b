/*
 * Reads and adds a customer's contacts in the local v30_md_contacts table and sends that
 * customer's contact list to the server. uploadCusContact first stores the new contact through
 * insertContacts to get its id. It then serialises every contact in the caller's list into one
 * JSON request, which is uploaded asynchronously as a multipart form field.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.CusContacts;
import com.talnodex.http.RequestParams;
import com.talnodex.uploader.UploadUtils;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerContactsHandler extends BaseHandler {

	public CustomerContactsHandler(Context context){
		super(context);
	}

	/**
	 * 根据客户的编码查找客户的联系人,返回CusContacts列表。
	 * @param code 客户编码
	 * @return 联系人列表
	 */
	public ArrayList<CusContacts> queryVisitInfoByCode(String code) {
		ArrayList<CusContacts> cusContacts = new ArrayList<CusContacts>();
		// Only rows with status "0" are returned, and each contact takes its code from the
		// argument rather than from the row.
		Cursor cursor = mDbOperator.query("v30_md_contacts", null, "code=? and status='0'",
				new String[]{code}, null, null, null);

		while (cursor.moveToNext()){
			CusContacts info = new CusContacts();
			info.setCode(code);
			info.setId(cursor.getString(cursor.getColumnIndex("id")));
			info.setContactsName(cursor.getString(cursor.getColumnIndex("contactsName")));
			info.setContactsTel(cursor.getString(cursor.getColumnIndex("contactsTel")));
			cusContacts.add(info);
		}
		if (cursor!=null){
			cursor.close();
		}
		return cusContacts;
	}

	/**
	 * The caller's list is modified: the new contact, with its generated id, is appended before
	 * the JSON is built, so the upload carries the whole list rather than the new entry alone. A
	 * JSONException is only printed, and the upload still goes out with whatever had been put.
	 */
	public void uploadCusContact(List<CusContacts> mCusContacts,CusContacts contacts){
		String id = insertContacts(contacts);
		contacts.setId(id);
		mCusContacts.add(contacts);
		JSONObject mJsonObject = new JSONObject();
		JSONObject mJsonData = new JSONObject();
		JSONArray contactsArr = new JSONArray();

		try {
			mJsonObject.put("type", "contactsUpload");
			mJsonData.put("deviceId", PersistentSharedConfig.getUserId(mContext));
			mJsonData.put("customerCode", contacts.getCode());

			for(CusContacts contact : mCusContacts){
				JSONObject conObj = new JSONObject();
				conObj.put("code", contact.getId());
				conObj.put("name", contact.getContactsName());
				conObj.put("phone_number1", contact.getContactsTel());
				contactsArr.put(conObj);
			}

			mJsonData.put("contactsStr", contactsArr);
			mJsonObject.put("data", mJsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = new RequestParams("uplinkStr", mJsonObject.toString());
		params.setUseMultipart(true);
		UploadUtils util = new UploadUtils(mContext);
		util.asyncUpload(Config.getUplinkUrl(), "29", params);
	}

	/**
	 * 将联系人信息插入到数据表中
	 * @param contacts 联系人
	 * @return 新联系人的id
	 */
	private String insertContacts(CusContacts contacts) {
		ContentValues cv = new ContentValues();
		// The id is the user id text followed by the current time in milliseconds, so two inserts
		// by one user within the same millisecond get the same id.
		String id = PersistentSharedConfig.getUserId(mContext)+(new Date().getTime());
		cv.put("id", id);
		cv.put("code", contacts.getCode());
		cv.put("contactsName", contacts.getContactsName());
		cv.put("contactsTel", contacts.getContactsTel());
		mDbOperator.insertSql("v30_md_contacts", null, cv);
		return id;
	}
}
