/*
 * Draws a horizontally scrollable, clickable bar chart with one bar per BarChartEntry in data, an
 * optional average line and maximum line, value labels and an animated rise of the bars. onDraw
 * draws the bars first and then the inherited title and axis over them. startAnimation drives
 * animProgress from 0 to 100 through Handler messages, and each message triggers a redraw that
 * scales the bar heights. Touch DOWN records the start of a gesture, MOVE shifts scrollX inside
 * its limits, and UP maps the x back to an entry index and calls the listener. showPopup and
 * hidePopup control a nine-patch bubble of text drawn above or below the selected bar.
 */
package com.talnodex.customwidget.chartview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talnodex.sales.AttrIds;
import com.talnodex.util.DensityUtil;
import com.talnodex.sales.R;

/**
 * 可滑动、可点击的条形图
 */
public class MyGrayView extends MyXYView {

    /**
     * getGh returns this same object, so any change made through it shows on the next draw.
     */
    private BarChartData data = new BarChartData();

    /**
     * 条图高度变化临时变量
     */
    private int animProgress;

    /**
     * animStep 每帧动画进度增量，animDelay 每帧间隔（毫秒）
     */

    private int animStep = 5;
    private int animDelay = 25;

    /**
     * 滑动位置
     */
    private float scrollX = 0, touchX = 0;

    /**
     * 滑动范围
     */
    private float maxScrollX = 0, minScrollX = 0, downScrollX = 0;

    /**
     * pressed marks a touch that can still count as a tap; it is dropped once a drag moves the
     * chart more than 5 px. canScroll turns false when all bars fit in the view, and
     * startAnimation sets it back to true.
     */
    private boolean pressed, canScroll = true;

    /**
     * 弹出框显示的文字
     */
    private String[] popupLines = new String[0];

    /**
     * 是否显示平均线与最大值线的数值
     */
    private boolean showAverageText = false;

    /**
     * 弹出框对应的条图位置
     */
    private int selectedIndex = -1;

    /**
     * 弹出框显示状态
     */
    private boolean popupVisible = false;

    /**
     * 是否显示条图顶部的值
     */
    private boolean showValues = true;

    /**
     * 平均值的轴
     */
    private float average_axis;

    /**
     * 最大值的轴
     */
    private float max_value_axis;

    /**
     * 是否正在播放动画
     */
    private boolean animating;

    private OnHistogramClickListener clickListener;

    /**
     * 每个条图的宽度
     */
    private int bar_width;
    /**
     * 渐变色变量
     */
    private LinearGradient lowGradient, highGradient;

    /**
     * 画笔
     */

    private Paint highBarPaint, valuePaint, lowBarPaint,
            averageLinePaint, maxLinePaint,
            gridPaint;

    /**
     * 点击时
     * <p/>
     * 文字弹出背景
     */
    private Bitmap popUpBitmap,
            popDownBitmap;
    NinePatch popDownPatch, popUpPatch;


    /**
     * 获取事件用。
     */
    public interface OnHistogramClickListener {
        void onLabelClick(int position);

        void onBarClick(int position);
    }

    public void setShowAverageText(boolean showAverageText) {
        this.showAverageText = showAverageText;
    }

    public MyGrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleable.MyHistogramView);
        data.setTextColor(
                typedArray.getColor(0, Color.GRAY));
        data.setTextSize(
                typedArray.getDimensionPixelOffset(1, 20));
        data.setBarWidth(
                typedArray.getDimensionPixelOffset(3, 20));
        data.setBarSpacing(
                typedArray.getDimensionPixelOffset(4, 20));
        data.setRightOffset(typedArray.getDimensionPixelOffset(8, 20));
        data.setLeftOffset(typedArray.getDimensionPixelOffset(6, 60));
        data.setBarColor(typedArray.getColor(7, Color.WHITE));
        showValues = typedArray.getBoolean(9, true);

        /**
         * 初始化参数
         */
        highBarPaint = new Paint();
        // valuePaint is the data object's own text paint, so every alignment change made while
        // drawing is set back to CENTER afterwards.
        valuePaint = data.getTextPaint();
        lowBarPaint = new Paint();
        bar_width = data.getBarWidth();
        // Bars are drawn as lines stroked bar_width wide and centred on their x, so this stroke
        // width is the bar thickness.
        highBarPaint.setStrokeWidth(bar_width);
        lowBarPaint.setStrokeWidth(bar_width);
        averageLinePaint = new Paint();
        averageLinePaint.setColor(
                typedArray.getColor(2, Color.YELLOW));
        maxLinePaint = new Paint();
        maxLinePaint.setColor(
                typedArray.getColor(5, Color.GREEN));
        typedArray.recycle();

        maxLinePaint.setStrokeWidth(DensityUtil.dpToPx(context, 2));
        averageLinePaint.setStrokeWidth(DensityUtil.dpToPx(context, 2));

        gridPaint = new Paint();
        gridPaint.setColor(Color.argb(255, 172, 172, 172));
        gridPaint.setStrokeWidth(DensityUtil.dpToPx(context, 2));

        popUpBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pop_up);
        popDownBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pop_down);

        // A NinePatch stretches the popup bitmap to fit any rectangle, which lets the bubble grow
        // with the number of popup lines.
        popDownPatch = new NinePatch(popDownBitmap, popDownBitmap.getNinePatchChunk(), null);
        popUpPatch = new NinePatch(popUpBitmap, popUpBitmap.getNinePatchChunk(), null);

    }

    public BarChartData getGh() {
        return data;
    }

    public void setOnMyClickListener(OnHistogramClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBars(canvas);
        drawTitle(canvas);// 垂直文字
        drawAxis(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the spec size for AT_MOST and EXACTLY and the suggested minimum for
        // UNSPECIFIED. Drawing and hit testing take every coordinate from these width and height
        // values.
        this.width = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        this.height = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(this.width, this.height);
    }

    /**
     * @param step  the step to add
     * @param delay the delay time
     */
    public void startAnimation(int step, int delay) {
        canScroll = true;
        animating = true;
        this.animStep = step;
        this.animDelay = delay;
        this.animProgress = 0;
        // Dropping queued frames first keeps a restart from running two frame chains, which would
        // make the rise twice as fast.
        animHandler.removeMessages(0);
        animHandler.sendEmptyMessage(0);
    }

    public void replayAnimation() {
        startAnimation(this.animStep, this.animDelay);
    }

    private Handler animHandler = new Handler() {

        // With the default step of 5 and delay of 25 ms, the animation runs 20 frames and takes
        // about half a second.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    animProgress += animStep;
                    invalidate();
                    if (animProgress < 100) {
                        animHandler.sendEmptyMessageDelayed(0, animDelay);
                    } else {
                        // animating is cleared before the redraw that was just requested happens,
                        // so that final frame is drawn at full height even when animProgress went
                        // past 100.
                        animating = false;
                    }
                    break;
            }
        }
    };

    private void drawBars(Canvas canvas) {
        if (data.getAverageValue() != 0) {
            // Maps a value to a y pixel in the plot area. For example, with height 400, top 20,
            // bottom 40 and maxValue 100, an average of 50 gives 400 - 50*340/100 - 40 = 190. This
            // line does not follow the animation and is drawn before the clip is set.
            average_axis = height
                    - ((data.getAverageValue()) * (height - xyAxis.bottom - xyAxis.top) / xyAxis.maxValue) -
                    xyAxis.bottom;
            canvas.drawLine(xyAxis.left, average_axis,
                    width - xyAxis.right, average_axis, averageLinePaint);
            if (showAverageText) {
                valuePaint.setTextAlign(Paint.Align.LEFT);
                // Adding half the text size to the baseline roughly centres the number on the
                // line, just to the right of the plot.
                canvas.drawText("" + data.getAverageValue(),
                        width - xyAxis.right,
                        average_axis + valuePaint.getTextSize() / 2, valuePaint);
                valuePaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        if (data.getMaxValue() != 0) {
            max_value_axis = height
                    - ((data.getMaxValue()) * (height - xyAxis.bottom - xyAxis.top) / xyAxis.maxValue) -
                    xyAxis.bottom;
            canvas.drawLine(xyAxis.left, max_value_axis,
                    width - xyAxis.right, max_value_axis, maxLinePaint);
            if (showAverageText) {
                maxLinePaint.setTextSize(valuePaint.getTextSize());
                // maxLinePaint keeps its default left alignment, so the number starts at the right
                // edge of the plot with its baseline on the line.
                canvas.drawText("" + data.getMaxValue(),
                        width - xyAxis.right, max_value_axis,
                        maxLinePaint);
            }
        }
        canvas.save();
        // The clip hides bars and labels that scrolling pushes past the left or right edge of the
        // plot. canvas.restore at the end of the method undoes it.
        canvas.clipRect(xyAxis.left, 0, width - xyAxis.right,
                height);// 裁剪文字区域

        int i;
        // startX holds the y of the x axis, where every bar starts.
        float startX = height - xyAxis.bottom;
        float totalHeight = 0 + (height - xyAxis.bottom - xyAxis.top);
        float animHeight = totalHeight;

        for (i = 0; i < data.getEntries().size(); i++) {
            BarChartEntry entry = (BarChartEntry) data.getEntries().get(
                    i);
            animHeight = totalHeight;
            if (animating) {

                // While the animation runs, the plot height is scaled by the progress; at 40 on a
                // 340 px plot, a bar at maxValue reaches 136 px.
                animHeight = (animProgress) * animHeight / 100;
            }
            if (entry.getValue() < 0) {
                // The entry itself is changed here, so a negative value stays at 0 afterwards.
                entry.setValue(0);
            }
            // The y of the bar top. For example, a value of 25 with a 340 px plot, bottom 40 and
            // maxValue 100 gives 400 - 40 - 85 = 275.
            float stopX = height
                    - xyAxis.bottom
                    - ((entry.getValue()) * (animHeight) / xyAxis.maxValue);
            // The x of the bar centre. For example, left 10, offset 60, spacing 20, i 2 and
            // scrollX -15 give 10 + 40 + 60 - 15 = 95.
            float left = xyAxis.left
                    + data.getBarSpacing() * i + data.getLeftOffset()
                    + scrollX;

            /**
             * 画条图之上的灰色线条
             */
            canvas.drawLine(left + bar_width / 2,
                    startX, left + bar_width / 2,
                    stopX + 3, gridPaint);

            /**
             * 绘制条图渐变色
             */
            if (entry.getValue() > data.getAverageValue()) {
                // The gradient spans the bar's own width, so a new one is built for each bar at
                // that bar's x.
                highGradient = new LinearGradient(left - bar_width / 2, 0,
                        (left + bar_width / 2), 0,
                        new int[]{Color.argb(255, 3, 141, 210),
                                Color.argb(255, 67, 188, 255)},
                        new float[]{0, 1}, Shader.TileMode.MIRROR);
                highBarPaint.setShader(highGradient);
                canvas.drawLine(left, startX, left,
                        stopX, highBarPaint);
            } else {
                lowGradient = new LinearGradient(left - bar_width / 2, 0,
                        (left + bar_width / 2), 0,
                        new int[]{Color.argb(255, 248, 4, 67),
                                Color.argb(255, 253, 108, 146)},
                        new float[]{0, 1}, Shader.TileMode.MIRROR);
                lowBarPaint.setShader(lowGradient);
                canvas.drawLine(left, startX, left,
                        stopX, lowBarPaint);
            }

            // 条图上面的文字信息
            if (entry.getValue() > -1 && showValues
                    && entry.getValue() != 0) {
                float tmp = ((BarChartEntry) data.getEntries().get(i))
                        .getValue();
                if (percentage) {
                    // Whole numbers are printed without a decimal part: 25.0 shows as 25%, while
                    // 25.5 shows as 25.5%. The text is centred 3 px above the bar top.
                    if (tmp % 1 == 0) {
                        canvas.drawText((int) tmp + "%",
                                left, stopX
                                        - 3,
                                valuePaint);
                    } else {
                        canvas.drawText(tmp + "%",
                                left, stopX
                                        - 3,
                                valuePaint);
                    }
                } else {
                    if (tmp % 1 == 0) {
                        canvas.drawText(
                                "" + (int) tmp,
                                left, stopX - 3,
                                valuePaint);
                    } else {
                        canvas.drawText("" + tmp,
                                left, stopX - 3,
                                valuePaint);
                    }
                }
            }

            // The category label is centred under the bar, with its baseline one text size plus 5
            // px below the axis.
            canvas.drawText(
                    entry.getLabel(),
                    left,
                    height
                            - xyAxis.bottom
                            + data.getTextSize() + 5,
                    valuePaint);
        }
        // 弹出框
        if (selectedIndex != -1 && popupVisible) {
            // The same x formula as in the bar loop, so the bubble centres on the selected bar and
            // scrolls with it.
            int selectedCX = (int) (xyAxis.left
                    + data.getBarSpacing() * selectedIndex
                    + data.getLeftOffset() + scrollX);
            // animHeight is the same for every bar, so the value left over from the loop gives the
            // selected bar's current top. When there are no entries, it keeps the full plot
            // height.
            float top = height
                    - xyAxis.bottom
                    - (((BarChartEntry) data.getEntries()
                    .get(
                            selectedIndex))
                    .getValue())
                    * animHeight
                    / xyAxis.maxValue;

            valuePaint.setTextAlign(Paint.Align.LEFT);
            Rect rect;

            // The bubble goes above the bar when there is room. For example, with text size 20,
            // two lines and top 300, the box runs from y 215 to 280, and the lines sit on
            // baselines 240 and 260. The box is 9 text sizes wide.
            if (top > popDownBitmap.getHeight()) {
                rect = new Rect(selectedCX
                        - (int) (data.getTextSize() * 4.5),
                        (int) top
                                - data.getTextSize()
                                * (popupLines.length + 3)
                                + 15, (int) (data.getTextSize() * 4.5)
                        + selectedCX,
                        (int) top - data.getTextSize());
                popDownPatch.draw(canvas, rect);

                for (i = 0; i < popupLines.length; i++) {
                    canvas.drawText(
                            popupLines[i],
                            selectedCX
                                    - data.getTextSize() * 4 + 5,
                            (int) top
                                    - data.getTextSize()
                                    * (popupLines.length + 1 - i),
                            valuePaint);
                }
            } else {
                // When there is not enough room above, the bubble hangs below the bar top. Its box
                // is n+2 text sizes tall, and line i sits on the baseline top + (2+i) text sizes.
                rect = new Rect(selectedCX
                        - (int) (data.getTextSize() * 4.5),
                        (int) top, (int) (data.getTextSize() * 4.5)
                        + selectedCX,
                        (int) top + data.getTextSize()
                                * (popupLines.length + 2));
                popUpPatch.draw(canvas, rect);

                for (i = 0; i < popupLines.length; i++) {
                    canvas.drawText(
                            popupLines[i],
                            selectedCX
                                    - data.getTextSize() * 4 + 5,
                            (int) top
                                    + data.getTextSize()
                                    * (2 + i),
                            valuePaint);
                }
            }
            valuePaint.setTextAlign(Paint.Align.CENTER);
        }

        canvas.restore(); // 恢复裁剪区域为整个画面大小
    }

    /**
     * 是否显示条图上面的文字信息
     *
     * @param showHistogramTop
     */
    public void setShowHistogramTop(boolean showHistogramTop) {
        this.showValues = showHistogramTop;
    }

    /**
     * 对外展示弹出框
     *
     * @param selectedIndex
     * @param popupLines
     */
    public void showPopup(int selectedIndex, String[] popupLines) {
        this.popupLines = popupLines;
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            popupVisible = true;
        } else {
            popupVisible = !popupVisible;
        }
        invalidate();
    }

    /**
     * Only hides the bubble; selectedIndex stays the same, so a later showPopup with that index
     * shows it again.
     */
    public void hidePopup() {
        popupVisible = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event keeps the rest of the gesture coming to this view after
        // DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                downScrollX = scrollX;
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && clickListener != null) {
                    // Taps left or right of the plot, or above its top, select nothing and leave
                    // the selection as it is.
                    if (event.getX() < xyAxis.left
                            || event.getX() > width
                            - xyAxis.right
                            || event.getY() < xyAxis.top) {
                        break;
                    }

                    // Turns the touch x into a fractional bar index. For example, x 120 with left
                    // 10, offset 60, scrollX 0 and spacing 20 gives 2.5, which Math.round makes 3.
                    float x = (event.getX()
                            - xyAxis.left
                            - data.getLeftOffset() - scrollX)
                            / data.getBarSpacing();
                    x = x < 0 ? 0 : x;
                    int i = Math.round(x);
                    if (i < data.getEntries().size()) {
                        // Any tap below the axis that maps to an existing index counts as a label
                        // click.
                        if (event.getY() > height
                                - xyAxis.bottom) {
                            clickListener
                                    .onLabelClick(i);
                        } else if (Math.abs(x - i) < (data.getBarWidth() + 0.0)
                                / data.getBarSpacing()) {
                            // Uses the full plot height, not the animated one, so a tap during the
                            // rise is tested against the final bar top.
                            float top = height
                                    - xyAxis.bottom
                                    - (((BarChartEntry) data.getEntries()
                                    .get(i))
                                    .getValue())
                                    * (height
                                    - xyAxis.bottom - xyAxis.top)
                                    / xyAxis.maxValue;
                            if (event.getY() > top) {
                                clickListener
                                        .onBarClick(i);
                                break;
                            }

                        }
                    }
                    // Reached after a label click, a miss, or a tap above a bar; it clears the
                    // selection so the popup is no longer drawn.
                    selectedIndex = -1;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (canScroll) {
                    scrollX += event.getX() - touchX;
                    // maxScrollX is 0, so the first bar can never be dragged to the right of its
                    // resting place.
                    if (scrollX > maxScrollX) {
                        scrollX = maxScrollX;
                    }

                    // A negative result is how far the content is wider than the view. For
                    // example, width 400 with 20 bars at spacing 20, offset 60 and right offset 20
                    // gives -80.
                    minScrollX = width - (data.getEntries().size())
                            * data.getBarSpacing() - data.getLeftOffset() - data.getRightOffset();
                    // When every bar fits, scrolling is pinned at 0 and turned off until
                    // startAnimation runs.
                    if (minScrollX > 0) {
                        minScrollX = 0;
                        canScroll = false;
                    }
                    if (scrollX < minScrollX) {
                        scrollX = minScrollX;
                    }
                    touchX = event.getX();
                    // Drag distance is measured against the scroll at DOWN, so small jitter of 5
                    // px or less still allows a tap.
                    if (Math.abs(downScrollX - scrollX) > 5) {
                        pressed = false;
                    }
                    invalidate();
                }
                break;
        }
        return true;
    }
}
