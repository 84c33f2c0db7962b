package com.talnodex.widget.dialogfragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog fragment showing a given layout; clicks on the given view ids go to the given
 * listener. The layout and the ids are kept in the arguments, so the fragment that the framework
 * rebuilds (a turned phone) shows the same layout; the listener is not kept, so the rebuilt
 * dialog's clicks do nothing and back closes it.
 */
public class CustomDialogFragment extends DialogFragment {

	private int layoutId;
	private int[] clickIds = new int[0];
	private View.OnClickListener clickListener;

	public void setContent(int layoutId, View.OnClickListener clickListener, int... clickIds) {
		this.layoutId = layoutId;
		this.clickListener = clickListener;
		this.clickIds = clickIds;
		Bundle args = new Bundle();
		args.putInt("layoutId", layoutId);
		args.putIntArray("clickIds", clickIds);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = getArguments().getInt("layoutId");
		clickIds = getArguments().getIntArray("clickIds");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		View view = inflater.inflate(layoutId, container, false);
		for (int id : clickIds) {
			View clickable = view.findViewById(id);
			if (clickable != null) {
				clickable.setOnClickListener(clickListener);
			}
		}
		return view;
	}
}
