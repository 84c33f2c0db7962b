package com.talnodex.util;

import android.content.Context;

import com.talnodex.dao.Modules;

import java.util.ArrayList;

/**
 * The main module groups of the configuration, loaded once by init (data stays null until then).
 */
public class ModuleConfig {

    public static ArrayList<Modules> data;

    public static void init(Context context) {
        ModuleParser.load(context);
        data = ModuleParser.getMainModules();
    }

    /** A copy of the groups, which the caller may filter. */
    public static ArrayList<Modules> getModules() {
        if (data == null) {
            init(null);
        }
        return new ArrayList<Modules>(data);
    }
}
