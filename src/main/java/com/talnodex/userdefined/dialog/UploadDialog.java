package com.talnodex.userdefined.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;
import java.util.Map;

/**
 * Offered when a work item could not be located: locate again, or upload without a location.
 * The network mode in force when the work started is named in the message.
 */
public class UploadDialog {

	public interface Listener {
		void onLocateRequested(int position);

		void onUploadRequested(int position);

		/** The items still waiting for upload changed. */
		void onListChanged(List<Map> unuploaded);
	}

	private final Context context;
	private final Listener listener;
	private int mode;
	private int position;
	private AlertDialog dialog;

	public UploadDialog(int mode, Context context, int position, Listener listener) {
		this.mode = mode;
		this.context = context;
		this.position = position;
		this.listener = listener;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void show() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new AlertDialog.Builder(context).setTitle("定位失败")
				.setMessage("未能获取当前位置（网络模式 " + mode + "），请重新定位或直接上传。")
				.setPositiveButton("重新定位", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onLocateRequested(position);
					}
				}).setNegativeButton("直接上传", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onUploadRequested(position);
					}
				}).create();
		dialog.show();
	}

	/** A result came back from another screen: the choice is offered again if it was closed. */
	public void notifyResult(int result) {
		if (result == 1 && dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}
}
