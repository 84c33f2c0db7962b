package com.talnodex.report.module.work;

/**
 * One bar of a ranking (ReportListAdapter): its label, the value text shown beside it and the
 * bar length as a share of the longest bar (1.0). An average share, when set, is drawn as a
 * second, thinner bar.
 */
public class RankBarItem {

    private String name;
    private String value;
    private float ratio;
    private float average = -1f;
    private boolean highlighted;
    private int extraValue;
    private int color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.name = label;
    }

    /** The value text shown beside the bar. */
    public String getValueText() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The bar length, a share of getMaxValue(). */
    public float getValue() {
        return ratio;
    }

    public float getMaxValue() {
        return 1f;
    }

    public float getPercent() {
        return ratio;
    }

    public void setPercent(float percent) {
        this.ratio = percent;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public boolean hasSecondValue() {
        return average >= 0f;
    }

    public float getSecondValue() {
        return average;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setHighlight(boolean highlight) {
        this.highlighted = highlight;
    }

    public void setSelected(boolean selected) {
        this.highlighted = selected;
    }

    public void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }

    public void setBarValue(int barValue) {
        this.extraValue = barValue;
    }

    /** 0 keeps the chart's default colour. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
