/*
 * Loads promotion-application rows, either straight from the local database or after an
 * incremental network sync of the promotions table. Each read builds a fresh PromotionsDataManager
 * from the stored context, and loadPromotions and loadOrders also keep the latest list in the
 * promotions field. fetchPromotions answers only through the Handler passed in. After a successful
 * sync it sends code 1048592 with the re-read list as obj, on sync failure it sends 1048594, and
 * with no network it sends 1048595 with no data.
 */
package com.talnodex.userdefined.promotion.apply;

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
* @ClassName: PromotionsLoader 
* @Description: 促销申请--模块 数据管理类
*/
public class PromotionsLoader
{
	private Activity activity;
	private Context context;
	private Handler handler = null;
	/**
	 * Holds the most recent list returned by loadPromotions or loadOrders; it starts empty, so the
	 * size logged in fetchPromotions is never read from null.
	 */
	private ArrayList<HashMap<String, Object>> promotions;
	
	public PromotionsLoader(Context context, Activity activity, Handler handler)
	{
		this.context = context;
		this.activity = activity;
		this.handler = handler;
		promotions = new ArrayList<HashMap<String, Object>>();
	}
	
	/**
	 * 加载本地数据
	 */
	public ArrayList<HashMap<String, Object>> loadPromotions()
	{
		Logger.log("PromotionsLoader", "getPromotionsData net begin");
		PromotionsDataManager promotionsDataManager = new PromotionsDataManager(context);
		promotions = promotionsDataManager.getAllPromotions();
		Logger.log("PromotionsLoader", "getPromotionsData end size = " + promotions.size());
		return promotions;
	}
	
    public void fetchPromotions()
	{
		Logger.log("PromotionsLoader", "getPromotionsData net begin");
		Message message = new Message();
		if (NetworkUtil2.isNetworkAvailable(context))
		{
			new DataSyncManager2(activity).startIncrementalSync("ixnofen_promotions_tb", new SyncListener()
			{
				@Override
				public void onSyncSuccess()
				{
					Message msg = new Message();
					msg.what = 1048592;
					PromotionsDataManager promotionsDataManager = new PromotionsDataManager(context);
					msg.obj = promotionsDataManager.getAllPromotions();
					handler.sendMessage(msg);
				}

				@Override
				public void onSyncFailure()
				{
					Message msg = new Message();
					msg.what = 1048594;
					handler.sendMessage(msg);
				}

			});
		}
		else
		{
			// When offline, the skipped sync is reported with the value "2" before the handler is
			// told.
			StatisticsUploader.reportSync(context, "2");
			message.what = 1048595;
			handler.sendMessage(message);
		}
		Logger.log("PromotionsLoader", "getPromotionsData end size = " + promotions.size());
	}
    
	/**
	 * 获取促销申请单列表中的状态
	 */
    public String[] getPromotionCodes()
    {
    	PromotionsDataManager promotionsDataManager = new PromotionsDataManager(context);
    	return promotionsDataManager.getStates();
    }

	/**
	 * 加载本地数据
	 */
	public ArrayList<HashMap<String, Object>> loadOrders(String state)
	{
		Logger.log("PromotionsLoader", "getOrderData db state = " + state);
		PromotionsDataManager promotionsDataManager = new PromotionsDataManager(context);
		// An empty state means no filter, so all promotions are returned; any other value, null
		// included, goes to getPromotionsByState.
		if ("".equals(state))
		{
			promotions = promotionsDataManager.getAllPromotions();
		}
		else
		{
			promotions = promotionsDataManager.getPromotionsByState(state);
		}
		return promotions;
	}
	
	
}
