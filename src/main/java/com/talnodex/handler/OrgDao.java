package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.OrgModle;
import com.talnodex.dao.Organization;
import com.talnodex.util.UserSession;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The enterprise's organisation (v30_md_organization): departments and the employees under them.
 * A row's parentCode names the department it belongs to; employees have isEmployee '1'.
 */
public class OrgDao {

	private static final String TABLE = "v30_md_organization";

	private final DbOperator db;

	public OrgDao(Context context) {
		db = DbOperator.getInstance(context);
	}

	private static class Node {
		String code;
		String parentCode;
		String name;
		String namePy;
		boolean employee;
	}

	private Map<String, Node> loadNodes(String selection, String[] args) {
		Map<String, Node> nodes = new LinkedHashMap<String, Node>();
		Cursor cursor = db.query(TABLE, null, selection, args, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Node node = new Node();
				node.code = cursor.getString(cursor.getColumnIndex("code"));
				node.parentCode = cursor.getString(cursor.getColumnIndex("parentCode"));
				node.name = cursor.getString(cursor.getColumnIndex("name"));
				node.namePy = cursor.getString(cursor.getColumnIndex("name_py"));
				node.employee = "1".equals(cursor.getString(cursor.getColumnIndex("isEmployee")));
				if (node.code != null) {
					nodes.put(node.code, node);
				}
			}
			cursor.close();
		}
		return nodes;
	}

	private Map<String, List<Node>> childrenOf(Map<String, Node> nodes) {
		Map<String, List<Node>> children = new HashMap<String, List<Node>>();
		for (Node node : nodes.values()) {
			List<Node> list = children.get(node.parentCode);
			if (list == null) {
				list = new ArrayList<Node>();
				children.put(node.parentCode, list);
			}
			list.add(node);
		}
		return children;
	}

	/** The node with this code and every node below it, depth first. */
	private List<Node> subtree(String code, Map<String, Node> nodes, Map<String, List<Node>> children) {
		List<Node> result = new ArrayList<Node>();
		List<String> pending = new ArrayList<String>();
		pending.add(code);
		List<String> seen = new ArrayList<String>();
		while (!pending.isEmpty()) {
			String current = pending.remove(0);
			if (seen.contains(current)) {
				continue;
			}
			seen.add(current);
			Node node = nodes.get(current);
			if (node != null) {
				result.add(node);
			}
			List<Node> kids = children.get(current);
			if (kids != null) {
				for (Node kid : kids) {
					pending.add(kid.code);
				}
			}
		}
		return result;
	}

	private static OrgModle toModle(Node node) {
		OrgModle org = new OrgModle();
		org.setCode(node.code);
		org.setName(node.name);
		return org;
	}

	/** All departments. */
	public List<OrgModle> queryAll() {
		List<OrgModle> list = new ArrayList<OrgModle>();
		for (Node node : loadNodes("isEmployee<>? or isEmployee is null", new String[]{"1"}).values()) {
			list.add(toModle(node));
		}
		return list;
	}

	/** The employees in the department with this code and in its sub-departments. */
	public List<OrgModle> getOrgsByCode(String orgCode) {
		List<OrgModle> list = new ArrayList<OrgModle>();
		Map<String, Node> nodes = loadNodes(null, null);
		for (Node node : subtree(orgCode, nodes, childrenOf(nodes))) {
			if (node.employee) {
				list.add(toModle(node));
			}
		}
		return list;
	}

	/** The department the employee belongs to; an empty one when the employee is unknown. */
	public OrgModle getOrgOfEmployee(String employeeCode) {
		Map<String, Node> nodes = loadNodes(null, null);
		Node employee = employeeCode == null ? null : nodes.get(employeeCode);
		OrgModle org = new OrgModle();
		if (employee != null && employee.parentCode != null) {
			Node dept = nodes.get(employee.parentCode);
			org.setCode(employee.parentCode);
			org.setName(dept != null ? dept.name : null);
		}
		return org;
	}

	/** The employee codes of the given employees and of everyone in the given departments. */
	public List<String> expandToEmployeeCodes(List<String> codes) {
		List<String> result = new ArrayList<String>();
		if (codes == null) {
			return result;
		}
		Map<String, Node> nodes = loadNodes(null, null);
		Map<String, List<Node>> children = childrenOf(nodes);
		for (String code : codes) {
			for (Node node : subtree(code, nodes, children)) {
				if (node.employee && !result.contains(node.code)) {
					result.add(node.code);
				}
			}
		}
		return result;
	}

	/** The codes of the leaves (nodes without children) at or below the given codes. */
	public List<String> getLeafCodes(List<String> codes) {
		List<String> result = new ArrayList<String>();
		if (codes == null) {
			return result;
		}
		Map<String, Node> nodes = loadNodes(null, null);
		Map<String, List<Node>> children = childrenOf(nodes);
		for (String code : codes) {
			List<Node> tree = subtree(code, nodes, children);
			if (tree.isEmpty() && !result.contains(code)) {
				result.add(code);
			}
			for (Node node : tree) {
				if (!children.containsKey(node.code) && !result.contains(node.code)) {
					result.add(node.code);
				}
			}
		}
		return result;
	}

	/** Employee code to employee name, for every employee. */
	public Map<String, String> getEmployeeMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (Node node : loadNodes("isEmployee=?", new String[]{"1"}).values()) {
			map.put(node.code, node.name);
		}
		return map;
	}

	public Map<String, String> getEmployeeNameMap() {
		return getEmployeeMap();
	}

	/** The name of the employee with this code, or null. */
	public String getEmployeeName(String employeeCode) {
		if (employeeCode == null) {
			return null;
		}
		Node node = loadNodes("code=?", new String[]{employeeCode}).get(employeeCode);
		return node != null ? node.name : null;
	}

	/**
	 * The current user's department as a tree of its sub-departments and employees; the user
	 * himself is left out unless includeSelf.
	 */
	public Organization getEmployees(boolean includeSelf) {
		Map<String, Node> nodes = loadNodes(null, null);
		Map<String, List<Node>> children = childrenOf(nodes);
		String self = UserSession.getEmployeeCode();
		Node me = self == null ? null : nodes.get(self);
		Organization root = new Organization();
		String rootCode = me != null ? me.parentCode : null;
		Node dept = rootCode == null ? null : nodes.get(rootCode);
		root.setCode(rootCode);
		root.setName(dept != null ? dept.name : null);
		fill(root, rootCode, children, includeSelf ? null : self, new ArrayList<String>());
		return root;
	}

	private void fill(Organization parent, String code, Map<String, List<Node>> children, String skip,
			List<String> seen) {
		ArrayList<Organization> items = new ArrayList<Organization>();
		List<Node> kids = children.get(code);
		if (kids != null) {
			for (Node kid : kids) {
				if (kid.code.equals(skip) || seen.contains(kid.code)) {
					continue;
				}
				seen.add(kid.code);
				Organization child = new Organization();
				child.setCode(kid.code);
				child.setName(kid.name);
				child.setName_py(kid.namePy);
				child.setParentOrg(parent);
				child.setHasParent(true);
				fill(child, kid.code, children, skip, seen);
				items.add(child);
			}
		}
		parent.setChildOrgItems(items);
		parent.setHasChild(!items.isEmpty());
	}
}
