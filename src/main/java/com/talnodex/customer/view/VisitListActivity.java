/*
 * Shows one customer's visit records. The header comes from the Intent extras set by
 * CustomerGalleryAdapter, and VisitInfoLoader fills the list over the network. The loader reports
 * through the handler field, which replaces the visits list and refreshes VisitAdapter. A
 * cancelable progress dialog covers the load, and cancelling it aborts the request and closes the
 * screen. Without network only a message dialog appears and the list stays empty.
 */
package com.talnodex.customer.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.PageTracker;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dao.VisitInfo;
import com.talnodex.customer.dict.CustomerDictLoader;
import com.talnodex.customer.utils.Constants;
import com.talnodex.customer.visits.VisitInfoLoader;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.report.util.DeviceUtil;
import com.talnodex.sales.R;
import com.talnodex.http.RequestHandle;

import java.util.ArrayList;

/**
 * 客户拜访记录列表
 */
public class VisitListActivity extends Activity {

	private TextView btnBack, nameView, levelView, typeView;
	private ListView listView;

	private ArrayList<VisitInfo> visits;
	private ArrayList<DictInfo> levels;
	private ArrayList<DictInfo> types;
	private VisitAdapter adapter;
	private RequestHandle loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_visitlist);

		btnBack = (TextView) findViewById(R.id.top_left_imgBtn);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});

		String name = getIntent().getStringExtra("CUSTOMER_NAME");
		String levelName = getIntent().getStringExtra("CUSTOMER_LEVEL_TEXT");// 名称
		String typeName = getIntent().getStringExtra("CUSTOMER_TYPE_TEXT");// 名称
		// customer_code selects whose visits are loaded below.
		String customer_code = getIntent().getStringExtra("CUSTOMER_CODE");

		nameView = (TextView) findViewById(R.id.tv_name);
		levelView = (TextView) findViewById(R.id.tv_level);
		typeView = (TextView) findViewById(R.id.tv_type);

		nameView.setText(name);

        CustomerDictLoader dictLoader = new CustomerDictLoader(this);
		levels = dictLoader.loadCustomerLevels();
		types = dictLoader.loadCustomerTypes();
        levelView.setText("等级：" + levelName);
        typeView.setText("类型：" + typeName);

		listView = (ListView) findViewById(R.id.lv);

		adapter = new VisitAdapter();
		listView.setAdapter(adapter);

		// The request starts only when the network check passes. Otherwise no loader is created
		// and loadTask stays null.
		if (DeviceUtil.isNetworkAvailable()) {

			showProgress("请稍候…", "正在刷新数据…", dialogListener);
			VisitInfoLoader loader = new VisitInfoLoader(handler, this, customer_code);
			// The returned handle is kept so the dialog's cancel listener can abort the request.
			loadTask = loader.requestVisits();

		} else {
			showMessage(getResources().getString(R.string.report_service_no_internetconnect));
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.trackPause(this);
	}

	/**
	 * Created in a field initializer on the main thread, so loader messages are handled there and
	 * can update views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

				// 拜访记录加载成功
				case Constants.VISIT_SUCCESS_MSG: {
					dismissProgress();
					// obj is expected to be an ArrayList of VisitInfo. It replaces any earlier
					// list, and the adapter reads it through visits.
					visits = (ArrayList<VisitInfo>) msg.obj;
					adapter.notifyDataSetChanged();

					break;
				}

				// 拜访记录加载失败
				case Constants.VISIT_ERR_MSG: {
					dismissProgress();
					showMessage("网络信号差，请稍后再试");
					break;
				}

				// Any other message only closes the progress dialog.
				default:
					dismissProgress();
					break;
			}
		}
	};

	private final DialogHelper.DialogCancelListener dialogListener = new DialogHelper.DialogCancelListener() {

		@Override
		public void onCancel() {

			// The activity finishes only if a request was started. loadTask is then cleared, so a
			// repeated cancel does nothing.
			if (null != loadTask) {
				loadTask.cancel(true);
				loadTask = null;
				finish();
			}
		}
	};


	public void showProgress(final String title, final String message, final DialogHelper.DialogCancelListener listener) {
		DialogHelper.getInstance(this).show(title, message, listener);
		// Cancelable, so backing out of the dialog runs the listener above.
		DialogHelper.getInstance(this).setCancelable(true);
	}


	private void dismissProgress() {
		DialogHelper.getInstance(this).dismiss();
	}

	private void showMessage(final String text) {
		// The button listener does nothing, so the dialog only informs.
		DialogHelper.getInstance(this).showButtonDialog("提示", text, "确定", new DialogHelper.DialogButtonListener() {
			@Override
			public void onDialogBottonButtonClick() {
			}
		});
	}

	class VisitAdapter extends BaseAdapter {

		/**
		 * Created when the adapter is built in onCreate, once the activity has a base context.
		 */
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return visits == null ? 0 : visits.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public class ViewHolder {
			public LinearLayout pointsLayout; // 整行背景
			public TextView dayView, timeView, nameView;// 名称+日期

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.reportex_visit_item, null);

				holder.dayView = (TextView) convertView.findViewById(R.id.tv_day);
				holder.pointsLayout = (LinearLayout) convertView.findViewById(R.id.ll_points);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows alternate backgrounds: row 0 uses report_form_bg_1 and row 1 uses
			// report_form_bg_0.
			if (position % 2 == 1) {
				holder.pointsLayout.setBackgroundResource(R.color.report_form_bg_0);

			} else {
				holder.pointsLayout.setBackgroundResource(R.color.report_form_bg_1);
			}

			// getTime is expected as a day part and a time part separated by a space. The first
			// part fills dayView and the second fills timeView.
			String[] times = visits.get(position).getTime().split(" ");
			holder.dayView.setText(times[0]);
			holder.timeView.setText(times[1]);
			holder.nameView.setText(visits.get(position).getName());

			return convertView;
		}
	}

}
