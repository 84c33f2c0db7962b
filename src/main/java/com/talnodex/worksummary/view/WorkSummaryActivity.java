/*
 * Lists the operation records a page at a time, newest first, with a 加载更多 footer and a line that
 * counts failed records and opens their own screen. Each resume empties the list and asks a new
 * MyOperatorRecordHandler for records. Pages arrive through onHandlerListener and are appended. A
 * tapped row shows its detail in a dialog that DynamicDetailView builds.
 */
package com.talnodex.worksummary.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.dao.MyOperatorRecord;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.MyOperatorRecordHandler;
import com.talnodex.util.DynamicDetailView;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作总结 (module 201): everything I did in the app, newest first, ten at a time. A tap shows
 * the record's detail; the failed ones can be opened as their own list to edit or resend.
 */
public class WorkSummaryActivity extends Activity implements BaseHandler.IHandlerListener,
		View.OnClickListener {

	private final List<MyOperatorRecord> records = new ArrayList<MyOperatorRecord>();
	private MyOperatorRecordHandler recordHandler;
	private MyOperatorRecordAdapter adapter;
	private DynamicDetailView detailView;
	private Button moreButton;
	private TextView failedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_summary);
		((TextView) findViewById(R.id.top_activity_name)).setText("工作总结");
		findViewById(R.id.top_left_text).setOnClickListener(this);
		failedView = (TextView) findViewById(R.id.work_summary_failed);
		failedView.setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.work_summary_list);
		moreButton = new Button(this);
		moreButton.setText("加载更多");
		moreButton.setOnClickListener(this);
		listView.addFooterView(moreButton);
		detailView = new DynamicDetailView(getApplicationContext(), this);
		adapter = new MyOperatorRecordAdapter(this, detailView);
		adapter.setsMyOperatorRecordList(records);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer button sits after the last record, so its position equals
				// records.size(). That position and any beyond it hold no record and are skipped.
				if (position < records.size()) {
					showDetail(records.get(position));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded from the first page: records may have been resent or edited meanwhile.
		records.clear();
		// A new handler on each resume. It gets this screen as its listener before its first
		// request, so its page answers reach onHandlerListener.
		recordHandler = new MyOperatorRecordHandler(getApplicationContext());
		recordHandler.setmHandlerListener(this);
		recordHandler.getOperRecordsByPage();
		// Counted again on every resume, so the line is current when the failed-records screen
		// returns. With no failed records the line is hidden.
		int failed = recordHandler.queryOperRecords(MyOperatorRecordHandler.STATUS_FAILD).size();
		failedView.setText("操作失败 " + failed + " 条，点击查看");
		failedView.setVisibility(failed > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public <T> void onHandlerListener(T t) {
		Message msg = (Message) t;
		// Only messages with what == 1 carry a page; any other message is ignored.
		if (msg.what == 1) {
			@SuppressWarnings("unchecked")
			List<MyOperatorRecord> page = (List<MyOperatorRecord>) msg.obj;
			records.addAll(page);
			adapter.notifyDataSetChanged();
			// A page shorter than ten is taken as the last one. With 23 records the pages hold 10,
			// 10 and 3, and the third hides the button. With exactly 20, the button hides only
			// after an empty third page.
			moreButton.setVisibility(page.size() < 10 ? View.GONE : View.VISIBLE);
		}
	}

	private void showDetail(MyOperatorRecord record) {
		View content = detailView.getDetialView(record);
		// DynamicDetailView may give no view for a record; then no dialog opens.
		if (content == null) {
			return;
		}
		Dialog dialog = new Dialog(this, R.style.DialogNoTitle);
		dialog.setContentView(content);
		dialog.setCanceledOnTouchOutside(true);
		// 80% of the display in each direction, as WorkFailSummaryActivity's dialog.
		dialog.getWindow().setLayout((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.8),
				(int) (getWindowManager().getDefaultDisplay().getHeight() * 0.8));
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == moreButton) {
			// Asks the same handler for the next page; its answer is appended by
			// onHandlerListener.
			recordHandler.getOperRecordsByPage();
		} else if (v.getId() == R.id.work_summary_failed) {
			startActivity(new Intent(this, WorkFailSummaryActivity.class));
		} else if (v.getId() == R.id.top_left_text) {
			finish();
		}
	}
}
