/*
 * Shows today's planned customer visits in a pull-to-refresh list and sends the user on to
 * locating, visiting, customer-detail or temporary-visit screens. Data requests go through
 * CustomerVisitHandler. Its results come back through onHandlerListener, which posts them as
 * Messages to the inner Handler, and that Handler updates the list or shows an alert. The position
 * field connects a row's visit button to skip2VisitIng: it is written in onVisitClick and read
 * again later, including after a location result comes back in onActivityResult.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.adapter.TempCustomVisitAdapter;
import com.talnodex.adapter.TodayCustomVisitAdapter;
import com.talnodex.config.Config;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.CustomerVisitHandler;
import com.talnodex.server.VisitingHandler;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DeviceTools;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.Date;

public class TodayCustomVisitActivity extends BaseActivity implements View.OnClickListener, BaseHandler.IHandlerListener,
		TempCustomVisitAdapter.IClickListener, AdapterView.OnItemClickListener, PtrFrameLayout.OnPtrRefreshListener {

	public static final String TAG = "TempCustomerVisitActivity";

	private TodayCustomVisitAdapter mTodayCusVisitAdapter;

	private VisitingHandler mVisitingHandler;

	/** 头部导航提示信息 **/
	private TextView leftText, midText, rightText;

	private CustomerVisitHandler mCusVisitHandler;

	private ListView mXListView;

	private ImageView mEmptyImg;

	/**
	 * Adapter index of the row whose visit button was pressed last; skip2VisitIng reads it, so it
	 * must still point at that row when the deferred message arrives.
	 */
	private int position = 0;

	private PtrClassicDefaultFrameLayout mXListView_ptr;

	/**
	 * Created on the thread that builds the activity, so onHandlerListener can post to it from any
	 * thread and the view changes run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final android.os.Message msg) {
			// Every message first ends the pull-refresh animation and the progress dialog,
			// whatever its code, so a failed sync does not leave the spinner running.
			mXListView_ptr.stopRefresh();
			dissmissProgress();
			switch (msg.what) {
			case 1048595:
				// onActivityResult posts this code after uploading a visit.
				skip2VisitIng();
				break;
			case CustomerVisitHandler.GET_TODAY_CUSTOMER_VISIT:
			// Both codes carry an ArrayList of VisitCustomer in obj; onHandlerListener also wraps
			// any non-Message result as GET_TODAY_CUSTOMER_VISIT.
			case CustomerVisitHandler.SYNC_DATA_SUCCESS:
				@SuppressWarnings("unchecked")
				ArrayList<VisitCustomer> mList = (ArrayList<VisitCustomer>) msg.obj;
				if (mList != null && mList.size() > 0) {
					mEmptyImg.setVisibility(View.GONE);
					mTodayCusVisitAdapter.setList(mList);
					mXListView.setAdapter(mTodayCusVisitAdapter);
					mTodayCusVisitAdapter.notifyDataSetChanged();
				} else {
					mTodayCusVisitAdapter.setList(mList);
					mXListView.setAdapter(mTodayCusVisitAdapter);
					mEmptyImg.setVisibility(View.VISIBLE);
				}
				break;
			case 2097170:// 网络超时的回调
				createAlertDialog("提示", "连接服务器超时，请重试", "确定");
				break;
			case 2097169:// 网络出错的回调
				createAlertDialog("提示", "网络信号差，请稍后再试", "确定");
				break;
			case 2097171:
				createAlertDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
				break;
			}
		}

	};

	/**
	 * Shows a single-button dialog whose button callback does nothing beyond closing it.
	 */
	public void createAlertDialog(String mtitle, String message, String positive) {
		AlertDialogWidget.getInstance(TodayCustomVisitActivity.this).createAlertDialog(mtitle, message, positive,
				new AlertDialogWidget.PopupDialogClick() {

					@Override
					public void onDialogBottonButtonClick() {

					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must already have run when this is called, because initData dereferences
		// mXListView_ptr.
		initData();

	}

	/**
	 * 初始化相关数据
	 */
	@Override
	public void initData() {
		mTodayCusVisitAdapter = new TodayCustomVisitAdapter(context);
		mTodayCusVisitAdapter.setmIClickListener(this);

		mCusVisitHandler = new CustomerVisitHandler(context);
		mCusVisitHandler.setmHandlerListener(this);

		mVisitingHandler = new VisitingHandler(context);
		mXListView_ptr.setRefreshTime(DeviceTools.getDate(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));

		// The list is filled asynchronously; the result reaches handleMessage through
		// onHandlerListener.
		mCusVisitHandler.getTodayVisitItem();
	}

	/**
	 * 初始化头部导航
	 */
	@Override
	public void initView() {
		leftText = (TextView) findViewById(R.id.top_left_text);
		leftText.setOnClickListener(this);
		leftText.setText("工作");
		midText = (TextView) findViewById(R.id.top_activity_name);
		midText.setText("客户拜访");
		rightText = (TextView) findViewById(R.id.top_right_text);
		rightText.setText("临时拜访");
		rightText.setOnClickListener(this);
		mXListView_ptr = (PtrClassicDefaultFrameLayout) findViewById(R.id.listview_ptr);
		mXListView = (ListView) findViewById(R.id.listview);
		mEmptyImg = (ImageView) findViewById(R.id.todayvisit_tips);
		mXListView.setOnItemClickListener(this);
		// In demo mode no refresh listener is registered, so onRefreshBegin and its server sync
		// never run.
		if (Config.isDemo()) {
			mXListView_ptr.setPullRefreshEnable(false);
		} else {
			mXListView_ptr.setOnRefreshListener(this);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_todayvisit_layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			break;
		case R.id.top_right_text:// 临时拜访
			skip2TempCustomerVisit();
			break;
		}

	}

	@Override
	public <T> void onHandlerListener(T handler) {
		// A Message keeps the what code set by the sender, so timeout and network-error codes
		// reach the matching alert branches.
		if (handler instanceof Message) {
			this.handler.sendMessage((Message) handler);
		} else {
			Message message = new Message();
			message.obj = handler;
			message.what = CustomerVisitHandler.GET_TODAY_CUSTOMER_VISIT;
			this.handler.sendMessage(message);
		}
	}

	/**
	 * 跳转到临时拜访界面
	 * 
	 */
	private void skip2TempCustomerVisit() {
		Intent intent = new Intent();
		intent.setClass(TodayCustomVisitActivity.this, TempCustomerVisitActivity.class);
		startActivityForResult(intent, 8388737);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data from request 4097 carries a point and a customer code. The visit is uploaded with
		// the temporary flag set to "0", and the list is not reloaded on this path.
		if (4097 == requestCode && data != null) {
			PointInfo mPoint = data.getParcelableExtra("pointInfo");
			VisitCustomer mItem = mCusVisitHandler.queryVisitCustomerByCode(data.getStringExtra("customerCode"));
			mItem.setTempVisitFalg("0");// 临时拜访属性设为false
			mCusVisitHandler.uploadVisit(mPoint, mItem, null);
			// The follow-up runs through the Handler, so skip2VisitIng uses the position saved by
			// the earlier onVisitClick, not mItem.
			handler.sendEmptyMessage(1048595);
		} else {
			Log.i(TAG, "to refresh list");
			// A result without data, such as a plain back press, leaves the current list as it is.
			if (data != null) {
				mCusVisitHandler.getTodayVisitItem();// 新建的拜访重新从数据库加载
			}
		}
	}

	@Override
	public void onVisitClick(int position) {
		LogApi.getInstance("talnodex/log/").debug(TAG, "onVisitClick position = " + position);
		// Saved because skip2VisitIng may run later from a message and has no parameter.
		this.position = position;
		// For example, if row 2 has visit status "1", the user goes straight to the visiting flow
		// for row 2. Any other status opens the location screen with that row's customer code.
		if (mTodayCusVisitAdapter.getItem(position).getCustomer().getVisitStatus().equals("1")) {// 判断是否重新拜访
			skip2VisitIng();
		} else {
			Intent intent = new Intent();
			intent.putExtra("titleName", "客户拜访");
			intent.putExtra("customerCode", mTodayCusVisitAdapter.getItem(position).getCustomer().getCode());
			skip2Location(TodayCustomVisitActivity.this,intent);
		}
	}

	@Override
	public void onInfoClick(int position) {
		VisitCustomer mItem = mTodayCusVisitAdapter.getItem(position);
		// The flag is cleared on the adapter's own item, so the change remains after the detail
		// screen returns.
		mItem.setTempVisitFalg("0");
		skip2CustomerInfo(mItem);
	}

	/**
	 * 跳转到客户详情界面
	 * 
	 * @param mItem
	 */
	private void skip2CustomerInfo(VisitCustomer mItem) {
		Intent intent = new Intent();
		intent.setClass(TodayCustomVisitActivity.this, CustomerInfoDetailActivity.class);
		intent.putExtra("code", mItem.getCustomer().getCode());
		startActivityForResult(intent, 9437329);
	}

	private void skip2VisitIng() {
		// If getVisitModule returns null, nothing happens. With one or more modules the visiting
		// screen opens; with an empty list the location screen opens.
		if (mVisitingHandler.getVisitModule() != null) {
			if (mVisitingHandler.getVisitModule().size() > 0) {
				VisitCustomer mItem = mTodayCusVisitAdapter.getItem(position);
				mItem.setTempVisitFalg("0");
				Intent intent = new Intent();
				intent.putExtra("code", mItem.getCustomer().getCode());
				// visitOfToday builds the extras for the visit, and they are added next to the
				// code extra.
				intent.putExtras(CustomerVisitIngActivity.visitOfToday(mItem));
				intent.setClass(TodayCustomVisitActivity.this, CustomerVisitIngActivity.class);
				startActivityForResult(intent, 3145745);
			} else {
				Intent intent = new Intent();
				intent.putExtra("titleName", "客户拜访");
				intent.putExtra("customerCode", mTodayCusVisitAdapter.getItem(position).getCustomer().getCode());
				skip2Location(TodayCustomVisitActivity.this,intent);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		System.out.println("arg2 ======= " + arg2);
		// The adapter's expand index gives at most one open row, and -1 means none is open. For
		// example, with row 1 open, tapping row 3 opens row 3, sets the index to 3 and invalidates
		// the list so that every row is redrawn. Tapping row 3 again closes it and resets the
		// index to -1.
		if (mTodayCusVisitAdapter.getExpandIndex() == -1) {
			view.findViewById(R.id.visit_layout).setVisibility(View.VISIBLE);
			mTodayCusVisitAdapter.setExpandIndex(arg2);
		} else {
			if (arg2 == mTodayCusVisitAdapter.getExpandIndex()) {
				view.findViewById(R.id.visit_layout).setVisibility(View.GONE);
				mTodayCusVisitAdapter.setExpandIndex(-1);
			} else {
				view.findViewById(R.id.visit_layout).setVisibility(View.VISIBLE);
				mTodayCusVisitAdapter.setExpandIndex(arg2);
				mTodayCusVisitAdapter.notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// The time label is updated when the pull starts, not when the sync finishes.
		mXListView_ptr.setRefreshTime(DeviceTools.getDate(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
		// The sync result comes back as a SYNC_DATA_SUCCESS or error Message, and either one stops
		// the refresh in handleMessage.
		mCusVisitHandler.syncVisitPlan();
	}

}
