/*
 * Base view for the charts: it reads shared styled attributes into a ChartTitle and an AxisConfig,
 * then draws the Y axis with its value labels and tick lines, the X axis, and a vertical title.
 * Subclasses draw their bars in onDraw before calling drawTitle and drawAxis, and they set width
 * and height in onMeasure. These fields are protected so that subclasses can reach them. The
 * percentage flag decides whether the labels, and the values in the bar chart, carry a % sign.
 */
package com.talnodex.customwidget.chartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talnodex.sales.AttrIds;
import com.talnodex.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MyXYView extends View {
    /**
     * Every drawing coordinate depends on these; the shown subclasses set them in onMeasure.
     */
    protected int width;
    protected int height;
    protected ChartTitle title = new ChartTitle();
    protected AxisConfig xyAxis = new AxisConfig();
    protected boolean percentage = true;
    protected Paint textPaint = new Paint();
    private Paint axisPaint = new Paint();

    public MyXYView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPaint.setARGB(255, 255, 255, 255);
        this.textPaint.setStrokeWidth(DensityUtil.dpToPx(context, 3));

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AttrIds.Styleable.MyHistogramView);
        title.setTextColor(
                typedArray.getColor(22, Color.WHITE));
        title.setTextSize(
                typedArray.getDimensionPixelOffset(21, 10));
        title.setTextX(
                typedArray.getDimensionPixelOffset(19, 10));

        // An unset title becomes an empty String, so the title text is not null here.
        title.setText(typedArray.getText(20) == null ? "" : "" + typedArray.getText(20));

        xyAxis.setLabelColor(
                typedArray.getColor(24, Color.WHITE));
        xyAxis.setAxisColor(typedArray.getColor(23, Color.WHITE));
        xyAxis.setLabelTextSize(typedArray.getDimensionPixelOffset(25, 10));
        xyAxis.setPadding(
                typedArray.getDimensionPixelOffset(
                        29, 10),
                typedArray.getDimensionPixelOffset(
                        27, 10),
                typedArray.getDimensionPixelOffset(
                        26, 10),
                typedArray.getDimensionPixelOffset(
                        28, 10));
        xyAxis.setRightAligned(typedArray.getBoolean(30,
                false));
        // Uses the same attribute as the axis colour above, but falls back to black.
        axisPaint.setColor(typedArray.getColor(23, Color.BLACK));
        axisPaint.setStrokeWidth(typedArray.getDimension(31, 3));
        typedArray.recycle();
        // Default tick labels are 0, 10, ..., 100, which makes maxValue 100 until new labels are
        // set.
        List<Float> labels = new ArrayList<Float>();
        for (int i = 0; i < 11; i++) {
            labels.add(Float.valueOf(i * 10));
        }
        xyAxis.setLabels(labels);

    }

    public AxisConfig getXyAxis() {
        return xyAxis;
    }

    public void setHavePercentage(boolean flag) {
        percentage = flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTitle(canvas);
        drawAxis(canvas);
    }

    protected void drawAxis(Canvas canvas) {
        // 画Y轴
        canvas.drawLine(xyAxis.left, xyAxis.top,
                xyAxis.left, height
                        - xyAxis.bottom, axisPaint);
        // 画X轴
        canvas.drawLine(xyAxis.left, height
                - xyAxis.bottom, width - xyAxis.right,
                height - xyAxis.bottom, axisPaint);
        // 画Y轴的刻度
        textPaint.setColor(xyAxis.getLabelColor());
        textPaint.setTextSize(xyAxis.getLabelTextSize());
        // The pixel gap between ticks. For example, height 400 with top and bottom of 10 and the
        // 11 default labels gives 380 / 10 = 38.
        float verticalDistance = (float) ((height
                - xyAxis.top
                - xyAxis.bottom - 0.0) / (xyAxis.getLabels().size() - 1));
        // With right alignment, the tick lines run across the whole plot; otherwise each is a
        // short 5 dp mark beside the axis.
        float rightX = xyAxis.getRightAligned() ? (float) (width - xyAxis.right) : xyAxis.left
                + DensityUtil.dpToPx(getContext(), 5);
        for (int i = 0; i < xyAxis.getLabels().size(); i++) {
            // Right alignment at xyAxis.left makes each label end at the axis line.
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // 画文字
            float y = height - xyAxis.bottom - i
                    * verticalDistance;
            float value = xyAxis.getLabels().get(i);
            // The label at index 0 is always drawn; any later label equal to 0 is skipped. Values
            // print as floats, so 10 shows as 10.0%.
            if (i <= 0 || value != 0) {
                if (percentage) {
                    canvas.drawText(value + "%", xyAxis.left, y,
                            textPaint);
                } else {
                    canvas.drawText("" + value, xyAxis.left, y,
                            textPaint);
                }
            }
            // 画轴
            canvas.drawLine(xyAxis.left, y, rightX, y,
                    axisPaint);
        }
    }


    public ChartTitle getTitle() {
        return title;
    }

    protected void drawTitle(Canvas canvas) {
        if (title != null) {// 垂直文字
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setStrokeWidth(title.getStrokeWidth());
            textPaint.setColor(title.getTextColor());
            textPaint.setTextSize(title.getTextSize());
            String s = title.getText();
            // Centres the text column by height using int arithmetic. For example, height 400 with
            // 4 characters at size 20 gives (400 - 80) / 2 = 160, so the baselines fall at 160,
            // 180, 200 and 220.
            float lengthTitle = (height - s.length() * title.getTextSize()) / 2;
            for (int i = 0; i < s.length(); i++) {
                canvas.drawText(s.substring(i, i + 1), title.getTextX(),
                        title.getTextSize() * (i) + lengthTitle, textPaint);
            }
        }
    }

}
