/*
 * Holds two department lists for a warning's scope, a full list and a selected subset, and both
 * getters return an empty list when unset so callers need no null check.
 */
package com.talnodex.userdefined.warings;

import java.util.ArrayList;

/**
 * 警告范围中已经选择的部门对象
 *
 */
public class WaringDepartments
{
    private ArrayList<Department> departments;

    private ArrayList<Department> selectedDepartments;

    public ArrayList<Department> getDepartments() {
        // The empty list is a new object on each call, so adding to it stores nothing in this
        // holder.
        return departments == null ? new ArrayList<Department>() : departments;
    }

    public void setDepartments(ArrayList<Department> departments) {
        this.departments = departments;
    }

    public ArrayList<Department> getSelectedDepartments() {
        return selectedDepartments == null ? new ArrayList<Department>() : selectedDepartments;
    }

    public void setSelectedDepartments(ArrayList<Department> selectedDepartments) {
        this.selectedDepartments = selectedDepartments;
    }
}
