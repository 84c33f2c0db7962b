// Stand-in for the maker's location library (com.ixnofen.soslocation).
package com.ixnofen.soslocation;

import android.content.Context;

public class LocationServiceFactory {

    private LocationServiceFactory() {
    }

    /** The settings only choose the kind of location; every kind answers the same way here. */
    public static LocationService create(Context context, LocationCallback config) {
        return new LocationService(context);
    }
}
