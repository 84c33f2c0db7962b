/*
 * Holds one node of a pop menu tree: name, optional code, an org flag, a child list and two check
 * flags that the setters change in place. It implements Serializable, so the child list is
 * serialized along with its node.
 */
package com.talnodex.widget.popMenu.entity;

import java.io.Serializable;
import java.util.ArrayList;

/** One entry of a pop menu: a name and code, whether it is an organisation, its children and its check state. */
public class MenuItem implements Serializable {

    private boolean org;
    private String name;
    private String code;
    private ArrayList<MenuItem> children;
    private boolean checked;
    /**
     * Both flags start false and are set independently; nothing here keeps checked and halfChecked
     * consistent with each other or with the children.
     */
    private boolean halfChecked;

    /**
     * Leaves the code null, so a plain list pick reports null as its second entry.
     */
    public MenuItem(boolean org, String name, ArrayList<MenuItem> children) {
        this(org, name, null, children);
    }

    public MenuItem(boolean org, String name, String code, ArrayList<MenuItem> children) {
        this.org = org;
        this.name = name;
        this.code = code;
        this.children = children;
    }

    public boolean isOrg() {
        return org;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public ArrayList<MenuItem> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<MenuItem> children) {
        this.children = children;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHalfChecked() {
        return halfChecked;
    }

    public void setHalfChecked(boolean halfChecked) {
        this.halfChecked = halfChecked;
    }

    @Override
    public String toString() {
        // List adapters that display MenuItem objects show this name.
        return name;
    }
}
