/*
 * Lists saved routes and is the hub for route screens, showing an empty-state image when there are
 * none. Routes reload on every onResume through RouteHandler, and onResult2 posts the result to
 * the handler, which updates the adapter and the empty view. Tapping a row opens
 * PlanRouteDetailsActivity with its route code. The add and edit buttons open PlanAddRouteActivity
 * and PlanEditRouteActivity. The adapter's click callback opens CalendarDialog for that route.
 * onResume relies on initData, called from onCreate, having already created and wired
 * routeManager.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.adapter.RouteAddPlanAdapter;
import com.talnodex.adapter.RouteAddPlanAdapter.AddPlanListener;
import com.talnodex.dao.Route;
import com.talnodex.handler.BaseHandler.HandlerListener;
import com.talnodex.handler.RouteHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.CalendarDialog;

import java.util.List;

@NickName("xlbf")
public class PlanRouteActivity extends BaseActivity implements OnClickListener, AddPlanListener, HandlerListener {
    private TextView topRightText;
    private TextView topLeftText;
    private TextView topActivityName;
    private ListView routeListView;
    private ImageView emptyView;
    /**
     * Tag for the single message kind, the loaded route list.
     */
    private final int loadRoutesWhat = 0;
    private RouteAddPlanAdapter routeAdapter;
    /**
     * Replaced by each load; click reads positions from it, so it must match what the adapter
     * shows.
     */
    private List<Route> routes;
    private RouteHandler routeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void onResume() {
        // Reloading on each resume lets routes added or edited in the screens opened from here
        // show up on return.
        routeManager.loadRoutesAsync();
        super.onResume();
    }

    private void initTopBar() {
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topActivityName = (TextView) findViewById(R.id.top_activity_name);
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        // The right title button is hidden, so only the left one takes clicks.
        topRightText.setVisibility(View.GONE);
        topActivityName.setText("线路");
        topLeftText.setText("返回");
        // Looked up here, so the handler null-checks it in case a result arrives before this runs.
        emptyView = (ImageView) findViewById(R.id.nodata);
    }

    @Override
    public void initData() {
        routeManager = new RouteHandler(context);
        routeManager.setHandlerListener(this);
    }

    @Override
    public void initView() {
        routeListView = (ListView) findViewById(R.id.list_route);
        // Passing this as the listener routes the adapter's per-row button taps to click.
        routeAdapter = new RouteAddPlanAdapter(this, routes, this);
        routeListView.setAdapter(routeAdapter);
        ((TextView) findViewById(R.id.btn_addcustomer)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_edit)).setOnClickListener(this);
        initTopBar();
        routeListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Route route = (Route) parent.getItemAtPosition(position);
                // Rows without a route open nothing.
                if (route != null) {
                    Intent intent = new Intent();
                    intent.setClass(PlanRouteActivity.this,
                            PlanRouteDetailsActivity.class);
                    intent.putExtra("routeCode", route.getCode());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.layout_plan_route;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress indicator is dismissed for any incoming message.
            dissmissProgress();
            switch (msg.what) {
                case loadRoutesWhat:
                    routes = (List<Route>) msg.obj;
                    // Null and empty lists both show the image; otherwise it becomes INVISIBLE,
                    // which keeps its layout space.
                    if (routes == null || routes.size() == 0) {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (emptyView != null) {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    }
                    // The adapter gets the newly loaded list each time.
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
            UserTrackLogger.recordTitleClick("fh");
        } else if (id == R.id.btn_addcustomer) {
            startActivity(new Intent(this, PlanAddRouteActivity.class));
            UserTrackLogger.recordTitleClick("xzxl" );
        } else if (id == R.id.btn_edit) {
            Intent intent = new Intent();
            intent.setClass(this, PlanEditRouteActivity.class);
            startActivity(intent);
            UserTrackLogger.recordTitleClick("plsc" );
        }
    }

    @Override
    public void click(View v) {
        // The tapped view's tag is read as an Integer position into routes.
        int position = (Integer) v.getTag();
        Route route = routes.get(position);
        Intent intent = new Intent(this, CalendarDialog.class);
        intent.putExtra("intent_cusCode", route.getCustomeCode());
        intent.putExtra("intent_routeName", route.getName());
        // Started for a result with request code 1681; onActivityResult here only forwards to the
        // base class.
        startActivityForResult(intent, 1681);
        UserTrackLogger.recordTitleClick("jrjh" );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, result 0 is set and the screen finished, and the key is still passed to the
        // base class afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
