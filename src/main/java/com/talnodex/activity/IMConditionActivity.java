/*
 * Lets the user pick one customer or one department, chosen by the "search_what" extra, and
 * returns the pick as a {name, code} String array under "result". Customer rows come in pages from
 * CustomerListManager through a listener that posts to the main-thread handler. Typing a keyword
 * starts a background search, and clearing the box reloads the full list. Departments are read
 * once from OrgDao and filtered in memory by name. The display rows in conditions must stay
 * index-aligned with customers or departments, because a click looks up the model by position.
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

import com.easemob.chatuidemo.activity.BaseActivity;
import com.easemob.chatuidemo.video.util.AsyncTask;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ConditionAdapter;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.IMCondition;
import com.talnodex.dao.OrgModle;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.OrgDao;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class IMConditionActivity extends BaseActivity {
	private String title;

	private ClearEditText searchEdit;

	/**
	 * Rows shown by the adapter; row i is always built from customers or departments entry i, so
	 * the click handler can index the model list with the row position.
	 */
	private List<IMCondition> conditions;
	private ConditionAdapter adapter;
	private String selectedCode;
	private String searchWhat;

	// 客户
	private CustomerListManager customerLoader;
	/**
	 * Customer models gathered across loaded pages, appended in the same order as their rows.
	 */
	private List<CustomerModle> customers;
	private SearchTask searchTask;

	// 部门
	private List<OrgModle> allDepartments;
	/**
	 * Departments currently shown: either the allDepartments list itself or a filtered copy built
	 * by filterDepartments.
	 */
	private List<OrgModle> departments;

	private ClassicLoadMoreListView listView;
	/**
	 * Created as the activity is constructed on the main thread, so loader results posted here
	 * update the list on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_work_filter_condition);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		searchWhat = intent.getStringExtra("search_what");
		initViews();
	}

    @Override
    public String getUserTrackPageName() {
        String ret = "";
        // Picks the tracking page name for the mode; any other value returns the empty string.
        switch (searchWhat) {
            case "customer":
                ret = "xzkh";
                break;
            case "department":
                ret = "xzbm";
                break;
        }
        return ret;
    }

    private void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(title);
		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
            @Instrumented
			public void onClick(View v) {
                VdsAgent.onClick(this, v);
				setResult(RESULT_CANCELED);
				finish();

                // log
                UserTrackLogger.trackClick("fh");
			}

		});
		searchEdit = (ClearEditText) findViewById(R.id.filter_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An emptied box, for example after the clear button, reloads the unfiltered list
				// instead of searching for "".
				if (s.length() == 0) {
					loadConditions();
				} else {
					if (searchWhat.equals("customer")) {
						searchCustomers(s.toString());
					} else if (searchWhat.equals("department")) {
						filterDepartments(s.toString());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		listView = (ClassicLoadMoreListView) findViewById(R.id.lv_items);
		conditions = new ArrayList<IMCondition>();
		adapter = new ConditionAdapter(this);
		adapter.setData(conditions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            @Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
				Intent intent = new Intent();
				// The clicked position indexes the model list directly, which works only while
				// rows and models were added in the same order.
				if (searchWhat.equals("customer")) {
					CustomerModle customer = customers.get(position);
					intent.putExtra("result", new String[] { customer.getName(),
							customer.getCode() });
				} else if (searchWhat.equals("department")) {
					OrgModle orgModle = departments.get(position);
					intent.putExtra("result", new String[] {
							orgModle.getName(), orgModle.getCode() });
				}

                // log
                UserTrackLogger.trackItemClick("lb", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Only customers are paged; departments are loaded whole, so the load-more footer is
		// removed for them.
		if (searchWhat.equals("customer")) {
			listView.setPullLoadEnable(true);
			listView.setOnMoreRefreshListener(new LoadMoreListView.OnLoadMoreListener() {

				@Override
				public void onRefreshComplete() {
				}

				@Override
				public void onLoadMore() {
					loadMoreCustomers();
				}

				@Override
				public void onRefresh() {
				}
			});
		} else {
			listView.setPullLoadEnable(false);
			listView.removeLoadMoreFooter();// 去除pull to load more的item
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs in onStart rather than onCreate, so the list is rebuilt each time the screen
		// becomes visible again.
		loadConditions();
	}

	private void loadConditions() {
		if (searchWhat.equals("customer")) {
			loadCustomers();
		} else if (searchWhat.equals("department")) {
			loadDepartments();
		}
	}

	private void loadCustomers() {
		// A new loader replaces the previous one and its listener, and searches and load-more
		// calls then go through this instance.
		customerLoader = new CustomerListManager(this);
		customerLoader.setHandlerListener(new BaseHandler.HandlerListener() {
			@Override
			public <T> void onResult2(final T t) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (customers == null) {
							customers = new ArrayList<CustomerModle>();
						}
						Message msg = (Message) t;
						// A message with this what value starts a fresh list, so both lists are
						// cleared together; any other message is appended as a further page.
						if (msg.what == 65556) {
							customers.clear();// 新的开始
							conditions.clear();
						}
						List<CustomerModle> list = (List<CustomerModle>) msg.obj;
						// A page shorter than 50 means the end was reached. For example, 30
						// customers turn load-more off, while exactly 50 leave it on.
						if (list.size() < 50) {
							listView.setHasMore(false);
						}
						for (CustomerModle customer : list) {
							IMCondition condition = new IMCondition();
							condition.setName(customer.getName());
							if (customer.getCode().equals(selectedCode)) {
								condition.setFlag(1);
							}
							conditions.add(condition);
						}
						// Added after the loop, so customers and conditions grow by the same count
						// and stay aligned.
						customers.addAll(list);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		customerLoader.loadCustomersAsync(null, 2);
	}

	private void loadMoreCustomers() {
		// While the box holds a keyword, load-more continues the search paging; otherwise it
		// fetches the next plain page.
		if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
			customerLoader.loadMoreSearch();
		} else {
			customerLoader.loadNextPage(null, 2);
		}
	}

	private void searchCustomers(String keyword) {
		// Cancels a still-running earlier search before starting one for the newest keyword.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
		searchTask = new SearchTask();
		searchTask.execute(keyword);
	}

	class SearchTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// Resets search paging so a new keyword starts from its first page; results arrive
			// through the listener set in loadCustomers.
			customerLoader.resetSearchPage();
			customerLoader.searchCustomers(params[0]);
			return null;
		}
	}

	private void loadDepartments() {
		// A new list object is handed to the adapter below rather than clearing the old one.
		conditions = new ArrayList<IMCondition>();
		if (allDepartments == null) {
			// Queried only on the first load; later loads and filters reuse the cached list.
			allDepartments = new OrgDao(getApplicationContext()).queryAll();
		}
		for (OrgModle orgModle : allDepartments) {
			IMCondition condition = new IMCondition();
			condition.setName(orgModle.getName());
			if (orgModle.getCode().equals(selectedCode)) {
				condition.setFlag(1);
			}
			conditions.add(condition);
		}
		// Shares the same list object as allDepartments. filterDepartments builds new lists, so
		// filtering never changes the cache.
		departments = allDepartments;
		adapter.setData(conditions);
		adapter.notifyDataSetChanged();
	}

	private void filterDepartments(String keyword) {
		conditions = new ArrayList<IMCondition>();
		departments = new ArrayList<OrgModle>();
		for (OrgModle org : allDepartments) {
			// Case-sensitive substring match. For example, "Sales" matches "East Sales" but not
			// "east sales".
			if (org.getName().contains(keyword)) {
				IMCondition condition = new IMCondition();
				condition.setName(org.getName());
				if (org.getCode().equals(selectedCode)) {
					condition.setFlag(1);
				}
				conditions.add(condition);
				departments.add(org);
			}
		}
		adapter.setData(conditions);
		adapter.notifyDataSetChanged();
	}
}
