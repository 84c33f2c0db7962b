/*
 * Reads customers from the local database and turns each row into a CustomerInfo. Both query
 * methods walk the cursor from the first row until it is past the last, close it in finally, print
 * any exception and return whatever rows were mapped before it. For rows of type "dis",
 * toCustomerInfo runs a second aggregate query over the rows whose disCode equals this row's code
 * and looks up two dictionary texts. Coordinates come from one "longitude,latitude" string column.
 */
package com.talnodex.chart;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;

import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

@TargetApi(9)
public class CustomerDao {
	private Context context;
	private DbHelper dbHelper;
	/**
	 * Every DAO gets its DbHelper from DbHelper.getInstance for the given context.
	 */
	public CustomerDao(Context context) {
		this.context = context;
		dbHelper=DbHelper.getInstance(this.context);
	}
	/**
	 * 根据sql语句查询客户信息
	 * @param sql
	 * @return 客户列表
	 */
	public List<CustomerInfo> queryCustomersBySql(String sql) {
		// Stays empty when the query returns no cursor or no rows.
		List<CustomerInfo> customers = new ArrayList<CustomerInfo>();
		Cursor customerCursor = null;
		try {
			customerCursor = dbHelper.rawQuery(sql);
			// moveToFirst is false on an empty result, so the loop is skipped and an empty list is
			// returned.
			if (customerCursor != null && customerCursor.moveToFirst()) {
				while (!customerCursor.isAfterLast()) {
					customers.add(toCustomerInfo(customerCursor));
					customerCursor.moveToNext();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (customerCursor != null) {
				customerCursor.close();
			}
		}
		return customers;
	}
	/**
	 * 
	 * @return 查询出所有的客户
	 */
	public List<CustomerInfo> queryAllCustomers() {
		List<CustomerInfo> customers = new ArrayList<CustomerInfo>();
		Cursor customerCursor = null;
		try {
			// Same walk as queryCustomersBySql, but over every row of v30_md_customer.
			customerCursor = dbHelper.rawQuery("SELECT * FROM v30_md_customer");
			if (customerCursor != null && customerCursor.moveToFirst()) {
				while (!customerCursor.isAfterLast()) {
					customers.add(toCustomerInfo(customerCursor));
					customerCursor.moveToNext();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (customerCursor != null) {
				customerCursor.close();
			}
		}
		return customers;
	}
	/**
	 * 把cursor转成对象
	 * @param cs
	 * @return 客户信息
	 */
	private CustomerInfo toCustomerInfo(Cursor cs) {
		CustomerInfo customer = new CustomerInfo();
		customer.setName(cs.getString(cs.getColumnIndex("name")));
		customer.setCode(cs.getString(cs.getColumnIndex("code")));
		customer.setType(cs.getString(cs.getColumnIndex("type")));
		customer.setAddress(cs.getString(cs.getColumnIndex("address")));
		// An empty sowAmount or fatAmount leaves the field at its default 0 rather than failing
		// the parse.
		String sowAmountStr = cs.getString(cs.getColumnIndex("sowAmount"));
		if (!sowAmountStr.isEmpty()) {
			customer.setSowAmount(Integer.parseInt(sowAmountStr));
		}
		String fatAmountStr = cs.getString(cs.getColumnIndex("fatAmount"));
		if(!fatAmountStr.isEmpty()){
			customer.setFatAmount(Integer.parseInt(fatAmountStr));
		}
		// For "dis" rows the counts parsed above are replaced by totals over the rows that point
		// to this code.
		if (customer.getType().equals("dis")) {
			// 转义单引号，防止拼接SQL出错
			String disCode = customer.getCode() == null ? null : customer.getCode().replace("'", "''");
			// Example: two rows with this disCode and sowAmount 10 and 5 give sowAmount 15 and
			// saleCount 2.
			Cursor cursorTemp = dbHelper.rawQuery("select sum(sowAmount),sum(fatAmount),count(*) from v30_md_customer where disCode='"+disCode+"'");
			if (cursorTemp != null && cursorTemp.moveToFirst()) {
				// 母猪数量
				customer.setSowAmount(cursorTemp.getInt(0));
				// 生猪数量
				customer.setFatAmount(cursorTemp.getInt(1));
				// 销售门店存在数量
				customer.setSaleCount(cursorTemp.getInt(2));
			}
			// The stored column values are dictionary codes, and the object keeps the matching
			// text.
			customer.setUniqueSale(this.queryDictText(cs.getString(cs.getColumnIndex("isUniqueSale"))));
			customer.setFundAbility(this.queryDictText(cs.getString(cs.getColumnIndex("fundAbility"))));
			cursorTemp.close();
		}
		customer.setCustomerStatus(cs.getString(cs.getColumnIndex("customerStatus")));
		// Example: "120.15,30.28" gives longitude 120.15 and latitude 30.28. Only the first two
		// parts are read.
		String[] coordinates = cs.getString(cs.getColumnIndex("coordinate")).split(",");
		double[] isContainsCount = { Double.parseDouble(coordinates[0]),Double.parseDouble(coordinates[1]) };
		customer.setLongitude(isContainsCount[0]);
		customer.setLatitude(isContainsCount[1]);
		return customer;
	}
	/**
	 * 获取对应词典的text
	 * @param dictionary
	 * @return 词典文本
	 */
	private String queryDictText(String dictionary) {
		// Returns an empty string when the code is null or no dictionary row matches.
		String result = "";
		if (dictionary == null)
			return result;
		// The code is bound through "?" rather than joined into the SQL, and only the first
		// matching row's text is used.
		Cursor dcursor = dbHelper.query("v30_md_ent_dictionary", null, "code=?", new String[] { dictionary }, null, null, null);
		if (dcursor != null) {
			if (dcursor.moveToFirst()) {
				result = dcursor.getString(dcursor.getColumnIndex("text"));
			}
			dcursor.close();
		}
		return result;
	}
}
