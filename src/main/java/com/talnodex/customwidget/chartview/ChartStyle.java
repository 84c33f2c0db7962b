/*
 * Keeps the look of the stacked bar chart together with its data: a list of StackedBarEntry bars
 * and four Paint objects whose colour, text size and stroke width are set through the setters.
 * Each setter updates both its int field and the matching Paint, so a view can draw straight with
 * the returned Paints. MyThreeView also reads the spacing and offsets from here to place its bars.
 */
package com.talnodex.customwidget.chartview;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that contains all the style-related information for the bar chart
 *
 */
public class ChartStyle {
    private int textColor, redColor, blueColor, grayColor;
    private int textSize;
    private int strokeWidth;
    private int barSpacing;
    private int leftOffset;
    private int rightOffset;
    /**
     * getBars returns this list itself, so adding to the returned list changes what the view draws
     * on its next redraw.
     */
    private List<StackedBarEntry> bars = new ArrayList<StackedBarEntry>();
    private Paint redPaint = new Paint();
    private Paint bluePaint = new Paint();
    private Paint grayPaint = new Paint();
    private Paint textPaint = new Paint();

    public ChartStyle() {
        // Centre alignment lets a label be drawn at a bar's x and sit centred under that bar.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
    }

    public int getRightOffset() {
        return rightOffset;
    }

    public void setRightOffset(int rightOffset) {
        this.rightOffset = rightOffset;
    }

    public List<StackedBarEntry> getBars() {
        return bars;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        // The bars are drawn as thick vertical lines, so this width is also the bar thickness for
        // all three segment paints.
        this.redPaint.setStrokeWidth(strokeWidth);
        this.bluePaint.setStrokeWidth(strokeWidth);
        this.grayPaint.setStrokeWidth(strokeWidth);
        this.strokeWidth = strokeWidth;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public int getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(int barSpacing) {
        this.barSpacing = barSpacing;
    }

    public Paint getRedPaint() {
        return redPaint;
    }

    public Paint getBluePaint() {
        return bluePaint;
    }

    public Paint getGrayPaint() {
        return grayPaint;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        this.textPaint.setColor(color);
    }

    public void setRedColor(int color) {
        this.redPaint.setColor(color);
        this.redColor = color;
    }

    public void setBlueColor(int color) {
        this.bluePaint.setColor(color);
        this.blueColor = color;
    }

    public void setGrayColor(int color) {
        this.grayPaint.setColor(color);
        this.grayColor = color;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int size) {
        this.textPaint.setTextSize(size);
        this.textSize = size;
    }
}
