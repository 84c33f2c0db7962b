/*
 * Lets the user pick customers from a searchable, paged, pull-to-refresh list of CalendarEvent
 * items. Confirming either saves them as a plan for the date in the starting Intent or, in edit
 * mode, returns the chosen customer codes to the caller. initView calls initData first, which
 * creates the VisitPlanHandler presenter and starts the first load. Each presenter result comes
 * back through onResult2 as a Message, and handler replaces or extends plans and refreshes
 * planAdapter. Item clicks, the reselect button and results from the insert-route screen all keep
 * selectedCodes, selectedCount and the confirm label's count in step.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class PlanAddPlanActivity extends BaseActivity implements TextWatcher, View.OnClickListener,BaseHandler.HandlerListener,LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener
{

    /**
     * Does the loading, searching, paging, refreshing and saving; this activity is set as its
     * listener, so its results arrive in onResult2.
     */
    private VisitPlanHandler presenter;

    private CalendarEventAdapter planAdapter;

    private PtrClassicDefaultFrameLayout refreshLayout;

    private ClassicLoadMoreListView planListView;

    /**
     * Backs planAdapter. First loads and refreshes replace it with a new list, and load-more
     * appends to it, so every change hands the current reference to the adapter through setEvents.
     */
    private List<CalendarEvent> plans = new ArrayList<CalendarEvent>();
    /**
     * Every path that changes this count also adds to, removes from or clears selectedCodes, and
     * the confirm label is rewritten from it.
     */
    private int selectedCount;//被选中的计划个数默认是零

    /**
     * Intent extra keys read in initData; the plan date is passed unchanged to saveCustomerCodes
     * on confirm.
     */
    public static String EXTRA_PLAN_DATE = "planDate";
    public static String EXTRA_TITLE_NAME = "title_name";
    private String planDate;

    private TextView rightButton;

    private TextView leftButton;

    private TextView titleView;
    /**
     * Key for a list of customer codes, used both when reading the insert-route screen's result
     * and when building this activity's own edit-mode result.
     */
    public static String RESULT_CUS_CODE_KEY = "resultInstertCusCode";
    private TextView addRouteButton;
    /**
     * Request code used to start the insert-route screen; onActivityResult compares the returned
     * result code with this same value.
     */
    public static int REQUEST_CODE_ROUTE = 100;
    private TextView reselectButton;
    private View middleLayout;
    /**
     * Customer codes of checked rows, in the order they were checked; this is what confirm sends
     * or saves.
     */
    private List<String> selectedCodes = new ArrayList<String>();
    /**
     * The what value onResult2 gives any result that is not already a Message; handleMessage
     * treats it as a full list replacement.
     */
    private final int defaultState = 0;
    /**
     * 界面类型：1 显示插入路线按钮，2 只显示重选按钮
     */
    private int showType = 1;
    /**
     * Replaced in initData when the Intent carries a title, then shown by initTopBar.
     */
    private String titleName = "新增计划";
    @Override
    public String getUserTrackPageName() {
        // Tracking page name: type 2 gets its own name, while type 1 and any other value share the
        // same fallback name.
        return showType == 1 ? "xzjh" : showType == 2 ? "tjkh" : "xzjh";
    }
    /**
     * True only when the Intent's "PlanEditPlanActivity" extra equals that same string; on confirm
     * it decides between returning the codes and saving them.
     */
    private boolean editMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        // The first load starts here, before the Intent is read; its result reaches the list later
        // through onResult2 and handler.
        presenter = new VisitPlanHandler(context, true);
        presenter.setHandlerListener(this);
        presenter.sendEventsAsync();
        final Intent intent = getIntent();
        planDate = intent.getStringExtra(EXTRA_PLAN_DATE);
        // Falls back to 1, the layout with the insert-route button, when the extra is absent.
        showType = intent.getIntExtra("showType", 1);
        // The title is read under EXTRA_TITLE_NAME, then under "titleName". When both are absent,
        // titleName keeps the field's initial text.
        String extraTitle = intent.getStringExtra(EXTRA_TITLE_NAME);
        if (extraTitle == null) {
            extraTitle = intent.getStringExtra("titleName");
        }
        if (extraTitle != null) {
            titleName = extraTitle;
        }
        editMode = "PlanEditPlanActivity".equals(intent.getStringExtra("PlanEditPlanActivity"));
    }

    @Override
    public void initView() {
        // initData runs here, so presenter, showType and titleName are set before the views that
        // read them are configured.
        initData();
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.list_plan_ptr);
        planListView = (ClassicLoadMoreListView) findViewById(R.id.list_plan);
        refreshLayout.setOnRefreshListener(this);
        // The adapter starts on the same list object as plans; later replacement lists reach it
        // through setEvents.
        planAdapter = new CalendarEventAdapter(PlanAddPlanActivity.this, plans);
        planListView.setAdapter(planAdapter);
        planListView.setOnMoreRefreshListener(this);
        planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The checkbox in the row's holder and the event's own state are flipped together;
                // reselect and onActivityResult read and write that same event state.
                CalendarEventAdapter.CalendarEventViewHolder holder = (CalendarEventAdapter.CalendarEventViewHolder) view.getTag();
                CalendarEvent event = (CalendarEvent) parent.getItemAtPosition(position);
                holder.checkBox.setChecked(!event.isState());
                event.setState(!event.isState());
                // After the flip, a checked event adds its customer code and raises the count, and
                // an unchecked one removes one occurrence and lowers it. For example, checking two
                // rows and unchecking one leaves the label at 确定(1).
                if (event.isState()) {
                    selectedCount++;
                    selectedCodes.add(event.getCustomer().getCode());
                } else {
                    selectedCount--;
                    selectedCodes.remove(event.getCustomer().getCode());
                }
                rightButton.setText("确定(" + selectedCount + ")");

            }
        });
        reselectButton = (TextView) findViewById(R.id.btn_reselection);
        reselectButton.setOnClickListener(this);
        addRouteButton = (TextView) findViewById(R.id.btn_addroute);
        middleLayout = findViewById(R.id.middllayout);
        addRouteButton.setOnClickListener(this);

        // Type 2 hides the insert-route button and middleLayout and centres reselect with new
        // layout params; type 1 shows both; any other value leaves the inflated layout as it is.
        if (showType == 2) {
            RelativeLayout.LayoutParams reslectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            reslectParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            reselectButton.setLayoutParams(reslectParams);
            addRouteButton.setVisibility(View.GONE);
            middleLayout.setVisibility(View.GONE);
        } else if (showType == 1) {
            addRouteButton.setVisibility(View.VISIBLE);
            middleLayout.setVisibility(View.VISIBLE);
        }


        EditText searchEdit = (EditText) findViewById(R.id.customer_search);
        searchEdit.addTextChangedListener(this);
        // Runs last, after initData has set titleName; rightButton must exist before any item
        // click rewrites its label.
        initTopBar();

    }

    @Override
    public int getLayout() {
        return R.layout.layout_addplan;
    }

    private void initTopBar()
    {
        rightButton = (TextView) findViewById(R.id.top_right_text);
        leftButton = (TextView) findViewById(R.id.top_left_text);
        titleView = (TextView) findViewById(R.id.top_activity_name);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The count suffix appears only after the first selection change.
        rightButton.setText("确定");
        titleView.setText(titleName);
        leftButton.setText("返回");
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the title icon follows the preference set by the last title
        // click.
        updateTitleIcon();
        super.onResume();
    }

    private void updateTitleIcon() {
        // Only type 1 gets the help icon and the title click; for other types the title stays
        // plain text with no listener.
        if(showType == 1){
            titleView.setCompoundDrawablePadding(NetworkUtil2.dpToPx(this ,5.0F));
        // The preference is set once the help page has been opened; true shows
        // question_explanation, and false shows question_explanationnew.
        if(PreferenceUtil.getBoolean("experience_station_addplan")) {
            Drawable drawablenew = getResources().getDrawable(R.drawable.question_explanation);
            // setCompoundDrawables draws nothing without bounds, so they are taken from the
            // drawable's minimum size.
            drawablenew.setBounds(0, 0, drawablenew.getMinimumWidth(), drawablenew.getMinimumHeight());
            titleView.setCompoundDrawables(null, null, drawablenew, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.question_explanationnew);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            titleView.setCompoundDrawables(null, null, drawable, null);
        }

        // A new listener is set on every resume and replaces the previous one.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordClick("yd");
                // Opens PluginActivity in url mode on a fixed help page with a tracking page id,
                // then sets the preference so the next onResume shows the other icon.
                Intent plugin = new Intent(PlanAddPlanActivity.this, PluginActivity.class);
                plugin.putExtra("mode", "url");
                plugin.putExtra("url", "https://plugin.vendor.example/tiyanzhan/admin.html?mod=bfjh");
                plugin.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
                startActivity(plugin);
                if(!PreferenceUtil.getBoolean("experience_station_addplan")) {
                    PreferenceUtil.putBoolean("experience_station_addplan", true);
                }
            }
        });

        }
    }

    @Override
    public <T> void onResult2(T result) {
        // Messages from the presenter keep their what code, and any other result is wrapped with
        // defaultState. Both go through handler, which was created with this activity on the main
        // thread, so views change on that thread.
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
            // Every message first dismisses the progress indicator, whatever its code.
            dissmissProgress();
            switch (msg.what) {
                // The first two codes only show a message dialog, which also stops any refresh or
                // load-more spinner.
                case 2097169:
                    showMessageDialog("提示", "连接服务器超时，请重试", "确定");
                    break;
                case 2097170:
                    showMessageDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                // Full replacement: plans now points at the message's list, and load-more is
                // enabled again.
                case defaultState:
                    planListView.setHasMore(true);
                    plans = (List<CalendarEvent>) msg.obj;
                    planAdapter.setEvents(plans);
                    planAdapter.notifyDataSetChanged();
                    break;
                // Load-more page appended to plans. A page under 50 items turns paging off, so 49
                // stops it while 50 keeps it on.
                case 2097171:
                    List<CalendarEvent> result = (List<CalendarEvent>) msg.obj;
                    plans.addAll(result);
                    planAdapter.setEvents(plans);
                    planAdapter.notifyDataSetChanged();
                    if (result.size() < 50) {
                        planListView.setHasMore(false);
                    } else {
                        planListView.setHasMore(true);
                    }
                    break;
                // Refresh result: closes the pull-to-refresh header, then replaces the list the
                // same way as the default case.
                case 2097168:
                    refreshLayout.refreshComplete();
                    planListView.setHasMore(true);
                    plans = (List<CalendarEvent>) msg.obj;
                    planAdapter.setEvents(plans);
                    planAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled only when the returned result code equals REQUEST_CODE_ROUTE; the code list is
        // then read from data.
        if(resultCode == REQUEST_CODE_ROUTE){
            List<String> selctedCustomerCodes = data.getStringArrayListExtra(RESULT_CUS_CODE_KEY);
            if(selctedCustomerCodes != null){
                // Each loaded event is checked by the first returned code that matches it, and the
                // inner loop then stops. A code not yet in selectedCodes is added and counted, so
                // codes already picked here are not counted twice. Returned codes with no loaded
                // event are ignored.
                for(int i=0;i<plans.size();i++){
                    for(int j=0;j<selctedCustomerCodes.size();j++){
                        if(plans.get(i).getCustomer().getCode().equals(selctedCustomerCodes.get(j))){
                            plans.get(i).setState(true);

                            if(!selectedCodes.contains(selctedCustomerCodes.get(j))){
                                selectedCodes.add(selctedCustomerCodes.get(j));
                                selectedCount++;
                                rightButton.setText("确定(" + selectedCount+ ")");
                            }
                            break;
                        }
                    }
                }

                // The adapter refreshes once after both loops, even when nothing matched.
                planAdapter.setEvents(plans);
                planAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.btn_reselection) {
            // Unchecks every loaded event and resets the label to 确定(0).
            if (null != plans) {
                selectedCodes.clear();
                selectedCount = 0;
                for (int i = 0; i < plans.size(); i++) {
                    plans.get(i).setState(false);
                }
                planAdapter.setEvents(plans);
                planAdapter.notifyDataSetChanged();
                rightButton.setText("确定(" + selectedCount + ")");
                UserTrackLogger.recordClick("cx");
            }
        } else if (id == R.id.btn_addroute) {
            Intent intent = new Intent();
            intent.setClass(PlanAddPlanActivity.this, PlanInstertRouteActivity.class);
            // The chosen codes come back in onActivityResult.
            PlanAddPlanActivity.this.startActivityForResult(intent, REQUEST_CODE_ROUTE);
            UserTrackLogger.recordClick("crxl");
        } else if (id == R.id.top_left_text) {
            finish();
            UserTrackLogger.recordClick("fh");
        } else if (id == R.id.top_right_text) {
            // Confirming with nothing selected only shows a toast, and the screen stays open.
            if (selectedCodes == null || selectedCodes.size() == 0) {
                Toast toast = Toast.makeText(context, "请选择计划客户", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            } else {
                if (editMode) {
                    // 编辑计划，添加客户后，回传数据
                    Intent intent = new Intent();
                    // The cast holds because selectedCodes is the ArrayList created at its
                    // declaration.
                    intent.putStringArrayListExtra(RESULT_CUS_CODE_KEY, (ArrayList<String>) selectedCodes);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // The presenter saves the codes for planDate, and RESULT_OK is returned with
                    // no data.
                    presenter.saveCustomerCodes(planDate, selectedCodes);
                    setResult(RESULT_OK);
                    finish();
                }
                UserTrackLogger.recordClick("qd");
            }
        }
    }

    public void showMessageDialog(String title, String message, String buttonText){
        // Any error dialog also stops a pull-to-refresh or a load-more in progress, so no spinner
        // stays on screen.
        refreshLayout.refreshComplete();
        planListView.loadMoreComplete();
        DialogHelper.getInstance(PlanAddPlanActivity.this).showMessage(title, message, buttonText, new DialogHelper.DialogButtonListener(){
            @Override
            public void onDialogBottonButtonClick(){
            }
        });

    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change starts a search with the whole current text; handleMessage then applies
        // the list that comes back.
        presenter.searchEventsAsync(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // refreshCustomers runs on a new plain thread for each pull, off the main thread; the
        // refresh branch in handleMessage closes the header.
        new Thread(){
            @Override
            public void run() {
                presenter.refreshCustomers();
            }
        }.start();
    }

    @Override
    public void onLoadMore() {
        // Requests the next page; setHasMore calls in handleMessage decide whether the list keeps
        // offering more.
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
