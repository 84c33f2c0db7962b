package com.talnodex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talnodex.report.view.BarChartData;

import java.util.List;

/**
 * One row of a horizontal bar ranking: the name on the left, then a bar whose length is the first
 * raw value of the BarChartData as a share of its max value, followed by the value text. A second
 * raw value (an average) is drawn as a thin grey bar under the main one.
 */
public class HorizontalBarView extends View {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarChartData data;

    public HorizontalBarView(Context context) {
        this(context, null);
    }

    public HorizontalBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(13 * density);
    }

    public void setMainData(BarChartData data) {
        this.data = data;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (textPaint.getTextSize() * 2.4f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        List<String> labels = data.getXLabels();
        List<Float> values = data.getRawValues();
        String name = labels != null && labels.size() > 0 ? labels.get(0) : null;
        String valueText = labels != null && labels.size() > 1 ? labels.get(1) : null;

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2;
        float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2;

        float labelWidth = (right - left) / 4;
        if (name != null) {
            canvas.drawText(name, left, textY, textPaint);
        }
        float barLeft = left + labelWidth;
        float valueWidth = valueText != null ? textPaint.measureText(valueText) + 8 : 0;
        float barSpace = Math.max(0, right - barLeft - valueWidth);
        float barHeight = textPaint.getTextSize();

        float barRight = barLeft + barSpace * share(values, 0);
        barPaint.setColor(data.getColor());
        canvas.drawRect(barLeft, centerY - barHeight / 2, barRight, centerY + barHeight / 2, barPaint);
        if (values != null && values.size() > 1) {
            barPaint.setColor(Color.LTGRAY);
            canvas.drawRect(barLeft, centerY + barHeight / 2 + 2,
                    barLeft + barSpace * share(values, 1), centerY + barHeight / 2 + 6, barPaint);
        }
        if (valueText != null) {
            canvas.drawText(valueText, barRight + 4, textY, textPaint);
        }
    }

    /** values[index] as a share of the max value, kept within 0..1 (NaN and Infinity give 0 or 1). */
    private float share(List<Float> values, int index) {
        if (values == null || values.size() <= index || data.getMaxValue() <= 0) {
            return 0;
        }
        float share = values.get(index) / data.getMaxValue();
        if (Float.isNaN(share) || share < 0) {
            return 0;
        }
        return Math.min(share, 1f);
    }
}
