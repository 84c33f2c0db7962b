package com.talnodex.util;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.user.UserInfo;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks things up in the organisation list (departments and employees, each with the code of its
 * parent; isEmployee "0" marks a department) and builds the department menu of the report
 * screens from it.
 */
public class MenuBuilder {

	private static boolean isDepartment(Organization org) {
		return "0".equals(org.getIsEmployee());
	}

	private static boolean same(String a, String b) {
		return a != null && a.equals(b);
	}

	public static Organization findByCode(String code, List<Organization> orgs) {
		if (code == null || orgs == null) {
			return null;
		}
		for (Organization org : orgs) {
			if (code.equals(org.getCode())) {
				return org;
			}
		}
		return null;
	}

	public static Organization findOrganization(String code, List<Organization> orgs) {
		return findByCode(code, orgs);
	}

	/** The department of code's organisation (itself when it is one). */
	public static Organization findDepartment(String code, List<Organization> orgs) {
		return findByCode(findDeptCode(code, orgs), orgs);
	}

	/** The direct children of parentCode. */
	public static ArrayList<Organization> getChildren(String parentCode, List<Organization> orgs) {
		ArrayList<Organization> children = new ArrayList<Organization>();
		if (orgs != null && parentCode != null) {
			for (Organization org : orgs) {
				if (parentCode.equals(org.getParentCode()) && !parentCode.equals(org.getCode())) {
					children.add(org);
				}
			}
		}
		return children;
	}

	/** code's organisation and everything below it, added to result (a new list when null). */
	public static ArrayList<Organization> getSubOrganizations(String code, ArrayList<Organization> result,
			List<Organization> orgs) {
		if (result == null) {
			result = new ArrayList<Organization>();
		}
		Organization self = findByCode(code, orgs);
		if (self != null && !result.contains(self)) {
			result.add(self);
		}
		for (Organization child : getChildren(code, orgs)) {
			if (!result.contains(child)) {
				getSubOrganizations(child.getCode(), result, orgs);
			}
		}
		return result;
	}

	public static ArrayList<Organization> buildOrganizationList(String code, ArrayList<Organization> result,
			List<Organization> orgs) {
		return getSubOrganizations(code, result, orgs);
	}

	/** The code of the employee whose code, device id or account is key; "" when none is. */
	public static String findEmployeeCode(String key, List<Organization> orgs) {
		if (key != null && orgs != null) {
			// the user's own row carries the device the user logged in with
			String device = key.equals(UserSession.getAccount()) ? UserSession.getDeviceId() : null;
			for (Organization org : orgs) {
				if (!isDepartment(org) && (same(key, org.getCode()) || same(key, org.getDeviceId()) || same(device, org.getDeviceId()))) {
					return org.getCode();
				}
			}
		}
		return "";
	}

	public static String findEmployeeCode(UserInfo user, List<Organization> orgs) {
		if (user == null) {
			return "";
		}
		String code = findEmployeeCode(user.getEmpCode(), orgs);
		return code.length() > 0 ? code : findEmployeeCode(user.getAccount(), orgs);
	}

	/** The department of an employee (its parent); the code itself when it has none. */
	public static String findDeptCode(String empCode, List<Organization> orgs) {
		Organization org = findByCode(empCode, orgs);
		if (org == null || isDepartment(org) || org.getParentCode() == null) {
			return empCode;
		}
		return org.getParentCode();
	}

	/** The code of the organisation above code; null when there is none. */
	public static String findSuperiorCode(String code, List<Organization> orgs) {
		Organization org = findByCode(code, orgs);
		return org == null ? null : org.getParentCode();
	}

	/**
	 * The organisation tree as a menu, from the organisations whose parent is not in the list;
	 * employees are only in it with withEmployees. Null for an empty list.
	 */
	public static MenuItem buildDepartmentMenu(boolean withEmployees, List<Organization> orgs) {
		if (orgs == null || orgs.isEmpty()) {
			return null;
		}
		ArrayList<MenuItem> roots = new ArrayList<MenuItem>();
		for (Organization org : orgs) {
			if (findByCode(org.getParentCode(), orgs) == null && (withEmployees || isDepartment(org))) {
				roots.add(buildItem(org, withEmployees, orgs, 0));
			}
		}
		if (roots.size() == 1) {
			return roots.get(0);
		}
		return new MenuItem(true, "全部", "", roots);
	}

	private static MenuItem buildItem(Organization org, boolean withEmployees, List<Organization> orgs, int depth) {
		ArrayList<MenuItem> children = new ArrayList<MenuItem>();
		if (depth < 32) {
			for (Organization child : getChildren(org.getCode(), orgs)) {
				if (withEmployees || isDepartment(child)) {
					children.add(buildItem(child, withEmployees, orgs, depth + 1));
				}
			}
		}
		return new MenuItem(isDepartment(org), org.getName(), org.getCode(), children);
	}

	public static MenuItem buildDepartmentMenuItem(boolean withEmployees, List<Organization> orgs) {
		return buildDepartmentMenu(withEmployees, orgs);
	}

	public static MenuItem buildDepartmentItem(boolean withEmployees, List<Organization> orgs) {
		return buildDepartmentMenu(withEmployees, orgs);
	}

	public static MenuItem buildMenu(boolean withEmployees, List<Organization> orgs) {
		return buildDepartmentMenu(withEmployees, orgs);
	}
}
