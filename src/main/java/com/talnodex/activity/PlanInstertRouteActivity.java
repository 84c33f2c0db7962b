/*
 * Lists all routes with checkboxes so the user can pick routes whose customers are sent back to
 * the calling screen. initData starts an asynchronous route load. onResult2 posts the result to
 * the handler, which stores it and refreshes RouteCheckAdapter. Confirm gathers the customer codes
 * of every checked route without repeats and returns them under
 * PlanAddPlanActivity.RESULT_CUS_CODE_KEY. The adapter's click callback opens a CalendarDialog for
 * one route.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.adapter.RouteAddPlanAdapter.AddPlanListener;
import com.talnodex.adapter.RouteCheckAdapter;
import com.talnodex.adapter.RouteCheckAdapter.RouteViewHolder;
import com.talnodex.dao.Route;
import com.talnodex.handler.BaseHandler.HandlerListener;
import com.talnodex.handler.RouteHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.CalendarDialog;

import java.util.ArrayList;
import java.util.List;

@NickName("crxl")
public class PlanInstertRouteActivity extends BaseActivity implements
        OnClickListener, AddPlanListener, HandlerListener {
    private TextView topRightText;
    private TextView topLeftText;
    private TextView topActivityName;
    private ListView routeListView;

    /**
     * Tag for the single message kind, the loaded route list.
     */
    private final int loadRoutesWhat = 0;
    private RouteCheckAdapter routeAdapter;
    /**
     * Stays null until the first load arrives, and confirm does nothing while it is null.
     */
    private List<Route> routes;
    private RouteHandler routeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    private void initTopBar() {
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topActivityName = (TextView) findViewById(R.id.top_activity_name);
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        topRightText.setText("确定");
        topActivityName.setText("插入线路");
        topLeftText.setText("返回");
    }

    @Override
    public void initData() {
        routeManager = new RouteHandler(context);
        routeManager.setHandlerListener(this);
        routeManager.loadRoutesAsync();
    }

    @Override
    public void initView() {
        routeListView = (ListView) findViewById(R.id.list_route);
        // The adapter may be built with a null list here; the handler supplies the loaded one
        // later.
        routeAdapter = new RouteCheckAdapter(this, routes);
        routeListView.setAdapter(routeAdapter);
        initTopBar();
        routeListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                RouteViewHolder viewHolder = (RouteViewHolder) view.getTag();
                Route route = (Route) parent.getItemAtPosition(position);
                // Flips the row's checkbox and the route's state together, in the same order as
                // the edit screen.
                viewHolder.checkBox.setChecked(!route.isState());
                route.setState(!route.isState());
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.layout_plan_instert_route;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress indicator is dismissed for any incoming message before it is
            // dispatched.
            dissmissProgress();
            switch (msg.what) {
                case loadRoutesWhat:
                    // The loaded list replaces routes, which confirm and click both read later.
                    routes = (List<Route>) msg.obj;
                    routeAdapter.setRoutes(routes);
                    routeAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    @Override
    public <T> void onResult2(T result) {
        Message msg = new Message();
        msg.obj = result;
        msg.what = loadRoutesWhat;
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_left_text) {
            finish();
            UserTrackLogger.recordTitleClick("fh" );
        } else if (id == R.id.top_right_text && routes != null) {
            List<String> cusCodes = new ArrayList<String>();
            for (int i = 0; i < routes.size(); i++) {
                Route route = routes.get(i);
                // Only checked routes contribute codes.
                if (!route.isState()) {
                    continue;
                }
                // A route's customers are one comma-separated string; split codes are added only
                // when not yet present, keeping first-seen order, so "a,b" and "b,c" give [a, b,
                // c].
                String[] codes = route.getCustomeCode().split(",");
                for (int j = 0; j < codes.length; j++) {
                    if (!cusCodes.contains(codes[j])) {
                        cusCodes.add(codes[j]);
                    }
                }
            }
            Intent data = new Intent();
            // The cast holds because cusCodes was created as an ArrayList.
            data.putStringArrayListExtra(PlanAddPlanActivity.RESULT_CUS_CODE_KEY,(ArrayList<String>) cusCodes);
            // PlanAddPlanActivity.REQUEST_CODE_ROUTE is used as the result code here, so the
            // caller's result check must match it.
            setResult(PlanAddPlanActivity.REQUEST_CODE_ROUTE, data);
            finish();
            UserTrackLogger.recordTitleClick("qd" );
        }
    }

    @Override
    public void click(View v) {
        // The tapped view's tag is read as an Integer row position and used to index routes.
        int position = (Integer) v.getTag();
        Route route = routes.get(position);
        // Opens the dialog with the route's comma-separated customer codes and its name, without
        // waiting for a result.
        Intent intent = new Intent(this, CalendarDialog.class);
        intent.putExtra("intent_cusCode", route.getCustomeCode());
        intent.putExtra("intent_routeName", route.getName());
        startActivity(intent);
    }
}
