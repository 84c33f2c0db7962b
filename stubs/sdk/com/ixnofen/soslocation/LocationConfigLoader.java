// Stand-in for the maker's location library (com.ixnofen.soslocation): loads the location
// settings of one kind from the library's preferences file.
package com.ixnofen.soslocation;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationConfigLoader {

    static final String PREFS = "soslocation_config";

    private LocationConfigLoader() {
    }

    /**
     * Reads the settings of the given kind (keys "type.workDays", "type.workTime",
     * "type.startTime", "type.endTime", "type.interval"). Settings not stored take the library's
     * defaults: Monday to Friday, 08:30:00-17:30:00, collection from 08:00:00 to 18:00:00, one fix
     * every 5 minutes.
     */
    public static LocationCallback load(Context context, int type) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String p = type + ".";
        return new LocationCallback(
                sp.getInt(p + "workDays", 0x3e),
                sp.getString(p + "workTime", "08:30:00-17:30:00"),
                sp.getString(p + "startTime", "08:00:00"),
                sp.getString(p + "endTime", "18:00:00"),
                sp.getLong(p + "interval", 5 * 60 * 1000L));
    }
}
