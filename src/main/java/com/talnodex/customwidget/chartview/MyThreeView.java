/*
 * Draws a horizontally scrollable chart of stacked bars from the StackedBarEntry list held in
 * style, with each bar made of a red, a blue and a grey segment. The segment values are treated as
 * percentages of the plot height, so values that sum to 100 reach the top of the plot.
 * startAnimation scales all heights from 0 up to full height through Handler frames. The touch
 * handling follows the same DOWN, MOVE and UP pattern as the bar chart: a drag changes scrollX
 * within its limits, and a tap on a bar or its label reports the bar's index. The inherited title
 * and axis are drawn over the bars.
 */
package com.talnodex.customwidget.chartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talnodex.sales.AttrIds;
import com.talnodex.util.DensityUtil;

public class MyThreeView extends MyXYView {
    private ChartStyle style = new ChartStyle();
    private int animProgress;
    private int animStep = 5;
    private int animDelay = 25;
    private boolean animating;
    /**
     * Each frame adds animStep and requests a redraw with postInvalidate; a new frame is queued
     * until the progress reaches 100, and then the animation is marked as finished.
     */
    private Handler animHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    animProgress += animStep;
                    postInvalidate();
                    if (animProgress < 100) {
                        animHandler.sendEmptyMessageDelayed(0, animDelay);
                    } else {
                        animating = false;
                    }
                    break;
            }
        }
    };
    private OnItemClickListener clickListener;

    /**
     * Rebuilt for every bar while drawing, because each gradient spans that bar's own x range.
     */
    private LinearGradient redGradient, blueGradient, grayGradient;

    /**
     * 滑动位置
     */
    private float scrollX = 0, touchX = 0;
    /**
     * 滑动范围
     */
    private float maxScrollX = 0, minScrollX = 0, downScrollX = 0;

    /**
     * pressed is dropped when a drag moves the chart more than 5 px, so the finger lift is not
     * taken as a tap. canScroll turns false when the bars fit in the view.
     */
    private boolean pressed, canScroll = true;

    public interface OnItemClickListener {

        void onClick(int position);
    }

    public void setOnMyClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public ChartStyle getRb() {
        return style;
    }

    public void startAnimation(int step, int delay) {
        animating = true;
        canScroll = true;
        this.animStep = step;
        this.animDelay = delay;
        this.animProgress = 0;
        // Dropping queued frames first keeps a restart from running two frame chains at once.
        animHandler.removeMessages(0);
        animHandler.sendEmptyMessage(0);
    }

    private Paint redPaint, bluePaint, grayPaint, textPaint2;

    private Paint gridPaint;
    /**
     * 每个条图的宽度
     */
    private int bar_width;

    public MyThreeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AttrIds.Styleable.MyHistogramView);
        style.setTextColor(typedArray.getColor(
                17,
                Color.WHITE));
        style.setTextSize(typedArray.getDimensionPixelOffset(
                18, 15));
        // Spacing, stroke width and offsets all default to multiples of the text size that was
        // just read. With the default size of 15, this gives spacing 90, bar width 15 and offsets
        // of 45.
        style.setBarSpacing(typedArray.getDimensionPixelOffset(
                16, style
                        .getTextSize() * 6));
        style.setStrokeWidth(typedArray.getDimensionPixelOffset(
                12,
                style.getTextSize()));
        style.setLeftOffset(typedArray.getDimensionPixelOffset(
                13,
                style.getTextSize() * 3));
        style.setRightOffset(typedArray.getDimensionPixelOffset(
                14,
                style.getTextSize() * 3));
        style.setRedColor(typedArray.getColor(
                15, Color.RED));
        style.setBlueColor(typedArray.getColor(
                10, Color.BLUE));
        style.setGrayColor(typedArray.getColor(
                11, Color.GRAY));
        typedArray.recycle();

        redPaint = style.getRedPaint();
        bluePaint = style.getBluePaint();
        grayPaint = style.getGrayPaint();
        textPaint2 = style.getTextPaint();
        gridPaint = new Paint();
        gridPaint.setColor(Color.argb(255, 172, 172, 172));
        gridPaint.setStrokeWidth(DensityUtil.dpToPx(context, 2));
        // The bar width is read after setStrokeWidth above, so it matches the stroke of the
        // segment paints.
        bar_width = style.getStrokeWidth();
    }

    public void replayAnimation() {
        startAnimation(this.animStep, this.animDelay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBars(canvas);
        drawTitle(canvas);// 垂直文字
        drawAxis(canvas);

    }

    private void drawBars(Canvas canvas) {

        canvas.save();
        // Unlike the bar chart, this clip also starts at the plot top, so bars taller than the
        // plot are cut off there.
        canvas.clipRect(xyAxis.left, xyAxis.top, width
                - xyAxis.right, height);// 裁剪文字区域

        int i;
        for (i = 0; i < style.getBars().size(); i++) {

            StackedBarEntry barChartEntry = style.getBars().get(i);

            float start = height - xyAxis.bottom;
            // tmp becomes pixels per percent; a 300 px plot gives 3, and 40 percent animation
            // progress makes it 1.2.
            float tmp = 0 + (height - xyAxis.bottom - xyAxis.top);
            tmp = tmp / 100;
            if (animating) {
                tmp = (animProgress) * tmp / 100;
            }

            // 第一条棒的y坐标
            float posY1 = height - xyAxis.bottom
                    - barChartEntry.getFirstValue() * tmp;
            // 第二条棒的y坐标
            float posY2 = height - xyAxis.bottom
                    - (barChartEntry.getFirstValue() + barChartEntry
                    .getSecondValue())
                    * tmp;
            // 第三条棒的y坐标
            float posY3 = height
                    - xyAxis.bottom
                    - (barChartEntry.getFirstValue()
                    + barChartEntry.getSecondValue() + barChartEntry
                    .getThirdValue()) * tmp;

            // The x of the bar centre; it shifts with scrollX as the chart is dragged.
            float left = xyAxis.left
                    + i * style.getBarSpacing()

                    + style.getLeftOffset() + scrollX;

            redGradient = new LinearGradient(left - bar_width / 2, 0,
                    (left + bar_width / 2), 0, new int[]{
                    Color.argb(255, 248, 4, 67),
                    Color.argb(255, 253, 108, 146)}, new float[]{0, 1},
                    Shader.TileMode.MIRROR);
            redPaint.setShader(redGradient);
            blueGradient = new LinearGradient(left - bar_width / 2, 0,
                    (left + bar_width / 2), 0, new int[]{
                    Color.argb(255, 3, 141, 210),
                    Color.argb(255, 67, 188, 255)}, new float[]{0, 1},
                    Shader.TileMode.MIRROR);
            bluePaint.setShader(blueGradient);
            grayGradient = new LinearGradient(left - bar_width / 2, 0,
                    (left + bar_width / 2), 0, new int[]{
                    Color.argb(255, 124, 124, 124),
                    Color.argb(255, 177, 177, 177)}, new float[]{0, 1},
                    Shader.TileMode.MIRROR);
            grayPaint.setShader(grayGradient);

            // A grey line at the bar's right edge, running from the axis to 3 px below the top of
            // the grey segment.
            canvas.drawLine(left + bar_width / 2, height - xyAxis.bottom, left
                    + bar_width / 2, posY3 + 3, gridPaint);
            // Each segment starts where the one below it ends, so the three lines join into one
            // bar.
            canvas.drawLine(left, start, left, posY1, redPaint);
            canvas.drawLine(left, posY1, left, posY2, bluePaint);
            canvas.drawLine(left, posY2, left, posY3, grayPaint);

            // The label is centred under the bar, because the text paint from ChartStyle uses
            // centre alignment.
            canvas.drawText(barChartEntry.getLabel(), left, height -
                    xyAxis.bottom + style.getTextSize() + 5, textPaint2);
        }
        canvas.restore(); // 恢复裁剪区域为整个画面大小
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                downScrollX = scrollX;
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && clickListener != null) {
                    if (event.getX() < xyAxis.left
                            || event.getX() > width
                            - xyAxis.right
                            || event.getY() < xyAxis.top) {
                        break;
                    }
                    // Turns the touch x into a fractional bar index. For example, x 280 with left
                    // 10, offset 45, scrollX 0 and spacing 90 gives 2.5, which Math.round makes 3.
                    float x = (event.getX()
                            - xyAxis.left - style
                            .getLeftOffset() - scrollX)
                            / style.getBarSpacing();
                    int i = Math.round(x);
                    if (i < style.getBars().size()) {
                        if (event.getY() > height
                                - xyAxis.bottom) {
                            // A tap below the axis or inside the bar's hit band both call onClick.
                            // There is no check against the bar's height, so a tap above a short
                            // bar also counts.
                            clickListener.onClick(i);
                        } else if (Math.abs(x - i) < (bar_width + 0.0)
                                / style.getBarSpacing()) {
                            clickListener.onClick(i);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (canScroll) {
                    scrollX += event.getX() - touchX;
                    // maxScrollX is 0, so the first bar cannot be dragged to the right of its
                    // resting place.
                    if (scrollX > maxScrollX) {
                        scrollX = maxScrollX;
                    }

                    // A negative result is how far the bars reach past the view. For example,
                    // width 500 with 6 bars at spacing 90 and offsets of 45 gives -130.
                    minScrollX = width
                            - (style.getBars().size())
                            * style.getBarSpacing() - style.getLeftOffset()
                            - style.getRightOffset();
                    // When every bar fits, the scroll is pinned at 0 and scrolling is turned off
                    // until startAnimation runs again.
                    if (minScrollX > 0) {
                        minScrollX = 0;
                        canScroll = false;
                    }
                    if (scrollX < minScrollX) {
                        scrollX = minScrollX;
                    }
                    touchX = event.getX();
                    if (Math.abs(downScrollX - scrollX) > 5) {
                        pressed = false;
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The drawing and hit-test code reads these stored width and height values.
        this.width = getDefaultSize(this.getSuggestedMinimumWidth(),
                widthMeasureSpec);
        this.height = getDefaultSize(this.getSuggestedMinimumHeight(),
                heightMeasureSpec);
        setMeasuredDimension(this.width, this.height);
    }
}
