/*
 * Shows a paged list of customers filtered by visit period type, visit-count bucket and customer
 * level, all taken from the launching Intent. Each page comes from the server through an HTTP post
 * and is also written into the local table ixnofen_custom_visit_tb. When there is no network, or
 * the request or its parsing fails, the page is read from that table instead. Every result reaches
 * the UI through mHandler, which appends the rows to the list shared with the adapter. Message
 * codes: 1 server page, 2 failure plus local rows, 3 offline plus local rows, 4 no more rows.
 */
package com.talnodex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.VisitCollectAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.Customer;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 客户拜访情况
 */
@Deprecated
public class CustomVisitActivity extends BaseActivity implements View.OnClickListener {

	private LayoutInflater mInflater;
	private Button btnMore;
	private VisitCollectAdapter adapter;
	private ListView listView;
	private TextView lastUpdate;
	/**
	 * The same list object is handed to VisitCollectAdapter in initView, so rows appended here
	 * show up after notifyDataSetChanged.
	 */
	private List<Customer> customers = new ArrayList<Customer>();
	private RequestHandle mRequestHandle;
	private DbHelper dbManager;

	private String type = "visitCountListWeek";
	private String visitNum = "zero";
	private String custLevel = "未分级";
	
	/**
	 * Count of server pages requested so far. It is raised before each online request, so the
	 * first request sends pageNum 1.
	 */
	private int pageNum = 0;

	/**
	 * Local page index. The database offset is queryPage * 20, and the index is raised after each
	 * local query.
	 */
	private int queryPage = 0;

	/**
	 * Formats the server's lastUpdateTime, read as epoch milliseconds, before it is stored in
	 * shared preferences.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
	
	
	/**
	 * Created on the activity's thread, so messages sent from HTTP callbacks are handled there and
	 * can touch views.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Every message code dismisses the progress dialog, including code 4.
			dissmissProgress();
			
			switch (msg.what) {
			case 1: // 服务器数据加载完成
				List<Customer> customerList1 = (List<Customer>) msg.obj;
				customers.addAll(customerList1);
				adapter.notifyDataSetChanged();
				break;
			// There is no break, so code 2 falls through to the code 3 branch and shares its
			// list-appending step.
			case 2:
				DialogHelper.getInstance(CustomVisitActivity.this).show("提示", "网络信号差，请稍后再试", "确定", new DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
						
					}
				});
			case 3: // 从数据库刷新数据，此时网络未连接
				
				// Keeps the "not connected" dialog to code 3 only, because code 2 also enters this
				// branch.
				if (msg.what == 3) {
					DialogHelper.getInstance(CustomVisitActivity.this).show("提示", "网络未连接", "确定", new DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
							
						}
					});	
				}
				
				List<Customer> customerList2 = (List<Customer>) msg.obj;
				customers.addAll(customerList2);
				adapter.notifyDataSetChanged();
				break;
			case 4: // 没有更多数据
				btnMore.setText("没有更多数据了");
				btnMore.setEnabled(false);
				break;
			default:
				break;
			}
		};
	};

	

	@Override
	public void addToShared(String key, String value) {
		// commit() writes the "PIE" preferences synchronously.
		getSharedPreferences("PIE", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	@Override
	public String getShared(String key) {
		// Returns an empty string when the key has never been stored.
		return getSharedPreferences("PIE", Context.MODE_PRIVATE).getString(key, "");

	}

	@Override
	public void initData() {
		customers = new ArrayList<Customer>();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 创建对话框
		createProgress("请稍候…", "正在刷新数据…");
	}

	@Override
	public void initView() {

		// The dbManager fetched here is closed in onDestroy.
		dbManager = DbHelper.getInstance(this);	
		
		listView = (ListView) findViewById(R.id.table_listview);

		mInflater = getLayoutInflater();
		adapter = new VisitCollectAdapter(mInflater, customers);

		findViewById(R.id.top_left_imgBtn).setOnClickListener(this);
		View fv = mInflater.inflate(R.layout.custom_tab_foot, null);

		// The footer holds btnMore. It is added before setAdapter, as older ListView versions
		// require.
		listView.addFooterView(fv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(
					AdapterView<?> parent, View view, int position,long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);			
				// The footer row's position equals customers.size(), so the size check skips it.
				// Only names longer than 10 characters are shown in full in a toast.
				if (position < customers.size() && customers.get(position).getName().length() > 10) {
					Toast toast = Toast.makeText(getApplicationContext(), customers.get(position).getName(), Toast.LENGTH_SHORT);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast(toast);
					}
				}
			}
		});
		lastUpdate = (TextView) findViewById(R.id.table_lastupdate_time);
		btnMore = (Button) findViewById(R.id.btnMore);
		btnMore.setOnClickListener(this);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		TextView textView = (TextView) findViewById(R.id.gray_sort_list_gray);
		// Any type other than "visitCountListWeek" gets the month label.
		if (type.equals("visitCountListWeek")) {
			textView.setText("本周被拜访");
		} else
			textView.setText("本月被拜访");

		custLevel = intent.getStringExtra("custLevel");
		visitNum = intent.getStringExtra("visitNum");

		String date = intent.getStringExtra("newDate");
		lastUpdate.setText("统计时间:" + date);

		// Builds the first request. The same fields are rebuilt for "load more" in onClick, and
		// requestVisitList adds pageNum.
		JsonObject2 param = new JsonObject2();

		try {
			param.put("type", type);
			param.put("deviceId", UserSession.getDeviceId(this));
			param.put("lastUpdateTime", "");
			param.put("custLevel", custLevel);
			param.put("visitNum", visitNum);

			requestVisitList(param);
		} catch (JsonException e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * pageNum changes only on the online path. The offline path pages through queryPage, so each
	 * counter tracks its own source.
	 */
	public void requestVisitList(JsonObject2 param) throws JsonException {
		// 先判断是否有网络
		if (NetworkUtil2.isNetworkAvailable(this)) {
			pageNum++;
			param.put("pageNum", "" + pageNum);
			
			// 有网络的情况的处理
			HttpClient mAsyncHttpClient = SOSApplication.getAppDataHolder();
			RequestParams requestParams = new RequestParams();
			// The whole JSON request goes as a single form field, downlinkReqStr.
			requestParams.put("downlinkReqStr", param.toString());
			mRequestHandle = mAsyncHttpClient.post(getApplicationContext(), AppConfig.getDownlinkUrl(), requestParams,
					new VisitResponseHandler());
		}

		else {
			// 无网络情况的处理，读取数据库
			queryLocalCustomers(3);
		}
	}

	
	/**
	 * 处理服务器返回来数据
	 * 
	 * @param response
	 */
	private void handleResponse(String response) {
		try {
			// 请求成功
			JsonObject2 resp = new JsonObject2(response);

			String lastDate = resp.getString("lastUpdateTime");

			// An empty lastUpdateTime leaves the stored "customVisitLastTime" value unchanged.
			if (!lastDate.equals("")) {
				addToShared("customVisitLastTime",
						sdf.format(new Date(Long.parseLong(lastDate))));
			}

			// 向服务器请求的数据
			JsonArray members = resp.getJsonArray("data");

			// A page with fewer than 20 rows is taken as the last one. Message 4 is queued before
			// message 1, so the button is disabled and the rows are still appended.
			if (members.length() < 20) { // 已经没有数据
				mHandler.sendEmptyMessage(4);
			}
			
			// 第一页时，先删除本地对应条件下的数据
			if (pageNum == 1) {
				
				String visitCode = "0";
				
				// Maps the visit bucket name to a number. An unrecognised name stays 0. For
				// example, "two" with an empty custLevel deletes rows where custType equals type
				// and visitNum is 2.
				if (visitNum.equals("zero")) {
					visitCode = "0";
				} else if (visitNum.equals("one")) {
					visitCode = "1";
				} else if (visitNum.equals("two")) {
					visitCode = "2";
				} else if (visitNum.equals("three")) {
					visitCode = "3";
				} else if (visitNum.equals("four")) {
					visitCode = "4";
				}
				
				if (custLevel.equals("")) {
					// Bucket 4 uses >=, so it covers four or more visits.
					if (visitCode.equals("4")) {
						dbManager.execute("delete from ixnofen_custom_visit_tb where custType=?  and visitNum>=? ", new Object[]{type,Integer.parseInt(visitCode)});	
						
					}
					
					else {
						dbManager.execute("delete from ixnofen_custom_visit_tb where custType=?  and visitNum=? ", new Object[]{type,Integer.parseInt(visitCode)});	
					}
					
				} else {
					if (visitCode.equals("4")) {
						dbManager.execute("delete from ixnofen_custom_visit_tb where custType=? and custLevel=? and visitNum>=? ", new Object[]{type,custLevel, Integer.parseInt(visitCode)});	
					} else {
						dbManager.execute("delete from ixnofen_custom_visit_tb where custType=? and custLevel=? and visitNum=? ", new Object[]{type, custLevel, Integer.parseInt(visitCode)});	
					}
				}
				
				System.out.println("删除数据库数据"+0);
			}
			
			List<Customer> customerLists = new ArrayList<Customer>();// 插入客户的customerList;

			// Each server row is kept for display and also inserted with custType = type, so the
			// offline query can find it by the same filter.
			for (int i = 0; i < members.length(); i++) {
				JsonObject2 custom = members.getJsonObject(i);

				Customer customer = new Customer();
				customer.setName(custom.getString("custCode"));
				customer.setLevel(custom.getString("custLevel"));
				customer.setVisitNum(Integer.parseInt(custom.getString("visitNum"))); 
				customer.setLastVisitDate(custom.getString("lastVisitTime"));

				customerLists.add(customer);
				
				ContentValues values = new ContentValues();
				values.put("custCode", customer.getName()); 
				values.put("custType", type);
				values.put("custLevel", customer.getLevel());
				values.put("visitNum", customer.getVisitNum());
				values.put("lastVisitTime", customer.getLastVisitDate());

				dbManager.insert("ixnofen_custom_visit_tb", null, values);			
				System.out.println("插入数据库"+i);
			}

			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			msg.obj = customerLists;
			mHandler.sendMessage(msg);

		} catch (JsonException e) {
			// 解析失败时读取数据库
			queryPage = pageNum - 1;
			queryLocalCustomers(2);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * msgType is passed straight to the handler as the message code: 3 when offline, 2 after a
	 * failure.
	 */
	private void queryLocalCustomers(final int msgType) {
		String visitCode = "0";//默认为0
		
		// A missing visitNum extra falls back to bucket 0.
		if (visitNum != null) {
			if (visitNum.equals("zero")) {
				visitCode = "0";
			} else if (visitNum.equals("one")) {
				visitCode = "1";
			} else if (visitNum.equals("two")) {
				visitCode = "2";
			} else if (visitNum.equals("three")) {
				visitCode = "3";
			} else if (visitNum.equals("four")) {
				visitCode = "4";
			}
		}
		
		final Cursor cursor;
		
		if (custLevel.equals("")) {
			// 转义单引号，防止SQL注入
			String typeArg = type.replace("'", "''");
			if (visitCode.equals("4")) {
				// Ordering by id keeps the LIMIT/OFFSET pages stable between calls.
				String sql = "select * from ixnofen_custom_visit_tb where custType='" +typeArg+ "' and visitNum>=" + Integer.parseInt(visitCode) +" order by id limit 20 offset " + queryPage * 20;
				cursor = dbManager.rawQuery(sql);
			} else {
				String sql = "select * from ixnofen_custom_visit_tb where custType='" + typeArg + "' and visitNum=" + Integer.parseInt(visitCode) + " order by id limit 20 offset " + queryPage * 20;
				cursor = dbManager.rawQuery(sql);	
			}
		} else {
			// 转义单引号，防止SQL注入
			String typeArg = type.replace("'", "''");
			String levelArg = custLevel.replace("'", "''");
			String sql;
			if (visitCode.equals("4")) {
				sql = "select * from ixnofen_custom_visit_tb where custType='" +typeArg+ "' and visitNum>=" + Integer.parseInt(visitCode) +" and custLevel='"+levelArg+"' order by id limit 20 offset " + queryPage * 20;
				cursor = dbManager.rawQuery(sql);	
			} else {
				sql = "select * from ixnofen_custom_visit_tb where custType='" +typeArg+ "' and visitNum=" + Integer.parseInt(visitCode) +" and custLevel='"+levelArg+"' order by id limit 20 offset " + queryPage * 20;
				cursor = dbManager.rawQuery(sql);
			}
			System.out.println("查询语句 ："+"             "+sql);
			
		}

		// Raised once per query, so the next "load more" reads the following 20 rows.
		queryPage++;
		
		List<Customer> customerLists = new ArrayList<Customer>();// 插入客户的customerList;
		int size = cursor.getCount();
		// Fewer than 20 rows means the local data is used up, and "load more" is disabled.
		if (size < 20) {// 查询到的剩余行数小于20
			mHandler.sendEmptyMessage(4);
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Customer customer = new Customer();
			
			customer.setName(cursor.getString(cursor.getColumnIndex("custCode")));
			customer.setLevel(cursor.getString(cursor.getColumnIndex("custLevel")));
			String visitNum = cursor.getString(cursor.getColumnIndex("visitNum"));
			// A value that is not all digits leaves visitNum unset on the customer.
			if (isNumeric(visitNum)) {
				customer.setVisitNum(Integer.parseInt(visitNum));
			}
			
			customer.setLastVisitDate(cursor.getString(cursor.getColumnIndex("lastVisitTime")));
			
			customerLists.add(customer);
			cursor.moveToNext();
		}

		if (cursor != null) {
			cursor.close();
		}

		// The rows are handed to mHandler, which appends them on the activity's thread.
		Message message = mHandler.obtainMessage();
		message.what = msgType;
		message.obj = customerLists;
		mHandler.sendMessage(message);
	}
	
	
	/**
	 * 拜访信息列表请求管理
	 */
	private final class VisitResponseHandler extends ResponseHandler2 {

		public VisitResponseHandler() {
			super();
			setUsePoolThread(true);
		}

		/**
		 * Handles a failed request like a parse failure: it reads the local page matching the
		 * server page that failed.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {	
			
			// 请求失败时读取数据库
			queryPage = pageNum - 1;
			queryLocalCustomers(2);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseBody) {
			// All parsing, caching and message sending happens in handleResponse.
			handleResponse(responseBody);
		}
	}

	@Instrumented
	@Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			finish();
			break;
		// Continues from the current pageNum or queryPage, so each press fetches the next page.
		// The progress dialog shown here is dismissed by mHandler.
		case R.id.btnMore: // 加载更多
			JsonObject2 param = new JsonObject2();

			createProgress("请稍候…", "正在刷新数据…");
			
			try {
				param.put("type", type);
				param.put("deviceId", UserSession.getDeviceId(this));
				param.put("lastUpdateTime", "");
				param.put("custLevel", custLevel);
				param.put("visitNum", visitNum);

				requestVisitList(param);
			} catch (JsonException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops a pending response from writing to the database after it is closed
		// below.
		if (mRequestHandle != null) {
			mRequestHandle.cancel(true);
			mRequestHandle = null;
		}
		
		dbManager.close();
	}
	
	/**
	 * Compiles the pattern on every call. "[0-9]*" also matches an empty string.
	 */
	public static boolean isNumeric(String str){   
        Pattern pattern = Pattern.compile("[0-9]*");   
        return pattern.matcher(str).matches();      
    }

	@Override
	public int getLayout() {
		// Layout holding the list, header label, update time and top-left back button.
		return R.layout.activity_visit_collect_tab;
	}

}
