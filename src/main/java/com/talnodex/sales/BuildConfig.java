package com.talnodex.sales;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
