package com.talnodex.config;

import android.content.Context;

import com.talnodex.util.ModuleParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Names of the configured modules, as the operator records and titles show them.
 */
public class ModuleUtils {

    /**
     * The "text" of the module or item with this id in the module configuration, or "" when the
     * id is unknown. Loads the configuration first when nothing is loaded yet.
     */
    public static String getModuleName(Context context, String moduleId) {
        if (moduleId == null) {
            return "";
        }
        ArrayList<HashMap<String, String>> all = ModuleParser.getAllModule();
        if (all.isEmpty()) {
            ModuleParser.load(context);
            all = ModuleParser.getAllModule();
        }
        for (HashMap<String, String> module : all) {
            if (moduleId.equals(module.get("id"))) {
                String text = module.get("text");
                return text == null ? "" : text;
            }
        }
        return "";
    }
}
