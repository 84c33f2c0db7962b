/*
 * Shows saved routes as checkable rows and deletes the checked ones. initData asks RouteHandler to
 * load routes asynchronously. onResult2 wraps the result in a what=0 Message, and the main-thread
 * Handler stores it as routes and refreshes the adapter. Until that load arrives, routes is null,
 * and the delete and select-all buttons do nothing. Deleting removes checked routes from the list
 * at once and passes their codes to the handler. A row's own button opens CalendarDialog for that
 * route's customer code and name.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.RouteAddPlanAdapter;
import com.talnodex.adapter.RouteCheckAdapter;
import com.talnodex.dao.Route;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.RouteHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.CalendarDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划管理-线路管理-修改线路
 * 
 */
@NickName("scxl")
public class PlanEditRouteActivity extends BaseActivity implements
		View.OnClickListener, RouteAddPlanAdapter.AddPlanListener, BaseHandler.HandlerListener {

	private ListView routeListView;
	private RouteCheckAdapter routeAdapter;
	private List<Route> routes;
	private TextView rightText;
	private TextView leftText;
	private TextView titleText;
	private TextView deleteButton;
	/**
	 * Number of routes whose state flag is set, shown in the delete button label.
	 */
	private int selectedCount;
	private CheckBox chooseCheckBox;
	private final int mode = 0;
	/**
	 * Codes of routes ticked by row taps, added and removed as rows toggle.
	 */
	private List<String> selectedCodes = new ArrayList<>();
	/**
	 * Buffer filled by one delete click, handed to the presenter, then emptied.
	 */
	private List<String> deletedCodes = new ArrayList<>();
	private RouteHandler presenter;


	/**
	 * Receives the loaded routes from onResult2 and applies them to the adapter on the thread that
	 * owns this Handler.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Dismisses the progress indicator first, for every message.
			dissmissProgress();
			switch (msg.what) {
			case 0:
				routes = (List<Route>) msg.obj;
				routeAdapter.setRoutes(routes);
				routeAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initData();
	}

	private void initTitleBar() {
		rightText = (TextView) this.findViewById(R.id.top_right_text);
		leftText = (TextView) this.findViewById(R.id.top_left_text);
		titleText = (TextView) this.findViewById(R.id.top_activity_name);
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		rightText.setVisibility(View.GONE);
		titleText.setText("线路");
		leftText.setText("返回");
	}

	@Override
	public void initData() {
		presenter = new RouteHandler(context);
		presenter.setHandlerListener(this);
		presenter.loadRoutesAsync();

	}

	@Override
	public void initView() {
		routeListView = (ListView) this.findViewById(R.id.list_route);
		// routes is normally still null here; the loaded list reaches the adapter later through
		// the Handler.
		routeAdapter = new RouteCheckAdapter(this, routes);
		routeListView.setAdapter(routeAdapter);
		deleteButton = (TextView) this.findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);
		chooseCheckBox = (CheckBox) this.findViewById(R.id.btn_choose);
		chooseCheckBox.setOnClickListener(this);

		initTitleBar();
		TextView addCusButton = (TextView) this.findViewById(R.id.btn_add_cus);
		TextView addRouteButton = (TextView) this
				.findViewById(R.id.btn_add_route);
		// The add buttons are hidden, so delete and select-all are re-anchored on either side of
		// the middle view with 15dp margins.
		addCusButton.setVisibility(View.GONE);
		addRouteButton.setVisibility(View.GONE);

		View view2 = this.findViewById(R.id.middllayout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				deleteButton.getLayoutParams());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, view2.getId());
		layoutParams.leftMargin = NetworkUtil2.dip2px(this, 15.0f);
		deleteButton.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				chooseCheckBox.getLayoutParams());
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams2.addRule(RelativeLayout.LEFT_OF, view2.getId());
		layoutParams2.rightMargin = NetworkUtil2.dip2px(this, 15.0f);
		chooseCheckBox.setLayoutParams(layoutParams2);

		routeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					@Instrumented
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						VdsAgent.onItemClick(this, parent, view, position, id);
						// Expects each row view's tag to be a RouteCheckAdapter.RouteViewHolder.
						RouteCheckAdapter.RouteViewHolder holder = (RouteCheckAdapter.RouteViewHolder) view
								.getTag();
						Route route = (Route) parent
								.getItemAtPosition(position);
						// The route's state flag doubles as its checked flag, so flipping it keeps
						// the model and the checkbox in step.
						holder.checkBox.setChecked(!route.isState());
						route.setState(!route.isState());
						if (route.isState()) {
							selectedCount++;
							selectedCodes.add(route.getCode());
						} else {
							selectedCount--;
							selectedCodes.remove(route.getCode());
						}
						deleteButton.setText("删除(" + selectedCount + ")");

						// Select-all is ticked only when every loaded route is selected.
						if (selectedCount != routes.size()) {
							chooseCheckBox.setChecked(false);
						} else {
							chooseCheckBox.setChecked(true);
						}

					}
				});
	}

	@Override
	public int getLayout() {
		return R.layout.layout_plan_edit_route;
	}

	@Override
	public <T> void onResult2(T result) {
		Message msg = new Message();
		msg.obj = result;
		msg.what = 0;
		handler.sendMessage(msg);

	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("fh");
			break;
		case R.id.btn_delete:
			if (routes != null) {
				// Iterates from the end so that removing index i does not shift rows not yet
				// visited.
				for (int i = routes.size() - 1; i >= 0; i--) {
					if (routes.get(i).isState()) {
						deletedCodes.add(routes.get(i).getCode());
						routes.remove(i);
					}
				}
				routeAdapter.setRoutes(routes);
				routeAdapter.notifyDataSetChanged();
				// Deletion is passed to the presenter right away; there is no confirm step on this
				// screen.
				presenter.deleteRoutes(deletedCodes);
				deletedCodes.clear();
				selectedCount = 0;
				deleteButton.setText("删除");
				UserTrackLogger.recordTitleClick("sc");
			}
			break;
		case R.id.btn_choose:
			if (routes != null) {
				for (int i = 0; i < routes.size(); i++) {
					// The click has already toggled the box, so every route takes the box's new
					// state.
					routes.get(i).setState(chooseCheckBox.isChecked());
				}
				routeAdapter.setRoutes(routes);
				routeAdapter.notifyDataSetChanged();
				if (chooseCheckBox.isChecked()) {
					selectedCount = routes.size();
				} else {
					selectedCount = 0;
				}
				deleteButton.setText("删除(" + selectedCount + ")");
				UserTrackLogger.recordTitleClick("all");
			}
			break;
		}
	}

	@Override
	public void click(View v) {
		// Expects the clicked view's tag to hold the row position as an Integer; routes must be
		// loaded, or the next line throws.
		int position = (Integer) v.getTag();
		Route route = routes.get(position);
		String cusCode = route.getCustomeCode();
		String name = route.getName();
		Intent intent = new Intent(PlanEditRouteActivity.this,
				CalendarDialog.class);
		intent.putExtra("intent_cusCode", cusCode);
		intent.putExtra("intent_routeName", name);
		startActivity(intent);

	}

}
