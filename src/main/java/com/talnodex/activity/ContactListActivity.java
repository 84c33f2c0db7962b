/*
 * Shows the contacts of one customer, given by the customerCode extra, as rows built from a JSON
 * array that CustomerService loads, and adds new ones. The top-right button opens a popup offering
 * card scan or manual entry, both capped at eight contacts; manual entry starts
 * ContactAddActivity, and its result comes back through onActivityResult to saveNewContact.
 * contactArray is the shared in-memory list: rows are drawn from it, its length becomes the new
 * contact's position, and after each addition the whole array is written back and, outside server
 * mode, uploaded.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.CusContacts;
import com.talnodex.handler.CusContactsHandler;
import com.talnodex.handler.CustomerService;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

public class ContactListActivity extends BaseActivity {
	private CusContactsHandler contactManager;
	private CustomerService contactDao;
	private final String TAG = "ContactListActivity";

	private LinearLayout contactContainer;
	private JsonArray contactArray;
	private String customerCode;
	/**
	 * Outer-activity reference used as the Intent and helper context inside the anonymous and
	 * inner listener classes.
	 */
	Activity activity = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public int getLayout() {
		return R.layout.contact_list;
	}

	@Override
	public void initView() {
		findViewById(R.id.top_left_imgBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("联系人");
		findViewById(R.id.top_right_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onAdd(arg0);
					}
				});
		contactContainer = (LinearLayout) this.findViewById(R.id.ll_phone);
	}

	/**
	 * Builds one row per stored contact and relies on contactContainer from initView, so the view
	 * setup must already have run. A failed load only prints the trace and may leave contactArray
	 * null, which the check below treats like an empty list.
	 */
	@Override
	public void initData() {

		customerCode = getIntent().getStringExtra("customerCode");
		contactDao = new CustomerService(context);
		contactManager = new CusContactsHandler(context);
		try {
			contactArray = contactDao.getContactsJson(customerCode);
			int size = contactArray.length();
			for (int i = 0; i < size; i++) {
				JsonObject2 contact = contactArray.getJsonObject(i);
				addContactItem(contact);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// With no contacts the trailing divider line is hidden.
		if (contactArray==null||contactArray.length() == 0) {

			this.findViewById(R.id.last_line).setVisibility(View.GONE);
		}

	}

	/**
	 * Inflates a contact_list_item row, shows the name and the first phone entry, and opens the
	 * detail screen on tap; null or empty objects add nothing. The phone text is the value under
	 * the first key of the first object in the phone array, so a phone array holding one object
	 * mobile=555 shows 555; with no phones the text stays blank because it was cleared first.
	 */
	private void addContactItem(JsonObject2 item) {
		try {
			if (null != item && item.length() != 0) {
				View view = View.inflate(context,
						R.layout.contact_list_item, null);
				contactContainer.addView(view);
				TextView tvName = (TextView) view.findViewById(R.id.item_name);
				TextView tvPhone = (TextView) view
						.findViewById(R.id.item_phone);
				tvName.setText(item.getString("name"));
				tvPhone.setText("");
				JsonArray phoneArray = item.getJsonArray("phone");
				if (phoneArray != null && phoneArray.length() > 0) {
					JsonObject2 o = phoneArray.getJsonObject(0);
					tvPhone.setText(o.getString((String) o.keys().next()));
				}
				view.setOnClickListener(new ContactItemClickListener(item
						.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Carries the contact's whole JSON text to ContactDetailActivity as the result extra.
	 */
	class ContactItemClickListener implements View.OnClickListener {
		String resultJson;

		public ContactItemClickListener(String value) {
			resultJson = value;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity,
					ContactDetailActivity.class);
			intent.putExtra("result", resultJson);
			startActivity(intent);
		}

	}

	/**
	 * Card-scan results go to CardScanHelper first, with the current contact count; when it
	 * reports them handled, nothing else runs. Result codes 200 and 201 for request 102 match what
	 * ContactMenuActivity sets for scan and manual entry, and result 300 for request 200 carries
	 * the contact from the add screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (CardScanHelper.handleActivityResult(activity, requestCode,
				resultCode, data, CardScanHelper.TYPE_CONTACT_ADD, contactArray.length()))
			return;
		if (requestCode == 102 && resultCode == 200) {
			CardScanHelper.startCardScan(activity);
		} else if (requestCode == 102 && resultCode == 201) {
			Intent intent = new Intent(activity,
					ContactAddActivity.class);
			intent.putExtra("pos", contactArray.length());
			startActivityForResult(intent, 200);
		} else if (requestCode == 200 && resultCode == 300) {
			if (data != null) {
				saveNewContact(data);
			}
		}
	}

	/**
	 * Order matters: the row is shown, the object is appended to contactArray, a CusContacts
	 * record is saved, then the full array is stored for the customer and, when not in server
	 * mode, uploaded with the new item. An exception at any step shows a save-failed toast, and
	 * steps already done are not undone.
	 */
	private void saveNewContact(Intent data) {

		int position = data.getIntExtra("pos", -1);
		String name = data.getStringExtra("name");
		String result = data.getStringExtra("result");
		if (result != null && !result.isEmpty()) {
			try {
				JsonObject2 item = new JsonObject2(result);

				addContactItem(item);
				contactArray.put(item);
				CusContacts contact = contactManager.fromContactJson(
						customerCode, item);
				contactManager.saveContact(contact);
				contactDao.updateContactJson(contactArray.toString(),
						customerCode);
				if (!AppConfig.isServerMode()) {
					contactDao.uploadContacts(customerCode,
							contactArray, item);

				}
			} catch (Exception e) {
				e.printStackTrace();
				DensityUtil.showToast(context, "联系人保存失败");
			}
		}
	}

	/**
	 * Focusable with a transparent background and outside touch enabled, the popup closes on a tap
	 * outside it; it is anchored below the tapped button.
	 */
	public void onAdd(View v) {
		View menuView = getLayoutInflater().inflate(
				R.layout.contact_menu, null);
		final PopupWindow pop = new PopupWindow(menuView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new ColorDrawable(0));
		pop.setOutsideTouchable(true);

		menuView.findViewById(R.id.scan_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Both choices refuse once eight contacts exist: with 7 the scan starts,
						// with 8 a toast appears instead. The popup closes either way.
						if (contactArray == null
								|| contactArray.length() < 8) {
							CardScanHelper.startCardScan(activity);
						} else {
							DensityUtil.showToast(context,
									"最多8个联系人哦～");

						}
						pop.dismiss();
					}
				});

		menuView.findViewById(R.id.handputin_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (contactArray == null
								|| contactArray.length() < 8) {
							Intent intent = new Intent(activity,
									ContactAddActivity.class);
							// pos is the index the new contact will take, for example 3 when three
							// contacts are listed.
							intent.putExtra("pos",
									contactArray.length());
							startActivityForResult(intent, 200);
						} else {
							DensityUtil.showToast(context,
									"最多8个联系人哦～");
						}
						pop.dismiss();
					}
				});

		pop.showAsDropDown(v);

	}

}
