/*
 * Offers a choice of three roles, each shown as a two-line label with a larger title and a smaller
 * description, plus a back control. Tapping a role records the click and opens
 * ExperienceStationIdentityActivity with that role's title and an identity flag. Back records its
 * click and finishes.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.ExperienceStationIdentityActivity;
import com.talnodex.sales.R;

@NickName("hqtyz")
public class ExperienceStationActivity extends UserTrackActivity implements View.OnClickListener{
	
	private TextView bossView;
	private TextView managerView;
	private TextView employeeView;
	private TextView backView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_station);
		initViews();
		
	}
	
	private void initViews(){
		backView = (TextView)findViewById(R.id.go_back);
		backView.setOnClickListener(this);
		
		bossView = (TextView)findViewById(R.id.boss);
		managerView = (TextView)findViewById(R.id.manager);
		employeeView = (TextView)findViewById(R.id.employee);
		bossView.setOnClickListener(this);
		managerView.setOnClickListener(this);
		employeeView.setOnClickListener(this);
		
		// Titles are 20 dip and descriptions 10 dip, all in the same colour.
		Spannable bossText = buildSpannable("我是老板","自定义我的企业",20,10,"#333333","#333333");
		Spannable managerText = buildSpannable("我是主管","用云帆成为优秀管理者",20,10,"#333333","#333333");
		Spannable employeeText = buildSpannable("我是员工","用云帆标准化工作",20,10,"#333333","#333333");
		
		bossView.setText(bossText);
		managerView.setText(managerText);
		employeeView.setText(employeeText);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// One intent is prepared for all three roles; which role is sent is chosen by comparing
		// the clicked view with each field.
		Intent intent = new Intent();
		intent.setClass(ExperienceStationActivity.this, ExperienceStationIdentityActivity.class);
		if(v == bossView){
			UserTrackLogger.recordTitleClick("wslb");
			intent.putExtra("titleName", "我是老板");
			// identityFlag is 0 for bossView, 1 for managerView and 2 for employeeView.
			intent.putExtra("identityFlag", 0);
			startActivity(intent);
		}else if(v == managerView){
			UserTrackLogger.recordTitleClick("wszg");
			intent.putExtra("titleName", "我是主管");
			intent.putExtra("identityFlag", 1);
			startActivity(intent);
		}else if(v == employeeView){
			UserTrackLogger.recordTitleClick("wsyg");
			intent.putExtra("titleName", "我是员工");
			intent.putExtra("identityFlag", 2);
			startActivity(intent);
		}else if(v == backView){
			UserTrackLogger.recordTitleClick("fh");
			finish();
		}
	}
	
	
	
	
	private Spannable buildSpannable(String title,String info,int titleSize,int infoSize,String titleColor,String infoColor){
		// Spans are set on the joined text before the newline goes in, so their offsets are plain
		// lengths; sizes are in dip because each size span's second argument is true.
		SpannableStringBuilder builder = new SpannableStringBuilder(title + info);
		ForegroundColorSpan titleColorSpan = new ForegroundColorSpan(Color.parseColor(titleColor));
		ForegroundColorSpan infoColorSpan = new ForegroundColorSpan(Color.parseColor(infoColor));
		AbsoluteSizeSpan titleAbsoluteSizeSpan = new AbsoluteSizeSpan(titleSize, true);
		AbsoluteSizeSpan infoAbsoluteSizeSpan = new AbsoluteSizeSpan(infoSize, true);

		int titleLength = title.length();
		int detailLength = info.length();
		builder.setSpan(titleAbsoluteSizeSpan, 0, titleLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(titleColorSpan, 0, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		builder.setSpan(infoAbsoluteSizeSpan, titleLength, titleLength + detailLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(infoColorSpan, titleLength, titleLength + detailLength,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// The newline goes exactly at the span boundary, and with exclusive ends neither span
		// grows to cover it, so the info spans just shift by one. For "我是老板" followed by a
		// 7-character info, the title spans stay at 0 to 4, the newline sits at 4, and the info
		// spans move from 4–11 to 5–12.
		builder.insert(title.length(), "\n");//换行
		
		return builder;
	}

}
