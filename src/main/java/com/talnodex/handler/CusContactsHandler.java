/*
 * Reads, inserts and converts customer contacts in the v30_md_contacts table through the inherited
 * DbHelper. Queries return only rows with status '0' for one customer code, and saving generates a
 * new id and returns it. The two JSON methods map a contact to and from an object holding a name
 * and a phone array of single-key objects.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.CusContacts;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;

public class CusContactsHandler extends BaseHandler {

	public CusContactsHandler(Context context) {
		super(context);
	}

	public ArrayList<CusContacts> queryContacts(String customercode) {
		ArrayList<CusContacts> cusContacts = new ArrayList<CusContacts>();
		Cursor cursor = mDbOperator.query("v30_md_contacts", null, "code=? and status='0'",
				new String[] { customercode }, null, null, null);
		while (cursor.moveToNext()) {
			CusContacts cc = new CusContacts();
			// The code comes from the argument, which equals the row's code because of the query
			// filter.
			cc.setCode(customercode);
			cc.setId(cursor.getString(cursor.getColumnIndex("id")));
			cc.setContactsName(cursor.getString(cursor.getColumnIndex("contactsName")));
			cc.setContactsTel(cursor.getString(cursor.getColumnIndex("contactsTel")));
			cusContacts.add(cc);
		}
		cursor.close();
		return cusContacts;
	}

	public String saveContact(CusContacts cusContacts) {

		ContentValues values = new ContentValues();

		String id = DensityUtil.generateId(mContext);
		values.put("id", id);
		values.put("code", cusContacts.getCode());
		values.put("contactsName", cusContacts.getContactsName());
		values.put("contactsTel", cusContacts.getContactsTel());
		mDbOperator.insert("v30_md_contacts", null, values);
		return id;
	}

	public JsonObject2 toContactJson(CusContacts cusContacts) {

		JsonObject2 obj = new JsonObject2();
		try {
			obj.put("name", cusContacts.getContactsName());
			JsonArray array = new JsonArray();

			JsonObject2 sub = new JsonObject2();
			// The phone is written as the only entry of the array, under the key 移动电话.
			sub.put("移动电话", cusContacts.getContactsTel());
			array.add(sub);

			obj.put("phone", array);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return obj;
	}

	public CusContacts fromContactJson(String customerCode, JsonObject2 json) {
		CusContacts cusContacts = new CusContacts();
		try {
			// A fresh id is generated on every call; no id is read from the JSON.
			cusContacts.setId(DensityUtil.generateId(mContext));
			cusContacts.setCode(customerCode);
			cusContacts.setContactsName(json.getString("name"));

			String phone = "";
			JsonArray array = json.getJsonArray("phone");
			if (array != null && array.size() > 0) {
				JsonObject2 subJson = array.getJsonObject(0);
				// Only the first array element is read, under whatever its first key is:
				// {"phone":[{"移动电话":"123"}]} gives "123". A null or empty array gives "". An empty
				// object throws on next(), which is caught below, so the telephone stays unset.
				String key = subJson.keys().next();
				phone = subJson.getString(key);

			}

			cusContacts.setContactsTel(phone);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cusContacts;
	}

}
