/*
 * Holds the vertical chart title that MyXYView.drawTitle draws one character per row: its text,
 * colour, text size in pixels and the x of that column, plus the stroke width that is applied to
 * the text paint.
 */
package com.talnodex.customwidget.chartview;

public class ChartTitle {
    private int textColor;
    private int textSize;
    private String text;
    private int textX;

    private float strokeWidth;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextX() {
        return textX;
    }

    public void setTextX(int textX) {
        this.textX = textX;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

}
