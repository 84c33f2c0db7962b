/*
 * Loads, pages, searches and counts customer rows from the local view_customer table and reports
 * each result to the handler listener as an Android Message, with a numeric what code and the
 * payload in obj. Most loaders start a Thread that queries the table, turns each row into a
 * CustomerModle through readCustomer, attaches employee names with fillEmployeeNames and then
 * posts the list. Paging state (pageNo, searchPageNo, loading) and lookup caches (empCusMap,
 * lastVisitEmpMap, employeeNameMap) are fields shared by those threads, and clearCaches drops the
 * first two after a sync. Edits to a customer's picture, remarks or pinning write the local table
 * first and then queue a request through OfflineUploader.
 */
package com.talnodex.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.text.TextUtils;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.Organization;
import com.talnodex.dao.PromotionModle;
import com.talnodex.dao.RefEmplCustomer;
import com.talnodex.dao.config.BDPointInfo;
import com.talnodex.http.RequestParams;
import com.talnodex.log.Logger;
import com.talnodex.logutil.Stopwatch;
import com.talnodex.remote.OfflineUploader;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.DistanceUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 客户列表
 */
public class CustomerListManager extends BaseHandler {

    //分页页码
    private int pageNo = 0;
    //分页搜索页码
    private int searchPageNo = 0;
    //排序模式
    private int sortMode = 1;
    //当前搜索关键字
    private String searchKey = "";
    /**
     * Guards loadNextPage and loadMoreSearch: while it is true, a second call returns at once
     * instead of starting another page query. The worker thread sets it back to false only after
     * posting its result.
     */
    private boolean loading = false;

    // A-Z 字母
    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z"};
    /**
     * Maps a key made of the concatenated leaf employee codes, a "|" and the visiting customer
     * code to a ready-made "code in (...)" selection. queryCustomers fills it, and clearCaches
     * empties it.
     */
    private Map<String, String> empCusMap = null;
    /**
     * Lazily filled by readCustomer from employeeDao.getEmployeeMap on the first row read, and
     * used to turn the lastvisit_emp column into display text. clearCaches sets it back to null,
     * so the next row read reloads it.
     */
    private Map<String, String> lastVisitEmpMap = null;
    /**
     * Lazily filled by fillEmployeeNames the first time a row needs a name. clearCaches leaves it
     * as it is.
     */
    private Map<String, String> employeeNameMap = null;
    /**
     * Start point for the nearby mode. setPointInfo sets it, and the loadNearby thread sets it
     * again to the point that thread was given.
     */
    private BDPointInfo pointInfo;
    private DictionaryDao levelDao = null;
    private OrgDao employeeDao = null;
    private EmployeeCustomerDao refDao = null;
    private CustomerFollowDao dynamicDao = null;
    private PicDao picDao;

    /**
     * Creates the DAOs and an empty empCusMap. lastVisitEmpMap and employeeNameMap stay null until
     * a row first needs them.
     */
    public CustomerListManager(Context context) {
        super(context);
        levelDao = new DictionaryDao(context);
        employeeDao = new OrgDao(context);
        refDao = new EmployeeCustomerDao(context);
        dynamicDao = new CustomerFollowDao(context);
        picDao = new PicDao(context);
        empCusMap = new HashMap<String, String>();
    }

    public void setPointInfo(BDPointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    /**
     * loadCustomersAsync calls this so a fresh load reads offset 0. Page 0 is also the only page
     * on which queryCustomers puts the visiting customer first.
     */
    public void resetPageNo() {
        this.pageNo = 0;
    }

    /**
     * Only moves the counter. The next queryCustomers call then reads 50 rows further on, at
     * offset pageNo * 50.
     */
    public void nextPage() {
        this.pageNo += 1;
    }

    /**
     * queryByName increments searchPageNo before it builds the offset, so after a reset its next
     * call reads the first 50 matches.
     */
    public void resetSearchPage() {
        this.searchPageNo = 0;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * The loaders below take sortMode as a parameter, so this stored value only feeds getSortMode.
     */
    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * empCusMap stays the same map object and is only emptied. lastVisitEmpMap is set to null, so
     * readCustomer fetches a new employee map on its next row.
     */
    public void clearCaches() {
        if (empCusMap != null) {
            empCusMap.clear();
        }
        if (lastVisitEmpMap != null) {
            lastVisitEmpMap.clear();
        }
        lastVisitEmpMap = null;
    }

    /**
     * Three outcomes. In offline mode it loads straight from the local tables. In online mode with
     * a network it runs an initial sync of the customer, assignment and customer-info tables and
     * loads once that succeeds, or posts 2097169 if it fails. In online mode without a network it
     * posts 2097171 and loads nothing.
     */
    public void syncAndLoad(final List<String> codes,
                            final int sortMode) {
        if (!UserSession.isOnlineMode()) {
            loadCustomers(codes, sortMode);
        } else if (com.talnodex.util.NetworkUtil2.isNetworkAvailable(mContext)) {
            Logger.info("CustomerTest", "sync customer");
            DataSyncManager2 syncManager = new DataSyncManager2(mContext);
            syncManager.requestInitialSync(new String[]{"v30_md_customer",
                            "v30_ref_customer_employee", "v40_customer_info"},
                    new SyncListener() {
                        @Override
                        public void onSyncSuccess() {
                            // The cached IN selections and the last-visit employee map were built
                            // from the rows as they were before the sync, so they are dropped
                            // before the reload reads the new rows.
                            clearCaches();
                            loadCustomers(codes, sortMode);
                        }

                        @Override
                        public void onSyncFailure() {
                            Message msg = new Message();
                            msg.what = 2097169;
                            if (mHandlerListener != null)
                                mHandlerListener.onResult2(msg);
                        }
                    });
        } else {
            Message msg = new Message();
            msg.what = 2097171;
            if (mHandlerListener != null)
                mHandlerListener.onResult2(msg);
        }
    }

    /**
     * Mode 3 takes the nearby path, which posts a single 65558 list and no count. Every other mode
     * starts two independent threads, one posting the 65552 list and one posting the 65559 count,
     * so the two messages can arrive in either order.
     */
    public void loadCustomers(final List<String> codes, final int sortMode) {
        if (sortMode == 3) {
            loadNearby(pointInfo, codes);
        } else {
            loadCustomersAsync(codes, sortMode);
            loadCustomerCountAsync(codes);
        }
    }

    /**
     * The page is reset on the calling thread before the worker starts, so the worker's
     * queryCustomers reads from offset 0.
     */
    public void loadCustomersAsync(final List<String> codes, final int sortMode) {
        resetPageNo();
        new Thread() {
            public void run() {
                List<CustomerModle> customers = queryCustomers(codes, sortMode, true);
                Message msg = new Message();
                msg.obj = customers;
                msg.what = 65552;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * The count is built on its own thread by countSelectedCustomers, and the total is passed as a
     * boxed Integer in obj.
     */
    public void loadCustomerCountAsync(final List<String> codes) {
        new Thread() {
            public void run() {
                final Message message = new Message();
                final int count = countSelectedCustomers(codes);
                message.obj = count;
                message.what = 65559;
                if (mHandlerListener != null) {
                    mHandlerListener.onResult2(message);
                }
            }
        }.start();
    }

    /**
     * Counts only rows with status '0' and a non-null code, and it reads the v30_md_customer table
     * rather than view_customer.
     */
    public int countAllCustomers() {
        return mDbOperator.queryInt("select count(*) from v30_md_customer where status='0' and code is not null");
    }

    /**
     * The filter menu of the temporary-visit screen: the same employees as loadEmployeesAsync,
     * answered with 2097172 as one root MenuItem (departments are the items with children).
     */
    public void loadFilterMenu(final boolean includeSelf) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = toMenuItem(employeeDao.getEmployees(includeSelf));
                msg.what = 2097172;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * Recursive. Each Organization becomes one MenuItem whose first argument is true only when it
     * has at least one child. A department with two employees becomes an item flagged true holding
     * two childless items flagged false. A null child list is treated as empty.
     */
    private static MenuItem toMenuItem(Organization org) {
        ArrayList<MenuItem> children = new ArrayList<MenuItem>();
        if (org.getChildOrgItems() != null) {
            for (Organization child : org.getChildOrgItems()) {
                children.add(toMenuItem(child));
            }
        }
        return new MenuItem(!children.isEmpty(), org.getName(), org.getCode(), children);
    }

    /**
     * Posts the same what code, 2097172, as loadFilterMenu, but obj holds the raw Organization
     * tree instead of a MenuItem. A receiver of 2097172 therefore gets either type, depending on
     * which method posted it.
     */
    public void loadEmployeesAsync(final boolean includeSelf) {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = employeeDao.getEmployees(includeSelf);
                msg.what = 2097172;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * pageNo is advanced on the calling thread before the query runs. For example, after the first
     * load reads rows 0–49 at page 0, the next call sets page 1 and reads offset 50. Because the
     * page is no longer 0, queryCustomers does not put the visiting customer first again.
     */
    public void loadNextPage(final List<String> codes,
                             final int sortMode) {
        if (loading) {
            return;
        }
        loading = true;
        pageNo++;
        new Thread() {
            public void run() {
                Logger.info("CustomerServerTest", "pageNo == "+pageNo);
                Message msg = new Message();
                msg.what = 65553;
                msg.obj = queryCustomers(codes, sortMode, true);
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
                // Cleared only after the message is posted, so a scroll that fires during the
                // query cannot request the same page twice.
                loading = false;
            }
        }.start();
    }

    /* 搜索客户数据 */
    public void searchCustomers(final String key) {
        // Kept in a field so that loadMoreSearch can repeat the same search for the following
        // page.
        this.searchKey = key;
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.obj = queryByName(searchKey);
                msg.what = 65556;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * Reuses the stored searchKey. The increment inside queryByName makes each call read the next
     * 50 matches.
     */
    public void loadMoreSearch() {
        if (loading) {
            return;
        }
        loading = true;
        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.obj = queryByName(searchKey);
                msg.what = 65557;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
                loading = false;
            }
        }.start();
    }

    /* 查找附近的客户 */
    private void loadNearby(final BDPointInfo startPoint,
                            final List<String> codes) {
        // The whole nearby search runs off the calling thread. It filters by employee, then by
        // distance, sorts the result and finally puts the visiting customer first.
        new Thread() {
            @Override
            public void run() {
                pointInfo = startPoint;
                List<CustomerModle> nearCustList = new ArrayList<CustomerModle>();
                List<CustomerModle> customerList = new ArrayList<CustomerModle>();

                String condition = "";
                String orderColumn = null;
                // With an employee filter, the selection lists the customers of the leaf employees
                // under the chosen codes. If those employees have no customers, the text becomes
                // "code in () and ", which matches no rows. Without a filter there is no code
                // restriction, and rows are ordered by top_createon desc.
                if (codes != null && codes.size() > 0) {
                    List<String> leafCode = employeeDao.getLeafCodes(codes);
                    List<RefEmplCustomer> refList = refDao
                            .getCustomersByEmployees(leafCode);
                    StringBuilder orderSql = new StringBuilder();
                    orderSql.append("code in (");
                    if (refList != null && refList.size() > 0) {
                        for (int i = 0; i < refList.size(); i++) {
                            orderSql.append(sqlLiteral(refList.get(i).getCustomerCode()));
                            orderSql.append(",");
                        }
                        // Drops the trailing comma. Customers 'a' and 'b' give "code in ('a','b')
                        // and ".
                        condition = orderSql.substring(0, orderSql.length() - 1);
                        condition += ") and ";
                        orderColumn = null;
                    } else {
                        condition = orderSql.toString();
                        condition += ") and ";
                        orderColumn = null;
                    }
                } else {
                    orderColumn = "top_createon desc";
                }

                // Keeps only rows that are labelled and have a coordinate, or rows that are
                // pinned. Pinned rows without a coordinate still pass this test and reach the
                // distance step.
                condition += "((is_label='1' and coordinate is not null) or top_createon is not null)";

                Cursor cursor = mDbOperator
                        .query(
                                "view_customer",
                                null, condition, null, null, null, orderColumn);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        customerList.add(cursorToCustomer(cursor));
                    }
                    cursor.close();
                }

                // Walks the list backwards, but the order in which rows are added does not matter,
                // because nearCustList is sorted right after the loop.
                for (int i = customerList.size() - 1; i >= 0; i--) {
                    CustomerModle cust = customerList.get(i);
                    // A customer without a usable coordinate keeps the "0","0" that readCustomer
                    // set, so its distance is measured to that point instead.
                    int distance = DistanceUtil.getDistance(
                            startPoint.getLongitude(), startPoint.getLatitude(),
                            Double.parseDouble(cust.getLongitude()),
                            Double.parseDouble(cust.getLatitude()),
                            DistanceUtil.CoordType.WGS84);
                    // A pinned customer is kept whatever its distance. Any other customer is kept
                    // only when getDistance returns less than 3000. The distance is stored as a
                    // string, which DistanceComparator later parses back.
                    if (distance < 3000 || cust.isTop()) {
                        cust.setDistance("" + distance);
                        nearCustList.add(cust);
                    }
                }

                DistanceComparator comparator = new DistanceComparator();
                // After sorting, pinned customers come first, ordered by top_createon, and the
                // rest follow by increasing distance.
                Collections.sort(nearCustList, comparator);

                // The visiting customer is taken out of the sorted list and re-read by code, so it
                // leads the list even when it is out of range, and it carries readCustomer's
                // distance "0". If the re-read finds no row, the customer is simply removed.
                String visitingCode = VisitDataManager.getLatestVisitCustomer("").get("code");
                if (!visitingCode.isEmpty()) {
                    for (CustomerModle modle : nearCustList) {
                        if (modle.getCode().equals(visitingCode)) {
                            // The break straight after remove is what keeps the for-each loop from
                            // throwing ConcurrentModificationException.
                            nearCustList.remove(modle);
                            break;
                        }
                    }
                    CustomerModle visitingCustomer = getCustomerByCode(visitingCode);
                    if (visitingCustomer != null) {
                        nearCustList.add(0, visitingCustomer);
                    }
                }


                // Employee names are filled only once the final list is known, so the visiting
                // customer that was re-read gets its name as well.
                fillEmployeeNames(nearCustList);
                Message msg = new Message();
                msg.what = 65558;
                msg.obj = nearCustList;
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * searchPageNo is incremented first, so the offset is (searchPageNo - 1) * 50: the first call
     * reads offset 0 and the second reads offset 50. The key is matched as a substring of either
     * name or name_py through bound arguments, and the limit clause rides at the end of the
     * order-by text.
     */
    private ArrayList<CustomerModle> queryByName(String key) {
        searchPageNo++;
        ArrayList<CustomerModle> customers = new ArrayList<CustomerModle>();
        String selection = "name like ? or name_py like ?";
        String[] selectionArgs = new String[]{"%"+key+"%", "%"+key+"%"};
        String orderBy = " name_py limit 50 offset "+(searchPageNo-1) * 50;
        Cursor cursor = mDbOperator.query("view_customer", null, selection, selectionArgs, null, null,orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomerModle customer = cursorToCustomer(cursor);
                customers.add(customer);
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * The history is a comma-separated list of customer codes kept in UserSession. An empty
     * history posts 65555 with the first 50 customers in sort mode 1. Otherwise it posts 65554
     * with the listed customers, which come back in the database's order rather than the stored
     * order.
     */
    public void loadSearchHistory() {
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                String ids = UserSession.getString("search_customer_code", "");
                if (TextUtils.isEmpty(ids)) {
                    msg.obj = queryByOrder(1);
                    msg.what = 65555;
                } else {
                    String[] array = ids.split(",");
                    msg.obj = getCustomersByCodes(array);
                    msg.what = 65554;
                }
                if (mHandlerListener != null)
                    mHandlerListener.onResult2(msg);
            }
        }.start();
    }

    /**
     * Reads only the first 50 rows. It applies no pinned-first ordering and fills no employee
     * names.
     */
    private List<CustomerModle> queryByOrder(int sortMode) {
        ArrayList<CustomerModle> customers = new ArrayList<CustomerModle>();
        String tbname = "view_customer";
        String orderBy = sortOrderColumn(sortMode) + " limit 50 offset 0";
        Cursor cursor = mDbOperator.query(tbname,
                null, null, null, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomerModle customer = cursorToCustomer(cursor);
                customers.add(customer);
            }
            cursor.close();
        }
        return customers;
    }

    /**
     * The newest code goes first: a history of "c2,c1" becomes "c3,c2,c1" after c3 is added. A
     * code already in the list is prepended again, not moved.
     */
    public void addSearchHistory(String customerId) {
        String ids = UserSession
                .getString("search_customer_code", "");
        if (TextUtils.isEmpty(ids)) {
            UserSession.putString("search_customer_code",
                    customerId);
        } else {
            UserSession.putString(
                    "search_customer_code",
                    customerId + "," + ids);
        }
    }

    /**
     * With an empty string stored, loadSearchHistory falls back to the sorted first page.
     */
    public void clearSearchHistory() {
        UserSession.putString("search_customer_code", "");
    }

    /**
     * Pages of 50 rows, with pinned customers first (top_createon desc) and then the chosen sort
     * column. The visiting customer is looked up only when fillEmployee is true. On page 0 it is
     * put first and then left out of the query, so it appears once. With fillEmployee false,
     * visitingCustomerCode stays "" and nothing is excluded.
     */
    public List<CustomerModle> queryCustomers(final List<String> codes,
                                                    final int sortMode, final boolean fillEmployee) {
        Stopwatch sw = new Stopwatch("CustomerServer");
        sw.lap("begin");
        List<CustomerModle> customers = new ArrayList<CustomerModle>();
        String visitingCustomerCode = "";
        if (fillEmployee) {
            visitingCustomerCode = VisitDataManager.getLatestVisitCustomer("").get("code");
        }
        if(!visitingCustomerCode.isEmpty() && pageNo == 0){
            CustomerModle visitingCustomer = getCustomerByCode(visitingCustomerCode);
            if (visitingCustomer != null) {
                customers.add(visitingCustomer);
            }
        }
        // No employee filter: every row except the visiting customer, if there is one.
        if (codes == null || codes.size() == 0) {
            String selection = null;
            String[] selectionArgs = null;
            if(!visitingCustomerCode.isEmpty()){
                selection = "code <> ?";
                selectionArgs = new String[]{visitingCustomerCode};
            }
            // For example, sort mode 2 on page 1 gives "top_createon desc,name_py limit 50 offset
            // 50".
            String orderBy = "top_createon desc,"+sortOrderColumn(sortMode) + " limit 50 offset "+pageNo * 50;
            Cursor cursor = mDbOperator.query("view_customer", null, selection, selectionArgs, null, null,orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CustomerModle customer = cursorToCustomer(cursor);
                    customers.add(customer);
                }
                cursor.close();
            }
        } else {
            // The selected codes are expanded to their leaf employee codes before customers are
            // looked up.
            List<String> leafCode = employeeDao.getLeafCodes(codes);
            sw.lap("getLeafCode");
            StringBuilder empSb = new StringBuilder();
            for (String s : leafCode)
                empSb.append(s);
            String targetEmployeeCode = empSb.toString() + "|" + visitingCustomerCode;
            // The IN condition is cached under the concatenated leaf employee codes and the visiting
            // customer code, so the same selection reuses it until clearCaches. The cached text
            // excludes the visiting customer named in its key.
            String condition = empCusMap.get(targetEmployeeCode);
            sw.lap("empCusMap.get");
            // A key that is missing or maps to an empty string is rebuilt from the assignment
            // table.
            if (TextUtils.isEmpty(condition)) {
                String[] customerArray = refDao
                        .getCustomerCodes(leafCode);
                sw.lap("refList");
                if (customerArray != null && customerArray.length > 0) {
                    StringBuilder orderSql = new StringBuilder();
                    orderSql.append("code in (");
                    boolean isFirst = true;
                    for (int i = 0; i < customerArray.length; i++) {
                        String customerCode = customerArray[i];
                        // Leaves out the visiting customer, and isFirst keeps commas only between
                        // entries. Codes c1, c9 and c2 with c9 visiting give "code in
                        // ('c1','c2')".
                        if (!visitingCustomerCode.equals(customerCode)) {
                            if (!isFirst) {
                                orderSql.append(",");
                            } else {
                                isFirst = false;
                            }
                            orderSql.append(sqlLiteral(customerCode));
                        }
                    }
                    condition = orderSql.append(")").toString();
                } else {
                    // An empty IN list matches no rows, so leaf employees without customers get an
                    // empty page rather than every customer.
                    condition = "code in ()";
                }
                empCusMap.put(targetEmployeeCode, condition);
            }

            String tbname = "view_customer";
            String orderBy = "top_createon desc," +sortOrderColumn(sortMode) + " limit 50 offset "+ pageNo * 50;
            sw.lap("mDbOperator.query begin");
            Cursor cursor = mDbOperator.query(tbname, null,
                    condition, null, null, null, orderBy);
            sw.lap("mDbOperator.query end");
            if (cursor != null) {
                // The latest visit is fetched once for the whole loop, instead of once per row as
                // cursorToCustomer does.
                Map<String, String> latestVisitCustomer = VisitDataManager.getLatestVisitCustomer("");
                while (cursor.moveToNext()) {
                    CustomerModle customer = readCustomer(cursor,latestVisitCustomer);
                    customers.add(customer);
                }
                cursor.close();
            }

            sw.lap("Cursor loop end");
        }

        // Runs for the rows of both branches, including the visiting customer that was put first.
        fillEmployeeNames(customers);
        sw.lap("end");
        return customers;
    }

    public List<CustomerModle> getCustomersByCodes(String[] customerCodeList) {
        return queryByCodes(customerCodeList, true);
    }

    /**
     * Builds an IN list of escaped literals. A null or empty array returns an empty list without
     * querying. fillEmployee false skips the name lookup.
     */
    public List<CustomerModle> queryByCodes(String[] customerCodeList,
                                            boolean fillEmployee) {
        List<CustomerModle> customers = new ArrayList<CustomerModle>();
        if (customerCodeList != null && customerCodeList.length > 0) {
            StringBuilder orderSql = new StringBuilder();
            orderSql.append("code in (");
            for (int i = 0; i < customerCodeList.length; i++) {
                String customerCode = customerCodeList[i];
                orderSql.append(sqlLiteral(customerCode));
                if (i < customerCodeList.length - 1) {
                    orderSql.append(",");
                }
            }
            orderSql.append(")");
            Cursor cursor = mDbOperator.query(
                    "view_customer", null, orderSql.toString(),
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CustomerModle customer = cursorToCustomer(cursor);
                    customers.add(customer);
                }
                cursor.close();
            }
        }

        if (fillEmployee)
            fillEmployeeNames(customers);

        return customers;
    }

    /**
     * The where text, its arguments and the order-by text are passed to the query unchanged, and
     * names are always filled.
     */
    public List<CustomerModle> queryWithWhere(final String where,
                                                    final String[] selectionArgs, final String orderBy) {
        List<CustomerModle> customers = new ArrayList<CustomerModle>();

        Cursor cursor = mDbOperator.query("view_customer", null, where,
                selectionArgs, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomerModle customer = cursorToCustomer(cursor);
                customers.add(customer);
            }
            cursor.close();
        }

        fillEmployeeNames(customers);

        return customers;
    }

    /**
     * Returns null, without querying, for a null or empty code. Otherwise it maps the first
     * matching row, if there is one.
     */
    public CustomerModle getCustomerByCode(String customerCode) {
        CustomerModle customer = null;
        if (customerCode == null || customerCode.isEmpty())
            return customer;
        String selection = "code=?";
        String[] selectionArgs = new String[]{customerCode};
        Cursor cursor = mDbOperator.query("view_customer", null,selection, selectionArgs, null, null,null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                customer = cursorToCustomer(cursor);
            }
            cursor.close();
        }
        return customer;
    }

    /**
     * Fetches the latest visit anew on each call. Loops over many rows call readCustomer directly
     * with one map.
     */
    private CustomerModle cursorToCustomer(Cursor cursor) {
        Map<String,String> latestVisit = VisitDataManager.getLatestVisitCustomer("");
        return readCustomer(cursor, latestVisit);
    }

    /**
     * Maps one row to a CustomerModle. A customer counts as pinned when top_createon is non-empty.
     * Pinned rows get the letter "#". Others get the first pinyin character if it is in 'A'..'Z',
     * "#" if it is a digit, "¥" when the pinyin is empty, and no letter for any other character.
     */
    private CustomerModle readCustomer(Cursor cursor, Map<String,String> latestVisitCustomer) {
        CustomerModle customer = new CustomerModle();
        String code = cursor.getString(cursor.getColumnIndex("code"));
        customer.setCode(code);
        customer.setName(cursor.getString(cursor.getColumnIndex("name")));
        String top_createon = cursor.getString(cursor.getColumnIndex("top_createon"));

        if (top_createon != null && !top_createon.isEmpty()) {
            customer.setTop(true);
            customer.setTopCreateon(top_createon);
        } else {
            customer.setTop(false);
            customer.setTopCreateon("");
        }
        customer.setLevel(cursor.getString(cursor.getColumnIndex("levels")));
        customer.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        customer.setDistance("0");

        // The coordinate is read as "longitude,latitude". Anything that does not split into
        // exactly two parts leaves both values at "0".
        String position = cursor.getString(cursor.getColumnIndex("coordinate"));
        customer.setLongitude("0");
        customer.setLatitude("0");
        if (position != null && !position.isEmpty()) {
            String[] pos = position.split(",");
            if (pos.length == 2) {
                customer.setLongitude(pos[0]);
                customer.setLatitude(pos[1]);
            }
        }

        customer.setRemarks(cursor.getString(cursor.getColumnIndex("description")));
        customer.setIcon(cursor.getString(cursor.getColumnIndex("cus_pic")));

        customer.setLastVisitTime(cursor.getString(cursor.getColumnIndex("lastvisit_createon")));
        // Loaded on first use and kept for later rows until clearCaches sets it back to null.
        if (lastVisitEmpMap == null) {
            lastVisitEmpMap = employeeDao.getEmployeeMap();
        }
        // Codes with no entry in the map become an empty string instead of null.
        String lastVisitEmp = lastVisitEmpMap.get(cursor.getString(cursor.getColumnIndex("lastvisit_emp")));
        if (lastVisitEmp == null)
            lastVisitEmp = "";
        customer.setLastVisitEmp(lastVisitEmp);
        customer.setLastBusinessType(cursor.getString(cursor.getColumnIndex("dynamic_type")));
        customer.setLastBusinessTime(cursor.getString(cursor.getColumnIndex("dynamic_createon")));
        customer.setLastBusiness(cursor.getString(cursor.getColumnIndex("dynamic_emp_name")));

        if (customer.isTop()) {
            customer.setLetter("#");
        } else {
            String pinyin = cursor.getString(cursor.getColumnIndex("name_py"));
            if (!TextUtils.isEmpty(pinyin)) {
                String firstLetter = pinyin.substring(0, 1).toUpperCase();
                char assic = pinyin.charAt(0);
                if (assic >= 'A' && assic <= 'Z') {
                    customer.setLetter(firstLetter);
                } else if (assic >= '0' && assic <= '9') {
                    customer.setLetter("#");
                }
            } else {
                customer.setLetter("\u00a5");
            }
        }

        // Only the row whose code equals the visiting code gets visit state 1. Every row carries
        // the visiting customer's name and code, even when they are null.
        String visitCustomerCode = latestVisitCustomer.get("code");
        String visitCustomerName = latestVisitCustomer.get("name");
        if (!TextUtils.isEmpty(visitCustomerCode)) {
            if (visitCustomerCode.equals(code)) {
                customer.setVisitState(1);
            } else {
                customer.setVisitState(0);
            }
        } else {
            customer.setVisitState(0);
        }
        customer.setVisitIngName(visitCustomerName);
        customer.setVisitIngCode(visitCustomerCode);

        String isLabel = cursor.getString(cursor.getColumnIndex("is_label"));
        customer.setIsLabel(isLabel);
        customer.setLocDesc(cursor.getString(cursor.getColumnIndex("loc_desc")));

        customer.setCreateon(cursor.getLong(cursor.getColumnIndex("createon")));
        return customer;
    }

    /**
     * In offline authorisation mode, lists the names of all employees assigned to the customer,
     * skipping null or empty names. In online mode, lists only the current user's name and sets
     * the current user as the customer's employee.
     */
    public void fillEmployees(CustomerModle customer) {
        List<String> employeeList = new ArrayList<String>();
        boolean isAuthOnline = AppConfig.isAuthOnline();
        if (!isAuthOnline) {
            List<String> employeeCodes = refDao.getEmployeeCodes(customer.getCode());
            if (employeeCodes != null && employeeCodes.size() >= 1) {
                for (String employeeCode : employeeCodes) {
                    String employeeName = employeeDao
                            .getEmployeeName(employeeCode);
                    if (employeeName != null && !employeeName.isEmpty())
                        employeeList.add(employeeName);
                }
            }
        } else {
            employeeList.add(employeeDao
                    .getEmployeeName(UserSession.getEmployeeCode()));
            customer.setEmployeeCode(UserSession.getEmployeeCode());
        }
        customer.setEmployeeList(employeeList);
    }

    /**
     * Offline authorisation mode runs one raw query. table1 groups the assignments for the listed
     * customers by customer and counts them. table2 picks the current user's assignment for those
     * customers, and coalesce prefers it. Online mode simply gives every customer the current
     * user's name and code.
     */
    private void fillEmployeeNames(List<CustomerModle> customers) {
        boolean isAuthOnline = AppConfig.isAuthOnline();
        if (!isAuthOnline) {
            if (customers != null && customers.size() > 0) {
                StringBuilder builder = new StringBuilder();
                int i = 0;
                for (CustomerModle customer : customers) {
                    if (customer == null)
                        continue;
                    // Codes are escaped as SQL literals and joined with commas to form the IN list
                    // used twice in the query below.
                    builder.append(sqlLiteral(customer.getCode()));
                    i++;
                    if (i < customers.size()) {
                        builder.append(",");
                    }
                }

                StringBuilder sql = new StringBuilder();
                sql.append(
                        "SELECT table1.id,coalesce(table2.employee_code,table1.employee_code) as 'employee_code', table1.customer_code,coalesce(table2.count,table1.count) as 'count'"
                ).append(
                        "FROM ( SELECT id,employee_code,customer_code,count(employee_code) as 'count' FROM v30_ref_customer_employee where customer_code in ("
                ).append(builder.toString()).append(
                        ") GROUP BY customer_code) as table1 LEFT JOIN (select id,employee_code,customer_code,1 as 'count' from v30_ref_customer_employee where employee_code="
                ).append(sqlLiteral(UserSession.getEmployeeCode())
                ).append(
                        " and customer_code in (").append(builder.toString()
                ).append(
                        ") GROUP BY customer_code ) as table2 on table1.customer_code=table2.customer_code"
                );
                Cursor cursor = mDbOperator.rawQuery(sql.toString());
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Columns are read by position from the select: 1 is employee_code, 2 is
                        // customer_code and 3 is count.
                        String employeeCode = cursor.getString(1);
                        String customerCode = cursor.getString(2);
                        int count = cursor.getInt(3);

                        for (CustomerModle customer : customers) {
                            if (!TextUtils.isEmpty(customerCode) && customerCode.equals(customer.getCode())) {
                                // When the chosen assignment is the current user's, only the
                                // employee code is set. Otherwise the name of the assigned
                                // employee SQLite kept for that group is shown, or an empty string
                                // if the name is unknown.
                                if (employeeCode.equals(UserSession.getEmployeeCode())) {
                                    customer.setEmployeeCode(employeeCode);
                                    break;
                                }

                                if (count > 0) {
                                    if (employeeNameMap == null) {
                                        employeeNameMap = employeeDao.getEmployeeNameMap();
                                    }
                                    String employeeName = employeeNameMap
                                            .get(employeeCode);
                                    if (employeeName == null)
                                        employeeName = "";
                                    customer.setEmployeeName(employeeName);
                                }

                                // Each result row updates only the first list entry with that
                                // customer code.
                                break;
                            }
                        }

                    }
                    cursor.close();
                }
            }
        } else {
            String employeeName = employeeDao
                    .getEmployeeName(UserSession.getEmployeeCode());
            for (CustomerModle customer : customers) {
                customer.setEmployeeName(employeeName);
                customer.setEmployeeCode(UserSession.getEmployeeCode());
            }
        }
    }

    /**
     * Takes the first promotion row for this customer whose startTime is before now and whose
     * endTime is after now, with now formatted in GMT+8. The customer's promotion is set to null
     * when no row matches.
     */
    public void loadPromotion(CustomerModle customer) {
        PromotionModle promotion = null;
        Date now = new Date();
        String nowTime = now.getTime() + "";
        String sql = "select * from ixnofen_proexecute_tb where code="
                + sqlLiteral(customer.getCode())
                + " and datetime(startTime) < datetime('"
                + formatTime(Long.parseLong(nowTime))
                + "') and datetime(endTime)>datetime('"
                + formatTime(Long.parseLong(nowTime)) + "')";
        Cursor cursor = mDbOperator.rawQuery(sql);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                promotion = new PromotionModle();
                promotion.setCode(cursor.getString(cursor.getColumnIndex("promotionNum")));
                promotion.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                promotion.setEndTime(cursor.getString(cursor.getColumnIndex("endTime")));
                promotion.setDesc(cursor.getString(cursor.getColumnIndex("comment")));
            }
            cursor.close();
        }
        customer.setPromotionModle(promotion);
    }

    /**
     * String.valueOf turns null into the text "null" before escaping. The result is wrapped in
     * single quotes with inner quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * The zone is fixed to GMT+8 rather than the device zone. A new formatter per call keeps the
     * threads from sharing a SimpleDateFormat, which is not thread-safe.
     */
    private String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        Date date = new Date(time);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * Writes cus_pic locally, records and commits the picture, then queues the upload with
     * description "-1". The local change stays even if the queued request fails later.
     */
    public void setCustomerPic(String cusPic, String customerCode) {
        ContentValues values = new ContentValues();
        values.put("cus_pic", cusPic);
        updateCustomer(values, customerCode);
        savePicRecord(customerCode, cusPic);
        RequestParams params = new RequestParams();
        params.put("deviceId",
                UserSession
                        .getDeviceId(mContext));
        params.put("customerCode", customerCode);
        params.put(
                "customerPic", cusPic);
        params.put("description",
                "-1");
        postRequest(
                com.talnodex.config.AppConfig.getCustomerPicUrl(), params);
    }

    /**
     * The id returned by savePic is the one handed to commitPic.
     */
    private void savePicRecord(String customerCode, String picPath) {
        long id = picDao.savePic(customerCode, picPath);
        picDao.commitPic(id);
    }

    /**
     * Writes the remarks locally to the description column, then queues them with the device and
     * enterprise codes.
     */
    public void updateDescription(String remarks, String customerCode) {
        ContentValues values = new ContentValues();
        values.put("description", remarks);
        updateCustomer(values, customerCode);
        RequestParams params = new RequestParams();
        params.put("deviceId",
                UserSession
                        .getDeviceId(mContext));
        params.put("customerCode", customerCode);
        params.put("entCode",
                UserSession.getEntCode());
        params.put("remarks", remarks);
        postRequest(
                com.talnodex.config.AppConfig.getCustomerRemarksUrl(), params);
    }

    /**
     * "1" inserts a pin row stamped with the current milliseconds. Any other value deletes every
     * pin row for the customer. In both cases the request is then queued.
     */
    public void updateTop(String isTop, String customerId) {
        ContentValues values = new ContentValues();
        if (isTop.equals("1")) {
            values.put("customer_code", customerId);
            values.put("createon", (new Date()).getTime());
            mDbOperator.insert("v40_customer_top", null, values);
        } else {
            String where = "customer_code=?";
            String[] whereArgs = new String[]{customerId};
            mDbOperator.delete("v40_customer_top", where,whereArgs);
        }
        RequestParams params = new RequestParams();
        params.put("deviceId",
                UserSession.getDeviceId(mContext));
        params.put("customerCode", customerId);
        params.put("entCode", UserSession.getEntCode());
        params.put("isTop", isTop);
        Logger.info("CustomerServer", "updateIsTop requestParams:" + params.toString());
        postRequest(com.talnodex.config.AppConfig.getCustomerTopUrl(), params);
    }

    /**
     * Applies the same rule as readCustomer to rows already loaded: state 1 only for the visiting
     * code. visitingCustomerCode must not be null, because isEmpty is called on it.
     */
    public void updateVisitState(String visitingCustomerCode,
                                 String visitingCustomerName, List<CustomerModle> customers) {
        if (customers != null) {
            for (CustomerModle modle : customers) {
                if (!visitingCustomerCode.isEmpty()) {
                    if (modle.getCode().equals(visitingCustomerCode)) {
                        modle.setVisitState(1);
                    } else {
                        modle.setVisitState(0);
                    }
                } else {
                    modle.setVisitState(0);
                }
                modle.setVisitIngCode(visitingCustomerCode);
                modle.setVisitIngName(visitingCustomerName);
            }
        }
    }

    /**
     * Updates the v30_md_customer table by code, not view_customer.
     */
    private void updateCustomer(ContentValues values, String customerCode) {
        String where = "code=?";
        String[] whereArgs = new String[]{customerCode};
        mDbOperator.update("v30_md_customer", values, where, whereArgs);
    }

    /**
     * Each request gets a new uploader and is queued under "common".
     */
    private void postRequest(String url, RequestParams params) {
        OfflineUploader uploader = new OfflineUploader(mContext);
        uploader.upload(url, "common", params);
    }

    /**
     * Mode 5 lists levels in ascending order, like the plain "levels" sort it selects. Every other
     * mode lists them in descending order.
     */
    public List<String> getLevels(int sortMode) {
        if (sortMode == 5) {
            return levelDao.getDictionaryTexts("cust_levels", "asc");
        }
        return levelDao.getDictionaryTexts("cust_levels", "desc");
    }

    /**
     * Mode 3 and any unknown mode fall back to name_py. The returned text is used as the start or
     * middle of order-by clauses.
     */
    public String sortOrderColumn(int sortMode) {
        String orderBy = "name_py";
        switch (sortMode) {
            case 0:
                orderBy = "lastvisit_createon desc";
                break;
            case 1:
                orderBy = "lastvisit_createon";
                break;
            case 2:
                orderBy = "name_py";
                break;
            case 4:
                orderBy = "levels desc";
                break;
            case 5:
                orderBy = "levels";
                break;
            case 6:
                orderBy = "createon desc";
                break;
            case 7:
                orderBy = "createon";
                break;
        }
        return orderBy;
    }

    /**
     * Raw Comparator, so both arguments are cast to CustomerModle.
     */
    class DistanceComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            CustomerModle customer1 = (CustomerModle) o1;
            CustomerModle customer2 = (CustomerModle) o2;
            return compareCustomers(customer1, customer2);
        }

        public int compareCustomers(CustomerModle customer1,
                                    CustomerModle customer2) {

            // A pinned customer goes before an unpinned one. Two unpinned customers with distances
            // "120" and "2500" give -2380, so the nearer one comes first.
            if (customer1.isTop() && !customer2.isTop()) {
                return -1;
            }

            // Two pinned customers are ordered by their top_createon parsed as a long, smallest
            // value first.
            if (customer1.isTop() && customer2.isTop()) {
                return Long.compare(Long.parseLong(customer1.getTopCreateon()), Long.parseLong(customer2
                        .getTopCreateon()));
            }

            if (!customer1.isTop() && customer2.isTop()) {
                return 1;
            }

            // The distances are the strings loadNearby stored. A simple subtraction gives the
            // ascending distance order.
            int distance1 = Integer.parseInt(customer1.getDistance());
            int distance2 = Integer.parseInt(customer2.getDistance());
            return distance1 - distance2;
        }
    }

    /**
     * 统计客户个数
     */
    private int countSelectedCustomers(final List<String> codes) {
        // Offline mode returns the stored customer count. With a filter, it returns the size of
        // the assignment list for the leaf employees. Without a filter, it counts all active
        // customers.
        int count;
        if (!UserSession.isOnlineMode()) {
            count = UserSession.getCustomerCount();
        } else if (codes != null && codes.size() != 0) {
            List<String> leafCode = employeeDao.getLeafCodes(codes);
            count = refDao.getCustomersByEmployees(leafCode).size();
        } else {
            count = countAllCustomers();
        }
        return count;
    }
}
