package com.talnodex.plugin.photo;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A modal progress shown over a plugin page while the app works for it (e.g. uploads a picture);
 * the page is told when it starts ("loadingStart") and ends ("loadingEnd").
 */
public class LoadingOverlay {

	private final Activity activity;
	private ProgressDialog dialog;
	private JsBridge bridge;

	public LoadingOverlay(Activity activity) {
		this.activity = activity;
	}

	public void setBridge(JsBridge bridge) {
		this.bridge = bridge;
	}

	public void setLoading(boolean loading, String message) {
		if (loading) {
			if (dialog == null) {
				dialog = new ProgressDialog(activity);
				dialog.setCancelable(false);
			}
			dialog.setMessage(message);
			if (!activity.isFinishing()) {
				dialog.show();
			}
		} else if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (bridge != null) {
			bridge.sendEvent(loading ? "loadingStart" : "loadingEnd");
		}
	}
}
