/*
 * Loads location records for every organization passed in and hands them to a Handler as a
 * Message. In async mode it first asks LocationFetcher to sync, then reads locations whether or
 * not the sync succeeded and tags the message with the outcome; otherwise it reads and sends at
 * once. stop releases the fetcher that start or loadLocations created.
 */
package com.talnodex.exreport.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.data.LocationFetcher;
import com.talnodex.exreport.util.Constants;
import com.talnodex.sync.SyncListener;

import java.util.ArrayList;

/**
 * 位置信息加载器 
 * @Package com.talnodex.exreport.loader 
 * @File LocationLoader.java 
 *
 */
public class LocationLoader {
	private Context context;
	private Handler handler;
	private boolean async = false;
	private LocationFetcher fetcher;
	private ArrayList<String> codes;

	/** 组织机构列表 */
	private ArrayList<Organization> organization;

	/**
	 * 创建位置信息加载器
	 * @param context 上下文
	 * @param organization 组织架构
	 */
	public LocationLoader(Context context, Handler handler,
			ArrayList<Organization> organization, boolean async) {
		super();
		this.context = context;
		this.handler = handler;
		this.organization = organization;
		this.async = async;
	}

	/**
	 * 开始执行加载任务
	 */
	public void start() {
		fetcher = new LocationFetcher(context);

		if (async) {
			// 异步模式时
			fetcher.sync(new SyncListener() {

				@Override
				public void onSyncSuccess() {
					sendLocations(Constants.SYNCHRONIZED_SUCCESS);
				}

				@Override
				public void onSyncFailure() {
					sendLocations(Constants.SYNCHRONIZED_ERROR);
				}

				// Both sync outcomes send the locally read list, and arg1 tells the receiver
				// whether it followed a successful sync.
				private void sendLocations(int status) {
					ArrayList<LocationInfo> location = loadLocations();
					Message msg = handler.obtainMessage();
					msg.what = Constants.REPORT_LOCATION_SYNC_MSG;
					msg.arg1 = status;
					msg.obj = location;
					handler.sendMessage(msg);
				}

			});
		} else {
			// 非异步模式时
			ArrayList<LocationInfo> location = loadLocations();
			Message msg = handler.obtainMessage();
			msg.what = Constants.REPORT_LOCATION_MSG;
			msg.obj = location;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 提取位置信息
	 * @return 位置信息列表
	 */
	public ArrayList<LocationInfo> loadLocations() {
		// codes is rebuilt on every call, with one entry per organization in list order, null
		// codes included.
		codes = new ArrayList<String>();
		for (int i = 0; i < organization.size(); i++) {
			Organization object = organization.get(i);
			codes.add(object.getCode());
		}

		// Lets loadLocations run before start or after stop; a fetcher made here is released by
		// the next stop.
		if (fetcher == null)
			fetcher = new LocationFetcher(context);

		return fetcher.getLocations(codes);
	}

	/**
	 * 释放数据获取器
	 */
	public void stop() {
		if (fetcher != null) {
			fetcher.release();
			fetcher = null;
		}
	}
}
