/*
 * Looks up employee–customer links in the local table v30_ref_customer_employee, in both
 * directions, through the inherited mDbOperator. The two methods that take a list of employee
 * codes build an IN clause by hand, quoting each code with DatabaseUtils.sqlEscapeString.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.talnodex.dao.RefEmplCustomer;

import java.util.ArrayList;
import java.util.List;

/**
 * 员工与客户关系的查询
 *
 */
public class EmployeeCustomerDao extends BaseHandler {

    public EmployeeCustomerDao(Context context) {
        super(context);
    }

    /**
     * 根据员工的code，获取其客户的code
     *
     * @param userCodes 员工code
     * @return 客户code，查询失败时为null
     */
    public String[] getCustomerCodes(List<String> userCodes) {
        String[] codes = null;
        List<RefEmplCustomer> models = new ArrayList<RefEmplCustomer>();
        StringBuilder selection = new StringBuilder();
        selection.append("employee_code").append(" in (");
        for (int i = 0; i < userCodes.size(); i++) {
            // sqlEscapeString wraps each code in single quotes and doubles any inner quote, so the
            // codes a and b'c become employee_code in ('a','b''c').
            selection.append(DatabaseUtils.sqlEscapeString(String.valueOf(userCodes.get(i))));
            if (i < userCodes.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        // Grouping by customer_code makes each customer appear once, even when several of the
        // listed employees share that customer.
        Cursor c = mDbOperator.query("v30_ref_customer_employee", new String[]{
                        "customer_code"
                },
                selection.toString(), null, "customer_code", null, null);
        if (c != null) {
            // The array is sized from the cursor count, so it holds exactly one code per returned
            // row. It stays null only when the cursor is null.
            codes = new String[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                codes[i] = c.getString(0);
                i++;
            }
            c.close();
        }
        return codes;
    }

    /**
     * 获取指定员工和客户的联系实体类
     *
     * @param userCodes 员工code
     * @return 员工和客户的关系
     */
    public List<RefEmplCustomer> getCustomersByEmployees(List<String> userCodes) {
        List<RefEmplCustomer> models = new ArrayList<RefEmplCustomer>();
        StringBuilder selection = new StringBuilder();
        selection.append("employee_code").append(" in (");
        for (int i = 0; i < userCodes.size(); i++) {
            selection.append(DatabaseUtils.sqlEscapeString(String.valueOf(userCodes.get(i))));
            if (i < userCodes.size() - 1) {
                selection.append(",");
            }
        }
        selection.append(")");
        // With the same grouping, a customer linked to several listed employees yields a single
        // model, whose employee_code comes from one of the grouped rows.
        Cursor c = mDbOperator.query("v30_ref_customer_employee", null,
                selection.toString(), null, "customer_code", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                RefEmplCustomer model = new RefEmplCustomer();
                model.setCustomerCode(c.getString(c.getColumnIndex("customer_code")));
                model.setEmployeeCode(c.getString(c.getColumnIndex("employee_code")));
                models.add(model);
            }
            c.close();
        }
        return models;
    }

    /**
     * 获取客户对应的员工code
     *
     * @param customerCode 客户code
     * @return 员工code
     */
    public List<String> getEmployeeCodes(String customerCode) {
        List<String> codes = new ArrayList<String>();
        // Grouping by employee_code removes duplicate employee codes. A null cursor or no matching
        // row gives an empty list.
        Cursor c = mDbOperator.query("v30_ref_customer_employee", null,
                "customer_code" + "=?", new String[]{
                        customerCode
                }, "employee_code", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                codes.add(c.getString(c.getColumnIndex("employee_code")));
            }
            c.close();
        }
        return codes;
    }
}
