/*
 * Shows one work task, lists its execution records, and lets the user start, continue, edit or
 * cancel the task. initData loads the task from WorkTaskManagerHandler by its code, shows it at
 * once, and requests the detail records. Results come back through onResult2 as Messages re-sent
 * to the inner Handler. The Handler then calls refreshTask, which rebuilds the record cards and
 * decides which actions are visible. Starting the task opens a location screen first (request 102)
 * and then the execute screen (request 20). Editing also uses request 20, so onActivityResult
 * reloads the task in the same way after either screen returns.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chatuidemo.widget.ExpandGridView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PhotoPickAdapter;
import com.talnodex.adapter.TaskPersonAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.dao.PicInfo;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.TaskPerson;
import com.talnodex.dao.WorkTaskDl;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.contact.PluginFunUtil;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NickName("rwxq")
public class WorkTaskItemActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerListener {
	private TextView topLeftText;
	private ImageView topRightImage;
	private TextView topActivityName;
	
	private DisplayMetrics displayMetrics;
	
	private TextView titleText;
	private TextView planTimeText;
	private TextView customerText;
	
	private TextView executorText;
	
	private TextView contentText;
	
	private LinearLayout startLayout;
	
	private TextView startTaskText;
	
	private LinearLayout contentLayout;
	
	private TextView workListText;
	
	private WorkTaskManagerHandler dataManager;
	
	/**
	 * Looked up by code in the data manager. It stays null when there is no intent or the code is
	 * unknown, and fillTaskInfo then does nothing.
	 */
	private WorkTaskModle task;
	
	/**
	 * Execution records, set only by the detail messages in handler. Until the first message
	 * arrives it is null, and the start row click treats null or empty as "no records yet".
	 */
	private List<WorkTaskDl> taskDetails;
	
	/**
	 * When true, refreshTask hides the menu and the start row as its very last step, overriding
	 * every earlier visibility rule.
	 */
	private boolean inoperable = false;
	
	/**
	 * The code from the "WorkTaskCode" extra. refreshTask reloads the task by this code rather
	 * than by task.getCode().
	 */
	private String taskCode;
	
	/**
	 * Photo path and description returned by the location screen. Handler case 1 reads them when
	 * it saves the location report.
	 */
	private String visitImg = "";
	private String visitImgDesc  = "";
	
	
	/**
	 * Every result reaches the UI here. onResult2 forwards the data manager's messages, and
	 * onActivityResult posts its own. The no-argument constructor binds this Handler to the looper
	 * of the thread that builds the activity.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Posted from the 102 result. The location report is saved, the menu is hidden,
				// the start label becomes "continue", and the execute screen opens with result set
				// to true.
				PointInfo location = (PointInfo)msg.obj;
				dataManager.saveLocationReport(task.getCode(), location, visitImg, visitImgDesc);
				topRightImage.setVisibility(View.INVISIBLE);
				startTaskText.setText("继续任务");
				startExecute(true);
				break;
			case WorkTaskManagerHandler.UPLOAD_DATA_NONET:
				showResultDialog("提示", "网络未连接，请检查网络设置后重试", "确定", false);
				break;
			case WorkTaskManagerHandler.UPLOAD_DATA_TIMEOUT:
				showResultDialog("提示", "网络信号差，请稍后再试", "确定", false);
				break;
			case WorkTaskManagerHandler.UPLOAD_DATA_FAILD:
				// The failure text may be null or empty, in which case the generic weak-signal
				// text is shown instead.
				String message = (String)msg.obj;
				if(TextUtils.isEmpty(message)){
					message = "网络信号差，请稍后再试";
				}
				showResultDialog("提示", message, "确定", false);
				break;
			case WorkTaskManagerHandler.CANCEL_DATA_SUCCESS:
				// finish=true, so pressing the dialog button returns result 20 with change=true
				// and closes this screen.
				showResultDialog("提示", "撤销成功", "确定", true);
				break;
			
			case WorkTaskManagerHandler.GET_DETAIL_LOCAL:
			case WorkTaskManagerHandler.GET_DETAIL_SUCCESS:
			case WorkTaskManagerHandler.GET_DETAIL_FAILD:
				// All three detail outcomes are cast to a list of records. refreshTask then
				// re-reads the task, and a missing task is the case it reports as a sync failure.
				taskDetails = (ArrayList<WorkTaskDl>) msg.obj;
				refreshTask();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * detailChange is true right after a location report was saved and false when continuing from
	 * existing records. Request code 20 is shared with the edit screen, so both return through the
	 * same branch of onActivityResult.
	 */
	public void startExecute(boolean detailChange){
		Intent intent = new Intent();
		intent.putExtra("code", task.getCode());
		intent.putExtra("result",detailChange);
		intent.putExtra("title",task.getTitle());
		intent.putExtra("createEmpCode", task.getEmployeeCode());
		intent.putExtra("refCustomerCode", task.getRefCustomerCode());
		intent.setClass(this, WorkTaskExecuteActivity.class);
		startActivityForResult(intent, 20);
	}
	
	/**
	 * Any loading dialog is closed before the message is shown, for example the one left open by
	 * cancel. Only the cancel-success path passes finish=true.
	 */
	public void showResultDialog(String title, String message, String button, final boolean finish){
		dissmissProgress();
		DialogHelper.getInstance(this).showDialog(title,
				message, button, new DialogHelper.DialogButtonListener() {
					
					@Override
					public void onDialogBottonButtonClick() {
						if(finish){
							Intent intent = new Intent();
							intent.putExtra("change", true);
							setResult(20, intent);
							finish();
						}
					}
				});
	}
	
	/**
	 * Closed by dismissPopup after any menu item is clicked.
	 */
	private PopupWindow popupWindow = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		dataManager = new WorkTaskManagerHandler(context);
		dataManager.setHandlerListener(this);
		Intent intent = getIntent();
		if(intent != null){
			inoperable = intent.getBooleanExtra("inoperable", false);
			taskCode = intent.getStringExtra("WorkTaskCode");
			task = dataManager.getTaskByCode(taskCode);
		}
		fillTaskInfo();
		dataManager.loadTaskDetail(taskCode);
	}
	/**
	 * 显示任务信息
	 */
	private void fillTaskInfo(){
		if(task != null){
			titleText.setText(task.getTitle());
			String planTime = task.getPlanTime();
			// A null or empty plan time leaves the view unchanged. Otherwise the numeric string is
			// parsed to a long and formatted as a date without time.
			if(planTime != null && !planTime.isEmpty()){
				planTimeText.setText(NetworkUtil2.formatDate(Long.parseLong(planTime), "yyyy-MM-dd"));
			}
			
			String refCustomerName = task.getRefCustomerName();
			if(TextUtils.isEmpty(refCustomerName)){
				refCustomerName = "无关联客户";
				// With no related customer, the compound drawables are cleared. The customer click
				// handler also does nothing when the customer code is empty.
				customerText.setCompoundDrawables(null, null, null, null);
			}
			customerText.setText(refCustomerName);
			
			// The executor info is reduced to comma-joined codes and mapped to names. If no name
			// resolves, the current user's name is shown, which matches the executeLoginId
			// fallback used in onClick.
			String executeEmployeeInfo = dataManager.joinExecEmployeeCodes( task.getExecuteEmpInfo());
			String executeNames = resolveNames(executeEmployeeInfo);
			
			if(TextUtils.isEmpty(executeNames)){
				executeNames = UserSession.getUserName();
			}
			executorText.setText(executeNames);
			
			String describe = task.getTaskDescribe();
			if(TextUtils.isEmpty(describe)){
				describe = "无任务描述";
			}
			contentText.setText(describe);
		}
	}
	
	/**
	 * Splits the codes on commas and looks each one up in the application's friend map. Unknown
	 * codes are skipped and the trailing comma is removed. For "a,b,c" with only a and c known,
	 * the result is "NameA,NameC". A null input or a null map gives "".
	 */
	private String resolveNames(String codeString){
		String result = "";
		if(codeString != null){
			String[] codes = codeString.split("\\,");
			Map<String, IMFriend> friends = SOSApplication.getInstance().getUserCodeFriends();
			for (int i = 0; i < codes.length; i++) {
				String string = codes[i];
				if(friends != null){
					IMFriend friend = friends.get(string);
					if(friend != null){
						result += friend.getName() + ",";
					}
				}
				
			}
			if(result.length() > 0){
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	@Override
	public void initView() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topRightImage = (ImageView)findViewById(R.id.iv_top_right);
		topRightImage.setVisibility(View.GONE);
		topActivityName = (TextView) findViewById(R.id.top_activity_name);
		
		titleText = (TextView)findViewById(R.id.tv_title);
		planTimeText = (TextView)findViewById(R.id.tv_data);
		customerText = (TextView)findViewById(R.id.tv_customer);
		
		executorText = (TextView)findViewById(R.id.tv_exe_emp);
		contentText = (TextView)findViewById(R.id.tv_content);
		
		startLayout = (LinearLayout)findViewById(R.id.ll_start);
		
		// Hidden until refreshTask decides whether the current user may start or continue the
		// task.
		startLayout.setVisibility(View.GONE);
		startTaskText = (TextView)findViewById(R.id.tv_task_start);
		
		topActivityName.setText("任务详情");
		topLeftText.setText("返回");
		
		
		contentLayout = (LinearLayout)findViewById(R.id.ll_content_layout);
		workListText = (TextView)findViewById(R.id.tv_work_list);
		findViewById(R.id.ll_water_layout).setBackgroundDrawable(new SolidColorDrawable());
		bindClickListeners();
	}

	private void bindClickListeners() {
		topLeftText.setOnClickListener(this);
		topRightImage.setOnClickListener(this);
		startLayout.setOnClickListener(this);
		customerText.setOnClickListener(this);
		executorText.setOnClickListener(this);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_work_task_item_layout;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.iv_top_right:
			// 显示操作菜单
			UserTrackLogger.recordTitleClick("more");
			showOperateMenu(topRightImage);
			break;
		case R.id.top_left_text:
			UserTrackLogger.recordTitleClick("fh");
			finish();
			break;
		case R.id.ll_start:
			// 点击开始，执行
			if(taskDetails != null && taskDetails.size() > 0){
				UserTrackLogger.recordTitleClick("jxrw");
				startExecute(false);
			}else{
				UserTrackLogger.recordTitleClick("ksrw");
				startLocate();
			}
			break;
		case R.id.tv_customer:
			// 查看客户详情
			UserTrackLogger.recordTitleClick("ckkh");
			if(task != null){
				if(!TextUtils.isEmpty(task.getRefCustomerCode())){
					PluginFunUtil.openCustomerDetail(this, task.getRefCustomerCode());
				}
			}
			break;
		case R.id.tv_exe_emp:
			// 查看执行人列表
			UserTrackLogger.recordTitleClick("ckry");
			Intent intent = new Intent();
			intent.setClass(this, TaskPersonActivity.class);
			// The creator's login id always goes into the extras when the task exists. The
			// executor login ids fall back to the current user's login id when the executor info
			// is empty.
			if(task != null){
				intent.putExtra("createLoginId", dataManager.joinLoginIds(task.getEmployeeCode()));
			}
			if(task != null && !TextUtils.isEmpty(task.getExecuteEmpInfo())){
				intent.putExtra("executeLoginId", dataManager.joinLoginIds(dataManager.joinExecEmployeeCodes(task.getExecuteEmpInfo())));
			}else{
				intent.putExtra("executeLoginId", UserSession.getLoginId(context));
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void showOperateMenu(View v) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.worktask_operate_menu, null);
		TextView editView = (TextView)contentView.findViewById(R.id.edittask);
		TextView cancelView = (TextView)contentView.findViewById(R.id.canceltask);
		editView.setOnClickListener(new OperateClickListener());
		cancelView.setOnClickListener(new OperateClickListener());
		
		showPopup(v, contentView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked here. Only the presence of data decides whether anything
		// happens.
		if(requestCode == 20){
			// 编辑或执行后返回
			if(data != null){
				String code = data.getStringExtra("code");
				// Reloaded by the returned code. GET_DETAIL_LOCAL with the locally stored details lets
				// refreshTask set the buttons again.
				task = dataManager.getTaskByCode(code);
				// A task deleted on the edit screen is gone: this screen closes and its caller's list reloads.
				if(task == null){
					setResult(20, new Intent());
					finish();
					return;
				}
				fillTaskInfo();
				// Hidden again here. The GET_DETAIL_LOCAL message below makes refreshTask show it
				// when the rules allow.
				startLayout.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = WorkTaskManagerHandler.GET_DETAIL_LOCAL;
				msg.obj = dataManager.getDetailsByTaskCode(task.getCode());
				handler.sendMessage(msg);
				// Set each time an edit or execution returns, so the caller receives result 20
				// whenever this screen later closes.
				setResult(20, new Intent());
			}
			
		} else if(102 == requestCode){
			// 执行定位结束后返回
			if(data == null)
				return;
			// Only a non-null data intent gets this far. The location and the visit photo extras
			// are passed on to handler case 1 through message 1.
			PointInfo pointiInfo = data.getParcelableExtra("pointInfo");
			visitImg = data.getStringExtra("intent_key_visit_img");
			visitImgDesc = data.getStringExtra("intent_key_visit_img_desc");
			Message message = new Message();
			message.what = 1;
			message.obj = pointiInfo;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * When this activity is embedded in a parent activity, the dialog is shown on the parent. It
	 * is made non-cancelable, so it stays open until dissmissProgress or showResultDialog closes
	 * it.
	 */
	public void showLoading(String message) {
		Activity activity = this;
		if(getParent() != null){
			activity = getParent();
		}
		DialogHelper.getInstance(activity)
				.show("请稍候...",
						message, null);
		DialogHelper.getInstance(activity).setCancelable(false);
	}
	
	@Override
	public void dissmissProgress() {
		Activity activity = this;
		// The dialog is dismissed only if one is showing, using the same parent-or-self choice as
		// showLoading.
		if(isProgressShowing()){
			if(getParent() != null){
				activity = getParent();
			}
			DialogHelper.getInstance(activity).dismiss();
		}
	}

	public boolean isProgressShowing() {
		Activity activity = this;
		if(getParent() != null){
			activity = getParent();
		}
		return DialogHelper.getInstance(activity).isShowing();
	}

	/**
	 * The popup is 130dp wide, converted with the display density, and is shifted left by three
	 * quarters of its width and up by 5px. At density 2.0 the width is 260px and the x offset is
	 * -260*3/4 = -195.
	 */
	private void showPopup(View v, View contentView) {
		if(popupWindow == null){
			popupWindow = new PopupWindow(this);
		}
		if(displayMetrics == null){
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  130, displayMetrics);
		int left;
		
		left = (int)px;
		popupWindow = new PopupWindow(contentView, left,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(true);
		left = -left * 3/4;
		VdsAgent.showAsDropDown(popupWindow, v, left, -5);
	}
	
	private void dismissPopup(){
		if(popupWindow != null){
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}
		}
	}
	
	/**
	 * Edit opens the task editor in edit mode with the current task under request 20. Cancel shows
	 * a loading dialog and calls cancelTask, and the outcome returns as a handler message. The
	 * popup is closed after either choice.
	 */
	private class OperateClickListener implements View.OnClickListener{
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			switch (v.getId()) {
			case R.id.edittask:
				UserTrackLogger.recordTitleClick("bj");
				// 编辑
				Intent intent = new Intent();
				intent.setClass(WorkTaskItemActivity.this, WorkTaskNewActivity.class);
				intent.putExtra("edit", true);
				intent.putExtra("WorkTaskModle", task);
				startActivityForResult(intent, 20);
				break;
			case R.id.canceltask:
				UserTrackLogger.recordTitleClick("cx");
				// 撤销
				showLoading("正在撤销");
				dataManager.cancelTask(task.getCode(), task.getTaskBatchCode());
				break;
			default:
				break;
			}
			dismissPopup();
		}
		
	}
	
	/**
	 * Request 102 asks the location screen to take a photo. Its result carries "pointInfo" and the
	 * visit photo extras that onActivityResult reads.
	 */
	private void startLocate() {
		Intent intent = new Intent();
		intent.putExtra("titleName", "执行定位");
		intent.putExtra("is_to_take_photo", true);
		intent.setClass(this, InitiativeLocationActivity.class);
		startActivityForResult(intent, 102);
	}

	@Override
	public <T> void onResult2(T t) {
		Message message = (Message)t;
		handler.sendMessage(message);
	}

	/**
	 * Visibility rules apply in order, and later rules override earlier ones. First the menu and
	 * start row are set from the task. Then each of the user's own records shows the start row as
	 * "continue" if it is a draft and hides it otherwise. Finally, flow status "2" and the
	 * inoperable flag hide both.
	 */
	private void refreshTask() {
		task = dataManager.getTaskByCode(taskCode);
		if(task == null){
			showResultDialog("提示", "同步详情失败，请检查网络设置后重试", "确定", false);
		}else{
			fillTaskInfo();
			// 如果需要编辑任务，需要在这里判断
			if(UserSession.getUserCode().equals(task.getEmployeeCode())){
				topRightImage.setVisibility(View.VISIBLE);
				if(taskDetails != null && taskDetails.size() > 0){
					topRightImage.setVisibility(View.GONE);
				}else{
					topRightImage.setVisibility(View.VISIBLE);
				}
			}else{
				topRightImage.setVisibility(View.GONE);
			}
			
			// 设置是否可以开始任务
			if(task.getOperatorStatus() != null){
				// Only operator status "0" allows starting. When the status is null, the user must
				// instead be one of the executors.
				if(task.getOperatorStatus().equals("0")){
					startLayout.setVisibility(View.VISIBLE);
				}else{
					startLayout.setVisibility(View.GONE);
				}
			}else{
				// The user code must equal one of the executor codes joined from the executor info.
				if(task.getExecuteEmpInfo() != null && Arrays.asList(dataManager.joinExecEmployeeCodes(task.getExecuteEmpInfo()).split(",")).contains(UserSession.getUserCode())){
					startLayout.setVisibility(View.VISIBLE);
				}else{
					startLayout.setVisibility(View.GONE);
				}
			}
			// 显示任务列表
			contentLayout.removeAllViews();
			// Each record adds one card and one 10dp spacer. The header text is shown as soon as
			// any record exists.
			for(WorkTaskDl taskDl : taskDetails){
				workListText.setVisibility(View.VISIBLE);
				View v1 = LayoutInflater.from(context).inflate(R.layout.work_task_card_detail_layout, null);
				v1.findViewById(R.id.ll_wather_layout).setBackgroundDrawable(new SolidColorDrawable(Color.TRANSPARENT));
				TextView name = (TextView)v1.findViewById(R.id.tv_emp_name);
				name.setText(taskDl.getEmpName());
				ImageView headImage = (ImageView)v1.findViewById(R.id.iv_headicon);
				String url = ImageUrlHelper.completeUrl(taskDl.getEmpHeadurl());
				int size = DensityUtil.dpToPx(SOSApplication.getAppContext(), 48.0F);
				SOSApplication.getGlobalImageLoader().displayImage(url, headImage,ImageOptionsUtil.build(size, IMHelper.getChatHeadIcon(dataManager.joinLoginIds(taskDl.getEmpCode()) )));
				TextView time = (TextView)v1.findViewById(R.id.tv_exe_time);
				// "[草稿]" is four characters, so the span from 0 to 4 colors exactly that prefix
				// red.
				if(taskDl.getDraft().equals("1")){ //草稿
					String timeString = "[草稿]" + NetworkUtil2.formatDate(Long.parseLong(taskDl.getEndTime()), "yyyy-MM-dd HH:mm");
					SpannableString sp = new SpannableString(timeString);
					sp.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					time.setText(sp);
				}else{
					time.setText(NetworkUtil2.formatDate(Long.parseLong(taskDl.getEndTime()), "yyyy-MM-dd HH:mm"));
				}
				
				TextView content = (TextView)v1.findViewById(R.id.tv_content);
				if(TextUtils.isEmpty(taskDl.getContent())){
					content.setText("暂无任务执行描述");
				}else{
					content.setText(taskDl.getContent());
				}
				loadPhotos(v1, taskDl);
				loadPersons(v1, taskDl);
				TextView loc = (TextView)v1.findViewById(R.id.tv_locdesc);
				
				// The location text is chosen in this order: location description, then the
				// photo-location label plus any photo description, then the photo description
				// alone, and otherwise the failure text.
				if(!TextUtils.isEmpty(taskDl.getLocDesc())){
					loc.setText(taskDl.getLocDesc());
				}else if(!TextUtils.isEmpty(taskDl.getLocationImg())){
					String locStringLeft = "拍照定位";
					if(!TextUtils.isEmpty(taskDl.getLocationImgDesc())){
						locStringLeft += " | " + taskDl.getLocationImgDesc();
					}
					loc.setText(locStringLeft);
				}else if (!TextUtils.isEmpty(taskDl.getLocationImgDesc())){
					loc.setText(taskDl.getLocationImgDesc());
				}else{
					loc.setText("定位失败");
				}
				contentLayout.addView(v1);
				// The user's own record decides the start row last. Because records are processed
				// in order, a later record of the user's overrides an earlier one.
				if(taskDl.getEmpCode().equals(UserSession.getUserCode())){ // 有自己的
					if(taskDl.getDraft().equals("1")){ //显示可以编辑
						startLayout.setVisibility(View.VISIBLE);
						startTaskText.setText("继续任务");
					}else{
						startLayout.setVisibility(View.GONE);
					}
				}
				
				addSpacer();
			}
			
			// These checks come after the loop so that no record can show the buttons again.
			if(task.getFlowStatus().equals("2")){ // 流程状态为2时不能操作
				topRightImage.setVisibility(View.GONE);
				startLayout.setVisibility(View.GONE);
			}
			
			if(inoperable){
				topRightImage.setVisibility(View.GONE);
				startLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds an empty full-width row 10dp tall below each card.
	 */
	private void addSpacer(){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 10.0F)));
		contentLayout.addView(layout);
	}
	
	/**
	 * The photo string is split on ";" and empty names are dropped, so "a.jpg;;b.jpg" gives two
	 * photos. urls is built in the same order, so the adapter's index selects the matching full
	 * URL.
	 */
	private void loadPhotos(View parentView, WorkTaskDl taskDl) {
		ExpandGridView photosView = (ExpandGridView)parentView.findViewById(R.id.task_photo_list);
		List<PicInfo> photos = new ArrayList<PicInfo>();
		String imgString = taskDl.getPhoto();
		if(imgString != null && imgString.length() > 0){
			String[] images = imgString.split(";");
			for (int i = 0; i < images.length; i++) {
				String name = images[i];
				if(name != null && name.length() > 0){
					PicInfo picInfo = new PicInfo(name);
					photos.add(picInfo);
				}
			}
		}
		final String[] urls = new String[photos.size()];
		int index = 0;
		for (PicInfo pic : photos) {
			urls[index] = ImageUrlHelper.completeUrl(pic.getPath());
			index += 1;
		}
		PhotoPickAdapter adapter = new PhotoPickAdapter(getLayoutInflater(), photos, new PhotoPickAdapter.PhotoActionListener() {
			
			@Override
			public void onDeleteClick(int index) {
				// 不需要删除照片
			}
			
			@Override
			public void onPhotoClick(int index) {
				UserTrackLogger.recordTitleClick("tp");
				openImagePager(index, urls);
			}
		});
		
		adapter.setLocal(false);
		photosView.setAdapter(adapter);
	}
	
	/**
	 * The pager opens at the clicked index and has deletion turned off.
	 */
	public void openImagePager(int current, String[] urls){
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", current);
		intent.putExtra("isDelete", false);
		startActivity(intent);
	}

	/**
	 * Each element of the JSON array becomes a person through parsePerson. On a parse error, the
	 * people already parsed are kept and the stack trace is printed. The adapter is read-only.
	 */
	private void loadPersons(View parentView, WorkTaskDl taskDl){
		ExpandGridView personsView = (ExpandGridView)parentView.findViewById(R.id.task_persons);
		TaskPersonAdapter adapter = new TaskPersonAdapter(getApplicationContext());
		adapter.setEditable(false);
		List<TaskPerson> persons = new ArrayList<TaskPerson>();
		String personString = taskDl.getReport_employee_info();
		if(!TextUtils.isEmpty(personString)){
			try {
				JSONArray array = new JSONArray(personString);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					TaskPerson person = dataManager.parsePerson(object);
					persons.add(person);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.setPersons(persons);
		personsView.setAdapter(adapter);
	}

}
