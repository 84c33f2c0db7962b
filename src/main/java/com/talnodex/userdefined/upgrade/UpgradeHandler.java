/*
 * Main-thread Handler that shows an upgrade prompt in a FloatWindow. The prompt appears only while
 * the stored upgrade state is STATE_TO_INSTALL_UPDATE and the home screen is showing; otherwise it
 * retries through message 0 after 300000 ms (5 minutes). The constructor inflates the prompt view
 * and registers a receiver for home and recent-apps presses. The delay button, the install button
 * and both key presses hide the window and reschedule message 0. Install checks that the APK
 * exists and matches the server MD5. destroy() removes the window, pending messages and the
 * receiver.
 */
package com.talnodex.userdefined.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FloatWindow;

import java.io.File;

public class UpgradeHandler extends Handler {

	private String logTag = "UpgradeHandler";
	
	private Context context = null;

	private String summary = "";
	private String title = "";
	
	private FloatWindow floatWindow = null;
	private View floatView = null;

	private TextView titleView;
	private TextView contentView;

	private HomeKeyReceiver homeKeyReceiver;
	

	/**
	 * Registers a receiver on the application context, so destroy must run to unregister it.
	 */
	public UpgradeHandler(Context context, String version) {
		this.context = context.getApplicationContext();
		initFloatWindow(this.context);

		registerHomeKeyReceiver();
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Message 0 is the only one acted on. It is posted by scheduleTips and by showUpdateTips.
		switch (msg.what) {
		case 0:
			showUpdateTips();
			break;
		default:
			break;
		}
	}

	private void initFloatWindow(Context context) {
		floatWindow = new FloatWindow(context);
		inflateView(context, summary);
	}

	private void inflateView(final Context context, String summary) {
		// The view is inflated once and reused, and its children are looked up again on each call.
		if (floatView == null) { // 为空初始化
			LayoutInflater mInflater = LayoutInflater.from(context);
			floatView = mInflater.inflate(R.layout.upgrade_window, null);
		}
		titleView = (TextView) floatView.findViewById(R.id.title);
		// The fixed id lets the ScrollView be placed below the title.
		titleView.setId(1000);
		
		ScrollView topView = (ScrollView) floatView.findViewById(R.id.toplayout);
		// The height is one third of the second value from getScreenSize; for example, 1920 gives
		// 640.
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.getScreenSize(this.context)[1] * 1 / 3);
		para.addRule(RelativeLayout.BELOW, titleView.getId());
		topView.setLayoutParams(para);
		
		TextView delay = (TextView) floatView.findViewById(R.id.delay);
		
		contentView = (TextView) floatView.findViewById(R.id.content); // 升级内容

		TextView install = (TextView) floatView.findViewById(R.id.install); // 立即升级按钮
		
		install.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Rescheduling first means the prompt returns in 5 minutes if the state is still
				// install-ready afterwards.
				scheduleTips(300000);
				installUpgradeApk(context);
			}
		});
		delay.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);

				// 延后升级
				scheduleTips(300000);
				
			}
		});
	}
	
	/**
	 * NOTE: 入口控制
	 */
	public void showUpdateTips() {
		Logger.info(logTag, "showUpdateTips");
		
		// Nothing is shown or rescheduled unless the upgrade state is STATE_TO_INSTALL_UPDATE, so
		// the prompt stops repeating.
		if (UpgradeService.getUpgradeState(context) == UpgradeService.STATE_TO_INSTALL_UPDATE) {

			// 先判断是否在手机界面
			if (DensityUtil.isHome(context)) {
				summary = UpgradeService.getUpgradeSummay(context);
				contentView.setText(summary);
				title = UpgradeService.getUpgradeTitle(context);
				titleView.setText(title);
				showFloatWindow(floatView);
			} else {
				//5分钟后重新提示
				sendEmptyMessageDelayed(0, 300000);
			}
		} 
	}
	
	public void destroy() {
		dismissFloatWindow();
		// Clearing every pending message means no later tip can reopen the window.
		removeCallbacksAndMessages(null);
		
		unregisterHomeKeyReceiver();
	}
	
	private void showFloatWindow(View view) {
		if (floatWindow != null) {
			floatWindow.show(view, null);
		}
	}
	
	private void dismissFloatWindow() {
		if (floatWindow != null) {
			floatWindow.dismiss();
		}
	}
	
	/**
	 * 安装最新版本升级包
	 * @param context
	 */
	private void installUpgradeApk(Context context) {

		// The directory and the APK name are joined directly.
		String file = UpgradeService.mApkDir + AppConfig.APK_NAME;
		File apk = new File(file);
		
		installIfValid(context, apk);
	}

	/**
	 * 判断md5,存在性,安装升级包
	 * @param context
	 * @param apk
	 */
	private void installIfValid(Context context, File apk) {
		if (apk.exists() 
				&& UpgradeService.isLocalAndServerMd5Same(context, apk)) {
			Logger.info(logTag, "安装最新版本");
			UpgradeService.installAPKFile(apk, context);
		} else {
			Toast toast = Toast.makeText(context, "文件不存在或错误", Toast.LENGTH_SHORT);
			// makeText returns a Toast, so the VdsAgent.showToast branch is the one taken.
			if (! (toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast((Toast) toast);
			}
			// After a missing or mismatched file, destroy stops all further prompts.
			destroy();
		}
	}
	
	/**
	 * 注册Home键广播监听器
	 */
	private void registerHomeKeyReceiver() {
		homeKeyReceiver = new HomeKeyReceiver();
		IntentFilter filter = new IntentFilter();
		// The reason extra of this broadcast tells home and recent-apps presses apart.
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(homeKeyReceiver, filter);
	}
	
	private void unregisterHomeKeyReceiver() {
		if (homeKeyReceiver != null) {
			context.unregisterReceiver(homeKeyReceiver);
			// Clearing the field stops a second destroy from unregistering again.
			homeKeyReceiver = null;
		}
	}

	/**
	 * 重新计划通知
	 * @param tiptime
	 */
	private void scheduleTips(int tiptime) {

		dismissFloatWindow();
		// Removing pending messages first leaves exactly one tip scheduled.
		removeMessages(0);
		sendEmptyMessageDelayed(0, tiptime);

	}
	
	/**
	 *  广播嗅探home键监听,安装提示弹窗不足屏幕一半大小,需要监听home和长按两个键
	 */
	private class HomeKeyReceiver extends BroadcastReceiver {
		String reasonKey = "reason";
		String homeKeyValue = "homekey";
		String recentAppsValue = "recentapps";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(reasonKey);
				
				// Both presses hide the prompt and retry in 5 minutes, but only while the state is
				// install-ready.
				if (TextUtils.equals(reason, homeKeyValue)) {
					// 短按home
					if (UpgradeService.getUpgradeState(UpgradeHandler.this.context)
							== UpgradeService.STATE_TO_INSTALL_UPDATE) {
						Logger.info(logTag, "FloatView short Home Key");
						scheduleTips(300000);
					}
				} else if (TextUtils.equals(reason, recentAppsValue)) {
					// 长按home
					if (UpgradeService.getUpgradeState(UpgradeHandler.this.context)
							== UpgradeService.STATE_TO_INSTALL_UPDATE) {
						Logger.info(logTag, "FloatView long Home Key");
						scheduleTips(300000);
					}
				}
			}
		}
	}
	
}
