package com.talnodex.sales;

/** Attribute sets of the radio image buttons, read by index (res/values/attrs.xml). */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class RadioButtonStyleable {

        /** 0: the icon, 1: the hint text. */
        public static final int[] RadioButtonView = R.styleable.RadioButtonView;

        private RadioButtonStyleable() {
        }
    }
}
