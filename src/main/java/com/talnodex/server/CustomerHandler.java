/*
 * Reads and updates customer rows in the local v30_md_customer table and turns each row into a
 * Customer object. Every query goes through setVO, which also asks the contacts, visit-info and
 * dictionary handlers created in the constructor for extra data, so each returned customer costs
 * several further queries. Most lookups add status='0', but queryCustomeInfo and
 * queryCustomerVisitStatus do not. updateCustomerByCode(Customer) toggles the sign state and, when
 * the new state is "0", increments the stored visit count.
 */
package com.talnodex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.dao.CusContacts;
import com.talnodex.dao.Customer;
import com.talnodex.dao.CustomerVisitInfo;
import com.talnodex.util.DeviceTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 客户相关的数据库操作类处理类。
 */
public class CustomerHandler extends BaseHandler {

    /**
     * Helpers built once in the constructor and reused by setVO for every row.
     */
    private CustomerVisitInfoHandler mVisitInfo = null;
    private CustomerContactsHandler mContacts = null;
    private DictionariesHandler mDicHandler = null;

    public CustomerHandler(Context context) {
        super(context);
        mVisitInfo = new CustomerVisitInfoHandler(context);
        mContacts = new CustomerContactsHandler(context);
        mDicHandler = new DictionariesHandler(context);
    }

    /**
     * 根据客户的编码，查询客户的详细信息。
     *
     * @param code 客户编码。
     * @return 返回客户的详细信息。
     */
    public String queryCustomeInfo(String code) {
        // Returns the info column of the first row with this code, whatever its status, and ""
        // when no row matches.
        String info = "";
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "code=?", new String[]{code}, null, null, null);
        if (cursor.moveToFirst()) {
            info = cursor.getString(cursor.getColumnIndex("info"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return info;
    }


    /**
     * 根据code来查询客户。
     *
     * @param code 客户编码。
     * @return 对应的客户，没有则为null。
     */
    public Customer queryCustome(String code) {
        Customer customer = null;
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "code=? and status='0'", new String[]{code}, null, null, null);
        if (cursor.moveToFirst()) {
            customer = setVO(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return customer;
    }

    /**
     * 根据code列表来查询客户。
     *
     * @param codeList 客户编码列表。
     * @return 客户列表，codeList为空时返回null。
     */
    public List<Customer> queryCustomeList(List<String> codeList) {
        // Null or empty input returns null rather than an empty list, so callers, including
        // getCustomer's listener, must handle both.
        if (codeList == null || codeList.size() == 0)
            return null;
        List<Customer> mCus = new ArrayList<Customer>();
        String[] ids = new String[codeList.size()];
        // Builds one placeholder per code: ["A", "B"] gives "(code=? or code=?) and status='0'"
        // with ids {"A", "B"}.
        String field = "(";
        for (int i = 0; i < ids.length; i++) {
            ids[i] = codeList.get(i);
            if (i == ids.length - 1) {
                field += "code=?";
            } else {
                field += "code=? or ";
            }
        }
        field += ") and status='0'";
        Cursor cursor = mDbOperator.query("v30_md_customer", null, field, ids, null, null, null);
        while (cursor.moveToNext()) {
            Customer customer = setVO(cursor);
            mCus.add(customer);
        }
        if (cursor != null) {
            cursor.close();
        }
        return mCus;
    }

    /**
     * Runs the lookup on a new thread and calls the listener from that same thread, not the
     * caller's; the list may be null as described above.
     */
    public void getCustomer(final List<String> codeList) {
        new Thread() {
            public void run() {
                List<Customer> list = queryCustomeList(codeList);
                if (mHandlerListener != null) {
                    mHandlerListener.onHandlerListener(list);
                }
            }
        }.start();
    }

    /**
     * 根据客户名称和页码来模糊查询客户，每页10个。
     * 仅仅查未删除的客户。
     *
     * @param name   客户名称。
     * @param pageNo 页码，从1开始。
     * @return
     */
    public ArrayList<Customer> queryCustomerByName(String name, int pageNo) {
        ArrayList<Customer> customer = new ArrayList<Customer>();
        // The orderBy argument also carries the paging clause: results sort by name_py, 10 per
        // page, at offset (pageNo - 1) * 10, so pageNo 3 skips 20 rows. The characters % and _ in
        // name act as LIKE wildcards.
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "(name like ? or name_py like ?) and status='0'", new String[]{"%" + name + "%", "%" + name + "%"},
                null, null, " name_py limit 10 offset " + (pageNo - 1) * 10);
        while (cursor.moveToNext()) {
            customer.add(setVO(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return customer;
    }

    /**
     * 根据客户签到时间显示需要拜访的客户
     *
     * @param signTime 签到时间。
     * @return
     */

    public List<Customer> queryCustomerBySignTime(String signTime) {
        ArrayList<Customer> customer = new ArrayList<Customer>();
        // Matches signTime exactly, and only rows with signType "0" and status "0", sorted by
        // name_py.
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "signTime=? and status='0' and signType='0'",
                new String[]{signTime}, null, null, "name_py");
        while (cursor.moveToNext()) {
            customer.add(setVO(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return customer;
    }


    /**
     * 按页码分页查询客户，每页10个。
     * 仅仅查未删除的客户。
     *
     * @param pageNo 页码，从1开始。
     * @return
     */
    public List<Customer> queryCustomerByPage(int pageNo) {

        List<Customer> customer = new ArrayList<Customer>();
        // A pageNo below 1 runs no query and returns an empty list; pageNo 1 reads rows 0 to 9.
        if (pageNo >= 1) {
            String sql = "select * from v30_md_customer where status='0' order by name_py limit 10 offset " + (pageNo - 1) * 10;
            Cursor cursor = mDbOperator.query(sql);
            while (cursor.moveToNext()) {
                customer.add(setVO(cursor));
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return customer;
    }

    public List<Customer> queryCustomer(String orderBy) {
        List<Customer> customer = new ArrayList<Customer>();
        // orderBy is handed to the query unchanged as its sort clause.
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "status='0'", null, null, null, orderBy);

        while (cursor.moveToNext()) {
            customer.add(setVO(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return customer;
    }

    /**
     * 用数据表中的数据构造customer对象。
     *
     * @param cursor
     * @return
     */
    Customer setVO(Cursor cursor) {
        // Maps one cursor row without moving the cursor, so the cursor must already be on a row.
        // The target column fills both the target and the level fields. Contacts and visit info
        // are read with two more queries keyed on code, and a missing visit-info record gives a
        // count of 0 and an empty recent visit time.
        Customer customer = new Customer();
        customer.setCode(cursor.getString(cursor.getColumnIndex("code")));
        customer.setName(cursor.getString(cursor.getColumnIndex("name")));
        customer.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        customer.setVisitStatus(cursor.getString(cursor.getColumnIndex("signType")));
        customer.setTarget(cursor.getString(cursor.getColumnIndex("target")));
        customer.setCoordinate(cursor.getString(cursor.getColumnIndex("coordinate")));
        customer.setIcon(cursor.getString(cursor.getColumnIndex("cus_pic")));
        customer.setCusType(mDicHandler.getDictValue(cursor.getString(cursor.getColumnIndex("cust_type"))));
        customer.setCusLevels(cursor.getString(cursor.getColumnIndex("target")));
        customer.setRemarks(cursor.getString(cursor.getColumnIndex("description")));
        customer.setContactsList(getCustomerContacts(cursor.getString(cursor.getColumnIndex("code"))));
        customer.setSignTIme(cursor.getString(cursor.getColumnIndex("signTime")));
        CustomerVisitInfo visitInfo = getCustomerVisitInfo(cursor.getString(cursor.getColumnIndex("code")));
        if (visitInfo == null) {
            customer.setVisitCount(0);
            customer.setRecentlyVisitTime("");
        } else {
            customer.setVisitCount(visitInfo.getVisitCount());
            customer.setRecentlyVisitTime(visitInfo.getRecentlyVisitTime());
        }
        return customer;
    }

    private CustomerVisitInfo getCustomerVisitInfo(String code) {
        return mVisitInfo.queryVisitInfoByCode(code);
    }

    public ArrayList<CusContacts> getCustomerContacts(String code) {
        return mContacts.queryVisitInfoByCode(code);
    }

    /**
     * 根据客户的签到状态，来获得对应的在数据库中的状态的客户。
     *
     * @param visitStatus 签到状态。
     * @return 返回对应状态下的客户。
     */
    public Customer queryCustomerVisitStatus(String visitStatus) {
        Customer customer = null;
        // Unlike the other lookups this has no status filter; only the first matching row is
        // returned, or null if none.
        Cursor cursor = mDbOperator.query("v30_md_customer", null, "signType=?", new String[]{visitStatus}, null, null, null);
        if (cursor.moveToFirst()) {
            customer = setVO(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        return customer;
    }

    /**
     * 根据客户的编码修改客户的信息。
     *
     * @param cv
     * @param code
     */
    public void updateCustomerByCode(ContentValues cv, String code) {
        // cv is written to every row whose code matches, so its keys must be column names of
        // v30_md_customer.
        mDbOperator.updateSql("v30_md_customer", cv, "code=?", new String[]{code});
    }

    /**
     * 根据客户的编码修改客户的图片和描述。
     *
     * @param picName  客户的图片名称
     * @param desc 客户的描述
     * @param code 客户编码
     */
    public void updateCustomerInfoByCode(String picName, String desc, String code) {
        ContentValues cv = new ContentValues();
        cv.put("cus_pic", picName);    // 客户图片名称
        cv.put("description", desc); // 客户的描述
        updateCustomerByCode(cv, code);
    }

    /**
     * 根据客户的对象来修改客户的信息
     *
     * @param customer 客户对象。
     */
    public void updateCustomerByCode(Customer customer) {
        // The sign state flips: "0" becomes "1", and "1", null or any other value becomes "0". A
        // customer with visit status "1" and 4 recorded visits ends with signType "0", a visit
        // count of 5 and the current time in milliseconds as the recent visit time. If no
        // visit-info record exists, only the customer row changes.
        ContentValues cv = new ContentValues();
        String visitStatus = "";
        if ("0".equals(customer.getVisitStatus())) {
            visitStatus = "1";
        } else {
            visitStatus = "0";
        }
        cv.put("signTime", DeviceTools.getTodayMills());// 当天的毫秒时间类型的数值
        cv.put("signType", visitStatus);
        // String.valueOf turns a null code into the text "null", so the update then matches no row
        // unless a code is literally that text.
        mDbOperator.updateSql("v30_md_customer", cv, "code=?", new String[]{String.valueOf(customer.getCode())});
        // 更新签到状态后，需要将该客户的回访信息也更新，在客户的VisitInfo表中
        if ("0".equals(visitStatus)) {
            CustomerVisitInfo info = getCustomerVisitInfo(customer.getCode());
            if (info != null) {
                int count = info.getVisitCount();
                count++;
                info.setVisitCount(count);
                info.setRecentlyVisitTime(new Date().getTime() + "");
                mVisitInfo.updateVisitInfoByCode(info);
            }
        }
    }
}
