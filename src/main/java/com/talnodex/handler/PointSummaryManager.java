/*
 * Builds blue, red and gray point summaries for the organization tree in v30_md_organization and
 * the per-period point tables, plus a gray-point ranking of employees, and delivers each result to
 * the Handler as a Message. syncLocationPoint asks DataSyncManager2 to refresh the tables and then
 * reads the local database whether or not the sync succeeds. When the device is offline it reads
 * the database at once. loadPointsFromDb and loadAggregatedPoints do the same read on a new
 * thread. The message's arg1 carries the requested type, and its what value tells where the data
 * came from. The summaries are built by recursive walks over parentCode links, and their weighted
 * averages are computed with integer division.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.dao.GrayPoint;
import com.talnodex.dao.GrayPointSort;
import com.talnodex.dao.SummaryTable;
import com.talnodex.log.Logger;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.http.RequestHandle;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PointSummaryManager {
    private DbHelper database = null;// 数据库接口
    private Context context;
    /**
     * Taken from preferences in the constructor, or looked up by device id when the stored value
     * is empty; it stays "" if neither finds a match, and loadOrgSummaries then returns an empty
     * list.
     */
    private String employeeCode;// 登录用户的员工code
    /**
     * Holds the running sync request so cancelSync can cancel it; it is replaced on each
     * syncLocationPoint call while online.
     */
    private RequestHandle syncTask;
    /**
     * Receives every result message; obj holds either a SummaryTable list or a GrayPoint list,
     * depending on arg1.
     */
    private Handler handler;

    public PointSummaryManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        database = DbHelper.getInstance(context);
        loadEmployeeCode(context);
    }

    public void loadEmployeeCode(Context context) {
        employeeCode = PreferenceHelper.getInstance(context).getString(
                "employeeCode");
        // The fallback code is kept only in the field and is not written back to preferences, so
        // each new instance repeats the lookup.
        if ("".equals(employeeCode)) {
            // 根据员工设备Id得到员工的employeeCode
            employeeCode = getOrgCodeByDevice(UserSession.getDeviceId(context));
        }
    }

    /**
     * This does nothing when no sync has been started or the last one was already cancelled.
     */
    public void cancelSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
    }

    /**
     * Type 1 produces the organization summary list and any other type produces the gray ranking;
     * code is passed on as the point table name to read.
     */
    public void syncLocationPoint(final int type, final String code) {
        if (NetworkUtil2.isNetworkAvailable(context)) {
            Logger.debug("SummaryHandler", "syncLocationPoint net true");
            // These are the tables that the readers below query, so the data they send reflects
            // the refreshed copies.
            String[] notifyTableNames = new String[] {
                    "ixnofen_today_point_tb", "ixnofen_week_point_tb",
                    "ixnofen_month_point_tb",
                    "ixnofen_graypoint_sort_tb",
                    "v30_md_organization" };
            syncTask = new DataSyncManager2(context).requestInitialSync(
                    notifyTableNames, new SyncListener() {

                        @Override
                        public void onSyncSuccess() {
                            Message message =
                                    handler.obtainMessage();
                            if (type == 1) {
                                message.obj =
                                        addSummaryTotal(
                                                loadOrgSummaries(code));
                            } else {
                                message.obj =
                                        loadGrayPoints(code);
                            }
                            message.arg1 = type;
                            message.what =
                                    1048592;
                            handler.sendMessage(message);

                        }

                        @Override
                        public void onSyncFailure() {
                            // On failure the same local data is still sent, under a different what
                            // code, so the receiver can tell that the data may not have been
                            // refreshed.
                            Message message =
                                    handler.obtainMessage();
                            if (type == 1) {
                                message.obj =
                                        addSummaryTotal(
                                                loadOrgSummaries(code));
                            } else {
                                message.obj =
                                        loadGrayPoints(code);
                            }
                            message.what =
                                    1048594;
                            message.arg1 = type;
                            handler.sendMessage(message);
                            
                        }
                    });
        } else {
            // Offline, the read runs synchronously on the calling thread, is sent under a third
            // what code, and a sync statistic is reported.
            Logger.debug("SummaryHandler", "syncLocationPoint net false");
            Message message = new Message();
            if (type == 1) {
                message.obj = addSummaryTotal(loadOrgSummaries(code));
            } else {
                message.obj = loadGrayPoints(code);
            }
            message.what = 1048595;
            message.arg1 = type;
            handler.sendMessage(message);
            StatisticsUploader.reportSync(context, "2");
        }
    }

    /**
     * The read happens on a new thread so the caller is not blocked; the what code is the same as
     * in loadAggregatedPoints, and arg1 tells the two result kinds apart.
     */
    public void loadPointsFromDb(final int type, final String code) {
        new Thread(){

            @Override
            public void run() {
                Logger.debug("SummaryHandler", "getPoint by db");
                Message message = new Message();
                if (type == 1) {
                    message.obj = addSummaryTotal(loadOrgSummaries(code));
                } else {
                    message.obj = loadGrayPoints(code);
                }
                message.what = 1048596;
                message.arg1 = type;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * This starts from any given parent code rather than from the logged-in employee, so arg1 is
     * always 1 and the result is always a summary list.
     */
    public void loadAggregatedPoints(final String code, final String timeType) {
        new Thread(){

            @Override
            public void run() {
                Logger.debug("SummaryHandler", "getPoint by db");
                Message message = new Message();
                message.obj = addSummaryTotal(listChildSummaries(
                        code, timeType));
                message.what = 1048596;
                message.arg1 = 1;
                handler.sendMessage(message);
            }
        }.start();
    }

    public GrayPointSort getGrayPointSortInfo(String tableName) {
        Logger.debug("SummaryHandler", "getGrayPointSortInfo begin");
        // 当前活动状态
        String timeType = "";
        // Any table name other than the day and week tables falls through to "month".
        if (tableName.equals("ixnofen_today_point_tb")) {
            timeType = "day";
        } else if (tableName.equals("ixnofen_week_point_tb")) {
            timeType = "week";
        } else {
            timeType = "month";
        }
        GrayPointSort grayPointSort = new GrayPointSort();
        Cursor cursor = database.query(
                "ixnofen_graypoint_sort_tb", null, "timeType=?", new String[] {
                    timeType
                }, null, null, null);
        // Only the first matching row is read; an empty industryAvgRate becomes "0", and if no row
        // matches, the fields of the returned object stay unset.
        if (cursor != null && cursor.moveToFirst()) {
            grayPointSort.setEnterpriseAvgRate(cursor.getString(cursor
                    .getColumnIndex("enterpriseAvgRate")));
            grayPointSort.setIndustryAvgRate(TextUtils.isEmpty(cursor
                    .getString(cursor.getColumnIndex("industryAvgRate"))) ? "0"
                    : cursor.getString(cursor.getColumnIndex("industryAvgRate")));
            grayPointSort.setEntRank(cursor.getString(cursor
                    .getColumnIndex("entRank")));
            grayPointSort.setEntTotal(cursor.getString(cursor
                    .getColumnIndex("entTotal")));
        }

        if (cursor != null) {
            cursor.close();
        }

        return grayPointSort;

    }

    /**
     * 根据员工id得到管理员员工相应的相关信息。
     *
     * @param tableName 点数表
     */
    private List<SummaryTable> loadOrgSummaries(String tableName) {
        List<SummaryTable> tableLayouts = new ArrayList<SummaryTable>();
        Cursor cursor = database.query(
                "v30_md_organization", null, "code=?", new String[] {
                    employeeCode
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String isOwner = cursor.getString(cursor
                        .getColumnIndex("isOwner"));
                // An owner sees every node under their own parent, which includes their own row;
                // anyone else sees a single row for themselves with both counts set to 1.
                if (isOwner.equals("1")) {
                    String parentCode = cursor.getString(cursor
                            .getColumnIndex("parentCode"));
                    tableLayouts = listChildSummaries(parentCode, tableName);
                } else {
                    SummaryTable tableLayout = new SummaryTable();
                    tableLayout.setCode(employeeCode);
                    tableLayout.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    tableLayout.setType(cursor.getString(cursor
                            .getColumnIndex("isEmployee")));
                    tableLayout.setEmployeeCount(1);
                    tableLayout.setDenominatorCount(1);
                    SummaryTable point = loadSummaryByCode(
                            tableLayout.getCode(), tableName);
                    if (point != null) {
                        tableLayout.setRedPoint(point.getRedPoint());
                        tableLayout.setBluePoint(point.getBluePoint());
                        tableLayout.setGrayPoint(point.getGrayPoint());
                    } else {
                        tableLayout.setRedPoint("---");
                        tableLayout.setBluePoint("---");
                        tableLayout.setGrayPoint("---");
                    }
                    tableLayouts.add(tableLayout);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return tableLayouts;
    }

    /**
     * 根据id列出其（员工或说部门）的下属的部门（员工）情况。
     *
     * @param parentCode 上级code
     */
    public List<SummaryTable> listChildSummaries(String parentCode,
                                                 String tableName) {
        List<SummaryTable> list = new ArrayList<SummaryTable>();
        Cursor cursor = database.query(
                "v30_md_organization", null, "parentCode=?", new String[] {
                    parentCode
                }, null, null, null);
        if (cursor != null) {
            // A node whose isEmployee is "0" is a non-employee node, so its points are aggregated
            // from its subtree; other nodes read their own row.
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor
                        .getColumnIndex("isEmployee"));
                String code = cursor
                        .getString(cursor.getColumnIndex("code"));
                SummaryTable tableLayout = new SummaryTable();
                SummaryTable point = loadSummaryForNode(code, tableName, type);
                if (point != null) {
                    tableLayout.setBluePoint(point.getBluePoint());
                    tableLayout.setRedPoint(point.getRedPoint());
                    tableLayout.setGrayPoint(point.getGrayPoint());
                } else {
                    tableLayout.setBluePoint("---");
                    tableLayout.setRedPoint("---");
                    tableLayout.setGrayPoint("---");
                }
                tableLayout.setCode(code);
                tableLayout.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                tableLayout.setType(type);
                if (type.equals("0")) {
                    // The employee count is a recursive count of the employees below, while the
                    // weight comes from the aggregated summary, which counts only the descendants
                    // that have points.
                    tableLayout.setEmployeeCount(countEmployees(code));
                    tableLayout.setDenominatorCount(point
                            .getDenominatorCount());
                } else {
                    tableLayout.setEmployeeCount(1);
                    tableLayout.setDenominatorCount(1);
                }
                list.add(tableLayout);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 节点（根节点除外）的点数统计。
     *
     * @param code 节点的code
     * @param tableName 点数表
     * @param type 类型（是否为员工）
     *
     * @return 该结点的各点数或加权平均值
     *
     */
    private SummaryTable loadSummaryForNode(String code,
                                            String tableName, String type) {
        SummaryTable tableLayout = null;
        // The same isEmployee test as in listChildSummaries chooses between the recursive average
        // and a direct row lookup.
        if (type.equals("0")) {
            tableLayout = aggregateChildSummary(code, tableName);
        } else {
            tableLayout = loadSummaryByCode(code, tableName);
        }
        return tableLayout;
    }

    /**
     * 求该组织节点下所有结点的各点数的加权平均值
     *
     * @param parentCode 组织code
     * @param tableName 点数表
     *
     * @return 上述各点数的加权平均值
     */
    private SummaryTable aggregateChildSummary(String parentCode,
                                               String tableName) {
        SummaryTable tableLayout = null;
        List<SummaryTable> list = new ArrayList<SummaryTable>();
        Cursor cursor = database.query(
                "v30_md_organization", null, "parentCode=?", new String[] {
                    parentCode
                }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SummaryTable summary = new SummaryTable();

                if (cursor.getString(cursor.getColumnIndex("isEmployee"))
                        .equals("0")) {
                    // A nested node is averaged recursively, and its denominatorCount, which
                    // computeWeightedTotal set, becomes its weight here; this makes the result an
                    // average over every scored employee in the subtree, truncated at each level.
                    summary = aggregateChildSummary(cursor.getString(cursor
                            .getColumnIndex("code")), tableName);

                    // This replaces the employee count that computeWeightedTotal set with a
                    // recursive count of the employees in the subtree.
                    summary.setEmployeeCount(countEmployees(cursor
                            .getString(cursor.getColumnIndex("code"))));
                } else {
                    summary = loadSummaryByCode(cursor.getString(cursor
                            .getColumnIndex("code")), tableName);
                    summary.setEmployeeCount(1);
                    summary.setDenominatorCount(1);
                }
                summary.setCode(cursor.getString(cursor
                        .getColumnIndex("code")));
                summary.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                list.add(summary);
            }
            // This returns null if the query gave no cursor, because tableLayout stays unset in
            // that case.
            tableLayout = computeWeightedTotal(list);
            cursor.close();
        }
        return tableLayout;
    }

    /**
     * 由结点的code得到该结点的各点数。
     *
     * @param code 结点的code
     * @param tableName 点数表
     *
     * @return 该员工的各点数
     */
    private SummaryTable loadSummaryByCode(
            String code, String tableName) {
        SummaryTable tableLayout = new SummaryTable();
        Cursor cursor = database.query(
                tableName, null, "code=?", new String[] {
                    code
                }, null, null, null);
        if (cursor != null) {
            // A missing row yields "---" for all three points, so computeWeightedTotal leaves that
            // node out of the weights while still counting its employees.
            if (cursor.moveToFirst()) {
                tableLayout.setBluePoint(cursor
                        .getString(cursor.getColumnIndex("bluePoint")));
                tableLayout.setGrayPoint(cursor
                        .getString(cursor.getColumnIndex("grayPoint")));
                tableLayout.setRedPoint(cursor
                        .getString(cursor.getColumnIndex("redPoint")));
            } else {
                tableLayout.setBluePoint("---");
                tableLayout.setGrayPoint("---");
                tableLayout.setRedPoint("---");
            }
            cursor.close();
        }
        return tableLayout;
    }

    /**
     * 各citem加权平均合计。
     *
     * @param tableLayouts citem列表
     *
     * @return 首项插入合计后的列表
     */
    private List<SummaryTable> addSummaryTotal(List<SummaryTable> tableLayouts) {
        // The list is sorted in place, with the highest gray point first and "---" rows last,
        // before the total is inserted; this keeps the "合计" row, typed "1", at index 0 outside the
        // sort.
        Collections.sort(tableLayouts, new SummaryTableComparator());
        SummaryTable tableLayout = computeWeightedTotal(tableLayouts);
        SummaryTable total = new SummaryTable();
        total.setType("1");
        total.setEmployeeCount(tableLayout.getEmployeeCount());
        total.setDenominatorCount(tableLayout.getDenominatorCount());
        total.setBluePoint(tableLayout.getBluePoint());
        total.setRedPoint(tableLayout.getRedPoint());
        total.setGrayPoint(tableLayout.getGrayPoint());
        total.setName("合计");
        tableLayouts.add(0, total);
        return tableLayouts;
    }

    /**
     * 各citem加权平均合计
     *
     * @param tableLayouts citem列表
     *
     * @return 各citem的加权平均值
     */
    private SummaryTable computeWeightedTotal(List<SummaryTable> tableLayouts) {
        // Worked example: an employee with blue 70 and red 20 (weight 1) and a department with
        // blue 50 and red 30 (weight 3) give blue (70+150)/4=55, red (20+90)/4=27, and gray
        // 100-55-27=18.
        SummaryTable tableLayout = new SummaryTable();
        if (tableLayouts != null && tableLayouts.size() != 0) {
            int bluePointTotal = 0;
            int redPointTotal = 0;
            int grayPointTotal = 0;
            int denominatorTotal = 0;
            int employeeCount = 0;
            for (SummaryTable layout : tableLayouts) {
                employeeCount += layout.getEmployeeCount();
                // A row with any "---" point still adds its employees but contributes no weight
                // and no points.
                if (layout.getGrayPoint().equals("---")
                        || layout.getBluePoint().equals("---")
                        || layout.getRedPoint().equals("---")) {
                    continue;
                }
                denominatorTotal += layout.getDenominatorCount();
                // An empty point string counts as 0 rather than excluding the row.
                grayPointTotal += Integer.parseInt(layout.getGrayPoint().equals("")?
                        "0" : layout.getGrayPoint())
                        * layout.getDenominatorCount();
                bluePointTotal += Integer.parseInt(layout.getBluePoint().equals("")?
                        "0" : layout.getBluePoint())
                        * layout.getDenominatorCount();
                redPointTotal += Integer.parseInt(layout.getRedPoint().equals("")?
                        "0" : layout.getRedPoint())
                        * layout
                        .getDenominatorCount();
            }
            tableLayout.setEmployeeCount(employeeCount);
            tableLayout.setDenominatorCount(denominatorTotal);
            // If every row was excluded, the denominator is 0 and all three points become "---",
            // so no division by zero happens.
            if (denominatorTotal > 0) {
                tableLayout.setBluePoint(String.valueOf(bluePointTotal
                        / denominatorTotal));
                // Gray is derived as 100 minus the truncated blue and red averages, so the three
                // shown values always add up to 100.
                tableLayout.setGrayPoint(String.valueOf(100
                        - (bluePointTotal / denominatorTotal)
                        - (redPointTotal / denominatorTotal)));
                tableLayout.setRedPoint(String.valueOf(redPointTotal
                        / denominatorTotal));
            } else {
                tableLayout.setBluePoint("---");
                tableLayout.setGrayPoint("---");
                tableLayout.setRedPoint("---");
            }
        } else {
            tableLayout.setBluePoint("---");
            tableLayout.setGrayPoint("---");
            tableLayout.setRedPoint("---");
            tableLayout.setEmployeeCount(0);
            tableLayout.setDenominatorCount(0);
        }
        return tableLayout;
    }

    /**
     * 显示灰点排名。
     *
     * @param tableName 活动状态（表名）
     *
     * @return 所有员工按灰点的排名
     */

    public List<GrayPoint> loadGrayPoints(String tableName) {
        List<GrayPoint> list = new ArrayList<GrayPoint>();
        // Every employee row in the whole organization table is ranked, not only those under the
        // current user.
        Cursor cursor = database.query(
                "v30_md_organization", null, "isEmployee=?", new String[] {
                    "1"
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // The rows are ordered by grayPoint and only the first is used, so if a code has
                // several rows, the smallest value by that ordering wins; with no row the point is
                // "---".
                Cursor cCursor = database.query(tableName, null, "code=?",
                        new String[] {
                            cursor.getString(cursor.getColumnIndex("code"))
                        }, null, null, "grayPoint");
                if (cCursor != null) {
                    GrayPoint grayPoint = new GrayPoint();
                    if (cCursor.moveToFirst()) {
                        grayPoint
                                .setGrayPoint(cCursor.getString(cCursor
                                        .getColumnIndex("grayPoint")));
                    } else {
                        grayPoint.setGrayPoint("---");
                    }
                    grayPoint.setCode(cursor.getString(cursor
                            .getColumnIndex("code")));
                    list
                            .add(fillGrayPointInfo(grayPoint));
                    cCursor.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The ranking puts the highest gray point first and the employees with no data at the end.
        Collections.sort(list, new GrayPointComparator());
        return list;
    }

    /**
     * 得到员工的name和parentCode。
     */
    private GrayPoint fillGrayPointInfo(GrayPoint grayPoint) {
        Cursor cursor = database.query(
                "v30_md_organization", null, "code=?", new String[] {
                    grayPoint.getCode()
                }, null, null, null);
        if (cursor != null) {
            // If the code is not found, the name, parentCode and department stay unset.
            if (cursor.moveToFirst()) {
                grayPoint.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                grayPoint.setParentCode(cursor.getString(cursor
                        .getColumnIndex("parentCode")));
                grayPoint.setDepartment(buildDepartmentPath(grayPoint
                        .getParentCode()));
            }
            cursor.close();
        }
        return grayPoint;
    }

    /**
     * 得到部门全路径名。
     */
    private String buildDepartmentPath(String parentCode) {
        List<String> array = new ArrayList<String>();
        // The names are collected from the nearest parent up to the root, so the loop joins them
        // in reverse: a chain Team, Dept, Company becomes "Company/Dept/Team".
        collectOrgNames(array, parentCode);
        String department = "";
        for (int i = array.size() - 1; i >= 0; i--) {
            department += array.get(i);
            if (i != 0) {
                department += "/";
            }
        }
        return department;
    }

    /**
     * 存储部门全路径名称到list,应该倒序显示
     */
    private void collectOrgNames(List<String> list, String parentCode) {
        Cursor cursor = database.query(
                "v30_md_organization", null, "code=?", new String[] {
                    parentCode
                }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list.add(cursor.getString(cursor
                        .getColumnIndex("name")));
                String nextParentCode = cursor.getString(cursor
                        .getColumnIndex("parentCode"));
                // The walk stops at parentCode "-1" or at a code that has no row.
                if (!nextParentCode.equals("-1")) {
                    collectOrgNames(list, nextParentCode);
                }
            }
            cursor.close();
        }
    }

    /**
     * 求某部门（organization表）共有多少员工（包含其下属）
     *
     * @param code 要求的部门code
     */
    private int countEmployees(String code) {
        int count = 0;
        Cursor cursor = database.query(
                "v30_md_organization", null, "parentCode=?", new String[] {
                    code
                }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Only employee rows add to the count, and other nodes add the count of their own
                // subtree: a department with 2 employees and a sub-department of 3 gives 5.
                if (cursor.getString(cursor.getColumnIndex("isEmployee"))
                        .equals("0")) {
                    count += countEmployees(cursor.getString(cursor
                            .getColumnIndex("code")));
                } else {
                    count += 1;
                }
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 取出本表的最后更新日期
     */
    public String getTableLastUpdate(String tableName) {
        String lastupdateString = "";
        Cursor cursor = database.query("tsclient_records",
                null,
                "tablename=?",
                new String[] {
                    tableName
                }, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                lastupdateString = cursor.getString(cursor
                        .getColumnIndex("lastupdatetime"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // "---" is returned when there is no record or it is empty; otherwise the stored value is
        // parsed as a long and formatted with the "MM-dd HH:mm" pattern.
        if (lastupdateString.equals("")) {
            return "---";
        } else {
            return NetworkUtil2.formatTime(Long.parseLong(lastupdateString),
                    "MM-dd HH:mm");
        }
    }

    /**
     * 得到指定code的组织的名字。
     */
    public String getOrgName(String code) {
        Cursor cursor = null;
        // "-1" is the root marker here, so the name returned is that of the first node whose
        // parentCode is "-1".
        if (code.equals("-1")) {
            cursor = database.query(
                    "v30_md_organization", null, "parentCode=?", new String[] {
                        code
                    }, null, null, null);
        } else {
            cursor = database.query(
                    "v30_md_organization", null, "code=?", new String[] {
                        code
                    }, null, null, null);
        }
        String name = "";
        // An empty string means no node matched.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor
                        .getColumnIndex("name"));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * 得到指定设备id员工的code。
     *
     * @param deviceId 员工设备Id
     */
    public String getOrgCodeByDevice(String deviceId) {
        Cursor cursor = database.query(
                "v30_md_organization", null, "deviceId=?", new String[] {
                    deviceId
                }, null, null, null);
        String code = "";
        if (cursor != null) {
            // Only the first node registered to the device id is used, and "" comes back when none
            // matches.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                code = cursor
                        .getString(cursor.getColumnIndex("code"));
            }
            cursor.close();
        }
        return code;
    }

    /**
     * 得到指定code组织的上级code。
     *
     */
    public String getParentCode(String code) {
        Cursor cursor = database.query(
                "v30_md_organization", null, "code=?", new String[] {
                    code
                }, null, null, null);
        // An empty string means the code was not found.
        String parentCode = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parentCode = cursor.getString(cursor
                        .getColumnIndex("parentCode"));
            }
            cursor.close();
        }
        return parentCode;
    }

    /**
     * Orders by gray point from highest to lowest, with "---" after every number and equal strings
     * treated as equal: "30", "---", "45" sorts to "45", "30", "---".
     */
    class SummaryTableComparator implements Comparator<SummaryTable> {
        @Override
        public int compare(SummaryTable lhs, SummaryTable rhs) {
            int result = 0;
            if (!lhs.getGrayPoint().equals(rhs.getGrayPoint())) {
                if (lhs.getGrayPoint().equals("---")
                        && !rhs.getGrayPoint().equals("---")) {
                    result = 1;
                } else if (rhs.getGrayPoint().equals("---")
                        && !lhs.getGrayPoint().equals("---")) {
                    result = -1;
                } else {
                    if (Integer.parseInt(lhs.getGrayPoint()) < Integer
                            .parseInt(rhs.getGrayPoint())) {
                        result = 1;
                    } else if (Integer.parseInt(lhs.getGrayPoint()) != Integer
                            .parseInt(rhs.getGrayPoint())) {
                        result = -1;
                    }
                }
            }
            return result;
        }
    }

    /**
     * The same ordering as SummaryTableComparator, applied to ranking entries.
     */
    class GrayPointComparator implements Comparator<GrayPoint> {

        @Override
        public int compare(GrayPoint lhs, GrayPoint rhs) {
            int result = 0;
            if (!lhs.getGrayPoint().equals(rhs.getGrayPoint())) {
                if (lhs.getGrayPoint().equals("---")
                        && !rhs.getGrayPoint().equals("---")) {
                    result = 1;
                } else if (rhs.getGrayPoint().equals("---")
                        && !lhs.getGrayPoint().equals("---")) {
                    result = -1;
                } else {
                    if (Integer.parseInt(lhs.getGrayPoint()) < Integer
                            .parseInt(rhs.getGrayPoint())) {
                        result = 1;
                    } else if (Integer.parseInt(lhs.getGrayPoint()) != Integer
                            .parseInt(rhs.getGrayPoint())) {
                        result = -1;
                    }
                }
            }
            return result;
        }
    }
}
