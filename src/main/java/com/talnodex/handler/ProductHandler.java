/*
 * Reads products from the v30_md_product table on background threads and hands the list to the
 * listener inside a Message. loadAllProducts tags the result with what 801 and searchProducts with
 * 802, so one onResult2 callback can tell them apart. The callback runs on the worker thread, not
 * on the caller's thread.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.dao.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductHandler extends BaseHandler {
	public ProductHandler(Context context,HandlerListener listener) {
		super(context, listener);
	}

	public void searchProducts(final String keyword){
		new Thread(){
			public void run() {
				// The keyword is matched as a substring of code, name or pinyin name; for the
				// keyword "ab", each of the three parameters becomes "%ab%".
				String where="code like ? or name like ? or name_py like ?";
				String [] params={"%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"};
				Message message=new Message();
				message.what=802;
				message.obj=queryProducts(where, params);
				// If no listener is set, the query still runs and its result is dropped.
				if(mHandlerListener!=null){
					mHandlerListener.onResult2(message);
				}
			};
		}.start();
		
		
	}
	
	public void loadAllProducts(){
		new Thread() {
			public void run() {
				Message message = new Message();
				message.what = 801;
				message.obj = queryProducts(null, null);
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			};
		}.start();

	}
	
	/**
	 * 查询产品
	 */
	private List<Product> queryProducts(String where, String params[]){
		// Only code, name and supply_price are copied into each Product; a null cursor or no match
		// returns an empty list.
		List<Product> products=new ArrayList<Product>();
		Cursor cursor=mDbOperator.query("v30_md_product", null, where, params, null,
				null, null);
		if(cursor!=null){
			while(cursor.moveToNext()){
				Product product=new Product();
				product.setCode(cursor.getString(cursor.getColumnIndex("code")));
				product.setName(cursor.getString(cursor.getColumnIndex("name")));
				product.setSupply_price(cursor.getString(cursor.getColumnIndex("supply_price")));
				products.add(product);
			}
			cursor.close();
		}
		
		return products;
	}
}
