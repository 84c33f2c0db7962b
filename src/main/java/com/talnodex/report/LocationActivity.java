/*
 * Shows location points or a day's movement track on a map for an organization picked from a menu
 * or search box, and drives the data requests behind them. onCreate wires the top bar, search box,
 * organization menu and calendar popup, then sends Request parcels to the report service: one for
 * the organization tree and one for the launch request. Every reply comes back through
 * onReportData, which updates the status line, records the reply's code in currentCode and posts
 * drawing work to LocationHandler. The handler draws one point, many points or a track through
 * MapBoundsHelper and TrajectoryRenderer, sizes popups, and turns calendar picks and errors into
 * requests or dialogs. modeAdapter's filter type (1, 2 or 3) is the shared mode that decides which
 * request type a refresh or search pick sends.
 */
package com.talnodex.report;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.application.SOSApplication;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.report.calendar.CalendarPopup;
import com.talnodex.report.util.DeviceUtil;
import com.talnodex.report.model.LocationInfo;
import com.talnodex.report.model.Organization;
import com.talnodex.report.model.OrganizationInfo;
import com.talnodex.report.model.Request;
import com.talnodex.report.model.TrajectoryInfo;
import com.talnodex.sales.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 实时定位、轨迹查看界面
 */
@Deprecated
@SuppressLint("NewApi")
public class LocationActivity extends BaseActivity implements
		LocationPopupWindow.ActionListener{
	
	private TextView titleView;
	/**
	 * Besides feeding search suggestions, its filter type acts as the screen mode: 1 and 3 are
	 * point modes and 2 is track mode. Refresh, search picks, onAction and onReportData all read
	 * or set it.
	 */
	private SearchAdapter modeAdapter;
	private LocationPopupWindow organizationMenu;// 组织结构下拉列表视图
	private CalendarPopup calendarPopup; //时间控件
	/**
	 * These four sizes stay 0 until handler message 100 runs, so a popup opened before then gets
	 * zero sizes.
	 */
	private int popupHeight = 0;
	private int popupWidth = 0;
	private int calendarHeight = 0;
	private int calendarWidth = 0;
	private ProgressBar progressBar; //进度条
	private AutoCompleteTextView searchView; 
	private Button searchButton;//搜索按钮
	private Button refreshButton; //更新按钮
	private ImageView backButton;//返回按钮
	private Button calendarButton; //日期按钮
	private TextView updateTimeView; //更新时间视图
	private ImageView menuButton; //菜单按钮
	/**
	 * Seeded from the launch request, then overwritten by every non-organization-tree reply;
	 * refreshes, calendar picks and menu selection all use it.
	 */
	private String currentCode; // 当前请求的组织代码
	/**
	 * Stays null until the first organization-tree reply arrives; the menu button uses null as its
	 * cue to request the tree again.
	 */
	private ArrayList<Organization> organizations;//大区组织结构集合
	private ArrayList<Organization> childOrganizations; //子组织结构集合
	private MapBoundsHelper locationAdapter;//地图定位点绘制辅助类
	private TrajectoryRenderer trajectoryAdapter;//地图轨迹绘制辅助类
	private LocationHandler handler = null; //主handler响应界面消息
	private SimpleDateFormat visitDateFormat; //定位更新时间格式化
	private SimpleDateFormat trajectoryDateFormat; //轨迹查看时间
	private SimpleDateFormat requestDateFormat; //请求日期格式化
	/**
	 * trajectoryDate is the text shown in the status line, while requestDate is what gets sent to
	 * the service; both start as today and are replaced by calendar picks.
	 */
	private String trajectoryDate; //历史轨迹格式化时间
	private String requestDate; //请求时间
	private int screenWidth;//屏幕宽度

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this line comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		SOSApplication application = (SOSApplication) getApplication();
		setContentView(R.layout.activity_report_location); 
		// Asks for the organization tree with code "-1" and type 11; the reply fills organizations
		// in onReportData's type 11 branch.
		Request request = new Request();
		request.setCode("-1");
		request.setType(11);
		Intent intent = new Intent("com.ixnofen.report.ReportService");
		intent.putExtra("REQUEST", request);
		startService(intent);
		Toast.makeText(this, this.getResources().getString(R.string.report_organization_popup_tip), Toast.LENGTH_SHORT).show();
		handler = new LocationHandler(this);
		// The sizing is queued rather than done inline, so it runs only after onCreate has
		// returned.
		handler.sendEmptyMessage(100); // sizes the popups to the screen
		visitDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_visit_date_format));
		trajectoryDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_trajectory_date_format));
		requestDateFormat = new SimpleDateFormat(getResources().getString(R.string.report_trajectory_request_date_format));
		// Both strings come from one Date, so the displayed day and the requested day always
		// agree.
		Date todayDate = new Date();
        trajectoryDate = trajectoryDateFormat.format(todayDate );
        requestDate = requestDateFormat.format(todayDate);
		titleView = (TextView) findViewById(R.id.top_activity_name);
		progressBar = (ProgressBar) findViewById(R.id.location_progress);
		progressBar.setVisibility(View.VISIBLE);
		searchView = (AutoCompleteTextView) findViewById(R.id.edittext_search);
		modeAdapter = new SearchAdapter(this);
		searchView.setAdapter(modeAdapter);
		// A picked suggestion leaves search mode, clears the map and sends a request for the
		// picked code. In point modes (1 or 3) the request is type 1; in track mode (2) it is type
		// 12 with requestDate.
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(LocationActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				clearResults();
				progressBar.setVisibility(View.VISIBLE);
				searchView.setVisibility(View.GONE);
				backButton.setImageResource(R.drawable.top_left_img);
				refreshButton.setVisibility(View.VISIBLE);
				searchButton.setVisibility(View.VISIBLE);
				// Filter 3 also sends type 1, so a search pick made in multi-point mode asks for
				// the single-point kind of reply.
				if(modeAdapter.getFilterType() == 1 || modeAdapter.getFilterType() == 3){
					String code = modeAdapter.getItemCode(position);
					Request request = new Request();
					request.setCode(code);
					request.setType(1);
					Intent intent = new Intent("com.ixnofen.report.ReportService");
					intent.putExtra("REQUEST", request);
					startService(intent);
				}
				if(modeAdapter.getFilterType() == 2){
					calendarButton.setVisibility(View.VISIBLE);
					String code = modeAdapter.getItemCode(position);
					Request request = new Request();
					request.setCode(code);
					request.setStartDate(requestDate);
					request.setType(12);
					Intent intent = new Intent("com.ixnofen.report.ReportService");
					intent.putExtra("REQUEST", request);
					startService(intent);
				}
			}
		});
		searchButton = (Button) findViewById(R.id.top_right_btn_search);
		// Switches the top bar into search mode by showing the search box and hiding refresh,
		// calendar and search; the back button reverses this.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setVisibility(View.VISIBLE);
				backButton.setImageResource(R.drawable.ffrs_back);
				refreshButton.setVisibility(View.GONE);
				calendarButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
			}
		});
		calendarButton = (Button) findViewById(R.id.top_right_btn_calendar);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup is built on each click. It is given the handler so the picked date
				// arrives as MSG_DATE_SELECTED, and it uses the sizes computed by message 100.
				calendarPopup = new CalendarPopup(LocationActivity.this,
						handler,calendarHeight,calendarWidth);
				calendarPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						
					}
				});
				calendarPopup.showAtLocation((View) findViewById(R.id.parentview), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
			}
		});
		refreshButton = (Button) findViewById(R.id.top_right_btn_refesh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible progress bar counts as a request in flight, so refresh is refused
				// rather than sending a second, overlapping request.
				if(progressBar.getVisibility() == View.VISIBLE){
					Toast.makeText(LocationActivity.this, "正在刷新...", Toast.LENGTH_SHORT).show();
				} else if(DeviceUtil.isNetworkAvailable()){
					// Filter-type-to-request mapping, always using currentCode: filter 1 sends
					// type 1, filter 3 sends type 2, and filter 2 sends type 3 with requestDate.
					if(modeAdapter.getFilterType() == 1){
						Request request = new Request();
						request.setCode(currentCode);
						request.setType(1);
						Intent intent = new Intent("com.ixnofen.report.ReportService");
						intent.putExtra("REQUEST", request);
						startService(intent);
					}
					if(modeAdapter.getFilterType() == 3){
						Request request = new Request();
						request.setCode(currentCode);
						request.setType(2);
						Intent intent = new Intent("com.ixnofen.report.ReportService");
						intent.putExtra("REQUEST", request);
						startService(intent);
					}
					if(modeAdapter.getFilterType() == 2){
						Request request = new Request();
						request.setCode(currentCode);
						request.setStartDate(requestDate);
						request.setType(3);
						Intent intent = new Intent("com.ixnofen.report.ReportService");
						intent.putExtra("REQUEST", request);
						startService(intent);
					}
					progressBar.setVisibility(View.VISIBLE);
				} else{
					// With no network, no request is sent and the progress bar stays hidden, so
					// refresh can be tried again.
					showDialog(getResources().getString(R.string.report_service_no_internetconnect));
				}
			}
		});
		backButton = (ImageView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back has two roles: if the search box is open it restores the normal top bar;
				// otherwise it stops the report service and closes the screen.
				if(searchView.getVisibility() == View.VISIBLE){
				    InputMethodManager imm = (InputMethodManager) getSystemService(LocationActivity.this.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
					searchView.setVisibility(View.GONE);
					backButton.setImageResource(R.drawable.top_left_img);
					refreshButton.setVisibility(View.VISIBLE);
					//轨迹查看时，调出时间控件
					if(modeAdapter.getFilterType() != 2){
						calendarButton.setVisibility(View.INVISIBLE);
					}else{
						calendarButton.setVisibility(View.VISIBLE);
					}
					searchButton.setVisibility(View.VISIBLE);
				} else{
					Intent intent = new Intent("com.ixnofen.report.ReportService");
					stopService(intent);
					LocationActivity.this.finish();
				}
			}
		});
		menuButton = (ImageView) findViewById(R.id.imageview_organization_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu opens at once with whatever lists exist, even null. When a type 11
				// reply arrives and the menu is still showing, onReportData passes it the new
				// lists through setData.
				showOrganizationMenu();
				if(organizations == null){
					Request request = new Request();
					request.setCode("-1");
					request.setType(11);
					Intent intent = new Intent("com.ixnofen.report.ReportService");
					intent.putExtra("REQUEST", request);
					startService(intent);
				}
			}
		});
		updateTimeView = (TextView)findViewById(R.id.report_updatetime_tip);
		updateTimeView.requestFocus();
		locationAdapter = new MapBoundsHelper(this);
		trajectoryAdapter = new TrajectoryRenderer(this);
		Intent launchIntent = getIntent();
		// The launching intent must carry a Request under "REQUEST". Types 9 and 10 open point
		// mode (filter 1); any other type opens track mode (filter 2).
		Request startRequest = launchIntent.getParcelableExtra("REQUEST");
		if(startRequest.getType() == 9 || startRequest.getType() == 10){
			calendarButton.setVisibility(View.GONE);
			titleView.setText(getResources().getString(R.string.report_real_location));
			modeAdapter.setFilterType(1);
	        updateTimeView.setText(getResources().getString(R.string.report_nolocationtem_tip));
		} else{
			titleView.setText(getResources().getString(R.string.report_trajectory_quary));
			modeAdapter.setFilterType(2);
			updateTimeView.setText(getResources().getString(R.string.report_notrajectorytem_tip));
		}
		// currentCode is set before the launch request goes out, so its reply is treated as coming
		// from the same organization.
		currentCode = startRequest.getCode();
		Intent service = new Intent("com.ixnofen.report.ReportService");
		service.putExtra("REQUEST", startRequest);
		startService(service);
		CalendarPopup.init();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onReportData(Object obj, Request request, String result,int exceptionType) {
		int type = request.getType();
		// Any reply hides the progress bar, including organization-tree replies, even if another
		// request is still outstanding.
		progressBar.setVisibility(View.GONE);
		// Map layers are cleared before anything new is drawn, or when another organization's reply
		// brings nothing. Organization-tree replies leave them alone.
		if(type != 11 && (obj != null || !request.getCode().equals(currentCode))){
			clearResults();
		}
		if(type == 9 || type == 1){
			if(obj != null){
				if(result != null && !"".equals(result)){
					// result must be a decimal count of milliseconds; Long.valueOf throws
					// NumberFormatException on anything else.
					String visitDate = visitDateFormat.format(Long.valueOf(result));
					updateTimeView.setText(getResources().getString(R.string.report_updatetime)+visitDate);
				}
				// Drawing is posted to the handler rather than done here, so it runs after this
				// callback returns; type 9/1 payloads are one LocationInfo.
				Message message = new Message();
				message.what = 9;
				message.obj = obj;
				handler.sendMessage(message);
			}else if(exceptionType == 0){
				if(type == 9){
					updateTimeView.setText(getResources().getString(R.string.report_nolocationtem_tip));
				}
				if(type == 1){
					updateTimeView.setText(getResources().getString(R.string.report_notlocation_tip));
				}
			}
			// The filter type follows the kind of reply, so the next refresh repeats the same kind
			// of request.
			modeAdapter.setFilterType(1);
		} 
		if(type == 10 || type == 2){
			if(obj != null){
				if(result != null && !"".equals(result)){
					String visitDate = visitDateFormat.format(Long.valueOf(result));
					updateTimeView.setText(getResources().getString(R.string.report_updatetime)+visitDate);
					
				}
				Message message = new Message();
				message.what = 10;
				message.obj = obj;
				// Type 10/2 payloads are a list of LocationInfo, which handler case 10 draws as
				// many points.
				handler.sendMessage(message);
			}else if(exceptionType == 0){
				if(type == 10){
					updateTimeView.setText(getResources().getString(R.string.report_nolocationtem_tip));
				}
				if(type == 2){
					updateTimeView.setText(getResources().getString(R.string.report_notlocation_tip));
				}
			}
			modeAdapter.setFilterType(3);
		}  
		if(type == 12 || type == 3){
			if(obj != null){
				 // The date is split on "-", and parts 1 and 2 are shown as month (月) and day (日);
				 // fewer than three parts throws ArrayIndexOutOfBoundsException.
				 String time = ((TrajectoryInfo)obj).getDate();
				 if(time != null && !"".equals(time)){
					 String[] times = time.split("-");
					 updateTimeView.setText(getResources().getString(R.string.report_trajectory_quary_time)+trajectoryDate+"  "+
		        					getResources().getString(R.string.report_trajectory_current_time)+times[1]+"月"+times[2]+"日");
				 }
				 Message message = new Message();
				 message.what = 12;
				 message.obj = obj;
				 handler.sendMessage(message);
			 }else if(exceptionType == 0){
					// An empty reply for the same code does not trigger clearResults, so an
					// already drawn track stays. The status line then keeps showing that track's
					// time instead of a no-track tip.
					if(request.getCode().equals(currentCode) && trajectoryAdapter.getInfo() != null){
						updateTimeView.setText(getResources().getString(R.string.report_trajectory_quary_time)+trajectoryDate+"  "+
	        					getResources().getString(R.string.report_trajectory_current_time)+trajectoryDateFormat.format(Long.valueOf(trajectoryAdapter.getInfo().getTime())));
						
					} else {
						if(type == 12){
							updateTimeView.setText(getResources().getString(R.string.report_notrajectorytem_tip));
						}
						if(type == 3){
							updateTimeView.setText(getResources().getString(R.string.report_trojectory_null));
						}
					}
			 } else{
					// On an error, the status line only changes when a track for the same code is
					// still drawn; otherwise it is left untouched.
					if(request.getCode().equals(currentCode) && trajectoryAdapter.getInfo() != null){
						updateTimeView.setText(getResources().getString(R.string.report_trajectory_quary_time)+trajectoryDate+"  "+
	        					getResources().getString(R.string.report_trajectory_current_time)+trajectoryDateFormat.format(Long.valueOf(trajectoryAdapter.getInfo().getTime())));
						
					}
			 }
			modeAdapter.setFilterType(2);
		} 
		if (type == 11) {
			// The tree reply splits into two lists: organizations feed the menu, and
			// childOrganizations feed search suggestions. An open menu is refreshed in place.
			OrganizationInfo tree = (OrganizationInfo)obj;
			if(tree != null){
				organizations = tree.getOrganizations();
				childOrganizations = tree.getChildOrganizations();
				modeAdapter.setItems(childOrganizations);
				if(organizationMenu != null && organizationMenu.isShowing()){
					organizationMenu.setData(organizations, childOrganizations);
				}
			} else if(exceptionType == 0){
				Toast.makeText(this, "无组织结构数据", Toast.LENGTH_SHORT).show();
			}
		}
		// Every reply except organization-tree replies (type 11) overwrites currentCode with its
		// request's code. Later refreshes and the selected menu index follow the last reply,
		// not the last user pick.
		if(type != 11){
			currentCode = request.getCode();
		}
		// Errors are reported last, after the status line and the filter type have been updated.
		showErrorToast(exceptionType);
	}
	
	private void showOrganizationMenu(){
		// Falls back to today if requestDate is empty. A fresh popup is built each time,
		// preselected at the index of currentCode's organization.
		if(requestDate == null || "".equals(requestDate)){
			requestDate = requestDateFormat.format(new Date());
		}
		organizationMenu = new LocationPopupWindow(this,
				popupHeight,popupWidth,organizations,childOrganizations,requestDate,getSelectedOrganizationIndex());
		organizationMenu.setListener(this);
		organizationMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		organizationMenu.showAtLocation((View) findViewById(R.id.parentview), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
	}

	@Override
	public void onAction(int action) {
		if(action == 1 || action == 3){
			titleView.setText(getResources().getString(R.string.report_real_location));
			// The calendar button is only touched while the search box is hidden, because search
			// mode hides it and the back button restores it on exit.
			if(searchView!= null && searchView.getVisibility() == View.GONE){
				calendarButton.setVisibility(View.INVISIBLE);
			}
		} else{
			if(searchView != null && searchView.getVisibility() == View.GONE){
				calendarButton.setVisibility(View.VISIBLE);
			}
			titleView.setText(getResources().getString(R.string.report_trajectory_quary));
		}
		modeAdapter.setFilterType(action);
	}

	//处理异常
	private void showErrorToast(int exceptionType){
		// Error text travels to the handler as message 1002. Case 0 posts nothing, and any code
		// other than 1–3 is ignored.
		Message message = new Message();
		message.what = 1002;
		switch (exceptionType) {
			case 0:
				// 没有异常
				getResources().getString(R.string.report_service_no_exception);
				break;

			case 2:
				//网络、服务器异常
				message.obj = getResources().getString(R.string.report_service_error_exception);
				handler.sendMessage(message);
				break;

			case 1:
				//访问超时
				message.obj = getResources().getString(R.string.report_service_timeout_exception);
				handler.sendMessage(message);
				break;
			case 3:
				//数据异常
				message.obj = getResources().getString(R.string.report_service_data_exception);
				handler.sendMessage(message);
				break;
			default:
				break;
			}
	}
	
	//清空地图图层
	private void clearResults(){
		// Exceptions from either renderer are printed and swallowed so callers carry on. If the
		// track reset throws, the point reset is skipped.
		try {
			trajectoryAdapter.reset();
			locationAdapter.onReset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//自定义弹出框
	private void showDialog(String reason) {
		// A one-button alert; the button's listener is empty, so clicking it does nothing beyond
		// what DialogHelper itself does.
		DialogHelper.getInstance(this).showAlertDialog("提示",
				reason, "确定",
				new DialogHelper.OnDialogBottomButtonClickListener() {

					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}
	
	//主handler类，负责界面消息处理
	class LocationHandler extends Handler {
		/**
		 * The handler holds the activity only through a WeakReference and reads its fields through
		 * activityRef.get().
		 */
		WeakReference<LocationActivity> activityRef;
		LocationHandler(LocationActivity activity) {
			activityRef = new WeakReference<LocationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final LocationActivity activity = activityRef.get();
			Intent service;
			Request request;
			switch (msg.what) {
				case 9: { // 单个定位点绘制
					// Both layers are reset before drawing, so points never overlap an earlier
					// track.
					activity.locationAdapter.onReset();
					activity.trajectoryAdapter.reset();
					LocationInfo location = (LocationInfo) msg.obj;
					// The single LocationInfo is wrapped in a one-element list so both point cases
					// go through setLocations.
					ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
					locations.add(location);
					activity.locationAdapter.setLocations(locations);
					break;
				}
				case 10: {// 多个定位点绘制
					activity.locationAdapter.onReset();
					activity.trajectoryAdapter.reset();
					@SuppressWarnings("unchecked")
					ArrayList<LocationInfo> locations = (ArrayList<LocationInfo>) msg.obj;
					activity.locationAdapter.setLocations(locations);
					break;
				}
				case 100: { //界面高度宽度确定
					if (LocationActivity.this.popupHeight == 0) {
						DisplayMetrics windowManager = new DisplayMetrics();
						windowManager = LocationActivity.this.getResources().getDisplayMetrics();
						int realHeight = windowManager.heightPixels;
						LocationActivity.this.screenWidth = windowManager.widthPixels;
						Rect rect = new Rect();
						LocationActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
						int statusBarHeight = rect.top;
						// Size popups to the screen minus the status bar. With heightPixels 1920
						// and a status bar of 60: (1920-60)*24/26+1 = 1716+1 = 1717 (integer
						// division), and width 1080*9/10 = 972. The zero check means this runs
						// once, on the message onCreate sends.
						LocationActivity.this.popupHeight = (realHeight - statusBarHeight) * 24 / 26 + 1;
						LocationActivity.this.popupWidth = windowManager.widthPixels * 9 / 10;
						LocationActivity.this.calendarHeight = (realHeight - statusBarHeight) * 24 / 26 + 1;
						LocationActivity.this.calendarWidth = windowManager.widthPixels;
					}
					break;
				}
				case 12:{ //轨迹回放
					// Same reset of both layers as the point cases; the TrajectoryInfo is then
					// drawn as a track.
					activity.trajectoryAdapter.reset();
					activity.locationAdapter.onReset();
					TrajectoryInfo info = (TrajectoryInfo)msg.obj;
					activity.trajectoryAdapter.drawTrajectory(info);
					break;
				}
				case CalendarPopup.MSG_DATE_SELECTED:{ //选择日期后刷新轨迹
					// The calendar sends a comma-separated string. Part 1 is a millisecond
					// timestamp, reformatted into request format; part 2 is the display text, used
					// as is. At least three parts are required.
					String time = (String)msg.obj;
					if(time != null && !"".equals(time)){
						String[] parms = time.split(",");
						activity.requestDate = activity.requestDateFormat.format(Long.valueOf(parms[1]));
						activity.trajectoryDate = parms[2];
					}
					if(activity.progressBar.getVisibility() == View.VISIBLE){
						Toast.makeText(activity, "正在刷新,请稍候", Toast.LENGTH_SHORT).show();
					} else{
						// Start and end are both requestDate, so a calendar pick always asks for a
						// single day's track (type 3) for currentCode.
						request = new Request();
						request.setCode(activity.currentCode);
						request.setType(3);
						request.setStartDate(activity.requestDate);
						request.setEndDate(activity.requestDate);
						service = new Intent("com.ixnofen.report.ReportService");
						service.putExtra("REQUEST", request);
						activity.startService(service);
						activity.progressBar.setVisibility(View.VISIBLE);
						// The request is sent and the progress bar shown before the network check,
						// so with no network the dialog appears while the bar stays visible until
						// a reply comes.
						if(!DeviceUtil.isNetworkAvailable()){
							activity.showDialog(activity.getResources().getString(R.string.report_service_no_internetconnect));
						}
					}
					break;
				}
				case 1002:{// 错误信息对话框
					// Error dialogs are suppressed while offline.
					if(DeviceUtil.isNetworkAvailable()){
						activity.showDialog(msg.obj.toString());
					}
					break;
				}
				default:
					break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key stops the report service, then the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent("com.ixnofen.report.ReportService");
			stopService(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//获取选择组织结构的Index
	public int getSelectedOrganizationIndex() {
		// Returns the menu index of currentCode: its own position in organizations, or else the
		// position of its parent if it is a child. For example, a child whose parentCode matches
		// organizations.get(2) gives 2. If organizations is null or nothing matches, the result is
		// 0. currentCode must be non-null, and childOrganizations must be non-null whenever
		// organizations is.
		if(organizations != null){
			for (int index=0;index<organizations.size();index++) {
				if(currentCode.equals(organizations.get(index).getCode())){
					return index;
				}
			}
			for (int i=0;i<childOrganizations.size();i++) {
				if(currentCode.equals(childOrganizations.get(i).getCode())){
					for (int j=0;j<organizations.size();j++) {
						if(childOrganizations.get(i).getParentCode().equals(organizations.get(j).getCode())){
							return j;
						}
					}
				}
			}
		}
		return 0;
	}
}
