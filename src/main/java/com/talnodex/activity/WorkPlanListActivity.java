/*
 * Shows one day's work plan as a pull-to-refresh list where the user can add, start, open or
 * delete entries. initView reads the plan from the "workplan" extra, and initData, which builds
 * the adapter from it, depends on initView having already set workPlan and listView.
 * WorkPlanManager does the loading, deleting and work-start uploads and reports back by posting
 * numbered messages to the handler, which dismisses the progress dialog and updates the list.
 * Starting a work entry first needs a location. If none is found, an UploadDialog appears whose
 * callbacks either retry locating or upload without one.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.WorkPlanDetailAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.convertible.AahDynamicIncreasedActivity;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.dao.WorkPlan;
import com.talnodex.dao.WorkPlanDetail;
import com.talnodex.dao.WorkPlanItem;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.handler.WorkPlanManager;
import com.talnodex.sales.R;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.dialog.UploadDialog;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.ixnofen.sosconfig.SosConfig;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;
import com.ixnofen.soslocation.LocationServiceFactory;
import com.ixnofen.soslocation.SosLocation;
import com.ixnofen.soslocation.SosLocationListener;

import java.util.List;
import java.util.Map;

/**
 * 工作计划详细列表
 *
 */
public class WorkPlanListActivity extends BaseActivity implements View.OnClickListener, WorkPlanDetailAdapter.WorkPlanButtonListener, UploadDialog.Listener, PtrFrameLayout.OnRefreshListener {

	private ListView listView;
	private Button addButton;
	private WorkPlanDetailAdapter adapter;
	private Intent intent;
	private PopupWindow workItemPopup;// 点击添加显示的pop
	private WorkPlanManager dataHelper;
	private UploadDialog uploadDialog;
	/**
	 * Mode handed to the UploadDialog. startWork copies it from SosConfig.networkMode each time,
	 * so a dialog always gets the mode of the latest attempt.
	 */
	private int progressMode = 3;
	/**
	 * When true, showUploadDialog does not show the dialog and leaves pendingUpload set.
	 */
	private boolean resumed = false;
	private boolean pendingUpload = false;
	private PtrClassicDefaultFrameLayout refreshLayout;

	private WorkPlan workPlan;// 当前工作计划
	/**
	 * True only for plans dated after today, and only then can a long press enter delete mode.
	 */
	private boolean editable = false;
	/**
	 * True only for today's plan, and passed to the new-work screen as "planTemp".
	 */
	private boolean isToday = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_workplan_list_layout;
	}

	@Override
	public void initData() {
		// The handler is a field initializer, so it already exists when the manager receives it
		// here.
		dataHelper = new WorkPlanManager(context, handler);
		// planDate is held as a numeric string and must parse as a long, or this throws
		// NumberFormatException.
		topTitle.setText(DateUtil.format(Long.valueOf(workPlan.getPlanDate()), "yyyy-MM-dd"));
		if (workPlan.getPlanDetails() != null) {
			adapter = new WorkPlanDetailAdapter(context, workPlan.getPlanDetails(), this);
		} else {
			adapter = new WorkPlanDetailAdapter(context, this);
		}
		listView.setAdapter(adapter);
	}

	@Override
	public void initView() {
		// workPlan is dereferenced later without a null check, so the starting intent must carry
		// the "workplan" extra.
		intent = getIntent();
		workPlan = intent.getParcelableExtra("workplan");
		leftImgBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topRightBtn = (Button) findViewById(R.id.top_right_btn);
		topRightBtn.setText("提交");
		// The right button stays hidden until delete mode turns it into the delete button.
		topRightBtn.setVisibility(View.GONE);

		topRightBtn.setOnClickListener(this);

		refreshLayout=(PtrClassicDefaultFrameLayout) findViewById(R.id.workplan_listview_ptr);
		listView = (ListView)(findViewById(R.id.workplan_listview));
		refreshLayout.setOnRefreshListener(this);
		addButton = (Button) findViewById(R.id.workplan_add_btn);

		// Plans are capped at 50 entries, so the add button starts hidden when 50 or more exist,
		// and refreshList applies the same rule after every reload.
		if (workPlan.getPlanDetails() != null && workPlan.getPlanDetails().size() >= 50) {
			addButton.setVisibility(View.GONE);
		}
		bindListeners();
	}

	private void bindListeners() {
		leftImgBtn.setOnClickListener(this);
		topRightBtn.setOnClickListener(this);
		addButton.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Taps are ignored when the list is empty, when the position falls outside the
				// details (such as a header or footer row), and in delete mode.
				if (adapter.getDetails() == null
						|| (adapter.getDetails() != null && adapter.getDetails().size() == 0)
						|| position >= adapter.getDetails().size()
						|| position < 0 || adapter.isDeleteMode()) {
					return;
				}

				// Entries with status "10" do not open on tap; for past dates onButtonClick opens
				// them instead.
				if (!adapter.getDetails().get(position).getWorkStatus().equals("10")) {
					openPlanDetailPage(adapter.getDetail(position).getCode(), position);
				}

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Delete mode adds selection to every row and turns the right button into the
				// delete button. The method returns false, so the long press is not consumed.
				if (editable) {
					adapter.setDeleteMode(true);
					adapter.notifyDataSetChanged();
					topRightBtn.setText("删除");
					topRightBtn.setVisibility(View.VISIBLE);
				} else {
					Toast toast = Toast.makeText(context, DateUtil.format(Long.valueOf(workPlan.getPlanDate()), "yyyy-MM-dd") + "的计划不能编辑！", Toast.LENGTH_LONG);
					VdsAgent.showToast(toast);
				}
				return false;
			}
		});

		// Compares the plan date with today's value from NetworkUtil2. Past plans lose the add
		// button, today's plan relabels it and future plans become editable. For example, with
		// today = T, a plan dated T-1 is past and not editable.
		if (Long.parseLong(workPlan.getPlanDate()) < NetworkUtil2.getTodayDate()) {
			addButton.setVisibility(View.GONE);
			editable = false;
			isToday = false;
		} else if (Long.parseLong(workPlan.getPlanDate()) == NetworkUtil2.getTodayDate()) {
			addButton.setText("增加工作");
			editable = false;
			isToday = true;
		} else {
			editable = true;
			isToday = false;
		}

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			doBack();
			break;

		case R.id.top_right_btn:
			deleteSelected();
			break;

		case R.id.workplan_add_btn:

			toggleWorkItemPopup();

			break;

		}
	}

	private void deleteSelected() {
		boolean hasSelected = false;

		// Deletion goes ahead only if at least one entry has its delete flag set. The whole list
		// is then sent, and the outcome arrives as message 65554 or 65555.
		for (int i = 0; i < adapter.getDetails().size(); i++) {
			if (adapter.getDetails().get(i).isDelFlag()) {
				hasSelected = true;
				break;
			}
		}

		if (hasSelected) {
			createProgress("请稍候…", "正在删除选中的工作计划…");
			dataHelper.uploadDeletedPlans(adapter.getDetails(), workPlan.getPlanDate());
		} else {
			Toast toast = Toast.makeText(context, "请选择要删除的工作计划", Toast.LENGTH_LONG);
			VdsAgent.showToast(toast);
		}
	}
	

	/**
	 * 显示选择任务类型对话框
	 */
	private void toggleWorkItemPopup() {
		// The add button toggles the popup: a second tap dismisses it, and otherwise the popup is
		// rebuilt from the current plan items.
		if (workItemPopup != null && workItemPopup.isShowing()) {
			workItemPopup.dismiss();
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.pop_workitem_layout, null);
			LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);

			List<WorkPlanItem> workItems = dataHelper.getAllPlanItems();
			// Adds one row per plan item with a divider only between neighbours, so n items give
			// n-1 dividers.
			for (int i = 0; i < workItems.size(); i++) {
				itemLayout.addView(createWorkItemView(workItems.get(i)));
				if (i + 1 != workItems.size()) {
					itemLayout.addView(createDivider());
				}
			}
			workItemPopup = new PopupWindow(view, addButton.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
			// The popup has a background and is outside-touchable, so a tap outside it dismisses
			// it.
			workItemPopup.setBackgroundDrawable(new BitmapDrawable());
			workItemPopup.setOutsideTouchable(true);
			workItemPopup.setFocusable(true);
			int[] location = new int[2];
			addButton.getLocationOnScreen(location);
			int itemHeight = NetworkUtil2.dip2px(context, 40.0F);
			// The popup is placed above the button's top edge, assuming 40dp per row and ignoring
			// dividers. For example, with 3 items at a density of 2 it opens 3 × 80 = 240px above
			// the button.
			VdsAgent.showAtLocation(workItemPopup, addButton, Gravity.NO_GRAVITY, location[0], location[1] - workItems.size() * itemHeight);
		}
	}

	public View createDivider() {
		View lineView = new View(context);
		LinearLayout.LayoutParams parmes = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, 0.5f));
		lineView.setLayoutParams(parmes);
		lineView.setBackgroundColor(context.getResources().getColor(R.color.ts_line_color));
		return lineView;
	}

	/**
	 * 创建工作类型item
	 */
	private View createWorkItemView(WorkPlanItem workItem) {
		// Each row is 40dp high to match the height estimate that positions the popup. The text
		// size is converted from dp to px and set in px.
		RelativeLayout layout = new RelativeLayout(context);
		// 内容
		TextView textView = new TextView(context);
		textView.setText(workItem.getName());
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, NetworkUtil2.dip2px(context, 9.0F));
		textView.setTextColor(context.getResources().getColorStateList(
				R.color.page_textview_color));
		layout.addView(textView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, NetworkUtil2.dip2px(context, 40.0F)));

		// 箭头
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.right);

		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
		layout.addView(arrow, arrowParams);

		// 属性
		layout.setTag(workItem);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				startNewWork((WorkPlanItem) v.getTag());
				if (workItemPopup != null && workItemPopup.isShowing()) {
					workItemPopup.dismiss();
				}
			}
		});
		return layout;
	}

	/**
	 * 开始新任务
	 */
	private void startNewWork(WorkPlanItem workItem) {
		// moduleid是新增的id
		Intent intent = new Intent(this, AahDynamicIncreasedActivity.class);
		// Request code 20002 below is matched in onActivityResult. Type 1 marks creating a new
		// entry, and startWorkExecution sends type 2.
		intent.putExtra("moduleid", workItem.getNew_content());
		intent.putExtra("modulesid", "8800");
		intent.putExtra("titleName", "新增-" + workItem.getName());
		intent.putExtra("btnName", "提交");
		intent.putExtra("type", 1);
		intent.putExtra("planDate", workPlan.getPlanDate());
		intent.putExtra("planTemp", isToday);

		startActivityForResult(intent, 20002);
	}

	/**
	 * 启动执行任务activity
	 */
	private void startWorkExecution(WorkPlanDetail workPlanDetail) {

		Intent intent = new Intent(this, AahDynamicIncreasedActivity.class);
		// Looks up the item by the entry's work code and launches its work_content module, while
		// new entries use new_content.
		WorkPlanItem workPlanItem = dataHelper.getPlanItemByContent(workPlanDetail.getWorkCode());
		intent.putExtra("moduleid", workPlanItem.getWork_content());
		intent.putExtra("modulesid", "8800");
		intent.putExtra("titleName", workPlanItem.getName());
		intent.putExtra("btnName", "提交");
		intent.putExtra("workPlanDetail", workPlanDetail);
		intent.putExtra("planDate", workPlan.getPlanDate());
		intent.putExtra("type", 2);

		// Request code 20001 is also matched in onActivityResult, so a completed execution can
		// trigger a reload.
		startActivityForResult(intent, 20001);
	}

	/**
	 * 启动工作计划详细页面
	 */
	private void openPendingDetail(String oprId, int position) {
		// Differs from openPlanDetailPage only in its title and in taking moduleId from
		// findWorkContent rather than findNewContent.
		WorkHistoryLoader loader = new WorkHistoryLoader(this, null);
		
		Intent intent = new Intent(this, DynamicDetailActivity.class);
		String xml = dataHelper.loadDetailXml(oprId);
		intent.putExtra("xml", xml);
		intent.putExtra("titleName", "待办详情");
		intent.putExtra("code", oprId);

		WorkPlanDetail workPlanDetail = adapter.getDetails().get(position);
		// The module id is looked up by the entry's work name, not by its code.
		intent.putExtra("moduleId", loader.findWorkContent(workPlanDetail.getWorkName()));

		startActivity(intent);
	}

	private void openPlanDetailPage(String oprId, int position) {
		WorkHistoryLoader loader = new WorkHistoryLoader(this, null);

		Intent intent = new Intent(this, DynamicDetailActivity.class);
		String xml = dataHelper.loadDetailXml(oprId);
		intent.putExtra("xml", xml);
		intent.putExtra("titleName", "计划详情");
		intent.putExtra("code", oprId);

		WorkPlanDetail workPlanDetail = adapter.getDetails().get(position);
		intent.putExtra("moduleId", loader.findNewContent(workPlanDetail.getWorkName()));

		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning screen, whatever its request code, notifies an existing upload dialog with
		// result 1.
		if (uploadDialog != null) {
			uploadDialog.notifyResult(1);
		}
		if ((requestCode == 20001 || requestCode == 20002)
				&& data != null) {
			// The "reflash" key must match what the launched screens put in their result. When it
			// is true, the list reloads and the same data is passed on to this screen's caller
			// with code 65553.
			boolean refresh = data.getBooleanExtra("reflash", false);
			if (refresh) {
				dataHelper.loadDetailsAsync(workPlan.getPlanDate());
				setResult(65553, data);
			}
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message first dismisses the progress dialog, even one that only refreshes the
			// list.
			dissmissProgress();
			switch (msg.what) {
			// Codes 1048593 to 1048596 each show an alert with their own text and then refresh
			// from the list in msg.obj.
			case 1048595:
				List<WorkPlanDetail> details=(List<WorkPlanDetail>) msg.obj;
				// 网络异常
				showAlert(
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.net_error_tips),
						"确定", null);
				refreshList(details);
				break;
			case 1048594:
				List<WorkPlanDetail> details2=(List<WorkPlanDetail>) msg.obj;
				showAlert(
						getResources().getString(R.string.prompt),
						getResources().getString(R.string.net_timeout_tips),
						"确定", null);
				refreshList(details2);
				break;
			case 1048596:
				List<WorkPlanDetail> details3=(List<WorkPlanDetail>) msg.obj;
				showAlert(getResources().getString(R.string.prompt),
						getResources().getString(R.string.network_unavailable),
						"确定", null);
				refreshList(details3);
				break;
			case 1048593:
				List<WorkPlanDetail> details4=(List<WorkPlanDetail>) msg.obj;
				showAlert(getResources().getString(R.string.prompt),
						"刷新成功",
						"确定", null);
				refreshList(details4);
				break;
			case 65554:
				// 删除成功
				adapter.setDeleteMode(false);
				topRightBtn.setText("提交");
				topRightBtn.setVisibility(View.GONE);
				dataHelper.loadDetailsAsync(workPlan.getPlanDate());
				setResult(65553, new Intent().putExtra("reflash", true));
				break;

			case 65555:
				// 删除失败
				DialogHelper.getInstance(WorkPlanListActivity.this)
				.showSingleButtonDialog("提示","删除失败，请稍候再试","确定",new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
				break;
			// Refreshes silently with the list in msg.obj.
			case 10004:
				refreshList((List<WorkPlanDetail>) msg.obj);
				break;
			case 10002:
				// Work start succeeded, so the entry in msg.obj goes straight to its execution
				// screen.
				WorkPlanDetail workPlanDetail = (WorkPlanDetail) msg.obj;
				startWorkExecution(workPlanDetail);
				break;
			case 10001:
				// 定位失败，显示上传对话框
				int position = (Integer) msg.obj;
				showUploadDialog(position);
				break;
				
			default:
				break;
			}
		}

  
	};
	
	private void refreshList(List<WorkPlanDetail> details) {
		// Ends the pull-to-refresh animation that onRefresh started.
		refreshLayout.refreshComplete();
		adapter.setDetails(details);
		adapter.notifyDataSetChanged();
		// details must not be null. The button shows only when the new list is under 50.
		if(details.size()<50){
			addButton.setVisibility(View.VISIBLE);
		}else{
			addButton.setVisibility(View.GONE);
		}
		// A past plan never shows the add button. For example, 49 entries today leave it visible,
		// while 49 entries yesterday hide it.
		if(Long.valueOf(workPlan.getPlanDate())<NetworkUtil2.getTodayDate()){
			addButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void onButtonClick(int position) {
		WorkPlanDetail detail = adapter.getDetail(position);
		// For today's plan, status "0" starts work with a location, "5" goes straight to execution
		// and any other status opens the pending detail. For a past plan only status "10" opens.
		// Future plans only show a toast.
		if (Long.parseLong(detail.getPlanDate()) == NetworkUtil2.getTodayDate()) {// 判断当天
			if (detail.getWorkStatus().equals("0")) {
				startWork(position);
			} else if (detail.getWorkStatus().equals("5")) {
				startWorkExecution(detail);
			} else {
				openPendingDetail(adapter.getDetail(position).getCode(), position);
			}
		} else if (Long.parseLong(detail.getPlanDate()) < NetworkUtil2.getTodayDate()) {// 判断之前
			if (detail.getWorkStatus().equals("10")) {
				openPendingDetail(adapter.getDetail(position).getCode(), position);
			}

		} else {
			Toast toast = Toast.makeText(context, "只能执行当天的计划", Toast.LENGTH_LONG);
			VdsAgent.showToast(toast);
		}
	}
	
	private void startWork(final int position) {
		createProgress("开始工作…", "请等待...");
		// Captured before any upload dialog is built, so showUploadDialog uses the mode of this
		// attempt.
		progressMode = SosConfig.networkMode;
		long startMillis = System.currentTimeMillis();

		// The cached last location is used when present, which avoids a new location request.
		SosLocation location = (SosLocation) SOSApplication.getInstance().getLocationService().getLastLocation();

		if(location != null) {
			Logger.info("CallPlanActivity", "定位 location 成功");
			dataHelper.startWorkLocation(adapter.getDetail(position), location);
		} else {
			// With no cached location, a single request is made. On failure it posts message
			// 10001, so the upload dialog is shown from the handler.
			LocationServiceFactory.create(this, (LocationCallback) LocationConfigLoader.load(this, 2)).requestLocation(new SosLocationListener() {

				@Override
				public void onLocationResult(Location location) {
					VdsAgent.onLocationChanged(this, location);
					if(location != null) {

						Logger.info("CallPlanActivity", "定位 location 成功");
						dataHelper.startWorkLocation(adapter.getDetail(position), location);
					} else {
						Logger.info("CallPlanActivity", "定位 location 失败");
						Message msg = new Message();
						msg.what = 10001;
						msg.obj = position;
						handler.sendMessage(msg);
					}
				}
			});
		}

		// Runs right after the request is issued, so the location reported is the cached one
		// (possibly null) and the elapsed time covers only this method.
		StatisticsUploader.reportLocation(location, this, (int) (System.currentTimeMillis() - startMillis));
	}
	
	
	private void showUploadDialog(int position) {
		// One dialog is reused across failures, with its position and mode updated for the latest
		// attempt.
		if (uploadDialog == null) {
			uploadDialog = new UploadDialog(progressMode, this, position, this);
		} else {
			uploadDialog.setPosition(position);
			uploadDialog.setMode(progressMode);
		}
		pendingUpload = true;
		// Shows the dialog at once unless resumed is set, in which case pendingUpload stays true.
		if (!resumed) {
			uploadDialog.show();
			pendingUpload = false;
		}
	}

	@Override
	public void onLocateRequested(int position) {
		// Retrying repeats the whole start, including the cached-location check and a new request.
		startWork(position);
	}

	@Override
	public void onUploadRequested(int position) {
		if (dataHelper != null) {
			createProgress("正在上传…", "请等待...");
			// Dropping the reference makes the next location failure build a fresh dialog.
			uploadDialog = null;
			// Starts the work with a null location, the same manager call that a found location
			// uses.
			dataHelper.startWorkLocation(adapter.getDetail(position), (Location) null);
		}
	}

	@Override
	public void onListChanged(List<Map> unuploaded) {

	}
	
	@Override
	public void doBack() {
		// Back leaves delete mode first, and only a second back press closes the screen.
		if (adapter.isDeleteMode()) {
			adapter.setDeleteMode(false);
			adapter.notifyDataSetChanged();
			topRightBtn.setText("提交");
			topRightBtn.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	public void showAlert(String title, String message, String positiveLabel,
			String negativeLabel) {
		DialogHelper
				.getInstance(this)
				.showSingleButtonDialog(title, message, positiveLabel,
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}

						});
	}
	
	/**
	 * 下拉更新
	 * 
	 */
	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// Sets the refresh time label and requests a reload. The result comes back through the
		// handler, and refreshList then ends the refresh animation.
		refreshLayout.setRefreshTime(DateUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
		dataHelper.syncLoadDetails(workPlan.getPlanDate());
	}
	
}
