/*
 * Wraps a focusable PopupWindow around the pop_comment layout and forwards taps on its like and
 * comment buttons to one listener, which tells them apart by the view it receives. Callers set the
 * like text, show the menu against an anchor, and dismiss it.
 */
package com.talnodex.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnodex.sales.R;

/**
 * The small like / comment menu shown beside a work-circle post's comment button.
 */
public class CommentPop implements View.OnClickListener {

	public interface OnCommentPopClickListener {
		void onClickPopListener(View v);
	}

	private final PopupWindow popupWindow;
	private final TextView fabulousButton;
	private final OnCommentPopClickListener listener;

	public CommentPop(Context context, OnCommentPopClickListener listener) {
		this.listener = listener;
		View content = LayoutInflater.from(context).inflate(R.layout.pop_comment, null);
		fabulousButton = (TextView) content.findViewById(R.id.btn_pop_comment_fabulous);
		fabulousButton.setOnClickListener(this);
		content.findViewById(R.id.btn_pop_comment_comment).setOnClickListener(this);
		popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A non-null background together with outside-touchable lets a tap outside the menu close
		// it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public void setFabulousText(String text) {
		fabulousButton.setText(text);
	}

	/** Shows the menu to the left of the anchor, vertically centred on it. */
	public void showPopupWindow(View anchor) {
		View content = popupWindow.getContentView();
		// The content has not been laid out before the first show, so it is measured here to get a
		// real width and height.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// An x offset of minus the width puts the menu's right edge at the anchor's left, e.g.
		// anchor 40 tall and menu 60 tall gives y offset -50 from the anchor bottom, so both
		// centres line up.
		popupWindow.showAsDropDown(anchor, -content.getMeasuredWidth(),
				-(anchor.getHeight() + content.getMeasuredHeight()) / 2);
	}

	/**
	 * Calling this while nothing is shown does nothing.
	 */
	public void popDismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClickPopListener(v);
		}
	}
}
