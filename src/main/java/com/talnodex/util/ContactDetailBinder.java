/*
 * Fills an inflated contact-detail view from a JSON string. bindView first looks up the name text
 * view and seven section containers, then fillDetails parses the JSON and, for each section key
 * present, adds one row per array item through addDetailRow. Each row inflates
 * contact_detail_phone and sets a label and a value; phone rows also wire SMS and call buttons to
 * the listener. The firstPhone field carries state from the phone loop into addDetailRow, so only
 * the first phone row hides its separator line. Address, website, birthday and social containers
 * are hidden when their key is missing or empty, while phone, mail and department containers keep
 * their visibility.
 */
package com.talnodex.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.sales.R;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.json.JsonObjectArray;

/**
 * 
 * ContactDetailBinder
 * 填充联系人详细信息（手机号码、电子邮箱、工作单位、地址、网址、生日、社交信息）
 */
public class ContactDetailBinder {
	private Context context;
	private LinearLayout phoneLayout, mailLayout, depLayout, addrLayout,
	websiteLayout, birthdayLayout, socialLayout;
	private TextView valueView;
	/**
	 * Written by fillDetails just before each phone row is added and read only by the phone case
	 * of addDetailRow.
	 */
	private boolean firstPhone = false;
	/**
	 * Held from construction until bindView parses it.
	 */
	private String contactJson;

	

	/**
	 * When null, phone rows hide both the SMS and call buttons.
	 */
	private ContactActionListener listener;

	public ContactDetailBinder(Context context, ContactActionListener listener,
			String contactJson) {
		super();
		this.context = context;
		this.contactJson = contactJson;
		this.listener = listener;
	}

	/**
	 * The view must contain all the looked-up ids; rows are appended with addView, so binding the
	 * same view twice duplicates every row.
	 */
	public View bindView(View view) {
		findViews(view);
		fillDetails(contactJson);
		return view;
	}

	private void findViews(View inflatedView) {
		// In the outer view this id holds the contact name; each row has its own label_val_tv,
		// which is looked up on the row instead.
		valueView = (TextView) inflatedView.findViewById(R.id.label_val_tv);
		phoneLayout = (LinearLayout) inflatedView.findViewById(R.id.ll_phone);
		mailLayout = (LinearLayout) inflatedView.findViewById(R.id.ll_mail);
		depLayout = (LinearLayout) inflatedView.findViewById(R.id.ll_dep);
		addrLayout = (LinearLayout) inflatedView.findViewById(R.id.ll_addr);
		websiteLayout = (LinearLayout) inflatedView
				.findViewById(R.id.ll_website);
		birthdayLayout = (LinearLayout) inflatedView
				.findViewById(R.id.ll_birthday);
		socialLayout = (LinearLayout) inflatedView.findViewById(R.id.ll_social);
	}

	private void fillDetails(String contactJson) {
		// One try covers all sections: a parse failure or an exception in a section is printed and
		// skips every later section, and rows already added stay.
		try {
			JsonObject2 json = new JsonObject2(contactJson);
			String str = json.getString("name");
			valueView.setText(str);

			if (json.has("phone")) {
				JsonObjectArray array = json.getArray("phone");
				for (int i = 0; i < array.size(); i++) {
					// For phones [a, b, c] firstPhone is true, false, false, so only a's row hides
					// first_line.
					if (i == 0) {
						firstPhone = true;
					} else {
						firstPhone = false;
					}
					addDetailRow(R.id.add_phone, array.getItem(i));
				}
			}

			if (json.has("mail")) {
				JsonObjectArray array = json.getArray("mail");
				for (int i = 0; i < array.size(); i++) {
					addDetailRow(R.id.add_mail, array.getItem(i));
				}
			}

			if (json.has("dep")) {
				JsonObjectArray array = json.getArray("dep");
				for (int i = 0; i < array.size(); i++) {
					addDetailRow(R.id.add_dep, array.getItem(i));
				}
			}

			if (json.has("addr")) {
				JsonObjectArray array = json.getArray("addr");
				// An empty array hides the container just as a missing key does; for example
				// "addr": [] gives GONE and adds no rows.
				if(array.size()>0){
					addrLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.size(); i++) {
						addDetailRow(R.id.add_addr, array.getItem(i));
					}
				}else{
					addrLayout.setVisibility(View.GONE);
				}

			}else{
				addrLayout.setVisibility(View.GONE);
			}

			if (json.has("website")) {
				JsonObjectArray array = json.getArray("website");
				if(array.size()>0){
					websiteLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.size(); i++) {
						addDetailRow(R.id.add_website, array.getItem(i));
					}
				}else{
					websiteLayout.setVisibility(View.GONE);
				}

			}else{
				websiteLayout.setVisibility(View.GONE);
			}

			if (json.has("birthday")) {
				JsonObjectArray array = json.getArray("birthday");
				if(array.size()>0){
					birthdayLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.size(); i++) {
						addDetailRow(R.id.add_birthday, array.getItem(i));
					}
				}else{
					birthdayLayout.setVisibility(View.GONE);
				}
			}else{
				birthdayLayout.setVisibility(View.GONE);
			}

			if (json.has("social")) {
				JsonObjectArray array = json.getArray("social");
				if(array.size()>0){
					socialLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.size(); i++) {
						addDetailRow(R.id.add_social, array.getItem(i));
					}
				}else{
					socialLayout.setVisibility(View.GONE);
				}
			}else{
				socialLayout.setVisibility(View.GONE);
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The add_* id only picks the section here. Each case has its own try, and the row is added
	 * before its values are read, so a bad item leaves an added row with its text unset while
	 * later items still get added.
	 */
	private void addDetailRow(int id, JsonObject2 json) {
		switch (id) {
		case R.id.add_phone:
			try {
				final LinearLayout layout = (LinearLayout) View.inflate(
						context, R.layout.contact_detail_phone, null);
				phoneLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);
				final TextView sms_tv = (TextView) layout
						.findViewById(R.id.msg_tv);
				final TextView call_tv = (TextView) layout
						.findViewById(R.id.phone_tv);
				// Made visible here, then kept or hidden by the listener check below.
				call_tv.setVisibility(View.VISIBLE);
				if(firstPhone){
					layout.findViewById(R.id.first_line).setVisibility(View.GONE);
				}

				// The first key of the item is the label and its value the text; for example
				// {"mobile": "x"} shows mobile / x.
				String key = json.keys().next();
				final String phone = json.getString(key);
				label_tv.setText(key);
				label_val_tv.setText(phone);

				// 设置监听
				if (listener != null) {
					// The listeners capture this row's phone, so each button reports its own
					// number.
					sms_tv.setVisibility(View.VISIBLE);
					sms_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onSms(phone);
						}
					});

					call_tv.setVisibility(View.VISIBLE);
					call_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onCall(phone);
						}
					});
				} else {
					sms_tv.setVisibility(View.GONE);
					call_tv.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.add_mail:
			try {
				LinearLayout layout = (LinearLayout) View.inflate(context,
						R.layout.contact_detail_phone, null);
				mailLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				String key = json.keys().next();
				String mail = json.getString(key);
				label_tv.setText(key);
				label_val_tv.setText(mail);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.add_dep:
			try {
				LinearLayout layout = (LinearLayout) View.inflate(context,
						R.layout.contact_detail_phone, null);
				depLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				// Department items use fixed keys: label for the label, and 部门 and 职位 joined by a
				// newline as the value.
				String label = json.getString("label");
				String department = json.getString("部门");
				String position = json.getString("职位");

				label_tv.setText(label);
				label_val_tv.setText(department +"\n"+position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
			
		case R.id.add_addr:
			try {
				LinearLayout layout = (LinearLayout) View.inflate(context,
						R.layout.contact_detail_phone, null);
				addrLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				// Address text is province, two spaces, city; then street 1, two spaces, street 2;
				// then postcode, on three lines.
				String label = json.getString("label");
				String province = json.getString("省");
				String city = json.getString("市");
				String streetName1 = json.getString("街道1");
				String streetName2 = json.getString("街道2");
				String postcode = json.getString("邮编");

				label_tv.setText(label);
				label_val_tv.setText(province +"  "+city+"\n"+
						streetName1+"  "+streetName2+"\n"+
						postcode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.add_website:
			try {
				LinearLayout layout = (LinearLayout) View.inflate(context,
						R.layout.contact_detail_phone, null);
				websiteLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				String key = json.keys().next();
				String website = json.getString(key);
				label_tv.setText(key);
				label_val_tv.setText(website);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.add_birthday:
			try {
				LinearLayout layout = (LinearLayout) View.inflate(context,
						R.layout.contact_detail_phone, null);
				birthdayLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				String key = json.keys().next();
				String birthday = json.getString(key);
				label_tv.setText(key);
				label_val_tv.setText(birthday);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.add_social:// 社交信息
			try {
				LinearLayout layout = (LinearLayout) View.inflate(
						context, R.layout.contact_detail_phone, null);
				socialLayout.addView(layout);
				TextView label_tv = (TextView) layout.findViewById(R.id.label_tv);
				TextView label_val_tv = (TextView) layout
						.findViewById(R.id.label_val_tv);

				// Like phone, mail, website and birthday, a social item's first key is its label.
				String key = json.keys().next();
				String social = json.getString(key);
				label_tv.setText(key);
				label_val_tv.setText(social);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each callback receives the phone string of the row whose button was tapped.
	 */
	public interface ContactActionListener {
		void onSms(String phone);

		void onCall(String phone);
	}
}
