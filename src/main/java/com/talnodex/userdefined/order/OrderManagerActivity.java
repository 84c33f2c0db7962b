/*
 * Shows the order list, optionally for one customer. The user can filter it by state, pull to
 * refresh, and tap an order to see its details in a dialog. initView builds the widgets plus the
 * order and detail loaders, both tied to uiHandler. initData then reads the customer code, shows
 * the loader's current orders and starts a background reload. Load and detail results arrive as
 * messages on uiHandler, while a state choice re-queries and redraws directly.
 */
package com.talnodex.userdefined.order;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.CustomerCodeDynamicActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.echo.EchoDataParser;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@NickName("pz_40")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OrderManagerActivity extends BaseActivity implements ListView.OnItemClickListener, PtrFrameLayout.OnRefreshListener {
    /**
     * The list on screen. Each new list is handed to the adapter, directly or through message
     * 1001, so item click positions index into it.
     */
    private ArrayList<HashMap<String, Object>> orders;
    private OrderAdapter adapter;
    private TextView backText;
    private TextView addOrderText;
    private TextView titleText;
    private RelativeLayout orderLayout;
    private TextView stateSpinner;
    /**
     * Choices for the state dialog. They are written by the loader threads in loadData and
     * refreshData and read on the main thread.
     */
    private String[] stateNames = null;

    private PtrClassicDefaultFrameLayout ptrLayout;
    private ListView listView;
    private TextView emptyView;// show when there is no order

    private OrderDetailLoader detailLoader;

    /**
     * Created without a looper argument while the activity is built, so it is bound to the main
     * thread's looper. Messages sent from background threads or network callbacks are handled
     * there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A load still running when the screen is left answers after it: the answer is dropped.
            if (OrderManagerActivity.this.isFinishing()) {
                return;
            }
            // Both the progress dialog and the pull-to-refresh indicator are ended for every
            // message, detail results included, before the code is examined.
            OrderManagerActivity.this.dissmissProgress();
            OrderManagerActivity.this.ptrLayout.refreshComplete();

            switch (msg.what) {
                // The three network error codes only show an alert, and the list keeps what it
                // already showed.
                case 1048593:
                    OrderManagerActivity.this.hideLoadingDialog();
                    OrderManagerActivity.this.showAlertWithButton("提示", "网络信号差，请稍后再试", "确定");
                    break;
                case 1048594:
                    OrderManagerActivity.this.hideLoadingDialog();
                    OrderManagerActivity.this.showAlertWithButton("提示", "连接服务器超时，请重试", "确定");
                    break;
                case 1048595:
                    OrderManagerActivity.this.hideLoadingDialog();
                    OrderManagerActivity.this.showAlertWithButton("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                case 1001:
                    OrderManagerActivity.this.dissmissProgress();
                    // The list view gets the same adapter each time, and setOrders points it at
                    // the latest orders before the redraw.
                    OrderManagerActivity.this.listView.setAdapter(adapter);
                    adapter.setOrders(orders);
                    OrderManagerActivity.this.adapter.notifyDataSetChanged();
                    if (orders.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // The label is reset to "全部数据" (all data), the same text the state dialog
                    // treats as no filter.
                    stateSpinner.setText("全部数据");
                    break;
                case 1048592: {
                    // orders loaded
                    orders = (ArrayList<HashMap<String, Object>>) msg.obj;
                    uiHandler.sendEmptyMessage(1001);
                    break;
                }
                case 9437200:
                    // order detail loaded
                    OrderManagerActivity.this.hideLoadingDialog();
                    showParsedDetail("订单详情", (String) msg.obj);
                    break;
                case 9437201:
                    // order detail failed
                    OrderManagerActivity.this.hideLoadingDialog();
                    // On failure, a fixed text goes through the same parsing and display path as a
                    // real answer.
                    showParsedDetail("订单详情", "内容获取失败...");
                    break;
                default:
                    break;
            }
        }
    };

    private OrderLoader dataLoader;

    private String customerCode = null;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.debug("OrderManagerActivity", "onCreate begin");
        super.createProgress("请稍候…", "正在获取订单数据…");
        createIng();
        Logger.debug("OrderManagerActivity", "onCreate end");
    }

    @Override
    public void initData() {
        Intent intent = this.getIntent();
        customerCode = intent.getStringExtra("customerCode");
        orders = new ArrayList<HashMap<String, Object>>();
        adapter = new OrderAdapter(context, orders);

        // dataLoader is created in initView, so initView must have run before initData, or this
        // call hits a null field.
        dataLoader.setState(customerCode);

        // loadOrders shows the loader's current result at once. refreshData then reloads on a
        // background thread, and that result arrives later as a message.
        loadOrders();
        refreshData();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages and the delayed refresh runnable from onRefresh, so none of them
        // runs after the activity is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        dissmissProgress();
        super.onDestroy();
    }

    private void loadOrders() {
        // The empty state argument means no state filter, the same query the dialog's "全部数据"
        // choice makes.
        orders = dataLoader.queryOrders("");
        stateNames = dataLoader.getOrderNames();

        // The display goes through the handler queue, so it happens after the current call
        // returns.
        uiHandler.sendEmptyMessage(1001);
    }

    public void loadData() {
        Logger.debug("OrderManagerActivity", "getData");
        // Unlike refreshData, this shows the progress dialog first. The handler dismisses it when
        // the next message arrives.
        super.createProgress("请稍候…", "正在获取订单数据…");
        new Thread() {
            @Override
            public void run() {
                stateNames = dataLoader.getOrderNames();
                dataLoader.loadOrders();
            }
        }.start();
    }

    /**
     * 主动刷新数据
     */
    private void refreshData() {
        Logger.debug("OrderManagerActivity", "getData");
        // A new thread starts on each call. The loader reports back through uiHandler, which also
        // ends the pull-to-refresh indicator.
        new Thread() {
            @Override
            public void run() {
                stateNames = dataLoader.getOrderNames();
                dataLoader.loadOrders();
            }
        }.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here so the result intent is set before finishing, and
        // super.onKeyDown is not reached for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When opened for a customer, returns the order count to the caller, then finishes.
     */
    private void finishWithResult() {
        if (customerCode != null) {
            Intent intent = new Intent();
            // The count comes from the adapter. After a state filter it is the number of filtered
            // orders shown, not of all orders.
            intent.putExtra("count", adapter.getCount());
            // Without a customer code no result is set, so the caller receives RESULT_CANCELED.
            setResult(32, intent);
        }
        finish();
    }


    @Override
    public void initView() {
        backText = (TextView) this.findViewById(R.id.top_left_text);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("fh");// 返回
                OrderManagerActivity.this.finishWithResult();
            }
        });
        backText.setText("返回");
        titleText = (TextView) this.findViewById(R.id.top_activity_name);
        titleText.setText("订单");

        //检测当前用户是否有下单权限
        addOrderText = (TextView) this.findViewById(R.id.top_right_text);
        // The pair "30" and "41" is the same one openNewOrder sends as modulesid and moduleid. A
        // null value hides the add order button, so openNewOrder can only be reached when it is
        // set.
        if (ModuleUtils.getModuleValue("30", "41") == null) {
            addOrderText.setVisibility(View.GONE);
        } else {
            addOrderText.setText("下订单");
            addOrderText.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    UserTrackLogger.recordTitleClick("xdd");// 下订单
                    OrderManagerActivity.this.openNewOrder();
                }
            });
            addOrderText.setVisibility(View.VISIBLE);
        }
        orderLayout = (RelativeLayout) this.findViewById(R.id.order_layout);
        stateSpinner = (TextView) this.findViewById(R.id.ts_spinner);


        stateSpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DialogHelper.create(OrderManagerActivity.this).showSelectDialog(
                        "请选择", 0, Arrays.asList(stateNames), new DialogHelper.OnItemSelectListener() {

                            @Override
                            public void onSelect(int pos) {
                                if (stateNames != null) {
                                    UserTrackLogger.recordTitleClick("sx_" + stateNames[pos]);
                                    stateSpinner.setText(stateNames[pos]);
                                    // Choosing "全部数据" queries with an empty state, the same call
                                    // loadOrders uses for the unfiltered list.
                                    if (stateNames[pos].equals("全部数据")) {
                                        //do not set state
                                        orders = dataLoader.queryOrders("");
                                    } else {
                                        orders = dataLoader.queryOrders(stateNames[pos]);
                                    }
                                    // Show the matching orders, or the empty tip when there are none
                                    if (orders != null) {
                                        adapter.setOrders(orders);
                                        adapter.notifyDataSetChanged();
                                        emptyView.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                }
                            }
                        });
            }
        });
        stateSpinner.requestFocus();

        ptrLayout = (PtrClassicDefaultFrameLayout) this.findViewById(R.id.order_ptr);
        listView = (ListView) this.findViewById(R.id.order_listview);
        ptrLayout.setOnRefreshListener(this);
        // The refresh time shown is the current moment, formatted from its millisecond value
        // passed as text.
        ptrLayout.setRefreshTime(NetworkUtil2.formatDate("" + new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
        emptyView = (TextView) this.findViewById(R.id.order_tips);


        // Given uiHandler, so its results return as the messages handled above. It has to exist
        // before initData calls setState.
        dataLoader = new OrderLoader(context, this, uiHandler);

        listView.setOnItemClickListener(this);

        //初始化获取订单详情的类
        detailLoader = new OrderDetailLoader(this, uiHandler);
    }

    private void openNewOrder() {
        Intent intent = new Intent();
        // A non-empty customer code opens the customer form with that code passed along. A null or
        // empty code opens the general form.
        if (customerCode != null && !customerCode.isEmpty()) {
            intent.setClass(this, CustomerCodeDynamicActivity.class);
            intent.putExtra("customerCode", customerCode);
        } else {
            intent.setClass(this, DynamicIncreasedActivity.class);
        }
        intent.putExtra("moduleid", "41");
        intent.putExtra("modulesid", "30");
        intent.putExtra("titleName", "新增订单");
        intent.putExtra("btnName", "完成");

        this.startActivityForResult(intent, 3 * 256 + 145);
    }

    @Override
    public int getLayout() {
        return R.layout.order_layout;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // The position is checked against orders, the list the adapter shows, before it is used.
        if (orders != null && orders.size() != 0 && position < orders.size() && position >= 0) {
            UserTrackLogger.recordListItemClick("lb", position);//订单列表
            HashMap<String, Object> order = orders.get(position);
            Logger.info("OrderManagerActivity", "code:" + (String) order.get("orderNum"));

            // This dialog stays up until uiHandler receives the detail result and calls
            // hideLoadingDialog.
            showAlert("请稍等", "正在加载数据...");

            // The order number is sent as code with kind "orderDetail". The answer comes back as
            // message 9437200 on success or 9437201 on failure.
            detailLoader.requestDetail("orderDetail", (String) order.get("orderNum"));
        }
    }

    public void showAlert(String title, String message) {
        if (this.getParent() != null) {
            this.getParent();
        }
        DialogHelper.create(this).showMessage(title, message);
    }

    public void hideLoadingDialog() {
        DialogHelper.create(this).dismiss();
    }

    private void showParsedDetail(String title, String xmlValue) {
        //通过parser解析返回的数据，生成能够用于显示的列表
        EchoDataParser parser = new EchoDataParser(this.uiHandler, this);
        // The XML text is parsed, and the result is turned into a list of maps that
        // showOrderDetail prints.
        showOrderDetail(title, parser.buildDisplayList(parser.parseXml(xmlValue)));
    }

    private void showOrderDetail(String title, ArrayList<HashMap<String, String>> details) {
        String temp = "";
        if (details != null && details.size() != 0) {
            for (int i = 0; i < details.size(); i++) {
                // Each entry becomes one "lable : content" line. For example, entries (金额, 100)
                // and (状态, 已完成) give "金额 : 100\n状态 : 已完成\n".
                temp += details.get(i).get("lable") + " : " + details.get(i).get("content") + "\n";
            }
        } else {
            // A null or empty list shows a retry hint instead of details.
            temp = "当前没有获取到详情数据,请重试";
        }
        showAlertWithButton(title, temp, "知道了");
    }

    public void showAlertWithButton(String title, String message, String btnStr) {
        DialogHelper.create(this).showMessageWithButton(title, message, btnStr, new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
                UserTrackLogger.recordTitleClick("zdl");
            }
        });
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        UserTrackLogger.recordShare("lb");
        // The reload starts 100 ms later on the main thread. refreshComplete in handleMessage ends
        // the indicator once a message comes back.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrLayout.setRefreshTime(NetworkUtil2.formatDate("" + new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
                refreshData();
            }
        }, 100);
    }
}
