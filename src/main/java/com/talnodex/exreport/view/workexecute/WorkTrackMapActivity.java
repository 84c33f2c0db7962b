/*
 * Shows the field-work status of employees for today or a chosen past day: a list request returns
 * one record per employee, and the selected executed record's location track is drawn on the map.
 * ExecuteLoadTask fills allItems, with the current user first and the rest sorted, then splits it
 * into executed, idle and leave lists that back the segmented filter and an endlessly scrolling
 * Gallery. Selecting a record either redraws a cached track or starts TrackLoadTask, which stores
 * the track on that record. MessageHandler is handed to the map view and to
 * WorkTrackMapController, and its messages reload the list, open a point's event detail or move
 * the selected point (currentIndex). The gallery and segment listeners are detached while the code
 * changes their selection, so those changes don't re-enter the selection callbacks.
 */
package com.talnodex.exreport.view.workexecute;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.IMFriendSelectActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.DataCenter.DataModel.TaskEventData;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.IMWorkNewCardDetialActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.exreport.dao.OrganizationUtil;
import com.talnodex.exreport.widget.CenteredRadioImageButton;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogCancelListener;
import com.talnodex.exreport.widget.SegmentedRadioGroup;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.mapevent.TalnodexMapView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.DatePickerDialog2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 外勤轨迹查看
 */
@NickName("gzzxgj")
public class WorkTrackMapActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener,RadioGroup.OnCheckedChangeListener,WorkLocationAdapter.RecordClickListener {
	/**
	 * Null until initView runs, which is why the lifecycle callbacks check it before use.
	 */
	private TalnodexMapView mapView = null;
	private Gallery gallery;

	/**
	 * Index of the highlighted point within currentItem's track. It is reset to 0 when the gallery
	 * selects a new record, changed by handler messages 102 and 104, and passed to selectPoint
	 * when the overlay is redrawn.
	 */
	private int currentIndex = 0;
	// 外勤查询
	private ExecuteLoadTask executeTask;
	private WorkLocationAdapter galleryAdapter;
	/**
	 * Record whose track is shown. It is null until the first successful list load, and
	 * TrackLoadTask writes its result onto whatever record this holds when the task finishes.
	 */
	private WorkExecute currentItem;
	/**
	 * Employee code to record, rebuilt from allItems on each load; used to find the record for the
	 * person picked in the friend selector.
	 */
	private Map<String, WorkExecute> userCodeItems = new HashMap<String, WorkExecute>();
	/**
	 * IM friend by user code, used to open the contact page for a gallery record.
	 */
	private Map<String, IMFriend> friendsByCode = new HashMap<String, IMFriend>();
	private WorkTrackMapController overlayController;
	private SegmentedRadioGroup segmentGroup;
	private WorkExecuteStatus filter = WorkExecuteStatus.ALL;
	private List<WorkExecute> allItems = new ArrayList<WorkExecute>();
	private List<WorkExecute> executedItems = new ArrayList<WorkExecute>();
	private List<WorkExecute> idleItems = new ArrayList<WorkExecute>();
	private List<WorkExecute> leaveItems = new ArrayList<WorkExecute>();
	/**
	 * Points at one of the four lists above rather than at a copy, so it always reflects the
	 * active filter's list.
	 */
	private List<WorkExecute> visibleItems = new ArrayList<WorkExecute>();
	private Button orgMenuButton;
	private TextView backButton;
	private TextView titleView;
	private TextView shareButton;

	/**
	 * Cancelling the list-loading dialog runs doBack, not just a task cancel.
	 */
	private final DialogCancelListener backCancelListener = new DialogCancelListener() {
		@Override
		public void onCancel() {
			doBack();
		}
	};

	// 获取轨迹
	private TrackLoadTask trackTask;
	/**
	 * Cancelling the track-loading dialog only stops the track request; the screen and the list
	 * stay as they are.
	 */
	private final DialogCancelListener refreshCancelListener = new DialogCancelListener() {
		@Override
		public void onCancel() {
			cancelTrackTask();
		}
	};

	private ImageView zoomOutButton;
	private ImageView zoomInButton;
	private MessageHandler handler;
	private List<WorkLocationEntry> trackPoints = new ArrayList<WorkLocationEntry>();
	private RelativeLayout frameLayout;
	private RelativeLayout titleChildLayout;
	private TextView subtitleView;
	private TextView dateText;

	/**
	 * Together with queryDay, this picks the request type that both tasks send; false with an
	 * empty queryDay means today's live data.
	 */
	private boolean isQueryByDay;//是否按天查，默认实时查询(今天)
	private String queryDay;
	private TextView emptyTrackView;

	/**
	 * Cancels any running list load before starting a new one, so only the latest request updates
	 * the screen. keepSelection asks the new task to reselect the same employee after reloading.
	 */
	private void startExecuteLoad(boolean keepSelection) {
		if (executeTask != null && !executeTask.isCancelled()) {
			executeTask.cancel(true);
		}
		executeTask = new ExecuteLoadTask(keepSelection);
		executeTask.executeOnPool();
	}

	@Override
	public void initData() {

	}

	@Override
	public int getLayout() {
		return R.layout.activity_report_work_execute_map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initView passes this handler to the map view and to the overlay controller, so the
		// handler has to exist before they are set up.
		handler = new MessageHandler(this);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 当前选中项，地图更新
	 */
	private void updateCurrentView() {
		// Only EXECUTED records have a track to draw; with no record or any other status, the map
		// is cleared and the empty label shown.
		if (currentItem == null || currentItem.getType() != WorkExecuteStatus.EXECUTED) {
			clearMapOverlays();

			setEmptyVisible(true);

			return;
		}
		setEmptyVisible(false);
		// A track already stored on the record is redrawn without a request. Otherwise any earlier
		// track request is cancelled first, because its result would be stored on whatever
		// currentItem is when it completes.
		if (currentItem.getWorkLocationEntries() != null && currentItem.getWorkLocationEntries().size() > 0) {
			showCurrentOverlay();
		} else {
			clearMapOverlays();
			cancelTrackTask();

			trackTask = new TrackLoadTask();
			trackTask.executeOnExecutor(CancelableAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * classifyItems appends to the status lists, so they must be emptied before each reload or the
	 * filters and counts would hold records twice.
	 */
	private void clearAllLists() {
		allItems.clear();
		executedItems.clear();
		idleItems.clear();
		leaveItems.clear();
		visibleItems.clear();
		userCodeItems.clear();
		friendsByCode.clear();
	}

	/**
	 * Builds allItems with the current user's record first and the others in WorkExecute's natural
	 * order; e.g. [B, me, A] becomes [me, A, B] if A sorts before B. If several records carry the
	 * user's code, only the last one is kept. UserSession.getUserCode must not be null here, since
	 * equals is called on it.
	 */
	private void setExecuteItems(List<WorkExecute> items) {
		WorkExecute oneself = null;
		List<WorkExecute> notMe = new ArrayList<WorkExecute>();
		for (WorkExecute item : items) {
			String currentUserCode = UserSession.getUserCode();
			if (!currentUserCode.equals(item.getEmployeeCode())) {
				notMe.add(item);
			} else {
				oneself = item;
			}
		}
		// Collections.sort relies on WorkExecute being Comparable.
		Collections.sort(notMe);
		if (oneself != null) {
			notMe.add(0, oneself);
		}
		// A new list replaces allItems, and visibleItems aliases it, which matches the All filter
		// that the load then checks.
		allItems = notMe;
		visibleItems = allItems;

		classifyItems();
		buildUserCodeMap();
		buildFriendMap();
	}

	/**
	 * Statuses other than the three handled ones appear only under All. getType must not return
	 * null, because a switch on a null enum throws.
	 */
	private void classifyItems() {
		for (WorkExecute workExecuteRecord : allItems) {
			WorkExecuteStatus type = workExecuteRecord.getType();

			switch (type) {
			case EXECUTED:
				executedItems.add(workExecuteRecord);
				break;
			case IDLE:
				idleItems.add(workExecuteRecord);
				break;
			case LEAVE:
				leaveItems.add(workExecuteRecord);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resets the zoom to 20, then redraws the whole track of currentItem and highlights the point
	 * at currentIndex.
	 */
	private void showCurrentOverlay() {
		mapView.setZoom(20);
		clearMapOverlays();
		overlayController.setDataSource(currentItem);
		overlayController.refreshTrack();
		overlayController.selectPoint(currentIndex);
	}

	@Override
	public void onRecordClick(WorkExecute record) {
		String employeeCode = record.getEmployeeCode();
		if (employeeCode == null) {
			return;
		}
		IMFriend imFriend = friendsByCode.get(employeeCode);
		if (imFriend == null) {
			return;
		}
		String userId = imFriend.getLoginId();
		if (userId != null) {
			Intent intent = new Intent(WorkTrackMapActivity.this, ContactInfoActivity.class);
			intent.putExtra("im_contact_id", userId);
			Logger.info("WorkExecuteMapActivity", "id:" + userId);
			startActivity(intent);
		}
	}

	@Override
	@Instrumented
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		VdsAgent.onCheckedChanged(this, group, checkedId);
		// Each segment logs its own tracking code and points visibleItems at the matching status
		// list.
		if (checkedId == R.id.button_all) {
			UserTrackLogger.recordTitleClick("qb");
			filter = WorkExecuteStatus.ALL;
			visibleItems = allItems;
		} else if (checkedId == R.id.button_red) {
			UserTrackLogger.recordTitleClick("rd");
			filter = WorkExecuteStatus.EXECUTED;
			visibleItems = executedItems;
		} else if (checkedId == R.id.button_blue) {
			UserTrackLogger.recordTitleClick("ld");
			filter = WorkExecuteStatus.IDLE;
			visibleItems = idleItems;
		} else if (checkedId == R.id.button_grey) {
			UserTrackLogger.recordTitleClick("hd");
			filter = WorkExecuteStatus.LEAVE;
			visibleItems = leaveItems;
		}

		// The gallery behaves as endless: positions are mapped back to records with position %
		// size. Starting at Integer.MAX_VALUE / 2 (1073741823), rounded down to a multiple of
		// size, lands on record 0 with room to scroll both ways; for size 4, 1073741823 % 4 = 3,
		// so the start is 1073741820, and 1073741820 % 4 = 0.
		if (visibleItems.size() > 0) {
			gallery.setVisibility(View.VISIBLE);
			galleryAdapter.setRecords(visibleItems);
			currentItem = visibleItems.get(0);
			// The listener is detached so setSelection does not fire onItemSelected; the map is
			// updated explicitly below instead.
			gallery.setOnItemSelectedListener(null);
			if (visibleItems.size() == 1) {
				gallery.setSelection(0);
			} else {
				gallery.setSelection((Integer.MAX_VALUE / 2) - ((Integer.MAX_VALUE / 2) % visibleItems.size()));
			}
			gallery.setOnItemSelectedListener(this);

			updateCurrentView();
		} else {
			clearMapOverlays();
			gallery.setVisibility(View.GONE);
		}
	}

	@Override
	@Instrumented
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemSelected(this, parent, view, position, id);
		// Maps the virtual gallery position to a record index; e.g. position 1073741822 with 4
		// records gives index 2.
		int size = galleryAdapter.getRecords().size();
		if (size == 0) {
			gallery.setVisibility(View.GONE);
		} else {
			int selectPosition = position % size;

			// While operations are blocked, scrolling moves the gallery but leaves the selected
			// record and the map unchanged.
			if (!AppConfig.isOperationBlocked()) {
				currentItem = galleryAdapter.getRecords().get(selectPosition);
				// A newly selected record always starts at its first track point.
				currentIndex = 0;
				updateCurrentView();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.pauseMap();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Both network tasks are cancelled when the screen stops, so neither result is applied to
		// a screen that is no longer visible.
		super.onStop();
		if (executeTask != null && !executeTask.isCancelled()) {
			executeTask.cancel(true);
		}
		executeTask = null;
		cancelTrackTask();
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
		cancelTrackTask();
		if (mapView != null) {
			clearMapOverlays();
			mapView.destroyMap();
		}
		// Drops pending handler messages so nothing is handled after destruction; handleMessage
		// also ignores messages once the activity is finishing.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Exceptions while clearing are printed and swallowed, so the load and lifecycle paths that
	 * call this keep running.
	 */
	private void clearMapOverlays() {
		try {
			overlayController.clearTrack();
			mapView.doNothing();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads every employee's execution record for the current day or for queryDay, then rebuilds
	 * the lists, the gallery, the segment counts and the map on the UI thread.
	 */
	private class ExecuteLoadTask extends CancelableAsyncTask<Boolean> {
		private boolean keepSelection;
		private List<WorkExecute> loadedRecords;

		public ExecuteLoadTask(boolean keepSelection) {
			this.keepSelection = keepSelection;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoading("正在刷新数据", backCancelListener);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			hideLoadingDialog();
			// The lists are cleared even when the load fails, so a failed reload leaves empty
			// lists and zero counts.
			clearAllLists();
			if (success) {
				setExecuteItems(loadedRecords);
				// 选中记录（同ID选中）
				if (keepSelection && currentItem != null) {
					WorkExecute previous = currentItem;
					currentItem = visibleItems.get(0);
					for (WorkExecute item : visibleItems) {
						if (previous.getEmployeeCode() != null && previous.getEmployeeCode().equals(item.getEmployeeCode())) {
							currentItem = item;
							break;
						}
					} // for
				} else {
					currentItem = visibleItems.get(0);
				}
				int index = visibleItems.indexOf(currentItem);

				gallery.setOnItemSelectedListener(null);
				// A fresh adapter is built on each load, with the listener detached so installing
				// it and setting the selection don't trigger onItemSelected.
				galleryAdapter = new WorkLocationAdapter(WorkTrackMapActivity.this, getLayoutInflater(), visibleItems);
				galleryAdapter.setOnItemClickListener(WorkTrackMapActivity.this);
				gallery.setAdapter(galleryAdapter);
				if (visibleItems.size() == 1) {
					gallery.setSelection(0);
				} else {
					// Offsets the rounded midpoint by index so that position % size == index; e.g.
					// for 4 records and index 2 the position is 1073741822.
					gallery.setSelection(index + ((Integer.MAX_VALUE / 2) - ((Integer.MAX_VALUE / 2) % visibleItems.size())));
				}
				gallery.setOnItemSelectedListener(WorkTrackMapActivity.this);
				gallery.setVisibility(View.VISIBLE);

				updateRadioCounts();

				// Resets the filter to All without firing onCheckedChanged, matching visibleItems,
				// which setExecuteItems already pointed at allItems.
				segmentGroup.setOnCheckedChangeListener(null);
				segmentGroup.check(R.id.button_all);
				segmentGroup.setOnCheckedChangeListener(WorkTrackMapActivity.this);
				updateCurrentView();
			} else {
				clearMapOverlays();
				gallery.setVisibility(View.GONE);
				resetRadioCounts();
				segmentGroup.setOnCheckedChangeListener(null);
				segmentGroup.check(R.id.button_all);
				segmentGroup.setOnCheckedChangeListener(WorkTrackMapActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A task cancelled before it starts returns without sending the request.
			if (isCancelled()) {
				return null;
			}
			try {
				JSONObject paramJson = new JSONObject();
				paramJson.put("deviceId", UserSession.getDeviceId());
				if(isQueryByDay){//查询历史记录
					paramJson.put("type", "workExecuteByDay");
					paramJson.put("queryDay", queryDay);
				} else {//查询今天
					paramJson.put("type", "workExecuteTodayV433");
				}

				String requestUrl = AppConfig.getDownlinkUrl();
				RequestParams param = new RequestParams();
				param.put("downlinkReqStr", paramJson.toString());
				String result = NetClient.getStringByTask(this, HttpClient.buildRequest(true, requestUrl, param));

				// A null response, an empty or null parsed list, or any exception all give false;
				// only a non-empty list is stored and reported as success.
				if (result != null) {
					List<WorkExecute> records = WorkExecute.parseWorkExecuteList(result);
					if (records != null && records.size() > 0) {
						loadedRecords = records;
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 选取联系人
	 */
	private void openFriendSelect() {
		// Offers only the friends whose codes appear in the visible records, in single-select
		// mode; the choice comes back through onActivityResult with request code 2.
		List<String> filterCodes = new ArrayList<String>();
		for (WorkExecute i : visibleItems) {
			String employeeCode = i.getEmployeeCode();
			if (employeeCode != null) {
				filterCodes.add(employeeCode);
			}
		}
		ArrayList<IMFriend> friendList = OrganizationUtil.filterFriendsByCodes(SOSApplication.getInstance()
				.getAllFriends().values(), filterCodes);
		Intent intent = new Intent(WorkTrackMapActivity.this, IMFriendSelectActivity.class);
		intent.putParcelableArrayListExtra("friend_list", friendList);
		intent.putExtra("multi_select_enabled", false); // 是否可以多选
		intent.putExtra("title", "选择人员");
		startActivityForResult(intent, 2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored and a date picker is built, opening on queryDay when a past day is
		// being viewed and on today otherwise. Activity.showDialog calls onCreateDialog only on
		// the first use of an id and reuses that dialog afterwards.
		Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);
		int displayY = year;
		int displayMon = month;
		int displayD = day;
		if(isQueryByDay && !TextUtils.isEmpty(queryDay)){
			// queryDay is split on '-' into year, month and day parts; 1 is subtracted from the
			// month because Calendar months are zero-based, so a month part of 3 becomes Calendar
			// month 2.
			String[] split = queryDay.split("-");
			displayY =  NumberUtil.parseInt(split[0]);
			displayMon = NumberUtil.parseInt(split[1]) -1;
			displayD = NumberUtil.parseInt(split[2]);
		}
		return new DatePickerDialog2(this, 3, "选择时间", displayY,
				displayMon, displayD, new DatePickerDialog2.OnDateSetListener() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onDateSet(long date, String strDate) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(date);
						int newY = c.get(Calendar.YEAR);
						int newM = c.get(Calendar.MONTH);
						int newD = c.get(Calendar.DAY_OF_MONTH);
						// Compares year, then month, then day against today; any later date is
						// rejected with a toast and nothing is reloaded.
						if (newY > year || (newY == year && newM > month)
								|| (newY == year && newM == month && newD > day)) {
							ToastUtil.show((Context) WorkTrackMapActivity.this, "仅支持选择今天之前的日期!");
				            return;
						}
						//都是当前日期的话，实时查
						if(newY == year && newM == month && newD == day){
							isQueryByDay = false;
							queryDay = "";
							dateText.setText("今天");
						} else {
							isQueryByDay = true;
							// strDate is both sent as queryDay by the tasks and later split on '-'
							// when the picker is reopened.
							queryDay = strDate;
							dateText.setText(strDate);
						}
						// Reloads while keeping the same employee selected when that employee is
						// in the new data.
						startExecuteLoad(true);
					}
				}).build();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.imageview_organization_menu:// 人员筛选
			UserTrackLogger.recordTitleClick("ry");
			openFriendSelect();
			break;
		case R.id.top_left_imgBtn:// 返回
			UserTrackLogger.recordTitleClick("fh");
			finish();
			break;
		case R.id.btn_zoom_in:// 放大
			mapView.zoomIn(zoomInButton, zoomOutButton);
			break;
		case R.id.btn_zoom_out:// 缩小
			mapView.zoomOut(zoomInButton, zoomOutButton);
			break;
		case R.id.btn_share:// 选择日期
			// Despite its name, this button opens the date picker.
			showDialog(0);
			break;
		}
	}

	/**
	 * When this activity is hosted inside a parent activity, the dialog is shown through the
	 * parent. The dialog can be cancelled, which calls the given listener.
	 */
	protected void showLoading(String msg, DialogCancelListener onCancel) {
		Activity activity = this;
		if (getParent() != null) {
			activity = getParent();
		}
		DialogHelper.get(activity).show("请稍候...", msg, onCancel);
		DialogHelper.get(activity).setCancelable(true);
	}

	protected void hideLoadingDialog() {
		Activity activity = this;
		if (getParent() != null) {
			activity = getParent();
		}
		DialogHelper.get(activity).dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the back button's click, so it logs the same tracking event
		// before finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				// Only a result with exactly one selected id is handled; anything else is ignored.
				ArrayList<String> idList = data.getStringArrayListExtra("idList");
				if (idList == null || idList.size() != 1)
					break;
				String id = idList.get(0);
				IMFriend friend = SOSApplication.getInstance().getAllFriends().get(id);

				if (friend != null) {
					String userCode = friend.getUserCode();
					WorkExecute targetItem = this.userCodeItems.get(userCode);

					// The filter is forced to All so the index looked up below refers to allItems.
					segmentGroup.setOnCheckedChangeListener(null);
					segmentGroup.check(R.id.button_all);
					segmentGroup.setOnCheckedChangeListener(WorkTrackMapActivity.this);
					
					filter = WorkExecuteStatus.ALL;
					visibleItems = allItems;
					
					int index = indexOfItem(targetItem);
					if (visibleItems != null && visibleItems.size() > 0) {
						currentItem = visibleItems.get(index);
						gallery.setVisibility(View.VISIBLE);
						galleryAdapter.setRecords(visibleItems);
						gallery.setOnItemSelectedListener(null);
						if (visibleItems.size() == 1) {
							gallery.setSelection(0);
						} else {
							// Same midpoint offset as in ExecuteLoadTask, so that position % size
							// lands on index.
							gallery.setSelection(index + (Integer.MAX_VALUE / 2 - ((Integer.MAX_VALUE / 2) % visibleItems.size())));
						}
						gallery.setOnItemSelectedListener(this);

						updateCurrentView();
					} else {
						clearMapOverlays();
						gallery.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * Returns -1 when the list is null or does not contain the record.
	 */
	private int indexOfItem(WorkExecute targetItem) {
		if (visibleItems == null)
			return -1;
		return visibleItems.indexOf(targetItem);
	}

	/**
	 * Records with a null employee code are skipped; if two records share a code, the later one
	 * wins.
	 */
	private void buildUserCodeMap() {
		userCodeItems = new HashMap<String, WorkExecute>();
		for (WorkExecute i : allItems) {
			if (i.getEmployeeCode() != null) {
				userCodeItems.put(i.getEmployeeCode(), i);
			}
		}
	}

	/**
	 * Built from every friend the application holds, keyed by user code; friends without a code
	 * are skipped.
	 */
	private void buildFriendMap() {
		this.friendsByCode = new HashMap<String, IMFriend>();
		Collection<IMFriend> friends = SOSApplication.getInstance().getAllFriends().values();
		for (IMFriend f : friends) {
			String userCode = f.getUserCode();
			if (userCode != null) {
				this.friendsByCode.put(userCode, f);
			}
		}
	}

	@Override
	public void initView() {
		zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
		zoomOutButton.setOnClickListener(this);
		zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
		zoomInButton.setOnClickListener(this);
		orgMenuButton = (Button) findViewById(R.id.imageview_organization_menu);
		orgMenuButton.setOnClickListener(this);

		mapView = (TalnodexMapView) findViewById(R.id.bmapView);
		mapView.setZoomHandler(handler);
		mapView.setZoom(20);

		gallery = (Gallery) findViewById(R.id.view_pager);
		gallery.setOnItemSelectedListener(this);

		// The controller gets the same handler, so its point messages reach MessageHandler.
		overlayController = new WorkTrackMapController(this, mapView, handler, this);

		backButton = (TextView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.top_activity_name);
		titleView.setVisibility(View.GONE);
		
		shareButton = (TextView) findViewById(R.id.btn_share);
		// Shows a time icon beside the button text; clicking the button opens the date picker.
		Drawable draw = getResources().getDrawable(R.drawable.figures_time);
		shareButton.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null); 
		shareButton.setOnClickListener(this);

		segmentGroup = (SegmentedRadioGroup) findViewById(R.id.segment_img);
		segmentGroup.setOnCheckedChangeListener(this);
		
		frameLayout = (RelativeLayout) findViewById(R.id.framelayout);

		titleChildLayout = (RelativeLayout) findViewById(R.id.rl_title_child);
		subtitleView = (TextView) findViewById(R.id.top_activity_name2);
		dateText = (TextView) findViewById(R.id.top_activity_name3);
		titleChildLayout.setVisibility(View.VISIBLE);

		emptyTrackView = (TextView) findViewById(R.id.none_track);
	}
	
	/**
	 * Used after a failed load: the three status segments show 0, and the All segment is left
	 * untouched. Every child of the group is cast to CenteredRadioImageButton.
	 */
	private void resetRadioCounts() {
		if (segmentGroup != null) {
			for (int i = 0; i < segmentGroup.getChildCount(); i++) {
				CenteredRadioImageButton button = (CenteredRadioImageButton) segmentGroup.getChildAt(i);
				if (button.getId() == R.id.button_red) {
					button.setText("0");
				} else if (button.getId() == R.id.button_blue) {
					button.setText("0");
				} else if (button.getId() == R.id.button_grey) {
					button.setText("0");
				}
			}
			segmentGroup.invalidate();
		}
	}
	
	/**
	 * Counts come from allItems, so they don't depend on the active filter.
	 */
	private void updateRadioCounts() {
		int execute = 0;
		int idle = 0;
		int leave = 0;
		for (WorkExecute item : allItems) {
			WorkExecuteStatus type = item.getType();
			switch (type) {
			case EXECUTED:
				++execute;
				break;
			case IDLE:
				++idle;
				break;
			case LEAVE:
				++leave;
				break;
			default:
				break;
			}
		}

		if (segmentGroup != null) {
			for (int i = 0; i < segmentGroup.getChildCount(); i++) {
				CenteredRadioImageButton button = (CenteredRadioImageButton) segmentGroup.getChildAt(i);
				if (button.getId() == R.id.button_red) {
					button.setText(execute + "");
				} else if (button.getId() == R.id.button_blue) {
					button.setText(idle + "");
				} else if (button.getId() == R.id.button_grey) {
					button.setText(leave + "");
				}
			}
			segmentGroup.invalidate();
		}
	}

	/**
	 * Cancels and forgets the track task; calling it with no task running has no effect.
	 */
	public void cancelTrackTask() {
		if (trackTask != null && !trackTask.isCancelled()) {
			trackTask.cancel(true);
		}
		trackTask = null;
	}

	/**
	 * Fetches the location track for currentItem, for today or for queryDay, and stores it on that
	 * record so later selections reuse it.
	 */
	private class TrackLoadTask extends CancelableAsyncTask<List<WorkLocationEntry>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoading("正在刷新数据", refreshCancelListener);
		}

		@Override
		protected void onPostExecute(List<WorkLocationEntry> result) {
			super.onPostExecute(result);

			hideLoadingDialog();
			if (result != null) {
				// The result is cached on the record, including an empty list; updateCurrentView
				// requests again for an empty cache.
				currentItem.setWorkLocationEntries(result);
				updateAfterTrackLoad();
			} else {
				// A null result covers network failure, an empty response, a failed parse and a
				// skipped request.
				VdsAgent.showToast(Toast.makeText(WorkTrackMapActivity.this, "网络信号差，请稍后再试", Toast.LENGTH_SHORT));
			}
		}

		@Override
		protected List<WorkLocationEntry> doInBackground(Void... params) {
			List<WorkLocationEntry> records = null;
			if (isCancelled()) {
				return null;
			}
			try {
				// Without a current record or an employee code, no request is sent and null is
				// returned.
				if (currentItem != null && currentItem.getEmployeeCode() != null) {
					JSONObject paramJson = new JSONObject();
					paramJson.put("deviceId", UserSession.getDeviceId());
					paramJson.put("employeeCode", currentItem.getEmployeeCode());
					paramJson.put("entCode", UserSession.getEntCode());
					
					//查询历史轨迹
					if(isQueryByDay){
						paramJson.put("type", "workExecuteLocationTrackByDay");
						paramJson.put("queryDay", queryDay);
					} else {
						//查询今天轨迹
						paramJson.put("type", "workExecuteLocationTrackV433");
					}
					

					String requestUrl = AppConfig.getDownlinkUrl();
					RequestParams param = new RequestParams();
					param.put("downlinkReqStr", paramJson.toString());
					String result = NetClient.getStringByTask(this, HttpClient.buildRequest(true, requestUrl, param));
					if (!TextUtils.isEmpty(result)) {
						records = WorkExecute.parseWorkLocationList(result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return records;
		}
	}

	private void updateAfterTrackLoad() {
		if (currentItem.getWorkLocationEntries() == null || currentItem.getWorkLocationEntries().size() == 0) {
			clearMapOverlays();
			setEmptyVisible(true);
			return;
		}
		setEmptyVisible(false);
		showCurrentOverlay();
	}

	/**
	 * Holds the activity weakly so queued messages don't keep a destroyed activity in memory.
	 */
	static class MessageHandler extends Handler {
		private WeakReference<WorkTrackMapActivity> activityRef;

		public MessageHandler(WorkTrackMapActivity activity) {
			this.activityRef = new WeakReference<WorkTrackMapActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.debug("WorkExecuteMapActivity", msg.toString());
			WorkTrackMapActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			// Message 100 reloads the list without keeping the current selection.
			case 100:
				activity.startExecuteLoad(false);
				break;
			case 101:
				// Message 101 opens the event behind the highlighted point; currentIndex % length
				// keeps the index inside the track. Subtype "10" with TaskEventData opens the task
				// page with inoperable set to true; any other subtype hands the event to the
				// detail page through its static sharedWorkEvent field.
				List<WorkLocationEntry> entries = activity.currentItem.getWorkLocationEntries();
				if (entries != null) {
					int length = entries.size();
					if (length == 0)
						return;
					WorkLocationEntry entry = entries.get(activity.currentIndex % length);
					IMWorkInfo workInfo = new IMWorkInfo(activity);
					workInfo.analyticalMessageInfo(entry.getImData());
					String subType = workInfo.toWorkEventData().getSubType();
					if (subType.equals("10")) {
						WorkEventData eventData = WorkEventData.getChildEventData(workInfo.toWorkEventData());
						if (eventData instanceof TaskEventData) {
							TaskEventData taskEventData = (TaskEventData) eventData;
							Intent intent = new Intent();
							intent.putExtra("WorkTaskCode", taskEventData.getTaskCode());
							intent.putExtra("inoperable", true);
							intent.setClass(activity.context, WorkTaskItemActivity.class);
							activity.startActivity(intent);
						}
					} else {
						IMWorkNewCardDetialActivity.sharedWorkEvent = workInfo.toWorkEventData();
						activity.startActivity(new Intent(activity.context, IMWorkNewCardDetialActivity.class));
					}

				}
				break;
			case 104:
				// Message 104 selects point arg1, but only when arg2 is non-zero.
				if (msg.arg2 != 0) {
					activity.currentIndex = msg.arg1;
					activity.overlayController.selectPoint(activity.currentIndex);
				}
				break;
			case 102:
				// Message 102 moves to the next point and wraps to the first: with 5 points, index
				// 4 goes to 5 and is reset to 0.
				activity.currentIndex++;
				if (activity.currentIndex >= activity.currentItem.getWorkLocationEntries().size()) {
					activity.currentIndex = 0;
				}
				activity.overlayController.selectPoint(activity.currentIndex);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows or hides the "no track" label over the map.
	 */
	private void setEmptyVisible(boolean visible) {
		if(visible) {
			emptyTrackView.setVisibility(View.VISIBLE);
		} else {
			emptyTrackView.setVisibility(View.GONE);
		}
	}
}
