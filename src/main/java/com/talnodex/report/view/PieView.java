/*
 * Draws an animated pie or ring chart of PieSlice objects, with optional percentage labels, white
 * separator lines, a transparent center hole and touch selection. Data enters through setMainDate
 * or setDate, which sort the caller's slices and assign their angles in layoutSlices, then rebuild
 * the internal slices list from them. Growth is driven either by AnimationHelper callbacks
 * (setMainDate, then startAnimation) or by the self-reposting invalidateRunnable (setDate).
 * onMeasure fixes the center, radius and arc bounds that onDraw, drawLabel, drawSliceLine and
 * hitTest all share, so drawing and hit testing depend on a measure pass having run first.
 */
package com.talnodex.report.view;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talnodex.report.view.animation.AnimationCallback;
import com.talnodex.report.view.animation.AnimationHelper;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description: 饼状图扇形
 */
public class PieView extends View implements AnimationCallback {

    /**
     * Hole radius as a fraction of radius; hitTest also uses it to ignore touches inside the hole.
     */
    private float innerRatio = 0.55f;

    /**
     * Fallback palette of six colors, indexed by slice position modulo 6.
     */
    private final int[] colors = {Color.parseColor("#7179CB"), Color.parseColor("#4DCFFF"), Color.parseColor("#F7C100"), Color.parseColor("#FC6A4C"), Color.parseColor("#FFB65F"), Color.parseColor("#78C750")};
    private Paint fillPaint;
    /**
     * Fully transparent paint in SRC mode, so drawing with it replaces pixels with transparency
     * instead of blending; this is how the center hole is cut out of the buffer.
     */
    private Paint clearPaint;
    private Paint linePaint;
    private PointF center;
    private OnPieClickListener clickListener;
    private ArrayList<PieSlice> slices;
    private RectF pieBounds;
    private RectF highlightBounds;
    private float radius;
    /**
     * Largest slice value in the current data; onAnimationStart uses it to derive speed.
     */
    private float maxValue;
    private int padding;
    private int labelMargin;
    private Paint textPaint;
    /**
     * Offscreen bitmap, sized in onSizeChanged. Slices are drawn into it and the hole is cleared
     * there, so the composited result shows whatever lies behind the view.
     */
    private Bitmap buffer;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Steps every slice once per run and reposts itself after 10 ms while any slice is not done;
     * it still invalidates on the last run so the final state is drawn.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasChanges = false;
            for (PieSlice slice : slices) {
                slice.step();
                if (!slice.isDone()) hasChanges = true;
            }
            if (hasChanges) {
                postDelayed(this, 10);
            }
            invalidate();
        }
    };


    private int labelTextSize;
    private Rect textBounds;
    private Canvas bufferCanvas = new Canvas();

    private PointF touchPoint = new PointF();

    /**
     * Slice hit by the latest touch, or null; hitTest clears it before each new test.
     */
    private PieSlice selected = null;

    /**
     * Value units per millisecond, set when an AnimationHelper animation starts.
     */
    private float speed = 0f;
    /**
     * Stops startAnimation from restarting the animation until setMainDate resets it.
     */
    private boolean animationStarted = false;
    private AnimationHelper animationHelper;
    private int touchSlop;
    private boolean showLabels;
    private boolean showLines;
    private boolean showCenterHole;
    private boolean touchEnabled;


    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the PieChart styleable attributes, then builds the paints. showLabels and
     * labelTextSize must be read before init, because init sizes textPaint from them.
     */
    public PieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PieChart, defStyle, 0);
        int N = arr.getIndexCount();
        // getIndexCount covers only attributes actually set, so unset ones keep the field defaults
        // (false or 0) rather than the fallback values passed to the getters.
        for (int i = 0; i < N; i++) {
            int attr = arr.getIndex(i);
            switch (attr) {
                case 3:
                    showLabels = arr.getBoolean(attr, false);
                    break;
                case 2:
                    showCenterHole = arr.getBoolean(attr, false);
                    break;
                case 1:
                    touchEnabled = arr.getBoolean(attr, false);
                    break;
                case 4:
                    showLines = arr.getBoolean(attr, false);
                    break;
                case 7:
                    padding = arr.getDimensionPixelOffset(attr, 5);
                    break;
                case 5:
                    labelMargin = arr.getDimensionPixelOffset(attr, 5);
                    break;
                case 6:
                    labelTextSize = arr.getDimensionPixelOffset(attr, 10);
                    break;
                default:
                    break;

            }
        }
        arr.recycle();
        animationHelper = new AnimationHelper(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    private void init() {
        slices = new ArrayList<PieSlice>();
        center = new PointF();
        pieBounds = new RectF();
        highlightBounds = new RectF();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        // Copies fillPaint so the anti-alias and FILL settings carry over.
        clearPaint = new Paint(fillPaint);
        clearPaint.setColor(0x00000000);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        linePaint = new Paint(fillPaint);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2);

        if (showLabels) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(labelTextSize);
            textPaint.setStrokeWidth(5);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textBounds = new Rect();
            // The bounds of the sample text "99%" act as the label size estimate for the radius in
            // onMeasure and for label offsets in drawLabel; textBounds and textPaint exist only
            // when labels are enabled.
            textPaint.getTextBounds("99%", 0, "99%".length(), textBounds);
        }
    }

    /**
     * 设置饼的点击监听
     *
     * @param listener
     */
    public void setOnPieClickListener(OnPieClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Null or empty input leaves the current chart untouched. Both the caller's list and its
     * slices are changed: the list is re-sorted, and each slice gets angles and, if it has none, a
     * color.
     */
    public void setMainDate(List<PieSlice> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        // Cleared so that a following startAnimation runs again for the new data.
        animationStarted = false;
        layoutSlices(list);
        slices.clear();
        resetSelection();
        if (list != null && !list.isEmpty()) {
            int i=0;
            for (PieSlice slice : list) {
                // The index counts positions after sorting, so palette colors follow descending
                // sweep order.
                if (!slice.hasColor()) {
                    slice.setColor(colors[i % 6]);
                }
                slices.add(new PieSlice(slice.getStart(),
                        slice.getStart(), slice, slice.isHighlighted()));
                i++;
            }
        } else {
            slices.clear();
        }
        // ValueComparator sorts ascending, so max yields the slice with the largest value.
        maxValue = Collections.max(slices, new ValueComparator()).getValue();
        refresh();
    }

    /**
     * 显示空状态
     */
    public void showEmptyState(){
        // A single grey slice stands in for data, and startAnimation is sure to run because
        // setMainDate has just cleared animationStarted.
        PieSlice slice = new PieSlice(100,Color.parseColor("#999999"),false);
        ArrayList<PieSlice> list = new ArrayList<PieSlice>();
        list.add(slice);
        setMainDate(list);
        startAnimation();
    }

    /**
     * 设置饼状图的数据
     *
     * @param list
     */
    public void setDate(ArrayList<PieSlice> list) {
        //1.整理数据
        layoutSlices(list);
        // Unlike setMainDate, this path sets no fallback colors, does not update maxValue, and
        // animates through invalidateRunnable instead of AnimationHelper.
        slices.clear();
        resetSelection();
        if (list != null && !list.isEmpty()) {
            for (PieSlice slice : list) {
                slices.add(new PieSlice(slice.getStart(),
                        slice.getStart(), slice));
            }
        } else {
            slices.clear();
        }
        // Removing pending callbacks first keeps just one stepping loop running when data is set
        // repeatedly.
        removeCallbacks(invalidateRunnable);
        post(invalidateRunnable);
    }

    /**
     * 按扇形大小降序排列，并分配各扇形的角度范围
     *
     * @param list
     */
    private void layoutSlices(List<PieSlice> list) {
        // Sorts by sweep, largest first. Collections.sort is stable, so equal sweeps keep their
        // input order.
        Collections.sort(list, new SweepComparator());
        float start = -90f;
        float end = 270f;
        for (int i = 0, size = list.size(); i < size; i++) {
            PieSlice slice = list.get(i);
            // The largest slice starts at -90 (12 o'clock in Android's clockwise arc angles) and
            // runs clockwise. Every later slice is packed backward from 270, the same point.
            // Example with sweeps 180, 90, 90: ranges -90..90, 180..270, then 90..180.
            if (i == 0) {
                slice.setRange(start, start + slice.getSweep());
                start += slice.getSweep();
            } else {
                slice.setRange(end - slice.getSweep(), end);
                end -= slice.getSweep();
            }
        }
    }

    /**
     * Notifies the listener with null even when nothing was selected; postInvalidate makes this
     * callable from any thread.
     */
    public void resetSelection() {
        selected = null;
        if (clickListener != null) {
            clickListener.onSliceClick(selected);
        }
        postInvalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // Forces a square equal to the smaller side. A zero height makes the square follow the
        // width instead.
        if (measuredHeight != 0 && measuredWidth > measuredHeight) {
            measuredWidth = measuredHeight;
        } else {
            measuredHeight = measuredWidth;
        }
        if (showLabels) {
            // Example without labels, width 400 and padding 5: 200 - 5 - 10 = 185. Labels also
            // subtract the sample text width and labelMargin so the text fits outside the pie.
            radius = measuredWidth * 1.0f / 2f - padding * 1.0f - textBounds.width() * 1.0f - labelMargin * 1.0f - 10;
        } else {
            radius = measuredWidth * 1.0f / 2f - padding * 1.0f - 10;
        }
        // Both coordinates use the width, which equals the height after squaring.
        center.set(measuredWidth * 1.0f / 2f, measuredWidth * 1.0f / 2f);
        pieBounds.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        // Highlighted slices are drawn on these bounds, 10 px larger on every side, so they stick
        // out of the pie.
        highlightBounds.set(pieBounds.left - 10, pieBounds.top - 10, pieBounds.right + 10, pieBounds.bottom + 10);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sized from the measured size rather than w and h; onMeasure makes both square.
        buffer = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas.setBitmap(buffer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (slices.isEmpty()) {
            return;
        }
        Canvas c;
        // Starting above 10 ensures the first label is drawn. After that, a slice's label is
        // skipped when the previous slice's value is 10 or less.
        float prev = 11f;
        if (buffer != null) {
            c = bufferCanvas;
            // The buffer is reused, so it is wiped to transparent at the start of each frame.
            c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        } else {
            c = canvas;
        }
        // draw pie slices
        int counter = 0;
        for (PieSlice slice : slices) {
            boolean isHighlighted = slice.isHighlighted();
            RectF bounds = isHighlighted ? highlightBounds : pieBounds;
            if (slice.hasColor()) {
                fillPaint.setColor(slice.getColor());
            } else {
                fillPaint.setColor(colors[counter % 6]);
            }
            c.drawArc(bounds, slice.getStart(), slice.getSweep(), true, fillPaint);

            float value = slice.getValue();
            if (showLabels && prev > 10) {
                drawLabel(c, slice);
            }
            if (showLines) {
                drawSliceLine(c, slice.getStart(), isHighlighted);
                drawSliceLine(c, slice.getEnd(), isHighlighted);
            }
            prev = value;
            counter++;
        }

        // Drawn after the slices and lines so the hole also erases the inner part of the separator
        // lines.
        if (showCenterHole) {
            // draw inner hole
            float innerRadius = radius * innerRatio;
            c.drawCircle(center.x, center.y, innerRadius, clearPaint);
        }

        if (buffer != null) {
            canvas.drawBitmap(buffer, 0, 0, null);
        }
    }

    /**
     * Labels are drawn at radius + labelMargin along the slice's middle angle, then nudged by half
     * or a whole text box depending on the quadrant so the text sits outside the ring.
     */
    private void drawLabel(Canvas canvas, PieSlice slice) {
        //labelMargin 从标签到饼的距离
        // 角度
        float mid = (slice.getStart() + slice.getEnd()) / 2f;
        // 符号
        int s = (mid % 360 + 360) % 360 > 180 ? -1 : +1;
        // X,Y坐标
        double x = Math.cos(Math.toRadians(-mid)) * (radius + labelMargin);
        // The sign s flips the absolute sine to negative for normalized angles above 180, which
        // gives sin(mid) again. Together with the cosine this places the point at the same
        // clockwise, y-down angle drawArc uses. Example: mid 90 gives x 0 and y positive, directly
        // below the center.
        double y = s * Math.abs(Math.sin(Math.toRadians(-mid))) * (radius + labelMargin);

        textPaint.setTextAlign(Paint.Align.CENTER);
        // The ranges compare the raw mid, which can be negative for a first slice starting at -90
        // (sweep 60 gives mid -60). Such values fall into the "mid < 10" branch.
        if (mid >= 10 && mid <= 80) {
            x += textBounds.width() / 2;
            y += textBounds.height();
        } else if (mid >= 100 && mid <= 170) {
            x -= textBounds.width() / 2;
            y += textBounds.height();
        } else if (mid >= 190 && mid <= 260) {
            x -= textBounds.width() / 2;

        } else if (mid >= 280 && mid <= 350) {
            x += textBounds.width() / 2;
        } else if (mid < 10 || mid > 350) {
            x += textBounds.width() / 2;
            y += textBounds.height() / 2;
        } else if (mid > 80 && mid < 100) {
            y += textBounds.height();
        } else if (mid > 170 && mid < 190) {
            x -= textBounds.width() / 2;
            y += textBounds.height() / 2;
        } else if (mid > 260 && mid < 280) {

        } else {
            x = 0;
            y = 0;
        }
        float tx = (float) (x + center.x);
        float ty = (float) (y + center.y);
        // Overrides the initial white so each label takes its slice's color.
        textPaint.setColor(slice.getColor());
        canvas.drawText(slice.getLabel(), tx, ty, textPaint);
    }

    private void drawSliceLine(Canvas canvas, float angle, boolean extended) {
        // Highlighted edges reach half the view height, out to the view edge, instead of stopping
        // at the pie rim.
        int length = (int) (extended ? measuredHeight / 2 : radius);
        int s = (angle % 360 + 360) % 360 > 180 ? -1 : +1;
        // measuredHeight / 2 is integer division and serves as the center, which matches center
        // because the view is square.
        float tx = (float) (measuredHeight / 2 + Math.cos(Math.toRadians(-angle)) * length);
        float ty = (float) (measuredHeight / 2 + s * Math.abs(Math.sin(Math.toRadians(-angle))) * length);
        canvas.drawLine(center.x, center.y, tx, ty, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (!touchEnabled) {
            ret = super.onTouchEvent(event);
        } else {
            // Only DOWN and MOVE are handled. Returning true for DOWN keeps the rest of the
            // gesture coming here, and the listener is called each time, with null when nothing is
            // hit.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                hitTest(event.getX(), event.getY());
                ret = true;
                if (this.clickListener != null) {
                    clickListener.onSliceClick(selected);
                }
                refresh();
            }
        }
        return ret;
    }

    public PieSlice hitTest(float x, float y) {
        PieSlice result = null;
        if (this.selected != null) {
            selected.setSelected(false);
            selected = null;
        }
        // translate to pie center
        touchPoint.set(x - center.x, y - center.y);
        boolean test = false;
        //test outside radius
        if (touchPoint.length() > radius + touchSlop) {
            test = true;
        }
        if (showCenterHole && touchPoint.length() < radius * innerRatio) {
            test = true;
        }
        if (test) {
            return result;
        }

        // find point angle (clockwise, 0 = 3 o'clock)
        float angle = angleDegrees(touchPoint.x, touchPoint.y);
        // iterate slices
        for (PieSlice slice : slices) {
            // The first match wins, and the half-open range assigns a boundary angle to the slice
            // that starts there.
            if (angle >= slice.getHitStart() && angle < slice.getHitEnd()) {
                result = slice;
                slice.setSelected(true);
                selected = slice;
                break;
            }
        }
        return result;
    }


    /**
     * Returns the clockwise angle in [0, 360) from 3 o'clock in y-down screen space, matching
     * drawArc. atan2 yields (-180, 180], so negative results for y < 0 get 360 added: (-1, -1)
     * gives -135, then 225. The origin falls through to atan2(0, 0) and returns 0.
     */
    private float angleDegrees(float x, float y) {
        float ret = 0;
        if (x > 0 && y == 0) {
            ret = 0;
        } else if (x < 0 && y == 0) {
            ret = 180;
        } else if (x == 0 && y > 0) {
            ret = 90;
        } else if (x == 0 && y < 0) {
            ret = 270;
        } else {
            ret = (float) Math.toDegrees(Math.atan2(y, x));
            if (y < 0) {
                ret = 360 + ret;
            }
        }
        return ret;
    }

    public void refresh() {
        // invalidate may only be called on the UI thread, so other threads use postInvalidate.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Chosen so that speed times the duration equals maxValue. Example: maxValue 50 over 1000
        // ms gives 0.05 per ms.
        speed = maxValue / animation.getDuration();
    }

    @Override
    public void onAnimationUpdate(float progress, float max, long elapsedTime) {
        for (PieSlice slice : slices) {
            slice.advance(speed * elapsedTime);
        }
        refresh();
    }

    @Override
    public void onAnimationEnd() {
        // Puts every slice in its final state, whatever frames were skipped, before the last
        // redraw.
        for (PieSlice slice : slices) {
            slice.finishAnimation();
        }
        refresh();
    }


    public void startAnimation() {
        if (!animationStarted) {
            animationHelper.start(1000);
            animationStarted = true;
        }
    }

    /**
     * Receives the hit slice, or null when a touch misses or the selection is reset.
     */
    public interface OnPieClickListener {
        void onSliceClick(PieSlice slice);
    }

    /**
     * Orders by sweep in descending order, so layoutSlices places the largest slice first.
     */
    private class SweepComparator implements Comparator<PieSlice> {
        @Override
        public int compare(PieSlice lhs, PieSlice rhs) {
            if (lhs.getSweep() > rhs.getSweep()) {
                return -1;
            } else if (lhs.getSweep() < rhs.getSweep()) {
                return 1;
            }
            return 0;
        }
    }

    public class ValueComparator implements Comparator<PieSlice> {
        @Override
        public int compare(PieSlice lhs, PieSlice rhs) {
            return Float.valueOf(lhs.getValue()).compareTo(rhs.getValue());
        }
    }

}
