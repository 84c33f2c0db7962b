package com.talnodex.report.view;

/** Turns a bar's value into the text shown on it. */
public interface ChartAnnotation {
    String formatValue(float value);
}
