/*
 * Loads one employee's trajectory and posts it to a Handler, choosing the path by network
 * availability. Online, it syncs through TrajectoryFetcher and then reads the trajectory whatever
 * the outcome. Offline, it reads straight from a fresh fetcher and sends a different message code.
 */
package com.talnodex.exreport.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.exreport.data.TrajectoryFetcher;
import com.talnodex.exreport.dao.TrajectoryInfo;
import com.talnodex.exreport.util.Constants;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil2;

/**
 * 轨迹信息加载器
 * @Package com.talnodex.exreport.loader 
 * @File TrajectoryLoader.java 
 *
 */
public class TrajectoryLoader {
	private Context context;
	private Handler handler;
	private boolean async = false;
	private TrajectoryFetcher fetcher;

	private String userCode;
	private String date;
	private String queryTime;

	/**
	 * 创建轨迹信息加载器
	 * @param context 上下文
	 * @param userCode 员工编号
	 * @param queryTime 轨迹时间
	 */
	public TrajectoryLoader(Context context, Handler handler, String userCode, String date, String queryTime, boolean async) {
		super();
		this.context = context;
		this.handler = handler;

		this.userCode = userCode;
		this.queryTime = queryTime;
		this.async = async;
		this.date = date;
	}

	/**
	 * 开始执行加载任务
	 */
	public void start() {
		boolean online = NetworkUtil2.isNetworkAvailable(context);
		if (online) {
			// 网络已连接
			fetcher = new TrajectoryFetcher(context);
			// The sync uses userCode and queryTime, while the read that follows uses date and
			// queryTime.
			fetcher.sync(userCode, queryTime, new SyncListener() {

				@Override
				public void onSyncSuccess() {
					sendTrajectory(Constants.SYNCHRONIZED_SUCCESS);
				}

				@Override
				public void onSyncFailure() {
					sendTrajectory(Constants.SYNCHRONIZED_ERROR);
				}

				// Runs after either sync outcome; arg1 carries SYNCHRONIZED_SUCCESS or
				// SYNCHRONIZED_ERROR so the receiver knows whether the sync succeeded.
				private void sendTrajectory(int status) {
					TrajectoryInfo trajectory = fetcher.getTrajectory(date, queryTime);
					Message msg = handler.obtainMessage();
					msg.what = Constants.REPORT_TRAJECTORY_SYNC_MSG;
					msg.arg1 = status;
					msg.obj = trajectory;
					handler.sendMessage(msg);
				}

			});

		} else {
			// 网络未连接
			TrajectoryInfo trajectory = new TrajectoryFetcher(context).getTrajectory(date, queryTime);
			Message msg = handler.obtainMessage();
			msg.what = Constants.REPORT_TRAJECTORY_MSG;
			msg.obj = trajectory;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 释放数据获取器
	 */
	public void stop() {
		// The field is cleared after release, so repeated calls to stop do nothing more.
		if (fetcher != null) {
			fetcher.release();
			fetcher = null;
		}
	}

}
