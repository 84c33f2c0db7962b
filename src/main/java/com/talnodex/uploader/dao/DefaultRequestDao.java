/*
 * Stores upload requests as RequestInfo rows in the local database http_offline.db through xUtils
 * DbUtils, and reads, flags and removes them. Rows are split by the offline column: 0 for requests
 * not yet taken offline, 1 for those kept for a later upload. Both update methods write only that
 * column. Each query and write method catches DbException and reports it as false or a null list
 * instead of throwing.
 */
package com.talnodex.uploader.dao;

import android.content.Context;
import android.util.Log;

import com.talnodex.entity.RequestInfo;
import com.talnodex.util.db.DaoConfigFactory;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 本地数据库存储数据层具体实现类
 */
public class DefaultRequestDao implements RequestDao {
	private static final String TAG = "DefaultRequestDao";
	/**
	 * Single DbUtils handle built once in the constructor and shared by every method, so all calls
	 * use the same database config.
	 */
	private DbUtils mDbUtils;

	public DefaultRequestDao(Context context) {
		// 创建DaoConfig对象
		DbUtils.DaoConfig config = DaoConfigFactory.createDaoConfig(context,
				"http_offline.db");
		// 创建DbUtlis对象
		mDbUtils = DbUtils.create(config);
	}

	@Override
	public boolean saveRequestInfo(RequestInfo requestInfo) {
		boolean isSuccess = false;
		try {
			// In xUtils, saveBindingId inserts the row and writes the generated id back into
			// requestInfo, so later lookups by id can find it.
			isSuccess = mDbUtils.saveBindingId(requestInfo);
		} catch (DbException e) {
			Log.i(TAG, "save request info exception: " + e.getCause());
		}
		return isSuccess;
	}

	/* 
	 * 获取未下线的服务器请求 (offline = 0), 没有记录或出现异常时返回null
	 */
	public List<RequestInfo> getRawRequestInfo() {
		List<RequestInfo> list = null;
		try {
			list = mDbUtils.findAll(Selector.from(RequestInfo.class).where(
					"offline", "=", "0"));
		} catch (DbException e) {
		}
		return list;
	}
    
	/*
	 * 获取所有下线的服务器请求 (offline = 1)
	 * 
	 * @see com.talnodex.uploader.dao.RequestDao#getOfflineRequestInfo()
	 */
	@Override
	public List<RequestInfo> getOfflineRequestInfo() {
		List<RequestInfo> list = null;
		try {
			list = mDbUtils.findAll(Selector.from(RequestInfo.class).where(
					"offline", "=", "1"));
		} catch (DbException e) {
		}
		return list;
	}

	/*
	 * 将没有下线的请求设置为下线请求并执行修改操作
	 * 
	 * @see
	 * com.talnodex.uploader.dao.RequestDao#updateRequestInfoToOfflineById(int)
	 */
	@Override
	public boolean updateRequestInfoToOfflineById(int requestInfoId) {
		boolean isSuccess = false;
		RequestInfo requestInfo = null;
		try {
			// For an unknown id findById gives null, which leaves isSuccess false instead of
			// raising an error.
			requestInfo = mDbUtils.findById(RequestInfo.class, requestInfoId);
			if (requestInfo != null) {
				requestInfo.setOffline(1);
				// Only the offline column is written, so other fields changed in memory are not
				// persisted.
				mDbUtils.update(requestInfo, "offline");
				isSuccess = true;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	@Override
	public boolean updateRequestInfoToOffline(RequestInfo requestInfo) {
		boolean isSuccess = false;
		try {
			// requestInfo must be non-null, because setOffline runs before any check and only
			// DbException is caught.
			requestInfo.setOffline(1);
			Log.i(TAG, "requestInfo: " + requestInfo);
			mDbUtils.update(requestInfo, "offline");
			isSuccess = true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	@Override
	public boolean deleteRequestInfo(RequestInfo requestInfo) {
		boolean isSuccess = false;
		// A null argument returns false without touching the database.
		if (requestInfo != null) {
			try {
				mDbUtils.delete(requestInfo);
				isSuccess = true;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	@Override
	public boolean clearData() {
		boolean isSuccess = false;
		try {
			// A null where-clause makes the delete cover every RequestInfo row.
			mDbUtils.delete(RequestInfo.class, null);
			isSuccess = true;
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
}
