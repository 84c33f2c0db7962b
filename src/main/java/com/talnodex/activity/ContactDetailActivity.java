/*
 * Shows one contact's details from a JSON string passed in the intent extra "result". initData
 * reads the string, and fillContact parses it and calls addFieldRow once for the name and once per
 * entry of each list field (phone, mail, dep, addr, website, birthday, social). addFieldRow
 * inflates a label/value row for each entry and appends it to a section layout found in initView;
 * phone rows also get call and, for mobile numbers, SMS actions. The addr, website, birthday and
 * social sections are hidden when their list is absent or empty, while the phone, mail and dep
 * sections keep their layout visibility.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonObject2;

/* 联系人详情界面*/

public class ContactDetailActivity extends BaseActivity {

	private String tag = "ContactDetailActivity";
	private LinearLayout phoneLayout;

	private LinearLayout nameLayout;
	private LinearLayout mailLayout;
	private LinearLayout depLayout;
	private LinearLayout addrLayout;
	private LinearLayout websiteLayout;
	private LinearLayout birthdayLayout;
	private LinearLayout socialLayout;

	private String resultJson;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// fillContact writes into the section layouts that initView looks up, so those fields must
		// already be set when this runs.
		initData();

	}
	
	@Override
	public int getLayout() {
		return R.layout.contact_detail2;
	}

	@Override
	public void initView() {
		findViewById(R.id.tv_top_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				finish();
			}
		});
		topTitle = (android.widget.TextView) findViewById(R.id.tv_top_name);
		topTitle.setText("联系人");
		
		nameLayout = (LinearLayout) findViewById(R.id.ll_name);
		phoneLayout = (LinearLayout) findViewById(R.id.ll_phone);
		mailLayout = (LinearLayout) findViewById(R.id.ll_mail);
		depLayout = (LinearLayout) findViewById(R.id.ll_dep);
		addrLayout = (LinearLayout) findViewById(R.id.ll_addr);
		websiteLayout = (LinearLayout) findViewById(R.id.ll_website);
		birthdayLayout = (LinearLayout) findViewById(R.id.ll_birthday);
		socialLayout = (LinearLayout) findViewById(R.id.ll_social);
	}

	@Override
	public void initData() {
		final Intent intent = getIntent();
		resultJson = intent.getStringExtra("result");

		fillContact(resultJson);
	}

	/** 联系人信息是json格式，这里解析并填充相应的字段*/
	void fillContact(String result){
		// Any exception, such as malformed JSON or a field of the wrong type, is printed and ends
		// parsing, so sections after the failing one get no rows.
		try {
			JsonObject2 json = new JsonObject2(result);
			String name = json.getString("name");
			// The name row is added only for a non-empty name, and it is built from the top-level
			// object rather than from a list entry.
			if(name != null && !name.isEmpty()){
				addFieldRow(R.id.ll_name, json);
			}
			if(json.has("phone")){
				JsonArray array = json.getJsonArray("phone");
				for (int i = 0; i < array.length(); i++) {
					JsonObject2 subJson = array.getJsonObject(i);
					addFieldRow(R.id.add_phone, subJson);
				}
			}

			if(json.has("mail")){
				JsonArray array = json.getJsonArray("mail");
				for (int i = 0; i < array.length(); i++) {
					JsonObject2 subJson = array.getJsonObject(i);
					addFieldRow(R.id.add_mail, subJson);
				}
			}

			if(json.has("dep")){
				JsonArray array = json.getJsonArray("dep");
				for (int i = 0; i < array.length(); i++) {
					JsonObject2 subJson = array.getJsonObject(i);
					addFieldRow(R.id.add_dep, subJson);
				}
			}

			if(json.has("addr")){
				JsonArray array = json.getJsonArray("addr");
				// An empty array is treated like a missing key: the section is hidden rather than
				// shown with no rows.
				if(array.length() > 0){
					addrLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) {
						JsonObject2 subJson = array.getJsonObject(i);
						addFieldRow(R.id.add_addr, subJson);
					}
				}else{
					addrLayout.setVisibility(View.GONE);
				}
			}else{
				addrLayout.setVisibility(View.GONE);
			}

			if(json.has("website")){
				JsonArray array = json.getJsonArray("website");
				if(array.length() > 0){
					websiteLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) {
						JsonObject2 subJson = array.getJsonObject(i);
						addFieldRow(R.id.add_website, subJson);
					}
				}else{
					websiteLayout.setVisibility(View.GONE);
				}
			}else{
				websiteLayout.setVisibility(View.GONE);
			}

			if(json.has("birthday")){
				JsonArray array = json.getJsonArray("birthday");
				if(array.length() > 0){
					birthdayLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) {
						JsonObject2 subJson = array.getJsonObject(i);
						addFieldRow(R.id.add_birthday, subJson);
					}
				}else{
					birthdayLayout.setVisibility(View.GONE);
				}
			}else{
				birthdayLayout.setVisibility(View.GONE);
			}

			if(json.has("social")){
				JsonArray array = json.getJsonArray("social");
				if(array.length() > 0){
					socialLayout.setVisibility(View.VISIBLE);
					for (int i = 0; i < array.length(); i++) {
						JsonObject2 subJson = array.getJsonObject(i);
						addFieldRow(R.id.add_social, subJson);
					}
				}else{
					socialLayout.setVisibility(View.GONE);
				}
			}else{
				socialLayout.setVisibility(View.GONE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one row from the contact_detail_phone layout for the section chosen by id and fills
	 * it from subJson. Errors are printed and swallowed per row, so one bad entry does not stop
	 * the loop in fillContact from adding the rest.
	 */
	private void addFieldRow(int id, JsonObject2 subJson) {
		try {
			switch(id){
				// The name row goes into phoneLayout, ahead of any phone rows because fillContact
				// adds it first, and its top divider is hidden.
				case R.id.ll_name:
					LinearLayout ll_item1 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					phoneLayout.addView(ll_item1);

					TextView label_tv = (TextView) ll_item1.findViewById(R.id.label_tv);
					TextView values_tv = (TextView) ll_item1.findViewById(R.id.label_val_tv);

					View firstLine = ll_item1.findViewById(R.id.first_line);
					firstLine.setVisibility(View.GONE);

					String val = subJson.getString("name");
					label_tv.setText("姓名");
					values_tv.setText(val);
					break;
				case R.id.add_phone:
					LinearLayout ll_item = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					phoneLayout.addView(ll_item);

					TextView label_tv1 = (TextView) ll_item.findViewById(R.id.label_tv);
					TextView values_tv1 = (TextView) ll_item.findViewById(R.id.label_val_tv);
					TextView msg_phone_tv = (TextView) ll_item.findViewById(R.id.msg_tv);
					TextView call_phone_tv = (TextView) ll_item.findViewById(R.id.phone_tv);
					call_phone_tv.setVisibility(View.VISIBLE);

					if(hideFirstLine){
						ll_item.findViewById(R.id.first_line).setVisibility(View.GONE);
					}

					// Each phone entry holds one pair whose key is the label and whose value is
					// the number; only the first key is read, so for {"work":"123"} the row shows
					// work and 123.
					String key = (String) subJson.keys().next();
					// number is final so the click listeners below can capture it.
					final String number = subJson.getString(key);
					label_tv1.setText(key);
					values_tv1.setText(number);
					// Only numbers that DensityUtil.isMobileNumber accepts get an SMS action; for
					// other numbers the action is set to INVISIBLE, which keeps its space in the
					// row.
					if(DensityUtil.isMobileNumber(number)){
						msg_phone_tv.setVisibility(View.VISIBLE);
						msg_phone_tv.setOnClickListener(new View.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
							    VdsAgent.onClick(this, v);
								Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
								startActivity(sendIntent);
							}
						});
					}else{
						msg_phone_tv.setVisibility(View.INVISIBLE);
					}

					// The call action is shown on every phone row whatever the number type, and it
					// only opens the dialer with the number filled in.
					call_phone_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
						    VdsAgent.onClick(this, v);
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
						}
					});
					break;
				case R.id.add_mail:
					LinearLayout ll_item2 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					mailLayout.addView(ll_item2);

					TextView label_tv2 = (TextView) ll_item2.findViewById(R.id.label_tv);
					TextView values_tv2 = (TextView) ll_item2.findViewById(R.id.label_val_tv);

					// Like phone rows, mail, website, birthday and social entries use their first
					// key as the label and that key's value as the text.
					String label2 = (String) subJson.keys().next();
					String value2 = subJson.getString(label2);
					label_tv2.setText(label2);
					values_tv2.setText(value2);
					break;
				case R.id.add_dep:
					LinearLayout ll_item3 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					depLayout.addView(ll_item3);

					TextView label_tv3 = (TextView) ll_item3.findViewById(R.id.label_tv);
					TextView values_tv3 = (TextView) ll_item3.findViewById(R.id.label_val_tv);

					// Department entries use fixed keys instead (label, 部门 and 职位), and the
					// department and position are shown on two lines.
					String label = subJson.getString("label");
					String depName = subJson.getString("部门");
					String postion = subJson.getString("职位");
					label_tv3.setText(label);
					values_tv3.setText(depName + "\n" + postion);
					break;
				case R.id.add_addr:
					LinearLayout ll_item4 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					addrLayout.addView(ll_item4);

					TextView label_tv4 = (TextView) ll_item4.findViewById(R.id.label_tv);
					TextView values_tv4 = (TextView) ll_item4.findViewById(R.id.label_val_tv);

					// Address entries also use fixed keys; for province A, city B, streets C and D
					// and 邮编 E, the text reads "A  B", "C  D" and "E" on three lines.
					String label4 = subJson.getString("label");
					String province = subJson.getString("省");
					String city = subJson.getString("市");
					String t1 = subJson.getString("街道1");
					String t2 = subJson.getString("街道2");
					String anPhone = subJson.getString("邮编");
					label_tv4.setText(label4);
					values_tv4.setText(province + "  " + city + "\n" + t1 + "  " + t2 + "\n" + anPhone);
					break;
				case R.id.add_website:
					LinearLayout ll_item6 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					websiteLayout.addView(ll_item6);

					TextView label_tv6 = (TextView) ll_item6.findViewById(R.id.label_tv);
					TextView values_tv6 = (TextView) ll_item6.findViewById(R.id.label_val_tv);

					String label6 = (String) subJson.keys().next();
					String value6 = subJson.getString(label6);
					label_tv6.setText(label6);
					values_tv6.setText(value6);
					break;
				case R.id.add_birthday:
					LinearLayout ll_item8 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					birthdayLayout.addView(ll_item8);

					TextView label_tv8 = (TextView) ll_item8.findViewById(R.id.label_tv);
					TextView values_tv8 = (TextView) ll_item8.findViewById(R.id.label_val_tv);

					String label8 = (String) subJson.keys().next();
					String value8 = subJson.getString(label8);
					label_tv8.setText(label8);
					values_tv8.setText(value8);
					break;
				case R.id.add_social:
					LinearLayout ll_item9 = (LinearLayout) View.inflate(context, R.layout.contact_detail_phone, null);
					socialLayout.addView(ll_item9);

					TextView label_tv9 = (TextView) ll_item9.findViewById(R.id.label_tv);
					TextView values_tv9 = (TextView) ll_item9.findViewById(R.id.label_val_tv);

					String label9 = (String) subJson.keys().next();
					String value9 = subJson.getString(label9);
					label_tv9.setText(label9);
					values_tv9.setText(value9);
					break;
				default:
					break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	private boolean hideFirstLine = false;
}
