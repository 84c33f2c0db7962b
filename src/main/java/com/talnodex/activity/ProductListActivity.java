/*
 * Lets the user pick a product and hands it back to the caller. ProductHandler loads all products
 * at start and searches on every text change. Its results arrive in onResult2 as ready-made
 * Messages, which the Handler turns into adapter data. Tapping a row returns that Product with
 * result code 3 under the extra "key" and closes. initData uses listView, so initView must have
 * bound it before initData runs.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ProductAdapter;
import com.talnodex.dao.Product;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.ProductHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;

import java.util.List;

/**
 * 选择产品
 */
public class ProductListActivity extends  BaseActivity implements TextWatcher, AdapterView.OnItemClickListener , BaseHandler.HandlerListener{

	private TextView leftText;
	private TextView titleText;
	private TextView rightText;

	private ClearEditText searchEdit;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ListView listView;
	private ProductAdapter adapter;
	/**
	 * Built with this activity as its listener, so loaded and searched lists arrive through
	 * onResult2.
	 */
	private ProductHandler presenter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initData();
	}

	@Override
	public void initData() {
		presenter = new ProductHandler(context, this);
		adapter = new ProductAdapter(context);
		
		// listView must already be set by initView, or this call fails with a
		// NullPointerException.
		listView.setAdapter(adapter);
		
		presenter.loadAllProducts(); 
	}

	@Override
	public void initView() {
		
		leftText = (TextView) findViewById(R.id.top_left_text);
		leftText.setText("返回");
		leftText.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				ProductListActivity.this.finish();
			}
		});
		titleText = (TextView) findViewById(R.id.top_activity_name);
		titleText.setText("选择产品");
		rightText = (TextView) findViewById(R.id.top_right_text);
		rightText.setVisibility(View.GONE);
		
		searchEdit = (ClearEditText) findViewById(R.id.customer_search);
		searchEdit.addTextChangedListener(this);
		
		refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.listview_ptr);
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener(this);

		// Pull-to-refresh is off, so the list changes only through the initial load and the search
		// box.
		refreshLayout.setPullRefreshEnable(false);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_product_layout;
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// The selected Product is looked up by its row position in the adapter.
		Product item = adapter.getProduct(position);
		Intent intent=new Intent();
		intent.putExtra("key",item);
		// The caller gets result code 3, with the product under "key".
		setResult(3, intent);
		finish();
	}

	@Override

	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every change starts a search with the full current text, including a cleared box; typing
		// "ab" searches "a" and then "ab".
		presenter.searchProducts(s.toString());
	}

    private Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			// Routing happens in dispatchMessage rather than handleMessage. Codes 801 and 802 both
			// carry a List<Product> and are handled alike; any other code is dropped.
			switch (msg.what) {
			case 801:
			case 802:
				@SuppressWarnings("unchecked")
				List<Product> data = (List<Product>) msg.obj;
				adapter.setProducts(data);
				adapter.notifyDataSetChanged();
				
				break;
			default:
				break;
			}
		}
    	
    };
    
	@Override
	public <T> void onResult2(T result) {
		// The result must already be a Message; anything else throws ClassCastException here.
		handler.sendMessage((Message) result);
	}
}
