/*
 * The caller configures the list through intent extras. Data comes from ItemPageLoader, which
 * reports back through onResult2. That call forwards each Message to the main-thread handler,
 * which replaces or appends adapter items depending on the message code and then updates the
 * load-more footer. Typing in the search box, scrolling for more and clearing the search each
 * drive the loader. initData uses views bound in initView, so initView must run first.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.FilterItemAdapter;
import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.ItemPageLoader;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Searchable, paged list of items of one dataType, with single or multiple selection. Single
 * selection returns the picked item's code and name to the caller, and multiple selection the
 * checked items' codes and names, each comma-separated, when confirmed.
 */
@NickName("xzkh")
public class LocalDataListActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener {
	private ClassicLoadMoreListView listView;
	private TextView topLeftText, topRightText, titleText, cancelText;
	private ClearEditText searchEdit;

	private ItemPageLoader dataLoader;
	private FilterItemAdapter adapter;

	private boolean multiSelect = false;
	private String title = "";

	private int dataType = 0;
	private String parentCode = null;

	/**
	 * Created at field initialisation, so it is bound to the main looper and adapter updates
	 * happen on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Codes 257 and 259 replace the list.
			case 257:
			case 259:
				@SuppressWarnings("unchecked") List<ItemModle> list0 = (List<ItemModle>) msg.obj;
				adapter.setItems(list0);
				adapter.notifyDataSetChanged();
				updateLoadMore(list0.size());
				break;
			// Codes 258 and 260 append the next page.
			case 258:
			case 260:
				@SuppressWarnings("unchecked") List<ItemModle> list1 = (List<ItemModle>) msg.obj;
				adapter.addItems(list1);
				adapter.notifyDataSetChanged();
				updateLoadMore(list1.size());
				break;
			// Code 261 replaces the list and always turns load-more off.
			case 261:
				@SuppressWarnings("unchecked") List<ItemModle> list2 = (List<ItemModle>) msg.obj;
				adapter.setItems(list2);
				adapter.notifyDataSetChanged();
				updateLoadMore(0);
				break;
			default:
				break;
			}
		};
	};

	private void updateLoadMore(int count) {
		// Twenty is taken as the page size: a full page of 20 means more may follow, and 13 means
		// the end. A last page of exactly 20 leaves load-more on for one more, empty fetch.
		if (count == 20) {
			listView.setHasMore(true);
		} else {
			listView.setHasMore(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		if (getIntent() != null) {
			multiSelect = getIntent().getBooleanExtra("multiselect", false);
			title = getIntent().getStringExtra("title");
			dataType = getIntent().getIntExtra("datatype", 0);
			// parentCode stays null when the caller gives no pCode.
			parentCode = getIntent().getStringExtra("pCode");
		}
		titleText.setText(title);
		dataLoader = new ItemPageLoader(context, dataType, parentCode);
		dataLoader.setHandlerListener(this);
		adapter = new FilterItemAdapter(context);
		adapter.setCheckable(multiSelect);
		listView.setAdapter(adapter);
		// Type 6 loads all at once through loadFriendsAsync rather than by paged reload; the
		// cancel action keeps the same split.
		if (dataType == 6) {
			dataLoader.loadFriendsAsync();
		} else {
			dataLoader.reloadFirstPage();
		}
		if (multiSelect) {
			topRightText.setText("确定");
		} else {
			topRightText.setVisibility(View.GONE);
		}
	}

	@Override
	public void initView() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topLeftText.setText("返回");
		topRightText = (TextView) findViewById(R.id.top_right_text);
		titleText = (TextView) findViewById(R.id.top_activity_name);
		cancelText = (TextView) findViewById(R.id.tv_cancel);
		searchEdit = (ClearEditText) findViewById(R.id.cet_search);
		listView = (ClassicLoadMoreListView) findViewById(R.id.listview);
		bindListeners();
	}

	private void bindListeners() {
		listView.setOnItemClickListener(this);
		topLeftText.setOnClickListener(this);
		topRightText.setOnClickListener(this);
		cancelText.setOnClickListener(this);
		searchEdit.addTextChangedListener(this);
		listView.setOnMoreRefreshListener(this);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_localdata_search;
	}

	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VdsAgent.onItemClick(this, parent, view, position, id);
		// lb 列表条目点击
		UserTrackLogger.recordListItemClick("lb", position);
		// In multi-select a tap only toggles the check mark, and the result is returned when the
		// confirm text is pressed.
		if (adapter.isCheckable()) {
			((ItemModle) adapter.getItems().get(position)).setChecked(!((ItemModle) adapter.getItems().get(position)).isChecked());
			adapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent();
			// The position indexes straight into the adapter's items.
			intent.putExtra("code", ((ItemModle) adapter.getItems().get(position)).getCode());
			intent.putExtra("name", ((ItemModle) adapter.getItems().get(position)).getName());
			setResult(264, intent);
			this.finish();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			// fh 标题栏-返回
			UserTrackLogger.recordTitleClick("fh");
			finish();
			break;
		case R.id.top_right_text:
			// The checked items go back comma-separated under the single pick's result code and keys.
			List<String> codes = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			for (ItemModle item : adapter.getItems()) {
				if (item.isChecked()) {
					codes.add(item.getCode());
					names.add(item.getName());
				}
			}
			Intent intent = new Intent();
			intent.putExtra("code", TextUtils.join(",", codes));
			intent.putExtra("name", TextUtils.join(",", names));
			setResult(264, intent);
			finish();
			break;
		case R.id.tv_cancel:
			// qx 清除标题栏搜索字符串
			UserTrackLogger.recordTitleClick("qx");
			if (searchEdit.getText().length() != 0) {
				// The watcher is detached while the text is cleared so that clearing does not
				// start a search; the full list is reloaded instead.
				searchEdit.removeTextChangedListener(this);
				searchEdit.setText("");
				searchEdit.addTextChangedListener(this);
				if (dataType == 6) {
					dataLoader.loadFriendsAsync();
				} else {
					dataLoader.reloadFirstPage();
				}
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every edit, each keystroke included, starts a new search with the whole current text.
		dataLoader.search(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onLoadMore() {
		// Fetches the page after the last one the loader returned.
		dataLoader.loadNextPage();
	}

	@Override
	public void onLoadMoreStart() {
	}

	@Override
	public void onLoadMoreEnd() {
	}

	@Override
	public <T> void onResult2(T message) {
		// The loader's result must be an android.os.Message; posting it to the handler moves the
		// adapter update onto the main thread.
		handler.sendMessage((Message) message);
	}
}
