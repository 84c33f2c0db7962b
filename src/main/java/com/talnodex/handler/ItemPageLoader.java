/*
 * Loads code/name items for a picker, either from one of five local tables picked by a type code
 * or from the IM friend list, and hands each list to a listener. Every load starts its own thread
 * and, when a listener is set, delivers a Message on that worker thread. The Message's what value
 * tells first-page, next-page, search and friend results apart. The page, search and reset steps
 * lock the loader so that pageIndex and selectionArgs change and are read together.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.im.dao.IMFriend;

import java.util.ArrayList;
import java.util.List;

public class ItemPageLoader extends BaseHandler {

	/**
	 * Zero-based page of 20 rows; page 2 covers rows 40 to 59.
	 */
	private int pageIndex;

	private String tableName;

	private String[] columns;

	private String selection;

	/**
	 * Set only for type 3; the other types keep null, so queryPage reads their whole table.
	 */
	private String parentSelection;

	private String[] selectionArgs;

	private String orderBy;

	public ItemPageLoader(Context context, int whatType, String parentCode) {
		super(context);
		pageIndex = 0;
		tableName = "";
		columns = null;
		selection = null;
		parentSelection = null;
		selectionArgs = null;
		orderBy = "";
		configureQuery(whatType, parentCode);
	}

	public void resetPage() {
		pageIndex = 0;
	}

	/**
	 * A whatType outside 1 to 5 matches no case, which leaves tableName empty and columns null.
	 */
	private void configureQuery(int whatType, String parentCode) {
		switch (whatType) {
			case 1:
				tableName = "v30_md_customer";
				columns = new String[]{"code", "name"};
				selection = "(name_py like ? or name like ?) and status='0'";
				orderBy = "name_py";
				break;
			case 2:
				tableName = "v30_md_product";
				columns = new String[]{"code", "name"};
				selection = "name like ? and is_product='1'";
				orderBy = "name_py";
				break;
			case 3:
				tableName = "v30_md_ent_dictionary";
				columns = new String[]{"code", "text"};
				selection = "text like ? and parentCode = '" + parentCode + "'";
				parentSelection = "parentCode = '" + parentCode + "'";
				orderBy = "id asc";
				break;
			case 4:
				tableName = "v30_md_deliveryman";
				columns = new String[]{"code", "name"};
				selection = "name like ?";
				orderBy = "name_py";
				break;
			case 5:
				tableName = "v30_md_supplies";
				columns = new String[]{"code", "name"};
				selection = "name like ?";
				orderBy = "name_py";
				break;
		}
	}

	public void loadFriendsAsync() {
		new Thread() {

			public void run() {
				Message message = new Message();
				message.what = 261;
				message.obj = fetchFriendItems();
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}
			.start();
	}

	/**
	 * Each friend becomes an unchecked item holding its user code and name.
	 */
	private List<ItemModle> fetchFriendItems() {
		IMFriend.IMFriendDao friendDao = new IMFriend.IMFriendDao(mContext);
		List<ItemModle> data = new ArrayList<>();
		for (IMFriend friend : friendDao.getAllFriends()) {
			ItemModle itemModle = new ItemModle();
			itemModle.setChecked(false);
			itemModle.setCode(friend.getUserCode());
			itemModle.setName(friend.getName());
			data.add(itemModle);
		}
		return data;
	}

	public void reloadFirstPage() {
		new Thread() {

			public void run() {
				Message message = new Message();
				message.what = 257;
				// Reset and query share one lock, so a concurrent loadNextPage or search cannot
				// move pageIndex between the two steps.
				synchronized (ItemPageLoader.this) {
					resetPage();
					message.obj = queryPage();
				}
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}.start();
	}

	public void loadNextPage() {
		new Thread() {

			public void run() {
				Message message = new Message();
				message.what = 258;
				synchronized (ItemPageLoader.this) {
					// Incremented before querying, so the first call after a reset fetches page 1.
					pageIndex++;
					message.obj = queryPage();
				}
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}
			.start();
	}

	private List<ItemModle> queryPage() {
		List<ItemModle> data = new ArrayList<>();
		// Limit and offset ride on the order clause: orderBy name_py at pageIndex 1 gives "name_py
		// limit 20 offset 20". Only parentSelection filters here, never the search selection.
		Cursor cursor = mDbOperator.query(tableName, columns, parentSelection, null, null, null, orderBy + " limit 20" + " offset " + pageIndex * 20);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ItemModle itemModle = new ItemModle();
				itemModle.setChecked(false);
				itemModle.setCode(cursor.getString(0));
				itemModle.setName(cursor.getString(1));
				data.add(itemModle);
			}
			cursor.close();
		}
		return data;
	}

	public void search(String key) {
		final String pattern = "%" + key + "%";
		// Compares the first and last '?' to count placeholders. Type 1 has two, so the pattern is
		// bound twice; one-placeholder types get one arg, and a null selection gets two. Key "ab"
		// becomes "%ab%".
		final String[] args = (selection != null && selection.indexOf('?') == selection.lastIndexOf('?')) ? new String[]{pattern} : new String[]{pattern, pattern};
		new Thread() {

			public void run() {
				Message message = new Message();
				message.what = 259;
				synchronized (ItemPageLoader.this) {
					selectionArgs = args;
					resetPage();
					message.obj = querySearchPage();
				}
				if (mHandlerListener != null) {
					mHandlerListener.onResult2(message);
				}
			}
		}
			.start();
	}

	private List<ItemModle> querySearchPage() {
		List<ItemModle> data = new ArrayList<>();
		// Pages the same way as queryPage, but filters by the type's search selection and the
		// stored args.
		Cursor cursor = mDbOperator.query(tableName, columns, selection, selectionArgs, null, null, orderBy + " limit 20 offset " + pageIndex * 20);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ItemModle itemModle = new ItemModle();
				itemModle.setChecked(false);
				itemModle.setCode(cursor.getString(0));
				itemModle.setName(cursor.getString(1));
				data.add(itemModle);
			}
			cursor.close();
		}
		return data;
	}
}
