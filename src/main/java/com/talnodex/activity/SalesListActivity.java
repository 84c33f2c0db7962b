/*
 * Lists promotions, optionally limited to one customer, with SalesHandler as the presenter and
 * PromotionAdapter feeding the ListView. initData asks the presenter to load the list and also
 * starts syncPromotions on a worker thread. Results reach the UI as Message objects: onResult2
 * posts them to handler, whose codes either replace the adapter's list, show a network error
 * dialog, or deliver detail text. Tapping a row asks OrderDetailLoader, which was given the same
 * handler, for the promotion detail. EchoDataParser turns that detail into label and content lines
 * shown in a dialog. Leaving through the back button or the back key returns the row count when a
 * customer code was supplied.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.PromotionAdapter;
import com.talnodex.convertible.CustomerCodeDynamicActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.dao.SalesVo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.SalesHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.echo.EchoDataParser;
import com.talnodex.userdefined.order.OrderDetailLoader;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * 促销列表界面
 */
public class SalesListActivity extends BaseActivity implements BaseHandler.HandlerListener,
		PtrFrameLayout.OnRefreshListener {
	private TextView topLeftText;
	private TextView topTitleText;
	private TextView topRightText;
	private TextView stateText;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ListView listView;

	private PromotionAdapter adapter;
	private SalesHandler presenter;
	/**
	 * Stays null when the launching intent has no "customerCode" extra. That null decides which
	 * form openNewForm opens and whether finishWithResult sets a result.
	 */
	private String customerCode = null;
	/**
	 * Filled from presenter.getStates(). The entry "全部数据" stands for no filter in the state
	 * dialog.
	 */
	private String[] stateOptions = null;
	private OrderDetailLoader orderManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		customerCode = getIntent().getStringExtra("customerCode");
		orderManager = new OrderDetailLoader(this, handler);
		presenter = new SalesHandler(context, this);
		presenter.setSalesCode(customerCode);
		adapter = new PromotionAdapter(context);
		// listView is assigned in initView, which must therefore have run before this method, or
		// this call throws.
		listView.setAdapter(adapter);
		stateOptions = presenter.getStates();
		presenter.loadSales();
		// Runs syncPromotions on a new worker thread so the main thread is not blocked. Each
		// pull-to-refresh in onRefreshBegin starts another such thread.
		new Thread() {
			@Override
			public void run() {
				presenter.syncPromotions();
			}
		}.start();
	}

	@Override
	public void initView() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topLeftText.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finishWithResult();
			}
		});
		topLeftText.setText("返回");
		topTitleText = (TextView) findViewById(R.id.top_activity_name);
		topTitleText.setText("促销");
		topRightText = (TextView) findViewById(R.id.top_right_text);
		// "新增" is shown only when ModuleUtils.getModule returns a module for the same two ids that
		// openNewForm later passes as "modulesid" and "moduleid".
		if(ModuleUtils.getModule("31","51")==null){
			topRightText.setVisibility(View.GONE);
		}else{
			topRightText.setText("新增");
			topRightText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View arg0) {
					VdsAgent.onClick(this, arg0);
					openNewForm();
				}
			});
			topRightText.setVisibility(View.VISIBLE);
		}
		
		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.promotions_listview_ptr);
		listView = (ListView) findViewById(R.id.promotions_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// The progress dialog stays up until the handler receives one of the two detail
				// codes, both of which dismiss it. The tapped position indexes
				// adapter.getSalesList() directly.
				createProgress("请稍等", "正在加载...");
				orderManager.requestDetail("promotionDetail", adapter
						.getSalesList().get(position).getPromotionNum());
			}
		});
		refreshLayout.setOnRefreshListener(this);
		refreshLayout
				.setRefreshTime(NetworkUtil2.formatMillis(
						new Date().getTime() + "", "yyyy-MM-dd HH:mm:ss"));

		stateText = (TextView) findViewById(R.id.query_promtion_state);
		stateText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				// The dialog always opens with index 0 checked, whatever state is currently shown.
				DialogHelper.getInstance(SalesListActivity.this).showSingleChoiceDialog("请选择", 0,
						Arrays.asList(stateOptions), new DialogHelper.OnItemSelectListener(){
					@Override
					public void onSelect(int position) {
						stateText.setText(stateOptions[position]);
						// Choosing "全部数据" reloads the unfiltered list. Any other option is passed
						// as the state string to loadSalesByState.
						if(stateOptions[position].equals("全部数据")){
							presenter.loadSales();
						}else{
							presenter.loadSalesByState(stateOptions[position]);
						}
					}});
			}
		});
	}
	
	/**
	 * A Handler built with no looper argument binds to the thread that constructs the activity, so
	 * dispatchMessage runs there. The worker thread's results arrive through onResult2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Called before the switch for every message, whatever its code.
			refreshLayout.c_();
			switch (msg.what) {
			case 1048592:
				// Both list codes do the same work: they replace the adapter's data with the
				// ArrayList carried in msg.obj and redraw the list.
				adapter.setSalesList((ArrayList<SalesVo>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1048593:
				adapter.setSalesList((ArrayList<SalesVo>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1048594:
				showMessageDialog("提示", "网络信号差，请稍后再试", "确定");
				break;
			case 1048595:
				showMessageDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
				break;
			case 9437200:
				dissmissProgress();
				// On a detail success, msg.obj holds the XML text that requestDetail parses.
				requestDetail("促销详情", (String) msg.obj);
				break;
			case 9437201:
				dissmissProgress();
				// On a detail failure, a fixed message string is sent through the same parser in
				// place of XML.
				requestDetail("促销详情", "数据加载失败");
				break;
			default:
				break;
			}
		}
	};

	//请求详情
	private void requestDetail(String title,String xmlString) {
		// Builds a new parser for each request, passing it this activity's handler. Its display
		// list feeds the detail dialog.
		EchoDataParser parser = new EchoDataParser(handler, SalesListActivity.this);
		ArrayList<HashMap<String, String>> list = parser.buildDisplayList(parser.parseXml(xmlString));
		showDetailDialog(title,list);
	}

	private void showDetailDialog(String title,ArrayList<HashMap<String, String>> list) {
		StringBuilder msg=new StringBuilder();
		// A null or empty list shows a retry hint instead of a blank dialog.
		if(list==null||list.size()==0){
			msg.append("当前没有获取到详情数据,请重试");
		}else{
			for (int i = 0; i < list.size(); i++) {
				// Each entry is read under the keys "lable" and "content". For example, two
				// entries {A,x} and {B,y} produce "A : x\nB : y\n".
				String label=list.get(i).get("lable");
				String content=list.get(i).get("content");
				msg.append(label).append(" : ").append(content).append("\n");
			}
		}
		
		DialogHelper.getInstance(this).showTipDialog(title, msg.toString(), "知道了",
				new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
	}

	public void showMessageDialog(String title, String message,
			String buttonTitle) {
		// Skips the dialog once the activity is finishing, since a late network result could
		// arrive after the back action.
		if (!isFinishing()) {
			DialogHelper.getInstance(this).showTipDialog(title, message, buttonTitle,
					new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
						}
					});
		}
	}

	@Override
	public int getLayout() {
		return R.layout.sales_layout;
	}
	
	public void openNewForm() {
		Intent intent = new Intent();
		// A null or empty customer code opens DynamicIncreasedActivity. Otherwise
		// CustomerCodeDynamicActivity is opened with the code attached.
		if (customerCode == null || customerCode.isEmpty()) {
			intent.setClass(this, DynamicIncreasedActivity.class);
		} else {
			intent.setClass(this, CustomerCodeDynamicActivity.class);
			intent.putExtra("customerCode", customerCode);
		}
		intent.putExtra("customerCode", customerCode);
		intent.putExtra("moduleid", "51");
		intent.putExtra("modulesid", "31");
		intent.putExtra("titleName", "促销申请");
		intent.putExtra("btnName", "提交");
		startActivity(intent);
	}
	
	private void finishWithResult(){
		// A result (code 32, with the adapter's row count under "count") is set only when the
		// screen was opened for a customer. Otherwise the caller receives the default result.
		if(customerCode!=null){
			Intent intent=new Intent();
			intent.putExtra("count", adapter.getCount());
			setResult(32, intent);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs=false;
		// The back key is handled here through finishWithResult, so the result is set before
		// finishing. The method then returns false instead of calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			rs=false;
		} else{
			rs=super.onKeyDown(keyCode, event);
		}
		return rs;
	}

	@Override
	public <T> void onResult2(T obj) {
		// obj must be a Message, or this cast throws ClassCastException. Posting it moves the
		// presenter's result onto the handler's thread.
		handler.sendMessage((Message) obj);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Pull-to-refresh callback. Like initData, it runs the sync on a worker thread.
		refreshLayout
				.setRefreshTime(NetworkUtil2.formatMillis(
						new Date().getTime() + "", "yyyy-MM-dd HH:mm:ss"));
		new Thread() {
			@Override
			public void run() {
				presenter.syncPromotions();
			}
		}.start();
	}

}
