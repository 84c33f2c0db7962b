/*
 * Runs a keyword search over customers, products and bound employees in the local database, using
 * the database helper and the listener inherited from BaseHandler. searchAll runs the three
 * searches on a new thread and concatenates their results in that order. Each entry is tagged with
 * a type code and a display type name. The combined list goes to the listener with what 2176, on
 * that worker thread. The three search methods are public, and when called directly they run on
 * the caller's thread.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.dao.WorkSearchModle;

import java.util.ArrayList;
import java.util.List;

public class WorkSearcher extends BaseHandler {
	public WorkSearcher(Context context) {
		super(context);
	}

	/**
	 * 关键词搜索客户，产品，人员
	 * @param keyword
	 */
	public void searchAll(final String keyword) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				List<WorkSearchModle> data = new ArrayList<>();
				data.addAll(searchCustomers(keyword));
				data.addAll(searchProducts(keyword));
				data.addAll(searchEmployees(keyword));
				msg.obj = data;
				msg.what = 2176;
				// Without a listener the result is dropped. The Message is passed as an argument
				// to the listener and is never sent through a Handler.
				if(mHandlerListener != null){
					mHandlerListener.onResult2(msg);
				}
			};
		}.start();
	}

	public List<WorkSearchModle> searchCustomers(String keyword) {
		List<WorkSearchModle> customers = new ArrayList<>();
		// Wraps the keyword in % for a substring match. The keyword is not escaped here, so % and
		// _ inside it keep their LIKE wildcard meaning. Customers of any status and type are
		// included, ordered by name_py.
		Cursor cursor = mDbOperator.query("v30_md_customer", null, "name like ?",
				new String[] { "%" + keyword + "%" }, null, null, "name_py asc");
		if (cursor!=null){
			while (cursor.moveToNext()) {
				WorkSearchModle customer = new WorkSearchModle();
				customer.setCode(cursor.getString(cursor.getColumnIndex("code")));
				customer.setName(cursor.getString(cursor.getColumnIndex("name")));
				customer.setTypeName("客户");
				customer.setType("customer");
				customers.add(customer);
			}
			cursor.close();
		}
		return customers;
	}

	public List<WorkSearchModle> searchProducts(String keyword) {
		List<WorkSearchModle> products = new ArrayList<>();
		// Only rows with is_product '1' are returned, ordered by name_py.
		Cursor cursor = mDbOperator.query("v30_md_product", null, "is_product = '1' and name like ?", new String[]{"%"+keyword+"%"}, null, null, "name_py asc");
		if (cursor!=null){
			while (cursor.moveToNext()){
				WorkSearchModle workSearchModle = new WorkSearchModle();
				workSearchModle.setCode(cursor.getString(cursor.getColumnIndex("code")));
				workSearchModle.setName(cursor.getString(cursor.getColumnIndex("name")));
				workSearchModle.setTypeName("产品");
				workSearchModle.setType("product");
				products.add(workSearchModle);
			}
			cursor.close();
		}
		return products;
	}

	public List<WorkSearchModle> searchEmployees(String keyword) {
		List<WorkSearchModle> employees = new ArrayList<>();
		// Requires both the employee and the bundled flag to be '1'; unlike the other two
		// searches, results are ordered by code instead of pinyin.
		Cursor cursor = mDbOperator.query("v30_md_organization", null, "isEmployee = '1' and isBundled = '1' and name like ?", new String[]{"%"+keyword+"%"}, null, null, "code asc");
		if (cursor!=null){
			while (cursor.moveToNext()){
				WorkSearchModle workSearchModle = new WorkSearchModle();
				workSearchModle.setCode(cursor.getString(cursor.getColumnIndex("code")));
				workSearchModle.setName(cursor.getString(cursor.getColumnIndex("name")));
				workSearchModle.setTypeName("人员");
				workSearchModle.setType("employee");
				employees.add(workSearchModle);
			}
			cursor.close();
		}
		return employees;
	}

}
