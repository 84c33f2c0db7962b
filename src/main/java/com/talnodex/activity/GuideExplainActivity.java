/*
 * Shows a one-screen feature guide chosen by the "customer_guide_intent" extra. The main-page
 * value inflates a welcome layout. The work-circle, visit, customer-detail, attendance and
 * approval values inflate a shared layout and swap in a matching popup image. onCreate must run
 * initData before initView, because every branch in initView is picked by the string initData
 * reads. Most "start" buttons store a guide-trace key through PreferenceUtil and close the page;
 * these keys are the same strings GuideTraceActivity matches. "Learn more" buttons open either
 * ExperienceStationActivity or, through openPluginUrl, a PluginActivity in URL mode.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.TipEventType;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.widget.MyVideoView;
import com.roundedvideo.VideoSurfaceView;

/**
 * Description : 功能使用说明页面，暂时有顾客考察路径、工作圈 、拜访、客户详情 、考勤 、审批
 */
@NickName("ydk")
public class GuideExplainActivity extends UserTrackActivity {

	private Intent it;
	/**
	 * Starts empty, but initData always overwrites it with the intent extra before initView
	 * compares it, so the empty default is never the value tested.
	 */
	private String iCustomerGuideIndent = "";
	private ImageView playimg;
	private TextView startuse;
	private MediaPlayer mediaPlayer;
	private MyVideoView V;// 视屏播放
	private VideoSurfaceView surfaceView = null;
	private TextView learnmore;
	private View v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initView chooses layout, image and listeners from the key that initData
		// stores.
		initData();
		initView();
	}

	private void initView() {
		// Welcome branch: it uses its own layout and wires only the two text buttons and the
		// welcome image.
		if (iCustomerGuideIndent.equals("guide_explain_from_main_page")) {// 欢迎页面
			v = LayoutInflater.from(this).inflate(R.layout.guide_explain_welcome, null);
			startuse = (TextView) v.findViewById(R.id.startuse);
			learnmore = (TextView) v.findViewById(R.id.learnmore);
			RelativeLayout ll = (RelativeLayout) v.findViewById(R.id.videolayout);
			learnmore.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent it = new Intent(GuideExplainActivity.this, ExperienceStationActivity.class);
					startActivity(it);
					UserTrackLogger.recordTitleClick("ljgd");
					// Finishing right after starting ExperienceStationActivity removes this guide
					// from the back stack, so leaving that screen does not return here.
					finish();
				}
			});
			// Must follow the inflation above, since showWelcomeImage looks up its image inside
			// the root held in the field.
			showWelcomeImage(iCustomerGuideIndent);
			startuse.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// The stored key is one of the values GuideTraceActivity maps to a trace
					// image.
					PreferenceUtil.saveGuideTrace(GuideExplainActivity.this, "guide_trace_from_customer1");
					UserTrackLogger.recordTitleClick("kssy");
					finish();// 点开始使用，销毁该页面
				}
			});
		} else {
			v = LayoutInflater.from(this).inflate(R.layout.guide_explain, null);
			V = (MyVideoView) v.findViewById(R.id.videoplayer);
			playimg = (ImageView) v.findViewById(R.id.playimg);
			V.setZOrderOnTop(true);
			V.setMode(1);
			startuse = (TextView) v.findViewById(R.id.startuse);
			learnmore = (TextView) v.findViewById(R.id.learnmore);
			// Each feature branch sets its own popup image, stored trace key and plugin mode. A
			// value matching none of them leaves the image as inflated and the two text buttons
			// without listeners.
			if (iCustomerGuideIndent.equals("guide_explain_from_workcicle")) {
				playimg.setImageResource(R.drawable.workcircle_popup);
				startuse.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						PreferenceUtil.saveGuideTrace(GuideExplainActivity.this, "guide_trace_from_im2");
						UserTrackLogger.recordTitleClick("kssy");
						finish();
					}
				});
				learnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openPluginUrl("https://plugin.example/experience/admin.html?mod=gzq");
					}
				});
			} else if (iCustomerGuideIndent.equals("guide_explain_from_visit")) {
				playimg.setImageResource(R.drawable.visit_popup);
				startuse.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						PreferenceUtil.saveGuideTrace(GuideExplainActivity.this, "guide_trace_from_visit");
						UserTrackLogger.recordTitleClick("kssy");
						finish();
					}
				});
				learnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openPluginUrl("https://plugin.example/experience/admin.html?mod=bfjh");
					}
				});
			} else if (iCustomerGuideIndent.equals("guide_explain_from_customer_detail")) {
				playimg.setImageResource(R.drawable.client_popup);
				startuse.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						PreferenceUtil.saveGuideTrace(GuideExplainActivity.this, "guide_trace_from_customer2");
						UserTrackLogger.recordTitleClick("kssy");
						finish();
					}
				});
				learnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openPluginUrl("https://plugin.example/experience/admin.html?mod=khxq");
					}
				});
			} else if (iCustomerGuideIndent.equals("guide_explain_from_attendance")) {
				// Unlike the other feature branches, this start button saves no guide trace before
				// closing.
				playimg.setImageResource(R.drawable.attendance_popup);
				startuse.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						UserTrackLogger.recordTitleClick("kssy");
						finish();
					}
				});
				learnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openPluginUrl("https://plugin.example/experience/admin.html?mod=kq");
					}
				});
			} else if (iCustomerGuideIndent.equals("guide_explain_from_approve")) {
				playimg.setImageResource(R.drawable.approval_popup);
				startuse.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						PreferenceUtil.saveGuideTrace(GuideExplainActivity.this, "guide_trace_from_approve");
						UserTrackLogger.recordTitleClick("kssy");
						finish();
					}
				});
				learnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						openPluginUrl("https://plugin.example/experience/admin.html?mod=sp");
					}
				});
			}
			// Shared by every feature branch: the static popup is shown stretched to fill its
			// bounds, and tapping it closes the page without saving a trace.
			playimg.setVisibility(View.VISIBLE);
			playimg.setScaleType(ImageView.ScaleType.FIT_XY);
			V.setVisibility(View.INVISIBLE);
			playimg.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					finish();
				}
			});
		}
		setContentView(v);
	}

	/**
	 * Called from onCreate before initView. The key it stores drives every layout and listener
	 * choice that follows.
	 */
	private void initData() {
		it = getIntent();
		iCustomerGuideIndent = it.getStringExtra("customer_guide_intent");
	}

	@Override
	protected void onResume() {
		if (V != null) {
			V.start();
		}
		super.onResume();
	}

	/**
	 * Fills the welcome layout's image. Tapping it posts a TipEventType on the default EventBus
	 * before closing, so subscribers elsewhere learn that the welcome guide was dismissed.
	 */
	private void showWelcomeImage(String key) {// 直接显示欢迎引导图
		playimg = (ImageView) v.findViewById(R.id.playimg);
		playimg.setVisibility(View.VISIBLE);
		playimg.setScaleType(ImageView.ScaleType.FIT_XY);
		playimg.setImageResource(R.drawable.welcome_popup);
		playimg.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				de.greenrobot.event.EventBus.getDefault().post(new TipEventType());
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}// 关闭MediaPlayer，释放内存
		if (V != null) {
			V.release();
		}
		super.onDestroy();
	}

	/**
	 * Used by every feature branch's learn-more button. It records the click and opens
	 * PluginActivity with mode "url" and the given page. Unlike the welcome path, this page does
	 * not finish, so it stays underneath.
	 */
	private void openPluginUrl(String url) {
		UserTrackLogger.recordTitleClick("ljgd");
		Intent it = new Intent(GuideExplainActivity.this, PluginActivity.class);
		it.putExtra("mode", "url");
		it.putExtra("url", url);
		startActivity(it);
	}
}
