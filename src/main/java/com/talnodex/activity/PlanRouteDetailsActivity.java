/*
 * Shows one sales route and its customer events. The route code arrives as an intent extra,
 * RouteHandler fetches the route, and the result comes back through onResult2. onResult2 posts it
 * to a Handler that fills the list and both titles. The Handler uses adapter, titleText and
 * activityNameText from initView, so those views must exist before the first result arrives. The
 * add-plan and modify buttons need the loaded route, and returning from the edit screen with data
 * re-fetches the same route code.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.Route;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.RouteHandler;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.CalendarDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线详情
 */

public class PlanRouteDetailsActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerListener {

    private TextView activityNameText;
    private TextView leftText;
    private TextView rightText;

    private TextView titleText;
    private ListView routeListView;
    private TextView addPlanButton;
    private TextView modifyPlanButton;

    private CalendarEventAdapter adapter;
    private Route route;
    private String routeCode;

    /**
     * Customer codes of the rows currently toggled on; onItemClick adds a code when a row is
     * switched on and removes it when the row is switched off.
     */
    List<String> checkedCodes = new ArrayList<String>();

    private RouteHandler presenter;
    /**
     * Message code shared by onResult2 when posting and the handler's switch; it is a final
     * constant, so it can serve as a case label.
     */
    private final int initialValue = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initTopBar() {
        rightText = (TextView) findViewById(R.id.top_right_text);
        // INVISIBLE hides the edit action but keeps its space in the top bar, unlike GONE, and a
        // hidden view receives no clicks.
        rightText.setVisibility(View.INVISIBLE);
        leftText = (TextView) findViewById(R.id.top_left_text);
        activityNameText = (TextView) findViewById(R.id.top_activity_name);
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        rightText.setText("编辑");
        activityNameText.setText("线路");
        leftText.setText("返回");
    }

    @Override
    public void initData() {

        // Kept in a field so that onActivityResult can request the same route again.
        routeCode = getIntent().getStringExtra("routeCode");
        presenter = new RouteHandler(context);
        presenter.setHandlerListener(this);
        // The route reaches onResult2 through the listener set above; until then route stays null.
        presenter.requestRoute(routeCode);
    }

    @Override
    public void initView() {
        routeListView = (ListView) findViewById(R.id.list_route);
        addPlanButton = (TextView) findViewById(R.id.btn_addPlan);
        modifyPlanButton = (TextView) findViewById(R.id.btn_modifyPlan);
        addPlanButton.setOnClickListener(this);
        modifyPlanButton.setOnClickListener(this);

        adapter = new CalendarEventAdapter(this, null);
        // The checkboxes are hidden, yet the row click listener still sets them, so view state and
        // model state stay in step.
        adapter.setShowCheckbox(false);
        routeListView.setAdapter(adapter);
        routeListView.setDivider(null);
        titleText = (TextView) findViewById(R.id.tv_title);
        initTopBar();
        routeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
                // The holder is read from the row's tag, so the adapter must have stored a
                // CalendarEventViewHolder there.
                CalendarEventAdapter.CalendarEventViewHolder item = (CalendarEventAdapter.CalendarEventViewHolder) arg1.getTag();
                CalendarEvent calendarEvent = (CalendarEvent) arg0.getItemAtPosition(arg2);
                // Toggles the row. For example, an event with state false becomes checked and its
                // customer code is appended; a second tap clears it and List.remove drops one
                // matching code.
                item.checkBox.setChecked(!calendarEvent.isState());
                calendarEvent.setState(!calendarEvent.isState());
                if (calendarEvent.isState()) {
                    checkedCodes.add(calendarEvent.getCustomer().getCode());
                } else {
                    checkedCodes.remove(calendarEvent.getCustomer().getCode());
                }
            }

        });

    }

    @Override
    public int getLayout() {
        return R.layout.layout_plan_route_detail;
    }

    @Override
    public <T> void onResult2(T obj) {
        // The handler casts obj to Route, so callers must pass a Route.
        Message msg = new Message();
        msg.obj = obj;
        msg.what = initialValue;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress indicator is dismissed for every message, before the switch looks at
            // the code.
            dissmissProgress();
            switch (msg.what) {
                case initialValue:
                    route = (Route) msg.obj;
                    adapter.setEvents(route.getEventList());
                    adapter.notifyDataSetChanged();
                    activityNameText.setText(route.getName());
                    // For example, a route with 5 events shows "5家客户"; getEventList feeds both the
                    // adapter and this count, so it must not be null.
                    titleText.setText(route.getEventList().size() + "家客户");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent;
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();

                com.talnodex.logutil.usertrack.UserTrackLogger.warnDeprecatedClick(v, "return");
                break;
            case R.id.top_right_text:
                intent = new Intent(PlanRouteDetailsActivity.this, PlanEditRouteDetailsActivity.class);
                intent.putExtra("routeCode", route.getCode());
                // Uses the same request code 1000 as the modify button, so onActivityResult
                // reloads after either screen returns.
                startActivityForResult(intent, 1000);
                break;
            case R.id.btn_edit:
                break;
            case R.id.btn_addPlan:
                showCalendarDialog();
                UserTrackLogger.warnDeprecatedClick(v, "add plan");
                break;
            case R.id.btn_modifyPlan:
                // route is null until the first result arrives, so a tap before loading does
                // nothing.
                if (route == null)
                    break;
                intent = new Intent(PlanRouteDetailsActivity.this, PlanEditRouteDetailsActivity.class);
                intent.putExtra("routeCode", route.getCode());
                startActivityForResult(intent, 1000);
                UserTrackLogger.warnDeprecatedClick(v, "modify");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The reload depends only on the request code and a non-null data intent; resultCode is
        // ignored, and returning without data leaves the list as is.
        if (requestCode == 1000 && intent != null) {//请求重新加载路线详情数据
            presenter.requestRoute(routeCode);
        }
    }

    /**
     * 显示选择计划时间
     */
    public void showCalendarDialog() {
        // Same guard as the modify button: the extras below read the loaded route.
        if (route == null)
            return;
        Intent intent = new Intent(this,
                CalendarDialog.class);
        // The dialog receives the route's customer code and route name as extras.
        intent.putExtra("intent_cusCode", route.getCustomeCode());
        intent.putExtra("intent_routeName", route.getName());
        startActivityForResult(intent, 1681);
    }
}
