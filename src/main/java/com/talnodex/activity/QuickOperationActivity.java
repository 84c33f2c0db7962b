/*
 * Shows the quick-operation shortcuts as a grid and closes after any choice. onResume reloads the
 * items from the shared QuickOperationDao each time: it attaches the adapter on the first resume
 * and refreshes it on later ones, so changes made in the settings screen show on return. Clicking
 * a cell records its tracking name, opens a plugin or a built-in action, then finishes. The close
 * button and any touch no child view handles also finish, recording "gb".
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.QuickOperationDao;
import com.talnodex.dao.QuickOperationLoadPZ;
import com.talnodex.dao.QuickOperationModel;
import com.talnodex.exreport.widget.GridView;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginManager;
import com.talnodex.sales.R;
import com.talnodex.util.ImageOptionsUtil;

import java.util.List;

/**
 * 快捷操作列表
 * 
 */
@NickName(value = "kjxlb")
public class QuickOperationActivity extends UserTrackActivity {

	private ImageView closeButton;
	private GridView operationTable;
	private List<QuickOperationModel> items;
	private LayoutInflater inflater;
	private QuickOperationDao dao = QuickOperationDao.getInstance();
	/**
	 * getCount reads items, which only onResume assigns. The adapter is attached after that
	 * assignment, so items is set before the grid asks for a count.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, which holds up only while the adapter does not report stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused; only when none is given is a new one inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.operation_table_item, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.operation_table_item_name);
			ImageView image = (ImageView) convertView.findViewById(R.id.operation_table_item_image);
			if (position < items.size()) {
				final QuickOperationModel model = items.get(position);
				name.setText(model.getName());
				String loadUrl = "";
				if (model.isPlugin()) {
					loadUrl = model.getPluginIconUrl();
				} else if (model.getIcon() != 0) {
					loadUrl = "drawable://" + model.getIcon();
				} else {
					loadUrl = "drawable://" + R.drawable.plugin_default_image_circle;
				}
				SOSApplication.getGlobalImageLoader().displayImage(loadUrl, image, ImageOptionsUtil.createDisplayOptions(R.drawable.plugin_default_image_circle));
				// The listener is set again on every bind, so a recycled cell acts on the model it
				// now shows, captured as final.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
					    VdsAgent.onClick(this, v);
						// A tracking record is written only when the model has a non-empty
						// tracking name.
						if (!TextUtils.isEmpty(model.getUserTrackName())) {
							UserTrackLogger.recordTitleClick(model.getUserTrackName());
						}
						if (model.isPlugin()) {
							PluginManager.openPluginWithMode(QuickOperationActivity.this, Integer.valueOf(model.getModulesId()), true);
						} else {
							QuickOperationLoadPZ.onClickPZ(QuickOperationActivity.this, model);
						}
						// The grid closes after either branch.
						finish();
					}
				});
			}
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_operation);
		closeButton = (ImageView) findViewById(R.id.quick_operation_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("gb");
				finish();
			}
		});
		inflater = LayoutInflater.from(this);
		operationTable = (GridView) findViewById(R.id.operationTable);
	}

	public void openSettings(View view) {
		// Settings changes appear because onResume reloads the items when this screen comes back.
		UserTrackLogger.recordTitleClick("sz");
		startActivity(new Intent(this, QuickOperationSettingsActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		items = dao.getItems(true);
		// The first resume attaches the adapter; later resumes only notify it of the reloaded
		// items.
		if(operationTable.getAdapter() == null) {
			operationTable.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		UserTrackLogger.recordTitleClick("gb");
		finish();
		return true;
	}

}
