// Stand-in for the Baidu map SDK (com.baidu.mapapi): the map here is a plain view that needs no
// engine or key. Initializing keeps the application context, which the search stand-ins
// (android.location.Geocoder) and BitmapDescriptorFactory.fromResource need.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context appContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Only BD09LL is used by this app: LatLng values of the map and searches are BD-09. */
    public static void setCoordType(CoordType type) {
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return appContext;
    }
}
