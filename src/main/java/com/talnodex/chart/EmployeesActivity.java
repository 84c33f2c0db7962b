/*
 * Shows employees on a map in two modes: live locations and a single employee's trajectory for a
 * date. initView swaps the layout's map placeholder for a TalnodexMapView and registers the shared
 * handler with it. The first message 100 measures popup sizes and loads the organization tree,
 * whose result starts a location load for its first group. Location results fill
 * LocationOverlayManager through statusFilter and refresh the per-status badge counts. Selections
 * from the organization popup, marker taps and returned activity results switch viewMode and start
 * loaders; viewMode, organizations and trajectoryDate decide what refresh, back and the date
 * picker reload.
 */
package com.talnodex.chart;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.application.PageTracker;
import com.talnodex.exreport.data.LocationFetcher;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.dao.OrganizationResult;
import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.exreport.loader.LocationLoader;
import com.talnodex.exreport.loader.OrganizationTreeLoader;
import com.talnodex.exreport.loader.TrajectoryLoader;
import com.talnodex.exreport.util.Constants;
import com.talnodex.exreport.view.LocationOverlayManager;
import com.talnodex.exreport.view.OrganizationPopupWindow;
import com.talnodex.exreport.view.TrajectoryOverlay;
import com.talnodex.exreport.widget.CenteredRadioImageButton;
import com.talnodex.exreport.widget.DatePickerDialog2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.SegmentedRadioGroup;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.report.GPSCollectChartActivity;
import com.talnodex.report.util.DeviceUtil;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own click listener, status-filter radio listener and organization-popup selection
 * listener, so every user action reaches one of the methods below.
 */
@SuppressLint("NewApi")
public class EmployeesActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		OrganizationPopupWindow.OrganizationSelectListener {
	private TalnodexMapView mapView = null;
	private OrganizationPopupWindow organizationPopup;
	private DatePickerDialog2 dateDialog;
	private LocationOverlayManager locationView;
	private TrajectoryOverlay trajectoryView;
	private ImageView backButton;
	private Button menuButton;
	private Button calendarButton, refreshButton;
	private TextView updateTimeView;
	private TextView titleView;
	private Button jobButton, totalButton;

	/**
	 * Latest organization tree; it stays null until the first load succeeds, and while it is null
	 * the organization menu shows an error instead of the popup.
	 */
	private OrganizationResult report;
	/**
	 * Staff currently shown; refresh, calendar confirmation and back all reuse it, and trajectory
	 * requests use only element 0.
	 */
	private ArrayList<Organization> organizations;
	/**
	 * Popup height also serves as a flag: zero means message 100 has not been handled yet, so the
	 * measuring and first tree load still have to run.
	 */
	private int popupHeight = 0;
	private int popupWidth = 0;
	private int dialogHeight = 0;
	private int halfWidth = 0;
	/**
	 * Read from preferences in initView and passed to every OrganizationTreeLoader.
	 */
	private String employeeCode = null;
	private SegmentedRadioGroup segmentedGroup;
	private String locationUpdateTime;
	/**
	 * Formatted with trajectoryDateFormat; setUpdateTime drops its first five characters, so the
	 * format must produce more than five.
	 */
	private String trajectoryDate;
	private SimpleDateFormat locationDateFormat;
	private SimpleDateFormat trajectoryDateFormat;
	/**
	 * Decides which loader refresh starts, how setUpdateTime builds its text, and whether back
	 * finishes the activity or returns to location mode.
	 */
	private int viewMode = Constants.REPORT_STATUS_LOCATION;
	private long currentTime;
	/**
	 * Set once in initView; organization-load errors are retried only while less than 15000 ms
	 * have passed since then.
	 */
	private long startTime;

	/** 处理Main部分的消息 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 下载组织结构成功 */
			case Constants.REPORT_ORGANIZATION_MSG:
				report = (OrganizationResult) msg.obj;
				if (organizationPopup != null && organizationPopup.isShowing()) {
					organizationPopup.refresh(report);
				}
				// Only the first group is loaded; an empty group list leaves organizations
				// unchanged and starts no location load.
				if (report.getGroups().size() != 0) {
					organizations = report.getGroups().get(0);
					new LocationLoader(EmployeesActivity.this, handler,
							report.getGroups().get(0), true).start();
				}
				break;
			/** 组织结构加载返回，arg1非0表示网络错误 */
			case Constants.REPORT_ORGANIZATION_SYNC_MSG:
				// On failure only a toast is shown; report and organizations keep their previous
				// values.
				if (msg.arg1 != Constants.SYNCHRONIZED_SUCCESS) {
					Toast.makeText(EmployeesActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
				} else {
					report = (OrganizationResult) msg.obj;
					if (organizationPopup != null && organizationPopup.isShowing()) {
						organizationPopup.refresh(report);
					}
					if (report.getGroups().size() != 0) {
						organizations = report.getGroups().get(0);
						new LocationLoader(EmployeesActivity.this, handler, organizations, true).start();
					}
				}
				break;

			/** 重新开始，用于定时刷新 */
			case Constants.REPORT_ORGANIZATION_ERR_MSG:
				// Example: an error 9 s after startTime requests the tree again, while one at 16 s
				// shows the dialog and stops. Because startTime is never reset, retries end for
				// the rest of the activity's life.
				dissmissProgress();
				currentTime = System.currentTimeMillis();
				if (currentTime - startTime > 15000) {
					DialogHelper.getInstance(EmployeesActivity.this).showDialog("提示", "尚未获得定位数据，请稍候重试。", "确定",
							new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
						}
					});
				} else {
					new OrganizationTreeLoader(EmployeesActivity.this, handler, employeeCode, false).start();
				}
				break;

			/** 第一次设置地图放大倍数完成 */
			case 100:
				// Runs once: later zoom messages find popupHeight set and do nothing.
				if (popupHeight == 0) {
					new OrganizationTreeLoader(EmployeesActivity.this, handler, employeeCode, false).start();
					mapView.setZoom(20);
					DisplayMetrics dm = new DisplayMetrics();
					dm = getResources().getDisplayMetrics();
					int screenHeight = dm.heightPixels;

					// The top of the visible display frame is taken as the status bar height.
					// Example: heightPixels 1920, rect.top 72 and widthPixels 1080 give
					// popupHeight and dialogHeight 1848 and halfWidth 540.
					Rect rect = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
					int statusBarHeight = rect.top;
					int contentViewHeight = dm.heightPixels - statusBarHeight;

					popupHeight = contentViewHeight;
					popupWidth = dm.widthPixels;
					dialogHeight = screenHeight - statusBarHeight;
					halfWidth = dm.widthPixels / 2;
				}
				break;

			/** 定位信息加载成功 */
			case Constants.REPORT_LOCATION_MSG:
				// Replaces all markers, applies the current statusFilter, and takes the update
				// time from LocationFetcher rather than from the message.
				dissmissProgress();
				clearOverlays();
				if (locationView != null) {
					locationView.clearAll();
				}
				ArrayList<LocationInfo> marks = (ArrayList<LocationInfo>) msg.obj;
				// An empty or null list still reaches setLocations and updateStatusCounts, so the
				// badges drop to zero.
				if (marks == null || marks.size() == 0) {
					Toast.makeText(EmployeesActivity.this, "没有对应的定位信息,请刷新", Toast.LENGTH_SHORT).show();
				}
				locationView.setLocations(marks, statusFilter);
				String updateTime = new LocationFetcher(EmployeesActivity.this).getLastUpdateTime();
				setUpdateTime(updateTime);
				updateStatusCounts(marks);
				break;

			/** 定位信息加载返回，arg1非0表示网络错误 */
			case Constants.REPORT_LOCATION_SYNC_MSG:
				dissmissProgress();
				// A failed sync still redraws from whatever list msg.obj carries.
				if (msg.arg1 != Constants.SYNCHRONIZED_SUCCESS) {
					Toast.makeText(EmployeesActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				clearOverlays();
				ArrayList<LocationInfo> lastMarks = (ArrayList<LocationInfo>) msg.obj;
				if (lastMarks == null || lastMarks.size() == 0) {
					Toast.makeText(EmployeesActivity.this, "没有对应的定位信息,请刷新", Toast.LENGTH_SHORT).show();
				}
				locationView.setLocations(lastMarks, statusFilter);
				String last_updateTime = new LocationFetcher(EmployeesActivity.this).getLastUpdateTime();
				setUpdateTime(last_updateTime);
				updateStatusCounts(lastMarks);
				break;

			/** 轨迹信息加载成功 */
			case Constants.REPORT_TRAJECTORY_MSG:
				clearOverlays();
				TrajectoryInfo result = (TrajectoryInfo) msg.obj;
				// With no trajectory the handler returns early; setUpdateTime(null) in trajectory
				// mode writes the date followed by the no-trajectory text.
				if (result == null) {
					dissmissProgress();
					Toast.makeText(EmployeesActivity.this, "没有对应的轨迹信息,请刷新", Toast.LENGTH_SHORT).show();
					setUpdateTime(null);
					return;
				}
				trajectoryView.drawTrajectory(result);
				setUpdateTime(result.getUpdateTime());
				break;
			/** 轨迹信息加载返回，arg1非0表示网络错误 */
			case Constants.REPORT_TRAJECTORY_SYNC_MSG:
				clearOverlays();
				TrajectoryInfo syncedTrajectory = (TrajectoryInfo) msg.obj;
				// On failure the handler returns before drawing, so the overlay stays cleared and
				// the update text is left unchanged.
				if (msg.arg1 != Constants.SYNCHRONIZED_SUCCESS) {
					Toast.makeText(EmployeesActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
					return;
				}

				if (syncedTrajectory == null) {
					dissmissProgress();
					Toast.makeText(EmployeesActivity.this, "没有对应的轨迹信息", Toast.LENGTH_SHORT).show();
					setUpdateTime(null);
					return;
				}
				trajectoryView.drawTrajectory(syncedTrajectory);
				setUpdateTime(syncedTrajectory.getUpdateTime());
				break;
			case Constants.REPORT_LOCATION_MAP_SUCESS:
				dissmissProgress();
				break;
			/** 日历控件选择日期，确认操作 */
			case Constants.REPORT_CALENDAR_MSG:
				dissmissProgress();
				String pickedDate = (String) msg.obj;
				if (pickedDate != null && !"".equals(pickedDate)) {
					// msg.obj is comma separated: field 1 is milliseconds turned into
					// trajectoryDate, and field 2 is stored as the location update time.
					String[] results = pickedDate.split(",");
					trajectoryDate = trajectoryDateFormat.format(Long.valueOf(results[1]));
					locationUpdateTime = results[2];
				}

				// While a progress dialog is showing no load starts, but the picked date is
				// already stored, so the next refresh uses it.
				if (progressDialog != null && progressDialog.isShowing()) {
					Toast.makeText(EmployeesActivity.this, "正在刷新,请稍候", Toast.LENGTH_SHORT).show();
				} else {
					if (DeviceUtil.isNetworkAvailable()) {
						// Only trajectory mode reloads; in location mode picking a date only
						// changes the stored fields.
						if (viewMode == Constants.REPORT_STATUS_TRAJECTORY) {
							if (organizations != null && organizations.size() > 0) {
								new TrajectoryLoader(EmployeesActivity.this, handler, organizations.get(0).getCode(),
										organizations.get(0).getDeviceId(), trajectoryDate, true).start();
							}
						}
					} else {
						showErrorDialog(getResources().getString(R.string.report_service_no_internetconnect));
					}
				}
				break;
			// 点击标注点
			case 102:
				// Marker tap: arg1 indexes the overlay's locations, the employee is looked up in
				// the local OrganizationDao, and the view switches to that employee's trajectory;
				// an unknown code does nothing.
				if (locationView != null) {
					int i = msg.arg1;
					LocationInfo location = locationView.getLocation(i);
					Organization org = new OrganizationDao(context).findByCode(location.getEmployeeCode());
					if (org != null) {
						onTrajectoryClick(org);
					}
				}
				break;
			case Constants.REPORT_TRAJECTORY_MAP_SUCESS:
				dissmissProgress();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * updateTime is a millisecond string parsed with Long.valueOf. In location mode an empty value
	 * leaves the label unchanged, while trajectory mode always writes the date, e.g. a
	 * ten-character date contributes its last five.
	 */
	private void setUpdateTime(String updateTime) {
		if (viewMode == Constants.REPORT_STATUS_LOCATION) {
			if (!TextUtils.isEmpty(updateTime)) {
				locationUpdateTime = locationDateFormat.format(Long.valueOf(updateTime));
				updateTimeView.setText("最近更新: " + locationUpdateTime);
			}
		} else {
			if (!TextUtils.isEmpty(updateTime)) {
				locationUpdateTime = locationDateFormat.format(Long.valueOf(updateTime));
				updateTimeView.setText(trajectoryDate.substring(5) + "轨迹" + "  最近更新: " + locationUpdateTime);
			} else {
				updateTimeView.setText(trajectoryDate.substring(5) + " " + "无轨迹");
			}
		}
	}

	/**
	 * Any status that is neither blue nor grey, null included, counts as red; a null list gives
	 * three zeros.
	 */
	private void updateStatusCounts(ArrayList<LocationInfo> marks) {
		int countRed = 0, countBlue = 0, countGrey = 0;
		for (int i = 0; marks != null && i < marks.size(); i++) {
			if (Constants.REPORT_LOCATION_BLUE.equals(marks.get(i).getStatus())) {
				countBlue++;
			} else if (Constants.REPORT_LOCATION_GREY.equals(marks.get(i).getStatus())) {
				countGrey++;
			} else {
				countRed++;
			}
		}
		if (segmentedGroup != null) {
			// Every child is cast to CenteredRadioImageButton, so the group must hold only that
			// type; the "all" button gets no count.
			for (int i = 0; i < segmentedGroup.getChildCount(); i++) {
				CenteredRadioImageButton child = (CenteredRadioImageButton) segmentedGroup.getChildAt(i);
				if (child.getId() == R.id.button_red) {
					child.setText("" + countRed);
				} else if (child.getId() == R.id.button_blue) {
					child.setText("" + countBlue);
				} else if (child.getId() == R.id.button_grey) {
					child.setText("" + countGrey);
				}
			}
			segmentedGroup.invalidate();
		}
	}

	@Override
	public void onCreate(Bundle arg0) {
		// A window feature has to be requested before any content is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(arg0);
		createIng();
		createProgress("请稍后", "正在刷新数据");
	}

	@Override
	protected void onPause() {
		// Null checks cover callbacks after onDestroy has cleared mapView.
		if (mapView != null) {
			mapView.pauseMap();
		}
		super.onPause();
		PageTracker.onPagePause(this);
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.resumeMap();
		}
		super.onResume();
		PageTracker.onPageResume(this);
	}

	@Override
	protected void onDestroy() {
		if (mapView != null) {
			// The map is cleared before being destroyed, and the progress dialog is dismissed so
			// it does not outlive the window.
			mapView.clearMap();
			mapView.destroyMap();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
		mapView = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void showOrganizationPopup() {
		// Falls back to today when no date is set yet.
		if (trajectoryDate == null || "".equals(trajectoryDate)) {
			Date date = new Date();
			trajectoryDate = trajectoryDateFormat.format(date);
		}

		// A new popup is built on each open, sized from message 100; before that message both
		// sizes are still 0.
		organizationPopup = new OrganizationPopupWindow(this, popupHeight, popupWidth, report);
		organizationPopup.setOrganizationSelectListener(this);
		organizationPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
		organizationPopup.showAtLocation((View) findViewById(R.id.parentview),
				Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Exceptions are printed and swallowed, so a missing overlay manager does not stop the message
	 * handling that calls this.
	 */
	private void clearOverlays() {
		try {
			locationView.clearAll();
			locationView.onDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showErrorDialog(String msg) {
		DialogHelper.getInstance(this).showMessageDialog("提示", msg, "确定", new DialogHelper.DialogButtonListener() {
			@Override
			public void onDialogBottonButtonClick() {
			}
		});
	}

	/**
	 * 人员列表点击的情况
	 */
	@Override
	public void onStaffClick(Organization staff) {
		// Switches to location mode for one employee; organizations becomes that one-element list,
		// so a later refresh or back works on it alone.
		mapView.setZoom(20);
		viewMode = Constants.REPORT_STATUS_LOCATION;
		titleView.setText(getResources().getString(R.string.report_real_location));
		calendarButton.setVisibility(View.INVISIBLE);
		segmentedGroup.setVisibility(View.VISIBLE);
		jobButton.setVisibility(View.VISIBLE);
		totalButton.setVisibility(View.VISIBLE);

		ArrayList<Organization> staffList = new ArrayList<Organization>();
		staffList.add(staff);
		organizations = staffList;
		createProgress("请稍后", "正在刷新数据");
		new LocationLoader(this, handler, staffList, false).start();
	}

	/**
	 * 人员轨迹查询点击的情况
	 */
	@Override
	public void onTrajectoryClick(Organization staff) {
		// Switches to trajectory mode: the calendar shows and the status filter and chart buttons
		// hide. The request uses the employee's code and device id with the current
		// trajectoryDate.
		createProgress("请稍后", "正在刷新数据");
		mapView.setZoom(20);
		viewMode = Constants.REPORT_STATUS_TRAJECTORY;
		calendarButton.setVisibility(View.VISIBLE);
		segmentedGroup.setVisibility(View.INVISIBLE);
		jobButton.setVisibility(View.INVISIBLE);
		totalButton.setVisibility(View.INVISIBLE);
		titleView.setText(getResources().getString(R.string.report_trajectory_quary));
		ArrayList<Organization> staffList = new ArrayList<Organization>();
		staffList.add(staff);
		// trajectoryDate is today's date unless the calendar dialog changed it in REPORT_CALENDAR_MSG.
		organizations = staffList;
		new TrajectoryLoader(this, handler, organizations.get(0).getCode(),
				organizations.get(0).getDeviceId(), trajectoryDate, true).start();
	}

	/**
	 * 组织列表点击的情况
	 */
	@Override
	public void onOrganizationsConfirmed(ArrayList<Organization> s) {
		// Also called by back in trajectory mode; organizations then holds the single employee set
		// by onTrajectoryClick, so back shows that employee's location.
		createProgress("请稍后", "正在刷新数据");
		mapView.setZoom(20);
		viewMode = Constants.REPORT_STATUS_LOCATION;
		titleView.setText(getResources().getString(R.string.report_real_location));
		calendarButton.setVisibility(View.INVISIBLE);
		segmentedGroup.setVisibility(View.VISIBLE);
		jobButton.setVisibility(View.VISIBLE);
		totalButton.setVisibility(View.VISIBLE);

		organizations = s;
		new LocationLoader(this, handler, s, false).start();
	}

	/** 处于定位监控状态下有效 */
	private String statusFilter = Constants.REPORT_LOCATION_ALL;
	private ProgressDialog progressDialog = null;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Other radio groups are ignored; an unmatched id keeps the previous filter but still
		// refreshes the overlays.
		if (group == segmentedGroup) {
			locationView.onDataChanged();
			mapView.setZoom(20);
			if (checkedId == R.id.button_all) {
				statusFilter = Constants.REPORT_LOCATION_ALL;
			} else if (checkedId == R.id.button_red) {
				statusFilter = Constants.REPORT_LOCATION_RED;
			} else if (checkedId == R.id.button_blue) {
				statusFilter = Constants.REPORT_LOCATION_BLUE;
			} else if (checkedId == R.id.button_grey) {
				statusFilter = Constants.REPORT_LOCATION_GREY;
			}
			locationView.refreshOverlays(statusFilter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_right_btn_calendar:
			// A new dialog is built on each click and given the handler; REPORT_CALENDAR_MSG is
			// the case that reads a picked date.
			dateDialog = new DatePickerDialog2(this, handler, dialogHeight, halfWidth);
			dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
				}
			});
			dateDialog.show();
			break;

		/** 右上角组织选择 */
		case R.id.imageview_organization_menu:
			// The popup needs the organization tree, so it opens only after a load has succeeded.
			if (report != null) {
				showOrganizationPopup();
			} else {
				showErrorDialog("没有获取到组织结构");
			}
			break;

		case R.id.top_right_btn_grey:
			startActivity(new Intent(EmployeesActivity.this, JobAnalysisActivity.class));
			break;
		case R.id.top_right_btn_total:
			startActivity(new Intent(EmployeesActivity.this, GPSCollectChartActivity.class));
			break;
		case R.id.top_right_btn_refesh:
			// Location mode reloads the tree, which chains into a location load for its first
			// group; trajectory mode reloads organizations[0] for trajectoryDate.
			if (DeviceUtil.isNetworkAvailable()) {
				createProgress("请稍后", "正在刷新数据");
				if (progressDialog != null && progressDialog.isShowing()) {
					Toast.makeText(this, "正在刷新...", Toast.LENGTH_SHORT).show();
				} else {
					if (viewMode == Constants.REPORT_STATUS_LOCATION) {
						mapView.setZoom(20);
						new OrganizationTreeLoader(this, handler, employeeCode, true).start();
					}
					if (viewMode == Constants.REPORT_STATUS_TRAJECTORY) {
						if (organizations != null && organizations.size() > 0) {
							new TrajectoryLoader(this, handler,
									organizations.get(0).getCode(), organizations.get(0).getDeviceId(),
									trajectoryDate, true).start();
						}
					}
				}
			} else {
				showErrorDialog(getResources().getString(R.string.report_service_no_internetconnect));
			}
			break;
		/** 返回事件处理 */
		case R.id.top_left_imgBtn:
			// In location mode back leaves the activity; in trajectory mode it clears the track
			// and returns to location mode for the current organizations.
			if (viewMode == Constants.REPORT_STATUS_LOCATION) {
				finish();
			} else {

				if (trajectoryView != null) {
					trajectoryView.clearOverlays();
				}
				onOrganizationsConfirmed(organizations);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// The hardware back key goes through the on-screen back button, so both follow the same
		// mode-dependent path, and the key is consumed.
		case KeyEvent.KEYCODE_BACK:
			backButton.performClick();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Each result code reads its own extra key and passes it to the matching selection
		// handler.
		case Constants.REQ_ORGANIZATION_CODE:
			switch (resultCode) {
			case Constants.RES_ORGANIZATION_MLOCATION_CODE:
				ArrayList<Organization> mlocation = data.getParcelableArrayListExtra("MLOCATION");
				onOrganizationsConfirmed(mlocation);
				break;
			case Constants.RES_ORGANIZATION_LOCATION_CODE:
				Organization location = data.getParcelableExtra("LOCATION");
				onStaffClick(location);
				break;
			case Constants.RES_ORGANIZATION_TRAJECTORY_CODE:
				Organization trajectory = data.getParcelableExtra("TRAJECTORY");
				onTrajectoryClick(trajectory);
				break;
			default:
				break;
			}
		default:
			break;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_report_employee;
	}

	@Override
	public void initView() {
		// employeeCode and startTime are set here, before the map view exists, so the first
		// message 100 and any error retries can read them.
		new GuideHelper().showGuide(this, "guide23", 23, 0);
		employeeCode = PreferenceHelper.getInstance(getApplicationContext()).getString("employeeCode");
		startTime = System.currentTimeMillis();
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
		View child = findViewById(R.id.bmapView);
		// The placeholder's index and layout params are taken before removal, so the map view
		// replaces it in the same position.
		int index = frameLayout.indexOfChild(child);

		mapView = new TalnodexMapView(this);
		mapView.setZoomHandler(handler);
		ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
		frameLayout.removeView(child);
		ViewParent viewParent = child.getParent();
		if (viewParent != null && viewParent instanceof FrameLayout) {
			((FrameLayout) viewParent).removeView(child);
		}
		frameLayout.addView(mapView, index, layoutParams);

		locationDateFormat = new SimpleDateFormat(
				getString(R.string.report_location_update_date_format));
		trajectoryDateFormat = new SimpleDateFormat(
				getString(R.string.report_trajectory_request_date_format));
		Date nowDate = new Date();
		// Both dates start at the present moment; trajectory requests use today until the date
		// picker changes it.
		locationUpdateTime = locationDateFormat.format(nowDate);
		trajectoryDate = trajectoryDateFormat.format(nowDate);

		titleView = ((TextView) findViewById(R.id.top_activity_name));

		jobButton = ((Button) findViewById(R.id.top_right_btn_grey));
		totalButton = ((Button) findViewById(R.id.top_right_btn_total));
		jobButton.setOnClickListener(this);
		totalButton.setOnClickListener(this);
		calendarButton = ((Button) findViewById(R.id.top_right_btn_calendar));
		calendarButton.setOnClickListener(this);
		refreshButton = ((Button) findViewById(R.id.top_right_btn_refesh));
		refreshButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);

		menuButton = ((Button) findViewById(R.id.imageview_organization_menu));
		menuButton.setOnClickListener(this);

		// Both overlay managers need the map view created above and post to the same handler.
		locationView = new LocationOverlayManager(this, mapView, handler);
		trajectoryView = new TrajectoryOverlay(this, mapView, handler);

		// The activity opens in location mode (viewMode REPORT_STATUS_LOCATION), where the calendar is hidden.
		calendarButton.setVisibility(View.GONE);
		titleView.setText(getString(R.string.report_real_location));

		updateTimeView = (TextView) findViewById(R.id.tv_update_time);
		segmentedGroup = (SegmentedRadioGroup) findViewById(R.id.segment_img);
		segmentedGroup.setOnCheckedChangeListener(this);

		// Called each time the view is initialized.
		DatePickerDialog2.reset();
	}

	@Override
	public void initData() {
	}

}
