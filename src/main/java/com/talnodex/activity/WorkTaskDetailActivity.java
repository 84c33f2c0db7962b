/*
 * Shows a single work task's details in an older screen. onCreate calls super.onCreate and then
 * initData, which creates a WorkTaskManagerHandler for the context field and reads the "code"
 * intent extra. initView binds the title bar and the task text views, hides the right title text
 * and sets the screen title. The left title text closes the screen.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

@NickName("rwxq")
@Deprecated
public class WorkTaskDetailActivity extends BaseActivity {
	private TextView topLeftText;
	private TextView topRightText;
	private TextView topActivityName;
	
	private TextView titleText;
	private TextView planTimeText;
	private TextView customerText;
	private TextView poiNameText;
	private TextView locDescText;
	private TextView taskContentText;
	
	
	
	private WorkTaskManagerHandler dataManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		dataManager = new WorkTaskManagerHandler(context);
		getIntent().getStringExtra("code");
	}

	@Override
	public void initView() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topRightText = (TextView)findViewById(R.id.top_right_text);
		topRightText.setVisibility(View.GONE);
		topActivityName = (TextView) findViewById(R.id.top_activity_name);
		topActivityName.setText("任务详情");
		// Back action: VdsAgent.onClick receives the click first, then the click is logged under
		// the given tag before finish closes the screen.
		topLeftText.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh");
				finish();
			}
		});
		
		titleText = (TextView)findViewById(R.id.tv_title);
		planTimeText = (TextView)findViewById(R.id.tv_plan_time);
		customerText = (TextView)findViewById(R.id.tv_cus_name);
		poiNameText = (TextView)findViewById(R.id.tv_poi_name);
		locDescText = (TextView)findViewById(R.id.tv_loc_desc);
		taskContentText = (TextView)findViewById(R.id.tv_task_content);
		
	}

	@Override
	public int getLayout() {
		return R.layout.activity_work_task_detail_layout;
	}

}
