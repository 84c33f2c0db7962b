/*
 * Picks the Baidu or Gaode provider from an app-type string.
 */
package com.talnodex.location;

import android.content.Context;

public class LocationProviderFactory {
    /**
     * Any other app type returns null, and a null appType throws NullPointerException at the
     * string switch.
     */
    public static LocationProvider createProvider(Context context, String appType) {
        LocationProvider locationProvider = null;
        switch (appType) {
            case "com.talnodex.sales.baidu":
                locationProvider = new BaiduLocationProvider(context);
                break;
            case "com.talnodex.sales.gaode":
                locationProvider = new GaodeLocationProvider(context);
                break;
            default:
                break;
        }
        return locationProvider;
    }
}
