/*
 * Runs the loading screen shown after login until the data sync ends, then opens the main screen.
 * With no login token it logs out and goes to the welcome screen. Otherwise a background thread
 * fills in any missing employee code and name, creates a MainStartUpHandler wired to
 * LoadingHandler, and starts the sync. LoadingHandler gets progress fractions and moves an arrow
 * across the loading background. When an arrow animation ends, the screen either enters the main
 * activity, after sync succeeds and progress reaches 100%, or shows the failed layout, where a tap
 * starts resetLoading.
 */
package com.talnodex.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.handler.MainStartUpHandler;
import com.talnodex.plugin.PluginManager;
import com.talnodex.sales.R;
import com.talnodex.sync.CustomerSyncManager;
import com.talnodex.user.LogoutUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.welcome.MainWelcomeActivity;
import com.talnodex.util.UserSession;
import com.talnodex.widget.HoloCircularProgressBar;
import com.talnodex.widget.MyVideoView;

import java.lang.ref.WeakReference;

@SuppressLint("NewApi")
public class LoadingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds this activity so the anonymous thread in onCreate can reach runOnUiThread.
	 */
	private LoadingActivity activity;
	private Handler handler;
	private HoloCircularProgressBar progressBar;
	private MainStartUpHandler syncManager;

	private MyVideoView videoPlayer;
	private RelativeLayout failedLayout;
	private RelativeLayout progressLayout;
	private TextView cancelButton, tryAgainButton;
	private TextView loadingText;
	private TextView percentageText;
	private ImageView arrowImage;

	private FrameLayout loadingBg;

	private TextView loadingTipText;

	private boolean syncFinished = false;
	private boolean syncFailed = false;

	private int arrowTrackWidth = 0;

	private int arrowStartX = 0;

	private int arrowTargetX = 0;

	private boolean canRetry = false;

	private ImageView playImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		handler = new LoadingHandler(this);
		String ac = UserSession.getLoginToken();
		// Both a null and an empty token count as not logged in.
		if (TextUtils.isEmpty(ac)) {
			// 无登录信息，需要去登录
			LogoutUtil.logout(this, false);
			Intent intent = new Intent(this, MainWelcomeActivity.class);
			// Clearing the task means Back cannot return to this screen or anything under it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {

			// The employee lookup, handler creation and sync start all run off the main thread;
			// only the pulse animation is posted back to it.
			new Thread() {
				public void run() {
					String empCode = UserSession.getEmpCode();
					if (TextUtils.isEmpty(empCode)) {
						UserInfo info = new UserInfo.UserInfoBuilder(getApplicationContext())
								.build(UserSession.getAccount());
						UserSession.setEmpCode(info.getEmpCode());
						UserSession.setEmpName(info.getEmpName());
					}

					// syncManager stays null until this line runs, and resetLoading and
					// enterMainActivity both use it.
					syncManager = new MainStartUpHandler(context,
							handler);
					// The kick-out flag is reset before the sync so that enterMainActivity goes on
					// unless the flag is set again in the meantime.
					ImageUrlHelper.kickingOut = false;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							startPulseAnimation();
						}
					});
					if (AppConfig.isPushEnabled()) {
						syncManager.startPush();
					}
					// Runs after the optional push start, on this same background thread.
					syncManager.syncAll();
				}
			}.start();
		}
	}

	/**
	 * Holds the activity weakly so queued progress messages do not keep a destroyed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static class LoadingHandler extends Handler {

		private WeakReference<LoadingActivity> activityRef;

		public LoadingHandler(LoadingActivity activity) {
			activityRef = new WeakReference<LoadingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoadingActivity activity = activityRef.get();
			// msg.obj must be a Float progress fraction, where 1.0 means 100%; messages without
			// one are ignored.
			if (activity != null && msg.obj != null) {
				float value = (Float) msg.obj;
				// Any other what value only moves the arrow.
				switch (msg.what) {
				case 0:
					// 同步完成
					activity.syncFinished = true;
					// The customer sync starts only after the main sync reports success.
					CustomerSyncManager.getInstance(SOSApplication.getAppContext()).startSync();
					break;

				case 2:
					// 同步失败
					activity.syncFailed = true;
					activity.canRetry = true;
					break;
				}

				// Every accepted message animates over 1000 ms, including the final success or
				// failure message, whose animation end decides what comes next.
				activity.animateProgress(value, 1000);
			}
		}
	}

	private void startPulseAnimation() {
		// Scales the loading text between 1.0x and 1.5x about its centre; with REVERSE and a huge
		// repeat count it pulses for as long as the screen is shown.
		Animation animation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setRepeatMode(Animation.REVERSE);
		loadingText.startAnimation(animation);
	}

	@Override
	public void initData() {
	}

	@Override
	public void initView() {
		failedLayout = (RelativeLayout) findViewById(R.id.faild_layout);
		progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
		cancelButton = (TextView) findViewById(R.id.cancel);
		tryAgainButton = (TextView) findViewById(R.id.tryagain);
		progressBar = (HoloCircularProgressBar) findViewById(R.id.loadingProgress);
		loadingText = (TextView) findViewById(R.id.loadingText);
		percentageText = (TextView) findViewById(R.id.percentagetext);
		cancelButton.setOnClickListener(this);
		initVideo();
		arrowImage = (ImageView) this.findViewById(R.id.arrow);
		loadingBg = (FrameLayout) this.findViewById(R.id.loadingbg);
		loadingTipText = (TextView) this.findViewById(R.id.loadingtiptext);

		// Waits until the background has a measured width, then removes itself so the setup runs
		// once.
		arrowImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int width = loadingBg.getWidth();
				if (width > 0) {
					arrowImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Parks the arrow one full track width off the left edge, so progress p maps
					// to x = width·p − width; for a width of 1000, p = 0.4 gives −600 and p = 1
					// gives 0.
					arrowImage.setX(-width);
					// 轨道的宽度，终点
					arrowTrackWidth = width;
					// 起点，动画开始前的X坐标
					arrowStartX = -width;
					// 终点
					arrowTargetX = -width;
				}
			}
		});

		failedLayout.setOnClickListener(this);
	}

	private void initVideo() {
		videoPlayer = (MyVideoView) findViewById(R.id.videoPlayer);
		playImage = (ImageView) findViewById(R.id.playimg);
		// Restarting on completion makes the video loop.
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				videoPlayer.start();
			}
		});

		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});
		// Plays a raw resource of this package, addressed by its numeric id.
		String path = "android.resource://" + getPackageName() + "/2131558403";
		videoPlayer.setVideoURI(Uri.parse(path));
		videoPlayer.setPlayMode(1);
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// If playback fails, a still image takes the video's place.
				videoPlayer.setVisibility(View.INVISIBLE);
				playImage.setVisibility(View.VISIBLE);
				return false;
			}
		});
		videoPlayer.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback restarts each time the screen comes back to the foreground.
		videoPlayer.start();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_loading_layout;
	}

	private void showFailedState() {
		progressLayout.setVisibility(View.GONE);
		failedLayout.setVisibility(View.VISIBLE);
		// Retry is started by tapping the failed layout itself, so the try-again button stays
		// hidden.
		tryAgainButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 重新开始
	 */
	public void resetLoading() {
		progressLayout.setVisibility(View.VISIBLE);
		failedLayout.setVisibility(View.GONE);
		tryAgainButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.GONE);
		// Clears the failure flags before re-syncing so the next animation end is not taken as
		// another failure.
		syncFailed = false;
		canRetry = false;
		syncManager.syncAll();
	}

	@Override
	protected void onDestroy() {
		if (videoPlayer != null) {
			videoPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * 动画轨道
	 */
	private void animateProgress(final float progress, int duration) {
		// Each call animates from the previous target to the new one, so successive progress
		// messages make one continuous movement.
		AnimatorSet set = new AnimatorSet();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The percentage is truncated, so 0.999 shows 99% and does not count as complete.
				percentageText.setText((int) (progress * 100) + "%");
				// Entering needs both the success flag and a full 100%; the failure branch runs
				// only when that test fails.
				if (syncFinished && (int) (progress * 100) >= 100) {
					enterMainActivity();
				} else if (syncFailed) {
					Logger.info("Test", "sync fail");
					showFailedState();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		// Until the layout listener has measured the track, nothing starts, so onAnimationEnd, and
		// with it entering or the failed state, does not run for that message.
		if (arrowTrackWidth > 0) {
			arrowTargetX = (int) (arrowTrackWidth * progress) - arrowTrackWidth;
			ObjectAnimator arrow = ObjectAnimator.ofFloat(arrowImage, "x",
					new float[] { arrowStartX, arrowTargetX });
			set.playTogether(arrow);
			arrowStartX = arrowTargetX;
			set.setDuration(duration);
			set.setInterpolator(new AccelerateInterpolator());
			set.start();
		}
	}

	/**
	 * 进入主页面
	 */
	private void enterMainActivity() {
		// Stores the entry time as epoch milliseconds in string form.
		UserSession.setLastEnterTime(String.valueOf(System.currentTimeMillis()));
		PluginManager.destroy();
		// If a kick-out was flagged during the sync, the screen stays where it is.
		if (!ImageUrlHelper.kickingOut) {
			Logger.info("Test", "is not kickingout");
			// 非踢人状态

			syncManager.startServices();

			Intent intent = new Intent();
			intent.setClass(this, MainFragmentActivity.class);
			if (AppConfig.shouldPresetCheckIdx()) {
				
				// Added only when the config asks for it; the key and the value 2 are read by
				// MainFragmentActivity.
				intent.putExtra("checkIdx", 2);
				
			}
			startActivity(intent);
			
			// Finishing removes the loading screen from the back stack.
			finish();
		} else {
			Logger.info("Test", "is kickingout");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed, so the loading screen cannot be left that way.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.cancel:
			cancelButton.setTextColor(getResources().getColor(R.color.black));
			// 取消同步
			if (UserSession.getCurrentUser() != null
					&& UserSession.isLoginValid()) {
				enterMainActivity();
			} else {
				// 未登录，需要去登录
				LogoutUtil.logout(this, false);
				Intent intent = new Intent(this, MainWelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
			break;

		case R.id.faild_layout:// 重新开始
			resetLoading();
			break;
		case R.id.tryagain:
			// 重新开始
			resetLoading();
			break;
		case R.id.videoPlayer:
			// A tap on the video retries only after a failure has set canRetry.
			if (canRetry) {
				resetLoading();
			}
			break;

		default:
			break;
		}
	}

}
