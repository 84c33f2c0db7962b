/*
 * Gets promotion-execution rows for SalesExecutiveActivity. loadSalesData reads the local table at
 * once, while fetchSalesData first syncs the table from the server and then reports the outcome on
 * the handler it was built with.
 */
package com.talnodex.userdefined.promotion.execute;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.log.Logger;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.HashMap;

/** 
* @ClassName: SalesExecutiveLoader 
* @Description: 促销执行--模块数据加载类
*/
public class SalesExecutiveLoader
{
	private Context context;
	private Activity activity;
	private Handler handler = null; 
	private ArrayList<HashMap<String, Object>> salesData;

	public SalesExecutiveLoader(Context context, Activity activity, Handler handler)
	{
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		salesData = new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * 加载本地数据
	 */
	public ArrayList<HashMap<String, Object>> loadSalesData()
	{
		Logger.log("SalesExecutiveLoader", "getSalesExeData net");
		SalesExecutiveDataManager salesExecutiveDataManager = new SalesExecutiveDataManager(context);
		salesData = salesExecutiveDataManager.querySalesData();
		return salesData;
	}

	public void fetchSalesData()
	{
		// With no network, no sync starts: the offline case is reported with "2", and code 1048595
		// is sent, which the activity shows as a no-connection dialog.
		if (NetworkUtil2.isNetworkAvailable(context))
		{
			new DataSyncManager2(activity).startIncrementalSync("ixnofen_proexecute_tb", new SyncListener()
			{
				@Override
				public void onSyncSuccess()
				{
					Message message = handler.obtainMessage();
					message.what = 1048592;
					// The success message carries a fresh database read taken after the sync, not
					// the list from before it.
					message.obj = loadSalesData();
					handler.sendMessage(message);
				}

				@Override
				public void onSyncFailure()
				{
					Message message = handler.obtainMessage();
					// Failure sends no data, so the activity keeps its current list and shows a
					// timeout dialog.
					message.what = 1048594;
					handler.sendMessage(message);
				}

			});
		}
		else
		{
			StatisticsUploader.reportSync(context, "2");
			Message message = new Message();
			message.what = 1048595;
			handler.sendMessage(message);
		}
	}
}
