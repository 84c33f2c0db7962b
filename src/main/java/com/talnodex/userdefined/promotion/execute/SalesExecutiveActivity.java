/*
 * Shows the promotion-execution list with pull-to-refresh. initData builds the adapter and a
 * SalesExecutiveLoader bound to this screen's handler, then fills the list from the local
 * database; pulling the list runs a network sync through the loader. Every answer, local or from
 * the sync, arrives as a Message on the handler, which closes the progress dialog and the refresh
 * header and then binds the list or shows an error dialog. Tapping a row stores that row's fields
 * in preferences and opens the execution form, and returning from the form re-reads the local
 * data.
 */
package com.talnodex.userdefined.promotion.execute;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.PromotionDynamicActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/** 
* @ClassName: SalesExecutiveActivity 
* @Description: 促销执行--模块控制类
*/
@NickName("pz_56")
public class SalesExecutiveActivity extends BaseActivity implements PtrFrameLayout.PtrHandler{
	private SalesExecutiveAdapter adapter;
	private SalesExecutiveLoader loader;
	private ArrayList<HashMap<String, Object>> salesData;
	//views
	private ListView listView;
	private TextView emptyTips;
	private RelativeLayout contentLayout;
	private PtrClassicDefaultFrameLayout refreshLayout;
	/**
	 * Message codes: 1048592 carries a fresh list in obj and re-posts itself as 1001, 1001 binds
	 * salesData to the list, and 1048593 to 1048595 each show an error dialog. The progress dialog
	 * and the refresh header are closed for every code, the re-posted 1001 included.
	 */
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			// A load still running when the screen is left answers after it: the answer is dropped.
			if (isFinishing())
			{
				return;
			}
			dissmissProgress();
			refreshLayout.refreshComplete();
			switch (msg.what) 
			{
				case 1048592:
					salesData=(ArrayList<HashMap<String, Object>>) msg.obj;
					handler.sendEmptyMessage(1001);
					break;
				case 1001:
					adapter.setData(salesData);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					// An empty list shows the tips text instead of a blank screen.
					if (salesData.size() == 0)
					{
						emptyTips.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyTips.setVisibility(View.GONE);
					}
					break;
				case 1048593:
					showDialog("提示", "网络信号差，请稍后再试", "确定");
					break;
				case 1048594:
					showDialog("提示", "连接服务器超时，请重试", "确定");
					break;
				case 1048595:
					showDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
					break;
				default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		createProgress("请等待…", "正在获取今日促销执行数据…");
		createIng();
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onResume() 
	{
		super.onResume();
		contentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_backgroud));
	}
	
	@Override
	protected void onDestroy() 
	{
		// Drops queued answers and the delayed refresh Runnable, so none of them reaches the views
		// after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		dissmissProgress();
		super.onDestroy();
	}
	
	public void loadData()
	{	
		// Reads the database on the calling thread; the binding runs later, when the handler takes
		// the 1001 message.
		salesData=loader.loadSalesData();
		handler.sendEmptyMessage(1001);
	}
	
	public void refreshData()
	{
		// Creates the progress dialog only while DialogHelper reports none showing.
		if (!DialogHelper.getInstance(this).isShowing()) 
		{
			super.createProgress("请等待…", "正在获取今日促销执行数据…");
		}
		loader.fetchSalesData();
	}
	
	public void reloadData()
	{
		// Pull-to-refresh path: no progress dialog is opened, and the refresh header stays busy
		// until the handler calls refreshComplete.
		loader.fetchSalesData();
	}
	
	@Override
	public int getLayout() 
	{
		return R.layout.sales_executive_layout;
	}

	@Override
	public void initView() 
	{
		contentLayout=(RelativeLayout) findViewById(R.id.sales_executive_content);
		emptyTips=(TextView) findViewById(R.id.sales_executive_text_tips);
		refreshLayout=(PtrClassicDefaultFrameLayout) this.findViewById(R.id.sales_executive_listview_ptr);
		listView=(ListView) findViewById(R.id.sales_executive_listview);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setRefreshTime(new SalesExecutiveDataManager(this).getLastUpdateTime());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				VdsAgent.onItemClick(this, parent, view, position, id);
					// A row opens only when the module pair "52"/"31" is enabled and data is
					// loaded; the same two ids go into the intent.
					if(isModuleEnabled("52", "31") && salesData!=null && !(salesData.size()==0))
						{
							//点击轨迹上报
							UserTrackLogger.recordListItemClick("lb", position);
							Intent intent=new Intent();
							intent.setClass(SalesExecutiveActivity.this, PromotionDynamicActivity.class);
							intent.putExtra("moduleid", "52");
							intent.putExtra("modulesid", "31");
							intent.putExtra("titleName", "促销执行");
							intent.putExtra("btnName", "提交");
							intent.putExtra("executeId", salesData.get(position).get("id").toString());
							//缓存自定义表单相关信息到本地
							PreferenceHelper storage = PreferenceHelper.getInstance(getApplicationContext());
							//存值的key采用id+"_"+field_name
							storage.putString(storage.getString("id")+"_v30_md_customer_name", salesData.get(position).get("poiName").toString());
							storage.putString(storage.getString("id")+"_v30_bd_promotion_code", salesData.get(position).get("promotionNum").toString());
							storage.putString(storage.getString("id")+"_v30_bd_promotion_starttime", salesData.get(position).get("startTime").toString());
							storage.putString(storage.getString("id")+"_v30_bd_promotion_endtime", salesData.get(position).get("endTime").toString());
							storage.putString(storage.getString("id")+"_v30_md_customer_code", salesData.get(position).get("code").toString());
							//开始跳转
							startActivityForResult(intent, 1009);
						}
					}
				});
	}
	//判断各个模块是否启用
	private boolean isModuleEnabled(String moduleId, String key){
		// True when ModuleUtils.find returns an entry; find takes the key first and the module id
		// second.
		return    ModuleUtils.find(key, moduleId)!=null ; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any result code for request 1009 re-reads the local database rather than syncing.
		if(requestCode == 1009)
			{
				createProgress("请等待…", "正在获取今日促销执行数据…");
				loadData();
			}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void initData() 
	{
		// The adapter and the loader must exist before loadData, because the 1001 message it posts
		// calls adapter.setData.
		salesData=new ArrayList<HashMap<String,Object>>();
		adapter = new SalesExecutiveAdapter(context,salesData);
		loader = new SalesExecutiveLoader(context,this, handler);
		loadData();
	}
	/**
	 * 信息提示框设置
	 */
	public void showDialog(String title, String msg, String button)
	{
		// The button listener does nothing extra.
		DialogHelper.DialogButtonListener listener = new DialogHelper.DialogButtonListener()
		{
			@Override
			public void onDialogBottonButtonClick()
			{
			}
		};
		DialogHelper.getInstance(this).show(title, msg, button, listener);
	}

	@Override
	public void onRefresh(PtrFrameLayout frame) 
	{
		UserTrackLogger.recordShare("lb");
		// The Runnable runs after 100 ms on the handler, so onDestroy cancels it if the screen
		// closes first. The refresh-time label shows the previous sync time, read before this sync
		// starts.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshTime(new SalesExecutiveDataManager(SalesExecutiveActivity.this).getLastUpdateTime());
				reloadData();
			}
		}, 100);
	}
}
