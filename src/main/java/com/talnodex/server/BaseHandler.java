package com.talnodex.server;

import android.content.Context;

import com.talnodex.util.db.DbOperator;

/**
 * Base of the server-side data handlers: the context, the shared database and the listener that
 * receives the handler's results.
 */
public abstract class BaseHandler {

	/**
	 * Receives a handler's result (a Message, a list or an entity, as the handler documents).
	 */
	public interface IHandlerListener {
		<T> void onHandlerListener(T t);
	}

	protected Context mContext;
	protected DbOperator mDbOperator;
	protected IHandlerListener mHandlerListener;
	/** Records the user's operations and queues them for the IM group. */
	protected MyOperatorRecordHandler operatorHandler;

	public BaseHandler(Context context) {
		this.mContext = context;
		mDbOperator = DbOperator.getInstance(context);
		operatorHandler = new MyOperatorRecordHandler(context);
	}

	public BaseHandler(Context context, IHandlerListener handlerListener) {
		this(context);
		mHandlerListener = handlerListener;
	}

	public void setmHandlerListener(IHandlerListener handlerListener) {
		mHandlerListener = handlerListener;
	}
}
