package com.talnodex.sales;

/** Attribute sets of the chart views, read by index (res/values/attrs.xml). */
public final class AttrIds {

    private AttrIds() {
    }

    public static final class Styleable {

        public static final int[] MyHistogramView = R.styleable.MyHistogramView;

        private Styleable() {
        }
    }
}
