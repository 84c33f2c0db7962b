/*
 * Lays out text tags left to right and starts a new row when the next tag would pass the available
 * width. setItems creates one single-line TextView per word with the configured height, background
 * and padding, and each tag keeps its child index for the click callback. onMeasure and onLayout
 * run the same wrapping walk with the same spacing, one to size the group and one to place the
 * children, so they must stay in step.
 */
package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Words shown as tags that wrap onto as many rows as they need (e.g. the search history); a tap on
 * a tag reports its position.
 */
public class MultipleTextView extends ViewGroup {

	public interface OnMultipleTVItemClickListener {
		void onItemClick(View view, int position);
	}

	private static final int SPACING_DP = 8;

	private OnMultipleTVItemClickListener listener;
	/**
	 * 0 means no background resource.
	 */
	private int textBackground;
	private int textHeightDp = 28;
	private int textLeftRightPadding;

	public MultipleTextView(Context context) {
		super(context);
	}

	public MultipleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMultipleTVItemClickListener(OnMultipleTVItemClickListener listener) {
		this.listener = listener;
	}

	public void setTextBackground(int resId) {
		this.textBackground = resId;
	}

	/** Height of a tag, in dp. */
	public void setTextHeight(int dp) {
		this.textHeightDp = dp;
	}

	/** Left and right padding of a tag's text, in pixels. */
	public void setTextLeftRightPadding(int px) {
		this.textLeftRightPadding = px;
	}

	/** Shows items as tags; clearFirst removes the tags shown before. */
	public void setItems(List<String> items, boolean clearFirst) {
		if (clearFirst) {
			removeAllViews();
		}
		// Setters called after setItems affect only tags added later, since their values are
		// applied when each tag is created.
		int height = dp(textHeightDp);
		for (String item : items) {
			// The position is the child index, so with clearFirst false new tags continue the
			// numbering; 3 tags shown plus 2 added gives positions 3 and 4.
			final int position = getChildCount();
			TextView tv = new TextView(getContext());
			tv.setText(item);
			tv.setSingleLine(true);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			tv.setPadding(textLeftRightPadding, 0, textLeftRightPadding, 0);
			if (textBackground != 0) {
				tv.setBackgroundResource(textBackground);
			}
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(v, position);
					}
				}
			});
			addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
		}
		requestLayout();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// With no width limit every tag goes on one row.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			maxWidth = Integer.MAX_VALUE;
		}
		int spacing = dp(SPACING_DP);
		int x = 0;
		int rowHeight = 0;
		int height = 0;
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A tag wider than the row is cut to the row width.
			int w = Math.min(child.getMeasuredWidth(), maxWidth);
			// x > 0 keeps at least one tag on each row. Example: maxWidth 300, spacing 16, tags
			// 120, 120, 80: after two tags x is 272, and 272+80 > 300, so the third tag opens row
			// two.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight + spacing;
				x = 0;
				rowHeight = 0;
			}
			x += w + spacing;
			// x minus the trailing spacing is the row's used width, and widest gives the width
			// reported when it is not fixed.
			widest = Math.max(widest, x - spacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The last row is added here because it never triggers a wrap.
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		// For AT_MOST and UNSPECIFIED the width is the widest row plus padding.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The row width comes from the final bounds; it matches onMeasure's limit when the group
		// gets its measured width.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int spacing = dp(SPACING_DP);
		int x = 0;
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = Math.min(child.getMeasuredWidth(), maxWidth);
			if (x > 0 && x + w > maxWidth) {
				y += rowHeight + spacing;
				x = 0;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			child.layout(left, y, left + w, y + child.getMeasuredHeight());
			x += w + spacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
