/*
 * Lists one customer's visit plans, lets the user mark several and delete them in one batch, and
 * opens a calendar screen to add plans. CustomerPlanDao loads the plans for the customer code
 * taken from the intent and reports back through onResult2. That Message is posted to a Handler,
 * which swaps the adapter's data. Edit mode is signalled by the edit button being hidden: only
 * then do row taps toggle a plan's check state and keep checkedCodes in step with it. The delete
 * button removes the checked rows locally, then hands their codes to the presenter. Leaving by the
 * back control or the back key returns the current row count with result code 24.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.VisitPlanAdapter3;
import com.talnodex.dao.VisitPlan;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerPlanDao;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.CalendarDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户详情页面显示全部计划界面
 * 
 */
public class CustomerDetailVisitPlanListActivity extends BaseActivity implements
		View.OnClickListener, BaseHandler.HandlerListener {
	
	private TextView leftTextView;
	private TextView titleTextView;
	private TextView rightTextView;
	
	private ListView listView;
	private VisitPlanAdapter3 adapter;
	private String customerCode;
	
	private TextView editButton;
	private TextView deleteButton;
	/**
	 * Codes of the plans checked in edit mode, kept in step with each plan's check state and
	 * passed to the presenter when deleting.
	 */
	private List<String> checkedCodes = new ArrayList<String>();
	private CustomerPlanDao presenter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		// Uses listView, so it relies on initView having assigned it first; the customer code goes
		// to the presenter here and later to the calendar screen.
		customerCode = getIntent().getStringExtra("customerCode");
		adapter = new VisitPlanAdapter3(context);
		listView.setAdapter(adapter);
		//加载客户拜访计划
		presenter = new CustomerPlanDao(context, this, customerCode);
		presenter.loadVisitPlans();
	}

	@Override
	public void initView() {
		leftTextView = (TextView) findViewById(R.id.top_left_text);
		leftTextView.setOnClickListener(this);
		leftTextView.setText("返回");
		titleTextView = (TextView)findViewById(R.id.top_activity_name);
		titleTextView.setText("待拜访");
		rightTextView = (TextView)findViewById(R.id.top_right_text);
		rightTextView.setText("加计划");
		rightTextView.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listview);
		editButton = (TextView) findViewById(R.id.btn_edit);
		editButton.setOnClickListener(this);
		deleteButton = (TextView) findViewById(R.id.btn_del);
		deleteButton.setOnClickListener(this);
		//listview条目单击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// The edit button is visible only outside edit mode, so taps there do nothing;
				// rows become selectable only after btn_edit hides the button.
				if (editButton.getVisibility() == View.VISIBLE) {
					return;
				}
				VisitPlanAdapter3.ViewHolder holder = (VisitPlanAdapter3.ViewHolder) view.getTag();
				VisitPlan plan = (VisitPlan) parent.getItemAtPosition(position);
				// The checkbox and the plan's state are flipped together. A code is added only
				// when its plan becomes checked and removed when it is unchecked, so repeated taps
				// do not pile up copies.
				holder.checkBox.setChecked(!plan.isCheckState());
				plan.setCheckState(!plan.isCheckState());
				if (plan.isCheckState()) {
					checkedCodes.add(plan.getCode());
				}else {
					checkedCodes.remove(plan.getCode());
				}
			}
		});
	}

	@Override
	public int getLayout() {
		return R.layout.layout_plan_customer_detail;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			finishWithResult();
			break;
		case R.id.top_right_text:
			openCalendar();
			break;
		case R.id.btn_edit:
			// The adapter redraws its rows in edit mode, and swapping the buttons both shows
			// delete and unlocks row selection in the item click handler.
			adapter.setEditMode(true);
			adapter.notifyDataSetChanged();
			deleteButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			break;
		case R.id.btn_del:
			// Showing the edit button again turns row selection off before the checked plans are
			// removed.
			deleteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			delete();
			break;
		default:
        	break;
		}
	}
	
	private void finishWithResult() {
		Intent resultIntent = new Intent();
		// The caller receives how many plans remain; for example, 5 loaded and 2 deleted gives a
		// count of 3.
		resultIntent.putExtra("count", adapter.getCount());
		setResult(24, resultIntent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Key code 4 finishes with the same result as the back control and reports the key as not
		// handled; any other key gets the default handling.
		if(keyCode == 4){
			result = false;
			finishWithResult();
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	/**
     * 打开日历
     */
	private void openCalendar() {
		Intent calendarIntent = new Intent(this,
				CalendarDialog.class);
		calendarIntent.putExtra("intent_cusCode", customerCode);
		// Request code 1681 is matched in onActivityResult to reload the plans.
		startActivityForResult(calendarIntent, 1681);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1681 && data != null) {
			// Plans are reloaded only when the calendar screen reports a refresh; a screen closed
			// with no data leaves the list unchanged.
			if (data != null && data.getBooleanExtra("refresh", false)) {
				presenter.loadVisitPlans();
			}
		}
	}
	//批量删除
	private void delete() {
		// Walks from the end so that removing index i does not shift rows still to be checked;
		// with checked rows at 1 and 2, removing 2 first leaves row 1 where it was.
		for (int i = adapter.getVisitPlans().size() - 1; i >= 0; i--) {
			VisitPlan plan = (VisitPlan) adapter.getVisitPlans().get(i);
			if (plan.isCheckState()) {
				adapter.getVisitPlans().remove(i);
			}
		}
		adapter.setEditMode(false);
		adapter.notifyDataSetChanged();
		// The codes are handed over before the list is cleared, because clearing first would pass
		// an empty list.
		presenter.removeFromVisitPlans(checkedCodes);
		checkedCodes.clear();
	}
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 276:
				checkedCodes.clear();
				adapter.setVisitPlans((List<VisitPlan>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	@Override
	public <T> void onResult2(T t) {
		// The presenter's result must be a Message. It is forwarded to the Handler built with the
		// activity, so the adapter is updated on that Handler's thread.
		Message msg = (Message) t;
		handler.sendMessage(msg);
	}
}
