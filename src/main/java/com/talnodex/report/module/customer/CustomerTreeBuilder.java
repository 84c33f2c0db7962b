/*
 * Turns a map of customer statistics keyed by organization code into display lists for a customer
 * report. The constructor works out who is logged in and rewrites the shared ReportSift: an
 * ordinary employee keeps their own code, while an owner is switched to a department and
 * department mode. buildFlatList yields one sorted row per map key that matches an organization,
 * and buildTree yields either a department subtree or the employee's own view, each topped by a
 * total row. Department rows are filled by walking the organization list recursively, summing the
 * visit, customer and per-level counts of child rows and counting employee leaves as members. The
 * sift's customerlevels list decides which level values are copied, and the level named "全部" is
 * skipped every time.
 */
package com.talnodex.report.module.customer;

import android.os.Handler;

import com.talnodex.application.SOSApplication;
import com.talnodex.entity.CustomerStat;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportSift;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组建客户报表树
 */
public class CustomerTreeBuilder {
    private final static float hsvRed[] = { 10.0f, 0.70f, 0.99f };// 深红 red
    private final static float hsvBlue[] = { 235.0f, 0.44f, 0.80f };// 钴蓝 blue
    private final static float hsvCyan[] = { 196.0f, 0.70f, 1.00f };// 冰川 ice
    private final static float hsvOrange[] = { 47.0f, 1.0f, 0.97f };// 橙 orange
    private final static float hsvSteel[] = { 204.0f, 0.76f, 0.86f };// 钢青 steel blue
    private final static float hsvGreen[] = { 100.0f, 0.60f, 0.78f };// 绿 green

    /**
     * Code of the logged-in employee, set by loadEmployeeCode during construction and then copied
     * into reportSift.code.
     */
    private String employeeCode;

    private int tempCount = 0;
    private int tempIndex = 0;
    private DbHelper cacheStore = null;
    /**
     * Filter shared with the caller: resolveOwner rewrites its code, department and mode flags,
     * and its customerlevels list controls which level values every node receives.
     */
    private ReportSift reportSift;
    private Handler handler;

    /**
     * 员工按员工处理，负责人按部门处理(以所属部门)
     */
    public CustomerTreeBuilder(Handler handler, ReportSift reportSift) {
        this.handler = handler;
        // The sift is stored before resolveOwner runs because resolveOwner reads and rewrites it,
        // so callers see the rewritten code and flags once construction returns.
        this.reportSift = reportSift;
        // 报表缓存接口
        cacheStore = DbHelper.getInstance(SOSApplication.getInstance());
        // 初始化用户身份，是员工还是部门负责人
        resolveOwner();
    }

    /**
     * 员工按员工处理，负责人按部门处理（部门取直属部门），<br/>
     * 并更新reportSift
     */
    private void resolveOwner() {
        // The employee code has to be loaded first because both branches below start from it.
        loadEmployeeCode();
        // 调整sift中的部门
        reportSift.code = employeeCode;
        // An owner is reported by department: the organization that findDepartment returns for the
        // employee code supplies the new code and department name, and isDept then sends buildTree
        // down the buildDeptTree path.
        if (reportSift.isOwner) {
            Organization org = MenuBuilder.findDepartment(reportSift.code, SOSApplication.getInstance().getOrganizations());
            reportSift.code = org.getCode();
            reportSift.department = org.getName();
            reportSift.isDept = true;
            reportSift.isOwner = true;
        } else {
            // Non-owners are forced into employee mode, so buildTree takes the buildOwnerTree
            // path.
            reportSift.isDept = false;
            reportSift.isOwner = false;
        }
    }

    public ReportSift getSift() {
        return this.reportSift;
    }

    /**
     * 获取当前登录人的code
     */
    private void loadEmployeeCode() {
        // The cached preference value is used as is; only when it is an empty string is the code
        // looked up from the session account in the organization list.
        employeeCode = PreferenceHelper.getInstance(SOSApplication.getInstance()).getString("employeeCode");
        if ("".equals(employeeCode)) {
            employeeCode = MenuBuilder.findEmployeeCode(UserSession.getAccount(SOSApplication.getInstance()), SOSApplication
                    .getInstance().getOrganizations());
        }
    }

    /**
     * 使用sift中的数据构建平面客户报表树
     * 
     * @param maps
     * @param sortByOfficeCount
     * @return
     */
    public List<CustomerStat> buildFlatList(final HashMap<String, CustomerStat> maps,
            boolean sortByOfficeCount) {
        // 用户本地数据
        return buildOrgItems(maps, sortByOfficeCount, SOSApplication.getInstance()
                .getOrganizations());
    }

    /**
     * 使用sift中的内容从HashMap中构建客户树
     * 
     * @param maps
     * @return
     */
    public List<CustomerStat> buildTree(final HashMap<String, CustomerStat> maps) {
        // isDept was set by resolveOwner, so this choice follows the login role. Both paths return
        // a list whose first element is the total row.
        if (reportSift.isDept) {
            return buildDeptTree(maps, reportSift.code);
        } else {
            return buildOwnerTree(maps, reportSift.code);
        }
    }

    /**
     * 构建平面树（第一层的树节点），包括员工和部门
     * 
     * @param maps
     * @param sortByOfficeCount
     * @param orgs
     * @return
     */
    private ArrayList<CustomerStat> buildOrgItems(HashMap<String, CustomerStat> maps,
            boolean sortByOfficeCount, List<Organization> orgs) {
        ArrayList<CustomerStat> resultNodes = new ArrayList<CustomerStat>();
        // Each entry becomes a fresh node rather than the stored one, so the caller's map values
        // are not changed here. A department (isEmployee "0") gets a recursive employee count and
        // an employee counts as one. Example: a department holding two employees and a
        // sub-department with three gives memberCount 5.
        for (Map.Entry<String, CustomerStat> stat : maps.entrySet()) {
            Organization organization = MenuBuilder.findByCode(stat.getKey(), orgs);
            CustomerStat origNode = stat.getValue();
            CustomerStat node = new CustomerStat();
            // 如果key错误，导致organization为null
            // 说明key有错误，不应该被加入到树中
            if (organization != null) {
                node.setVisitCount(origNode.getVisitCount());
                node.setCustomerCount(origNode.getCustomerCount());
                node.setLevelData(origNode.getLevelData());
                // 初始化部门的层级数据
                for (CustomerLevel cl : reportSift.customerlevels) {
                    String level = cl.getName();
                    if (!"全部".equals(level)) {
                        node.setLevelValue(level, origNode.getLevelValue(level));
                    }
                }

                String code = organization.getCode();
                node.setCode(code);
                String isEmployee = organization.getIsEmployee();
                node.setName(organization.getName());
                node.setIsEmployee(isEmployee);
                if (isEmployee.equals("0")) {
                    node.setMemberCount(countMembers(code, orgs));
                } else {
                    node.setMemberCount(1);
                }
                resultNodes.add(node);
            }
        }
        // Both comparators sort in descending order. Example: customer counts 3, 9, 5 with
        // sortByOfficeCount true come out as 9, 5, 3.
        if (sortByOfficeCount) {
            // 按拜访户数排序
            Collections.sort(resultNodes, new CountComparator());
        } else {
            // 默认情况下，按拜访次数排序
            Collections.sort(resultNodes, new AmountComparator());
        }
        return resultNodes;
    }

    /**
     * 部门模式，以部门为根建立树形结构，并加入合计节点
     * 
     * @param stats
     * @param user
     * @return
     */
    private ArrayList<CustomerStat> buildDeptTree(HashMap<String, CustomerStat> stats, String user) {
        // The subtree holds the children of the department code, so the department itself appears
        // only through the total row.
        return appendTotal(buildSubtree(user, stats, SOSApplication.getInstance().getOrganizations()));
    }

    /**
     * 员工模式，以当前员工为根建立树形结构，并加入合计节点
     * 
     * @param stats
     * @param user
     * @return
     */
    private ArrayList<CustomerStat> buildOwnerTree(HashMap<String, CustomerStat> stats, String user) {
        return appendTotal(collectDept(stats, user, SOSApplication.getInstance().getOrganizations()));
    }

    /**
     * 对树的第一层进行处理：排序、求和并加入一个合计节点
     * 
     * @param data
     * @return processed data, never be null even no data
     */
    private ArrayList<CustomerStat> appendTotal(ArrayList<CustomerStat> data) {
        // Sorting runs before the total is inserted, so the total row stays at index 0 instead of
        // being ranked. Example: rows with visits 4 and 7 become 7, 4, and then a total with
        // visits 11 is placed ahead of them.
        Collections.sort(data, new AmountComparator()); // 排序
        CustomerStat totalNode = sumNodes(data); // 求和
        CustomerStat parent = new CustomerStat();
        parent.setIsEmployee("1");
        parent.setMemberCount(totalNode.getMemberCount());
        parent.setCustomerCount(totalNode.getCustomerCount());
        parent.setVisitCount(totalNode.getVisitCount());
        parent.setItems(totalNode.getItems());
        parent.setLevelData(totalNode.getLevelData());
        parent.setName("合计");
        data.add(0, parent); // 加入合计节点
        return data;
    }

    /**
     * 以当前员工的组织节点建立树形结构
     * 
     * @param stats
     * @param user
     * @param orgs
     * @return
     */
    private ArrayList<CustomerStat> collectDept(HashMap<String, CustomerStat> stats, String user,
            List<Organization> orgs) {
        ArrayList<CustomerStat> rootList = new ArrayList<CustomerStat>();
        // An unknown user code leaves the list empty. A user whose organization entry is marked as
        // owner ("1") sees every child of their parent node, which means themself and their
        // siblings. Anyone else sees a single row built from their own statistics, or zeros when
        // the map has no entry for them.
        Organization root = MenuBuilder.findByCode(user, orgs);
        if (root != null) {
            if ("1".equals(root.getIsOwner())) {
                rootList = buildSubtree(root.getParentCode(), stats, SOSApplication.getInstance()
                        .getOrganizations());
            } else {
                CustomerStat info = getNode(user, stats);
                info.setCode(user);
                info.setName(root.getName());
                info.setIsEmployee(root.getIsEmployee());
                info.setMemberCount(1);
                rootList.add(info); // 根节点
            }
        }
        // 排序
        Collections.sort(rootList, new CountComparator());

        return rootList;
    }

    /**
     * 以员工编码或部门编码为根建立一棵客户树<br/>
     * 子节点按拜访户数降序排列<br/>
     * 无下属时返回大小为0的列表
     * 
     * @param rootCode
     *            起始部门
     * @param data
     *            代码和统计数据对照表
     * @param orgs
     * @return sorted
     */
    public ArrayList<CustomerStat> buildSubtree(String rootCode,
            HashMap<String, CustomerStat> data, List<Organization> orgs) {
        ArrayList<CustomerStat> result = new ArrayList<CustomerStat>();
        // Only direct children of rootCode become rows; deeper levels are folded into each
        // department row by buildDeptNode. A department child with no children of its own still
        // yields a row of zeros.
        ArrayList<Organization> subNodes = MenuBuilder.getChildren(rootCode, orgs);
        int num;
        if (subNodes != null && subNodes.size() > 0) { // 有下属
            for (Organization org : subNodes) {
                String isEmployee = org.getIsEmployee();
                String code = org.getCode();
                CustomerStat dept = buildNode(code, data, isEmployee, orgs);
                dept.setCode(code);
                dept.setName(org.getName());
                dept.setIsEmployee(isEmployee);
                if (isEmployee.equals("0")) {
                    num = countMembers(code, orgs); // 部门人数
                    dept.setMemberCount(num);
                    // When the map also holds a record keyed by the department's own code, that
                    // record replaces the summed customer, visit and level values and the items
                    // list is cleared. The member count computed above is kept.
                    if (data.containsKey(dept.getCode())) {
                        CustomerStat origDept = data.get(dept.getCode());
                        dept.setCustomerCount(origDept.getCustomerCount());
                        dept.setVisitCount(origDept.getVisitCount());
                        dept.setItems((List<CustomerStat.CustomerStatItem>) null);
                        for (CustomerLevel cl : reportSift.customerlevels) {
                            String level = cl.getName();
                            if (!"全部".equals(level)) { // 初始化部门的层级数据
                                dept.setLevelValue(level, origDept.getLevelValue(level));
                            }
                        }
                    }
                } else {
                    dept.setMemberCount(1);
                }
                result.add(dept);
            }
        }
        Collections.sort(result, new CountComparator());

        return result;
    }

    /**
     * Counts employee leaves below rootCode by recursing through departments; a department with no
     * children adds 0. Example: a department holding employees A and B plus a sub-department with
     * one employee yields 3.
     */
    private int countMembers(String rootCode, List<Organization> orgs) {
        int result = 0;
        ArrayList<Organization> subNodes = MenuBuilder.getChildren(rootCode, orgs);
        if (subNodes != null && subNodes.size() > 0) { // 有下属
            for (Organization subOrg : subNodes) {
                if (subOrg.getIsEmployee().equals("0")) { // 部门节点，递归计算人数
                    result += countMembers(subOrg.getCode(), orgs);
                } else {
                    result += 1;
                }
            }
        }
        return result;
    }

    /**
     * A department is aggregated recursively from its children; an employee is copied from the
     * map, with zeros when the entry is missing.
     */
    private CustomerStat buildNode(String code, HashMap<String, CustomerStat> data,
            String isEmployee, List<Organization> orgs) {
        CustomerStat node;
        if (isEmployee.equals("0")) { // 部门
            node = buildDeptNode(code, data, orgs);
        } else { // 员工
            node = getNode(code, data);
        }
        return node;
    }

    /**
     * Builds one aggregated row for rootCode. Each child is built (recursing through departments)
     * and labelled with its code and name, and a department child is overridden by its own map
     * record when one exists. The children are then summed with sumNodes, which also totals
     * memberCount. A department without children yields zeros.
     */
    private CustomerStat buildDeptNode(String rootCode, HashMap<String, CustomerStat> stats,
            List<Organization> orgs) {
        CustomerStat node;
        CustomerStat sub;
        ArrayList<CustomerStat> children = new ArrayList<CustomerStat>();
        ArrayList<Organization> subNodes = MenuBuilder.getChildren(rootCode, orgs);
        if (subNodes != null && subNodes.size() > 0) { // 有下属
            for (Organization subOrg : subNodes) {
                sub = new CustomerStat();
                String isEmployee = subOrg.getIsEmployee();
                if (isEmployee.equals("0")) {// 部门
                    sub = buildDeptNode(subOrg.getCode(), stats, orgs);
                } else {// 员工
                    sub = getNode(subOrg.getCode(), stats);
                }
                if (sub == null) {
                    sub = new CustomerStat();
                    sub.setVisitCount(0);
                    sub.setCustomerCount(0);
                    // 初始化层级
                    for (CustomerLevel cl : reportSift.customerlevels) {
                        String level = cl.getName();
                        if (!"全部".equals(level)) {
                            sub.setLevelValue(level, 0);
                        }
                    }
                }
                sub.setCode(subOrg.getCode());
                sub.setName(subOrg.getName());
                // An employee child counts as one member; a department child keeps the memberCount
                // that sumNodes produced in the recursive call.
                if (!isEmployee.equals("0")) {// 员工
                    sub.setMemberCount(1);
                } else {// 部门
                    if (stats.containsKey(sub.getCode())) {
                        CustomerStat origDept = stats.get(sub.getCode());
                        sub.setCustomerCount(origDept.getCustomerCount());
                        sub.setVisitCount(origDept.getVisitCount());
                        sub.setItems((List<CustomerStat.CustomerStatItem>) null);
                        for (CustomerLevel cl : reportSift.customerlevels) {
                            String level = cl.getName();
                            if (!"全部".equals(level)) { // 初始化部门的层级数据
                                sub.setLevelValue(level, origDept.getLevelValue(level));
                            }
                        }
                    }
                }
                children.add(sub);
            }
            // Summing after the loop makes this node's visit, customer, level and member counts
            // the totals over all of its children.
            node = sumNodes(children);
            if (stats.containsKey(node.getCode())) {
                CustomerStat origDept = stats.get(node.getCode());
                // 与自身部门处理数据合并
                node.setCustomerCount(origDept.getCustomerCount());
                node.setVisitCount(origDept.getVisitCount());
                node.setItems((List<CustomerStat.CustomerStatItem>) null);
                // 初始化层级
                for (CustomerLevel cl : reportSift.customerlevels) {
                    String level = cl.getName();
                    if (!"全部".equals(level)) {
                        node.setLevelValue(level, origDept.getLevelValue(level));
                    }
                }
            }

        } else {// 不存在子分支 赋值0
            node = new CustomerStat();
            node.setVisitCount(0);
            node.setCustomerCount(0);
            for (CustomerLevel cl : reportSift.customerlevels) {
                String level = cl.getName();
                if (!"全部".equals(level)) {
                    node.setLevelValue(level, 0);
                }
            }
        }
        return node;
    }

    private CustomerStat getNode(String code, HashMap<String, CustomerStat> data) {
        // A missing code gives null here, which copyNode turns into a zeroed node, so callers
        // always receive a non-null node.
        CustomerStat origNode = data.get(code);
        // 返回备份而非原节点，避免被覆盖
        return copyNode(origNode);
    }

    /**
     * Copies the visit count, the customer count and each configured level value except "全部".
     * Code, name and member count are left for the caller to set.
     */
    private CustomerStat copyNode(CustomerStat origNode) {
        CustomerStat stat = new CustomerStat();
        if (origNode != null) {
            stat.setVisitCount(origNode.getVisitCount());
            stat.setCustomerCount(origNode.getCustomerCount());
            for (CustomerLevel cl : reportSift.customerlevels) {
                String levelName = cl.getName();
                if (!"全部".equals(levelName)) {
                    stat.setLevelValue(levelName, origNode.getLevelValue(levelName));
                }
            }
        } else {
            stat.setVisitCount(0);
            stat.setCustomerCount(0);
            for (CustomerLevel cl : reportSift.customerlevels) {
                String levelName = cl.getName();
                if (!"全部".equals(levelName)) {
                    stat.setLevelValue(levelName, 0);
                }
            }
        }
        return stat;
    }

    /**
     * Adds up memberCount, customerCount and visitCount over the children and accumulates
     * per-level values from each child's items through addLevelValue; a null or empty list yields
     * all zeros. Example: children with visits 4 and 7, customers 3 and 5 and members 1 and 2 give
     * visits 11, customers 8 and members 3.
     */
    private CustomerStat sumNodes(ArrayList<CustomerStat> subNodes) {
        CustomerStat sumNode = new CustomerStat();
        if (subNodes != null && subNodes.size() != 0) {
            // 获取节点的第二层信息
            sumNode.setVisitCount(0);
            sumNode.setCustomerCount(0);
            int sumCount = 0;
            for (CustomerStat sub : subNodes) {
                sumCount += sub.getMemberCount();
                sumNode.setCustomerCount(sumNode.getCustomerCount() + sub.getCustomerCount());
                sumNode.setVisitCount(sumNode.getVisitCount() + sub.getVisitCount());
                // 取到节点的第三层
                List<CustomerStat.CustomerStatItem> statItems = sub.getItems();
                for (int i = 0; i < statItems.size(); i++) {
                    CustomerStat.CustomerStatItem statItem = statItems.get(i);
                    sumNode.addLevelValue(statItem.getLevel(), statItem.getValue());
                }
            }
            // 第三层不存在的，赋值为0
            for (CustomerLevel cl : reportSift.customerlevels) {
                String levelName = cl.getName();
                if (!"全部".equals(levelName)) { // 初始化部门的层级数据
                    sumNode.setLevelValue(levelName, sumNode.getLevelValue(levelName));
                }
            }
            sumNode.setMemberCount(sumCount);
        } else {
            // 第二层，都赋值为0
            sumNode.setVisitCount(0);
            sumNode.setCustomerCount(0);
            for (CustomerLevel cl : reportSift.customerlevels) {
                String levelName = cl.getName();
                if (!"全部".equals(levelName)) { // 初始化部门的层级数据
                    sumNode.setLevelValue(levelName, 0);
                }
            }
            sumNode.setMemberCount(0);
        }
        return sumNode;
    }

    /**
     * Orders by customer count, largest first, by comparing the second argument against the first.
     * Example: counts 2 and 5 return a positive value, so 5 sorts ahead. Equal counts return 0,
     * and Collections.sort is stable, so ties keep their earlier order.
     */
    public class CountComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            CustomerStat user1 = (CustomerStat) arg0;
            CustomerStat user2 = (CustomerStat) arg1;
            return Integer.valueOf(user2.getCustomerCount()).compareTo(Integer.valueOf(user1.getCustomerCount()));
        }
    }

    /**
     * Same descending order as CountComparator but on visit count. It is used for the default flat
     * list and for the first level in appendTotal.
     */
    public class AmountComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            CustomerStat user1 = (CustomerStat) arg0;
            CustomerStat user2 = (CustomerStat) arg1;
            return Integer.valueOf(user2.getVisitCount()).compareTo(Integer.valueOf(user1.getVisitCount()));
        }
    }
}
