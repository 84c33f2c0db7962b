/*
 * Shows employees' work-execution records on a map as status-filtered markers tied to a swipeable
 * Gallery, and switches to a second mode that draws one employee's location trajectory. A handler
 * message with what 100 parses records from the static currentTrackKey on a worker thread, then
 * message 0 builds the lookup maps, markers, the Gallery adapter and the filter counts. Gallery
 * selection drives marker selection and reverse geocoding, and the geocoder's reply comes back
 * through the same handler to the marker manager. viewMode decides which adapter, overlay and
 * buttons are active; onRightClick enters trajectory mode and the back button or key leaves it.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.easemob.chatuidemo.activity.IMFriendSelectActivity;
import com.talnodex.DataCenter.DataModel.TaskEventData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.IMWorkNewCardDetialActivity;
import com.talnodex.activity.ShareActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.exreport.dao.OrganizationUtil;
import com.talnodex.exreport.widget.CenteredRadioImageButton;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.SegmentedRadioGroup;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 考勤轨迹 组织结构的地图中心
 */
@NickName("gzzxfb")
public class WorkExecuteMapActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener,
		OnGetGeoCoderResultListener, WorkExecuteAdapter.OnWorkExecuteClickListener {

	private ImageView zoomOutButton;
	private ImageView zoomInButton;
	private Button menuButton;
	private TextView shareButton;
	private TextView titleText;
	private TextView backButton;
	private Gallery pager;
	private SegmentedRadioGroup filterGroup;
	private TrajectoryMapHelper trajectoryOverlay;
	/**
	 * Created in onCreate and handed to the map view, the marker manager and the route helper, so
	 * every message it handles may touch fields set up in initView.
	 */
	private MapHandler handler; // 地图消息分发给页面
	private TalnodexMapView mapView = null;
	/**
	 * Replaced as a whole on the worker thread started by message 100, which then posts message 0
	 * so the rest of the setup runs on the handler's thread.
	 */
	private List<WorkExecute> tracks = new ArrayList<WorkExecute>();
	private WorkExecuteMapManager markerController; // 标记管理器
	private WorkExecuteStatus filter = WorkExecuteStatus.ALL; // 标记搜索类型
	private WorkExecuteAdapter distributionAdapter; // 标记适配器
	private WorkTrajectoryAdapter trajectoryAdapter;// 轨迹适配器
	/**
	 * Index into the distribution adapter's current filtered list, already reduced modulo its
	 * size; restored by updateViewMode when returning to mode 0.
	 */
	private int selectedIndex = 0; // 选中标记
	private TrajectoryTask trajectoryTask; // 异步
	private WorkExecute selectedTrack; // 轨迹
	private int viewMode = 0; // 0:全局分场景，1:轨迹详情场景
	/**
	 * Filled by indexTracksByUserCode and never cleared, so a reload overwrites entries by key but
	 * keeps codes that no longer appear.
	 */
	private Map<String, WorkExecute> trackByUserCode = new HashMap<String, WorkExecute>();
	/**
	 * Static, so it outlives this instance until onDestroy sets it back to null; message 100
	 * passes it to WorkExecute.parseWorkExecuteList.
	 */
	public static String currentTrackKey; // 数据源
	/**
	 * Replaced with a fresh map on every indexFriendsByUserCode call; onLeftClick reads it to find
	 * the chat contact for a record.
	 */
	private Map<String, IMFriend> friendByUserCode = new HashMap<String, IMFriend>();
	// 地址查询
	GeoCoder geoCoder = null; // 搜索对象百度
	/**
	 * Cancelling the first loading dialog leaves the screen instead of showing an empty map.
	 */
	private final DialogHelper.DialogCancelListener progressCancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			WorkExecuteMapActivity.this.doBack();
		}
	};

	/**
	 * Cancelling the trajectory dialog only stops the running download; the screen stays in its
	 * current mode.
	 */
	private final DialogHelper.DialogCancelListener trajectoryCancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			WorkExecuteMapActivity.this.cancelTrajectoryTask();
		}
	};

	/**
	 * Only EXECUTED records can have a trajectory. Cached location entries switch modes at once;
	 * otherwise any earlier download is cancelled and a new one runs on the thread pool, and its
	 * result enters mode 1 through showTrajectoryDetail.
	 */
	@Override
	public void onRightClick(WorkExecute workExecute) {
		// 详情
		if (workExecute != null && workExecute.getType() == WorkExecuteStatus.EXECUTED) {
			if (workExecute.getWorkLocationEntries() != null
					&& workExecute.getWorkLocationEntries().size() > 0) {
				this.selectedTrack = workExecute;
				viewMode = 1;
				updateViewMode();
			} else { // 并且没有缓存
				cancelTrajectoryTask();
				trajectoryTask = new TrajectoryTask(workExecute); // 异步请求的任务
				// 加载轨迹
				trajectoryTask.executeOnExecutor(CancelableAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		} else {
			Toast.makeText(this, "没有对应的轨迹信息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Both branches clear every overlay first, so markers and route are never drawn together. Mode
	 * 1 zooms in, hides the menu and filters, draws the selected route and lazily creates the
	 * trajectory adapter; mode 0 reapplies the saved filter and reselects selectedIndex.
	 */
	private void updateViewMode() {
		if (viewMode == 1) { // 轨迹场景
			menuButton.setVisibility(View.INVISIBLE);
			mapView.setZoom(20);
			titleText.setText(getString(R.string.report_work_execute_trajectory));
			shareButton.setVisibility(View.VISIBLE);
			filterGroup.setVisibility(View.INVISIBLE);
			clearOverlays();
			trajectoryOverlay.setRecord(selectedTrack);
			trajectoryOverlay.drawRoute();// 绘制轨迹
			// 轨迹的适配器
			if (trajectoryAdapter == null) {
				trajectoryAdapter = new WorkTrajectoryAdapter(WorkExecuteMapActivity.this,
						getLayoutInflater());
			}
			trajectoryAdapter.setRecord(selectedTrack);
			pager.setAdapter(trajectoryAdapter);
		} else { // 全局场景
			menuButton.setVisibility(View.VISIBLE);
			titleText.setText(getString(R.string.report_work_execute_distribution));
			shareButton.setVisibility(View.INVISIBLE);
			filterGroup.setVisibility(View.VISIBLE);
			clearOverlays();

			pager.setAdapter(distributionAdapter); // 全局的适配器
			markerController.setFilterType(filter);
			markerController.refreshMarkers();
			markerController.selectPosition(selectedIndex);
		}
	}

	/**
	 * Follows employee code to friend to login id; if any link is missing, nothing happens and no
	 * message is shown.
	 */
	@Override
	public void onLeftClick(WorkExecute workExecute) {
		// 打开联系人详情
		String employeeCode = workExecute.getEmployeeCode();
		if (employeeCode != null) {
			IMFriend friend = friendByUserCode.get(employeeCode);
			if (friend != null) {
				String imAccount = friend.getLoginId();
				if (imAccount != null) {
					Intent intent = new Intent(this, ContactInfoActivity.class);
					intent.putExtra("im_contact_id", imAccount);
					Logger.info("WorkExecuteMapActivity", "id:" + imAccount);
					startActivity(intent);
				}
			}
		}
	}

	// 筛选的条件
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unknown button id keeps the previous filter; the markers are then rebuilt and the
		// Gallery is fed the filtered list.
		mapView.setZoom(20);
		if (checkedId == R.id.button_all) {
			UserTrackLogger.trackClick("qb");
			filter = WorkExecuteStatus.ALL;
		} else if (checkedId == R.id.button_red) {
			UserTrackLogger.trackClick("rd");
			// 已签到
			filter = WorkExecuteStatus.EXECUTED;
		} else if (checkedId == R.id.button_blue) {
			UserTrackLogger.trackClick("ld");
			// 未签到
			filter = WorkExecuteStatus.IDLE;
		} else if (checkedId == R.id.button_grey) {
			UserTrackLogger.trackClick("hd");
			// 请假的标识
			filter = WorkExecuteStatus.LEAVE;
		}
		markerController.setFilterType(filter);
		markerController.refreshMarkers(); // 当重新装填数据
		List<WorkExecute> currentList = markerController.getCurrentList();
		if (currentList.size() > 0) {
			pager.setVisibility(View.VISIBLE);
			distributionAdapter.setWorkExecutes(currentList);
			if (currentList.size() == 1) {
				pager.setSelection(0);
				markerController.selectPosition(0);
			} else {
				// Subtracting the remainder gives the largest multiple of the list size not above
				// 1073741823, which onItemSelected's modulo maps back to index 0. For size 4:
				// 1073741823 % 4 is 3, so the selection is 1073741820 and 1073741820 % 4 is 0.
				pager.setSelection((1073741823 - 1073741823
						% currentList.size()));
				markerController.selectPosition(0);
			}
		} else {
			pager.setVisibility(View.GONE);
		}
	}

	/**
	 * 滑动触发
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// In mode 0 the raw Gallery position is reduced modulo the list size before use, then the
		// address lookup and marker highlight follow. In mode 1 wrapPosition does the mapping and
		// a negative result is ignored.
		if (viewMode == 0) {
			int count = distributionAdapter.getWorkExecutes().size();
			if (count == 0) {
				pager.setVisibility(View.GONE);
			} else {
				position = position % count;
				if (!AppConfig.isGeocodeDisabled()) {
					fetchAddress(distributionAdapter.getWorkExecutes().get(position));
				}
				markerController.selectPosition(position);
				selectedIndex = position;
			}
		} else {
			position = trajectoryAdapter.wrapPosition(position);
			if (position >= 0) {
				trajectoryOverlay.select(position);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * 点击触发
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Acts only in trajectory mode. The tapped entry is chosen by position modulo the entry
		// count, and its stored chat payload is parsed into a work event. Sub type "10" opens the
		// task read-only when the child event is a TaskEventData; any other event is handed over
		// through a static field that must be set before the activity starts.
		if (viewMode == 1) {
			List<WorkLocationEntry> list = selectedTrack.getWorkLocationEntries();
			if (list != null) {
				int count = list.size();
				if (count != 0) {
					// 位置点
					WorkLocationEntry entry = list.get(position % count);
					IMWorkInfo imWorkInfo = new IMWorkInfo(this);
					imWorkInfo.analyticalMessageInfo(entry.getImData());
					if (imWorkInfo.toWorkEventData().getSubType().equals("10")) {
						WorkEventData childEventData = WorkEventData.getChildEventData(imWorkInfo
								.toWorkEventData());
						if (childEventData instanceof TaskEventData) {
							Intent intent = new Intent();
							intent.putExtra("WorkTaskCode",
									((TaskEventData) childEventData).getTaskCode());
							intent.putExtra("inoperable", true);
							intent.setClass(WorkExecuteMapActivity.this,
									WorkTaskItemActivity.class);
							startActivity(intent);
						}
					} else {
						// 共享的数据
						IMWorkNewCardDetialActivity.sharedWorkEvent = imWorkInfo.toWorkEventData();
						startActivity(new Intent(this, IMWorkNewCardDetialActivity.class));
					}
				}
			}
		}
	}

	@Override
	public void initData() {
	}

	@Override
	public int getLayout() {
		return R.layout.activity_report_work_execute_map;
	}

	// 正向地理编码, 百度会调用
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	// 地理反编码, 百度会调用
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Success posts the address as message 10003. Any failure posts 10012 with no object, so
		// the marker manager then receives null.
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			// 成功
			if (handler != null) {
				Message message = new Message();
				message.what = 10003; // 对象消息
				message.obj = result.getAddress(); // 返回的对象
				handler.sendMessage(message);
			}
		} else if (handler != null) {
			handler.sendEmptyMessage(10012);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// super.onCreate; the handler is also made first so it already exists when initView passes
		// it on.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new MapHandler(this);
		super.onCreate(savedInstanceState);
		// Stays visible until handler message 0 dismisses it.
		createProgress("温馨提示", "正在刷新数据", progressCancelListener);
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.pauseMap();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.resumeMap();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pending handler messages are removed so none run after teardown, and the static key is
		// cleared so a later instance cannot parse stale data.
		cancelTrajectoryTask();
		if (geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}
		if (mapView != null) {
			clearOverlays();
			mapView.destroyMap();
		}
		handler.removeCallbacksAndMessages(null);
		currentTrackKey = null;
		super.onDestroy();
	}

	/**
	 * Any exception is printed and swallowed, and the steps after the failing one in this block
	 * are skipped.
	 */
	private void clearOverlays() {
		try {
			trajectoryOverlay.clearOverlays();
			markerController.clearMarkers(); // 清空
			mapView.doNothing();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers only friends whose codes match the current filter, in single-select mode; the choice
	 * comes back to onActivityResult under request code 2.
	 */
	private void openFriendSelect() {
		List<String> availableUserCodes = collectFilteredCodes();
		ArrayList<IMFriend> allFriends = OrganizationUtil.filterFriendsByCodes(SOSApplication.getInstance()
				.getFriendMap().values(), availableUserCodes);
		// 组装
		Intent i = new Intent(this, IMFriendSelectActivity.class);
		i.putParcelableArrayListExtra("friend_list", allFriends);
		i.putExtra("multi_select_enabled", false);
		i.putExtra("title", "选择人员");
		startActivityForResult(i, 2);
	}

	/**
	 * Returns an empty list when tracks is null or empty. Example with filter LEAVE: tracks A
	 * EXECUTED and B LEAVE give [A, B] after the first loop, then A is removed, leaving [B].
	 */
	private List<String> collectFilteredCodes() {
		List<String> result = new ArrayList<String>();
		if (tracks != null && tracks.size() > 0) {
			// 所有
			if (filter == WorkExecuteStatus.ALL || filter == WorkExecuteStatus.LEAVE) {
				for (WorkExecute track : tracks) {
					String code = track.getEmployeeCode();
					if (code != null) {
						result.add(code);
					}
				}
			}
			if (filter == WorkExecuteStatus.ALL) {
				return result;
			}
			// Walks backwards. For LEAVE the list starts with every code and the codes of EXECUTED
			// and IDLE tracks are removed by value. For EXECUTED or IDLE it starts empty and
			// matching codes are appended in reverse order.
			for (int index = tracks.size() - 1; index >= 0; index--) {
				WorkExecute track = tracks.get(index);
				if (!TextUtils.isEmpty(track.getEmployeeCode())) {
					if (WorkExecuteStatus.LEAVE == filter) {
						// 先料 后 删
						if (WorkExecuteStatus.EXECUTED == track.getType()
								|| WorkExecuteStatus.IDLE == track.getType()) {
							// List.remove(Object) drops only the first equal string, so a code
							// shared by two tracks can still leave one copy.
							result.remove(track.getEmployeeCode());
						}
					} else {
						if (filter == track.getType()) {
							result.add(track.getEmployeeCode());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Share writes a map snapshot to a timestamped file under the storage root and passes that
		// path to ShareActivity. Back leaves trajectory mode first and closes the screen only from
		// mode 0.
		switch (v.getId()) {
		case R.id.imageview_organization_menu:
			UserTrackLogger.trackClick("ry");
			openFriendSelect();
			break;
		case R.id.btn_share: // 分享
			UserTrackLogger.trackClick("fx");
			String imageFileName;
			imageFileName = AppConfig.storageRoot + "talnodex/pictmp/" + System.currentTimeMillis();
			mapView.saveSnapshot(this, imageFileName);
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("start_mode", "start_mode_share");
			intent.putExtra("file_path", imageFileName);
			startActivity(intent);
			break;
		case R.id.top_left_imgBtn: // 返回
			UserTrackLogger.trackClick("fh");
			if (viewMode == 0) {
				finish();
			} else {
				viewMode = 0;
				updateViewMode();
			}
			break;
		case R.id.btn_zoom_out: // 缩小
			mapView.zoomOut(zoomInButton, zoomOutButton);
			break;
		case R.id.btn_zoom_in: // 放大
			mapView.zoomIn(zoomInButton, zoomOutButton);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routing the key through the back button makes the hardware key behave exactly like the
		// top-left button.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Maps the picked login id to a friend, then to a user code, then to its record. Checking the
	 * All button fires onCheckedChanged only if the checked button changes. Message 104 is posted
	 * with arg1 set to the marker index, so the Gallery scrolls to that record after the markers
	 * are selected.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				// 选择单个
				List<String> idList = data
						.getStringArrayListExtra("idList");
				if (idList != null && idList.size() == 1) {
					String loginId = idList.get(0);
					IMFriend imFriend = SOSApplication.getInstance().getFriendMap().get(loginId);
					if (imFriend != null) {
						String userCode = imFriend.getUserCode();
						WorkExecute workExecute = trackByUserCode.get(userCode);
						// 选择选中的对象
						filterGroup.check(R.id.button_all);
						int position = markerController.indexOfWorkExecute(workExecute);
						markerController.selectPosition(position);
						// 发送消息
						Message message = new Message();
						message.what = 104;
						message.arg2 = 1;
						message.arg1 = position;
						handler.sendMessage(message);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 转换employeeCode
	 */
	private void indexTracksByUserCode() {
		// When two records share a code, the later one in the list wins.
		for (WorkExecute track : tracks) {
			if (track.getEmployeeCode() != null) {
				trackByUserCode.put(track.getEmployeeCode(), track);
			}
		}
	}

	/**
	 * userCode转换
	 */
	private void indexFriendsByUserCode() {
		friendByUserCode = new HashMap<String, IMFriend>();
		for (IMFriend friend : SOSApplication.getInstance().getFriendMap().values()) {
			String userCode = friend.getUserCode();
			if (userCode != null) {
				friendByUserCode.put(userCode, friend);
			}
		}
	}

	/**
	 * Builds the geocoder with this activity as its listener and wires every view. The map view,
	 * marker manager and route helper all share one handler, so handler cases that touch these
	 * fields depend on this having run.
	 */
	@Override
	public void initView() {
		// 查询的地址
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
		// 放大、缩小
		zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
		zoomOutButton.setOnClickListener(this);
		zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomInButton.setOnClickListener(this);
		// 组织结构选择
		menuButton = (Button) findViewById(R.id.imageview_organization_menu);
		menuButton.setOnClickListener(this);
		// 地图视图
		mapView = (TalnodexMapView) findViewById(R.id.bmapView);
		mapView.setZoomHandler(handler); // handle放大缩小消息
		mapView.setZoom(20); // 默认放大系数
		// 滑动覆盖物
		pager = (Gallery) findViewById(R.id.view_pager);
		pager.setOnItemSelectedListener(this);
		pager.setOnItemClickListener(this);
		// 签到的笔刷
		markerController = new WorkExecuteMapManager(this, mapView, handler);
		// 线笔刷
		trajectoryOverlay = new TrajectoryMapHelper(this, mapView, handler);
		// 返回
		backButton = (TextView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);
		// 标题
		titleText = (TextView) findViewById(R.id.top_activity_name);
		titleText.setText(getString(R.string.report_work_execute_distribution));
		// 分享
		shareButton = (TextView) findViewById(R.id.btn_share);
		shareButton.setVisibility(View.INVISIBLE);
		shareButton.setOnClickListener(this);

		filterGroup = (SegmentedRadioGroup) findViewById(R.id.segment_img);
		filterGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * 计算三个筛选按钮上显示的数量
	 */
	private void updateFilterCounts() {
		// Statuses other than the three counted are ignored, and the All button's label is left
		// unchanged. Each child of the group is cast to CenteredRadioImageButton. Example: two
		// EXECUTED and one IDLE give red "2", blue "1", grey "0".
		int denyCount = 0;
		int notAssignedCount = 0;
		int executedCount = 0;
		for (WorkExecute e : tracks) {
			if (e.getType() == WorkExecuteStatus.EXECUTED) {
				executedCount++;
			} else if (e.getType() == WorkExecuteStatus.IDLE) {
				notAssignedCount++;
			} else if (e.getType() == WorkExecuteStatus.LEAVE) {
				denyCount++;
			}
		}

		if (filterGroup != null) {
			for (int index = 0; index < filterGroup.getChildCount(); index++) {
				CenteredRadioImageButton item = (CenteredRadioImageButton) filterGroup
						.getChildAt(index);
				if (item.getId() == R.id.button_red) {
					item.setText(executedCount + "");
				} else if (item.getId() == R.id.button_blue) {
					item.setText(notAssignedCount + "");
				} else if (item.getId() == R.id.button_grey) {
					item.setText(denyCount + "");
				}
			}
			filterGroup.invalidate();
		}
	}

	// 反向地理编码
	private void reverseGeocode(WorkExecute e) {
		// Double.valueOf throws NumberFormatException for text that is not numeric. LatLng takes
		// latitude first, and the reply arrives later in onGetReverseGeoCodeResult.
		double longtitude = Double.valueOf(e.getLongitude());
		double latitude = Double.valueOf(e.getLatitude());
		LatLng ptCenter = new LatLng(latitude, longtitude);
		// 反Geo搜索
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
	}

	/**
	 * Records that already have an address skip the lookup. The reply does not say which record it
	 * belongs to, so the marker manager receives only the address text.
	 */
	public void fetchAddress(WorkExecute workExecute) {
		if (workExecute != null && TextUtils.isEmpty(workExecute.getAddress())) {
			workExecute.setAddressStatus(0);
			reverseGeocode(workExecute);
		}
	}

	/**
	 * cancel(true) may interrupt the worker thread; clearing the field lets onRightClick always
	 * start a fresh task.
	 */
	public void cancelTrajectoryTask() {
		if (trajectoryTask != null && !trajectoryTask.isCancelled()) {
			trajectoryTask.cancel(true);
		}
		trajectoryTask = null;
	}

	/**
	 * Guards against an empty result, so mode 1 is never entered without a route to draw.
	 */
	private void showTrajectoryDetail(WorkExecute record) {
		if (record.getWorkLocationEntries() == null || record.getWorkLocationEntries().size() == 0) {
			Toast.makeText(WorkExecuteMapActivity.this, "没有对应的轨迹信息", Toast.LENGTH_SHORT).show();
			return;
		}
		this.selectedTrack = record;
		viewMode = 1;
		updateViewMode();
	}

	/**
	 * 异步获取轨迹
	 */
	private class TrajectoryTask extends CancelableAsyncTask<List<WorkLocationEntry>> {

		private WorkExecute track;

		public TrajectoryTask(WorkExecute track) {
			this.track = track;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog's cancel action calls cancelTrajectoryTask.
			createProgress("温馨提示", "正在刷新数据", trajectoryCancelListener);
		}

		@Override
		protected List<WorkLocationEntry> doInBackground(Void... params) {
			return fetchTrajectory(params);
		}

		/**
		 * Sends a JSON request with type, device id, employee code and enterprise code as the
		 * downlinkReqStr form field to the report URL. Null comes back when the task is cancelled,
		 * the record has no code, the response is empty or any exception occurs.
		 */
		protected List<WorkLocationEntry> fetchTrajectory(Void... params) {
			List<WorkLocationEntry> result = null;
			if (!isCancelled() && track != null && track.getEmployeeCode() != null) {
				try {
					JSONObject message = new JSONObject();
					String type = "workExecuteLocationTrackV433";
					message.put("type", type);
					message.put("deviceId", UserSession.getDeviceId());
					String employeeCode = track.getEmployeeCode();
					message.put("employeeCode", employeeCode);
					message.put("entCode", UserSession.getEntCode());

					String url = AppConfig.getReportUrl();
					RequestParams requestParams = new RequestParams();
					requestParams.put("downlinkReqStr", message.toString());
					String responseText = NetClient.getStringByTask(this,
							HttpClient.buildRequest(true, url, requestParams));
					if (!TextUtils.isEmpty(responseText)) {
						result = WorkExecute.parseWorkLocationList(responseText);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<WorkLocationEntry> result) {
			onTrajectoryLoaded(result);
		}

		// 获取
		protected void onTrajectoryLoaded(List<WorkLocationEntry> result) {
			// Storing the entries on the record lets later onRightClick calls skip the network;
			// null shows a network toast instead.
			super.onPostExecute(result);
			dissmissProgress();
			if (result != null) { // 缓存一份
				track.setWorkLocationEntries(result);
				showTrajectoryDetail(track);
			} else {
				Toast.makeText(WorkExecuteMapActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive, and ignores messages once
	 * it is finishing or gone.
	 */
	static class MapHandler extends Handler {

		private WeakReference<WorkExecuteMapActivity> activityRef;

		public MapHandler(WorkExecuteMapActivity activity) {
			activityRef = new WeakReference<WorkExecuteMapActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.debug("WorkExecuteMapActivity", msg.toString());
			final WorkExecuteMapActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				// With no records only the dialog is dismissed. Otherwise checking All makes the
				// adapter show the filtered list and picks the first item, but only if that button
				// was not already checked.
				case 0:
					// 签到列表
					activity.dissmissProgress();
					activity.indexTracksByUserCode();
					activity.indexFriendsByUserCode();
					if (activity.tracks != null && activity.tracks.size() > 0) {
						activity.markerController.setWorkExecutes(activity.tracks);
						activity.markerController.setFilterType(activity.filter);
						activity.markerController.refreshMarkers(); // 刷新
						// adpter
						activity.distributionAdapter = new WorkExecuteAdapter(activity,
								activity.getLayoutInflater(), activity.tracks);
						activity.distributionAdapter.setListener(activity);
						activity.pager.setAdapter(activity.distributionAdapter);
						activity.pager.setVisibility(View.VISIBLE);
						activity.updateFilterCounts();
						activity.filterGroup.check(R.id.button_all); // 刷新
					}
					break;
				case 100:

					// Parsing runs off the handler's thread; message 0 then carries the setup back
					// to it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							activity.tracks = WorkExecute
									.parseWorkExecuteList(WorkExecuteMapActivity.currentTrackKey);
							MapHandler.this.sendEmptyMessage(0);
						}
					}).start();

					break;
				case 104:
					// 滑
					if (msg.arg2 != 0) {
						int count = 0;
						if (activity.viewMode == 0) {
							count = activity.distributionAdapter.getWorkExecutes().size();
						} else {
							WorkExecute workExecute = activity.trajectoryAdapter.getRecord();
							if (workExecute != null && workExecute.getWorkLocationEntries() != null) {
								count = workExecute.getWorkLocationEntries().size();
							}
						}
						activity.pager.setVisibility(View.VISIBLE);
						if (count == 0) {
							activity.pager.setVisibility(View.GONE);
						} else if (count == 1) {
							activity.pager.setSelection(0);
						} else {
							int index = msg.arg1;
							activity.pager.setSelection((1073741823 - 1073741823
									% count + index));
						}
					}
					break;
				// A failed lookup arrives with no object, so onNotify receives null.
				case 10012:
				case 10003: // 地址补齐
					activity.markerController.onNotify((String) msg.obj);
					break;
				}
			}

		}
	}
}
