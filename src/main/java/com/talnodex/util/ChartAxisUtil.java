package com.talnodex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart axis scales: count equal steps from min, the step rounded up (to a whole number, or
 * below 1 to 0.1, 0.2 or 0.5 times a power of ten) so that the top value reaches max.
 */
public class ChartAxisUtil {

    /** The count + 1 axis values min, min + step, ..., min + count * step. */
    public static List<Float> getAxisValues(double min, double max, int count) {
        List<Float> values = new ArrayList<Float>();
        if (count <= 0) {
            return values;
        }
        double step = niceStep((max - min) / count);
        for (int i = 0; i <= count; i++) {
            values.add((float) (min + i * step));
        }
        return values;
    }

    /** The same values as text, without ".0" for whole numbers. */
    public static List<String> buildScaleLabels(double min, double max, int count) {
        List<String> labels = new ArrayList<String>();
        for (Float v : getAxisValues(min, max, count)) {
            labels.add(v == Math.rint(v) ? String.valueOf(Math.round(v)) : String.valueOf(v));
        }
        return labels;
    }

    private static double niceStep(double raw) {
        if (raw <= 0) {
            return 1;
        }
        if (raw >= 1) {
            return Math.ceil(raw);
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }
}
