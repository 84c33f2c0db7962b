package com.talnodex.util;

import android.content.Context;

import com.talnodex.dao.Module;
import com.talnodex.dao.Modules;
import com.talnodex.dao.Submodule;
import com.talnodex.plugin.PluginInfo;
import com.talnodex.plugin.PluginManager;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What the screens ask of the module configuration (module groups, their modules and submodules,
 * and the form items of a module), read through ModuleParser.
 */
public class ModuleUtils {

    /** (Re)loads the configuration of the login mode. */
    public static void init(Context context) {
        ModuleParser.load(context);
    }

    public static void loadModules(Context context) {
        init(context);
    }

    /** The main module groups. */
    public static List<Modules> getModules() {
        return ModuleParser.getMainModules();
    }

    /** The modules of a group, with their submodules; null when there is no such group. */
    public static ArrayList<Module> getModules(String modulesId) {
        return ModuleParser.getModuleByModulesId(modulesId);
    }

    /** The modules of a group as id/type/text/title/hassubmod (and addId/workId); null when none. */
    public static ArrayList<HashMap<String, String>> getModulesByCode(String modulesId) {
        return ModuleParser.getModuleAAH(modulesId);
    }

    /** The group with this id (id/type/text/icon), or null. */
    public static HashMap<String, String> findModule(String modulesId) {
        for (HashMap<String, String> group : ModuleParser.getModules()) {
            if (modulesId != null && modulesId.equals(group.get("id"))) {
                return group;
            }
        }
        return null;
    }

    /** The module id (at any depth) of the group modulesId, or null. */
    public static Element findModule(String modulesId, String id) {
        return ModuleParser.getModuleById(modulesId, id);
    }

    public static Element find(String modulesId, String id) {
        return findModule(modulesId, id);
    }

    public static Element getModule(String modulesId, String id) {
        return findModule(modulesId, id);
    }

    /** The text of that module, null when the configuration has no such module. */
    public static String getModuleValue(String modulesId, String id) {
        Element module = findModule(modulesId, id);
        return module == null ? null : module.attributeValue("text", "");
    }

    /** The submodules of a module, as tabs (id/type/text/title); empty when it has none. */
    public static ArrayList<HashMap<String, String>> getSubModuleTabs(String modulesId, String moduleId) {
        if (findModule(modulesId, moduleId) == null) {
            return new ArrayList<HashMap<String, String>>();
        }
        return ModuleParser.getSubModule(modulesId, moduleId);
    }

    /* ---------------- the form items of a module (of a submodule: parentId, moduleId) */

    public static ArrayList<HashMap<String, String>> getNames(String modulesId, String moduleId) {
        return ModuleParser.getItemList(modulesId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getNames(String modulesId, String parentId, String moduleId) {
        if (findModule(modulesId, parentId) == null) {
            return new ArrayList<HashMap<String, String>>();
        }
        return ModuleParser.getItemList(modulesId, parentId, moduleId);
    }

    public static ArrayList<Element> getElements(String modulesId, String moduleId) {
        if (findModule(modulesId, moduleId) == null) {
            return new ArrayList<Element>();
        }
        return ModuleParser.getItemElemList(modulesId, moduleId);
    }

    public static ArrayList<Element> getElements(String modulesId, String parentId, String moduleId) {
        if (findModule(modulesId, parentId) == null) {
            return new ArrayList<Element>();
        }
        return ModuleParser.getItemElemList(modulesId, parentId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getColumns(String modulesId, String moduleId) {
        return getNames(modulesId, moduleId);
    }

    public static ArrayList<Element> getColumnDefinitions(String modulesId, String moduleId) {
        return getElements(modulesId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getChildColumns(String modulesId, String parentId, String moduleId) {
        return getNames(modulesId, parentId, moduleId);
    }

    public static ArrayList<Element> getChildColumnDefinitions(String modulesId, String parentId, String moduleId) {
        return getElements(modulesId, parentId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getControlInfos(String modulesId, String moduleId) {
        return getNames(modulesId, moduleId);
    }

    public static ArrayList<Element> getControlElements(String modulesId, String moduleId) {
        return getElements(modulesId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getControlList(String modulesId, String moduleId) {
        return getNames(modulesId, moduleId);
    }

    public static ArrayList<HashMap<String, String>> getChildControlList(String modulesId, String parentId,
                                                                         String moduleId) {
        return getNames(modulesId, parentId, moduleId);
    }

    /** The form items by id. */
    public static HashMap<String, HashMap<String, String>> getControlMap(String modulesId, String moduleId) {
        return byId(getNames(modulesId, moduleId));
    }

    public static HashMap<String, HashMap<String, String>> getChildControlMap(String modulesId, String parentId,
                                                                              String moduleId) {
        return byId(getNames(modulesId, parentId, moduleId));
    }

    private static HashMap<String, HashMap<String, String>> byId(List<HashMap<String, String>> items) {
        HashMap<String, HashMap<String, String>> map = new LinkedHashMap<String, HashMap<String, String>>();
        for (HashMap<String, String> item : items) {
            map.put(item.get("id"), item);
        }
        return map;
    }

    /* ---------------- the work that can be done on a customer */

    /** A work menu entry: its group (superId/superName), module (id/name) and submodule (lowerId/lowerName). */
    public static HashMap<String, String> createModuleItem(String superId, String superName, String id, String name,
                                                           String lowerId, String lowerName) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("superId", superId);
        item.put("superName", superName);
        item.put("id", id);
        item.put("name", name);
        item.put("lowerId", lowerId);
        item.put("lowerName", lowerName);
        return item;
    }

    /**
     * The work menu of a customer: the visit group (29) first, then the photo report group (54)
     * and every form module of the other groups (one entry per submodule where it has them).
     */
    public static List<HashMap<String, String>> getModuleList(Context context) {
        if (ModuleParser.getAllModulesIds().isEmpty()) {
            init(context);
        }
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> group : ModuleParser.getModules()) {
            String groupId = group.get("id");
            String groupText = group.get("text");
            if ("29".equals(groupId)) {
                items.add(0, createModuleItem(groupId, groupText, null, null, null, null));
                continue;
            }
            if ("54".equals(groupId)) {
                items.add(createModuleItem(groupId, groupText, null, null, null, null));
                continue;
            }
            ArrayList<Module> modules = ModuleParser.getModuleByModulesId(groupId);
            if (modules == null) {
                continue;
            }
            for (Module module : modules) {
                if (module.getSubModuleList() != null && !module.getSubModuleList().isEmpty()) {
                    for (Submodule sub : module.getSubModuleList()) {
                        items.add(createModuleItem(groupId, groupText, module.getId(), module.getText(),
                                sub.getId(), sub.getText()));
                    }
                } else if ("form".equals(module.getType())) {
                    items.add(createModuleItem(groupId, groupText, module.getId(), module.getText(), null, null));
                }
            }
        }
        return items;
    }

    /** The installed plugins as work menu entries (superId "plugin", id the plugin's id). */
    public static List<HashMap<String, String>> getPluginItems() {
        List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        List<PluginInfo> plugins = PluginManager.getInstance().plugins;
        synchronized (plugins) {
            for (PluginInfo plugin : plugins) {
                items.add(createModuleItem("plugin", plugin.getAppname(), String.valueOf(plugin.getAppid()), null, null, null));
            }
        }
        return items;
    }
}
