package com.talnodex.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A view shown in its own window above other apps (e.g. the upgrade prompt on the home screen).
 */
public class FloatWindow {

	private final WindowManager windowManager;
	private View shownView;

	public FloatWindow(Context context) {
		windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/** Shows view (replacing what is shown); null params give a centred, wrap-content window. */
	public void show(View view, WindowManager.LayoutParams params) {
		if (view == shownView) {
			return;
		}
		dismiss();
		if (params == null) {
			params = new WindowManager.LayoutParams();
			params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_PHONE;
			params.format = PixelFormat.TRANSLUCENT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.gravity = Gravity.CENTER;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		try {
			windowManager.addView(view, params);
			shownView = view;
		} catch (RuntimeException e) {
			// No permission to draw over other apps: nothing is shown.
			shownView = null;
		}
	}

	public void dismiss() {
		if (shownView != null) {
			try {
				windowManager.removeView(shownView);
			} catch (RuntimeException e) {
				// already removed
			}
			shownView = null;
		}
	}
}
