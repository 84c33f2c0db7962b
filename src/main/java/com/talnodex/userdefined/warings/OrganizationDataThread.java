/*
 * Builds the organization tree to show for the employee with the given code on a worker thread,
 * filters it, and posts it to a Handler. run loads that person and every department through
 * OrganizationDataManager. An owner gets the parent organization's whole subtree, flattened
 * depth-first by parserOrganizationD; anyone else gets only the parent and themselves. For most
 * jump types, employees missing from codes are dropped, countPersonsNum stores each organization's
 * remaining employee count through the recursive parserOrganizationE, empty organizations are
 * dropped, and grey-rate or visit figures are attached.
 */
package com.talnodex.userdefined.warings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * 从本地Sqlite中获取 组织权限人员 数据，耗时操作，放在线程中
 */
public class OrganizationDataThread implements Runnable {
    /** 本人的code */
    private String code;
    /** 事务处理 */
    private Handler handler;
    /** 上下文 */
    private Context context;
    /** 跳转到的页面类型  0:组织灰度量  5：拜访排行 */
    private int jumpType;
    /** 需要保留的员工code */
    private ArrayList<String> codes;
    /** 筛选的 灰度量范围 */
    private Double greyRate;
    /** 筛选的灰度量 时间 */
    private int greyTime;

    /**
     * Only stores its arguments; nothing is read from the database until run is executed. jumpType
     * picks the filtering in run: 0, 1, 3, 4 and 5 filter by codes and count, 2 only counts, and
     * any other value leaves the tree unfiltered and uncounted. greyRate and greyTime are used
     * only as query arguments for jumpType 0 and 5.
     */
    public OrganizationDataThread(Handler handler ,Context context ,  String code , int jumpType ,Double greyRate ,int greyTime ,ArrayList<String> codes){
        this.code = code;
        this.handler = handler;
        this.context = context;
        this.jumpType = jumpType;
        this.greyRate = greyRate;
        this.greyTime = greyTime;
        this.codes = codes;
    }

    /**
     * Department objects from departments_all are changed in place (level, open, counts, rates),
     * and the same instances are put into departments_sort, so both lists share those objects.
     */
    @Override
    public void run() {
        // This runs off the UI thread and reports only through handler: what=0 carries a
        // DepartmentInfo, and what=1 is sent when me, the department list or an owner's parent
        // organization is missing, or the copy fails.
        OrganizationDataManager organizationManager = new OrganizationDataManager(context);
        /** 自己 */
        Department me = organizationManager.getOrganizationByCode(code);
        /** 所有 */
        ArrayList<Department> departments_all = organizationManager.getDepartments();
        /** 所有组织 按组织树顺序排列 */
        ArrayList<Department> departments_sort = new ArrayList<Department>();
        if (me != null && departments_all != null) {
            // An owner sees the tree rooted at their own parent organization, so the loop below
            // searches departments_all for the entry whose code equals me's parentCode.
            if ("1".equals(me.getIsOwner())) {
                /** 循环所有，找到 code = 我的parentCode 的上级组织 */
                Department topOrganization = null;
                for (int i = 0; i < departments_all.size(); i++) {
                    if (me.getParentCode().equals(departments_all.get(i).getCode())) {
                        topOrganization = departments_all.get(i);
                        break;
                    }
                }
                // Without a root there is nothing to build for an owner, so the failure is
                // reported with what=1 instead of sending an empty tree.
                if (topOrganization == null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                    return;
                }
                String topCode = topOrganization.getCode();
                // The root gets level 0 and every organization added gets open set to 1, so the
                // list starts fully expanded; each level is the depth from this root.
                topOrganization.setLevel(0);
                topOrganization.setOpen(1);
                departments_sort.add(topOrganization);

                // Direct employees of the root are added before any sub-organization, the same
                // per-level order parserOrganizationD uses.
                for (int i = 0; i < departments_all.size(); i++) {
                    Department d = departments_all.get(i);
                    if (topCode.equals(d.getParentCode()) && "1".equals(d.getIsEmployee())) {
                        d.setLevel(1);
                        departments_sort.add(d);
                    }
                }

                // Each direct sub-organization is followed at once by its whole subtree. Example:
                // root T with employee E and organization A holding employee F gives T(0), E(1),
                // A(1), F(2).
                for (int i = 0; i < departments_all.size(); i++) {
                    Department d = departments_all.get(i);
                    if (topCode.equals(d.getParentCode()) && !"1".equals(d.getIsEmployee())) {
                        d.setLevel(1);
                        d.setOpen(1);
                        departments_sort.add(d);
                        parserOrganizationD(departments_sort, d, departments_all);
                    }
                }
            } else {
                // Non-owners get a flat list of the parent, if found, then themselves, with no
                // level or open set here; a missing parent is passed over rather than reported.
                Department topOrganization = null;
                for (int i = 0; i < departments_all.size(); i++) {
                    if (me.getParentCode().equals(departments_all.get(i).getCode())) {
                        topOrganization = departments_all.get(i);
                        break;
                    }
                }
                if (topOrganization != null) {
                    departments_sort.add(topOrganization);
                }
                departments_sort.add(me);
            }

            ArrayList<String> NoExistCodes = new ArrayList<String>(); //不存在组织机构的code
            ArrayList<String> NoExistCodesD = new ArrayList<String>(); //不存在客户的组织机构的code
            switch (jumpType) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                    // With a non-empty codes list, only employee entries whose code is absent from
                    // it are marked; organization entries are never marked here.
                    if (codes != null && codes.size() > 0) {
                        for (int i = 0; i < departments_sort.size(); i++) {
                            Department d = departments_sort.get(i);
                            if ("1".equals(d.getIsEmployee())) {
                                boolean ishave = false;
                                for (int j = 0; j < codes.size(); j++) {
                                    if (codes.get(j).equals(d.getCode())) {
                                        ishave = true;
                                        break;
                                    }
                                }
                                if (!ishave) {
                                    NoExistCodes.add(d.getCode());
                                }
                            }
                        }
                    } else {
                        // A null or empty codes list marks every non-null entry, so the removal
                        // below empties departments_sort and the handler receives empty lists.
                        for (int i = 0; i < departments_sort.size(); i++) {
                            Department d = departments_sort.get(i);
                            if (d != null) {
                                NoExistCodes.add(d.getCode());
                            }
                        }
                    }
                    // Each marked code removes only the first entry with that code.
                    for (int i = 0; i < NoExistCodes.size(); i++) {
                        for (int j = 0; j < departments_sort.size(); j++) {
                            if (NoExistCodes.get(i) != null && departments_sort.get(j) != null) {
                                if (NoExistCodes.get(i).equals(departments_sort.get(j).getCode())) {
                                    departments_sort.remove(j);
                                    break;
                                }
                            }
                        }
                    }

                    // Counting runs after employee removal, so each organization's count covers
                    // only the employees still kept.
                    countPersonsNum(departments_sort);

                    // Organizations whose subtree kept no employee are marked for removal; entries
                    // with a null isEmployee are skipped. Example: codes=[E1], A holds E1 and B
                    // holds E2, so E2 is dropped, A counts 1, B counts 0 and is dropped.
                    for (int i = 0; i < departments_sort.size(); i++) {
                        Department d = departments_sort.get(i);
                        if (d != null) {
                            if (d.getIsEmployee() != null) {
                                if (!"1".equals(d.getIsEmployee())) {
                                    if (d.getCustomerCount() == 0) {
                                        NoExistCodesD.add(d.getCode());
                                    }
                                }
                            }
                        }
                    }

                    for (int i = 0; i < NoExistCodesD.size(); i++) {
                        for (int j = 0; j < departments_sort.size(); j++) {
                            if (NoExistCodesD.get(i).equals(departments_sort.get(j).getCode())) {
                                departments_sort.remove(j);
                                break;
                            }
                        }
                    }

                    // Every entry whose code matches a grey point gets that rate, with no break,
                    // so duplicate codes all receive the value; entries with no match keep their
                    // current rate.
                    if (jumpType == 0) {
                        GreyRateDataManager greyManager = new GreyRateDataManager(context);
                        ArrayList<GreyPoint> greyPoints = greyManager.getGreyPointByRateAndTime(greyRate, greyTime);
                        for (int i = 0; i < greyPoints.size(); i++) {
                            for (int j = 0; j < departments_sort.size(); j++) {
                                if (greyPoints.get(i).getCode().equals(departments_sort.get(j).getCode())) {
                                    departments_sort.get(j).setGreyRate(greyPoints.get(i).getGrayPoint());
                                }
                            }
                        }
                    }

                    // Visit totals are matched by code the same way as grey rates, from the visit
                    // data queried with greyRate and greyTime.
                    if (jumpType == 5) {
                        VisitDataManager greyManager = new VisitDataManager(context);
                        ArrayList<VisitBean> visitPoints = greyManager.getGreyPointByRateAndTime(greyRate, greyTime);
                        for (int i = 0; i < visitPoints.size(); i++) {
                            for (int j = 0; j < departments_sort.size(); j++) {
                                if (visitPoints.get(i).getCode().equals(departments_sort.get(j).getCode())) {
                                    Log.i("OrganizationDataThread", "获取到的数据拜访: ---------------->" + visitPoints.get(i).getAllVisit() + " code:" + departments_sort.get(j).getCode());
                                    departments_sort.get(j).setAllVisit(visitPoints.get(i).getAllVisit());
                                }
                            }
                        }
                    }
                    break;
                // jumpType 2 keeps every entry and only fills in the counts.
                case 2:
                    countPersonsNum(departments_sort);
                    break;
            }


            DepartmentInfo departmentInfo = new DepartmentInfo();

            // departments_all receives a separate copy made through Java serialization, so later
            // changes to the objects in departments_sort do not reach it. A failure here is
            // reported as what=1, and no what=0 message is sent.
            try {
                departmentInfo.setDepartments_all(copyBySerialize(departments_sort));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 1;
                handler.sendMessage(msg);
                return;
            }
            departmentInfo.setDepartments_sort(departments_sort);
            /** 返回到事务里处理 */
            Message msg = handler.obtainMessage();
            msg.what = 0; //事务返回码
            msg.obj = departmentInfo; //事务中传递过来的值
            handler.sendMessage(msg);
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * 统计组织架构下的人员数量
     *    */
    private void countPersonsNum(ArrayList<Department> departments_sort) {
        // Only organization entries get a count; an employee entry is passed over and keeps its
        // current customerCount.
        for (int i = 0; i < departments_sort.size(); i++) {
            Department d = departments_sort.get(i);
            if (d != null && !"1".equals(d.getIsEmployee())) {
                // A one-element array lets every recursive call add to one shared total.
                int[] count = new int[1];
                parserOrganizationE(departments_sort, d, count);
                d.setCustomerCount(count[0]);
            }
        }
    }

    /**
     * 递归统计组织 d 及其下级组织中的员工数量，结果累加到 count[0]
     * @param departments
     * @param d
     * @param count
     */
    private void parserOrganizationE(ArrayList<Department> departments, Department d, int[] count) {
        // Scans the whole list on each call: an employee whose parentCode is d's code adds one,
        // and a child organization is recursed into, so the total covers all descendant employees
        // still in the list.
        for (int i = 0; i < departments.size(); i++) {
            Department e = departments.get(i);
            if (e != null && d != null) {
                if ("1".equals(e.getIsEmployee())) {
                    if (d.getCode().equals(e.getParentCode())) {
                        count[0]++;
                    }
                } else {
                    if (d.getCode() != null || e.getParentCode() != null) {
                        if (d.getCode().equals(e.getParentCode())) {
                            parserOrganizationE(departments, e, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * 只获取组织下的组织结构
     * */
    private void parserOrganizationD(ArrayList<Department> departments_sort, Department d, ArrayList<Department> departments_all) {
        // Appends d's direct employees at d's level plus one, then appends each child organization
        // at that level with open set and recurses into it, giving a depth-first, pre-order
        // listing.
        for (int i = 0; i < departments_all.size(); i++) {
            Department d_1 = departments_all.get(i);
            if (d.getCode().equals(d_1.getParentCode()) && "1".equals(d_1.getIsEmployee())) {  //员工
                d_1.setLevel(d.getLevel() + 1);
                departments_sort.add(d_1);
            }
        }
        for (int i = 0; i < departments_all.size(); i++) {
            Department d_1 = departments_all.get(i);
            if (d.getCode().equals(d_1.getParentCode()) && !"1".equals(d_1.getIsEmployee())) {  //组织
                d_1.setLevel(d.getLevel() + 1);
                d_1.setOpen(1);
                departments_sort.add(d_1);
                parserOrganizationD(departments_sort, d_1, departments_all);
            }
        }
    }

    /**
     * copy 组织结构数据
     * @param srcList
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private ArrayList copyBySerialize(ArrayList srcList) throws IOException,ClassNotFoundException{
        // 将对象写到流里
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // Writing the list and reading it back from a byte array creates new objects for every
        // reachable element. Every element must be Serializable, otherwise writeObject throws an
        // IOException.
        ObjectOutputStream oo = new ObjectOutputStream(byteOut);
        oo.writeObject(srcList );

        // 从流里读出来
        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream oi = new ObjectInputStream(byteIn);
        return (ArrayList)(oi.readObject());
    }
}
