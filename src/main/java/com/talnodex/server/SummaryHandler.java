/*
 * Builds the point-summary and gray-point ranking data for a screen, reading an organization table
 * and three per-period point tables from the local database and posting the results to the
 * caller's Handler. An organization tree is stored as rows linked by parentCode, with isEmployee
 * marking departments ("0") and employees ("1"). For the summary page, rows for the current user
 * or their department get their blue, red and gray rates, and departments are aggregated
 * recursively through summation. A weighted total row is then put on top. For the ranking page,
 * every employee is listed with a department path and sorted by gray rate. The sync, getPoint and
 * getDeptmentSummary entry points deliver their lists as Message.obj, with Message.what giving the
 * outcome and arg1 giving the page type.
 */
package com.talnodex.server;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.GrayPoint;
import com.talnodex.dao.GrayPointSort;
import com.talnodex.dao.SummaryTable;
import com.talnodex.http.RequestHandle;
import com.talnodex.statistics.Statistics;
import com.talnodex.sync.AutoSynczation;
import com.talnodex.sync.SynchronizedListener;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 位置点汇总表查询类
 */
public class SummaryHandler {

    public static final String TAG = "SummaryHandler";
    /**
     * Used by syncLocationPoint to start the partial table sync.
     */
    private Context context;
    /**
     * Receives every result Message; the caller reads what for the outcome, arg1 for the page and
     * obj for the list.
     */
    private Handler handler;
    // 数据库连接类
    private DbOperator db = null;
    /**
     * Set by syncLocationPoint while a sync is running, so that cancelSyncLocationPoint can abort
     * it; it stays null when there was no network.
     */
    private RequestHandle requestHandle;

    // 请求失败
    public static final int SYNC_DATA_ERROR = 1048594;
    /**
     * Declared alongside the other result codes, but none of the methods here send it.
     */
    public static final int SYNC_DATA_TIMEOUT = 1048593;
    // 表短无网络
    public static final int SYNC_DATA_NONET = 1048595;
    // 表数据请求完成
    public static final int SYNC_DATA_SUCCESS = 1048592;
    // 请求数据库
    public static final int GET_DATA_DB = 1048596;

    /**
     * Page types copied into Message.arg1; PAGE_POINT_SUMMARY selects the totalSummary list and
     * any other value selects the getGrayPointSort list.
     */
    public static final int PAGE_GRAY_SORT = 0;
    public static final int PAGE_POINT_SUMMARY = 1;

    /**
     * The three period tables share the TableColnum columns; callers pass one of them as tableName
     * to choose the period.
     */
    public static final String TABLE_NAME_TODAY = "ixnofen_today_point_tb";
    public static final String TABLE_NAME_WEEK = "ixnofen_week_point_tb";
    public static final String TABLE_NAME_MONTH = "ixnofen_month_point_tb";
    public static final String TABLE_NAME_SORT = "ixnofen_graypoint_sort_tb";
    public static final String TABLE_NAME_ORG = "v30_md_organization";

    // 部门标识
    public static final String DEPARTMENT = "0";
    // 员工标识
    public static final String EMPLOYEE = "1";

    /**
     * Placeholder for a missing rate; summation leaves rows carrying it out of the weighted
     * averages and both comparators sort it last.
     */
    public static final String POINT_VALUE_NULL = "---";
    // 部门所有者标识
    public static final String DEPARTMENT_OWNER = "1";
    // 顶层父部门id
    public static final String STACK_TOP = "-1";
    /**
     * The code of the current user in the organization table; getSummarys uses it to decide
     * between the department view and the personal view.
     */
    private String employeeCode;

    /**
     * db is assigned before initEmployeeCode runs because the device-id fallback in that method
     * queries the database.
     */
    public SummaryHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        db = DbOperator.getInstance(context);
        initEmployeeCode(this.context);
    }
    
    /**
     * Resolves employeeCode in three steps: the cached value, then a fixed code when
     * Config.isDemo() is true, then a lookup by the persisted user id when the result is still the
     * empty string.
     */
    public void initEmployeeCode(Context context){
    	employeeCode = SharedPreferenceTools.getInstance(context).getCache("employeeCode");
    	
    	if(Config.isDemo()){
			employeeCode = "851141259";
		}
    	
        if ("".equals(employeeCode)) {
            employeeCode = getCodeByDeviceId(PersistentSharedConfig.getUserId(context));
        }
    }

    /**
     * 取消位置点汇总表网络请求
     */
    public void cancelSyncLocationPoint() {
        // Cancels the running sync and drops the handle, so a second call does nothing.
        if (requestHandle != null) {
            requestHandle.cancel(true);
            requestHandle = null;
        }
    }

    /**
     * 同步服务器端的位置点汇总表
     *
     * @param type
     * @param tableName
     */
    public void syncLocationPoint(final int type, final String tableName) {

        // Both branches send exactly one Message built from the local tables; only what tells
        // whether fresh server data was fetched.
        boolean netAvailable = DeviceTools.isNetworkAvailable(this.context);

        if (netAvailable) {// 有网络时

            LogApi.getInstance("talnodex/log/").debug(TAG, "syncLocationPoint net true");
            // initalPart syncs the summary, week, month, ranking and organization tables together,
            // so the listener reads the local tables again only after all of them have been
            // updated.
            AutoSynczation autosync = new AutoSynczation(context);

            String[] tableNames = {TABLE_NAME_TODAY, TABLE_NAME_WEEK,
                    TABLE_NAME_MONTH, TABLE_NAME_SORT, TABLE_NAME_ORG};
            requestHandle = autosync.initalPart(tableNames, new SynchronizedListener() {

                @Override
                public void syncSuccess() {
                    // Failure still sends the locally cached data; only what differs,
                    // SYNC_DATA_SUCCESS here and SYNC_DATA_ERROR in syncFailure.
                    Message msg = handler.obtainMessage();
                    if (type == PAGE_POINT_SUMMARY) {
                        msg.obj = totalSummary(getSummarys(tableName));
                    } else {
                        msg.obj = getGrayPointSort(tableName);

                    }
                    msg.arg1 = type;

                    msg.what = SYNC_DATA_SUCCESS;
                    handler.sendMessage(msg);
                }

                @Override
                public void syncFailure() {
                    Message msg = handler.obtainMessage();
                    if (type == PAGE_POINT_SUMMARY) {
                        msg.obj = totalSummary(getSummarys(tableName));
                    } else {
                        msg.obj = getGrayPointSort(tableName);
                    }
                    msg.what = SYNC_DATA_ERROR;
                    msg.arg1 = type;
                    handler.sendMessage(msg);
                }

            });

        } else {// 无网络时
            LogApi.getInstance("talnodex/log/").debug(TAG, "syncLocationPoint net false");
            // Without network the database is read on the calling thread, unlike getPoint, which
            // reads it on a new thread.
            Message msg = new Message();
            if (type == PAGE_POINT_SUMMARY) {
                msg.obj = totalSummary(getSummarys(tableName));
            } else {
                msg.obj = getGrayPointSort(tableName);
            }

            msg.what = SYNC_DATA_NONET;
            msg.arg1 = type;

            handler.sendMessage(msg);

            // Statistics.getSync is called with the literal "2" only in the no-network branch.
            Statistics.getSync(context, "2");
        }

    }

    /**
     * 查询位置点汇总数据
     *
     * @param type
     * @param tableName
     */
    public void getPoint(final int type, final String tableName) {

        // Reads only the local tables on a background thread and replies with GET_DATA_DB; it
        // starts no network request.
        new Thread() {

            public void run() {

                LogApi.getInstance("talnodex/log/").debug(TAG, "getPoint by db");

                Message msg = new Message();

                if (type == PAGE_POINT_SUMMARY) {
                    msg.obj = totalSummary(getSummarys(tableName));
                } else {
                    msg.obj = getGrayPointSort(tableName);
                }

                msg.what = GET_DATA_DB;
                msg.arg1 = type;

                handler.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * 查询部门的位置点汇总数据
     *
     * @param code
     * @param tableName
     */
    public void getDeptmentSummary(final String code, final String tableName) {

        // Drills down into one department: the list holds the direct children of code plus a total
        // row, and arg1 is always PAGE_POINT_SUMMARY.
        new Thread() {

            public void run() {

                LogApi.getInstance("talnodex/log/").debug(TAG, "getPoint by db");

                Message msg = new Message();

                msg.obj = totalSummary(getDeptSummary(code, tableName));

                msg.what = GET_DATA_DB;
                msg.arg1 = PAGE_POINT_SUMMARY;

                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 查询灰点点排序详细信息
     *
     * @param tableName
     * @return
     */
    public GrayPointSort getGrayPointSortInfo(String tableName) {

        LogApi.getInstance("talnodex/log/").debug(TAG, "getGrayPointSortInfo begin");

        String timeType = "";

        // TABLE_NAME_TODAY maps to "day" and TABLE_NAME_WEEK to "week"; any other name,
        // TABLE_NAME_MONTH included, falls through to "month".
        if (tableName.equals(SummaryHandler.TABLE_NAME_TODAY)) {
            timeType = "day";
        } else if (tableName.equals(SummaryHandler.TABLE_NAME_WEEK)) {
            timeType = "week";
        } else {
            timeType = "month";
        }

        GrayPointSort vo = new GrayPointSort();
        // Only the first row with this timeType is read; when there is none, the returned object
        // keeps its fields unset.
        Cursor cursor = db.query(SummaryHandler.TABLE_NAME_SORT, null, "timeType=?", new String[]{timeType},
                null, null, null);
        if (null != cursor && cursor.moveToFirst()) {
            vo.setEnterpriseAvgRate(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_EAVG_RATE)));
            // An empty or null industry average is stored as "0", while the other three fields are
            // copied as they are.
            vo.setIndustryAvgRate(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_IAVG_RATE))) ? "0" : cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_IAVG_RATE)));
            vo.setEntRank(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_ENT_RANK)));
            vo.setEntTotal(cursor.getString(cursor.getColumnIndex(GrayPointColnum.COLNUM_ENT_TOTAL)));
        }
        if (null != cursor) {
            cursor.close();
        }

        return vo;
    }

    /**
     * 从数据库根据管理员的code查询相应部门的位置点汇总数据
     *
     * @param tableName
     * @return
     */
    private List<SummaryTable> getSummarys(String tableName) {

        List<SummaryTable> list = new ArrayList<SummaryTable>();
        // Looks up the current user's own organization row; if there is none, the list stays empty
        // and totalSummary returns only a total row with "---" rates and a zero count.
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "code=?", new String[]{this.employeeCode},
                null, null, null);
        if (null != cursor && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // An owner sees the members of the department their own row belongs to (their
                // parentCode), and anyone else sees a single row for themselves.
                boolean isOwner = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISOWNER))
                        .equals(DEPARTMENT_OWNER);
                if (isOwner) {// 如果是部门所有者
                    list = getDeptSummary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE)),
                            tableName);
                } else {
                    SummaryTable vo = new SummaryTable();
                    vo.setCode(this.employeeCode);
                    vo.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
                    vo.setType(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE)));
                    // A single employee counts as one person and one unit of weight in summation.
                    vo.setEmployeeCount(1);
                    vo.setDenominatorCount(1);
                    SummaryTable pointVo = queryPerSumary(vo.getCode(), tableName);
                    if (pointVo != null) {
                        vo.setRedPoint(pointVo.getRedPoint());
                        vo.setBluePoint(pointVo.getBluePoint());
                        vo.setGrayPoint(pointVo.getGrayPoint());
                    } else {
                        vo.setRedPoint(POINT_VALUE_NULL);
                        vo.setBluePoint(POINT_VALUE_NULL);
                        vo.setGrayPoint(POINT_VALUE_NULL);
                    }
                    list.add(vo);
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }

        return list;
    }

    /**
     * 根据传入的部门code查询部门下所有人的位置点汇总
     *
     * @param code
     * @return
     */
    public List<SummaryTable> getDeptSummary(String code, String tableName) {
        List<SummaryTable> list = new ArrayList<SummaryTable>();

        // Builds one row per direct child of code. A department child gets rates aggregated over
        // its whole subtree, a person count from getDeptNumber and the aggregate's denominator; an
        // employee child gets its own rates with both counts set to 1.
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "parentCode=?", new String[]{code},
                null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                SummaryTable vo = new SummaryTable();
                String isEmployee = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE));
                String ccode = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE));
                SummaryTable point = querySumByCode(ccode, tableName, isEmployee);
                if (point != null) {
                    vo.setBluePoint(point.getBluePoint());
                    vo.setRedPoint(point.getRedPoint());
                    vo.setGrayPoint(point.getGrayPoint());
                } else {
                    vo.setBluePoint(POINT_VALUE_NULL);
                    vo.setRedPoint(POINT_VALUE_NULL);
                    vo.setGrayPoint(POINT_VALUE_NULL);
                }
                vo.setCode(ccode);
                vo.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
                vo.setType(isEmployee);
                if (isEmployee.equals(DEPARTMENT)) {
                    vo.setEmployeeCount(getDeptNumber(ccode));
                    vo.setDenominatorCount(point.getDenominatorCount());
                } else {
                    vo.setEmployeeCount(1);
                    vo.setDenominatorCount(1);
                }
                list.add(vo);
            }

            cursor.close();
        }
        return list;
    }

    /**
     * 根据code和type判定需查询的是部门还是个人
     *
     * @param code
     * @param tableName
     * @param type
     * @return 查询结果
     */
    private SummaryTable querySumByCode(String code, String tableName, String type) {

        // DEPARTMENT ("0") goes to the recursive department aggregate; any other isEmployee value
        // is treated as one person.
        if (type.equals(DEPARTMENT)) {
            return queryDeptSummary(code, tableName);
        } else {
            return queryPerSumary(code, tableName);
        }
    }

    /**
     * 根据传入的部门code查询部门的位置点汇总
     *
     * @param code
     * @return
     */
    private SummaryTable queryDeptSummary(String code, String tableName) {
        // Returns null when the query yields no cursor; otherwise it returns summation over all
        // children, or the "---" result with zero counts when the department has no children.
        SummaryTable vo = null;
        List<SummaryTable> list = new ArrayList<SummaryTable>();

        Cursor cursor = db.query(TABLE_NAME_ORG, null, "parentCode=?",
                new String[]{code}, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                SummaryTable summaryTable = new SummaryTable();
                if (cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE))
                        .equals(DEPARTMENT)) {
                    // Recursion goes down nested departments, so a sub-department enters the
                    // parent's average weighted by its own denominator, the number of rated
                    // employees below it. For example, a sub-department with 3 rated employees at
                    // blue 40 and a direct employee at blue 80 give a blue rate of (40*3+80*1)/4 =
                    // 50.
                    summaryTable = queryDeptSummary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)),
                            tableName);
                    summaryTable.setEmployeeCount(getDeptNumber(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE))));
                } else {
                    summaryTable = queryPerSumary(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)),
                            tableName);
                    summaryTable.setEmployeeCount(1);
                    summaryTable.setDenominatorCount(1);
                }
                summaryTable.setCode(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)));
                summaryTable.setName(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
                list.add(summaryTable);
            }
            vo = summation(list);

            cursor.close();
        }
        return vo;
    }

    /**
     * 根据code查询个人位置点汇总表
     *
     * @param code
     * @return 查询结果
     */
    private SummaryTable queryPerSumary(String code, String tableName) {
        // Reads the first row for code in the chosen period table; no row gives the "---" triple,
        // so this person is left out of weighted averages.
        SummaryTable vo = new SummaryTable();
        Cursor cursor = db.query(tableName, null, "code=?", new String[]{code}, null, null, null);
        if (null != cursor) {

            if (cursor.moveToFirst()) {
                vo.setBluePoint(cursor.getString(cursor
                        .getColumnIndex(TableColnum.COLNUM_BLUEPOINT)));
                vo.setGrayPoint(cursor.getString(cursor
                        .getColumnIndex(TableColnum.COLNUM_GRAYPOINT)));
                vo.setRedPoint(cursor.getString(cursor
                        .getColumnIndex(TableColnum.COLNUM_REDPOINT)));
            } else {
                vo.setBluePoint(POINT_VALUE_NULL);
                vo.setGrayPoint(POINT_VALUE_NULL);
                vo.setRedPoint(POINT_VALUE_NULL);
            }

            cursor.close();
        }
        return vo;
    }

    /**
     * 主页获取位置点汇总表
     *
     * @param tableName
     */
    public List<SummaryTable> getTotalSummary(String tableName) {

        // The synchronous form of the PAGE_POINT_SUMMARY result, computed on the caller's thread.
        return totalSummary(getSummarys(tableName));
    }

    /**
     * 设置汇总行,并将汇总行放进列表
     *
     * @param list
     * @return 加入汇总行后的列表
     */
    private List<SummaryTable> totalSummary(List<SummaryTable> list) {
        // Sorting happens before the total row is inserted at index 0, so the total always stays
        // first and the sort only orders the member rows.
        SummaryPointComparator comparatorr = new SummaryPointComparator();
        Collections.sort(list, comparatorr);// 按灰点率排序
        SummaryTable total = summation(list);
        SummaryTable vo = new SummaryTable();
        // Type "1" equals EMPLOYEE, so the total row is typed as an employee row rather than a
        // department.
        vo.setType("1");
        vo.setEmployeeCount(total.getEmployeeCount());
        vo.setDenominatorCount(total.getDenominatorCount());
        vo.setBluePoint(total.getBluePoint());
        vo.setRedPoint(total.getRedPoint());
        vo.setGrayPoint(total.getGrayPoint());
        vo.setName("合计");

        list.add(0, vo);
        return list;
    }

    /**
     * 数据的汇总
     *
     * @param list
     * @return 汇总结果
     */
    private SummaryTable summation(List<SummaryTable> list) {
        // Computes a weighted integer average: each row's blue and red rates are multiplied by its
        // denominator, summed, and divided by the total denominator. Gray is taken as 100 minus
        // the averaged blue and red, not from the summed gray values.
        SummaryTable vo = new SummaryTable();

        if (list != null && list.size() != 0) {
            int grayPoint = 0;
            int bluePoint = 0;
            int redPoint = 0;
            int allPerson = 0;
            int denomicator = 0;
            for (SummaryTable sum : list) {
                // Every row adds to the person count, including rows whose rates are "---".
                allPerson += sum.getEmployeeCount();
                // A row with "---" in any one of its three rates adds neither weight nor points,
                // so it cannot lower the averages.
                if (!(sum.getGrayPoint().equals(POINT_VALUE_NULL)
                        || sum.getBluePoint().equals(POINT_VALUE_NULL) || sum
                        .getRedPoint().equals(POINT_VALUE_NULL))) {
                    denomicator += sum.getDenominatorCount();
                    // An empty rate string counts as 0 but still adds its weight.
                    grayPoint += Integer.parseInt(sum.getGrayPoint().equals("") ? "0"
                            : sum.getGrayPoint())
                            * sum.getDenominatorCount();
                    bluePoint += Integer.parseInt(sum.getBluePoint().equals("") ? "0"
                            : sum.getBluePoint())
                            * sum.getDenominatorCount();
                    redPoint += Integer.parseInt(sum.getRedPoint().equals("") ? "0" : sum
                            .getRedPoint())
                            * sum.getDenominatorCount();
                }
            }
            vo.setEmployeeCount(allPerson);
            vo.setDenominatorCount(denomicator);

            if (denomicator > 0) {
                // Each division truncates separately. Example: A has blue 50, red 30, weight 2 and
                // B has blue 40, red 20, weight 1, so blue = 140/3 = 46, red = 80/3 = 26 and gray
                // = 100-46-26 = 28.
                vo.setBluePoint(String.valueOf(bluePoint / denomicator));// 蓝点率
                vo.setGrayPoint(String.valueOf(100 - bluePoint
                        / denomicator - redPoint / denomicator));// 灰点率
                vo.setRedPoint(String.valueOf(redPoint
                        / denomicator));// 红点率
            } else {
                vo.setBluePoint(POINT_VALUE_NULL);
                vo.setGrayPoint(POINT_VALUE_NULL);
                vo.setRedPoint(POINT_VALUE_NULL);
            }
        } else {
            vo.setBluePoint(POINT_VALUE_NULL);
            vo.setGrayPoint(POINT_VALUE_NULL);
            vo.setRedPoint(POINT_VALUE_NULL);
            vo.setEmployeeCount(0);
            vo.setDenominatorCount(0);
        }

        return vo;
    }

    /**
     * 获取翻页排序列表数据
     *
     * @param tableName
     * @return
     */
    public List<GrayPoint> getGrayPointSort(String tableName) {
        List<GrayPoint> list = new ArrayList<GrayPoint>();
        // Ranks every employee row in the organization table, whichever department it belongs to.
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "isEmployee=?",
                new String[]{EMPLOYEE}, null, null, null);

        if (null != cursor && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Cursor pointCursor = db.query(tableName, null, "code=?",
                        new String[]{cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE))},
                        null, null, TableColnum.COLNUM_GRAYPOINT);
                if (null != pointCursor) {
                    GrayPoint vo = new GrayPoint();
                    if (pointCursor.moveToFirst()) {
                        vo.setGrayPoint(pointCursor.getString(pointCursor.getColumnIndex(TableColnum.COLNUM_GRAYPOINT)));
                    } else {
                        // Employees with no row in the period table get "---" and so end up last
                        // after sorting.
                        vo.setGrayPoint(POINT_VALUE_NULL);
                    }
                    vo.setCode(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)));
                    // Fills in the name, parentCode and the full department path from the
                    // organization table.
                    vo = getNameAndDeptByCode(vo);
                    list.add(vo);
                    pointCursor.close();
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        GrayPointComparator comparatorr = new GrayPointComparator();
        // Sorted by GrayPointComparator with the highest gray rate first.
        Collections.sort(list, comparatorr);// 按灰点率排序
        return list;
    }

    /**
     * 根据code查询名字和部门
     */
    private GrayPoint getNameAndDeptByCode(GrayPoint vo) {

        // If the code has no organization row, vo is returned with only its code and gray rate
        // set.
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "code=?",
                new String[]{vo.getCode()}, null, null, null);

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                vo.setName(cursor.getString(cursor
                        .getColumnIndex(OrgColnum.COLNUM_NAME)));
                vo.setParentCode(cursor.getString(cursor
                        .getColumnIndex(OrgColnum.COLNUM_PARENTCODE)));
                vo.setDepartment(getDeptName(vo.getParentCode()));
            }
            cursor.close();
        }
        return vo;
    }

    /**
     * 根据部门code查出部门名字
     */
    private String getDeptName(String parentCode) {
        // The names are collected from the given department upward and then joined in reverse with
        // "/". Example: a team whose parent is a division with parentCode "-1" gives the list
        // [team, division] and the result "division/team".
        String deptName = "";
        List<String> list = new ArrayList<String>();
        getDeptNameByCode(list, parentCode);
        // Walking the list backward puts the topmost department first; the separator goes between
        // names only, so a single name has no "/".
        for (int i = list.size() - 1; i >= 0; i--) {
            deptName += list.get(i);
            if (i != 0) {
                deptName += "/";
            }
        }
        return deptName;
    }

    /**
     * 根据code递归查出上级部门名字
     */
    private void getDeptNameByCode(List<String> list, String code) {
        // Adds this department's name, then follows parentCode upward until a row whose parent is
        // STACK_TOP, which is still added itself.
        Cursor deptCursor = db.query(TABLE_NAME_ORG, null, "code=?",
                new String[]{code}, null, null, null);
        if (null != deptCursor) {
            if (deptCursor.moveToFirst()) {
                list.add(deptCursor.getString(deptCursor.getColumnIndex(OrgColnum.COLNUM_NAME)));
                String parentCode = deptCursor.getString(deptCursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE));
                // The walk also stops when a code has no row, so a broken parent link ends the
                // path early instead of failing.
                if (!parentCode.equals(STACK_TOP)) {// 递归条件为部门父节点id不为"-1"
                    getDeptNameByCode(list, parentCode);
                }
            }
            deptCursor.close();
        }
    }

    /**
     * 获取部门下的总人数
     */
    private int getDeptNumber(String deptCode) {
        // Counts employee rows in the whole subtree by recursing into child departments;
        // departments themselves are not counted, so an empty department gives 0.
        int members = 0;
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "parentCode=?", new String[]{deptCode},
                null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_ISEMPLOYEE))
                        .equals(DEPARTMENT)) {
                    members += getDeptNumber(cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_CODE)));
                } else {
                    members++;
                }
            }
            cursor.close();
        }
        return members;
    }

    /**
     * 获取表上次更新的时间
     */
    public String getLastUpdatetime(String tableName) {

        String time = "";

        // Reads the sync time recorded for tableName in tsclient_records.
        Cursor c = db.query("tsclient_records", null, "tablename=?",
                new String[]{tableName}, null, null, null);
        if (null != c && c.getCount() > 0) {
            if (c.moveToFirst()) {
                time = c.getString(c.getColumnIndex("lastupdatetime"));
            }
        }
        if (null != c) {
            c.close();
        }

        // An empty time gives "---"; otherwise the stored value is parsed as a long and formatted
        // by DeviceTools.getDate as "MM-dd HH:mm".
        return time.equals("") ? POINT_VALUE_NULL : DeviceTools.getDate(Long.parseLong(time), "MM-dd HH:mm");
    }

    /**
     * 获取当前部门名称
     */
    public String getCurrentDeptName(String code) {
        String name = "";
        Cursor cursor;
        // For STACK_TOP there is no row with that code, so the name comes from the first row whose
        // parent is "-1", the top of the tree.
        if (code.equals(STACK_TOP)) {
            cursor = db.query(TABLE_NAME_ORG, null, "parentCode=?",
                    new String[]{code}, null, null, null);
        } else {
            cursor = db.query(TABLE_NAME_ORG, null, "code=?", new String[]{code}, null,
                    null, null);
        }
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                name = cursor
                        .getString(cursor.getColumnIndex(OrgColnum.COLNUM_NAME));
            }
            cursor.close();
        }
        // Returns an empty string when no row matches.
        return name;
    }

    /**
     * 获取管理员本人的code
     *
     * @param deviceId
     * @return
     */
    public String getCodeByDeviceId(String deviceId) {

        // Returns an empty string when no organization row has this deviceId; initEmployeeCode
        // then keeps that empty value.
        String code = "";

        Cursor c = db.query(TABLE_NAME_ORG, null, "deviceId=?", new String[]{deviceId},
                null, null, null);

        if (null != c && c.getCount() > 0) {

            if (c.moveToFirst()) {

                code = c.getString(c.getColumnIndex(OrgColnum.COLNUM_CODE));
            }

        }
        if (null != c) {
            c.close();
        }

        return code;
    }

    /**
     * 根据code获取上级部门code
     *
     * @param code
     * @return
     */
    public String getCurrentName(String code) {
        // Despite the name, this returns the parentCode column of the row, or an empty string when
        // the code has no row.
        String name = "";
        Cursor cursor = db.query(TABLE_NAME_ORG, null, "code=?", new String[]{code}, null,
                null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OrgColnum.COLNUM_PARENTCODE));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * 位置点汇总表数据比较类（按照灰点率降序排列）
     */
    class SummaryPointComparator implements Comparator {
        /**
         * Numeric gray rates sort in descending order and "---" sorts after any number. Example:
         * "30" against "12" returns -1, so 30 comes first. Equal strings return 0 before any
         * parsing.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            SummaryTable p1 = (SummaryTable) arg0;
            SummaryTable p2 = (SummaryTable) arg1;
            int result = 0;// 按灰点率降序排列

            if (!p1.getGrayPoint().equals(p2.getGrayPoint())) {
                if (p1.getGrayPoint().equals(POINT_VALUE_NULL)
                        && !p2.getGrayPoint().equals(POINT_VALUE_NULL)) {
                    result = 1;
                } else if (p2.getGrayPoint().equals(POINT_VALUE_NULL)
                        && !p1.getGrayPoint().equals(POINT_VALUE_NULL)) {
                    result = -1;
                } else if (Integer.parseInt(p1.getGrayPoint()) < Integer.parseInt(p2.getGrayPoint())) {
                    result = 1;
                } else if (Integer.parseInt(p1.getGrayPoint()) != Integer.parseInt(p2.getGrayPoint())) {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * 灰点排序数据比较类（按灰点率降序排列）
     */
    class GrayPointComparator implements Comparator {
        /**
         * Uses the same ordering rules as SummaryPointComparator, applied to the GrayPoint rows of
         * the ranking page.
         */
        @Override
        public int compare(Object arg0, Object arg1) {
            GrayPoint p1 = (GrayPoint) arg0;
            GrayPoint p2 = (GrayPoint) arg1;
            int result = 0;// 按灰点率降序排列
            if (!p1.getGrayPoint().equals(p2.getGrayPoint())) {
                if (p1.getGrayPoint().equals(POINT_VALUE_NULL)
                        && !p2.getGrayPoint().equals(POINT_VALUE_NULL)) {
                    result = 1;
                } else if (p2.getGrayPoint().equals(POINT_VALUE_NULL)
                        && !p1.getGrayPoint().equals(POINT_VALUE_NULL)) {
                    result = -1;
                } else if (Integer.parseInt(p1.getGrayPoint()) < Integer.parseInt(p2.getGrayPoint())) {
                    result = 1;
                } else if (Integer.parseInt(p1.getGrayPoint()) != Integer.parseInt(p2.getGrayPoint())) {
                    result = -1;
                }
            }
            return result;
        }
    }

    /**
     * 位置点汇总表字段
     */
    class TableColnum {
        /**
         * Column names shared by the today, week and month point tables.
         */
        public static final String COLNUM_CODE = "code";
        public static final String COLNUM_TYPE = "type";
        public static final String COLNUM_GRAYPOINT = "grayPoint";
        public static final String COLNUM_BLUEPOINT = "bluePoint";
        public static final String COLNUM_REDPOINT = "redPoint";
    }

    /**
     * 灰点排序表字段
     */
    class GrayPointColnum {
        /**
         * Columns of the ranking-summary table, which is filtered by timeType in
         * getGrayPointSortInfo.
         */
        public static final String COLNUM_EAVG_RATE = "enterpriseAvgRate";
        public static final String COLNUM_IAVG_RATE = "industryAvgRate";
        public static final String COLNUM_ENT_RANK = "entRank";
        public static final String COLNUM_ENT_TOTAL = "entTotal";
    }

    /**
     * 组织机构表字段
     */
    class OrgColnum {
        /**
         * Column names of the organization table; isEmployee holds "0" for a department and "1"
         * for an employee, and isOwner holds "1" for a department owner.
         */
        public static final String COLNUM_CODE = "code";
        public static final String COLNUM_NAME = "name";
        public static final String COLNUM_ISOWNER = "isOwner";
        public static final String COLNUM_PARENTCODE = "parentCode";
        public static final String COLNUM_ISEMPLOYEE = "isEmployee";
    }
}
