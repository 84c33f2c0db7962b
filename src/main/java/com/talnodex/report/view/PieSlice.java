package com.talnodex.report.view;

import java.util.Locale;

/**
 * One slice of a PieView: a percentage (0-100) and a colour. The view lays slices out with
 * setRange and draws copies (made with the copy constructors) at the laid-out range of the slice
 * they copy: most screens set the data and refresh without starting the view's animation, so a
 * copy growing only under an animation would leave their pies empty.
 */
public class PieSlice {

    private static final float STEP_FRACTION = 1f / 30f;

    private final float value;
    private int color;
    private boolean highlighted;
    private float start;
    private float sweep;
    /** The slice an animated copy grows into; null for a data slice. */
    private final PieSlice target;
    private float shownValue;

    public PieSlice(float value, int color) {
        this(value, color, false);
    }

    public PieSlice(float value, int color, boolean highlighted) {
        this.value = value;
        this.color = color;
        this.highlighted = highlighted;
        this.sweep = value * 3.6f;
        this.target = null;
        this.shownValue = value;
    }

    /** A copy of target drawn over target's range (start and end give the angle it is made at). */
    public PieSlice(float start, float end, PieSlice target) {
        this(start, end, target, target.isHighlighted());
    }

    public PieSlice(float start, float end, PieSlice target, boolean highlighted) {
        this.value = target.getValue();
        this.color = target.getColor();
        this.highlighted = highlighted;
        this.start = start;
        this.sweep = end - start;
        this.target = target;
        this.shownValue = value;
        follow();
    }

    public float getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean hasColor() {
        return color != 0;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setSelected(boolean selected) {
        this.highlighted = selected;
    }

    public void setRange(float start, float end) {
        this.start = start;
        this.sweep = end - start;
    }

    public float getStart() {
        return start;
    }

    public float getSweep() {
        return sweep;
    }

    public float getEnd() {
        return start + sweep;
    }

    /** Start angle for hit tests, in 0..360 clockwise from 3 o'clock. */
    public float getHitStart() {
        return normalized(start);
    }

    public float getHitEnd() {
        return normalized(start) + sweep;
    }

    private static float normalized(float angle) {
        float a = angle % 360f;
        return a < 0 ? a + 360f : a;
    }

    /** The percentage text drawn beside the slice. */
    public String getLabel() {
        if (value == Math.round(value)) {
            return Math.round(value) + "%";
        }
        return String.format(Locale.US, "%.1f%%", value);
    }

    /** Grows an animated copy by amount (in value units) toward its slice. */
    public void advance(float amount) {
        if (target == null) {
            return;
        }
        shownValue = Math.min(value, shownValue + amount);
        follow();
    }

    /** Grows an animated copy by one frame's step. */
    public void step() {
        advance(value * STEP_FRACTION);
    }

    public boolean isDone() {
        return target == null || shownValue >= value;
    }

    public void finishAnimation() {
        if (target != null) {
            shownValue = value;
            follow();
        }
    }

    private void follow() {
        float fraction = value == 0 ? 1f : shownValue / value;
        start = target.getStart();
        sweep = target.getSweep() * fraction;
    }
}
