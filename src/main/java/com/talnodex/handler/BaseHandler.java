/*
 * Base for handlers that work on the local database: the one-argument constructor stores the
 * context, takes the shared DbHelper from getInstance and creates an OperatorRecordDao; the
 * two-argument constructor chains to it and then stores the result listener.
 */
package com.talnodex.handler;

import android.content.Context;

import com.talnodex.util.storage.DbHelper;

/**
 * 功能：数据操作基类
 * 
 */
public abstract class BaseHandler {
	public interface HandlerListener {
		// 不使用实体类 强制输出类型
		public <T> void onResult2(T obj);

	}

	public Context mContext;
	public DbHelper mDbOperator;
	public OperatorRecordDao operatorHandler = null;
	public HandlerListener mHandlerListener;

	/**
	 * 构造序
	 * 
	 * @param context
	 */
	public BaseHandler(Context context) {
		this.mContext = context;
		mDbOperator = DbHelper.getInstance(mContext);
		operatorHandler = new OperatorRecordDao(mContext);
	}

	public void setHandlerListener(HandlerListener handlerListen) {
		mHandlerListener = handlerListen;
	}

	public BaseHandler(Context context, HandlerListener handlerListen) {
		this(context);
		mHandlerListener = handlerListen;
	}

}
