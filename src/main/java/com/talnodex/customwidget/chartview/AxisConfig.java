/*
 * Holds the Y-axis setup that MyXYView draws from: the tick label values, the label colour and
 * size, the plot padding in pixels, and whether tick lines run across the whole plot. Setting the
 * labels also fixes maxValue, the value that maps to the top of the plot.
 */
package com.talnodex.customwidget.chartview;

import java.util.List;

public class AxisConfig {
    private List<Float> labels;
    private int labelColor;
    private int labelTextSize;
    private int axisColor;
    /**
     * 内边距
     */
    public int left;
    public int right;
    public int top;
    public int bottom;

    /**
     * Y轴最大值，即最后一个标签的值
     */
    public float maxValue;

    private boolean rightAligned;

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public int getLabelTextSize() {
        return labelTextSize;
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
    }

    public void setPadding(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
    }

    public List<Float> getLabels() {
        return labels;
    }

    /**
     * Takes the last element as maxValue, so the labels are expected in ascending order; for
     * example 0, 10, ..., 100 gives 100. An empty list throws IndexOutOfBoundsException.
     */
    public void setLabels(List<Float> labels) {
        this.labels = labels;
        maxValue = labels.get(labels.size() - 1);
    }

    public boolean getRightAligned() {
        return rightAligned;
    }

    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }
}
