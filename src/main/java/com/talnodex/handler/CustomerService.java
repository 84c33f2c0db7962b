/*
 * Serves customer list, detail and contact data from the local database and sends contact changes
 * to the server. Paging and code lookups go through CustomerListManager; clearCache calls its
 * resetPageNo and refreshCustomers its nextPage. Contacts come from the JSON stored on the
 * customer row or, when none is stored, from CusContactsHandler. uploadContacts hands a
 * contactsUpload request to OfflineUploader and, once the uploader reports the request saved, adds
 * an operator record through operatorHandler.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.CusContacts;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.dynamic.DynamicType;
import com.talnodex.http.ApiParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 客户列表业务类
 */
public class CustomerService extends BaseHandler {
	private CusContactsHandler contactDao = null;
	private CustomerListManager customerDao = null;

	public CustomerService(Context context) {
		super(context);

		contactDao = new CusContactsHandler(context);
		customerDao = new CustomerListManager(context);
	}

	/**
	 * 清除所有分页缓存
	 */
	public void clearCache() {
		customerDao.resetPageNo();
	}

	// 取客户详情
	public String getCustomerInfo(String code) {

		// Returns the raw info column of the first matching row, or the empty string when no
		// customer has that code.
		Cursor cursor = mDbOperator.query("v30_md_customer",
				null, "code=?", new String[] { code }, null,
				null, null);
		String json = "";

		if (cursor.moveToFirst()) {
			json = cursor.getString(cursor.getColumnIndex("info"));
		}

		if (cursor != null) {
			cursor.close();
		}

		return json;
	}

	public CustomerModle getCustomer(String code) {
		return customerDao.getCustomerByCode(code);
	}

	/**
	 * Loads on a new thread and passes the list, which may be null, to onResult2 from that thread.
	 */
	public void loadCustomersAsync(final List<String> code) {
		new Thread() {
			public void run() {
				List<CustomerModle> customers = queryCustomers(code);
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(customers);
				}
			}
		}.start();
	}

	public List<CustomerModle> queryCustomers(List<String> codes) {

		// A null code list returns null, not an empty list.
		if (codes == null) {
			return null;
		}

		String[] strs = new String[codes.size()];
		for (int i = 0; i < codes.size(); i++) {
			strs[i] = codes.get(i);
		}

		return customerDao.getCustomersByCodes(strs);
	}

	public List<CustomerModle> listCustomers(int bounds) {
		return customerDao.queryCustomers(null, bounds, false);
	}

	public List<CustomerModle> refreshCustomers(int bounds) {

		// Calls nextPage before querying with the same arguments listCustomers uses.
		customerDao.nextPage();

		return customerDao.queryCustomers(null, bounds, false);
	}

	public List<CustomerModle> searchCustomers(String keyword, String[] keys,
			String typeKey) {
		return customerDao.queryWithWhere(keyword, keys, typeKey);
	}

	/**
	 * 更新客户信息
	 */
	public void updateCustomer(ContentValues cv, String customerCode) {
		// Every update made here, including those from updateContactJson, also calls
		// IntegralHelper.recordAchievement with 10 and the VISITING_CUSTOMER code and label when
		// integral is enabled.
		mDbOperator.update("v30_md_customer", cv,
				"code=?", new String[] { customerCode });

		if (AppConfig.isIntegralEnabled()) {
			IntegralHelper.recordAchievement(
					mContext,
					10,
					DynamicType.VISITING_CUSTOMER.getCode(),
					DynamicType.VISITING_CUSTOMER.getLabel());
		}

	}

	public void updateContactJson(String json, String customerCode) {

		ContentValues cv = new ContentValues();
		cv.put("contact_json_content", json);

		updateCustomer(cv, customerCode);
	}

	// 获取联系人的json数组
	public JsonArray getContactsJson(String customerCode) {

		Cursor cursor = null;
		JsonArray jarray = new JsonArray();
		try {

			// Only customers with status "0" are read, and the last matching row supplies the
			// JSON.
			cursor = mDbOperator.query("v30_md_customer",
					null,
					"code=? and status='0'", new String[] { customerCode }, null,
					null, null);

			if (cursor != null) {
				if (cursor.moveToLast()) {
					String json = cursor.getString(cursor.getColumnIndex("contact_json_content"));
					// A stored string of two characters or fewer, such as "[]", is treated as
					// having no saved contacts.
					if (json != null && json.length() > 2) {
						jarray = new JsonArray(json);
					}
				}

			}

			// Falls back to the contact table when no JSON is saved or the saved array is empty.
			// Only contacts with both a non-empty name and a non-empty phone number are included.
			if (jarray.length() == 0) {

				// 没有保存的json时从联系人表中读取
				ArrayList<CusContacts> contacts = contactDao.queryContacts(customerCode);

				for (int i = 0; i < contacts.size(); i++) {
					CusContacts contact = contacts.get(i);
					if (contact.getContactsName() != null && !contact.getContactsName().isEmpty()
							&& contact.getContactsTel() != null && !contact.getContactsTel().isEmpty()) {
						jarray.put(contactDao.toContactJson(contact));
					}
				}
			}

		} catch (Exception e) {
			// Any failure, including unparsable JSON, is logged, and whatever array was built so
			// far is returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return jarray;
	}

	public void uploadContacts(final String customerCode,
			final JsonArray contactJsonArray, final JsonObject2 requestJson) {

		final JsonObject2 jsonObject = new JsonObject2();
		JsonObject2 dataObject = new JsonObject2();

		// Never filled, so contactsStr is sent as an empty array while the contacts travel in
		// contactJsonArrayStr.
		JsonArray jsonArray = new JsonArray();

		try {
			jsonObject.put("type", "contactsUpload");
			dataObject.put("deviceId", UserSession.getDeviceId(mContext));
			dataObject.put("customerCode", customerCode);
			dataObject.put("contactsStr", jsonArray);
			dataObject.put("contactJsonArrayStr", contactJsonArray);

			jsonObject.put("data", dataObject);
		} catch (JsonException e) {
			e.printStackTrace();
		}

		// The whole request is serialised into a single uplinkStr parameter and sent in uplink
		// mode under tag "29".
		ApiParams params = new ApiParams("uplinkStr",
				jsonObject.toString());

		params.setUplinkMode(true);

		OfflineUploader offlineUploader = new OfflineUploader(mContext);
		offlineUploader.setUploadListener(new OfflineUploader.UploadListener() {

			@Override
			public void onRequestSaved(int result, String tag,
					String json) {
				// The record stores requestJson, not the uploaded payload, and the uploader's
				// result value becomes the record id.
				saveContactRecord(result, requestJson.toString(), customerCode);
			}
		});
		offlineUploader.upload(AppConfig.getUploadUrl("contactsUpload"),
				"29", params);

	}

	// 保存增加联系人请求数据
	private void saveContactRecord(long requestId, String requestData,
			String customerCode) {

		// Builds a type "2" contacts record with status "-1", the current time, and content made
		// of the customer name followed by the text for adding a contact. A missing customer or
		// name gives an empty name.
		MyOperatorRecord operate = new MyOperatorRecord();

		CustomerModle customer = getCustomer(customerCode);
		String customerName = "";
		if (customer != null) {
			customerName = customer.getName();
		}
		if (customerName == null)
			customerName = "";
		String content = customerName + "增加联系人";
		operate.setContent(content);
		operate.setRequestData(requestData);
		operate.setCreatetime(new Date().getTime() + "");
		operate.setStatus("-1");
		operate.setFunctionType("contacts");

		operate.setRecordsId(String.valueOf(requestId));
		operate.setType("2");

		operatorHandler.addRecord(operate);
	}
}
