/*
 * Shows a full-screen guide image picked from the "customer_guide_intent" extra and closes on the
 * first touch. The keys it matches are guide-trace strings, several of which GuideExplainActivity
 * saves through PreferenceUtil. onCreate reads the extra in initData before initView compares it
 * against a fixed list of keys.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

/**Description : 功能使用说明页面*/
@NickName("ydc")
public class GuideTraceActivity extends UserTrackActivity {

	private Intent it;
	/**
	 * Overwritten by initData before initView reads it, so the empty default is never compared.
	 */
	private String iCustomerGuideIndent = "";
	private ImageView bgimg;
	private View v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initView() {
		v=LayoutInflater.from(this).inflate(R.layout.guide_trace,null);
		bgimg=(ImageView)v.findViewById(R.id.bgimg);
		// Each known key selects one drawable. A key outside this list leaves the image as the
		// layout inflated it.
		if(iCustomerGuideIndent.equals("guide_trace_from_report1")){
			bgimg.setImageResource(R.drawable.guide_trace_report);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_report2")){
			bgimg.setImageResource(R.drawable.guide_trace_second_report);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_im1")){
			bgimg.setImageResource(R.drawable.guide_trace_im);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_im2")){
			bgimg.setImageResource(R.drawable.guide_trace_im_circle);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_visit")){
			bgimg.setImageResource(R.drawable.guide_trace_visit);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_customer1")){
			bgimg.setImageResource(R.drawable.guide_trace_customer);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_customer2")){
			bgimg.setImageResource(R.drawable.guide_trace_customer_detail);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_approve")){
			bgimg.setImageResource(R.drawable.guide_trace_approve);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_customer_session")){
			bgimg.setImageResource(R.drawable.guide_trace_customerseesion);
		}else if(iCustomerGuideIndent.equals("guide_trace_from_daily")){
			bgimg.setImageResource(R.drawable.guide_trace_daily);
		}
		setContentView(v);
	}

	/**
	 * Runs before initView so the key is in place when the image is chosen.
	 */
	private void initData() {
		it=getIntent();
		iCustomerGuideIndent=it.getStringExtra("customer_guide_intent");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN closes the page, so one tap logs the dismissal once; move and up events
		// pass to the superclass without logging.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			UserTrackLogger.recordTitleClick("zdl");
			finish();
		}
		return super.onTouchEvent(event);
	}
}
