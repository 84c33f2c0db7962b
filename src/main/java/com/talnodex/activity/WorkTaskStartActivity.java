/*
 * Shows one task's title, planned date and customer, taken from the "task" extra. Edit opens
 * WorkTaskNewActivity with those fields and closes this screen. Start opens
 * InitiativeLocationActivity for request 102, asking it to take a photo. The result's point info
 * and photo strings reach the handler, which saves a location report for the task code. It then
 * opens WorkTaskExecuteActivity and closes this screen. initData writes to the text views, so it
 * needs them already found by initView.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;

/**
 * 任务开始界面（弃用）
 */
@Deprecated
@NickName("rwxq")
public class WorkTaskStartActivity extends BaseActivity implements View.OnClickListener {

    private TextView topLeftText;

    private TextView topRightText;

    private TextView topTitleText;

    private TextView titleText;

    private TextView dataText;

    private TextView customerText;

    private LinearLayout startLayout;

    private WorkTaskModle task;

    private WorkTaskManagerHandler visitRecorder;

    /**
     * Message 1 carries the PointInfo. The photo fields it saves are assigned in onActivityResult
     * before the message is sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    PointInfo info = (PointInfo) msg.obj;
                    visitRecorder.saveLocationReport(task.getCode(), info, visitImage, visitImageDesc);
                    openExecuteActivity();
                    break;
            }
        }
    };

    /**
     * Defaults to empty. getStringExtra leaves it null if the result lacks that extra.
     */
    private String visitImage = "";

    /**
     * 拍摄时上传的照片显示desc
     */
    private String visitImageDesc = "";

    /**
     * Only the task code is passed on. finish keeps this screen out of the back stack behind the
     * execute screen.
     */
    public void openExecuteActivity() {
        Intent i = new Intent();
        i.putExtra("code", task.getCode());
        i.setClass(this, WorkTaskExecuteActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public void initData() {
        // Built from the application context, not the activity context.
        visitRecorder = new WorkTaskManagerHandler(getApplicationContext());
        Intent i = getIntent();
        task = i.getParcelableExtra("task");
        // A missing "task" extra leaves the fields blank. The edit and start paths then do
        // nothing.
        if(task!=null) {
            titleText.setText(task.getTitle());
            String data = task.getPlanTime();
            // The plan time must be a string of epoch milliseconds, since parseLong throws on
            // anything non-numeric.
            if (data != null && !data.isEmpty()) {
                long time = Long.parseLong(data);
                dataText.setText(NetworkUtil2.formatMillis(time, "yyyy-MM-dd"));
            }
            customerText.setText(task.getRefCustomerName());
        }
    }

    @Override
    public void initView() {
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topTitleText = (TextView) findViewById(R.id.top_activity_name);
        titleText = (TextView) findViewById(R.id.tv_title);
        dataText = (TextView) findViewById(R.id.tv_data);
        customerText = (TextView) findViewById(R.id.tv_customer);
        startLayout = (LinearLayout) findViewById(R.id.ll_start);
        topTitleText.setText("任务详情");
        topRightText.setText("编辑");
        topLeftText.setText("返回");
        // Listeners are bound only after all three views have been looked up, so none is null
        // here.
        bindClickListeners();
    }

    private void bindClickListeners() {
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        startLayout.setOnClickListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_start_task_layout;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics agent is notified before the click is dispatched by view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            case R.id.top_right_text:
                UserTrackLogger.recordTitleClick("bj");
                if (task == null) {
                    break;
                }
                // The edit screen receives the task's fields one by one, with "edit" set to true,
                // instead of the parcelable itself.
                Intent intent = new Intent();
                intent.setClass(this, WorkTaskNewActivity.class);
                intent.putExtra("edit", true);
                intent.putExtra("code",task.getCode());
                intent.putExtra("title", task.getTitle());
                intent.putExtra("cusCode", task.getRefCustomerCode());
                intent.putExtra("name", task.getRefCustomerName());
                intent.putExtra("data",task.getPlanTime());
                startActivity(intent);
                finish();
                break;
            case R.id.ll_start:
                UserTrackLogger.recordTitleClick("ksrw");
                if (task == null) {
                    break;
                }
                openLocationActivity();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts on request 102 whenever result data is present, whatever the resultCode.
        if (102 == requestCode && data != null) {


            PointInfo info = data.getParcelableExtra("pointInfo");
            visitImage = data.getStringExtra("intent_key_visit_img");
            visitImageDesc = data.getStringExtra("intent_key_visit_img_desc");
            // Saving and navigating happen in a later main-thread message rather than inside this
            // callback.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = info;
            handler.sendMessage(msg);

        }

    }

    /**
     * The title and the photo flag configure the location screen. Request code 102 routes its
     * result back to onActivityResult.
     */
    private void openLocationActivity() {
        Intent intent = new Intent();
        intent.putExtra("titleName", "执行定位");
        intent.putExtra("is_to_take_photo", true);
        intent.setClass(this, InitiativeLocationActivity.class);
        startActivityForResult(intent, 102);
    }

}
