/*
 * Shows today's point-earning tasks and which of them are finished. In local mode onCreate reads
 * today's stored task records. Otherwise it posts the device id to the today-task URL, and
 * messageHandler passes the reply to parseTaskResponse on the main thread. Both paths mark
 * finished tasks with an icon, record each task's status in taskStatusMap, count completions, and
 * save that count into the stored LevelInfo. They then call arrangeRows at most once to move
 * finished rows below unfinished ones. Tapping a task opens TaskDetailContUseActivity with that
 * task's class number, status and point value.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.http.RequestParams;
import com.talnodex.entity.IntegralItem;
import com.talnodex.entity.LevelInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NickName("jfrw")
public class TodayTaskRewardActivity extends UserTrackActivity implements View.OnClickListener{

    private RelativeLayout continuousUseDayLayout;//连续使用几天的布局
    private RelativeLayout visitCustomerLayout;// 拜访客户的布局
    private RelativeLayout completeTodayLayout;// 完成今日计划的布局
    private RelativeLayout publishPersonInfoLayout;// 发布个人动态的布局
    private RelativeLayout attendanceLayout;// 考勤的布局
    private RelativeLayout updateNewVersionLayout;// 更新最新版本的布局
    private TextView goBack;
    private TextView integralRecord;// 积分记录的小按钮
    private TextView continuousUseDay;// 连续使用天数
    private TextView continuousUseIntegral;// 连续使用积分
    private TextView visitingCustomer;// 拜访客户
    private TextView todayPlan;// 完成今日计划
    private TextView publishPersonalDynamic;// 发布个人动态
    private TextView attendance;// 考勤
    private TextView updateNewVersion;// 更新新版本
    private TextView moreTask;// 更多任务两个字
    private int pendingCount=0;
    /**
     * task List 的容器
     */
    private LinearLayout taskContainer;
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_task_reward);
        bindViews();
        // Local mode reads results from the on-device task records; otherwise results come from
        // the server asynchronously.
        if (AppConfig.isLocalMode()) {
            loadTasks();
        }else {
            requestTasks();
        }
    }

    /**
     * recover from local
     */
    private void loadTasks(){
        // The returned LevelInfo is not kept here; saveIntegral loads it again after
        // completedCount is final.
        IntegralHelper.loadOrInitIntegral(this);
        IntegralItem.TaskRecordDao dao= new IntegralItem.TaskRecordDao(this);
        // Records are keyed by today's date in yyyy-MM-dd form, so only tasks done today are
        // marked.
        String day= NetworkUtil2.formatDate(new Date().getTime(), "yyyy-MM-dd");
        List<IntegralItem> items=dao.queryByDate(day);
        if (items!=null && items.size()>0){
            for (IntegralItem item:items){
                int code=item.getTaskCode();
                // Every stored record counts as one completion. It is marked with status 1, the
                // server's finished value, and is stored as 4, the same map value the remote path
                // uses for a finished task.
                completedCount++;
                markTaskDone(code, 1);
                taskStatusMap.put(code, 4);
            }
        }
        saveIntegral();
        // layoutState guards arrangeRows so the rows are reordered at most once per activity
        // instance.
        if (layoutState<0)
            arrangeRows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the shared progress dialog from requestTasks so it is not left open after the
        // activity ends.
        DialogHelper.getInstance(TodayTaskRewardActivity.this).dismiss();
    }

    /**
     * bind Views and Events
     */
    private void bindViews(){
        continuousUseDayLayout = (RelativeLayout) findViewById(R.id.continuous_use_day_layout);
        visitCustomerLayout = (RelativeLayout) findViewById(R.id.visit_customer_layout);
        completeTodayLayout = (RelativeLayout) findViewById(R.id.complete_today_layout);
        publishPersonInfoLayout = (RelativeLayout) findViewById(R.id.publish_person_info_layout);
        attendanceLayout = (RelativeLayout) findViewById(R.id.attendance_layout);
        updateNewVersionLayout = (RelativeLayout) findViewById(R.id.update_new_version_layout);
        moreTask = (TextView) findViewById(R.id.more_task);
        continuousUseDayLayout.setOnClickListener(this);
        visitCustomerLayout.setOnClickListener(this);
        completeTodayLayout.setOnClickListener(this);
        publishPersonInfoLayout.setOnClickListener(this);
        attendanceLayout.setOnClickListener(this);
        updateNewVersionLayout.setOnClickListener(this);

        integralRecord = (TextView) findViewById(R.id.integralRecord);
        integralRecord.setOnClickListener(this);
        goBack = (TextView) findViewById(R.id.go_back);
        goBack.setOnClickListener(this);
        continuousUseDay = (TextView) findViewById(R.id.continuous_use_day);
        continuousUseIntegral = (TextView) findViewById(R.id.continuous_use_integral);
        visitingCustomer = (TextView) findViewById(R.id.visiting_customer);
        todayPlan = (TextView) findViewById(R.id.today_plan);
        publishPersonalDynamic = (TextView) findViewById(R.id.publish_personal_dynamic);
        attendance = (TextView) findViewById(R.id.attendance);
        updateNewVersion = (TextView) findViewById(R.id.update_new_version);
        taskContainer= (LinearLayout) findViewById(R.id.taskContianer);
        // Continuous-use points are 3 per day up to 7 days and capped at 21. For example, 5 days
        // shows +15 and 9 days shows +21.
        LevelInfo info=IntegralHelper.loadOrInitIntegral(this);
        continuousUseDay.setText("连续使用" +info.getContinuousDays()+ "/7天");
        continuousUseIntegral.setText("+" + (info.getContinuousDays()<=7?(3* info.getContinuousDays()):21));
        String checkMode = UserSession.getPreference(UpgradeService.NOT_REQUIRED_UPGRADE_VERSION, "false");
        // The preference defaults to "false". Only the exact string "true" hides the more-task
        // label, its divider line and the update-version row.
        if ("true".equals(checkMode)) {
            findViewById(R.id.more_task_divider_line).setVisibility(View.GONE);
            moreTask.setVisibility(View.GONE);
            updateNewVersionLayout.setVisibility(View.GONE);
        }

        // Task rows sit at container children 2, 4, 6, 8 and 10, with the odd indexes between them
        // holding dividers. List positions 0 to 4 are the indexes markRowDone uses for task codes
        // 3001 to 3005. The first row starts as done, so arrangeRows always places it in the
        // finished group.
        taskItems.add(new TaskRow(true, (RelativeLayout) taskContainer.getChildAt(2)));
        taskItems.add(new TaskRow(false, (RelativeLayout) taskContainer.getChildAt(4)));
        taskItems.add(new TaskRow(false, (RelativeLayout) taskContainer.getChildAt(6)));
        taskItems.add(new TaskRow(false, (RelativeLayout) taskContainer.getChildAt(8)));
        taskItems.add(new TaskRow(false, (RelativeLayout) taskContainer.getChildAt(10)));
        divider=taskContainer.getChildAt(3);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Each task row passes a fixed class number from 1 to 6 and its point value: 10 for
        // visits, 20 for today's plan, 10 for personal posts, 10 for attendance and 15 for
        // updating.
        switch (v.getId()) {
        case R.id.go_back:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("fh"); finish(); break;
        case R.id.integralRecord: {
            Intent intent = new Intent(this, IntegralRecordActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.continuous_use_day_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("lxsy");
            Intent intent = new Intent(this, TaskDetailContUseActivity.class);
            intent.putExtra("flag", "lxsy");
            intent.putExtra("t_class",1);
            // Looks up the status by task code. The value is null when no status has been recorded
            // for that code yet.
            intent.putExtra("t_status", taskStatusMap.get(3001));
            LevelInfo info=IntegralHelper.loadOrInitIntegral(this);
            // Recomputed on each click from the stored LevelInfo with the same 3-per-day, 21-cap
            // rule used for the row text.
            int integral=info.getContinuousDays()<=7?info.getContinuousDays()*3:21;
            intent.putExtra("integral",integral);
            startActivity(intent);
            break;
        case R.id.visit_customer_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("khbf"); Intent i = new Intent(this, TaskDetailContUseActivity.class);
            i.putExtra("flag", "khbf");
            i.putExtra("t_class",2);
            i.putExtra("t_status", taskStatusMap.get(3002));
            i.putExtra("integral",10);
            startActivity(i);
            break;
        case R.id.complete_today_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("wcjrjh"); Intent i2 = new Intent(this, TaskDetailContUseActivity.class);
            i2.putExtra("flag", "wcjrjh");
            i2.putExtra("t_class",3);
            i2.putExtra("t_status", taskStatusMap.get(3003));
            i2.putExtra("integral",20);
			startActivity(i2);
            break;
        case R.id.publish_person_info_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("fbgrdt"); Intent i3 = new Intent(this, TaskDetailContUseActivity.class);
            i3.putExtra("flag", "fbgrdt");
            i3.putExtra("t_class",4);
            i3.putExtra("t_status", taskStatusMap.get(3004));
            i3.putExtra("integral",10);
			startActivity(i3);
			break;
        case R.id.attendance_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("kq"); Intent i4 = new Intent(this, TaskDetailContUseActivity.class);
            i4.putExtra("flag", "kq");
            i4.putExtra("t_class",5);
            i4.putExtra("t_status", taskStatusMap.get(3005));
            i4.putExtra("integral",10);
			startActivity(i4);
            break;
        case R.id.update_new_version_layout:/*用户行为轨迹记录*/ UserTrackLogger.recordTitleClick("gxbb"); Intent i5 = new Intent(this, TaskDetailContUseActivity.class);
            i5.putExtra("flag", "gxbb");
            i5.putExtra("t_class",6);
            i5.putExtra("t_status", taskStatusMap.get(3006));
            i5.putExtra("integral",15);
			startActivity(i5);
            break;
        default:
            break;
        }
    }

    private void requestTasks() {
            String waitMsg = getResources().getString(R.string.log_in_show_progress_tips);
            // The dialog stays up until messageHandler handles a result, or until the user cancels
            // it because it is made cancelable.
            DialogHelper.getInstance(TodayTaskRewardActivity.this).show(waitMsg, "正在处理...");
            DialogHelper.getInstance(TodayTaskRewardActivity.this).setCancelable(true);
        JSONObject jowj = new JSONObject();
        try {
            jowj.put("deviceId", UserSession.getDeviceId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient httpclient=SOSApplication.getAppDataHolder();
        // The request carries only the device id as a form parameter.
        final RequestParams paramRoot= new RequestParams("deviceId", UserSession.getDeviceId(this));
        // Both callbacks turn the outcome into a Message on messageHandler, so parsing and view
        // updates happen on the main thread rather than in the HTTP callback.
        httpclient.post(this, AppConfig.getTodayTaskUrl(), paramRoot, new ResponseHandler2() {
            @Override
            public void onSuccess(int code, Header[] headers, String json) {
                Logger.info("TodayTaskRewardActivity", "网络请求返回值:" + json);
                Message msg = TodayTaskRewardActivity.this.messageHandler.obtainMessage();
                msg.obj = json;
                msg.what = LOGIN_SUCCESS;
                TodayTaskRewardActivity.this.messageHandler.sendMessage(msg);
            }

			@Override
            public boolean isDemo() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.info("TodayTaskRewardActivity", "网络请求返回值:" + statusCode);
                Message msg = TodayTaskRewardActivity.this.messageHandler.obtainMessage();
                msg.obj = responseString;
                msg.what = NETERROR;
                TodayTaskRewardActivity.this.messageHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Message what codes that tell handleMessage which outcome it received.
     */
    private static final int LOGIN_SUCCESS = 417793;
    private static final int TIMEOUT = 417794;
    private static final int NETERROR = 417795;
    private static final int NONET = 417796;
    /**
     * 存储任务状态
     */
    private int completedCount=0;//已完成任务数量
    /**
     * Maps a task code (3001 to 3006) to a detail-screen status: 4 when finished and 1 when the
     * server reported it unfinished.
     */
    private HashMap<Integer, Integer> taskStatusMap = new HashMap<Integer, Integer>();

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog first, whatever its outcome.
            DialogHelper.getInstance(TodayTaskRewardActivity.this).dismiss();
            switch (msg.what) {
            case LOGIN_SUCCESS:
                String responseJsonStr = (String) msg.obj;
                parseTaskResponse(responseJsonStr);
                break;
            case TIMEOUT:
                showToast(getResources().getString(R.string.log_in_time_out));
                break;
            case NETERROR:
                showToast(getResources().getString(R.string.log_in_net_error));
                break;
            case NONET:
                showToast(getResources().getString(R.string.log_in_no_net));
                break;
            default:
                break;
            }
        }
    };
    /**
     * Expects an object with "result", "desc" and a "data" array of {taskCode, status}. A result
     * of "0" applies each task, and any other result shows desc as a toast. An empty body returns
     * without saving anything.
     */
    private void parseTaskResponse(String responseJsonStr) {
        Logger.info("TodayTaskRewardActivity", responseJsonStr);
        if (TextUtils.isEmpty(responseJsonStr))
            return;
        try {
            String result = "", desc = "";
            JSONObject json = new JSONObject(responseJsonStr);
            if (json.has("result")) {
                result = json.get("result").toString();
            }
            if (json.has("desc")) {
                desc = json.get("desc").toString();
            }
            if ("0".equals(result)) {
                JSONArray jsonArr = json.getJSONArray("data");
                if (jsonArr != null && jsonArr.length() > 0) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Each array element is parsed again as its own object; a missing taskCode
                        // or status throws and ends the loop through the catch below.
                        json = new JSONObject(jsonArr.get(i).toString());
                        int taskCode = json.getInt("taskCode");// 任务code
                        int taskStatus = json.getInt("status");// 任务状态 1是已完成
                        if(taskStatus==1){
                            completedCount++;
                        }
                        markTaskDone(taskCode, taskStatus);
                        // Statuses other than 1 are all stored as 1, meaning unfinished.
                        taskStatusMap.put(taskCode, taskStatus==1?4:1);
                    }

                    // The rows are reordered only when the data array is non-empty, so an empty
                    // reply leaves the XML order.
                    if (layoutState<0)
                        arrangeRows();
                }
            } else {
                showToast(desc);
            }
           // Runs for both success and error results, but is skipped when a JSONException is
           // thrown.
           saveIntegral();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the stored completed-task count with completedCount and persists the LevelInfo
     * through its DAO.
     */
    private void saveIntegral() {
        LevelInfo info= IntegralHelper.loadOrInitIntegral(this);
        info.setCompletedTaskCount(completedCount);
        new LevelInfo.IntegralInfoDao(this).save(info);
    }

    private void markTaskDone(int taskCode,int taskStatus){
        Drawable drawable= this.getResources().getDrawable(R.drawable.personal_task_finish);
        // setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // Only status 1 changes anything. Codes 3001 to 3005 also flag rows 0 to 4 for
        // arrangeRows.
        if(taskCode == 3001 && taskStatus==1){
            continuousUseDay.setCompoundDrawables(drawable, null, null, null);
            markRowDone(0);
        }else if(taskCode==3002 && taskStatus==1){
            visitingCustomer.setCompoundDrawables(drawable, null, null, null);
            markRowDone(1);
        }else if(taskCode==3003 && taskStatus==1){
            todayPlan.setCompoundDrawables(drawable, null, null, null);
            markRowDone(2);
        }else if(taskCode==3004 && taskStatus==1){
            publishPersonalDynamic.setCompoundDrawables(drawable, null, null, null);
            markRowDone(3);
        }else if(taskCode==3005 && taskStatus==1){
            attendance.setCompoundDrawables(drawable, null, null, null);
            markRowDone(4);
        }else if(taskCode==3006 && taskStatus==1){
			// Task 3006 only gets the icon; it has no TaskRow, so its position is not changed by
			// arrangeRows.
			updateNewVersion.setCompoundDrawables(drawable, null, null, null);
        }
    }

    class TaskSlot{
        private boolean audit=true;
        private int count=0;
    }

    float touchX=0,touchY=0;
    TaskSlot slotA=new TaskSlot();
    TaskSlot slotB=new TaskSlot();
    TaskSlot slotC=new TaskSlot();
    TaskSlot slotD=new TaskSlot();
    TaskSlot slotE=new TaskSlot();
    class TaskRow{
        RelativeLayout layout;
        boolean done=false;
        int priority=2;
        public TaskRow(boolean completed, RelativeLayout layout){
            done=completed;
            this.layout=layout;
        }
    }

    List<TaskRow> taskItems=new ArrayList<TaskRow>();
    List<TaskRow> completedItems=new ArrayList<TaskRow>();
    /**
     * Flags a row so arrangeRows places it in the finished group; the index must be between 0 and
     * 4.
     */
    private void markRowDone(int which){
        taskItems.get(which).done=true;
    }

    /**
     * Negative until arrangeRows first runs, then 1, which blocks any later reordering.
     */
    private int layoutState=-1;
    // 未完成的任务排在前面，已完成的排在后面
    private void arrangeRows(){
        layoutState=1;
        // Keeps the first two children and removes the rest. For example, 12 children give
        // taskCount 10, and ten removals at index 2 leave 2.
        int taskCount=taskContainer.getChildCount()-2;
        for (int i=0; i<taskCount; ++i)
            taskContainer.removeViewAt(2);

        for (TaskRow item:taskItems){
            if (!item.done){
                // Removed row views are re-added here, each followed by a freshly inflated
                // divider, in list order for unfinished rows.
                taskContainer.addView(item.layout, taskContainer.getChildCount());
                RelativeLayout divider=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.line_view_item,null);
                taskContainer.addView(divider, taskContainer.getChildCount());
            }else
            {
                // Finished rows are collected and appended after all unfinished rows.
                completedItems.add(item);
            }
        }

        for (TaskRow item:completedItems){
            taskContainer.addView(item.layout, taskContainer.getChildCount());
            RelativeLayout divider=(RelativeLayout) LayoutInflater.from(this).inflate(R.layout.line_view_item,null);
            taskContainer.addView(divider, taskContainer.getChildCount());
        }

        // Drops the divider added after the last row, so the list does not end with a line.
        taskContainer.removeViewAt(taskContainer.getChildCount()-1);
    }

    private void showToast(String msg)
    {
        Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        // The toast is shown through VdsAgent.showToast.
        if (t instanceof Toast)VdsAgent.showToast(t);else t.show();
    }


}
