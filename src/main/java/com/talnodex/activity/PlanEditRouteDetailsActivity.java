/*
 * Lets the user rename a route and edit its list of customer events, then save it. initData reads
 * the intent extras and picks the mode. A "cusCode" list starts a customer load through
 * VisitPlanHandler, and a "routeCode" starts a route load through RouteHandler. Both loaders
 * report back through onResult2, which posts to the handler, and the handler fills the shared
 * events list and refreshes the adapter. Row taps toggle each event's checked state, delete drops
 * checked events, and the add button merges customers picked in PlanAddCustomerActivity. Confirm
 * needs a non-empty name, then saves either a new route or the existing route code.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.adapter.CalendarEventAdapter.CalendarEventViewHolder;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.Route;
import com.talnodex.handler.BaseHandler.HandlerListener;
import com.talnodex.handler.RouteHandler;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PlanEditRouteDetailsActivity extends BaseActivity implements
        OnClickListener, HandlerListener {
    /**
     * Holds modeNone (0, the default), modeCustomers or modeRoute; it decides both how loaded data
     * is read in the handler and how the route is saved in onClick.
     */
    private int mode;
    private final int modeNone = 0;
    private final int modeCustomers = 1;
    private final int modeRoute = 2;
    private TextView topRightText;
    private TextView topLeftText;
    private TextView topActivityName;
    private ListView routeListView;

    private VisitPlanHandler customerEventLoader;
    private EditText routeNameEdit;

    /**
     * Shared by the handler, the adapter, delete and onActivityResult; the route load and
     * onActivityResult replace the reference rather than fill it, which is why every update passes
     * it to the adapter again.
     */
    private List<CalendarEvent> events = new ArrayList<CalendarEvent>();

    private CalendarEventAdapter eventAdapter;

    /**
     * Counts checked rows, raised or lowered on each row tap.
     */
    private int checkedCount;

    private RouteHandler routeManager;

    private String routeCode;

    private RelativeLayout rootLayout;

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the activity, the main thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The only message kind, posted by onResult2 for both loaders; the current mode
                // decides how msg.obj is cast.
                case 0:
                    if (msg.obj != null) {
                        if (mode == modeCustomers) {
                            List<CustomerModle> customerList = (List<CustomerModle>) msg.obj;
                            // Each customer becomes an unchecked event appended to events, so
                            // events already in the list stay.
                            for (int i = 0; i < customerList.size(); i++) {
                                CalendarEvent event = new CalendarEvent();
                                event.setCustomer(customerList.get(i));
                                event.setState(false);
                                events.add(event);
                            }
                        } else if (mode == modeRoute) {
                            Route route = (Route) msg.obj;
                            String routeName = route == null ? "" : route.getName();
                            routeNameEdit.setText(routeName);
                            // Puts the cursor after the loaded name so typing continues at its
                            // end.
                            routeNameEdit.setSelection(routeNameEdit.getText()
                                    .length());
                            // In route mode the route's own event list replaces events outright.
                            events = route.getEventList();
                        }
                        // The adapter is handed the current reference because the route branch may
                        // have swapped the list.
                        eventAdapter.setEvents(events);
                        eventAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * Sets up the title bar; both side labels route their clicks to onClick, where the left one
     * cancels and the right one confirms.
     */
    private void initTopBar() {
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topActivityName = (TextView) findViewById(R.id.top_activity_name);
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        topRightText.setText("完成");
        topActivityName.setText("编辑线路");
        topLeftText.setText("取消");
    }

    @Override
    public void initData() {
        // getStringArrayListExtra yields null when the extra is absent, which the size check below
        // allows for.
        List<String> cusCodes = getIntent().getStringArrayListExtra("cusCode");
        routeCode = getIntent().getStringExtra("routeCode");
        routeManager = new RouteHandler(context);
        customerEventLoader = new VisitPlanHandler(context, true);
        // Customer mode only applies to a non-empty code list; an empty list leaves mode
        // unchanged.
        if (cusCodes != null && cusCodes.size() != 0) {
            mode = modeCustomers;
            customerEventLoader.setHandlerListener(this);
            customerEventLoader.loadCustomers(cusCodes);
        }
        // Checked after the customer codes, so when both extras are present mode ends as
        // modeRoute.
        if (routeCode != null && !"".equals(routeCode)) {
            mode = modeRoute;
            routeManager.setHandlerListener(this);
            routeManager.requestRoute(routeCode);
        }
    }

    @Override
    public void initView() {
        routeListView = (ListView) findViewById(R.id.list_plan);
        // The adapter starts on the initial empty list and is refilled when a load result arrives.
        eventAdapter = new CalendarEventAdapter(this, events);
        routeListView.setAdapter(eventAdapter);
        routeNameEdit = (EditText) findViewById(R.id.et_name);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method to hide the keyboard tied to the name field's window.
        imm.hideSoftInputFromWindow(routeNameEdit.getWindowToken(), 0);
        ((TextView) findViewById(R.id.btn_delete)).setOnClickListener(this);
        ((TextView) findViewById(R.id.btn_addcustomer)).setOnClickListener(this);
        initTopBar();
        routeListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is read as the adapter's view holder so its checkbox can be
                // flipped in place without redrawing the list.
                CalendarEventViewHolder viewHolder = (CalendarEventViewHolder) view
                        .getTag();
                CalendarEvent event = (CalendarEvent) parent
                        .getItemAtPosition(position);
                // The checkbox is set to the negated state first, then the model is toggled, so
                // view and model end up agreeing.
                viewHolder.checkBox.setChecked(!event.isState());
                event.setState(!event.isState());
                if (event.isState()) {
                    checkedCount++;
                } else {
                    checkedCount--;
                }
            }
        });
        // Touching the list or the root layout hides the keyboard; returning false lets the touch
        // carry on to scrolling and row clicks.
        routeListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftInput();
                return false;
            }
        });
        rootLayout = (RelativeLayout) findViewById(R.id.rl_plan_edit_routedetail);
        rootLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftInput();
                return false;
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.layout_plan_edit_routedetail;
    }

    @Override
    public <T> void onResult2(T result) {
        // Wraps any loader result as message 0 so the list update happens inside handleMessage
        // rather than in the callback.
        Message msg = new Message();
        msg.obj = result;
        msg.what = 0;
        handler.sendMessage(msg);
    }

    private void delete() {
        if (events != null) {
            // Walks from the end so a removal never shifts an element not yet visited; with [A
            // checked, B checked], index 1 drops B, then index 0 drops A.
            int index = events.size() - 1;
            while (index >= 0) {
                CalendarEvent event = events.get(index);
                if (event.isState()) {
                    events.remove(index);
                }
                index--;
            }
            eventAdapter.setEvents(events);
            eventAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 100 is handled; the request code is not checked.
        if (resultCode == 100) {
            List<String> list = data.getStringArrayListExtra("resultCusCode");
            if (list != null) {
                // The current customers' codes are appended after the newly picked ones, and the
                // whole code list is rebuilt into events by convertToEvents.
                for (int i = 0; i < events.size(); i++) {
                    list.add(events.get(i).getCustomer().getCode());
                }
                events = customerEventLoader.convertToEvents(list);
                eventAdapter.setEvents(events);
                eventAdapter.notifyDataSetChanged();
            }
        }
        // Passed on to the base class whatever the result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_left_text) {
            finish();
            UserTrackLogger.warnDeprecatedClick(v, "return");
        } else if (id == R.id.top_right_text) {
            // A blank name shows a toast and keeps the screen open without saving.
            if (TextUtils.isEmpty(routeNameEdit.getText())) {
                Toast.makeText(context, "线路名称不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            List<CalendarEvent> list = eventAdapter.getEvents();
            if (list == null) {
                return;
            }
            // Sets result 1000 and asks to finish before saving; finish does not stop this method,
            // so the save below still runs.
            setResult(1000, new Intent());
            finish();
            Toast.makeText(context, "线路" + routeNameEdit.getText() + "操作完成",
                    Toast.LENGTH_SHORT).show();
            // Codes follow the adapter's row order.
            List<String> cusCodes = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                cusCodes.add(list.get(i).getCustomer().getCode());
            }
            // Customer mode saves a new route with a null code, route mode updates routeCode, and
            // modeNone saves nothing.
            if (mode == modeCustomers) {
                routeManager.saveRoute(null, routeNameEdit.getText().toString(), cusCodes);
            } else if (mode == modeRoute) {
                routeManager.saveRoute(routeCode, routeNameEdit.getText().toString(), cusCodes);
            }
            UserTrackLogger.warnDeprecatedClick(v, "confirm");
        } else if (id == R.id.btn_addcustomer) {
            Intent intent = new Intent();
            intent.setClass(this, PlanAddCustomerActivity.class);
            // Opens the customer picker with a boolean "routeName" extra and request code 100; its
            // answer arrives in onActivityResult.
            intent.putExtra("routeName", true);
            startActivityForResult(intent, 100);
            UserTrackLogger.warnDeprecatedClick(v, "add customer");
        } else if (id == R.id.btn_delete) {
            delete();
            UserTrackLogger.warnDeprecatedClick(v, "delete");
        }
    }

}
