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
 * The like / comment menu of a work-circle post (layout pop_comment, shared with CommentPop),
 * shown beside the post's comment button; taps on its two buttons go to the listener.
 */
public class ActionPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface OnPopClickListener {
        void onClickPopListener(View v);
    }

    private final TextView likeButton;
    private final OnPopClickListener listener;

    public ActionPopupWindow(Context context, OnPopClickListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_comment, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.listener = listener;
        View content = getContentView();
        likeButton = (TextView) content.findViewById(R.id.btn_pop_comment_fabulous);
        likeButton.setOnClickListener(this);
        content.findViewById(R.id.btn_pop_comment_comment).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    /** The like button's text ("赞", or "取消" once liked). */
    public void setFabulousText(String text) {
        likeButton.setText(text);
    }

    public void setLikeText(String text) {
        setFabulousText(text);
    }

    /** Shows the menu to the left of the anchor, vertically centred on it. */
    public void showAt(View anchor) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, -content.getMeasuredWidth(), -(anchor.getHeight() + content.getMeasuredHeight()) / 2);
    }

    public void showAsPopup(View anchor) {
        showAt(anchor);
    }

    public void show(View anchor) {
        showAt(anchor);
    }

    public void hide() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void hidePopup() {
        hide();
    }

    public void dismissMenu() {
        hide();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClickPopListener(v);
        }
    }
}
