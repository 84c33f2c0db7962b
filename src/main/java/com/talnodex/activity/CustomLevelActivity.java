/*
 * Lists the customers of one level, given by the typeLevel extra, in pages fetched by POSTing a
 * custLevelList request to the downlink URL and cached in a local table. Server pages hold up to
 * 20 rows and cache pages 10; pageNum counts server pages and dbPage counts cache pages, so an
 * offline read continues where the downloaded data ends. Loading code never touches views
 * directly: it posts Messages to handler, which appends rows, shows alerts and disables the More
 * button. A short page from either source sends message 4 to mark the end.
 */
package com.talnodex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.CustomerTabAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.Customer;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 已废弃
 * 客户分级页面
 */ 
@Deprecated
public class CustomLevelActivity extends BaseActivity implements OnClickListener
{

	/**
	 * Customer list for one level, paged from the server and cached in ixnofen_custom_level_tb.
	 * When offline or on failure, it reads the cache instead.
	 */
	private ListView listView;
	private LayoutInflater inflater;
	private List<Customer> customers= new ArrayList<Customer>();
	private CustomerTabAdapter adapter;
	private Button moreButton;
	private TextView updateTimeView;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private DbHelper database;
	private int pageNum = 0;
	private int dbPage = 0;
	private String levelType = "";
	
	private RequestHandle requestTask;
	
	  /**
	   * Created on the main thread, so its messages run there. Codes: 1 server rows, 2 cache rows
	   * after a failed or unreadable response, 3 cache rows while offline, 4 no more data. Every
	   * message first dismisses the progress dialog and redraws the update time from the stored
	   * millisecond string, or --- when none is stored.
	   */
	  public Handler handler = new Handler()
		{
			  
		    @Override
		    public void handleMessage(Message msg) {
		    	
		    	dissmissProgress();
		    	
		    	if(!getShared("customLevelLastTime").equals("")){
	    			updateTimeView.setText("统计时间：" + dateFormat.format(new Date(Long.parseLong(getShared("customLevelLastTime")))));
	    				
	    		}else{	
	    				updateTimeView.setText("统计时间：" + "---");
	    		}
		    	
		        switch (msg.what) {
		        
		        case 1:
		        
		        	List<Customer> customs = (List<Customer>)msg.obj;
		        	customers.addAll(customs);
		        	adapter.notifyDataSetChanged();
		        	 
		            break;
		            
		        case 2:
		        	DialogHelper.getInstance(CustomLevelActivity.this).showAlertDialog("提示", "网络信号差，请稍后再试",
							"确定", new DialogHelper.DialogButtonListener() {
								
								@Override
								public void onDialogBottonButtonClick() {

								}
							});
		        	customs = (List<Customer>)msg.obj;
		        	customers.addAll(customs);
		        	adapter.notifyDataSetChanged();
		        	break;
		        case 3:
		        	DialogHelper.getInstance(CustomLevelActivity.this).showDialog("提示", "网络未连接，请检测网络设置后重试",
							"确定", new DialogHelper.DialogButtonListener() {
								
								@Override
								public void onDialogBottonButtonClick() {

								}
							});
		        	customs = (List<Customer>)msg.obj;
		        	customers.addAll(customs);
		        	adapter.notifyDataSetChanged();
		        	break;
		        case 4:
			    	moreButton.setText("没有更多数据了");
			    	moreButton.setEnabled(false);
			    	break;
		           
		        }
		    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress dialog stays up until the first handler message arrives.
		createProgress("请稍候…", "正在刷新数据…");
		
	}
	
	@Override
	public void initView() {
		
		levelType = getIntent().getStringExtra("typeLevel");
		database = DbHelper.getInstance(this);
		  listView = (ListView) findViewById(R.id.table_listview);
	      inflater = this.getLayoutInflater();
	      adapter = new CustomerTabAdapter(inflater, customers);
	      
	      findViewById(R.id.top_left_imgBtn).setOnClickListener(this);
	      updateTimeView = (TextView) findViewById(R.id.table_lastupdate_time);
	      View footView = inflater.inflate(R.layout.custom_tab_foot, null);
	      listView.addFooterView(footView);
	      moreButton = (Button)footView.findViewById(R.id.btnMore);
	      moreButton.setOnClickListener(this);
	      
	      listView.setAdapter(adapter);
	      listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// Names over ten characters are also shown in full in a toast.
				if (customers.get(arg2).getName().length() > 10) {
					Toast.makeText(getApplicationContext(), customers.get(arg2).getName(), Toast.LENGTH_SHORT).show();	
				}
				
			}
		});
	      
	      JsonObject2 jsonStr = new JsonObject2();
	      try {
			jsonStr.put("type", "custLevelList");
			jsonStr.put("deviceId", UserSession.getDeviceId(this));
			jsonStr.put("lastUpdateTime", "");
			// This 0 is replaced, since sendCustomerRequest increments pageNum first and the first
			// request asks for page 1.
			jsonStr.put("pageNum", "" + pageNum);
			jsonStr.put("custLevel", this.levelType);
			sendCustomerRequest(jsonStr);
	      } catch (JsonException e) {
			e.printStackTrace();
	      }
	}
	
	/**
	 * Offline it leaves pageNum alone and reads the next cache page with code 3; online it
	 * advances pageNum and keeps the request handle so onDestroy can cancel it.
	 */
	public void sendCustomerRequest(JsonObject2 inputStr) throws JsonException{
		if (NetworkUtil2.isNetworkAvailable(this)){
			
				++pageNum;
				inputStr.put("pageNum", "" + pageNum);
		
				Logger.info("CustomLevelActivity", "请求网络拜访数据" + pageNum);	
				HttpClient client = SOSApplication.getAppDataHolder();
				RequestParams param = new RequestParams();
				param.put("downlinkReqStr", inputStr.toString());
				requestTask = client.post(
					getApplicationContext(), AppConfig.getDownlinkUrl(),
					param, new CustomLevelResponseHandler());
			
		}else{
			loadLocalCustomers(3);
			
		}
		

	}
	
	/**
	 * Reads cache page dbPage of ten rows ordered by id, then advances dbPage: with dbPage 2 the
	 * query ends in limit 10 offset 20, giving rows 21 to 30. Fewer than 10 rows signals the end
	 * with message 4, which is queued ahead of the rows themselves.
	 */
	private void loadLocalCustomers(int whatNum){
		Cursor c = database.query("ixnofen_custom_level_tb", null,
				"custLevel=?", new String[] { this.levelType }, null, null, "id limit 10 offset " + 10*dbPage );
		
		++dbPage;
		List<Customer> customs = new ArrayList<Customer>();
		if(c.getCount() < 10){
			handler.sendEmptyMessage(4);
		}
		
		c.moveToFirst();
		while (!c.isAfterLast()) {

			Customer customer = new Customer();
			// The cached custCode is shown as the customer's name, matching how handleResponse
			// stores it.
			customer.setName(c.getString(c.getColumnIndex("custCode")) );
			customer.setLevel(c.getString(c.getColumnIndex("custLevel")));
			String visitNum = c.getString(c.getColumnIndex("rescentVisit"));
			// Visit counts that are not all digits are left unset.
			if(isNumeric(visitNum)){
				customer.setVisitNum(Integer.parseInt(visitNum));
			}
			customs.add(customer);
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		Message msg = handler.obtainMessage();
		msg.what = whatNum;
		msg.obj = customs;
		handler.sendMessage(msg);
	}
	
	/*判断是否为数字*/  
    public static boolean isNumeric(String str){  
         // Matches the whole string against digits only: 12 passes, while -3 and 1a do not.
         Pattern pattern = Pattern.compile("[0-9]*");  
         Matcher isNum = pattern.matcher(str);  
         if( !isNum.matches() ){  
             return false;  
         }  
        return true;  
     }  
	
	private class CustomLevelResponseHandler extends ResponseHandler2{

		public CustomLevelResponseHandler() {
			// Whichever thread runs these callbacks, results reach the screen only through
			// handler.
			setUsePoolThread(true);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseBody, Throwable error) {
			 // A failed request falls back to the cache with code 2, which also shows the
			 // weak-signal alert.
			 loadLocalCustomers(2);
					
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			handleResponse(responseString);

		}

	}
	
	 /**
	  * Both helpers use the private PIE preferences file; getShared gives an empty string for a
	  * missing key, which handler treats as no update time.
	  */
	 @Override
	 public void addToShared(String key, String info) {
		SharedPreferences pref = getSharedPreferences("PIE", MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, info);
		editor.commit();
	}
	 
	 @Override
	 public String getShared(String key) {
		SharedPreferences pref = this.getSharedPreferences("PIE",
		Context.MODE_PRIVATE);
		return pref.getString(key, "");
	}
	 
	 /**
	  * Saves the server's lastUpdateTime, then copies each row into the list and the cache. On
	  * page 1 the cached rows for this level are deleted first, so the cache holds only the latest
	  * download, and later pages append. A page of fewer than 20 rows posts message 4, and a JSON
	  * error falls back to the cache with code 2.
	  */
	 private void handleResponse(String responseString){
		
		 try{
				JsonObject2 object2 = new JsonObject2(responseString);
				addToShared("customLevelLastTime", object2.getString("lastUpdateTime"));
				JsonArray jsonArray = object2.getJsonArray("data");
				if (jsonArray.length() < 20) {
					handler.sendEmptyMessage(4);
				}
				
				if(pageNum == 1){
					database.delete("ixnofen_custom_level_tb", "custLevel=?", new String[]{levelType} );
				}
				
				List<Customer> customs = new ArrayList<Customer>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JsonObject2 object3 = jsonArray.getJsonObject(i);
					Customer customer = new Customer();
					customer.setName(object3.getString("custCode"));
					customer.setLevel(object3.getString("custLevel"));
					customer.setVisitNum(Integer.parseInt(object3
							.getString("rescentVisit")));
					customs.add(customer);
					ContentValues values = new ContentValues();
					values.put("custCode", customer.getName());
					values.put("custLevel", customer.getLevel());
					values.put("rescentVisit", customer.getVisitNum());
					database.insert("ixnofen_custom_level_tb", null,
							values);
				}
				// Each 20-item server page fills two 10-row cache pages.
				dbPage = pageNum * 2;
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = customs;
				handler.sendMessage(msg);
			}catch(JsonException e){	
				loadLocalCustomers(2);
				e.printStackTrace();
			}
			
	 }
	 
	 /**
	  * Cancels any request still in flight and closes the database handle taken in initView.
	  */
	 @Override
	protected void onDestroy() {
	
			super.onDestroy();
			if (requestTask != null) {
				requestTask.cancel(true);
				requestTask = null;
			}
			database.close();
			
	}

	@Override
	public int getLayout() {
		return R.layout.activity_custom_rating_tab;
	}
	
	@Override
	public void initData() {
		
	}
	
	/**
	 * More repeats the first request without a pageNum, which sendCustomerRequest fills in: after
	 * page 1, a tap asks for page 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnMore:
			try {
				JsonObject2 jsonStr = new JsonObject2();
				createProgress("请稍候…", "正在刷新数据…");
				jsonStr.put("type", "custLevelList");
				jsonStr.put("deviceId", UserSession.getDeviceId(this));
				jsonStr.put("lastUpdateTime", "");
				jsonStr.put("custLevel", this.levelType);
				sendCustomerRequest(jsonStr);
				
			} catch (JsonException e) {
				e.printStackTrace();
			}
			break;
		case R.id.top_left_imgBtn:
			finish();
			break;
		}
		
	}
	
}
