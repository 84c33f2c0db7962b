/*
 * Loads promotion requests from the local table ixnofen_promotions_tb and passes them to the
 * listener inside Message objects whose what field tells which outcome occurred. syncPromotions
 * runs an incremental sync when the network is up and then queries, while loadSales and
 * loadSalesByState query on a new background thread. The salesCode field, set with setSalesCode,
 * narrows every query to one code when it is not null. Each query first deletes rows older than a
 * window based on the last sync time, and getStates lists the distinct states for a filter.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import com.talnodex.dao.SalesVo;
import com.talnodex.log.Logger;
import com.talnodex.sync.DataSyncManager2;
import com.talnodex.sync.SyncListener;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 促销申请处理器
 * 
 * 
 */
public class SalesHandler extends BaseHandler{
	
	/**
	 * Shared filter read by the sync callback and both background loaders; null means all codes.
	 */
	private String salesCode = null;

	/**
	 * 促销申请处理器
	 */
	public SalesHandler(Context context, HandlerListener listener) {
		super(context, listener);
	}
	
	
	public void setSalesCode(String salesCode){
		this.salesCode = salesCode;
	}
	
	
	/**
	 * 同步促销计划
	 */
	public void syncPromotions(){
		Logger.debug("SalesHandler", "syncPromotionsData net begin");
		
		//有网时从网络同步数据
		if(NetworkUtil2.isNetworkAvailable(mContext)){
			// Sync runs only if the network is available; otherwise the listener gets a message
			// with no data.
			DataSyncManager2 manager = new DataSyncManager2(mContext);
			manager.startIncrementalSync("ixnofen_promotions_tb",new SyncListener() {
				@Override
				public void onSyncSuccess() {
					Message message = new Message();
					message.what = 1048592;
					// After a successful sync the fresh rows are queried and sent as message.obj,
					// all of them or only those matching salesCode.
					if(salesCode == null){
						message.obj = queryAllSales();
					}else{
						message.obj = querySales("code=?",new String[]{salesCode});
					}
					if(mHandlerListener != null) mHandlerListener.onResult2(message);
				}
				
				@Override
				public void onSyncFailure() {
					// A failed sync sends a message with no obj, told apart only by its what code.
					Message message = new Message();
					message.what = 1048594;
					if(mHandlerListener != null) mHandlerListener.onResult2(message);
				}
			} );
		}else{
			Message message = new Message();
			message.what = 1048595;
			if(mHandlerListener != null) mHandlerListener.onResult2(message);
		}
	}
	
	
	/**
	 * 根据状态加载促销计划
	 */
	public void loadSalesByState(final String state) {

		new Thread() {
			public void run() {
				Message message = new Message();
				// Both branches filter by state; with salesCode set the code must match too.
				if (salesCode == null) {
					message.obj = querySales("state=?",
							new String[] { state });
				}else{
					message.obj = querySales("code=? and state=?",
							new String[] { salesCode, state });
				}
				message.what = 1048593;
				if (mHandlerListener != null)
					mHandlerListener.onResult2(message);
			}
		}.start();
	}
	
	
	/**
	 * 加载促销计划
	 */
	public void loadSales(){
		
		new Thread(){
			public void run() {
				Message message = new Message();
				if(salesCode == null){
					message.obj = queryAllSales();
				}else{
					message.obj = querySales("code=?",new String[]{salesCode});
				}
				// Uses the same what code as loadSalesByState, so the listener handles both
				// results the same way.
				message.what = 1048593;
				if(mHandlerListener != null) mHandlerListener.onResult2(message);
			};
		}.start();
	}
	
	
	/**
	 * 获取促销计划
	 */
	private List<SalesVo> querySales(String selection,String[] selectionArgs) {

		Logger.debug("SalesHandler", "getSalesData begin");
		
		// Old rows are purged before every read, so each query result reflects the purge.
		clearHistory();
		
		List<SalesVo> salesVos = new ArrayList<SalesVo>();
		// Rows come back ordered by promotionNum descending, compared as the column stores them.
		Cursor cursor = mDbOperator.query("ixnofen_promotions_tb", null,selection, selectionArgs, 
				null, null, "promotionNum desc");
		if(cursor != null){
			while(cursor.moveToNext()){
				SalesVo vo = new SalesVo();
				String code = cursor.getString(cursor.getColumnIndex("code"));
				vo.setCode(code);
				// The customer name is looked up per row by the row's code, one extra lookup per
				// result.
				vo.setCustomerName(mDbOperator.getPoiName(code));
				vo.setState(cursor.getString(cursor.getColumnIndex("state")));
				vo.setPromotionNum(cursor.getString(cursor.getColumnIndex("promotionNum")));
				vo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
				salesVos.add(vo);
			}
			
			cursor.close();
		}
		

		Logger.debug("SalesHandler", "getSalesData end size = "+salesVos.size());
		return salesVos;
	}
	
	
	/**
	 * 获取促销计划
	 */
	private List<SalesVo> queryAllSales() {

		Logger.debug("SalesHandler", "getSalesData begin");
		
		clearHistory();
		
		List<SalesVo> salesVos = new ArrayList<SalesVo>();
		Cursor cursor = mDbOperator.query("ixnofen_promotions_tb", null, null, null, 
				null, null, "promotionNum desc");
		if(cursor != null){
			while(cursor.moveToNext()){
				SalesVo vo = new SalesVo();
				String code = cursor.getString(cursor.getColumnIndex("code"));
				vo.setCode(code);
				vo.setCustomerName(mDbOperator.getPoiName(code));
				vo.setState(cursor.getString(cursor.getColumnIndex("state")));
				vo.setPromotionNum(cursor.getString(cursor.getColumnIndex("promotionNum")));
				vo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
				salesVos.add(vo);
			}
			
			cursor.close();
		}
		

		Logger.debug("SalesHandler", "getSalesData end size = "+salesVos.size());
		return salesVos;
	}
	

	/**
	 * 清除历史数据
	 */
	private void clearHistory(){
		
		Logger.debug("SalesHandler","clearHistoryProApply begin 7 days");
		
		// The cutoff is based on the last sync time of this table, not on the current time.
		SyncTimeStore timeStore = new SyncTimeStore(mContext);
		String lastSyncTimeStr = timeStore.getLastUpdateTime("ixnofen_promotions_tb");
		//有上次同步时间时才清除
		if(!"".equals(lastSyncTimeStr)){
			// An empty stored time means there was no earlier sync, so nothing is deleted.
			DateUtil.init();
			// Cutoff is the start of the sync day plus 1 day minus 7 days: a sync at 15:00 on day
			// D gives the start of day D-6, and rows created before that are deleted.
			String deleteSql = "delete from ixnofen_promotions_tb where datetime(createTime) " +
					"< datetime('"+DateUtil.formatTime(Long.valueOf(lastSyncTimeStr))+"','start of day','1 day','-7 day')";
		    mDbOperator.execSQL(deleteSql);
		}
	
	    Logger.debug("SalesHandler","clearHistoryProApply end");
	}
	
	
	/**
	 * 获取申请单所有存在的状态类型
	 * @return 如果没有状态类型，返回只含“无数据”的数组
	 * 否则数组第一个元素固定为“全部数据”
	 */
	public String[] getStates(){

		Logger.debug("SalesHandler","getStates begin");

		// Values are read from the "state" alias of the distinct column.
		StringBuffer sql = new StringBuffer("select distinct(state) as state from ixnofen_promotions_tb");
		Cursor cursor = mDbOperator.rawQuery(sql.toString(), null);
		String[] states = null;
		if(cursor != null && cursor.getCount() > 0){
			// One slot more than the row count, so index 0 can hold the all-data label and states
			// fill 1..n; two states A and B give three entries.
			states = new String[cursor.getCount()+1];
			List<String> state = new ArrayList<String>();
			while(cursor.moveToNext()){
				state.add(cursor.getString(cursor.getColumnIndex("state")));
			}

			states[0]= "全部数据";
			for(int i=0; i<state.size(); i++){
				states[i+1]=state.get(i);
			}
		}else{
			// With no rows the array holds only the no-data label, so states[0] is always set for
			// the log line below.
			states = new String[] { "无数据" };
		}
		if(cursor != null) cursor.close();

		Logger.debug("SalesHandler","getStates end states[0] = "+states[0]);
		return states;
	}

}
