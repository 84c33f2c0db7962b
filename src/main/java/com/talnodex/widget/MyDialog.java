package com.talnodex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog showing the given layout; a click on any of the given button ids is handed to the
 * listener, which decides whether to dismiss.
 */
public class MyDialog extends Dialog implements View.OnClickListener {

	public interface MyDialogListener {
		void onDialogClickListener(View v);
	}

	private MyDialogListener listener;

	public MyDialog(Context context, int layoutId, int[] buttonIds, int theme) {
		super(context, theme);
		setContentView(layoutId);
		for (int id : buttonIds) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
	}

	public void setListener(MyDialogListener listener) {
		this.listener = listener;
	}

	/** Window animations from the given style. */
	public void setAnim(int style) {
		getWindow().setWindowAnimations(style);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onDialogClickListener(v);
		}
	}
}
