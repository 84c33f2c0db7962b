/*
 * Loads and syncs one customer's data for the screens that use this handler: the customer's
 * location, IM message pages, filter items, detail info and contacts. Network work runs through
 * HttpClient callbacks, and the two sync methods start their own threads. Every result goes to
 * mHandlerListener.onResult2 as a Message, whose what field holds a numeric result code and whose
 * obj field holds the payload. Local copies live in CustomerService and in the v30_md_contacts
 * table. Call setCustomerCode first, because the message and sync paths read that field instead of
 * taking a parameter.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.talnodex.util.DeviceTools;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.dao.Module;
import com.talnodex.dao.Modules;
import com.talnodex.dao.Submodule;
import com.talnodex.log.Logger;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.userdefined.myachievement.AchievementHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.CustomerInfoUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.ModuleUtil;
import com.talnodex.util.json.JsonFormatException;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbFieldMapper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.dom4j.Element;

public class CustomerHandler extends BaseHandler {
	/**
	 * Customer whose messages, info and contacts are requested; it is read when each request is
	 * built and again inside each callback.
	 */
	private String customerCode;
	/**
	 * Local customer store; the sync paths write to it and report their results from it.
	 */
	private CustomerService cache;
	/**
	 * Stays null when the single-argument constructor is used; parseWorkInfos passes it to each
	 * IMWorkInfo and to PreferenceHelper.
	 */
	private FragmentActivity activity;

	public CustomerHandler(Context context, FragmentActivity activity) {
		this(context);
		this.activity = activity;
	}

	public CustomerHandler(Context context) {
		super(context);
		cache = new CustomerService(context);
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	/**
	 * Writes the location to the local record before uploading it, so the local copy changes even
	 * if the upload is still queued.
	 */
	public void saveLocation(String customerCode, String coordinate,
			String locDesc) {
		ContentValues values = new ContentValues();
		values.put("coordinate", coordinate);
		values.put("loc_desc", locDesc);
		// Marks the customer as located.
		values.put("is_label", "1");
		cache.updateCustomer(values, customerCode);
		AchievementHelper.updateAchievement(mContext);

		String deviceId = UserSession.getDeviceId(mContext);
		RequestParams params = new RequestParams();
		params.put("deviceId", deviceId);
		params.put("customerCode", customerCode);
		// The server wants the two parts swapped: "30.5,120.1" is sent as "120.1,30.5". Any input
		// without exactly one comma sends an empty location.
		String[] strs = coordinate.split(",");
		if (strs.length == 2) {
			params.put("location", strs[1] + "," + strs[0]);
		} else {
			params.put("location", "");
		}

		params.put("locDesc", locDesc);
		// Hands the request to OfflineUploader under the "common" category rather than posting it
		// straight away.
		OfflineUploader client = new OfflineUploader(mContext);
		String url = AppConfig.getLocationUrl();
		client.upload(url, "common", params);
	}

	/**
	 * Requests one page of messages around the createon cursor; handStyle "2" is the older-page
	 * direction, and MessageCallback(true) tags the result to match.
	 */
	public void loadOlderMessages(long createon, String moduleId) {
		if (DeviceTools.isNetworkAvailable(mContext)) {
			JsonObject2 userImReqStr = new JsonObject2();
			try {
				userImReqStr.put("createon", createon);
				userImReqStr.put("loginId", UserSession.getLoginId());
				// Page size is fixed at 10 records.
				userImReqStr.put("pageSize", String.valueOf(10));
				userImReqStr.put("moduleId", moduleId);
				userImReqStr.put("handStyle", "2");
				userImReqStr.put("entCode", UserSession.getEntCode());
				userImReqStr.put("customerCode", customerCode);
				userImReqStr.put("isMemo", "0");
			} catch (JsonFormatException e) {
				e.printStackTrace();
			}

			Logger.info("CustomerdetailHandler", "syncCustomerMsg request: "
					+ userImReqStr.toString());
			RequestParams params = new RequestParams();
			params.put("userImReqStr", userImReqStr.toString());

			HttpClient client = SOSApplication.getAppDataHolder();
			String url = AppConfig.getImMessageUrl();
			client.post(mContext, url, params, new MessageCallback(true));

		} else {
			// Without a network, the listener gets only a result code with no payload.
			Message msg = new Message();
			msg.what = 6291474;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

	}

	/**
	 * Same request as loadOlderMessages, but with handStyle "1", and a null moduleId is sent as an
	 * empty string.
	 */
	public void loadNewerMessages(long createon, String moduleId) {
		if (DeviceTools.isNetworkAvailable(mContext)) {
			JsonObject2 userImReqStr = new JsonObject2();
			try {
				userImReqStr.put("createon", createon);
				userImReqStr.put("loginId", UserSession.getLoginId());
				userImReqStr.put("pageSize", String.valueOf(10));
				userImReqStr.put("moduleId", moduleId == null ? "" : moduleId);
				userImReqStr.put("handStyle", "1");
				userImReqStr.put("entCode", UserSession.getEntCode());
				userImReqStr.put("customerCode", customerCode);
				userImReqStr.put("isMemo", "0");
			} catch (JsonFormatException e) {
				e.printStackTrace();
			}

			Logger.info("CustomerdetailHandler", "syncCustomerMsg request: "
					+ userImReqStr.toString());
			RequestParams params = new RequestParams();
			params.put("userImReqStr", userImReqStr.toString());

			HttpClient client = SOSApplication.getAppDataHolder();
			String url = AppConfig.getImMessageUrl();
			client.post(mContext, url, params, new MessageCallback(false));

		} else {
			Message msg = new Message();
			msg.what = 6291474;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

	}

	/**
	 * Turns an IM page response into one message. isOlder picks which success code is used.
	 */
	class MessageCallback extends TalnodexHttpResponseHandler {

		private boolean isOlder = false;

		public MessageCallback(boolean isOlder) {
			super();
			this.isOlder = isOlder;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			// Failures carry no payload, so receivers must not expect a list in obj.
			Message msg = new Message();
			msg.what = 6291472;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseBody) {

			System.out.println("responseString = " + responseBody);

			Message msg = new Message();
			// The failure code is the default. It is replaced only when imResult is "0", so an
			// empty body, another imResult or a parse error all report failure.
			msg.what = 6291472;

			if (!responseBody.isEmpty()) {
				try {
					JsonObject2 jobj = new JsonObject2(responseBody);
					if (jobj.has("imResult")) {
						String result = jobj.getString("imResult");
						if (result.equals("0")) {
							String records = jobj.get("imData").toString();
							// obj may be null, or a list shorter than the records sent (see
							// parseWorkInfos).
							msg.obj = parseWorkInfos(records);
							if (isOlder) {
								msg.what = 6291477;
							} else {
								msg.what = 6291473;
							}

						}
					}
				} catch (JsonFormatException e) {
					e.printStackTrace();
					msg.what = 6291472;
				}
			}

			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}
	}

	/**
	 * Builds one IMWorkInfo for each element of the JSON array text.
	 */
	private List<IMWorkInfo> parseWorkInfos(String records) {
		List<IMWorkInfo> rtn = null;
		// An empty string returns null, not an empty list.
		if ("".equals(records)) {
			return rtn;
		} else {
			rtn = new ArrayList<IMWorkInfo>();
			try {
				JsonArray recordsArray = new JsonArray(records);
				for (int i = 0; i < recordsArray.length(); i++) {
					IMWorkInfo workInfo = new IMWorkInfo(activity);
					workInfo.analyticalMessageInfo(recordsArray.getJsonObject(i));
					rtn.add(workInfo);

					// Any record for which isExist() is true sets the shared preference flag; the
					// flag is never cleared here.
					if (workInfo.isExist()) {
						PreferenceHelper.getInstance(activity).putBoolean(
								"share_workcircle_localmore",
								true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return rtn;
		}
	}

	public class FilterItem {
		private String id;
		private String text;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}

	/**
	 * Builds the module filter list. It starts with a catch-all item whose id is empty, then adds
	 * at most one item for each Modules entry.
	 */
	public List<FilterItem> getFilterItems() {
		List<FilterItem> list = new ArrayList<CustomerHandler.FilterItem>();

		FilterItem item = new FilterItem();
		item.setId("");
		item.setText("\u5168\u90e8\u6570\u636e");
		list.add(item);

		List<Modules> modScopes = ModuleUtil.getModules();
		for (Modules modules : modScopes) {
			FilterItem moduleItem = new FilterItem();

			// Module "29" is always included, whatever its type.
			if (modules.getId().equals("29")) {
				moduleItem.setId(modules.getId());
				moduleItem.setText(modules.getText());
				list.add(moduleItem);
				continue;
			}

			// Of the system modules, only "54" is offered; all others are skipped.
			if (modules.getType().equals("sys_module")) {
				if (modules.getId().equals("54")) {
					moduleItem.setId(modules.getId());
					moduleItem.setText(modules.getText());
					list.add(moduleItem);
				}

				continue;
			}
			// Other modules qualify if any cus_module child, or any cus_module submodule of a
			// child, has a definition whose XML mentions v30_md_customer.name. The item uses the
			// parent's id but the child module's text.
			if (modules.getModuleList() != null) {
				for (Module module : modules.getModuleList()) {
					if (module.getType().equals("cus_module")) {
						if (module.getSubModuleList() == null) {
							Element line = ModuleUtil.getElement(modules.getId(),
									module.getId());
							if (line != null
									&& line.asXML().contains(
											"v30_md_customer.name")) {
								// A child whose element id is "44" does not qualify, and the
								// search moves on to the next child.
								if (!line.attributeValue("id").equals("44")) {
									moduleItem.setId(modules.getId());
									moduleItem.setText(module.getText());
									list.add(moduleItem);
									// Stops at the first matching child, so each Modules entry
									// adds one item at most.
									break;
								}
							}
						} else {
							boolean isBreak = false;
							for (com.talnodex.dao.Submodule submodule : module
									.getSubModuleList()) {
								if ("cus_module".equals(submodule.getType())) {
									Element line = ModuleUtil
											.getElement(modules.getId(), module.getId(),
													submodule.getId());
									if (line != null
											&& line.asXML().contains(
													"v30_md_customer.name")) {
										moduleItem.setId(modules.getId());
										moduleItem.setText(module.getText());
										list.add(moduleItem);
										isBreak = true;
										break;
									}
								}
							}
							// a matching submodule ends the search within these modules
							if (isBreak) {
								break;
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * On a background thread, posts the request and then reports the cached info at once. The
	 * callback later reports again with the same code, so the listener gets two messages.
	 */
	public void syncCustomerInfo() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpClient client = SOSApplication.getAppDataHolder();
				String url = AppConfig.getCustomerInfoUrl();
				RequestParams params = new RequestParams();
				String deviceId = UserSession.getDeviceId(mContext);
				params.put("deviceId", deviceId);
				params.put("customerCode", customerCode);
				client.post(mContext, url, params, new InfoSyncCallback());

				// Read right after the post is queued, so this is normally the cached info from
				// before this sync.
				String info = cache.getCustomerInfo(customerCode);
				Message msg = new Message();
				msg.what = 6291476;
				msg.obj = info;
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(msg);
				}
			}

		};

		thread.start();
	}

	/**
	 * Reports the stored info on both outcomes; only success refreshes the store first.
	 */
	class InfoSyncCallback extends TalnodexHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			Message msg = new Message();
			msg.obj = cache.getCustomerInfo(customerCode);
			msg.what = 6291476;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseBody) {
			saveInfo(responseBody);
			Message msg = new Message();
			msg.obj = cache.getCustomerInfo(customerCode);
			msg.what = 6291476;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

		/**
		 * Stores the raw response together with a description derived from it by CustomerInfoUtil.
		 */
		private void saveInfo(String info) {
			ContentValues values = new ContentValues();
			String description = CustomerInfoUtil.toDescription(info);
			values.put("info", info);
			values.put("description", description);
			cache.updateCustomer(values, customerCode);
		}
	}

	/**
	 * Same two-message pattern as syncCustomerInfo: cached contacts JSON is reported at once, then
	 * again from the callback.
	 */
	public void syncContacts() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpClient client = SOSApplication.getAppDataHolder();
				String url = AppConfig.getDownlinkUrl();
				JsonObject2 json = new JsonObject2();
				try {
					json.put("type", "v40SyncCuscontacts");

					String deviceId = UserSession.getDeviceId(mContext);
					json.put("deviceId", deviceId);
					// An empty lastUpdateTime asks for the full contact list, which matches the
					// delete-then-insert in the callback.
					json.put("lastUpdateTime", "");
					json.put("customerCode", customerCode);
					json.put("isNewContactType", "1");
				} catch (JsonFormatException e) {
					e.printStackTrace();
				}

				RequestParams params = new RequestParams();
				params.put("downlinkReqStr", json.toString());
				client.post(mContext, url, params, new ContactsSyncCallback());

				Message msg = new Message();
				msg.obj = cache.getContactsJson(customerCode);
				msg.what = 6291479;
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(msg);
				}
			}

		};

		thread.start();
	}

	class ContactsSyncCallback extends TalnodexHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			Message msg = new Message();
			msg.obj = cache.getContactsJson(customerCode);
			msg.what = 6291479;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseBody) {
			try {
				// A parse error is only logged; the listener still gets the cached contacts.
				JsonObject2 result = new JsonObject2(responseBody);
				if (result.has("result")) {
					String rtn = result.get("result").toString();
					if (rtn.equals("0")) {
						JsonArray datas = result.getJsonArray("data");
						String where = "code=?";
						// Deletes all of this customer's rows before checking the data, so a
						// success with an empty array clears the contacts.
						mDbOperator.delete("v30_md_contacts", where,
								new String[] { customerCode });
						if (datas.length() > 0) {
							ContentValues[] valuess = new ContentValues[datas
									.length()];
							for (int i = 0; i < datas.length(); i++) {
								JsonObject2 json = datas.getJsonObject(i);
								valuess[i] = toContentValues(json);
							}
							insertContacts(valuess);
						}

						// The raw contact JSON is stored separately from the table rows; it is
						// what every message of this flow carries.
						JsonArray contactJsons = result.getJsonArray("contactJsonContent");
						cache.updateContactJson(contactJsons.toString(),
								customerCode);
					}
				}
			} catch (JsonFormatException e) {
				e.printStackTrace();
			}

			Message msg = new Message();
			msg.obj = cache.getContactsJson(customerCode);
			msg.what = 6291479;
			if (mHandlerListener != null) {
				mHandlerListener.onResult2(msg);
			}
		}

		private void insertContacts(ContentValues[] valuess) {
			for (ContentValues values : valuess) {
				// Each row gets a newly generated id instead of any id from the server.
				String id = DensityUtil.generateId(mContext);
				values.put("id", id);
				mDbOperator.insert("v30_md_contacts", null, values);
			}
		}

		/**
		 * Keeps only the JSON keys that DbFieldMapper maps to v30_md_contacts columns, and stores
		 * every value as its string form.
		 */
		private ContentValues toContentValues(JsonObject2 json) {
			ContentValues values = new ContentValues();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					String field = DbFieldMapper.getInstance().getDbField(
							"v30_md_contacts", key);
					// Unmapped keys are dropped without notice.
					if (field != null) {
						values.put(field, json.get(key).toString());
					}
				} catch (JsonFormatException e) {
					e.printStackTrace();
				}
			}

			return values;
		}
	}
}
