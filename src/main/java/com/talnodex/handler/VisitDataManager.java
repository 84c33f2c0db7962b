/*
 * Keeps a device-local record of customer visits and subordinate work tasks in step with a server,
 * and answers the screens' queries over that record. Each sync request posts a JSON
 * "downlinkReqStr" to AppConfig.getSyncUrl(). Its response handler passes the body to
 * saveSelfVisitHistory, saveSubVisitPlans or saveWorkTasks, which parse each record and write it
 * through an exists-then-update-or-insert step. Readers build SQL over the same tables, map cursor
 * rows to VisitEntity or SubWorkTaskModle, and can attach a CustomerModle found through
 * CustomerListManager. getVisitsForDate merges a day's plan customers with stored history, and the
 * counting and completion helpers build on such lists. Days are day-start millisecond values
 * spanning 86400000 ms, and most methods catch their own exceptions and hand back null, empty or
 * zeroed results.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.SubWorkTaskModle;
import com.talnodex.entity.VisitEntity;
import com.talnodex.entity.VisitPlanEntity;
import com.talnodex.fragment.VisitFragment;
import com.talnodex.log.Logger;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.sync.SyncCallback;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the only field is the log tag, so calls share nothing beyond the
 * database reached through DbHelper.getInstance and the HTTP client from
 * SOSApplication.getAppDataHolder.
 */
public class VisitDataManager {
    /**
     * Tag for the Logger calls in this class, including those inside the anonymous response
     * handlers; the timing and SQL logs use a separate literal tag.
     */
    private static String logTag = "VisitPlanTools";

    /***
     * 根据日期查询拜访计划
     */
    public static VisitPlanEntity queryVisitPlan(Context cx, Long planDate) {
        // Reads the plan row whose planDate column equals the given value written as decimal text;
        // a null Long becomes the text "null" through string concatenation and so matches no
        // numeric plan date.
        DbHelper dbHelper = DbHelper.getInstance(cx);
        String tableName = "v30_visitplan_tb";
        String filter = "planDate=?";
        String[] filterArgs = new String[]{planDate + ""};
        Cursor c = null;
        VisitPlanEntity planEntity = null;
        try {
            String[] queryProjection = new String[]{"code", "planDate", "customerCodes"};

            // The three empty strings fill the group-by, having and order-by slots, so when
            // several rows share a planDate the one read below is whichever the database returns
            // first.
            c = dbHelper.query(tableName, queryProjection, filter, filterArgs, "", "", "");
            // With no matching row planEntity stays null, which getVisitsForDate and
            // getPlanCustomers both take to mean there is no plan for the day.
            if (c.moveToFirst()) {
                planEntity = new VisitPlanEntity();
                String customerCodes = c.getString(c.getColumnIndex("customerCodes"));
                String code = c.getString(c.getColumnIndex("code"));
                String planDateValue = c.getString(c.getColumnIndex("planDate"));
                planEntity.setCode(code);
                planEntity.setCustomerCodes(customerCodes);
                planEntity.setPlanDate(planDateValue);
            }
        } catch (Exception ex) {
            // On failure the stack trace is logged and the method returns what planEntity holds at
            // that moment: null, or the new entity if the failure came while its columns were
            // being read.
            Logger.error(logTag, "query plan: " + Log.getStackTraceString(ex));
        } finally {
            // The cursor is closed on both the success and the failure path.
            if (null != c) {
                c.close();
            }
        }
        return planEntity;
    }

    /**
     * 根据客户编码返回对应的客户实体
     */
    public static List<CustomerModle> getCustomersByCodes(Context cx, final String codes) {
        // Convenience form that builds a fresh CustomerListManager and asks for all matches
        // (queryAll true).
        return getCustomersByCodes(cx, codes, null, true);
    }

    /***
     * 根据客户编码返回对应的客户实体
     */
    public static List<CustomerModle> getCustomersByCodes(Context cx, final String codes, CustomerListManager manager, boolean queryAll) {
        List<CustomerModle> list;
        // Null or empty input gives an empty list without touching the database.
        if (TextUtils.isEmpty(codes)) {
            list = new ArrayList<CustomerModle>(0);
        } else {
            // A caller that loops over many rows can pass its own manager so that only one is
            // built; getMixedDayList does this.
            CustomerListManager clManager = null == manager ? new CustomerListManager(cx) : manager;
            try {
                // The input is split on commas only when a comma sits after the first character.
                // "C1,C2" becomes {"C1","C2"}, while "C1" or ",C1" (comma at index 0) is passed on
                // as one code. Any exception from the lookup yields an empty list instead.
                list = clManager.queryByCodes(codes.indexOf(",") > 0 ? codes.split(",") : new String[]{codes}, queryAll);
            } catch (Exception ex) {
                list = new ArrayList<CustomerModle>(0);
            }
        }
        return list;
    }

    /***
     * 获取计划内的客户
     */
    public static List<CustomerModle> getPlanCustomers(Context context,
                                                       long planDate) {
        // Returns null when there is no plan for planDate or its customerCodes is empty. Otherwise
        // the codes are split by the same comma rule as getCustomersByCodes and resolved by
        // CustomerListManager.getCustomersByCodes.
        VisitPlanEntity planEntity = queryVisitPlan(context, planDate);
        List<CustomerModle> customers = null;
        if (planEntity != null) {
            String customerCodes = planEntity.getCustomerCodes();
            if (!TextUtils.isEmpty(customerCodes)) {
                CustomerListManager clManager = new CustomerListManager(context);
                try {
                    // This empty list is what comes back if the lookup below throws, so a plan
                    // that has codes yields an empty list rather than null on failure.
                    customers = new ArrayList<CustomerModle>();

                    customers = clManager.getCustomersByCodes(customerCodes.indexOf(",") > 0 ?
                            customerCodes.split(",") : new String[]{customerCodes});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return customers;
    }

    /***
     * 获取拜访列表
     */
    public static List<VisitEntity> getVisitsForDate(Context context,
                                                     Long planDate) {
        // Stays null for a future date without a plan, because that branch builds nothing. It also
        // stays null if an exception is thrown before any branch assigns it.
        List<VisitEntity> list = null;
        List<CustomerModle> customers = null;
        // Stamped on the placeholder entries made from plan customers.
        String employeeCode = DensityUtil.getEmployeeCode();
        // Start of the current day. planDate is compared against it, so callers must pass a
        // day-start value for the equality test with today to hold.
        long today = DateUtil.getDayStart(Calendar.getInstance());
        VisitPlanEntity planEntity = queryVisitPlan(context, planDate);

        try {
            // Past day. With no plan, the stored history for that day is the whole answer.
            if (planDate < today) {  //历史

                if (planEntity == null) { //该日无拜访计划
                    // Own-history query for the day with no paging. It returns temporary visits
                    // whose visitDate falls in the day plus planned rows for this planDate, with
                    // customers attached; rows whose customer cannot be found are removed.
                    list = getVisitHistoryList(planDate, true, "", "", true, 0, 0);
                } else {
                    // Each plan customer becomes a placeholder row: not yet visited (status "-1"),
                    // planned (isTemp "0"), with an empty visit code and visit date, and with the
                    // customer object attached.
                    customers = getCustomersByCodes(context, planEntity.getCustomerCodes());
                    int size = customers.size();
                    list = new ArrayList<VisitEntity>();
                    for (int i = 0; i < size; i++) {
                        VisitEntity entity = new VisitEntity();
                        CustomerModle customer = customers.get(i);
                        entity.setEmployeeCode(employeeCode);
                        entity.setCustomerCode(customer.getCode());
                        entity.setVisitCode("");
                        entity.setVisitStatus("-1");
                        entity.setPlanDate(planDate + "");
                        entity.setVisitDate("");
                        entity.setIsTemp("0");
                        entity.setCustomer(customer);
                        list.add(entity);
                    }

                    // Merge step. Temporary visits are appended after the placeholders. Each
                    // stored planned row copies its visit code, status and visit date onto every
                    // list entry with the same customer code. Stored planned rows for customers
                    // outside the plan are dropped.
                    List<VisitEntity> visitHistory = getVisitHistoryList(planDate, true, "", "", true, 0, 0);
                    for (VisitEntity visitHistoryItem : visitHistory) {
                        if (visitHistoryItem.getIsTemp().equals("1")) {
                            list.add(visitHistoryItem);
                        } else if (visitHistoryItem.getIsTemp().equals("0")) {
                            for (VisitEntity visitEntity : list) {
                                if (visitHistoryItem.getCustomerCode().equals(visitEntity.getCustomerCode())) {
                                    visitEntity.setVisitCode(visitHistoryItem.getVisitCode());
                                    visitEntity.setVisitStatus(visitHistoryItem.getVisitStatus());
                                    visitEntity.setVisitDate(visitHistoryItem.getVisitDate());
                                }
                            }
                        }
                    }
                }
            } else if (planEntity == null) { // planEntity==null 今日、未来没有拜访计划
                if (planDate == today) { // 今天
                    list = new ArrayList<VisitEntity>();

                    // Own visits still at status "1" whose visitDate is before today, with
                    // customers attached. They are placed ahead of today's entries below.
                    List<VisitEntity> unvisitedList = listOverdueVisits(true);

                    // From this history only today's temporary visits are kept. Planned rows are
                    // skipped because there is no plan to attach them to.
                    List<VisitEntity> customers1 = getVisitHistoryList(planDate, true, "", "", true, 0, 0);

                    for (VisitEntity item : customers1) {
                        if (item.getIsTemp().equals("1")) {
                            list.add(item);
                        }
                    }
                    if (null != unvisitedList && unvisitedList.size() > 0) {
                        // addAll at index 0 puts the older unfinished visits at the top of the
                        // list.
                        list.addAll(0, unvisitedList);
                    }
                }
            } else { // 今日、未来有拜访计划
                // Today or a future day with a plan. Placeholders are built exactly as in the
                // past-day branch.
                customers = getCustomersByCodes(context, planEntity.getCustomerCodes());
                int size = customers.size();
                list = new ArrayList<VisitEntity>();
                for (int i = 0; i < size; i++) {
                    VisitEntity entity = new VisitEntity();
                    CustomerModle customer = customers.get(i);
                    entity.setEmployeeCode(employeeCode);
                    entity.setCustomerCode(customer.getCode());
                    entity.setVisitCode("");
                    entity.setVisitStatus("-1");
                    entity.setPlanDate(planDate + "");
                    entity.setVisitDate("");
                    entity.setIsTemp("0");
                    entity.setCustomer(customer);
                    list.add(entity);
                }

                // Only today is merged with stored history; a future day returns the placeholders
                // alone.
                if (planDate == today) {

                    List<VisitEntity> visitHistory = getVisitHistoryList(planDate, true, "", "", true, 0, 0);

                    // Each placeholder takes the status and visit code of the first history row
                    // with the same customer code, whatever that row's isTemp is. The visit date
                    // is not copied here, unlike in the past-day branch. Entries with no match are
                    // set back to "-1".
                    for (VisitEntity visitEntity : list) {
                        String customerCode = visitEntity.getCustomerCode();
                        boolean isMarked = false;
                        for (VisitEntity visitHistoryItem : visitHistory) {
                            if (customerCode.equals(visitHistoryItem.getCustomerCode())) {
                                visitEntity.setVisitStatus(visitHistoryItem.getVisitStatus());
                                visitEntity.setVisitCode(visitHistoryItem.getVisitCode());
                                isMarked = true;
                                break;
                            }

                        }
                        if (!isMarked) {
                            visitEntity.setVisitStatus("-1");

                        }
                    }

                    // Temporary visits are appended only after the matching loop, so that loop
                    // sees just the plan placeholders.
                    for (VisitEntity visitHistoryItem : visitHistory) {
                        if (visitHistoryItem.getIsTemp().equals("1")) {
                            list.add(visitHistoryItem);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Empties only the list returned by the customer lookup; the entries in the result
            // keep their own references to the CustomerModle objects.
            if (customers != null) {
                customers.clear();
            }
        }
        return list;
    }

    /***
     *   保存计划拜访或临时拜访
     */
    public static void saveVisitHistory(VisitEntity visitEntity, boolean isCurrentUser) {
        // Upserts one record into the own or the subordinate history table, chosen by
        // isCurrentUser.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        // The existence check runs before the null test. hasVisitHistory returns false for a null
        // entity, and the null is then rejected below.
        boolean hasItem = hasVisitHistory(dbHelper, visitEntity, isCurrentUser);

        // Only planned ("0") and temporary ("1") visits are written; any other flag is logged and
        // ignored.
        if (visitEntity != null && (visitEntity.getIsTemp().equals("0") || visitEntity.getIsTemp().equals("1"))) {
            if (hasItem) {
                Logger.info(logTag, "update insertOrUpdateVisitHistory ");
                updateVisitHistory(dbHelper, visitEntity, isCurrentUser);
            } else {
                Logger.info(logTag, "insert insertOrUpdateVisitHistory ");
                insertVisitHistory(dbHelper, visitEntity, isCurrentUser);
            }
        } else {
            Logger.info(logTag, "can't operate insertOrUpdateVisitHistory");
        }
    }

    /***
     * 判断拜访历史是否已存在
     */
    public static boolean hasVisitHistory(DbHelper dbHelper,
                                          VisitEntity visitEntity, boolean isCurrentUser) {
        // Each kind of visit is matched by a different key. updateVisitHistory must pick out the
        // same row for an update to hit the record found here.
        boolean hasItem = false;

        if (visitEntity == null) {
            return false;
        }
        // isCurrentUser selects the user's own history table and otherwise the subordinate one;
        // every history method in this class makes the same choice.
        String tableName = "";
        if (isCurrentUser) {
            tableName = "v40_self_visit_history";
        } else {
            tableName = "v40_sub_visit_history";
        }
        String selection = "";
        String[] selectionArgs = null;
        String isTemp = visitEntity.getIsTemp();

        // A planned visit is identified by planDate, isTemp, customerCode and employeeCode.
        if (isTemp.equals("0")) {
            selection = "planDate" + "=?" + " and " + "isTemp" + "=?"
                    + " and " + "customerCode" + "=?" + " and " + "employeeCode"
                    + " =?";
            selectionArgs = new String[]{visitEntity.getPlanDate(), visitEntity.getIsTemp(),
                    visitEntity.getCustomerCode(), visitEntity.getEmployeeCode()};
        } else if (isTemp.equals("1")) {
            // A temporary visit is identified by its day, not its exact time. Any stored visitDate
            // from that day's start up to the next day's start counts, together with isTemp,
            // customerCode and employeeCode. visitDate must hold a millisecond number, because a
            // parse failure here is outside the try and reaches the caller.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(Long.parseLong(visitEntity.getVisitDate()));
            long daybegin = DateUtil.getDayStart(day);
            // 24 * 60 * 60 * 1000 is 86400000 ms, which fits in an int before it is added to the
            // long. A visitDate 5000 ms after day start D gives the range D up to D + 86400000.
            long dayend = daybegin + 24 * 60 * 60 * 1000;

            selection = "visitDate" + ">=" + daybegin + " and " + "visitDate"
                    + "<" + dayend + " and " + "isTemp" + "=?"
                    + " and " + "customerCode" + "=?" + " and " + "employeeCode"
                    + " =?";
            selectionArgs = new String[]{visitEntity.getIsTemp(),
                    visitEntity.getCustomerCode(), visitEntity.getEmployeeCode()};
        }

        Cursor cursor = null;
        // For any other isTemp value the selection stays empty, no query runs, and the answer is
        // false.
        if (!TextUtils.isEmpty(selection)) {
            try {
                cursor = dbHelper.query(tableName, new String[]{"customerCode"}, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    hasItem = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        return hasItem;
    }

    /***
     * 查询单条拜访历史
     */
    public static VisitEntity queryVisitHistory(String date,
                                                String isTemp, String customerCode, String visitStatus,
                                                boolean existCustomer, boolean isCurrentUser) {
        // Returns the first matching row of the chosen history table as a VisitEntity, or null
        // when nothing matches or the query fails.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String selection = null;
        List<String> selectionArgs = new ArrayList<String>();
        String tableName = "";
        if (isCurrentUser) {
            tableName = "v40_self_visit_history";
        } else {
            tableName = "v40_sub_visit_history";
        }

        String dateSql = "";
        String visitStatusSql = "";
        String isTempSql = "";
        String customerCodeSql = "";
        // date is a day start in milliseconds. The filter covers that day, and the bounds are
        // written as quoted literals. A value that is not a number throws before the query runs.
        if (!TextUtils.isEmpty(date)) {
            long beginTime = Long.parseLong(date);
            dateSql = " visitDate>=" + "'" + beginTime
                    + "'" + " and " + "visitDate" + "<" + "'"
                    + (beginTime + 86400000L) + "'";
        }

        // Each later filter gets a leading " and " only if an earlier filter exists. Its value is
        // added to selectionArgs in the same order as its "?" placeholder.
        if (!TextUtils.isEmpty(visitStatus)) {
            if (!TextUtils.isEmpty(dateSql)) {
                visitStatusSql = " and " + "visitStatus" + "=?";
            } else {
                visitStatusSql = " visitStatus" + "=?";
            }
            selectionArgs.add(visitStatus);
        }
        if (!TextUtils.isEmpty(isTemp)) {
            if (TextUtils.isEmpty(dateSql) && TextUtils.isEmpty(visitStatusSql)) {
                isTempSql = " isTemp" + "=?";
            } else {
                isTempSql = " and " + "isTemp" + "=?";
            }
            selectionArgs.add(isTemp);
        }
        if (!TextUtils.isEmpty(customerCode)) {
            if (TextUtils.isEmpty(dateSql) && TextUtils.isEmpty(visitStatusSql)
                    && TextUtils.isEmpty(isTempSql)) {
                customerCodeSql = " customerCode" + "=?";
            } else {
                customerCodeSql = " and " + "customerCode" + "=?";
            }
            selectionArgs.add(customerCode);
        }

        // With every filter empty, the selection is null and the arguments are an empty array, so
        // the first row of the whole table is returned. requestSelfVisitHistory uses this to test
        // whether the own table holds anything.
        if (TextUtils.isEmpty(dateSql) && TextUtils.isEmpty(visitStatusSql)
                && TextUtils.isEmpty(isTempSql)
                && TextUtils.isEmpty(customerCodeSql)) {
            selection = null;
        } else {
            // With date D, isTemp "1" and customerCode "C", the selection reads " visitDate>='D'
            // and visitDate<'D+86400000' and isTemp=? and customerCode=?" with arguments
            // {"1","C"}.
            selection = dateSql + visitStatusSql + isTempSql + customerCodeSql;
        }

        Cursor c = null;
        VisitEntity entity = null;

        try {
            c = dbHelper.query(tableName, null, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
            // No ordering is given, so when several rows match, the database decides which one
            // comes back.
            if (c.moveToFirst()) {
                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");

                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String nCustomerCode = c.getString(customerCodeIndex);
                String mVisitDate = c.getString(dateIndex);
                String mPlanDate = c.getString(planDateIndex);
                String mVisitStatus = c.getString(visitStatusIndex);
                String mIsTemp = c.getString(isTempIndex);
                String mVisitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);

                entity = new VisitEntity();
                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(nCustomerCode);
                entity.setVisitDate(mVisitDate);
                entity.setPlanDate(mPlanDate);
                entity.setVisitStatus(mVisitStatus);
                entity.setIsTemp(mIsTemp);
                entity.setCustomerName(customerName);
                entity.setVisitTime(mVisitTime);

                // The customer is looked up by this row's code and only the first match is
                // attached; when none is found, the entity is returned without one.
                if (existCustomer) {
                    List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), nCustomerCode);
                    if (customerModleList != null && customerModleList.size() > 0) {
                        entity.setCustomer(customerModleList.get(0));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return entity;
    }

    /***
     * insert visit history
     */
    public static void insertVisitHistory(DbHelper dbHelper,
                                          VisitEntity visitEntity, boolean isCurrentUser) {
        // Writes all nine history columns into the table chosen by isCurrentUser. Any exception,
        // including one from a null entity, is printed and swallowed.
        try {
            ContentValues createValues = new ContentValues();
            createValues.put("employeeCode", visitEntity.getEmployeeCode());
            createValues.put("visitCode", visitEntity.getVisitCode());
            createValues.put("customerCode", visitEntity.getCustomerCode());
            createValues.put("visitStatus", visitEntity.getVisitStatus());
            createValues.put("visitDate", visitEntity.getVisitDate());
            createValues.put("planDate", visitEntity.getPlanDate());
            createValues.put("isTemp", visitEntity.getIsTemp());
            createValues.put("visitTime", visitEntity.getVisitTime());
            createValues.put("customerName", visitEntity.getCustomerName());
            String tableName;
            if (isCurrentUser) {
                tableName = "v40_self_visit_history";
            } else {
                tableName = "v40_sub_visit_history";
            }
            dbHelper.insert(tableName, null, createValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***
     *  update visit history
     */
    public static void updateVisitHistory(DbHelper dbHelper,
                                          VisitEntity visitEntity, boolean isCurrentUser) {

        try {
            // For the user's own temporary visits, the stored row's visitDate replaces the
            // entity's, because the update below matches temporary rows by exact visitDate. The
            // lookup covers the 24 hours starting at the entity's visitDate. If it finds nothing,
            // the dereference throws and the catch skips the update.
            if (isCurrentUser && visitEntity.getIsTemp().equals("1")) {

                VisitEntity exsitVisitEntity = queryVisitHistory(visitEntity.getVisitDate(), "1",
                        visitEntity.getCustomerCode(), "", false, isCurrentUser);
                visitEntity.setVisitDate(exsitVisitEntity.getVisitDate());
            }

            ContentValues createValues = new ContentValues();
            createValues.put("employeeCode", visitEntity.getEmployeeCode());
            createValues.put("visitCode",
                    visitEntity.getVisitCode());
            createValues.put("customerCode",
                    visitEntity.getCustomerCode());
            createValues.put("visitStatus",
                    visitEntity.getVisitStatus());
            createValues.put("visitDate",
                    visitEntity.getVisitDate());
            createValues.put("planDate", visitEntity.getPlanDate());
            createValues.put("isTemp",
                    visitEntity.getIsTemp());
            createValues.put("visitTime",
                    visitEntity.getVisitTime());
            createValues.put("customerName",
                    visitEntity.getCustomerName());

            // Planned rows are matched on planDate, customerCode, isTemp and employeeCode, and
            // whereArgs follow that placeholder order.
            String whereClause;
            String tempFlag = visitEntity.getIsTemp();
            String[] whereArgs;

            if (tempFlag.equals("0")) {
                whereClause = "planDate" + "=?" + " and " + "customerCode"
                        + "=?" + " and " + "isTemp" + "=?" + " and " + "employeeCode" + "=?";

                whereArgs = new String[]{visitEntity.getPlanDate(),
                        visitEntity.getCustomerCode(), visitEntity.getIsTemp(), visitEntity.getEmployeeCode()};
            } else if (tempFlag.equals("1")) {
                // Temporary rows are matched on exact visitDate, customerCode and isTemp, without
                // employeeCode, unlike the day-range check in hasVisitHistory.
                whereClause = "visitDate" + "=?" + " and " + "customerCode"
                        + "=?" + " and " + "isTemp" + "=?";

                whereArgs = new String[]{visitEntity.getVisitDate(),
                        visitEntity.getCustomerCode(), visitEntity.getIsTemp()};
            } else {
                // Reached only for other flags, which saveVisitHistory does not pass through.
                whereClause = "";
                whereArgs = null;
            }
            String tableName;
            if (isCurrentUser) {
                tableName = "v40_self_visit_history";
            } else {
                tableName = "v40_sub_visit_history";
            }
            dbHelper.update(tableName, createValues, whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***
     *  获取下属拜访和工作任务的混合列表
     */
    public static List<Object> getMixedDayList(Long bTime,
                                               String employees, String planOrVisit, boolean existCustomer,
                                               int limit, int offset) {
        // Returns null only if the raw query itself fails; a failure while reading rows returns
        // the entries built so far.
        List<Object> result = null;
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication
                .getAppContext());

        // The SQL mixes subordinate visits and work tasks in one result set. Its columns are
        // eventtype, c1 to c12 and status, and the meaning of each cN depends on eventtype.
        String sql = buildMixedDayQuery(bTime, employees, planOrVisit, limit, offset);

        Cursor c = null;
        try {
            c = dbHelper.rawQuery(sql);
            result = new ArrayList<Object>();
            // One manager serves every customer lookup in the loop.
            CustomerListManager manager = new CustomerListManager(SOSApplication.getAppContext());
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list comes back.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String eventtype = c.getString(c.getColumnIndex("eventtype"));

                if (eventtype.equals("visit")) {
                    VisitEntity mVisitEntity = new VisitEntity();

                    // Visit columns: c1 employeeCode, c2 visitCode, c3 customerCode, c4
                    // visitStatus, c5 visitDate, c6 planDate, c7 isTemp, c8 visitTime, c9
                    // customerName, matching the select in buildMixedDayQuery.
                    String customerCode = c.getString(c.getColumnIndex("c3"));
                    mVisitEntity.setEmployeeCode(c.getString(c.getColumnIndex("c1")));
                    mVisitEntity.setVisitCode(c.getString(c.getColumnIndex("c2")));
                    mVisitEntity.setCustomerCode(customerCode);
                    mVisitEntity.setVisitStatus(c.getString(c.getColumnIndex("c4")));
                    mVisitEntity.setVisitDate(c.getString(c.getColumnIndex("c5")));
                    mVisitEntity.setPlanDate(c.getString(c.getColumnIndex("c6")));
                    mVisitEntity.setIsTemp(c.getString(c.getColumnIndex("c7")));
                    mVisitEntity.setCustomerName(c.getString(c.getColumnIndex("c9")));
                    mVisitEntity.setVisitTime(c.getString(c.getColumnIndex("c8")));


                    // When a customer is required, a visit whose customer is not found (lookup
                    // with queryAll false) is left out of the result and logged.
                    if (existCustomer) {
                        List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), customerCode, manager, false);
                        if (customerModleList != null && customerModleList.size() > 0) {
                            mVisitEntity.setCustomer(customerModleList.get(0));
                            result.add(mVisitEntity);
                        } else {
                            Logger.error(logTag, "needCustomerModle but find none ");
                        }
                    } else {
                        result.add(mVisitEntity);
                    }
                } else if (eventtype.equals("subworktask")) {
                    // Task columns: c1 code, c2 planTime, c3 startTime, c4 taskContent, c5
                    // createEmployeeCode, c6 executeEmployeeCode, c7 title, c8 endTime, c9
                    // customerCode, c10 customerName, c11 flowState, c12 cancelState. Tasks are
                    // added without any customer check.
                    SubWorkTaskModle mSubWorkTaskModle = new SubWorkTaskModle();
                    mSubWorkTaskModle.setCode(c.getString(c.getColumnIndex("c1")));
                    mSubWorkTaskModle.setPlanTime(c.getString(c.getColumnIndex("c2")));
                    mSubWorkTaskModle.setStartTime(c.getString(c.getColumnIndex("c3")));
                    mSubWorkTaskModle.setEndTime(c.getString(c.getColumnIndex("c8")));
                    mSubWorkTaskModle.setCreateEmployeeCode(c.getString(c.getColumnIndex("c5")));
                    mSubWorkTaskModle.setExecuteEmployeeCode(c.getString(c.getColumnIndex("c6")));
                    mSubWorkTaskModle.setTitle(c.getString(c.getColumnIndex("c7")));
                    mSubWorkTaskModle.setTaskContent(c.getString(c.getColumnIndex("c4")));
                    mSubWorkTaskModle.setCustomerCode(c.getString(c.getColumnIndex("c9")));
                    mSubWorkTaskModle.setCustomerName(c.getString(c.getColumnIndex("c10")));
                    mSubWorkTaskModle.setFlowState(c.getString(c.getColumnIndex("c11")));
                    mSubWorkTaskModle.setCancelState(c.getString(c.getColumnIndex("c12")));

                    result.add(mSubWorkTaskModle);
                }
                c.moveToNext();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (result != null) {
            Logger.info(logTag, "mixeddata size="
                    + result.size());
        }
        return result;
    }

    /***
     * 组织sql
     */
    private static String buildMixedDayQuery(Long bTime, String codes,
                                             String planOrVisit, int limit, int offset) {
        String sql;

        // bTime is taken as a day start, and dayend bounds the temporary-visit range.
        long daybegin = bTime;
        long dayend = daybegin + 86400000L;


        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select * from (");

        // The visit half joins subordinate history to the organization table on employeeCode =
        // org.code, so visits whose employee has no organization row are not returned. The unused
        // c10 to c12 are filled with empty strings so both halves of the union have the same
        // columns.
        String visitStr = "select " + "'"
                + "visit" + "'" + " as eventtype," + "employeeCode" + " as c1,"
                + "visitCode" + " as c2," + "customerCode" + " as c3,"
                + "visitStatus" + " as c4," + "visitDate" + " as c5,"
                + "planDate" + " as c6," + "isTemp" + " as c7," + "visitTime"
                + " as c8," + "customerName" + " as c9," + "''" + " as c10," + "''" + " as c11," + "''"
                + " as c12,"
                + "(case visitStatus when '-1' then '3' when '1' then '6' when '0' then '8' end) as status" + " from " + "v40_sub_visit_history" + " vi,"
                + "v30_md_organization" + " org where" + " vi.employeeCode = org.code and ";
        sqlBuilder.append(visitStr);
        // planOrVisit chooses the rows. Empty takes temporary visits within the day or planned
        // rows for bTime; "0" takes only planned rows; "1" takes only temporary visits.
        if (TextUtils.isEmpty(planOrVisit)) {
            sqlBuilder.append(" ((");
            appendVisitDateCondition(sqlBuilder, bTime, dayend);
            sqlBuilder.append(") or (");
            appendPlanCondition(sqlBuilder, bTime);
            sqlBuilder.append("))");
        } else if (planOrVisit.equals("0")) {
            appendPlanCondition(sqlBuilder, bTime);
        } else if (planOrVisit.equals("1")) {
            appendVisitDateCondition(sqlBuilder, bTime, dayend);
        }
        // codes is spliced in verbatim, so it must already be a valid SQL list such as 'E1','E2'.
        // An empty value means all employees.
        if (!TextUtils.isEmpty(codes)) {
            sqlBuilder.append(" and employeeCode in (" + codes + ")");
        }

        // union all keeps duplicates and lets the outer select sort both halves together.
        sqlBuilder.append(" union all ");

        // The task half joins subordinate tasks to the organization table on executeEmployeeCode.
        // It takes tasks whose planTime equals bTime exactly, as a quoted literal, not a range.
        String subWorkTaskStr = "select " + "'"
                + "subworktask" + "'" + " as eventtype," + "wt.code" + " as c1,"
                + "planTime" + " as c2," + "startTime" + " as c3,"
                + "taskContent" + " as c4," + "createEmployeeCode" + " as c5,"
                + "executeEmployeeCode" + " as c6," + "title"
                + " as c7," + "endTime" + " as c8," + "customerCode" + " as c9," + "customerName"
                + " as c10," + "flowState" + " as c11," + "cancelState" + " as c12,"
                + "(case flowState when '1' then '3' when '0' then '6' when '2' then '8' when '-1' then '10' end) as status" + " from " + "v40_sub_worktask" + " wt,"
                + "v30_md_organization" + " org where wt.executeEmployeeCode = org.code and planTime='" + bTime + "'";
        sqlBuilder.append(subWorkTaskStr);
        if (!TextUtils.isEmpty(codes)) {
            sqlBuilder.append(" and executeEmployeeCode in (" + codes + ")");
        } else {
            sqlBuilder.append("");
        }

        sqlBuilder.append(")");
        // The outer sort uses the status rank set in each half. For visits, visitStatus -1, 1 and
        // 0 become '3', '6' and '8'. For tasks, flowState 1, 0, 2 and -1 become '3', '6', '8' and
        // '10'. Any other value gives null.
        sqlBuilder.append(" order by status desc");
        // A limit of 0 means no paging. Otherwise offset is a page index: limit 20 with offset 2
        // appends "limit 20 offset 40".
        if (limit != 0) {
            sqlBuilder.append(" limit ");
            sqlBuilder.append(limit);
            sqlBuilder.append(" offset ");
            sqlBuilder.append(limit * offset);
        }

        sql = sqlBuilder.toString();
        // The full statement is logged before it is returned.
        Logger.info("lhh", sql);
        return sql;
    }

    /***
     *  扩展访客模式sql语句中的与拜访、计划的相关的sql
     */
    private static void appendPlanCondition(StringBuilder mSqlBuilder,
                                            Long planDate) {
        // planDate is stored as text, so the day-start value is compared as a quoted literal, and
        // only planned rows (isTemp '0') qualify.
        mSqlBuilder.append(" planDate='");
        mSqlBuilder.append(planDate);
        mSqlBuilder.append("' and isTemp='");
        mSqlBuilder.append("0");
        mSqlBuilder.append("'");
    }


    /***
     * 扩展访客模式sql语句中的与临时拜访日期的相关的sql
     */
    private static void appendVisitDateCondition(StringBuilder mSqlBuilder,
                                                 Long visitBeginTime, long visitEndTime) {
        // Half-open range: visitDate from the day start inclusive to the next day's start
        // exclusive, written unquoted, and restricted to temporary rows (isTemp '1').
        mSqlBuilder.append(" visitDate>=");
        mSqlBuilder.append(visitBeginTime);
        mSqlBuilder.append(" and");
        mSqlBuilder.append(" visitDate<");
        mSqlBuilder.append(visitEndTime);
        mSqlBuilder.append(" and");
        mSqlBuilder.append(" isTemp='");
        mSqlBuilder.append("1");
        mSqlBuilder.append("'");
    }


    /**
     * 获取拜访历史列表
     */
    public static List<VisitEntity> getVisitHistoryList(
            Long bTime, boolean isCurrentUser, String inCodes,
            String planOrVisit, boolean existCustomer, int limit, int offset) {
        // Returns own or subordinate history for one day as VisitEntity objects. It offers the
        // same planOrVisit choices as buildMixedDayQuery, but without the organization join or any
        // ordering.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());

        Cursor c = null;
        String tableName = "";
        if (isCurrentUser) {
            tableName = "v40_self_visit_history";
        } else {
            tableName = "v40_sub_visit_history";
        }

        long daybegin = bTime;
        long dayend = daybegin + 86400000L;

        StringBuilder sqlBuilder = new StringBuilder();
        // Empty planOrVisit takes temporary visits inside the day or planned rows for bTime.
        if (TextUtils.isEmpty(planOrVisit)) {
            sqlBuilder.append("select * from ");
            sqlBuilder.append(tableName);
            sqlBuilder.append(" where");

            sqlBuilder.append(" ((visitDate>=");
            sqlBuilder.append(bTime);
            sqlBuilder.append(" and");
            sqlBuilder.append(" visitDate<");
            sqlBuilder.append(dayend);
            sqlBuilder.append(" and");
            sqlBuilder.append(" isTemp='");
            sqlBuilder.append("1");
            sqlBuilder.append("') or");

            sqlBuilder.append(" (planDate='");
            sqlBuilder.append(bTime);
            sqlBuilder.append("' and");
            sqlBuilder.append(" isTemp='");
            sqlBuilder.append("0");
            sqlBuilder.append("'))");
        } else if (planOrVisit.equals("0")) {
            sqlBuilder.append("select * from ");
            sqlBuilder.append(tableName);
            sqlBuilder.append(" where");
            sqlBuilder.append(" planDate='");
            sqlBuilder.append(bTime);
            sqlBuilder.append("' and");
            sqlBuilder.append(" isTemp='");
            sqlBuilder.append("0");
            sqlBuilder.append("'");
        } else if (planOrVisit.equals("1")) {
            sqlBuilder.append("select * from ");
            sqlBuilder.append(tableName);
            sqlBuilder.append(" where");

            sqlBuilder.append(" visitDate>=");
            sqlBuilder.append(bTime);
            sqlBuilder.append(" and");
            sqlBuilder.append(" visitDate<");
            sqlBuilder.append(dayend);
            sqlBuilder.append(" and");
            sqlBuilder.append(" isTemp='");
            sqlBuilder.append("1");
            sqlBuilder.append("'");
        }

        // inCodes is spliced verbatim into the IN list, as in buildMixedDayQuery, and must already
        // be quoted and comma separated.
        if (!TextUtils.isEmpty(inCodes)) {
            sqlBuilder.append(" and employeeCode in (" + inCodes + ")");
        }
        // Same paging rule: limit 20 with offset 1 gives "limit 20 offset 20".
        // requestVisitHistoryPage passes limit 1 as a quick existence probe.
        if (limit != 0) {
            sqlBuilder.append(" limit ");
            sqlBuilder.append(limit);
            sqlBuilder.append(" offset ");
            sqlBuilder.append(limit * offset);
        }

        long begintime = System.currentTimeMillis();
        List<VisitEntity> historyList = null;
        // Collects every row's customer code as "C1,C2,", so all customers can be fetched with one
        // lookup afterwards instead of one per row.
        StringBuilder customerCodesBuilder = new StringBuilder();
        try {
            c = dbHelper.rawQuery(sqlBuilder.toString());
            long endtime = System.currentTimeMillis();
            Logger.info("lhh", "getVisitHistoryListFromDB db1 Time=" + (endtime - begintime));
            // Allocated only once the query has succeeded, so a failed query returns null. The
            // code builder is filled only after this point, so it stays empty whenever the list is
            // null.
            historyList = new ArrayList<VisitEntity>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                VisitEntity entity = new VisitEntity();

                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");

                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");


                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String customerCode = c.getString(customerCodeIndex);

                String visitStatus = c.getString(visitStatusIndex);
                String visitDate = c.getString(dateIndex);
                String planDate = c.getString(planDateIndex);
                String isTemp = c.getString(isTempIndex);
                String visitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);

                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(customerCode);
                entity.setVisitStatus(visitStatus);
                entity.setVisitDate(visitDate);
                entity.setPlanDate(planDate);
                entity.setIsTemp(isTemp);
                entity.setCustomerName(customerName);
                entity.setVisitTime(visitTime);

                historyList.add(entity);

                customerCodesBuilder.append(customerCode + ",");

                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (existCustomer) {
            if (customerCodesBuilder.length() > 0) {
                // Drops the trailing comma: "C1,C2," becomes "C1,C2", which getCustomersByCodes
                // splits back into codes.
                String customerCodes = customerCodesBuilder.substring(0,
                        customerCodesBuilder.length() - 1);
                long begintime2 = System.currentTimeMillis();
                List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), customerCodes);
                long endtime2 = System.currentTimeMillis();
                Logger.info("lhh", "getVisitHistoryListFromDB query cusModlelist time=" + (endtime2 - begintime2));
                // 去掉找不到客户的拜访记录
                for (int i = 0; i < historyList.size(); i++) {
                    // Each entry gets the first customer with its code. Entries with no match are
                    // removed, and i steps back so the element that slid into slot i is checked
                    // next. With [A, B, C] and B unmatched, B is removed at i = 1, i becomes 0,
                    // the loop moves it to 1, and C is checked. The scan costs entries times
                    // customers.
                    VisitEntity entity = historyList.get(i);
                    boolean isFound = false;
                    for (CustomerModle customerEntity : customerModleList) {
                        if (customerEntity.getCode().equals(entity.getCustomerCode())) {
                            entity.setCustomer(customerEntity);
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        historyList.remove(i);
                        i--;
                    }
                }
                // The timing figures only go to the log and do not affect the result.
                long endtime3 = System.currentTimeMillis() - endtime2;
                Logger.info("lhh", "getVisitHistoryListFromDB loop time=" + endtime3 + "");
            }
        }
        if (historyList != null) {
            Logger.info(logTag, "getVisitHistoryListFromDB size="
                    + historyList.size());
        }
        Logger.info("lhh", "getVisitHistoryListFromDB total Time=" + (System.currentTimeMillis() - begintime));
        return historyList;
    }


    /***
     * 根据planDate 计算下属已拜访 and 未拜访数量
     *
     * @param planDate 日期
     */
    public static int[] countSubVisitStatus(long planDate, String inCodes) {
        // Counts subordinates' planned visits for one plan date and returns {total, count with
        // status "0"}.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication
                .getAppContext());
        int unvisitedCount = 0;
        int overDueCount = 0;
        int visitedCount = 0;
        Cursor mCursor = null;
        int[] resultArray = new int[2];
        long dayend = planDate + 86400000L;
        StringBuilder mStringbuilder = new StringBuilder();
        // Joining on customerCode = code counts only visits whose customer exists in the customer
        // table. Grouping by visitStatus gives one row per status with its count.
        mStringbuilder.append("select visitStatus,count(*) from ");
        mStringbuilder.append("v40_sub_visit_history");
        mStringbuilder.append(",");
        mStringbuilder.append("v30_md_customer");
        mStringbuilder.append(" where");
        mStringbuilder.append(" customerCode = code and");
        mStringbuilder.append(" ((planDate='");
        mStringbuilder.append(planDate);
        mStringbuilder.append("' and");
        mStringbuilder.append(" isTemp='");
        mStringbuilder.append("0");
        mStringbuilder.append("'))");
        // inCodes is spliced verbatim, as in the other list queries.
        if (!TextUtils.isEmpty(inCodes)) {
            mStringbuilder.append(" and employeeCode in (" + inCodes + ")");
        }
        mStringbuilder.append(" group by");
        mStringbuilder.append(" visitStatus");
        try {
            mCursor = dbHelper
                    .rawQuery(mStringbuilder.toString());
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                String status = mCursor.getString(0);
                int count = mCursor.getInt(1);
                // Statuses "1", "-1" and "0" are kept; any other status is left out of both
                // figures.
                if (status.equals("1")) {
                    overDueCount = count;
                } else if (status.equals("-1")) {
                    unvisitedCount = count;
                } else if (status.equals("0")) {
                    visitedCount = count;
                }
                mCursor.moveToNext();
            }
            // Example: groups -1:3, 1:2 and 0:5 give {10, 5}. If the query or the loop throws, the
            // array stays {0, 0}.
            resultArray[0] = unvisitedCount + overDueCount
                    + visitedCount;
            resultArray[1] = visitedCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return resultArray;
    }

    /***
     * 根据planDate 计算下属工作任务已完成 and 未完成数量
     *
     * @param planDate 日期
     */
    public static int[] countSubWorkTaskStatus(long planDate, String inCodes) {
        // Counts subordinates' work tasks whose planTime equals planDate exactly. It returns
        // {total of flowStates 1, 0, -1 and 2, count with flowState "2"}.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication
                .getAppContext());
        int unvisitedCount = 0;
        int overDueCount = 0;
        int visitedCount = 0;
        int cancelCount = 0;
        Cursor mCursor = null;
        int[] resultArray = new int[2];
        StringBuilder mStringbuilder = new StringBuilder();
        mStringbuilder.append("select flowState,count(*) from ");
        mStringbuilder.append("v40_sub_worktask");
        mStringbuilder.append(" where");
        mStringbuilder.append(" planTime='");
        mStringbuilder.append(planDate);
        mStringbuilder.append("'");

        if (!TextUtils.isEmpty(inCodes)) {
            mStringbuilder.append(" and executeEmployeeCode in (" + inCodes + ")");
        }
        mStringbuilder.append(" group by");
        mStringbuilder.append(" flowState");
        try {
            mCursor = dbHelper
                    .rawQuery(mStringbuilder.toString());
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                String status = mCursor.getString(0);
                int count = mCursor.getInt(1);
                if (status.equals("1")) {
                    visitedCount = count;
                } else if (status.equals("0")) {
                    unvisitedCount = count;
                } else if (status.equals("-1")) {
                    overDueCount = count;
                } else if (status.equals("2")) {
                    cancelCount = count;
                }
                mCursor.moveToNext();
            }
            // Example: groups 1:4, 0:1 and 2:2 give {7, 2}. Other flowStates are not counted, and
            // a failure leaves {0, 0}.
            resultArray[0] = unvisitedCount + overDueCount
                    + visitedCount + cancelCount;
            resultArray[1] = cancelCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return resultArray;
    }

    /**
     * 判断当天所有的拜访是否都已经完成
     */
    public static boolean allVisitsDone() {
        // Uses the same merged list the visit screen builds for today, so overdue and temporary
        // entries count as well as plan placeholders.
        Long planDate = DateUtil.getDayStart(Calendar
                .getInstance());
        List<VisitEntity> list = getVisitsForDate(SOSApplication.getAppContext(), planDate);
        // Any entry whose status is not "0" counts as unfinished; an empty list counts as all
        // done.
        for (VisitEntity item : list) {
            if (!item.getVisitStatus().equals("0")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 汇总拜访计划状态
     */
    public static int[] countVisitStatuses(List<VisitEntity> list) {
        // Counts only planned entries (isTemp "0"): result[0] is all of them, result[1] those with
        // status "0", and result[2] the rest. Example: planned statuses "0", "-1" and "1" plus one
        // temporary visit give {3, 1, 2}. A null list gives {0, 0, 0}.
        int[] result = new int[3];

        if (null != list) {
            int visited = 0, unVisited = 0, overdue = 0;
            for (VisitEntity item : list) {
                if (item.getIsTemp().equals("0")) {
                    unVisited++;

                    if (!item.getVisitStatus().equals("0")) {
                        overdue++;
                    } else {
                        visited++;
                    }
                }
            }

            result[0] = unVisited;
            result[1] = visited;
            result[2] = overdue;
        }
        return result;
    }

    /***
     * 获取一条状态为1的本人拜访记录
     */
    public static VisitEntity queryFirstActiveVisit(String dateStr, boolean existCustomer) {
        // Returns the first own history row with status "1", optionally limited to one day, or
        // null.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "";
        String tableName = "v40_self_visit_history";

        String dateSql = "";
        // An empty dateStr or "0" means no date limit. Otherwise dateStr is a day start and the
        // range spans 86400000 ms. A non-numeric value throws before the try.
        if (!TextUtils.isEmpty(dateStr) && !dateStr.equals("0")) {
            long beginTime = Long.parseLong(dateStr);
            dateSql = " and" + " visitDate>=" + "'" + beginTime
                    + "'" + " and " + "visitDate" + "<" + "'"
                    + (beginTime + 86400000L) + "'";
        }

        // The status is a fixed literal, so this statement has no bound arguments and goes through
        // rawQuery.
        sql = "select * from " + tableName + " where "+
                " visitStatus" + "=" + "'" + "1" + "'" + dateSql;

        Cursor c = null;
        VisitEntity entity = null;

        try {
            c = dbHelper.rawQuery(sql);
            if (c.moveToFirst()) {
                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");

                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String nCustomerCode = c.getString(customerCodeIndex);
                String mVisitDate = c.getString(dateIndex);
                String mPlanDate = c.getString(planDateIndex);
                String mVisitStatus = c.getString(visitStatusIndex);
                String mIsTemp = c.getString(isTempIndex);
                String mVisitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);

                entity = new VisitEntity();
                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(nCustomerCode);
                entity.setVisitDate(mVisitDate);
                entity.setPlanDate(mPlanDate);
                entity.setVisitStatus(mVisitStatus);
                entity.setIsTemp(mIsTemp);
                entity.setVisitTime(mVisitTime);
                entity.setCustomerName(customerName);

                if (existCustomer) {
                    List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), nCustomerCode);
                    if (customerModleList != null && customerModleList.size() > 0) {
                        entity.setCustomer(customerModleList.get(0));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return entity;
    }

    /***
     * 根据客户编码查询一条状态为1的本人拜访记录
     */
    public static VisitEntity queryActiveVisitByCustomer(String dateStr, String customerCode, boolean existCustomer) {
        // Like queryFirstActiveVisit, but optionally narrowed to one customer. The code is bound
        // as a parameter, and the query goes through query() instead of rawQuery.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "";
        String tableName = "v40_self_visit_history";

        String dateSql = "";
        if (!TextUtils.isEmpty(dateStr) && !dateStr.equals("0")) {
            long beginTime = Long.parseLong(dateStr);
            dateSql = " and" + " visitDate>=" + "'" + beginTime
                    + "'" + " and " + "visitDate" + "<" + "'"
                    + (beginTime + 86400000L) + "'";
        }
        String customerCodeSql = "";
        String[] selectionArgs = null;
        // With an empty customerCode, the selection has no placeholder and selectionArgs stays
        // null.
        if (!TextUtils.isEmpty(customerCode)) {
            customerCodeSql = " and " + "customerCode" + " =?";
            selectionArgs = new String[]{customerCode};
        }

        sql = " visitStatus" + "=" + "'" + "1" + "'" + dateSql + customerCodeSql;

        Cursor c = null;
        VisitEntity entity = null;

        try {
            c = dbHelper.query(tableName, null, sql, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");

                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String nCustomerCode = c.getString(customerCodeIndex);
                String mVisitDate = c.getString(dateIndex);
                String mPlanDate = c.getString(planDateIndex);
                String mVisitStatus = c.getString(visitStatusIndex);
                String mIsTemp = c.getString(isTempIndex);
                String mVisitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);

                entity = new VisitEntity();
                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(nCustomerCode);
                entity.setVisitDate(mVisitDate);
                entity.setPlanDate(mPlanDate);
                entity.setVisitStatus(mVisitStatus);
                entity.setIsTemp(mIsTemp);
                entity.setCustomerName(customerName);
                entity.setVisitTime(mVisitTime);

                if (existCustomer) {
                    List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), nCustomerCode);
                    if (customerModleList != null && customerModleList.size() > 0) {
                        entity.setCustomer(customerModleList.get(0));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return entity;
    }

    /***
     * 获取之前所有的未完成拜访列表
     */
    public static List<VisitEntity> listOverdueVisits(boolean existCustomer) {
        // Returns all own visits still at status "1" whose visitDate is before the start of today;
        // getVisitsForDate puts these at the top of today's list.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication
                .getAppContext());
        String sql = "";

        // The cut-off is today's day start, written unquoted, so rows from today itself are
        // excluded.
        String dateSql = " and " + "visitDate" + "< " + DateUtil.getDayStart(Calendar.getInstance());

        sql = "select * from v40_self_visit_history where " +
                " visitStatus" + "=" + "'" + "1" + "'" + dateSql;
        Cursor c = null;
        List<VisitEntity> list = null;
        try {
            c = dbHelper.rawQuery(sql);
            list = new ArrayList<VisitEntity>();

            c.moveToFirst();
            while (!c.isAfterLast()) {

                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");

                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String nCustomerCode = c.getString(customerCodeIndex);
                String mVisitDate = c.getString(dateIndex);
                String mPlanDate = c.getString(planDateIndex);
                String mVisitStatus = c.getString(visitStatusIndex);
                String mIsTemp = c.getString(isTempIndex);
                String mVisitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);


                VisitEntity entity = new VisitEntity();
                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(nCustomerCode);
                entity.setVisitDate(mVisitDate);
                entity.setPlanDate(mPlanDate);
                entity.setVisitStatus(mVisitStatus);
                entity.setIsTemp(mIsTemp);
                entity.setCustomerName(customerName);
                entity.setVisitTime(mVisitTime);

                // Unlike getVisitHistoryList, an entry whose customer cannot be found is still
                // kept, just without a customer.
                if (existCustomer) {
                    List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), nCustomerCode);
                    if (customerModleList != null && customerModleList.size() > 0) {
                        entity.setCustomer(customerModleList.get(0));
                    }
                }
                list.add(entity);
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return list;
    }


    /***
     * 获取指定日期内状态为1的本人拜访列表
     */
    public static List<VisitEntity> listActiveVisitsOnDate(String dateStr, boolean existCustomer) {
        // Uses the same filter as queryFirstActiveVisit but returns every matching row. A failed
        // query returns null, and a failure while reading returns the rows read so far.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "";
        String tableName = "v40_self_visit_history";

        String dateSql = "";
        if (!TextUtils.isEmpty(dateStr) && !dateStr.equals("0")) {
            long beginTime = Long.parseLong(dateStr);
            dateSql = " and" + " visitDate>=" + "'" + beginTime
                    + "'" + " and " + "visitDate" + "<" + "'"
                    + (beginTime + 86400000L) + "'";
        }

        sql = "select * from " + tableName + " where "+
                " visitStatus" + "=" + "'" + "1" + "'" + dateSql;
        Cursor c = null;
        List<VisitEntity> list = null;
        try {
            c = dbHelper.rawQuery(sql);
            list = new ArrayList<VisitEntity>();

            c.moveToFirst();
            while (!c.isAfterLast()) {

                int employeeCodeIndex = c.getColumnIndex("employeeCode");
                int visitCodeIndex = c.getColumnIndex("visitCode");
                int customerCodeIndex = c.getColumnIndex("customerCode");
                int dateIndex = c.getColumnIndex("visitDate");
                int planDateIndex = c.getColumnIndex("planDate");
                int visitStatusIndex = c.getColumnIndex("visitStatus");
                int isTempIndex = c.getColumnIndex("isTemp");
                int visitTimeIndex = c.getColumnIndex("visitTime");
                int customerNameIndex = c.getColumnIndex("customerName");

                String employCode = c.getString(employeeCodeIndex);
                String visitCode = c.getString(visitCodeIndex);
                String nCustomerCode = c.getString(customerCodeIndex);
                String mVisitDate = c.getString(dateIndex);
                String mPlanDate = c.getString(planDateIndex);
                String mVisitStatus = c.getString(visitStatusIndex);
                String mIsTemp = c.getString(isTempIndex);
                String mVisitTime = c.getString(visitTimeIndex);
                String customerName = c.getString(customerNameIndex);


                VisitEntity entity = new VisitEntity();
                entity.setEmployeeCode(employCode);
                entity.setVisitCode(visitCode);
                entity.setCustomerCode(nCustomerCode);
                entity.setVisitDate(mVisitDate);
                entity.setPlanDate(mPlanDate);
                entity.setVisitStatus(mVisitStatus);
                entity.setIsTemp(mIsTemp);
                entity.setCustomerName(customerName);
                entity.setVisitTime(mVisitTime);

                if (existCustomer) {
                    List<CustomerModle> customerModleList = getCustomersByCodes(SOSApplication.getAppContext(), nCustomerCode);
                    if (customerModleList != null && customerModleList.size() > 0) {
                        entity.setCustomer(customerModleList.get(0));
                    }
                }
                list.add(entity);
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return list;
    }


    /***
     * 根据日期查询状态为1的拜访对应的客户
     */
    public static Map<String, String> getLatestVisitCustomer(String dateStr) {
        // Returns a map with keys "code" and "name" for the first own visit at status "1"; both
        // values are "" when none is found.
        Map<String, String> customerMap = new HashMap<String, String>();
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "";
        String tableName = "v40_self_visit_history";

        String dateSql = "";
        String[] selectionArgs = null;
        // Here the date must equal visitDate exactly rather than fall within a day range.
        if (!TextUtils.isEmpty(dateStr)) {
            dateSql = " and" + " visitDate=?";
            selectionArgs = new String[]{dateStr};
        }

        sql = " visitStatus" + "=" + "'" + "1" + "'" + dateSql;

        Cursor c = null;

        String customerCode = "";
        String customerName = "";
        try {
            c = dbHelper.query(tableName, new String[]{"customerCode", "customerName"}, sql,
                    selectionArgs, null, null, null);
            if (c.moveToFirst()) {

                int customerCodeIndex = c.getColumnIndex("customerCode");
                int customerNameIndex = c.getColumnIndex("customerName");

                customerCode = c.getString(customerCodeIndex);
                customerName = c.getString(customerNameIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        // 客户已不在有效客户表中时清空结果
        if (!TextUtils.isEmpty(customerCode)) {
            // The customer is kept only if the customer table has a row with this code and status
            // '0'; otherwise both values are cleared. This second query is not inside a try, so
            // its exceptions reach the caller. A null code read above skips the check and goes
            // into the map as null.
            String customerSql = "status='0' and code=?";
            String customerTable = "v30_md_customer";
            Cursor mCursor = dbHelper.query(customerTable, null, customerSql,
                    new String[]{customerCode}, null, null, null);
            if (mCursor != null) {
                if (mCursor.getCount() == 0) {
                    customerCode = "";
                    customerName = "";
                }
                mCursor.close();
            }
        }
        customerMap.put("code", customerCode);
        customerMap.put("name", customerName);
        return customerMap;
    }

    /***
     * 查询拜访对应的visitCode
     */
    public static String queryVisitCode(String visitDate, String customerCode, String isTemp) {
        // Returns the visitCode of the first matching own row, or "" when nothing matches, the
        // query fails, or isTemp is neither "0" nor "1".
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "";
        String tableName = "v40_self_visit_history";

        String dateSql = " visitDate" + "=?";
        String customerCodeSql = "";
        String isTempSql = "";
        String planDateSql = " planDate" + "=?";
        List<String> selectionArgs = new ArrayList<String>();
        // visitDate is always the first argument. For planned visits it binds to the planDate
        // placeholder, so callers pass the plan date in this parameter when isTemp is "0".
        selectionArgs.add(visitDate);

        if (!TextUtils.isEmpty(customerCode)) {
            customerCodeSql = " and " + "customerCode" + "=?";
            selectionArgs.add(customerCode);
        }
        if (!TextUtils.isEmpty(isTemp)) {
            isTempSql = " and " + "isTemp" + "=?";
            selectionArgs.add(isTemp);
        }

        // isTemp must not be null. The empty check above accepts null, but this equals call would
        // then throw outside the try.
        if (isTemp.equals("0")) {
            sql = planDateSql + customerCodeSql + isTempSql;
        } else if (isTemp.equals("1")) {
            sql = dateSql + customerCodeSql + isTempSql;
        }

        if (TextUtils.isEmpty(sql)) {
            return "";
        }

        Cursor c = null;

        String visitCode = "";

        try {
            c = dbHelper.query(tableName, new String[]{"visitCode"}, sql,
                    selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
            if (c.moveToFirst()) {

                int visitCodeIndex = c.getColumnIndex("visitCode");
                visitCode = c.getString(visitCodeIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return visitCode;
    }


    /***
     * 向服务器请求自己的拜访历史
     */
    public static void requestSelfVisitHistory(final Context context,
                                               String employCodes, String deptCode,
                                               String beginTime, String endTime, final SyncCallback syncCallback,
                                               final String syncType) {

        // With every filter empty this returns the first row of the own history table. Any stored
        // row therefore means the download is skipped and reported as successful, so the server is
        // asked only when the table is empty.
        VisitEntity isVistedItem = queryVisitHistory("", "", "", "", false, true);
        if (isVistedItem != null) {
            if (syncCallback != null) {
                syncCallback.SyncResult(true, syncType);
            }
            return;
        }

        // 向服务器请求自己的拜访历史
        String url = AppConfig.getSyncUrl();

        // The request body is a JSON object sent as the "downlinkReqStr" form value. querySelf 1
        // and firstQuery 1 are fixed for this call, and beginTime and endTime are sent as given.
        JSONObject json = new JSONObject();
        try {
            json.put("type", "v43SyncVisitPlanInfoService");
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("querySelf", 1);
            json.put("deptEmployeeCodes", employCodes);
            json.put("deptCode", deptCode);
            json.put("beginTime", beginTime);
            json.put("endTime", endTime);
            json.put("firstQuery", 1);
        } catch (JSONException ex) {
            // A JSON build failure is reported as a failed sync, and no request is sent.
            ex.printStackTrace();
            if (syncCallback != null) {
                syncCallback.SyncResult(false, syncType);
            }
            return;
        }
        HttpClient client = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams();

        params.put("downlinkReqStr", json.toString());

        client.request(context, url, params,
                new ResponseHandler2() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        Logger.info(logTag, "查询自己的拜访历史 success responseString="
                                + responseString);
                        // Saved as the user's own records (isCurrentUser true), with no fragment
                        // callback and no pre-delete of subordinate rows.
                        saveSelfVisitHistory(responseString, syncCallback, syncType, true, null, false, 0);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.error(logTag, "pullServerDataToLocal fail2: "
                                + Log.getStackTraceString(throwable));
                        if (syncCallback != null) {
                            syncCallback.SyncResult(false, syncType);
                        }
                    }
                });
    }


    /***
     * 解析服务器返回的拜访历史并保存到数据库
     */
    public static void saveSelfVisitHistory(String responseString, SyncCallback syncCallback,
                                            String syncType, boolean isCurrentUser, VisitFragment.SyncCallback callback, boolean auto, long beginTime) {
        // Set only after every record has been saved. The finally block reports it to the fragment
        // callback, so that callback fires on every path, including the early return for missing
        // data.
        boolean success = false;

        try {

            JSONObject responseObject = new JSONObject(responseString);

            // getString throws when "result" is missing; that lands in the catch, which reports
            // failure.
            String result = responseObject.getString("result");

            if (result.equals("0")) {

                // A missing or null "data" is a failed sync, while an empty array is a success
                // that saves nothing.
                JSONArray arrayData = responseObject.isNull("data") ? null
                        : responseObject.getJSONArray("data");

                if (arrayData == null) {
                    if (syncCallback != null) {
                        syncCallback.SyncResult(false, syncType);
                    }
                    return;
                }
                int size = arrayData.length();

                //删除下属当天的拜访历史
                if (!isCurrentUser && auto && size > 0) {
                    // For subordinates in automatic mode, that day's stored subordinate history is
                    // deleted before the new rows are saved, so records removed on the server
                    // disappear locally. An empty array leaves the old rows in place.
                    deleteSubVisitHistory(beginTime);
                }

                // 解析拜访记录
                for (int i = 0; i < size; i++) {
                    JSONObject object = arrayData.getJSONObject(i);

                    // Fields that are missing or null in the JSON become "".
                    String employeeCode = "";
                    String customerCode = "";
                    String planDate = "";
                    String isTemp = "";
                    String visitDate = "";
                    String visitStatus = "";
                    String visitCode = "";
                    String customerName = "";

                    employeeCode = object.isNull("employeeCode") ? ""
                            : object.getString("employeeCode");

                    customerCode = object.isNull("customerCode") ? ""
                            : object.getString("customerCode");

                    planDate = object.isNull("planDate") ? ""
                            : object.getString("planDate");
                    isTemp = object.isNull("isTemp") ? ""
                            : object.getString("isTemp");
                    visitDate = object.isNull("visitDate") ? ""
                            : object.getString("visitDate");

                    visitStatus = object.isNull("visitStatus") ? ""
                            : object.getString("visitStatus");
                    visitCode = object.isNull("visitCode") ? ""
                            : object.getString("visitCode");

                    // A record with an empty or "null" visit code is only logged; it is still
                    // saved.
                    if (TextUtils.isEmpty(visitCode) || visitCode.equals("null")) {
                        Logger.error(logTag,
                                "visitCode is empty: visitCode=" + visitCode + " employeeCode=" + employeeCode
                                        + " customerCode="
                                        + customerCode + " planDate=" + planDate + " visitDate=" + visitDate
                                        + " visitStatus=" + visitStatus + " isTemp=" + isTemp);
                    }

                    customerName = object.isNull("customerName") ? ""
                            : object.getString("customerName");

                    // A temporary visit (no planDate) takes its day start from visitDate, and that
                    // day start goes into the visitDate column. A planned visit takes its day from
                    // planDate and stores visitDate as "0". The original time goes to visitTime.
                    // Example: empty planDate and visitDate 5000 ms after day start D store
                    // visitDate "D" and visitTime "D+5000". A record with neither date throws on
                    // parsing, which ends the loop and reports failure; earlier records stay
                    // saved.
                    long begintime = 0;
                    long visitDayBegin = 0;
                    if (TextUtils.isEmpty(planDate)) {
                        begintime = DateUtil.getDayStartOfMillis(Long.parseLong(visitDate));
                        visitDayBegin = begintime;
                    } else {
                        begintime = DateUtil.getDayStartOfMillis(Long.parseLong(planDate));

                    }

                    // Today's start is read again for each record, so the cut-off moves if a sync
                    // runs across the day boundary.
                    long currentday = DateUtil.getDayStart(Calendar
                            .getInstance());
                    // For the user's own records dated today or earlier, an empty status or "1" is
                    // saved as "0". Future records and subordinate records keep the server's
                    // status.
                    if (isCurrentUser) {

                        if (begintime <= currentday) {
                            if (TextUtils.isEmpty(visitStatus)
                                    || visitStatus.equals("1")) {
                                visitStatus = "0";
                            }
                        }
                    }

                    VisitEntity mhistory = new VisitEntity();
                    mhistory.setCustomerCode(customerCode);
                    mhistory.setEmployeeCode(employeeCode);
                    mhistory.setIsTemp(isTemp);
                    mhistory.setPlanDate(planDate);
                    mhistory.setVisitCode(visitCode);
                    mhistory.setVisitStatus(visitStatus);
                    mhistory.setVisitDate(visitDayBegin + "");
                    mhistory.setVisitTime(visitDate);
                    mhistory.setCustomerName(customerName);

                    // hasVisitHistory finds temporary rows by the day range that contains the
                    // stored day start, and planned rows by planDate, so a repeated sync updates
                    // rows instead of duplicating them.
                    saveVisitHistory(mhistory, isCurrentUser);

                }
                ContentValues values = new ContentValues();
                success = true;
                // The sync callback hears success only after all records are saved. A server
                // result other than "0" reports failure.
                if (syncCallback != null) {
                    syncCallback.SyncResult(true, syncType);
                }
            } else if (syncCallback != null) {
                syncCallback.SyncResult(false, syncType);
            }

        } catch (Exception ex) {
            Logger.error(logTag, "syncSelfVisitHistory fail1: "
                    + Log.getStackTraceString(ex));
            // success can be true here only if the success callback itself threw; the check keeps
            // a failure report from following that success report.
            if (!success && syncCallback != null) {
                syncCallback.SyncResult(false, syncType);
            }
        } finally {
            if (callback != null) {
                if (success) {
                    callback.onSyncSuccess();
                } else {
                    callback.onSyncFailed();
                }
            }
        }
    }

    /***
     * 判断客户是否在当日的拜访计划内
     */
    public static boolean isCustomerInPlan(Long planDate, String customerCode) {
        // Reads the first plan row for planDate and tests whether customerCode is one of its
        // comma-separated codes, using an exact, case-sensitive match.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String tableName = "v30_visitplan_tb";
        Cursor c = null;
        try {
            String[] queryProjection = new String[]{"code", "customerCodes"};
            String filter = "planDate=?";
            String[] filterArgs = new String[]{"" + planDate};
            c = dbHelper.query(tableName, queryProjection, filter, filterArgs, "", "", "");
            if (c.moveToFirst()) {
                String planCustomerCodes = c.getString(c.getColumnIndex("customerCodes"));
                // Unlike getCustomersByCodes, the codes are always split, so a single code without
                // commas still becomes a one-element array.
                String[] codeArr = planCustomerCodes.split(",");
                for (String item : codeArr) {
                    if (item.equals(customerCode)) {
                        return true;
                    }
                }
            }
            // No plan row or no matching code gives false. A null code list throws, is printed,
            // and also gives false. The finally block closes the cursor on every return path.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /***
     * 将结果保存到数据库
     */
    public static void saveSubVisitPlans(Context cx, String responseString, SyncCallback syncCallback,
                                         String syncType, String conditionBegin, String conditionEnd) {
        // Replaces the subordinate plans stored for the range conditionBegin to conditionEnd with
        // the server's list.
        try {
            DbHelper dbHelper = DbHelper.getInstance(cx);

            JSONObject responseObject = new JSONObject(responseString);

            String result = responseObject.getString("result");

            if (result.equals("0")) {

                JSONArray arrayData = responseObject.isNull("data") ? null
                        : responseObject.getJSONArray("data");

                if (arrayData == null) {
                    if (syncCallback != null) {
                        syncCallback.SyncResult(false, syncType);
                    }

                    return;
                }

                // Deletion runs only after the response has parsed and data is present, and before
                // the inserts, so the range ends up holding just the new rows; an empty array
                // clears it. A failure partway leaves the range holding only the rows inserted so
                // far.
                deleteSubVisitPlans(dbHelper, conditionBegin, conditionEnd);
                int size = arrayData.length();
                for (int i = 0; i < size; i++) {
                    JSONObject object = arrayData.getJSONObject(i);
                    // Each record stores only planDate and the employeeCodes string, with missing
                    // fields as "".
                    String planDate = object.isNull("planDate") ? ""
                            : object.getString("planDate");
                    String groupCodes = object.isNull("employeeCodes") ? ""
                            : object.getString("employeeCodes");
                    VisitPlanEntity entity = new VisitPlanEntity();
                    entity.setPlanDate(planDate);
                    entity.setEmployeeCodes(groupCodes);
                    insertSubVisitPlan(dbHelper, entity);
                }

                if (syncCallback != null) {
                    syncCallback.SyncResult(true, syncType);
                }

            } else {
                if (syncCallback != null) {
                    syncCallback.SyncResult(false, syncType);
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, "syncSubVisitPlan fail1: "
                    + Log.getStackTraceString(ex));

            if (syncCallback != null) {
                syncCallback.SyncResult(false, syncType);
            }
        }
    }

    /***
     * 插入数据
     */
    public static void insertSubVisitPlan(DbHelper dbHelper, VisitPlanEntity entity) {
        // Inserts one row. Exceptions are printed and swallowed, so a failed row does not stop the
        // caller's loop.
        String tableName = "v40_sub_visit_plan";

        try {
            ContentValues cValues = new ContentValues();
            cValues.put("employeeCodes", entity.getEmployeeCodes());
            cValues.put("planDate", entity.getPlanDate());
            dbHelper.insert(tableName, null, cValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /***
     * 清空对应时间段的下属拜访计划
     */
    public static void deleteSubVisitPlans(DbHelper dbHelper, String conditionBegin, String conditionEnd) {
        // The bounds are spliced in unquoted and inclusive, and an empty conditionEnd leaves the
        // range open. Begin "B" with end "" gives "delete from v40_sub_visit_plan where
        // planDate>=B".
        String sql = "delete from v40_sub_visit_plan where planDate>=" + conditionBegin;

        if (!TextUtils.isEmpty(conditionEnd)) {
            sql += " and planDate<=" + conditionEnd;
        }
        try {
            dbHelper.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /***
     * 查询下属请求接口
     */
    public static RequestHandle requestVisitHistory(final Context context, String employCodes, final String deptCodes,
                                                    final long dateMillis, VisitFragment.SyncCallback callback) {
        // querySelf 0 asks for the subordinates' history.
        return requestVisitHistoryPage(context, employCodes, deptCodes, dateMillis, 0, callback);
    }

    /***
     * 查询拜访历史
     */
    public static RequestHandle requestVisitHistoryPage(final Context context, String employCodes,
                                                        final String deptCodes, final long dateMillis, final int querySelf, final VisitFragment.SyncCallback callback) {
        String url = AppConfig.getSyncUrl();

        JSONObject json = new JSONObject();
        // Today's start is captured when the request is made, so the response handler compares
        // dateMillis with this value, not with the time the reply arrives.
        final long nowTime = DateUtil.getDayStart(Calendar.getInstance());
        // A limit-1 probe over the subordinate table for the day and the given employees.
        List<VisitEntity> list = getVisitHistoryList(dateMillis, false, employCodes, "", false, 1, 0);
        boolean auto = false;
        // firstQuery is 1 for today or later. For a past day it is 1 only when nothing is stored
        // locally, so a past day already stored is requested with firstQuery 0.
        if (nowTime > dateMillis) {
            if (list == null || list.size() == 0) {
                auto = true;
            }
        } else if (nowTime <= dateMillis) {
            auto = true;
        }
        try {
            json.put("type", "v43SyncVisitPlanInfoService");
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("querySelf", querySelf);
            json.put("deptEmployeeCodes", employCodes);
            json.put("deptCode", deptCodes);
            json.put("beginTime", dateMillis);
            json.put("endTime", dateMillis);
            json.put("firstQuery", auto ? 1 : 0);
        } catch (JSONException ex) {
            // callback is dereferenced here and in onFailure without a null check, so callers must
            // supply one.
            callback.onSyncFailed();
            ex.printStackTrace();
        }

        Logger.info(logTag, "查询下属拜访历史 json="
                + json);
        HttpClient client = SOSApplication.getAppDataHolder();

        RequestParams params = new RequestParams();

        params.put("downlinkReqStr", json.toString());

        return client.request(context, url, params,
                new ResponseHandler2() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        Logger.info(logTag, "查询拜访历史  success responseString="
                                + responseString);

                        // querySelf 1 saves into the own table. The delete-before-save flag is
                        // true only for today or later, independent of the firstQuery flag sent
                        // above. No SyncCallback is passed, so only the fragment callback hears
                        // the result.
                        saveSelfVisitHistory(responseString, null, null,
                                querySelf == 1 ? true : false, callback, nowTime <= dateMillis, dateMillis);

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.error(logTag, "查询拜访历史  错误: "
                                + Log.getStackTraceString(throwable));
                        callback.onSyncFailed();
                    }
                });
    }

    /***
     * 删除历史
     */
    private static void deleteSubVisitHistory(long firstDayMillis) {
        // Clears one day of subordinate history: planned rows with this planDate, and rows whose
        // visitDate lies in the day. Temporary rows are stored with their day start as visitDate,
        // so they fall in the range. This runs outside any try, so an exception reaches
        // saveSelfVisitHistory's catch and the sync is reported as failed.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        String sql = "delete from v40_sub_visit_history where planDate='" + firstDayMillis + "' or " +
                " (visitDate>=" + firstDayMillis + " and visitDate<" + (firstDayMillis + 86400000L) + ")";
        Logger.info(logTag, sql);
        dbHelper.execSQL(sql);
    }

    /***
     *  查询下属拜访计划数量
     */
    public static void requestSubVisitCount(final Context context, final String beginTime, final String endTime, final SyncCallback syncCallback, final String syncType) {
        String url = AppConfig.getSyncUrl();

        JSONObject json = new JSONObject();
        try {
            // Asks for subordinate plans over beginTime to endTime. The same two strings later
            // serve as the bounds that saveSubVisitPlans deletes before inserting.
            json.put("type", "v43SyncVisitPlanCountService");
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("querySelf", "0");
            json.put("beginTime", beginTime);
            json.put("endTime", endTime);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        HttpClient client = SOSApplication.getAppDataHolder();

        RequestParams params = new RequestParams();

        params.put("downlinkReqStr", json.toString());
        Logger.info(logTag, "查询下属拜访计划 json="
                + json.toString());

        client.request(context, url, params,
                new ResponseHandler2() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        Logger.info(logTag, "查询下属拜访计划 success responseString="
                                + responseString);

                        // Parsing, range replacement and the SyncCallback report all happen in
                        // saveSubVisitPlans.
                        saveSubVisitPlans(context, responseString, syncCallback, syncType, beginTime, endTime);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.error(logTag, "pullServerDataToLocal fail2: "
                                + Log.getStackTraceString(throwable));
                        if (syncCallback != null) {
                            syncCallback.SyncResult(false, syncType);
                        }
                    }
                });
    }

    /***
     * 解析服务器返回的下属工作任务并保存到数据库
     */
    public static void saveWorkTasks(String responseString) {
        // Upserts every task in "data" when "result" is "0". No callback is taken, so a result
        // other than "0" or missing data is passed over without any report.
        try {

            JSONObject responseObject = new JSONObject(responseString);

            String result = responseObject.getString("result");

            if (result.equals("0")) {

                JSONArray arrayData = responseObject.isNull("data") ? null
                        : responseObject.getJSONArray("data");

                if (arrayData != null) {

                    int size = arrayData.length();

                    // 解析工作任务
                    for (int i = 0; i < size; i++) {
                        JSONObject object = arrayData.getJSONObject(i);

                        String code = "";
                        String planTime = "";
                        String startTime = "";

                        String endTime = "";
                        String createEmployeeCode = "";
                        String executeEmployeeCode = "";
                        String title = "";
                        String taskContent = "";
                        String customerCode = "";
                        String customerName = "";
                        String flowState = "";
                        String cancelState = "";


                        // Fields that are missing or null become "", and the code string is the
                        // key for the upsert.
                        code = object.isNull("code") ? ""
                                : object.getString("code");

                        planTime = object.isNull("planTime") ? ""
                                : object.getString("planTime");

                        startTime = object.isNull("startTime") ? ""
                                : object.getString("startTime");

                        endTime = object.isNull("endTime") ? ""
                                : object.getString("endTime");

                        createEmployeeCode = object.isNull("createEmployeeCode") ? ""
                                : object.getString("createEmployeeCode");


                        executeEmployeeCode = object.isNull("executeEmployeeCode") ? ""
                                : object.getString("executeEmployeeCode");

                        title = object.isNull("title") ? ""
                                : object.getString("title");

                        taskContent = object.isNull("taskContent") ? ""
                                : object.getString("taskContent");

                        customerCode = object.isNull("customerCode") ? ""
                                : object.getString("customerCode");

                        customerName = object.isNull("customerName") ? ""
                                : object.getString("customerName");

                        flowState = object.isNull("flowState") ? ""
                                : object.getString("flowState");

                        cancelState = object.isNull("cancelState") ? ""
                                : object.getString("cancelState");

                        SubWorkTaskModle workTask = new SubWorkTaskModle();
                        workTask.setCode(code);
                        workTask.setPlanTime(planTime);
                        workTask.setStartTime(startTime);
                        workTask.setEndTime(endTime);
                        workTask.setCreateEmployeeCode(createEmployeeCode);
                        workTask.setExecuteEmployeeCode(executeEmployeeCode);
                        workTask.setTitle(title);
                        workTask.setTaskContent(taskContent);
                        workTask.setCustomerCode(customerCode);
                        workTask.setCustomerName(customerName);
                        workTask.setFlowState(flowState);
                        workTask.setCancelState(cancelState);

                        // Each task is saved as soon as it is parsed, so a later failure leaves
                        // the earlier tasks stored.
                        saveSubWorkTask(workTask);
                    }

                }
            }
        } catch (Exception ex) {
            // Any parse failure is logged, and the method returns normally.
            Logger.error(logTag, "syncSelfVisitHistory fail1: "
                    + Log.getStackTraceString(ex));
        }
    }

    /***
     * 插入或更新下属工作任务
     */
    public static void saveSubWorkTask(SubWorkTaskModle task) {
        // Tasks are unique by code. An existing code is overwritten with all twelve columns; a new
        // code is inserted.
        DbHelper dbHelper = DbHelper.getInstance(SOSApplication.getAppContext());
        boolean hasItem = hasSubWorkTask(dbHelper, task);
        if (hasItem) {
            Logger.info(logTag, "update insertOrUpdateSubWorkTask ");
            updateSubWorkTask(dbHelper, task);
        } else {
            Logger.info(logTag, "insert insertOrUpdateSubWorkTask ");
            insertSubWorkTask(dbHelper, task);
        }
    }

    /***
     * 判断下属工作任务是否已存在
     */
    public static boolean hasSubWorkTask(DbHelper dbHelper,
                                         SubWorkTaskModle task) {
        boolean hasItem = false;

        // A null task is treated as absent; otherwise the check matches on code alone, fetching
        // only that column.
        if (task == null) {
            return false;
        }
        String tableName = "";
        tableName = "v40_sub_worktask";

        String selection = "code" + "=?";
        String[] selectionArgs = new String[]{task.getCode()};


        Cursor cursor = null;
        try {
            cursor = dbHelper.query(tableName, new String[]{"code"}, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                hasItem = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return hasItem;
    }

    /**
     * Overwrites every column of the row whose code equals the task's code, including code itself.
     * Exceptions are printed and swallowed.
     */
    public static void updateSubWorkTask(DbHelper dbHelper, SubWorkTaskModle task) {

        try {
            ContentValues createValues = new ContentValues();
            createValues.put("code", task.getCode());
            createValues.put("planTime", task.getPlanTime());
            createValues.put("startTime", task.getStartTime());
            createValues.put("endTime", task.getEndTime());
            createValues.put("createEmployeeCode", task.getCreateEmployeeCode());
            createValues.put("executeEmployeeCode", task.getExecuteEmployeeCode());
            createValues.put("title", task.getTitle());
            createValues.put("taskContent", task.getTaskContent());
            createValues.put("customerCode", task.getCustomerCode());
            createValues.put("customerName", task.getCustomerName());
            createValues.put("flowState", task.getFlowState());
            createValues.put("cancelState", task.getCancelState());

            String whereClause = "code=?";
            String[] whereArgs = new String[]{task.getCode()};
            String tableName = "v40_sub_worktask";
            dbHelper.update(tableName, createValues, whereClause, whereArgs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts all twelve task columns as one row. saveSubWorkTask calls this only after
     * hasSubWorkTask has found no row with the code.
     */
    public static void insertSubWorkTask(DbHelper dbHelper, SubWorkTaskModle task) {
        try {
            ContentValues createValues = new ContentValues();
            createValues.put("code", task.getCode());
            createValues.put("planTime", task.getPlanTime());
            createValues.put("startTime", task.getStartTime());
            createValues.put("endTime", task.getEndTime());
            createValues.put("createEmployeeCode", task.getCreateEmployeeCode());
            createValues.put("executeEmployeeCode", task.getExecuteEmployeeCode());
            createValues.put("title", task.getTitle());
            createValues.put("taskContent", task.getTaskContent());
            createValues.put("customerCode", task.getCustomerCode());
            createValues.put("customerName", task.getCustomerName());
            createValues.put("flowState", task.getFlowState());
            createValues.put("cancelState", task.getCancelState());

            String tableName = "v40_sub_worktask";
            dbHelper.insert(tableName, null, createValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***
     * 向服务器请求下属工作任务
     */
    public static RequestHandle requestSubWorkTasks(final Context context, String employCodes,
                                                    final String deptCodes, long dateMillis, final VisitFragment.SyncCallback callback) {
        String url = AppConfig.getSyncUrl();

        JSONObject json = new JSONObject();
        // Start of today. firstQuery is 1 when the requested day is today or later and 0 for past
        // days; unlike the visit request, there is no local probe.
        long dateMillis2 = DateUtil.getDayStart(Calendar.getInstance());
        boolean auto = false;
        if (dateMillis2 <= dateMillis) {
            auto = true;
        }

        try {
            json.put("type", "v43SyncWorkTaskService");
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("querySelf", 0);
            json.put("deptEmployeeCodes", employCodes);
            // The department codes go under "deptCodes" here, while the visit requests use
            // "deptCode".
            json.put("deptCodes", deptCodes);
            json.put("beginTime", dateMillis);
            json.put("endTime", dateMillis);
            json.put("firstQuery", auto ? 1 : 0);
        } catch (JSONException ex) {
            // On a JSON build failure the callback, if one was given, hears failure.
            if (callback != null) {
                callback.onSyncFailed();
            }
            ex.printStackTrace();
        }
        Logger.info(logTag, "查询下属任务 json="
                + json);
        HttpClient client = SOSApplication.getAppDataHolder();

        RequestParams params = new RequestParams();
        params.put("downlinkReqStr", json.toString());
        return client.request(context, url, params,
                new ResponseHandler2() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        Logger.info(logTag, "查询下属任务  success responseString="
                                + responseString);
                        // saveWorkTasks reports no result back, so the callback hears success once
                        // the response body has been handed to it.
                        saveWorkTasks(responseString);
                        if (callback != null) {
                            callback.onSyncSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.error(logTag, "查询下属任务  错误: "
                                + Log.getStackTraceString(throwable));
                        if (callback != null) {
                            callback.onSyncFailed();
                        }
                    }
                });
    }
}
