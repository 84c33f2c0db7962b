package com.talnodex.sync;

/**
 * 
 * 同步的结果回调接口
 * 
 */
public interface SyncListener {

	/** 同步成功 */
	public void onSyncSuccess();

	/** 同步失败 */
	public void onSyncFailure();
}
