/*
 * Lists customers for an ad hoc visit and lets the user switch between all customers, nearby
 * customers and a keyword search, then opens the visit, location, detail or new-customer screens.
 * CustomerVisitHandler loads the data and reports back through onHandlerListener, which posts
 * Messages to handler. handleMessage then fills TempCustomVisitAdapter and resets the refresh and
 * load-more state of the list. For nearby customers, the Baidu LocationClient must first deliver a
 * fix to MyLocationListener; demo mode uses fixed coordinates instead. The action type stored on
 * mCVhandler decides what load-more fetches. Returned results either upload a visit or refresh the
 * list, and set isChange so that leaving the screen reports a change.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talnodex.adapter.TempCustomVisitAdapter;
import com.talnodex.config.Config;
import com.talnodex.convertible.LocationDynamicActivity;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.CustomerVisitHandler;
import com.talnodex.server.VisitingHandler;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.ModuleParser;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.ixnofen.logapi.tools.log.LogApi;
import com.ixnofen.soslocation.UtilConverter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the listener for its own views, the popup rows, the text field, the list, the adapter
 * buttons and the data handler, so all events arrive at methods of this one class.
 */
public class TempCustomerVisitActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
		BaseHandler.IHandlerListener, AdapterView.OnItemClickListener, TempCustomVisitAdapter.IClickListener,
		PtrFrameLayout.OnPtrRefreshListener, LoadMoreListView.OnMoreRefreshListener {
	public static final String TAG = "TempCustomerVisitActivity";
	/**
	 * Passed to setResult as the result code, not as a request code, when finishHandler reports a
	 * change back to the caller.
	 */
	public static final int TEMPVISIT_REQUEST_CODE = 8388737;
	private TextView leftText;
	private TextView midText;
	private TextView rightText;
	private LinearLayout mTopLayout;
	private RelativeLayout mSearchLayout;
	private LinearLayout mNearLayout;
	private TextView mNearTextView;
	private LinearLayout mSearchTextView;
	private TextView cancelTextView;
	private ClearEditText mEdittext;
	private PopupWindow mPopupWindow;
	private PtrClassicDefaultFrameLayout mXListView_ptr;
	private ClassicLoadMoreListView mXListView;
	private View mPopBottomView;
	private LinearLayout allCustomerLayout;
	private LinearLayout nearCustomerLayout;
	private CustomerVisitHandler mCVhandler;
	private TempCustomVisitAdapter mTempCustomVisitAdapter;
	private LocationClient mbdLocationClient;
	/**
	 * Set to true once any screen started from here returns with data outside request 4097.
	 * finishHandler then adds the "change" extra on exit.
	 */
	private boolean isChange = false;
	private MyLocationListener bdLocationLisener;
	private VisitingHandler mVisitingHandler;
	/**
	 * Row index of the last visit button that was clicked. skip2VisitIng reads the customer at
	 * this index, so it must be set before message 1048595 is handled.
	 */
	private int position = 0;
	/**
	 * Created without an explicit Looper, so it runs on the thread that builds the activity. Every
	 * message first dismisses any progress dialog, including the one shown by the nearby search.
	 */
	private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				dissmissProgress();
				switch (msg.what) {
				case CustomerVisitHandler.GET_ALL_CUSTOMER_VISIT:
				case CustomerVisitHandler.SYNC_DATA_SUCCESS:
					// The whole list is replaced here, so an old expanded index would point at an
					// unrelated row. Resetting it to -1 collapses every row.
					mTempCustomVisitAdapter.setExpandIndex(-1);
					@SuppressWarnings("unchecked")
					ArrayList<VisitCustomer> list = (ArrayList<VisitCustomer>) msg.obj;
					mTempCustomVisitAdapter.setList(list);
					mTempCustomVisitAdapter.notifyDataSetChanged();
					mXListView.stopNoMore();
					mXListView_ptr.stopRefresh();
					break;
				case 1048595:
					skip2VisitIng();
					break;
				case 1048594:
					Toast.makeText(context, "定位失败，无法获取附近客户，请重试。", Toast.LENGTH_LONG).show();
					break;
				case CustomerVisitHandler.GET_CUSTOMER_PAGE:
					@SuppressWarnings("unchecked")
					ArrayList<VisitCustomer> pageList =  (ArrayList<VisitCustomer>) msg.obj;
					ArrayList<VisitCustomer> oldList = mTempCustomVisitAdapter.getList();
					
					// Appends only when rows already exist and the handler is past page 1. A first
					// page, or any page arriving while the list is empty, replaces the list
					// instead.
					if ((oldList != null && oldList.size() > 0) && mCVhandler.getPageNo() > 1) {
						oldList.addAll(pageList);
						mTempCustomVisitAdapter.setList(oldList);
					} else {
						mTempCustomVisitAdapter.setList(pageList);
					}
					mTempCustomVisitAdapter.notifyDataSetChanged();
					// A page with fewer than 10 rows is taken as the last one. For example, 7 rows
					// turn load-more off, while exactly 10 leave it on, so one more request may
					// return an empty page.
					if(pageList.size() < 10){
						mXListView.setPullLoadEnable(false);
					}else{
						mXListView.setPullLoadEnable(true);
					}
					break;
				// This case sets the adapter on the list again before notifying it, and it stops
				// the load-more footer but leaves pull-to-refresh untouched.
				case CustomerVisitHandler.GET_CUSTOMER_NEAR:
					ArrayList<VisitCustomer> allList = (ArrayList<VisitCustomer>) msg.obj;
					mTempCustomVisitAdapter.setList(allList);
					mXListView.setAdapter(mTempCustomVisitAdapter);
					mTempCustomVisitAdapter.notifyDataSetChanged();
					mXListView.stopNoMore();
				break;
				// Sent by onActivityResult with the list re-read by queryCustomerVisitStatus, and
				// it replaces the rows the same way as a full load.
				case 1048598:
					ArrayList<VisitCustomer> newList = (ArrayList<VisitCustomer>) msg.obj;
					mTempCustomVisitAdapter.setList(newList);
					mTempCustomVisitAdapter.notifyDataSetChanged();
					mXListView.stopNoMore();
					mXListView_ptr.stopRefresh();
				break;
				// These three codes each show a one-button dialog; createAlertDialog also stops
				// the pull-to-refresh indicator.
				case 2097169:
					createAlertDialog("提示", "网络信号差，请稍后再试", "确定");
				break;
				case 2097170:
					createAlertDialog("提示", "连接服务器超时，请重试", "确定");
				break;
				case 2097171:
					createAlertDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
				break;
				default:
					break;
				}
			};
		};
	
		
		/**
		 * Stops pull-to-refresh first so the header does not keep spinning behind the dialog. The
		 * button callback is empty, so pressing it does nothing beyond what AlertDialogWidget
		 * itself does.
		 */
		public void createAlertDialog(String mtitle, String message,
				String positive) {
			mXListView_ptr.stopRefresh();
			AlertDialogWidget.getInstance(this).createAlertDialog(mtitle,
					message, positive, new AlertDialogWidget.PopupDialogClick() {
				@Override
				public void onDialogBottonButtonClick() {

				}
			});
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData uses mXListView_ptr and mXListView, which are only assigned in initView, so
		// initView must already have run by this point.
		initData();
	};

	@Override
	public void initData() {
		// Creates the handlers and the adapter and starts the first full load, whose result comes
		// back through onHandlerListener. The location client is only configured here; it starts
		// when the user asks for nearby customers.
		mCVhandler = new CustomerVisitHandler(context);
		mCVhandler.setmHandlerListener(this);
		mVisitingHandler = new VisitingHandler(context);
		mTempCustomVisitAdapter = new TempCustomVisitAdapter(context);
		mTempCustomVisitAdapter.setmIClickListener(this);
		mXListView_ptr.setRefreshTime(DeviceTools.getDate(new Date().getTime(),"yyyy-MM-dd HH:mm:ss"));
		mCVhandler.getCustomer();
		mXListView.setAdapter(mTempCustomVisitAdapter);
		initBdLoc();
	}

	@Override
	public void initView() {
		leftText = (TextView) findViewById(R.id.top_left_text);
		leftText.setOnClickListener(this);
		leftText.setText("拜访");
		midText = (TextView) findViewById(R.id.top_activity_name);
		midText.setText("临时拜访");
		rightText = (TextView) findViewById(R.id.top_right_text);
		// The "new customer" button appears only when a module exists for the ids "32" and "44".
		// skip2AddCustomer sends the same two ids as modulesid and moduleid.
		if (ModuleParser.getModuleById("32", "44") == null){
			rightText.setVisibility(View.GONE);
		} else {
			rightText.setText("新客户");
			rightText.setOnClickListener(this);
			rightText.setVisibility(View.VISIBLE);
		}
		mTopLayout = (LinearLayout) findViewById(R.id.search_near_layout);
		mSearchLayout = (RelativeLayout) findViewById(R.id.search_layout);
		mNearLayout = (LinearLayout) findViewById(R.id.near_layout);
		mNearLayout.setOnClickListener(this);
		mNearTextView = (TextView) findViewById(R.id.near_textview);
		mSearchTextView = (LinearLayout) findViewById(R.id.search_textview);
		mSearchTextView.setOnClickListener(this);
		cancelTextView = (TextView) findViewById(R.id.search_cancel);
		cancelTextView.setOnClickListener(this);
		mEdittext = (ClearEditText) findViewById(R.id.customer_search);
		mEdittext.addTextChangedListener(this);
		mXListView_ptr  = (PtrClassicDefaultFrameLayout) findViewById(R.id.listview_ptr);
		mXListView = (ClassicLoadMoreListView) findViewById(R.id.listview);
		mXListView_ptr.setOnRefreshListener(this);
		mXListView.setOnMoreRefreshListener(this);
		mXListView.setOnItemClickListener(this);
		// Demo mode turns off pull-to-refresh, so syncCustomer is never triggered from the list.
		if (Config.isDemo()) {
			mXListView_ptr.setPullRefreshEnable(false);
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_tempvisit_layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_left_text:
			finishHandler();
			break;
		case R.id.near_layout:
			createPopWindow();
			break;
		case R.id.search_textview:
			dissPopWindow();
			showSearchLayout();
			break;
		case R.id.search_cancel:
			hideSearchLayout();
			break;
		case R.id.top_right_text:
		    dissPopWindow();
		    skip2AddCustomer();
			break;
		case R.id.all_customer_text:
			// 全部客户
			mCVhandler.setActionType(CustomerVisitHandler.NOT_ACTION);
			// The adapter and the page counter are cleared before the fetch, so the result fills
			// an empty list starting from page 1.
			mTempCustomVisitAdapter.clean();
			mCVhandler.clearPage();
			mCVhandler.getCustomer();
			mNearTextView.setText("全部客户");
			dissPopWindow();
			break;
		case R.id.near_customer_text:
			// The progress dialog stays up until handler receives a message, either the nearby
			// result or the location-failure message 1048594.
			mCVhandler.clearPage();
			// 附近客户
			mCVhandler.setActionType(CustomerVisitHandler.NEAR_ACTION);
			createProgress("温馨提示", "正在搜索附近的客户");
			getNearCustomer();
			mNearTextView.setText("附近客户");
			dissPopWindow();
			break;
		case R.id.pop_layout_bottom:
			dissPopWindow();
			break;
		default:
			break;
		}
	}
	/**
	 * 
	 * <b>className TempCustomerVisitActivity</b>
	 * 
	 * <p>
	 * Description: 初始化百度定位相关对象
	 * </p>
	 */
	public void initBdLoc() {
		// Requests GPS, gcj02 coordinates, high-accuracy mode and address data, with a scan span
		// of 1000 ms. MyLocationListener stops the client after handling a callback, so each
		// request is meant to produce one nearby search rather than a repeat every second.
		mbdLocationClient = new LocationClient(context);
		bdLocationLisener = new MyLocationListener();
		mbdLocationClient.registerLocationListener(bdLocationLisener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("gcj02"); // 设置坐标类型
		option.setProdName("com.talnodex.sales.4.0");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setScanSpan(1000);
		mbdLocationClient.setLocOption(option);
		
	}
	private void startLocation() {
		Log.i(TAG, "startLocation");
		// The isStarted checks here and in stopLocation make repeated start or stop calls
		// harmless.
		if (mbdLocationClient != null && !mbdLocationClient.isStarted()) {
			mbdLocationClient.start();
		}
	}

	private void stopLocation() {
		if (mbdLocationClient != null && mbdLocationClient.isStarted()) {
			mbdLocationClient.stop();
		}
	}

	/**
	 * <b>function 切换附近/全部客户选择处的箭头方向</b>
	 * <p>
	 * 
	 * @param isUp
	 *            : 是否显示向上的箭头
	 */

	private void showArrow(boolean isUp) {
		Drawable drawable = null;
		if (isUp) {
			drawable = getResources().getDrawable(R.drawable.temp_up);
		} else {
			drawable = getResources().getDrawable(R.drawable.temp_down);
		}
		// setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
		// first or the arrow has no size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mNearTextView.setCompoundDrawables(null, null, drawable, null);
	}

	private void createPopWindow() {
		// The popup is inflated once and then reused; width and height of -1 make it fill the
		// parent. Each call toggles it, flipping the arrow to match.
		if (mPopupWindow == null) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.temp_near_all_pop, null);
			mPopupWindow = new PopupWindow(view, -1, -1);
			allCustomerLayout = (LinearLayout) view
					.findViewById(R.id.all_customer_text);
			nearCustomerLayout = (LinearLayout) view
					.findViewById(R.id.near_customer_text);
			// Tapping the area below the popup's rows closes it through the pop_layout_bottom case
			// in onClick.
			mPopBottomView = view.findViewById(R.id.pop_layout_bottom);
			allCustomerLayout.setOnClickListener(this);
			nearCustomerLayout.setOnClickListener(this);
			mPopBottomView.setOnClickListener(this);
		}
		if (!mPopupWindow.isShowing()) {
			showArrow(true);
			mPopupWindow.showAsDropDown(findViewById(R.id.control_layout));
		} else {
			showArrow(false);
			mPopupWindow.dismiss();
		}

	}

	private void dissPopWindow() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			showArrow(false);
		}
	}

	/**
	 * Back first closes an open popup; only a second press leaves the screen, with the change
	 * result attached if isChange is set.
	 */
	private void finishHandler() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			showArrow(false);
		} else {
			if (isChange) {
				Intent intent = new Intent();
				intent.putExtra("change", true);
				setResult(TEMPVISIT_REQUEST_CODE, intent);
			}
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through finishHandler so it follows the same popup-first rule as the
			// top-left button.
			finishHandler();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void skip2VisitIng() {
		// When the visit module list is non-empty, opens CustomerVisitIngActivity directly. When
		// it is empty, the location screen is opened first. When it is null, nothing happens. In
		// both branches the customer at position is flagged "1" as a temporary visit.
		if (mVisitingHandler.getVisitModule() != null) {
			if (mVisitingHandler.getVisitModule().size() > 0) {
				VisitCustomer visitCustomer = mTempCustomVisitAdapter.getItem(position);
				visitCustomer.setTempVisitFalg("1");
				Intent intent = new Intent();
				intent.putExtra("code", visitCustomer.getCustomer().getCode());
				intent.putExtras(CustomerVisitIngActivity.visitOfToday(visitCustomer));
				intent.setClass(this, CustomerVisitIngActivity.class);
				startActivityForResult(intent, 3145745);
			} else {
				Intent intent = new Intent();
				intent.putExtra("titleName", "客户拜访");
				VisitCustomer visitCustomer = mTempCustomVisitAdapter.getItem(position);
				visitCustomer.setTempVisitFalg("1");
				intent.putExtra("customerCode", visitCustomer.getCustomer().getCode());
				skip2Location(this,intent);
			}
		}		
	}
	private void skip2AddCustomer() {
		Intent intent = new Intent(this,LocationDynamicActivity.class);
		intent.putExtra("moduleid", "44");
		intent.putExtra("modulesid", "32");
		intent.putExtra("titleName", "新增客户");
		intent.putExtra("btnName", "完成");
		startActivityForResult(intent, 3145873);
	}
	
	
	/**
	 * 
	 * <b>className TempCustomerVisitActivity</b>
	 * 
	 * <p>
	 * Description: 根据当前位置获取客户
	 * </p>
	 */
	private void getNearCustomer() {
		// Demo mode skips the location client and searches around fixed coordinates with an
		// accuracy of 1000.
		if (Config.isDemo()) {
			double latitude = 39.983444;
			double longitude =  116.314744;
			
			double accDistince = 1000;
			mCVhandler.nearCustomer(latitude, longitude, accDistince);
		} else {
			startLocation();
		}
		
	}
	
	private void showSearchLayout() {
		// Widths are read at click time, when both bars are already laid out. The top bar slides
		// out to the left while the search bar slides in from the right, both over 200 ms.
		TranslateAnimation mHideAction = new TranslateAnimation(
				0, -mTopLayout.getWidth(), 0, 0);
		mHideAction.setDuration(200);
		mTopLayout.startAnimation(mHideAction);
		mTopLayout.setVisibility(View.GONE);
		TranslateAnimation mShowAction = new TranslateAnimation(
				mTopLayout.getWidth(), 0, 0, 0);
		mShowAction.setDuration(200);
		mSearchLayout.startAnimation(mShowAction);
		mSearchLayout.setVisibility(View.VISIBLE);
	}

	private void hideSearchLayout() {
		// Clearing the text fires onTextChanged, which runs a search with an empty key before the
		// bars swap back. The soft keyboard is then hidden.
		mEdittext.setText("");
		TranslateAnimation mHideAction = new TranslateAnimation(0,
				mSearchLayout.getWidth(), 0, 0);
		mHideAction.setDuration(200);
		mSearchLayout.startAnimation(mHideAction);
		mSearchLayout.setVisibility(View.GONE);
		TranslateAnimation mShowAction = new TranslateAnimation(
				-mSearchLayout.getWidth(), 0, 0, 0);
		mShowAction.setDuration(200);
		mTopLayout.startAnimation(mShowAction);
		mTopLayout.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(mEdittext.getWindowToken(), 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every keystroke: it resets paging, switches to search mode and queries with the
		// full current text, so each change starts again from the first page.
		mCVhandler.clearPage();
		// 按关键字查询客户
		mCVhandler.setActionType(CustomerVisitHandler.SEARCH_ACTION);
		mCVhandler.queryCustomer(s.toString());
	}

	@Override
	public <T> void onHandlerListener(T t) {		
		// Posting instead of updating directly means the adapter is always changed inside
		// handleMessage, on the handler's thread.
		if (t instanceof Message) {
			// Messages from the handlers are forwarded as they are. Any other result is wrapped as
			// GET_ALL_CUSTOMER_VISIT, which replaces the whole list.
			handler.sendMessage((android.os.Message) t);
		} else {
			Message msg = new Message();
			msg.obj = t;
			msg.what = CustomerVisitHandler.GET_ALL_CUSTOMER_VISIT;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("position ======= " +(position -1));	
			// An expand index of -1 means no row is open. Clicking the open row closes it, while
			// clicking another row opens it, and the invalidate call redraws the previously open
			// row as collapsed.
			if(mTempCustomVisitAdapter.getExpandIndex() == -1){
				view.findViewById(R.id.visit_layout).setVisibility(View.VISIBLE);
				mTempCustomVisitAdapter.setExpandIndex(position);
			}else{
				if(position == mTempCustomVisitAdapter.getExpandIndex()){
					view.findViewById(R.id.visit_layout).setVisibility(View.GONE);
					mTempCustomVisitAdapter.setExpandIndex(-1);
				}else{
					view.findViewById(R.id.visit_layout).setVisibility(View.VISIBLE);
					mTempCustomVisitAdapter.setExpandIndex(position);
					mTempCustomVisitAdapter.notifyDataSetInvalidated();
				}
			}
	}

	@Override
	public void onVisitClick(int position) {
		LogApi.getInstance("talnodex/log/").debug(TAG, "onVisitClick position = "+ position);
		this.position = position;
		// Customers with visit status "1" go straight to skip2VisitIng. Others first go to the
		// location screen with their code; onActivityResult's 4097 branch reads "customerCode" and
		// "pointInfo" from a result.
		if(mTempCustomVisitAdapter.getItem(position).getCustomer().getVisitStatus().equals("1")){
			skip2VisitIng();
		}else {
			Intent intent = new Intent();
			intent.putExtra("titleName", "客户拜访");
			intent.putExtra("customerCode", mTempCustomVisitAdapter.getItem(position).getCustomer().getCode());
			skip2Location(this, intent);
		}
	}

	@Override
	public void onInfoClick(int position) {
		// Sets the same temporary-visit flag as the visit path before opening the detail screen.
		VisitCustomer visitCustomer = mTempCustomVisitAdapter.getItem(position);
		visitCustomer.setTempVisitFalg("1");
		skip2CustomerInfo(visitCustomer);
	}
	/**
	 * 
	 * <b>filename TempCustomerVisitActivity.java</b><b>function 跳转到客户详情</b>
	 * <p>
	 * 
	 */
	private void skip2CustomerInfo(VisitCustomer visitCustomer) {
		Intent intent = new Intent();
		intent.setClass(this, CustomerInfoDetailActivity.class);
		intent.putExtra("code", visitCustomer.getCustomer().getCode());
		startActivityForResult(intent, 9437329);
	}

	/**
	 * 
	 * <b>filename TempCustomerVisitActivity.java</b><b>function 处理定位结果并上传拜访，
	 * 或在其他页面返回后刷新客户列表</b>
	 * <p>
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 4097 with data uploads the visit, using the returned point and the customer
		// looked up by code, then continues to the visit screen through message 1048595. Any other
		// result with data re-reads visit statuses and falls back to reloading the current action
		// if that list is empty. A null data intent is ignored.
		if (4097 == requestCode
				&& null != data) {
			PointInfo pointInfo = (PointInfo) data
					.getParcelableExtra("pointInfo");
			VisitCustomer visitCustomer = mCVhandler
					.queryVisitCustomerByCode(data.getStringExtra("customerCode"));
			visitCustomer.setTempVisitFalg("1");
			mCVhandler.uploadVisit(pointInfo, visitCustomer,null);
			handler.sendEmptyMessage(1048595);
		} else if (null != data) {
			isChange = true;
			ArrayList<VisitCustomer> list = mCVhandler.queryCustomerVisitStatus();
			if(list != null && list.size() > 0){
				Message msg = new Message();
				msg.obj = list;
				msg.what = 1048598;
				handler.sendMessage(msg);
			}else{
				mCVhandler.clearPage();
				mCVhandler.getCurrentActionData();
			}
			
		}
		
	}

	/**
	 * Only the cache, GPS and network result types count as a fix. Any other type reports failure
	 * through message 1048594 and stops the client.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			int type = location.getLocType();
			boolean located = false;
			if (type == BDLocation.TypeCacheLocation
					|| type == BDLocation.TypeGpsLocation
					|| type == BDLocation.TypeNetWorkLocation) {
				located = true;
			}
			if (!located) {
				handler.sendEmptyMessage(1048594);
				stopLocation();
			} else {
				Log.i(TAG, "定位 location is not null,mLongitude = "
						+ location.getLongitude() + " and mLatitude = "
						+ location.getLatitude());
				// The fix arrives in gcj02, as set in initBdLoc, and is converted to WGS84 before
				// searching. The location's radius is passed as the search accuracy.
				double[] loc = UtilConverter.gcj02ToWgs84(location.getLatitude(), location.getLongitude());
				double latitude = loc[0];
				double longitude = loc[1];
				double accuracy = location.getRadius();
				mCVhandler.nearCustomer(latitude, longitude, accuracy);
				stopLocation();
			}
		}

	}

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Pull-to-refresh resets paging and syncs; the SYNC_DATA_SUCCESS message then replaces the
        // whole list.
        mXListView_ptr.setRefreshTime(DeviceTools.getDate(new Date().getTime(),"yyyy-MM-dd HH:mm:ss"));
        mCVhandler.clearPage();
        mCVhandler.syncCustomer();
    }

   

    @Override
    public void onMoreRefresh() {
        // Action type 2 fetches the next page of all customers, and type 1 fetches the next page
        // of the stored search key. Any other type, such as nearby mode, only stops the load-more
        // footer.
        if(mCVhandler.getActionType() == 2){
        	mCVhandler.getCustomer();
		}else if(mCVhandler.getActionType() == 1){
			mCVhandler.queryCustomer(mCVhandler.getSerachKey());
		}else{
			mXListView.stopNoMore();
		}
    }

	@Override
	public void onListViewScrolled() {
		
	}

}
