/*
 * Shows the farmer list, fed by CustomerHandler2, which posts its results to this activity's
 * Handler as Message objects carrying a List<Farmers>. Each handled message ends the progress
 * dialog and the pull-to-refresh animation, stores the list in farmers and hands it to
 * FarmersAdapter. Three of the message codes also show a one-button prompt. Searching,
 * pull-to-refresh and the reload after adding a farmer all go back through the presenter and
 * return by the same handler path. initView must run before initData, because the presenter that
 * initData uses is created at the end of initView, in initAdapter.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.FarmersAdapter;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.dao.Farmers;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.CustomerHandler2;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.GuideHelper;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

/**
 * 养殖户列表页面
 */
public class FarmersListActivity extends BaseActivity implements
		PtrFrameLayout.OnRefreshListener {
	private ImageView addImgBtn;
	private ImageView mapImgBtn;
	private EditText searchEdit;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ListView listView;
	// 用于获取养殖户数据的presenter
	private CustomerHandler2 presenter = null;
	private FarmersAdapter adapter = null;
	/**
	 * The list last received from the presenter; item clicks index into it, so it must stay the
	 * same list the adapter was given.
	 */
	private List<Farmers> farmers;

	/**
	 * Every message, whatever its code, dismisses the progress dialog and completes the
	 * pull-to-refresh, so a failed request still clears both spinners. All five handled codes
	 * replace the list; an unhandled code leaves the list and the adapter untouched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
			refreshLayout.refreshComplete();
			switch (msg.what) {
			case 1048592: {
				farmers = (List<Farmers>) msg.obj;
				updateList(farmers);
				break;
			}
			case 1048593: {
				farmers = (List<Farmers>) msg.obj;
				updateList(farmers);
				break;
			}
			// Besides replacing the list, this code and the next two each show a prompt, with the
			// net error, timeout or network-unavailable text respectively.
			case 1048595: {
				farmers = (List<Farmers>) msg.obj;
				updateList(farmers);
				showDialog(
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.net_error_tips),
						"确定", null);
				break;
			}
			case 1048594: {
				farmers = (List<Farmers>) msg.obj;
				updateList(farmers);
				showDialog(
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.net_timeout_tips),
						"确定", null);
				break;
			}
			case 1048596: {
				farmers = (List<Farmers>) msg.obj;
				updateList(farmers);
				showDialog(
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.network_unavailable),
						"确定", null);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Hands the same list object to the adapter and redraws, which keeps adapter rows aligned with
	 * positions in farmers.
	 */
	private void updateList(List<Farmers> farmersList) {
		adapter.setData(farmersList);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 显示引导图
		new GuideHelper().showGuide(FarmersListActivity.this, "guide32", 32, 0);
		// The progress dialog created here is dismissed by the handler when the first load result
		// arrives.
		createProgress("请稍候", "正在获取数据…");
		createIng();
	}

	@Override
	public void initData() {
		// Relies on presenter, which initAdapter creates at the end of initView, so initView must
		// already have run.
		presenter.loadCustomersAsync();
	}

	/**
	 * 数据重载
	 */
	private void reload() {
		createProgress("请稍候", "正在获取数据…");
		// Clearing the box fires onTextChanged, which issues searchCustomers with an empty string
		// before the refresh below.
		searchEdit.setText("");
		// This sync and the empty search triggered above both post to the handler, and each result
		// replaces the list, so the list ends up showing whichever arrives last.
		presenter.syncCustomers();
	}

	@Override
	public void initView() {
		// 返回
		leftImgBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
		leftImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				doBack();
			}
		});
		// 地图
		mapImgBtn = (ImageView) findViewById(R.id.top_right_1);
		mapImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openCustomerMap();
			}
		});
		// 新增养殖户
		addImgBtn = (ImageView) findViewById(R.id.top_right_0);
		// The header add button is hidden but keeps its listener; adding is offered through
		// farmers_add_btn below.
		addImgBtn.setVisibility(View.INVISIBLE);
		addImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openAddFarmer();
			}
		});

		// 搜索框
		searchEdit = (EditText) findViewById(R.id.farmers_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				// Searches on every text change with the trimmed text and no progress dialog; a
				// box holding only spaces searches with an empty string.
				presenter.searchCustomers(searchEdit.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.farmers_listview_ptr);
		listView = (ListView) findViewById(R.id.farmers_listview);
		// 添加刷新监听
		refreshLayout.setOnRefreshListener(this);
		// Stamps the refresh header with the current time; onRefresh repeats this on each pull.
		refreshLayout.setRefreshTime(NetworkUtil2.formatTime(
				String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
		// 设置listview点击事件,点击跳转到养殖户详情页面
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				Intent i = new Intent(FarmersListActivity.this,
						DynamicDetailActivity.class);
				// position indexes farmers directly, which holds because updateList gave the
				// adapter that same list.
				i.putExtra("code", farmers.get(position).getCode());
				i.putExtra("moduleId", "10");
				i.putExtra("titleName", "养殖户详情");
				startActivity(i);
			}
		});
		// 新增养殖户
		final Button addBtn = (Button) findViewById(R.id.farmers_add_btn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				openAddFarmer();
			}
		});
		// 搜索按钮
		final ImageView searchImgView = (ImageView) findViewById(R.id.farmers_search_img);
		searchImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Unlike typing, the search button shows the progress dialog, which the handler
				// dismisses when the reply arrives.
				createProgress("请稍候", "正在获取数据…");
				presenter.searchCustomers(searchEdit.getText().toString().trim());
			}
		});
		initAdapter();
	}

	/**
	 * 新增养殖户后会返回一个数据表示刷新列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result for the request code set in openAddFarmer that carries reflush=true
		// triggers a reload; a cancelled result or one with no data leaves the list as it is.
		if (1048609 == requestCode && data != null && data.getBooleanExtra("reflush", false)) {
			reload();
		}
	}

	/**
	 * 打开客户地图
	 */
	private void openCustomerMap() {
		Intent intent = new Intent();
		intent.putExtra("type", "farmer");
		intent.setClass(this, CustomerCoordinateActivity.class);
		startActivity(intent);
	}

	/**
	 * 打开新增养殖户
	 */
	private void openAddFarmer() {
		Intent intent = new Intent();
		intent.setClass(FarmersListActivity.this,
				DynamicIncreasedActivity.class);
		intent.putExtra("moduleid","10");
		intent.putExtra("modulesid", "5");
		intent.putExtra("titleName","新增养殖户");
		intent.putExtra("btnName",  "提交");
		// The request code is matched in onActivityResult to refresh the list after a new farmer
		// is submitted.
		startActivityForResult(intent, 1048609);
	}

	private void initAdapter() {
		// The presenter is bound to this activity's handler, so all its results arrive in
		// handleMessage.
		presenter = new CustomerHandler2(context, handler);
		adapter = new FarmersAdapter(context);
		listView.setAdapter(adapter);
	}

	@Override 
	public int getLayout() {
		return R.layout.activity_farmers;
	}

	public void showDialog(String tipTitleStr, String tipStr, String lfBtnStr,
			String rfBtnStr) {
		// The left-button label is used as the only button, and its listener does nothing more.
		DialogHelper.getInstance(
				FarmersListActivity.this)
				.showDialog(tipTitleStr, tipStr, lfBtnStr,
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
	}

	@Override
	public void onRefresh(PtrFrameLayout arg0) {
		// 设置刷新时间
		refreshLayout.setRefreshTime(NetworkUtil2.formatTime(
				String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
		// The handler calls refreshComplete when the sync result arrives, which ends the pull
		// animation.
		presenter.syncCustomers();
	}

}
