/*
 * A RadioButton that hides its standard button and paints its own content. It draws either an icon
 * in the left half with a text beside it, or, when a hint text is set, only that hint centered.
 * Styled attribute 1 supplies the hint, and attribute 0 supplies the icon, which is read only when
 * the hint is empty.
 */
package com.talnodex.exreport.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.talnodex.sales.ResourceIds;
import com.talnodex.util.NetworkUtil2;

/**
 * 自定义 图-字 分布的RadioButton
 * */
public class CenteredRadioImageButton extends RadioButton {
	private Paint paint;
	/**
	 * Drawn beside the icon; shows "0" until setText is called.
	 */
	private String text = "0";
	private String hintText ;

	public CenteredRadioImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.RadioButtonStyleable.RadioButtonView, 0, 0);
		hintText = typedArray.getString(1);
		if (TextUtils.isEmpty(hintText)) {
			icon = typedArray.getDrawable(0);
		}
		
		setButtonDrawable(android.R.color.transparent);
		typedArray.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setTextSize(NetworkUtil2.dip2px(context, 12f));
	}

	Drawable icon;

	/**
	 * A String argument binds to this overload, which only stores the text for onDraw and leaves
	 * the TextView's own text unchanged.
	 */
	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (icon != null) {

			// Passing the view's state lets a state-list icon show its checked or pressed look.
			icon.setState(getDrawableState());
			final int drawableHeight = icon.getIntrinsicHeight();
			final int drawableWidth = icon.getIntrinsicWidth();
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();

			float scaleFactor = 1.0f;
			// Example: a 200x80 view with a 120x60 icon scales by min(100/120, 80/60), about 0.83,
			// to about 100x50, giving left 2 and top 15, so the icon ends just right of the
			// center.
			if (drawableWidth > viewWidth / 2 || drawableHeight > viewHeight) {
				scaleFactor = Math.min(viewWidth / 2 / (float) drawableWidth, viewHeight / (float) drawableHeight);
			}

			int top;
			int left = (int) (1f * (viewWidth / 2 - (drawableWidth * scaleFactor)) + 2);
			top = (int) (0.5f + (viewHeight - (drawableHeight * scaleFactor)) * 0.5f);
			icon.setBounds(left, top, (int) (left + drawableWidth * scaleFactor), (int) (top + drawableHeight * scaleFactor));
			icon.draw(canvas);

			float textWidth = paint.measureText(text);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// The text starts at the center plus 30% of the right half's free space: a text 40
			// wide in a 200-wide view starts at 118.
			int centerLeftOffset = (int) ((viewWidth / 2 + ((viewWidth / 2 - textWidth) * .3f)));
			// Subtracting the font's top from the centered line box puts the baseline where the
			// text sits vertically centered.
			int centerTopOffset = (int) ((viewHeight - fm.bottom + fm.top) / 2 - fm.top);
			canvas.drawText(text, centerLeftOffset, centerTopOffset, paint);
		} else {
			if (!TextUtils.isEmpty(hintText)) {

				final int viewWidth = getWidth();
				final int viewHeight = getHeight();

				float textWidth = paint.measureText(hintText);
				Paint.FontMetrics fm = paint.getFontMetrics();
				int centerLeftOffset = (int) ((0.5f + (viewWidth - textWidth) * 0.5f));
				int centerTopOffset = (int) ((viewHeight - fm.bottom + fm.top) / 2 - fm.top);
				canvas.drawText(hintText, centerLeftOffset, centerTopOffset, paint);
			}
		}
	}
}
