package com.talnodex.util;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** Builds the organisation tree for the pop menus from the flat organisation list (linked by parentCode). */
public class OrgMenuUtil {

    public static Organization findByCode(String code, List<Organization> organizations) {
        if (code == null || organizations == null) {
            return null;
        }
        for (Organization o : organizations) {
            if (code.equals(o.getCode())) {
                return o;
            }
        }
        return null;
    }

    /** The menu item for org with all its descendants; null for a null org. Departments come before employees. */
    public static MenuItem buildMenuItem(Organization org, boolean isOrg, List<Organization> organizations) {
        if (org == null) {
            return null;
        }
        ArrayList<MenuItem> children = new ArrayList<MenuItem>();
        ArrayList<MenuItem> employees = new ArrayList<MenuItem>();
        if (isOrg && organizations != null) {
            for (Organization o : organizations) {
                if (org.getCode() != null && org.getCode().equals(o.getParentCode()) && !org.getCode().equals(o.getCode())) {
                    boolean childIsOrg = !"1".equals(o.getIsEmployee());
                    MenuItem child = buildMenuItem(o, childIsOrg, organizations);
                    if (childIsOrg) {
                        children.add(child);
                    } else {
                        employees.add(child);
                    }
                }
            }
        }
        children.addAll(employees);
        return new MenuItem(isOrg, org.getName(), org.getCode(), children);
    }
}
