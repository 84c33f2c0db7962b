/*
 * Shows a dialog as its own activity, configured entirely from the DialogConfig singleton: title,
 * message, button texts, button listeners, orientation and whether a touch outside closes it.
 * onCreate chooses which buttons appear from which texts are null, and each visible button
 * finishes the activity before calling its listener. The title doubles as the page name that
 * onResume and onPause report to UserTrackLogger.
 */
package com.talnodex.exreport.widget;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

/**
 * 通用对话框
 */
public class AlertActivity extends Activity {

	DialogHelper.DialogButtonListener confirmListener;
	DialogHelper.DialogButtonListener cancelListener;
	Handler handler = new Handler();
	private String pageName = "对话框";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_dialog);
		setFinishOnTouchOutside(DialogConfig.getInstance().isCancelOnTouchOutside());

		if (DialogConfig.getInstance().isLandscape()) {// true横屏显示
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {// false竖屏显示
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		final String title = DialogConfig.getInstance().getTitle();
		final String message = DialogConfig.getInstance().getMessage();

		final String confirmText = DialogConfig.getInstance().getConfirmText();
		final String cancelText = DialogConfig.getInstance().getCancelText();
		confirmListener = DialogConfig.getInstance().getConfirmListener();
		cancelListener = DialogConfig.getInstance().getCancelListener();

		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		TextView tvMessage = (TextView) this.findViewById(R.id.tvMessage);
		Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
		Button btnDetermin = (Button) this.findViewById(R.id.btnDetermin);
		View line = this.findViewById(R.id.line);

		// A null confirm text hides both buttons and the divider; with a cancel text present, the
		// cancel button still gets text and a listener below but stays hidden.
		if (confirmText == null) {
			btnCancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			btnDetermin.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// A null cancel text gives a single confirm button, and only in this layout is the confirm
		// click recorded with recordTitleClick.
		if (cancelText == null) {
			btnCancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);

			btnDetermin.setText(confirmText);
			btnDetermin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					UserTrackLogger.recordTitleClick(confirmText);
					// The activity is finished before the listener runs, and a missing listener is
					// skipped.
					AlertActivity.this.finish();
					if (confirmListener != null) {
						confirmListener.onDialogBottonButtonClick();
					}

				}
			});
		} else {
			btnCancel.setText(cancelText);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserTrackLogger.recordTitleClick(cancelText);
					AlertActivity.this.finish();
					if (cancelListener != null) {
						cancelListener.onDialogBottonButtonClick();
					}

				}
			});

			btnDetermin.setText(confirmText);
			btnDetermin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AlertActivity.this.finish();
					if (confirmListener != null) {
						confirmListener.onDialogBottonButtonClick();
					}
				}
			});
		}

		if (title == null) {
			this.findViewById(R.id.ll_title).setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}

		if (!TextUtils.isEmpty(message)) {
			// 240dp converted to pixels is the width limit: a message wider than that on one line
			// is left aligned, a shorter one is centered.
			float screenWidth = NetworkUtil2.dip2px(getApplicationContext(), 240f);
			float messageTextWidth = measureTextWidth(tvMessage, message);
			if (messageTextWidth > screenWidth) {
				tvMessage.setGravity(Gravity.LEFT);
			} else {
				tvMessage.setGravity(Gravity.CENTER);
			}
			tvMessage.setText(message);
		}
		// A null title becomes an empty page name for the resume and pause records.
		pageName = title == null ? "" : title;
	}

	/**
	 * Width in pixels of the text drawn on one line with the view's own paint, ignoring any
	 * wrapping.
	 */
	public float measureTextWidth(TextView v, String text) {
		Paint paint = v.getPaint();
		return paint.measureText(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserTrackLogger.recordSearch(pageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UserTrackLogger.recordSubmit(pageName);
	}

}
