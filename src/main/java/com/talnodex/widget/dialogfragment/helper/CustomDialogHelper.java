/*
 * Creates a CustomDialogFragment, gives it the layout, the listener and the clickable view ids,
 * shows it under a fixed tag, and returns it so the caller can dismiss it later.
 */
package com.talnodex.widget.dialogfragment.helper;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.talnodex.widget.dialogfragment.CustomDialogFragment;

/**
 * Builds and shows a CustomDialogFragment in one call.
 */
public class CustomDialogHelper {

	public static CustomDialogFragment show(FragmentManager manager, View.OnClickListener listener,
			int layoutId, int... clickIds) {
		CustomDialogFragment fragment = new CustomDialogFragment();
		fragment.setContent(layoutId, listener, clickIds);
		fragment.show(manager, "CustomDialogFragment");
		return fragment;
	}
}
