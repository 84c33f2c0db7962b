package com.talnodex.userdefined.warings;

import java.util.ArrayList;

/**
 * The organization tree loaded by OrganizationDataThread: every node, and the nodes shown at first.
 */
public class DepartmentInfo extends WaringDepartments {

	public void setDepartments_all(ArrayList<Department> departments) {
		setDepartments(departments);
	}

	public void setDepartments_sort(ArrayList<Department> departments) {
		setSelectedDepartments(departments);
	}
}
