/*
 * Shows a paged list of MyOperatorRecord entries from OperatorRecordDao under the title "操作失败列表",
 * with date headers grouping entries of the same day. loadRecords replaces the list field with the
 * first N matching records, and RecordAdapter reads that field directly. Pull-to-refresh reloads
 * the first 7 records after a 100ms delay; load-more raises N by 7 and queries again. Tapping a
 * row opens a detail dialog built by DynamicDetailView; its edit and delete callbacks either open
 * DynamicEditActivity or delete the record and refresh. A successful edit result also triggers a
 * refresh.
 */
package com.talnodex.worksummary.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.DynamicEditActivity;
import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DynamicDetailView;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkFailSummaryActivity extends BaseActivity implements
		View.OnClickListener, DynamicDetailView.EventEditListener,
		LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener {
	private ImageView backButton;
	private SimpleDateFormat simpleDateFormat;
	/**
	 * 数据源
	 */
	private List<MyOperatorRecord> list;
	private OperatorRecordDao dao;
	private RecordAdapter adapter;

	private PtrClassicDefaultFrameLayout refreshLayout;
	private DynamicDetailView operatorRecordHelper;
	private ClassicLoadMoreListView listView;
	private Handler handler;

	private Dialog dialog;

	/**
	 * The number of records currently requested; it grows by initialPageSize with each load-more
	 * and returns to initialPageSize on refresh.
	 */
	private int pageSize = 7;
	private final int initialPageSize = 7;

	// 实际记录数
	private int recordCount;

	// 当前正加载的记录数
	private int curPageCount;

	@Override
	public void initData() {

	}

	@Override
	public void initView() {

		this.simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm:ss");

		this.list = new ArrayList<MyOperatorRecord>();

		// 初始加载
		this.loadRecords(initialPageSize);

		this.refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.xListView_ptr);
		this.listView = (ClassicLoadMoreListView) findViewById(R.id.xListView);

		this.adapter = new RecordAdapter();
		this.listView.setAdapter(this.adapter);

		// 注册事件
		this.refreshLayout.setOnRefreshListener(this);
		this.listView.setOnMoreRefreshListener(this);

		// 初始化OperatorRecordHelper
		operatorRecordHelper = new DynamicDetailView(
				getApplicationContext(), this, true, this);

		// 设置整个ListView的刷新时间
		Date date = new Date();
		String refreshTime = simpleDateFormat.format(date);
		this.refreshLayout.setRefreshTime(refreshTime);

		// 事件处理
		handler = new Handler();

		backButton = (ImageView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);
		
		TextView textTitle = (TextView) findViewById(R.id.top_activity_name);
		textTitle.setText("操作失败列表");
		// 列表项事件
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				if (list == null || list.size() == 0)
					return;
				// Ignores positions outside the list.
				if (position >= list.size() || position < 0)
					return;

				MyOperatorRecord record = list.get(position);
				// The dialog opens only when the helper returns a view; showDialog does nothing
				// for null.
				View contentView = operatorRecordHelper
						.getDetialView(record);
				showDialog(contentView);
			}
		});

		// 隐藏等待
		hideNoticeTip();
	}

	private void openEditPage(MyOperatorRecord record) {

		Intent intent = new Intent();

		intent.setClass(WorkFailSummaryActivity.this,
				DynamicEditActivity.class);

		intent.putExtra("titleName", record.getContent());

		// Passes the record's content as the title, its request data under "xml", its function
		// type as moduleId, and its id.
		intent.putExtra("xml", record.getRequestData());

		intent.putExtra("moduleId", record.getFunctionType());

		intent.putExtra("id", record.getId());

		// This request code is the one onActivityResult checks before it refreshes.
		startActivityForResult(intent, 1048608);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A missing result Intent, or a "success" extra that is absent or false, leaves the list
		// as it is.
		if (requestCode == 1048608 && data != null) {
			boolean success = data.getBooleanExtra("success", false);

			if (success) {
				// 操作成功
				this.onRefresh(null);
			}
		}
	}

	// 通知主界面隐藏左侧提示
	private void hideNoticeTip() {
		Intent intent = new Intent("com.ixnofen.NOTICE_MAIN_LEFT_TIPS");
		intent.putExtra("tips", false);
		context.sendBroadcast(intent);
	}

	private void showDialog(View contentView) {
		// 同一个时刻只能显示一个Dialog
		if (contentView == null || (dialog != null && dialog.isShowing())) {
			return;
		}

		this.dialog = new Dialog(this, R.style.DialogNoTitle);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);

		Window window = dialog.getWindow();
		Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
		// The dialog is sized to 80% of the screen in each dimension; for example, a 1000x2000
		// screen gives an 800x1600 dialog.
		p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
		p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
		window.setAttributes(p);

		VdsAgent.showDialog(dialog);

	}

	@Override
	public int getLayout() {
		return R.layout.activity_worksummary;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.top_left_imgBtn:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 加载数据
	 */
	private void loadRecords(int pageSize) {
		if (dao == null) {
			dao = new OperatorRecordDao(this);
		}

		// 计算总的记录数
		List<MyOperatorRecord> recordList = dao
				.queryAll("1");
		recordCount = recordList.size();
		this.pageSize = pageSize;
		// 更新每页条数
		if (pageSize > 0) {
			// Replaces the list object entirely, so callers must either notify the current adapter
			// or set a new one.
			this.list = dao.queryTop(pageSize,
					"1");
		} else {
			this.list = dao.queryTop(0, "1");
		}

		// Once N reaches or exceeds recordCount, curPageCount equals recordCount, which
		// onRecordsLoaded treats as fully loaded.
		curPageCount = this.list.size();
	}

	// 加载更新后的数据
	private void onRecordsLoaded() {
		// 刷新完成
		this.refreshLayout.refreshComplete();
		// For example, with 10 records the first load returns 7, so 7 < 10 keeps load-more
		// enabled; the next load asks for 14, gets 10, and calls noMoreData.
		if (curPageCount < recordCount) {
			this.listView.loadMoreComplete();
		} else {
			// 已全部加载
			this.listView.noMoreData();
		}

		// 设置刷新时间
		Date date = new Date();
		String refreshTime = simpleDateFormat.format(date);
		this.refreshLayout.setRefreshTime(refreshTime);

		this.hideNoticeTip();
	}

	@Override
	public void editEvent(MyOperatorRecord record) {
		// 编辑
		this.openEditPage(record);

		// The dialog is closed after the edit screen is started.
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	@Override
	public void deleteEvent(final MyOperatorRecord record) {
		// When operatorHandler is null, nothing is deleted and the dialog stays open.
		if (operatorHandler != null) {
			operatorHandler.delete(record.getId());

			// 刷新
			this.onRefresh(null);

			// 关闭
			if (this.dialog != null) {
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// 延迟刷新
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadRecords(initialPageSize);
				adapter = new RecordAdapter();
				listView.setAdapter(adapter);
				onRecordsLoaded();
			}
		}, 100);
	}

	@Override
	public void onLoadMore() {
		// Asks for 7 more records than the last request and queries again from the top, instead of
		// appending a page.
		this.loadRecords(this.pageSize + initialPageSize);
		this.adapter.notifyDataSetChanged();
		this.onRecordsLoaded();
	}

	@Override
	public void onRefreshStart() {

	}

	@Override
	public void onLoadStart() {

	}

	/**
	 * 使用ListView显示日志，用item中用LinearLayout实现日志分组显示
	 */
	private class RecordAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RecordAdapter() {

			mInflater = LayoutInflater.from(WorkFailSummaryActivity.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_worksummary_item, null);
				holder.tabLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_tab);
				holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyOperatorRecord record = (MyOperatorRecord) list.get(position);
			String curTime = record.getTimeFormat("MM-dd");
			String preTime = null;
			MyOperatorRecord preRecord = null;
			// The first row has no previous record, so it always shows its date header.
			if (position > 0) {
				preRecord = list.get(position - 1);
				preTime = preRecord.getTimeFormat("MM-dd");
			}

			// Rows are grouped by "MM-dd": the header is hidden when the previous record formats
			// to the same string.
			if (preRecord != null && curTime.equals(preTime)) {
				// 与上一条同一天则隐藏日期分组
				holder.tabLayout.setVisibility(View.GONE);
			} else {
				holder.tabLayout.setVisibility(View.VISIBLE);
			}

			holder.dateView.setText(curTime);
			holder.timeView
					.setText(record.getTimeFormat("HH:mm:ss"));

			View contentView = operatorRecordHelper
					.getDetialView(record);

			// When the helper gives a detail view, the row shows the helper's name for the record
			// with "查看详情" appended; otherwise it shows the raw content.
			if (contentView != null) {

				String content = operatorRecordHelper.getDetailName(record);
				holder.contentView.setText(content + ", 查看详情");
			} else {
				holder.contentView.setText(record.getContent());
			}

			// 状态
			String status = record.getStatus();
			// The status strings "0", "1" and "-1" each select an icon and a text colour.
			if (("0").equals(status)) {
				setStatusIcon(holder.contentView, R.drawable.work_summary_status_normal);
				holder.contentView.setTextColor(context.getResources().getColor(R.color.work_sum_success));
			} else if (("1").equals(status)) {
				setStatusIcon(holder.contentView, R.drawable.work_summary_failure);
				holder.contentView.setTextColor(context.getResources().getColor(R.color.work_sum_faild));
			} else if (("-1").equals(status)) {
				setStatusIcon(holder.contentView, R.drawable.work_summary_offline);
				holder.contentView.setTextColor(context.getResources().getColor(R.color.work_sum_offline));
			}

			return convertView;
		}

		private void setStatusIcon(TextView textView, int iconRId) {
			Drawable drawable = context.getResources().getDrawable(iconRId);
			// setCompoundDrawables draws the drawable with its own bounds, so the bounds are set
			// here to its minimum size; without this the icon would have empty bounds.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			textView.setCompoundDrawables(drawable, null, null, null);
		}

		/**
		 * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			public LinearLayout tabLayout;
			public TextView dateView;
			public TextView timeView;
			public TextView contentView;
		}
	}
}
