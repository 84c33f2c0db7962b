/*
 * Lets the user tick customers from a searchable, paged, pull-to-refresh list. On confirm it
 * closes and opens PlanNewRouteNameDialogActivity with the chosen codes, where the new route is
 * named. initData, called from onCreate, creates the presenter, starts the first load and creates
 * selectedCodes. Presenter results reach onResult2 as Messages, and handler replaces or extends
 * customers, refreshes the adapter and shows emptyImage when the list is null or empty. Touches on
 * the list or on the outer layout close the soft keyboard.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracking name; it matches the name PlanAddPlanActivity reports for type 2.
 */
@NickName("tjkh")

public class PlanAddRouteActivity extends BaseActivity implements TextWatcher, View.OnClickListener ,BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener{

    /**
     * Null until a full list arrives in handleMessage; the load-more branch creates it when a page
     * comes first.
     */
    private List<CalendarEvent> customers;

    private ClassicLoadMoreListView listView;

    private TextView reselectButton;

    private TextView rightButton;

    private TextView leftButton;

    private TextView titleView;
    private EditText searchEdit;
    private RelativeLayout routeLayout;

    private ImageView emptyImage;

    private CalendarEventAdapter adapter;

    /**
     * Changes together with selectedCodes; confirm checks this count rather than the list.
     */
    private int selectedCount;

    private PtrClassicDefaultFrameLayout refreshLayout;

    private VisitPlanHandler presenter;

    /**
     * Created in initData, and item clicks add a code only when it is not already present.
     */
    private List<String> selectedCodes;
    /**
     * The what value onResult2 gives any result that is not already a Message, handled as a full
     * list replacement.
     */
    private final int defaultState = 0;
    /**
     * Ends the refresh and load-more spinners before showing the dialog; the dialog's button
     * callback is empty.
     */
    public void showMessageDialog(String title, String message, String buttonText){
        refreshLayout.refreshComplete();
        listView.loadMoreComplete();
        DialogHelper.getInstance(PlanAddRouteActivity.this).showMessage(title, message, buttonText, new DialogHelper.DialogButtonListener(){
            @Override
            public void onDialogBottonButtonClick(){
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the presenter and selectedCodes exist once onCreate
        // returns.
        initData();
    }

    @Override
    public void initData() {
        presenter = new VisitPlanHandler(context, true);
        presenter.setHandlerListener(this);
        // Starts the first load; its list reaches the adapter through onResult2 and handler.
        presenter.sendEventsAsync();
        selectedCodes = new ArrayList<String>();
    }

    @Override
    public void initView() {
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.list_plan_ptr);
        listView = (ClassicLoadMoreListView) findViewById(R.id.list_plan);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnMoreRefreshListener(this);
        reselectButton = (TextView) findViewById(R.id.btn_reselection);
        // customers is still null here unless a result has already been handled; later lists reach
        // the adapter through setEvents.
        adapter = new CalendarEventAdapter(PlanAddRouteActivity.this, customers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                CalendarEventAdapter.CalendarEventViewHolder holder = (CalendarEventAdapter.CalendarEventViewHolder)view.getTag();
                CalendarEvent event = (CalendarEvent)parent.getItemAtPosition(position);
                // The checkbox and the event's state flip together, and reselect later clears the
                // event state.
                holder.checkBox.setChecked(!event.isState());
                event.setState(!event.isState());
                if(event.isState()){
                    // A code already in selectedCodes is neither added nor counted again;
                    // unchecking always lowers the count and removes one occurrence of the code.
                    if(!selectedCodes.contains(event.getCustomer().getCode())){
                        selectedCount++;
                        selectedCodes.add(event.getCustomer().getCode());
                    }
                } else {
                    selectedCount--;
                    selectedCodes.remove(event.getCustomer().getCode());
                }
                rightButton.setText("确定(" + selectedCount + ")");
            }
        });

        // Closes the keyboard on any touch and returns false, so scrolling and item clicks still
        // go through.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftInput();
                return false;
            }
        });

        reselectButton.setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.customer_search);
        searchEdit.addTextChangedListener(this);
        initTopBar();

        routeLayout = (RelativeLayout) findViewById(R.id.rl_plan_addroute);
        // Same keyboard-closing touch handling for the outer layout, again without consuming the
        // event.
        routeLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeSoftInput();
                return false;
            }
        });

        emptyImage = (ImageView) findViewById(R.id.no_route_img);

    }

    @Override
    public int getLayout() {
        return R.layout.layout_plan_addroute;
    }

    private void initTopBar()
    {
        rightButton = (TextView) findViewById(R.id.top_right_text);
        leftButton = (TextView) findViewById(R.id.top_left_text);
        titleView = (TextView) findViewById(R.id.top_activity_name);


        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        rightButton.setText("确定");
        // The title is fixed here and not read from the Intent.
        titleView.setText("添加客户");
        leftButton.setText("返回");
    }

    @Override
    public <T> void onResult2(T result) {
        // Non-Message results get defaultState, and both kinds go through handler so the list
        // changes on the main thread.
        if(result instanceof Message){
            handler.sendMessage((Message)result);
        } else {
            Message message = new Message();
            message.obj = result;
            message.what = defaultState;
            handler.sendMessage(message);
        }

    }

    /**
     * 处理数据加载结果和网络错误的消息
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Every message first dismisses the progress indicator.
            dissmissProgress();
            switch (msg.what) {
                case 2097169:
                    showMessageDialog("提示", "连接服务器超时，请重试", "确定");
                    break;
                case 2097170:
                    showMessageDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                case defaultState:
                    // Full replacement: paging is enabled again, and the empty image shows for a
                    // null or empty list.
                    listView.setHasMore(true);
                    customers = (List<CalendarEvent>) msg.obj;
                    adapter.setEvents(customers);
                    adapter.notifyDataSetChanged();
                    if(null == customers || customers.size()<=0){
                        emptyImage.setVisibility(View.VISIBLE);
                    }else{
                        emptyImage.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Load-more page: customers is created if no full list has arrived yet, then the
                // page is appended. A page under 50 items turns paging off, so 49 stops it while
                // 50 keeps it on.
                case 2097171:
                    List<CalendarEvent> result = (List<CalendarEvent>) msg.obj;
                    if (customers == null) {
                        customers = new ArrayList<CalendarEvent>();
                    }
                    customers.addAll(result);
                    adapter.setEvents(customers);
                    adapter.notifyDataSetChanged();
                    if(result.size()<50){
                        listView.setHasMore(false);
                    }else{
                        listView.setHasMore(true);
                    }
                    if(null == customers || customers.size()<=0){
                        emptyImage.setVisibility(View.VISIBLE);
                    }else{
                        emptyImage.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Refresh result: closes the header, replaces the list and sets the empty image
                // the same way as a full load.
                case 2097168:
                    refreshLayout.refreshComplete();
                    listView.setHasMore(true);
                    customers = (List<CalendarEvent>) msg.obj;
                    adapter.setEvents(customers);
                    adapter.notifyDataSetChanged();
                    if (customers != null && customers.size() > 0) {
                        emptyImage.setVisibility(View.INVISIBLE);

                    }else{
                        emptyImage.setVisibility(View.VISIBLE);
                    }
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
        int id = v.getId();
        if (id == R.id.top_left_text) {
            finish();
            UserTrackLogger.recordClick("fh");
        } else if (id == R.id.top_right_text) {
            // With a count of zero or below, the screen shows a toast and stays open.
            if (selectedCount <= 0) {
                Logger.debug("Test", "please select customer for route");
                Toast toast = Toast.makeText(this, "请选择客户", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            } else {
                //创建新路线的逻辑是:点击确定后，弹出框让你的去输入路线线路名称
                finish();
                Intent intent = new Intent();
                intent.setClass(PlanAddRouteActivity.this,PlanNewRouteNameDialogActivity.class);
                // The cast holds because initData creates selectedCodes as an ArrayList.
                intent.putStringArrayListExtra("cusCode", (ArrayList<String>) selectedCodes);
                startActivity(intent);
                UserTrackLogger.recordClick("qd");
            }
        } else if (id == R.id.btn_reselection) {
            // Reselect does nothing until a list has loaded; then it unchecks every event and
            // resets the label to 确定(0).
            if (null != customers) {
                selectedCodes.clear();
                selectedCount = 0;
                for (int i = 0; i < customers.size(); i++) {
                    customers.get(i).setState(false);
                }
                adapter.setEvents(customers);
                adapter.notifyDataSetChanged();
                rightButton.setText("确定(" + selectedCount + ")");

                // customers is non-null here, so the empty image depends only on whether the list
                // has items.
                if(null == customers || customers.size()<=0){
                    emptyImage.setVisibility(View.VISIBLE);
                }else{
                    emptyImage.setVisibility(View.INVISIBLE);
                }

                UserTrackLogger.recordClick("cz");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change searches with the whole current text; the returned list replaces
        // customers in handleMessage.
        presenter.searchEventsAsync(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // refreshCustomers runs on a new plain thread for each pull, off the main thread.
        new Thread(){
            @Override
            public void run() {
                presenter.refreshCustomers();
            }
        }.start();
    }

    @Override
    public void onLoadMore() {
        // Requests the next page; the page-size check in handleMessage decides whether paging
        // continues.
        presenter.sendPlanEventsAsync();
    }

    /**
     * Required by OnRefreshListener; nothing happens at refresh start or end.
     */
    @Override
    public void onRefreshStart() {

    }

    @Override
    public void onRefreshEnd() {

    }
}
