/*
 * Lets the user edit the customer list of one visit plan, keyed by the date and plan code passed
 * in the Intent. initData loads that date's customers and wraps each in an unchecked
 * CheckableCustomer row in planItems. Row taps and the select-all box set check flags, and the
 * delete button drops checked rows while building comma-joined code strings. The add buttons open
 * other screens, and onActivityResult appends returned customers not already listed. Confirm sends
 * every remaining code, then either an update using the delete strings or a save of checked rows,
 * chosen by submitMode.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PlanCustomerAdapter;
import com.talnodex.dao.CustomerModle;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划管理-修改计划
 * 
 */
@NickName("xgjh")
public class PlanEditPlanActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView routeListView;
	private PlanCustomerAdapter adapter;

	/**
	 * Working copy of the plan shown in the list. The check flag marks rows picked for deletion.
	 */
	private List<CheckableCustomer> planItems;
	/**
	 * Scratch list: filled from the data source or the add-customer result, copied into planItems
	 * as rows, then cleared, so it is normally empty between calls.
	 */
	private List<CustomerModle> customers = new ArrayList<CustomerModle>();
	private TextView rightText;
	private TextView leftText;
	private TextView titleText;
	private TextView deleteButton;
	private TextView addCusButton;
	private TextView addRouteButton;
	/**
	 * Number of checked rows; it drives the delete button label and whether the select-all box is
	 * ticked.
	 */
	private int selectedCount;
	private CheckBox chooseCheckBox;
	private String planDate;
	private String planCode;
	private VisitPlanHandler submitter;

	/**
	 * -1：删除过客户，0：添加过客户或未修改
	 */
	private int submitMode = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		// planDate must be a numeric string, since Long.parseLong below throws
		// NumberFormatException on a missing or non-numeric extra.
		planDate = this.getIntent().getStringExtra("planDate");
		planCode = this.getIntent().getStringExtra("planCode");
		customers = VisitDataManager.getPlanCustomers(context,
				Long.parseLong(planDate));

		// Rows start unchecked, so nothing is marked for deletion when the screen opens.
		planItems = new ArrayList<CheckableCustomer>();
		if (customers != null) {
			for (CustomerModle item : customers) {
				CheckableCustomer customer = new CheckableCustomer();
				customer.setCustomer(item);
				customer.setChecked(false);
				planItems.add(customer);
			}
			if (customers != null) {
				customers.clear();
			}
		}
		// Relies on adapter having been created by initView before this runs; otherwise this call
		// would throw a NullPointerException.
		adapter.setCustomers(planItems);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (planItems != null) {
			planItems.clear();
		}
		super.onDestroy();
	}

	@Override
	public void initView() {
		routeListView = (ListView) this.findViewById(R.id.list_route);
		// The adapter receives its rows later through setCustomers in initData, so whatever
		// planItems holds here does not matter.
		adapter = new PlanCustomerAdapter(this, planItems);

		routeListView.setAdapter(adapter);
		deleteButton = (TextView) this.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);

		chooseCheckBox = (CheckBox) this.findViewById(R.id.btn_choose);
		chooseCheckBox.setOnClickListener(this);
		initTitleBar();
		addCusButton = (TextView) this.findViewById(R.id.btn_add_cus);
		addRouteButton = (TextView) this.findViewById(R.id.btn_add_route);
		addCusButton.setOnClickListener(this);
		addRouteButton.setOnClickListener(this);

		routeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					@Instrumented
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						VdsAgent.onItemClick(this, parent, view, position, id);
						// Toggles both the row's checkbox view and the model flag, so redrawn rows
						// and the delete step see the same state.
						CheckBox check = (CheckBox) view
								.findViewById(R.id.title_item_calendar_checkbox);
						if (check.isChecked()) {
							check.setChecked(false);
							selectedCount--;
							planItems.get(position).setChecked(false);
						} else {
							check.setChecked(true);
							selectedCount++;
							planItems.get(position).setChecked(true);
						}
						if (selectedCount > 0) {
							deleteButton.setText("删除(" + selectedCount + ")");
						} else {
							// Clamps any non-positive count back to zero so the label reads plain
							// "删除".
							selectedCount = 0;
							deleteButton.setText("删除");
						}
						// Select-all is ticked only when every row is checked, e.g. 3 of 3 rows
						// ticks it and 2 of 3 clears it.
						if (selectedCount != planItems.size()) {
							chooseCheckBox.setChecked(false);
						} else {
							chooseCheckBox.setChecked(true);
						}

					}
				});
	}

	private void initTitleBar() {
		rightText = (TextView) this.findViewById(R.id.top_right_text);
		leftText = (TextView) this.findViewById(R.id.top_left_text);
		titleText = (TextView) this.findViewById(R.id.top_activity_name);
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		rightText.setText("确定");
		titleText.setText("修改计划");
		leftText.setText("返回");
	}

	@Override
	public int getLayout() {
		return R.layout.layout_plan_edit_route;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("fh");
			break;
		case R.id.top_right_text:
			// Confirm: collects the codes of every remaining row, checked or not, in list order.
			List<String> list = new ArrayList<String>();
			if (planItems != null) {
				for (CheckableCustomer item : planItems) {
					list.add(item.getCustomer().getCode());
				}
			}
			// The submitter is created on first use and reused by later delete and confirm
			// actions.
			if (submitter == null) {
				submitter = new VisitPlanHandler(this, false);
			}
			submitter.replaceCustomerCodes(planDate, list);
			// RESULT_OK is set before the mode check, so the caller sees success on every confirm,
			// even when nothing changes.
			this.setResult(Activity.RESULT_OK);
			
			switch(submitMode){
			case -1:
				// Sends the comma-joined codes built by the delete button: the rows still kept and
				// every row deleted so far.
				submitter.updateCustomers(planDate, planCode ,unselectedCodes,selectedCodes);
				break;
			// Sends only checked rows, the rows the user ticked.
			case 0:
				if (submitter == null) {
					submitter = new VisitPlanHandler(this, false);
				}
				List<String> code = new ArrayList<String>();
				if (planItems != null) {
					for (CheckableCustomer item : planItems) {
						CustomerModle modle = item.getCustomer();
						String s = modle.getCode();
						if (item.isChecked()) {
							code.add(s);
						}
					}
				}
				if (code.size() > 0) {
					submitter.saveCustomerCodes(planDate, code);
					this.setResult(Activity.RESULT_OK);
				}
				break;
			}
			finish();
			UserTrackLogger.recordTitleClick("qd");
			break;
		case R.id.btn_delete:
			// With rows A, B, C and only B checked, this gives unselectedCodes "A,C" and
			// selectedCodes "B"; a second delete of C then gives "A" and "B,C".
			if (planItems.size() != 0) {
				// 未选中的客户按当前列表重新拼接，已删除的客户继续累加
				unselectedCodes = "";
				if (!TextUtils.isEmpty(selectedCodes)) {
					// The separator keeps the previous deletions apart from the codes appended in
					// this pass.
					selectedCodes += ",";
				}
				for (int i = 0; i < planItems.size(); i++) {
					if (planItems.get(i).isChecked() == false) {//未选中
						unselectedCodes += planItems.get(i).getCustomer()
								.getCode() + ",";
					} else {
						selectedCodes += planItems.get(i).getCustomer()
								.getCode() + ",";
					}
				}
				// Each code was appended with a trailing comma; this strips the last one.
				if (!TextUtils.isEmpty(unselectedCodes)) {
					unselectedCodes = unselectedCodes.substring(0,
							unselectedCodes.length() - 1);
				}
				if (!TextUtils.isEmpty(selectedCodes)) {
					selectedCodes = selectedCodes.substring(0,
							selectedCodes.length() - 1);
				}

				// 只保留未选中的客户
				List<CheckableCustomer> plans = new ArrayList<CheckableCustomer>();
				for (int i = 0; i < planItems.size(); i++) {
					if (planItems.get(i).isChecked() == false) {//未选中
						plans.add(planItems.get(i));
					}
				}
				// The same list object is emptied and refilled, so other holders of planItems see
				// only the surviving rows.
				planItems.clear();
				planItems.addAll(plans);
				plans.clear();

				adapter.setCustomers(planItems);
				adapter.notifyDataSetChanged();
				if (submitter == null) {
					submitter = new VisitPlanHandler(this, false);
				}
				// 不在此处上传，点击确定时再提交
				 submitMode = -1;
				selectedCount = 0;
				deleteButton.setText("删除");
				chooseCheckBox.setChecked(false);
				UserTrackLogger.recordTitleClick("sc");
			}
			break;
		case R.id.btn_choose:
			if (planItems.size() != 0) {
				// The click has already toggled the box, so isChecked gives the state the user
				// just chose.
				if (chooseCheckBox.isChecked()) {
					selectedCount = planItems.size();
					for (int i = 0; i < planItems.size(); i++) {
						planItems.get(i).setChecked(true);
					}
					adapter.setCustomers(planItems);
					adapter.notifyDataSetChanged();
				} else {
					selectedCount = 0;
					for (int i = 0; i < planItems.size(); i++) {
						planItems.get(i).setChecked(false);
					}
					adapter.setCustomers(planItems);
					adapter.notifyDataSetChanged();
				}
				if (selectedCount > 0) {
					deleteButton.setText("删除(" + selectedCount + ")");
				} else {
					selectedCount = 0;
					deleteButton.setText("删除");
				}
				UserTrackLogger.recordTitleClick("all");
			}
			break;
		case R.id.btn_add_cus:
			Intent intent = new Intent();
			intent.setClass(PlanEditPlanActivity.this, PlanAddPlanActivity.class);
			intent.putExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE, planDate);
			intent.putExtra("titleName", "添加客户");
			// These extras go to PlanAddPlanActivity, which reads them.
			intent.putExtra("PlanEditPlanActivity", "PlanEditPlanActivity");
			intent.putExtra("showType", 2);
            startActivityForResult(intent, REQUEST_CODE);
            // Resets the mode to 0, so a confirm after adding uses the save path even if rows were
            // deleted earlier.
            submitMode = 0;
			UserTrackLogger.recordTitleClick("tjkh");
			break;
		case R.id.btn_add_route:
			Intent it = new Intent();
			it.setClass(PlanEditPlanActivity.this,
					PlanInstertRouteActivity.class);
			// Uses the same request code as the add-customer screen, so onActivityResult treats
			// both results alike.
			startActivityForResult(it, REQUEST_CODE);
			submitMode = 0;
			UserTrackLogger.recordTitleClick("crxl");
			break;

		}

	}

	/**
	 * Comma-joined customer codes built by the delete button and read on confirm.
	 */
	String unselectedCodes = "";// 未选中的客户
	String selectedCodes = "";// 选中的客户

	private static final int REQUEST_CODE = 1000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE:
			// resultCode is not checked; only a non-null Intent leads to processing.
			if (data != null) {
				ArrayList<String> customerCodes = data
						.getStringArrayListExtra(PlanAddPlanActivity.RESULT_CUS_CODE_KEY);
				// Drops returned codes that are already in the plan, so no customer gets a second
				// row.
				for (CheckableCustomer item : planItems) {
					String customerCode = item.getCustomer().getCode();
					if (customerCodes.contains(customerCode)) {
						customerCodes.remove(customerCode);
					}
				}
				Log.i("Tests", "onActivityResult list:" + customerCodes);
				StringBuilder sb = new StringBuilder();
				// Joins the codes, e.g. [D, E] gives "D,E" after the trailing comma is removed.
				for (String code : customerCodes) {
					sb.append(code);
					sb.append(",");
				}
				if (sb.length() > 0) {
					String code = sb.substring(0, sb.length() - 1);
					List<CustomerModle> customerList = VisitDataManager
							.getCustomersByCodes(context, code);
					if (customers == null) {
						customers = new ArrayList<CustomerModle>();
					}
					for (CustomerModle modle : customerList) {
						customers.add(modle);
					}
					if (planItems == null) {
						planItems = new ArrayList<CheckableCustomer>();
					}
					// New customers are appended as unchecked rows after the existing ones.
					for (CustomerModle item : customers) {
						CheckableCustomer customer = new CheckableCustomer();
						customer.setCustomer(item);
						customer.setChecked(false);
						planItems.add(customer);
					}
					if (customers != null) {
						customers.clear();
					}
					adapter.setCustomers(planItems);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Pairs a customer with a check flag; instances are created only by this activity.
	 */
	public class CheckableCustomer {
		private CustomerModle customer;
		private boolean checked;

		public CustomerModle getCustomer() {
			return customer;
		}

		public void setCustomer(CustomerModle customer) {
			this.customer = customer;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

}
