/*
 * Lists calendar events with their customers so the user can tick customers and return their codes
 * to the caller. VisitPlanHandler reports back through onResult2, which forwards its own Message,
 * or wraps any other result as defaultState, to the handler. The handler then replaces or extends
 * the events list held by CalendarEventAdapter. Pull-to-refresh, load-more and every search
 * keystroke each go through the presenter. Tapping a row flips the event's state flag and keeps
 * selectedCount and selectedCodes in step, and the right title text returns the codes with result
 * code 100.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.CollectionUtils;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加客户的activity
 */
public class PlanAddCustomerActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        BaseHandler.HandlerListener, LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener {

    /** 列表 */
    private ListView listView;
    /** 下拉刷新 */
    private PtrClassicDefaultFrameLayout refreshLayout;

    /**
     * List shown by the adapter; it is null until the first result arrives, replaced on the
     * initial load and on refresh, and appended to on load-more.
     */
    private List<CalendarEvent> events;

    private CalendarEventAdapter customerAdapter;

    /**
     * Created in initData with this activity as its listener; every load, refresh, page request
     * and search goes through it.
     */
    private VisitPlanHandler presenter;

    /** 选中的客户数量 */
    private int selectedCount;

    /** 右上方文本，确认添加 */
    private TextView rightText;
    /** 左上方文本，返回 */
    private TextView leftText;
    /** 添加的title */
    private TextView titleText;

    private EditText searchEdit;
    /** 已经选中的客户的编码 */
    private List<String> selectedCodes = new ArrayList<String>();
    /** 默认加载数据 */
    private final int defaultState = 0;
    /** 路线名称 */
    private String routeName;

    /**
     * Bound to the thread that creates the activity, so list and adapter updates run there
     * whichever thread the presenter calls back from.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message, errors included, first dismisses the progress indicator.
            dissmissProgress();
            List<CalendarEvent> events;
            switch (msg.what) {
                // Initial load: replaces the list and turns paging back on.
                case defaultState:
                    ((ClassicLoadMoreListView) listView).setHasMore(true);
                    events = (List<CalendarEvent>) msg.obj;
                    PlanAddCustomerActivity.this.events = events;
                    customerAdapter.setEvents(PlanAddCustomerActivity.this.events);
                    customerAdapter.notifyDataSetChanged();

                    break;
                // Refresh result: also ends the pull-to-refresh animation before replacing the
                // list.
                case 2097168:
                    refreshLayout.refreshComplete();
                    ((ClassicLoadMoreListView) listView).setHasMore(true);
                    events = (List<CalendarEvent>) msg.obj;
                    PlanAddCustomerActivity.this.events = events;
                    customerAdapter.setEvents(PlanAddCustomerActivity.this.events);
                    customerAdapter.notifyDataSetChanged();

                    break;
                // Next page: ends the load-more footer, and an empty page or one shorter than 50
                // (say 32 items) means nothing further, so paging is switched off.
                case 2097171:
                    ((ClassicLoadMoreListView) listView).loadMoreComplete();
                    List<CalendarEvent> calendarEvents = (List<CalendarEvent>) msg.obj;
                    if (CollectionUtils.isEmpty(calendarEvents)
                            || calendarEvents.size() < 50) {
                        ((ClassicLoadMoreListView) listView).setHasMore(false);
                    }
                    // Appends to the existing list, so an earlier load must already have set
                    // events.
                    if (!CollectionUtils.isEmpty(calendarEvents)) {
                        PlanAddCustomerActivity.this.events.addAll(calendarEvents);
                        customerAdapter.setEvents(PlanAddCustomerActivity.this.events);
                        customerAdapter.notifyDataSetChanged();
                    }
                    break;

                // Both error branches go through showTipDialog, which also stops both loading
                // indicators.
                case 2097169:
                    showTipDialog("提示", "连接服务器超时，请重试", "确定");
                    break;
                case 2097170:
                    showTipDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;

            }
        }
    };

    public void showTipDialog(String title, String message, String bottonText) {
        // Stops both indicators so no spinner keeps running behind the dialog.
        refreshLayout.refreshComplete();
        ((ClassicLoadMoreListView) listView).loadMoreComplete();
        // The button listener does nothing, so the dialog only informs the user.
        DialogHelper.getInstance(this).showDialog(title, message, bottonText, new DialogHelper.DialogButtonListener() {

            @Override
            public void onDialogBottonButtonClick() {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

    }

    @Override
    public void initData() {

        presenter = new VisitPlanHandler(context, true);
        // The listener is registered before sendEventsAsync, so the first result has a receiver.
        presenter.setHandlerListener(this);
        presenter.sendEventsAsync();

        routeName = getIntent().getStringExtra("routeName");
    }

    @Override
    public void initView() {
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.list_plan_ptr);
        listView = (ListView) findViewById(R.id.list_plan);

        refreshLayout.setOnRefreshListener(this);

        // events may still be null here; the handler supplies the list later through setEvents.
        customerAdapter = new CalendarEventAdapter(this, events);
        listView.setAdapter(customerAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The holder comes from the row's tag so its checkbox can be flipped at once; the
                // checkbox and the event flag are both set to the inverted state.
                CalendarEventAdapter.CalendarEventViewHolder holder = (CalendarEventAdapter.CalendarEventViewHolder) view.getTag();
                CalendarEvent event = (CalendarEvent) parent.getItemAtPosition(position);// 客户
                holder.checkBox.setChecked(!event.isState());
                event.setState(!event.isState());

                // The count and the code list change together. remove deletes one equal
                // occurrence, so if two selected events share a customer, the code is added twice
                // and deselecting one of them removes a single copy.
                if (event.isState()) {
                    selectedCount++;
                    selectedCodes.add(event.getCustomer().getCode());
                } else {
                    selectedCount--;
                    selectedCodes.remove(event.getCustomer().getCode());
                }
                titleText.setText("添加客户(" + selectedCount + ")");

            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false leaves scrolling and
                // clicks to the list itself.
                closeSoftInput();
                return false;
            }
        });
        ((ClassicLoadMoreListView) listView).setOnMoreRefreshListener(this);
        // 重新选择按钮
        TextView reselection = (TextView) findViewById(R.id.btn_reselection);
        reselection.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Centres the reselection button in its parent.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        reselection.setLayoutParams(params);

        // 将那天 添加到指定路线的按钮隐藏了
        ((TextView) findViewById(R.id.btn_addroute)).setVisibility(View.GONE);
        findViewById(R.id.middllayout).setVisibility(View.GONE);

        initTitleBar();

    }

    @Override
    public int getLayout() {

        return R.layout.layout_addplan;
    }


    private void initTitleBar() {
        rightText = (TextView) findViewById(R.id.top_right_text);
        leftText = (TextView) findViewById(R.id.top_left_text);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        searchEdit = (EditText) findViewById(R.id.customer_search);

        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        ((EditText) searchEdit).addTextChangedListener(this);

        rightText.setText("添加");
        titleText.setText("添加客户");
        leftText.setText("我的计划");
    }

    @Override
    public <T> void onResult2(T obj) {

        // Results that are already Messages keep their what code; anything else is treated as an
        // initial-load result.
        if (obj instanceof Message) {
            handler.sendMessage((Message) obj);
        } else {
            Message msg = new Message();
            msg.obj = obj;
            msg.what = defaultState;
            handler.sendMessage(msg);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.btn_reselection) {
            // There is nothing to clear before the first load.
            if (events == null) {
                return;
            }
            // Clears every selection at once and resets the title count to 0.
            selectedCodes.clear();
            selectedCount = 0;
            for (int i = 0; i < events.size(); i++) {
                events.get(i).setState(false);
            }
            customerAdapter.setEvents(events);
            customerAdapter.notifyDataSetChanged();
            titleText.setText("添加客户(" + selectedCount + ")");
        } else if (id == R.id.top_left_text) {
            finish();
        } else if (id == R.id.top_right_text) {
            Intent i = new Intent();
            // The cast holds because selectedCodes is created as an ArrayList and never
            // reassigned.
            i.putStringArrayListExtra("resultCusCode", (ArrayList<String>) selectedCodes);
            // Returns result code 100 with the "resultCusCode" extra, an empty list when nothing
            // was picked.
            setResult(100, i);
            finish();
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // Each keystroke starts a search with the full current text, including the empty text left
        // after clearing the field.
        presenter.searchEventsAsync(arg0.toString());
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // The refresh runs on a new thread rather than the UI thread, and the handler's refresh
        // branch ends the pull animation.
        new Thread() {
            @Override
            public void run() {
                presenter.refreshCustomers();
            }
        }.start();
    }

    public void onPullStart() {
    }

    public void onPullEnd() {
    }

    @Override
    public void onLoadMore() {

        // Each load-more request starts its own thread; the 50-item check in the handler decides
        // when paging stops.
        new Thread() {
            @Override
            public void run() {
                presenter.sendPlanEventsAsync();
            }
        }.start();

    }

}
