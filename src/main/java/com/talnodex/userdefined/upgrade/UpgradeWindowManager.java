/*
 * Attaches one floating view through the system WindowManager and detaches it later. addFloatView
 * stores the view it gets, and removeFloatView removes only that stored view, so a second add
 * replaces the first reference.
 */
package com.talnodex.userdefined.upgrade;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class UpgradeWindowManager {

	private Context mContext;

	private WindowManager mWindowManager;

	private View mView;

	public UpgradeWindowManager(Context context) {
		// Uses the application context, so this object holds no activity.
		mContext = context.getApplicationContext();
		if (mWindowManager == null) {

			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		}
	}

	/**
	 * 添加view，如果参数正确的话
	 * 
	 * @param view
	 * @param params
	 */
	public void addFloatView(View view, WindowManager.LayoutParams params) {
		mView = view;
		if (params == null) {
			// Defaults: phone-type window, centred, full screen, transparent format.
			params = new WindowManager.LayoutParams();
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			params.gravity = Gravity.CENTER;
			params.x = 0;
			params.y = 0;

			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.format = PixelFormat.TRANSPARENT;

		}
		// Skips a view that already has a parent, since adding it twice would throw.
		if (mWindowManager != null && mView != null && mView.getParent() == null) {
			mWindowManager.addView(view, params);
		}

	}

	/**
	 * 去掉上一次添加的view，必须是相同的
	 */
	public void removeFloatView() {
		// Does nothing unless the stored view is attached.
		if (mWindowManager != null && mView != null && mView.getParent() != null) {
			mWindowManager.removeView(mView);
		}
	}

}
