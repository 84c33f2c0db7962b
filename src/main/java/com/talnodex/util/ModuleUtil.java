package com.talnodex.util;

import com.talnodex.dao.Modules;

import org.dom4j.Element;

import java.util.Iterator;
import java.util.List;

/**
 * Lookups in the loaded module configuration, through {@link ModuleParser}.
 */
public class ModuleUtil {

    /** The main module groups of the configuration; empty when none is loaded. */
    public static List<Modules> getModules() {
        return ModuleParser.getMainModules();
    }

    /** The element with this id in the group modulesId, or null. */
    public static Element getElement(String modulesId, String moduleId) {
        return ModuleParser.getModuleById(modulesId, moduleId);
    }

    /** The direct child with id subId of that module element, or null. */
    public static Element getElement(String modulesId, String moduleId, String subId) {
        Element module = getElement(modulesId, moduleId);
        if (module == null || subId == null) {
            return null;
        }
        Iterator<Element> iter = module.elementIterator();
        while (iter.hasNext()) {
            Element item = iter.next();
            if (subId.equals(item.attributeValue("id"))) {
                return item;
            }
        }
        return null;
    }
}
