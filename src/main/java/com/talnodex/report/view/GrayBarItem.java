package com.talnodex.report.view;

/**
 * A horizontal reference line across a bar chart (an average, a company or industry rate): its
 * height as a fraction of the chart (0-1), its colour, and an optional label. The value is the
 * number shown for it.
 */
public class GrayBarItem {

    private final float height;
    private final int color;
    private final String label;
    private final boolean visible;

    public GrayBarItem(float height, int color) {
        this(height, color, null, true);
    }

    public GrayBarItem(float height, int color, String label) {
        this(height, color, label, true);
    }

    public GrayBarItem(float height, int color, boolean visible) {
        this(height, color, null, visible);
    }

    private GrayBarItem(float height, int color, String label, boolean visible) {
        this.height = height;
        this.color = color;
        this.label = label;
        this.visible = visible;
    }

    public float getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The label when it is a number, else the height as a percentage. */
    public String getValue() {
        return label != null ? label : String.valueOf(Math.round(height * 100));
    }
}
