/*
 * Shows a paged order list with a totals header, which can be filtered by a time range picked from
 * a pop-up menu. onCreate binds the views and sends the first request, built from currentListType,
 * queryType and pageIndex. The HTTP callbacks post the body to handler, and handleResponse parses
 * it into OrderInfo rows, picks an adapter by list type and fills the header. The menu bars open a
 * PopMenuFragment whose choice comes back through onSortSelected and setSortLabel. Load-more
 * advances pageIndex and offset before requesting, and a failed request steps them back.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ExtendableListAdapter;
import com.talnodex.adapter.OrderListAdapter;
import com.talnodex.adapter.OrderSimpleAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.OrderCustomer;
import com.talnodex.entity.OrderInfo;
import com.talnodex.entity.OrderSummary;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;
import com.talnodex.widget.popMenu.PopMenuFragment;
import com.talnodex.widget.popMenu.listener.PopMenuListener;
import com.talnodex.widget.popMenu.entity.MenuItem;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单管理列表
 *
 */
@Deprecated
public class OrderManageActivity extends FragmentActivity implements View.OnClickListener,PopMenuListener {

    /**
     * Clicking this view runs finish() through onClick.
     */
    private TextView goBackButton;

    /**
     * Load-more list whose footer callback is MoreListener; after each response
     * setSelection(offset) scrolls it to the first row of the newest page.
     */
    private ClassicLoadMoreListView orderListView;
    /**
     * Built once, on the first response that has rows, with its class chosen from currentListType
     * at that moment; later responses hand it the rows through setData.
     */
    private ExtendableListAdapter orderAdapter;

    private ImageView topRightIcon;
    /**
     * These three header texts are rewritten from orderSummary after every response that has rows.
     */
    private TextView orderCountView;
    private TextView totalNumberView;
    private TextView totalMoneyView;

    //切换列表排序
    private LinearLayout customerSortLayout;
    /**
     * Clicking this bar only shows a toast.
     */
    private LinearLayout filterLayout;
    private LinearLayout topSortLayout;
    /**
     * Opens the money/time sort menu and carries middleSortText with its arrow.
     */
    private LinearLayout middleSortLayout; //第二栏的排序

    /**
     * Replaced by a fresh FragmentTransaction in both showPopMenu and hidePopMenu; each one is
     * committed once with commitAllowingStateLoss.
     */
    private FragmentTransaction transaction;

    /**
     * Shows the chosen time-range label and the up or down arrow set by setSortArrow.
     */
    private TextView customerSortText;

    //第二栏的排序
    private TextView middleSortText;

    //蒙版
    private View maskView;

    /**
     * Rebuilt on every buildRequestJson call, so it holds only the most recent request body.
     */
    JSONObject requestParams;

    /**
     * Non-null only while a menu is shown; showPopMenu compares its key with the key of the menu
     * asked for to decide whether to close it.
     */
    private PopMenuFragment popMenu;

    /**
     * offset stays equal to (pageIndex - 1) * pageSize: onLoadMore raises both and a failure
     * lowers both. For example, two load-mores give pageIndex 3 and offset 20.
     */
    public int offset=0;
    public int pageSize=10;
    public int pageIndex=1;

    /**
     * Rows from every page loaded so far; the same list is handed to the adapter and to
     * orderSummary.
     */
    private List<OrderInfo> orders;

    /**
     * A new instance is made on each successful response with data and given the whole orders
     * list; the header reads its count and total.
     */
    private OrderSummary orderSummary;
    //最近更新等
    private String latestKey="latest";
    /**
     * These time keys are the menu item keys, and setSortLabel copies the picked key into
     * queryType, so the same string is sent to the server.
     */
    private String todayKey="today";
    private String yesterdayKey="yestoday";
    private String thisWeekKey="thisweek";
    private String thisMonthKey="thismonth";
    private String thisQuarterKey="thisquarter";

    //排序选项
    private String sortByMoneyKey="sortByMoney";
    /**
     * The two sort keys never reach queryType: setSortLabel excludes them and changes only
     * middleSortText.
     */
    private String sortByTimeKey="sortByTIme";


    //订单时间筛选菜单
    private ArrayList<MenuItem> latestMenuItems=new ArrayList<>();

    //排序菜单
    private ArrayList<MenuItem> sortMenuItems=new ArrayList<>();

    private ArrayList<MenuItem> orderMenuItems=new ArrayList<>();

    //筛选激活项
    private ArrayList<Integer> sortSelection=new ArrayList<>();

    /**
     * Index into serviceNames that selects the request "type" and the adapter class; it must stay
     * within 0 to 4.
     */
    private int currentListType;

    /**列表类型定义：
     0=默认的最近更新
     1=全部明细数据
     2=人员汇总
     3=产品汇总
     4=客户汇总
     */
    private int typeLatest=0;
    /**
     * Each type value equals the index of its service name in serviceNames.
     */
    private int typeAll=1;
    private int typeEmployee=2;
    private int typeProduct=3;
    private int typeCustomer=4;

    //请求数组常量
    private String serviceNames[]={
            "v43OrderListLatestService",
            "v43OrderListAllService",
            "v43OrderListEmployeeService",
            "v43OrderListProductService",
            "v43OrderListCustomerService"
    };

    /**
     * setSortLabel replaces queryType with the time menu key that was picked, and the next request
     * sends it as "queryType".
     */
    private String queryType;//筛选类型
    private String sortField;//排序字段
    private String sortOrder;//排序方式

    /**
     * Builds the menus in display order and sets the starting list type and filters. That order
     * matters: onSortSelected stores each time key's position in this list (0 to 5) as the menu
     * selection.
     */
    public OrderManageActivity()
    {
        // Positions here are the 0 to 5 indices that onSortSelected writes for the time keys.
        latestMenuItems.add(new MenuItem(false,"最近更新",latestKey,null));
        latestMenuItems.add(new MenuItem(false,"今日",todayKey,null));
        latestMenuItems.add(new MenuItem(false,"昨日",yesterdayKey,null));
        latestMenuItems.add(new MenuItem(false,"本周",thisWeekKey,null));
        latestMenuItems.add(new MenuItem(false,"本月",thisMonthKey,null));
        latestMenuItems.add(new MenuItem(false,"本季度",thisQuarterKey,null));

        sortMenuItems.add(new MenuItem(false,"按金额排序",sortByMoneyKey,null));
        sortMenuItems.add(new MenuItem(false,"按时间排序",sortByTimeKey,null));


        orderMenuItems.add(new MenuItem(false,"订单列表-全部",sortByMoneyKey,null));
        orderMenuItems.add(new MenuItem(false,"订单列表-人员",sortByTimeKey,null));
        orderMenuItems.add(new MenuItem(false,"订单列表-产品",sortByMoneyKey,null));
        orderMenuItems.add(new MenuItem(false,"订单列表-客户",sortByTimeKey,null));


        // onSortSelected overwrites index 0 with set(0, …), so the list must already hold an
        // element or that call throws IndexOutOfBoundsException.
        sortSelection.add(0);

        // Type 2 is the employee list, so the first request uses v43OrderListEmployeeService and
        // the first adapter is OrderListAdapter.
        currentListType=2;
        typeLatest=0;
        typeAll=1;
        typeEmployee=2;
        typeProduct=3;
        typeCustomer=4;

        serviceNames= new String[] {
                "v43OrderListLatestService",
                "v43OrderListAllService",
                "v43OrderListEmployeeService",
                "v43OrderListProductService",
                "v43OrderListCustomerService"
        };

        // The first request therefore filters by "thisquarter".
        queryType=thisQuarterKey;
        sortField="money";
        sortOrder="desc";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflating the layout must come first, because initViews looks its views up by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_manage);
        initViews();
        // Sent after initViews so the views that handleResponse writes to are already bound.
        requestOrderList();
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        // Each click target registered here is dispatched by onClick on its view id.
        goBackButton = (TextView)findViewById(R.id.go_back);
        goBackButton.setOnClickListener(this);
        orderCountView = (TextView)findViewById(R.id.order_count);
        totalNumberView = (TextView)findViewById(R.id.total_number);
        totalMoneyView = (TextView)findViewById(R.id.total_money);
        orderListView = (ClassicLoadMoreListView) findViewById(R.id.xListView);
        // Enables the load-more footer; MoreListener.onLoadMore then advances the page and
        // requests it.
        orderListView.setPullLoadEnable(true);
        orderListView.initLoadMore();
        orderListView.setOnMoreRefreshListener(new MoreListener());
        // The click is reported to VdsAgent first, then handled on the item id.
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // A row whose adapter item id equals R.id.show_more_layout only shows a toast.
                // Every other row toggles its slideLayout, which must exist in each row view, or
                // the visibility call throws a NullPointerException.
                if (id == R.id.show_more_layout) {
                    showToast("查看更多>>");
                } else {
                    LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.slideLayout);
                    if (linearLayout.getVisibility() == View.VISIBLE) {
                        linearLayout.setVisibility(View.GONE);
                    } else {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Binds the menu bars, the mask and the top-right icon.
        initSortViews();

    }

    /**
     * 初始化排序布局
     */
    private void initSortViews()
    {
        // All bars route their clicks to onClick.
        customerSortLayout=(LinearLayout)findViewById(R.id.ll_sort_customer);
        customerSortLayout.setOnClickListener(this);

        middleSortLayout=(LinearLayout)findViewById(R.id.ll_sort_middle );
        middleSortLayout.setOnClickListener(this);

        filterLayout=(LinearLayout)findViewById(R.id.ll_filter_order);
        filterLayout.setOnClickListener(this);

        topSortLayout =(LinearLayout)findViewById(R.id.ll_sort_top);
        topSortLayout.setOnClickListener(this);

        customerSortText=(TextView)findViewById(R.id.tv_sort_customer);
        middleSortText=(TextView)findViewById(R.id.tv_sort_middle);

        // Made visible while a pop menu is shown. Its click listener makes it consume taps, which
        // land in an empty onClick branch.
        maskView = findViewById(R.id.sift_zhezhao);
        maskView.setOnClickListener(this);

        topRightIcon=(ImageView)findViewById(R.id.iv_top_right);
        topRightIcon.setOnClickListener(this);
    }

    /**
     * 设置排序按钮箭头
     * @param textView 排序按钮文字
     * @param isUpArrow 是否显示向上的箭头
     */
    private void setSortArrow(TextView textView,boolean isUpArrow)
    {
        // Up arrow with red text marks an open menu; down arrow with normal text marks a closed
        // one.
        Drawable drawable=null;
        if(isUpArrow){
            drawable=getResources().getDrawable(R.drawable.public_icon_redup);
            textView.setTextColor(getResources().getColor(R.color.main_red));
        }else{
            drawable=getResources().getDrawable(R.drawable.temp_down);
            textView.setTextColor(getResources().getColor(R.color.tabbar_text_normal));
        }

        if(drawable!=null){
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * Opens a menu or closes it. If the open menu has the same key, it is just closed. Otherwise
     * the old menu is hidden and a new fragment is filled and shown under the mask.
     */
    private void showPopMenu(ArrayList<MenuItem> menuItems, int indexPath, SparseArray<Integer> anotherSelection, String key, ArrayList<Integer> multipleSelection, int numberOfSections)
    {
        // Both bars pass the key "sort", so pressing either one while a menu is open closes that
        // menu.
        if(popMenu!=null&&key.equals(popMenu.getKey())){
            hidePopMenu();
        }
        else{
            if(popMenu!=null)
                hidePopMenu();

            transaction=getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.short_menu_pop_in,
                    R.anim.short_menu_pop_out
            );

            if(popMenu!=null){
                transaction.remove(popMenu);
                popMenu = null;
            }

            // hidePopMenu calls releaseInstance before each new getInstance call made here.
            popMenu=PopMenuFragment.getInstance();
            popMenu.setMenuData(menuItems, indexPath, anotherSelection, key, numberOfSections);

            // The cast selects the ArrayList<Integer> overload of setSelections when passing null.
            if(multipleSelection==null)
                popMenu.setSelections((ArrayList<Integer>) null);
            else
                popMenu.setSelections(multipleSelection);

            // Selections come back through onSortSelected, and dismissal through onPopMenuDismiss.
            popMenu.setListener(this);

            // The fragment fills the popFragment container, and the mask goes up in the same step.
            transaction.replace(R.id.popFragment,popMenu).commitAllowingStateLoss();
            maskView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns true only when a menu was open; the arrows are reset either way.
     */
    private boolean hidePopMenu()
    {
        boolean ret = false;
        //将所有排序的箭头给还原
        setSortArrow(customerSortText, false);
        setSortArrow(middleSortText,false);
        if(popMenu!=null){
            transaction=getSupportFragmentManager().beginTransaction();
            transaction.remove(popMenu).commitAllowingStateLoss();
            maskView.setVisibility(View.GONE);
            //回收单例
            PopMenuFragment.releaseInstance();
            popMenu=null;
            ret=true;
        }

        return ret;
    }

    /**
     * Dispatches clicks by view id; the menu bars raise their arrow before toggling a menu, and
     * hidePopMenu lowers it again.
     */
    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        if (id == R.id.go_back) {
            finish();
        } else if (id == R.id.show_more_layout) {
            Intent goToDetail = new Intent(this, OrderListMoreActivity.class);
            startActivity(goToDetail);
        } else if (id == R.id.iv_top_right) {
            showToast("新增订单");
        } else if (id == R.id.ll_sort_customer) {
            setSortArrow(customerSortText, true);

            // Time menu: indexPath 1, no second selection, one section, and the shared
            // sortSelection list as its current choice.
            showPopMenu(latestMenuItems, 1, null, "sort", sortSelection, 1);
        } else if (id == R.id.sift_zhezhao) {

        } else if (id == R.id.ll_sort_middle) {
            setSortArrow(middleSortText, true);
            // Shares sortSelection with the time menu, so its single index is whatever the last
            // onSortSelected call wrote.
            showPopMenu(sortMenuItems, 1, null, "sort", sortSelection, 1);

        } else if (id == R.id.ll_filter_order) {
            showToast("筛选");
        }
    }

    /**
     * 构建请求参数
     * @param pagesize 分页大小
     */
    public  String buildRequestJson(int pagesize)
    {
        // Builds the request body. "type" comes from serviceNames[currentListType], the filter
        // fields go out empty with querySelf "0", and pageSize and pageIndex set the page. For the
        // first request that gives v43OrderListEmployeeService, queryType "thisquarter", pageSize
        // 10 and pageIndex 1. If a put throws, the exception is printed and the partly filled
        // object is still returned.
        requestParams = new JSONObject();

        try {
            requestParams.put("type",serviceNames[currentListType]);
            requestParams.put("deviceId", UserSession.getDeviceId(this));
            requestParams.put("entCode", UserSession.getEntCode());
            requestParams.put("queryType", queryType);
            requestParams.put("beginTime","");
            requestParams.put("endTime","");
            requestParams.put("querySelf","0");
            requestParams.put("examineStatus","");
            requestParams.put("custLevels","");
            requestParams.put("customerCodes","" );
            requestParams.put("deptCodes","");
            requestParams.put("employeeCodes","");
            requestParams.put("pageSize", pagesize);
            requestParams.put("pageIndex",pageIndex);
            requestParams.put("orderField","");
            requestParams.put("orderType","");

            Logger.info("OrderManageActivity", "getRequestParamsJson:" + requestParams.toString());
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return requestParams.toString();
    }

    /**
     * 网络请求订单列表
     */
    private void requestOrderList()
    {
        JSONObject jsonObject=new JSONObject();
        // The body goes out as the form field downlinkReqStr. Both callbacks only post a Message,
        // so the parsing and view updates run on handler's thread.
        RequestParams params = new RequestParams("downlinkReqStr", buildRequestJson(pageSize));
        SOSApplication.getAppDataHolder().post(this, AppConfig.getDownlinkUrl(), params, new ResponseHandler2()
        {

            @Override
            public boolean isDemo() {
                return false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
                Logger.info("OrderManageActivity", "网络请求返回值:" + statusCode);
                // 417795 makes handler undo the page step that onLoadMore made.
                Message msg=handler.obtainMessage();
                msg.obj=result;
                msg.what=417795;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String result) {
                Logger.info("OrderManageActivity", "网络请求返回值:" + result);
                Message msg=handler.obtainMessage();
                msg.obj=result;
                // 417793 sends the body to handleResponse.
                msg.what=417793;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Created during activity construction with the no-argument constructor, so it is bound to
     * that thread's Looper, the main thread for an activity.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 417793:
                    handleResponse((String)msg.obj);
                    break;
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                case 417795:
                    // Undoes onLoadMore so the next load-more asks for the same page again; for
                    // example, pageIndex 3 and offset 20 drop back to 2 and 10. Page 1 is never
                    // lowered.
                    if(pageIndex>1){
                        pageIndex-=1;
                        offset-=pageSize;
                    }
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 处理返回的信息
     * @param result 服务端返回的内容
     */
    private void handleResponse(String result)
    {
        // Expects {"result":"0","desc":…,"data":{"jsonData":[…]}}. An empty body is ignored. A
        // non-"0" result, or data equal to "[]", shows desc instead. A JSONException is printed
        // and stops parsing, keeping any rows already added.
        showToast(result);
        Logger.info("OrderManageActivity", result);
        String retCode="";
        String desc="";
        String data="";
        if(!TextUtils.isEmpty(result)){
            JSONObject jsonObject;
            JSONArray jsonArray;
            try {
                jsonObject=new JSONObject(result);
                if(jsonObject.has("result"))
                    retCode=jsonObject.get("result").toString();
                if(jsonObject.has("desc"))
                    desc=jsonObject.get("desc").toString();
                if(jsonObject.has("data"))
                    data=jsonObject.get("data").toString();
                // Missing keys leave retCode, desc and data as empty strings, so a body without
                // "result" takes the desc branch.
                if("0".equals(retCode)&&!"[]".equals(data)){
                    //分离汇总数据,即得到分页前的所有总计方面的数据
                    orderSummary=new OrderSummary();
                    JSONObject dataObject=new JSONObject(data);
                    // getJSONArray throws if "jsonData" is missing or not an array, and the catch
                    // below ends the handling.
                    jsonArray=dataObject.getJSONArray("jsonData");
                    if(jsonArray!=null&&jsonArray.length()>0){
                        // orders is replaced on the first page, and load-more pages are appended
                        // to the rows already shown.
                        if(orders==null||pageIndex==1)
                            orders=new ArrayList<>();

                        // Missing fields default to "" or 0 per row. A non-numeric orderSumMoney
                        // makes getInt throw, which drops the rest of the page but keeps earlier
                        // rows.
                        for(int i=0; i<jsonArray.length();i++){
                            String orderId="";
                            String orderCode="";
                            String employeeCode="";
                            String employeeName="";
                            String customerCode="";
                            String customerName="";
                            String lastUpdateTime="";
                            String createTime="";
                            String custLevels="";
                            String examineStatus="";
                            String hasGift="";
                            String hasDiscount="";
                            String orderCount="";
                            String totalMoney="";
                            String productCount="";
                            String jsonData="";
                            int orderSumMoney=0;

                            // Each element is re-parsed from its string form into its own
                            // JSONObject.
                            JSONObject object=new JSONObject(jsonArray.get(i).toString());
                            if(object.has("orderId"))     orderId=object.getString("orderId");
                            if(object.has("orderCode"))   orderCode=object.getString("orderCode");
                            if(object.has("employeeCode"))  employeeCode=object.getString("employeeCode");
                            if(object.has("employeeName")) employeeName=object.getString("employeeName");
                            if(object.has("customerCode")) customerCode=object.getString("customerCode");
                            if(object.has("customerName")) customerName=object.getString("customerName");
                            if(object.has("createTime")) createTime=object.getString("createTime");
                            if(object.has("lastUpdateTime")) lastUpdateTime=object.getString("lastUpdateTime");
                            if(object.has("orderSumMoney"))  orderSumMoney=object.getInt("orderSumMoney");
                            if(object.has("custLevels")) custLevels=object.getString("custLevels");
                            if(object.has("examineStatus")) examineStatus=object.getString("examineStatus");
                            if(object.has("hasGift")) hasGift=object.getString("hasGift");
                            if(object.has("hasDiscount")) hasDiscount=object.getString("hasDiscount");
                            if(object.has("orderCount")) orderCount=object.getString("orderCount");
                            if(object.has("totalMoney")) totalMoney=object.getString("totalMoney");
                            if(object.has("productCount")) productCount=object.getString("productCount");
                            if(object.has("data")) jsonData=object.get("data").toString();

                            List<OrderCustomer> customers=null;
                            // Nested customers are parsed only when "data" holds a non-empty,
                            // non-"[]" value; otherwise customers stays null. Each nested entry
                            // must contain all four keys, because getString and getInt throw when
                            // a key is absent.
                            if(!"".equals(jsonData)&&!"[]".equals(jsonData)&&object.has("data"))
                            {
                                JSONArray customerArray=object.getJSONArray("data");
                                if(customerArray!=null&&customerArray.length()>0){
                                    customers=new ArrayList<>();
                                    for(int j=0,len=customerArray.length();j<len;j++){
                                        JSONObject obj=new JSONObject(customerArray.get(j).toString());
                                        String subCustomerCode=obj.getString("customerCode");
                                        String  subCustomerName=obj.getString("customerName");
                                        int subOrderSumAmount=obj.getInt("orderSumAmount");
                                        int subProductCount=obj.getInt("productCount");
                                        OrderCustomer customer=new OrderCustomer();
                                        customer.setCustomerCode(subCustomerCode);
                                        customer.setCustomerName(subCustomerName);
                                        customer.setOrderSumAmount(subOrderSumAmount);
                                        customer.setProductCount(subProductCount);
                                        customers.add(customer);
                                    }
                                }
                            }

                            OrderInfo orderInfo=new OrderInfo();
                            orderInfo.setCustomers(customers);
                            orderInfo.setOrderId(orderId);
                            orderInfo.setOrderCode(orderCode);
                            orderInfo.setEmployeeCode(employeeCode);
                            orderInfo.setCustomerCode(customerCode);
                            orderInfo.setLastUpdateTime(lastUpdateTime);
                            orderInfo.setHasDiscount(hasDiscount);
                            orderInfo.setCustLevels(custLevels);
                            orderInfo.setExamineStatus(examineStatus);
                            orderInfo.setHasGift(hasGift);
                            orderInfo.setCreateTime(createTime);
                            orderInfo.setCustomerName(customerName);
                            // Stored as text, so an orderSumMoney of 1500 becomes "1500".
                            orderInfo.setOrderSumMoney(orderSumMoney+"");
                            orderInfo.setEmployeeName(employeeName);
                            orderInfo.setProductCount(productCount);
                            orderInfo.setTotalMoney(totalMoney);
                            orderInfo.setProductCount(productCount);
                            orders.add(orderInfo);
                        }
                        if(orders.size()>0)
                        {
                            // Types 2 to 4 use OrderListAdapter and types 0 and 1 use
                            // OrderSimpleAdapter; a later change of currentListType does not
                            // replace an adapter that already exists.
                            if(orderAdapter==null)
                            {
                                if(currentListType==typeEmployee||currentListType==typeProduct||currentListType==typeCustomer)
                                {
                                    orderAdapter=new OrderListAdapter(this,orders);
                                }
                                else if(currentListType==typeLatest||currentListType==typeAll)
                                {
                                    orderAdapter=new OrderSimpleAdapter(this,orders);
                                }
                            }
                            else{
                                orderAdapter.setData(orders);
                            }
                            orderSummary.setOrders(orders);
                            orderAdapter.notifyDataSetChanged();
                            // The adapter is set again on every response, so setSelection is
                            // needed to jump to the new page. With offset 10 after a second page,
                            // row 10 is selected.
                            orderListView.setAdapter(orderAdapter);
                            orderListView.setSelection(offset);
                            // Both the total and the order-count views read getOrderCount.
                            orderCountView.setText("总数量："+orderSummary.getOrderCount());
                            totalNumberView.setText("订单数："+orderSummary.getOrderCount());
                            totalMoneyView.setText("总金额："+orderSummary.getTotalMoney());
                        }
                        else{
                            orderListView.showNoMoreData();
                        }
                    }
                    else{
                        // Reached when jsonData is an empty array, which marks the end of paging.
                        orderListView.showNoMoreData();
                    }
                }
                else{
                    // desc is "" when the body lacks it, so this can show an empty toast.
                    showToast(desc);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showToast(String str)
    {
        // Shown for the long duration and routed through VdsAgent.showToast.
        Toast toast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        if(toast instanceof Toast)  {
            VdsAgent.showToast(toast);
        }else{
            toast.show();
        }
    }

    @Override
    public void onSortSelected(ArrayList sortSelection, String key, int numberOfSections)
    {
        // Only key "sort" with a two-element selection is handled; element 1 must be the picked
        // key string. Picking "thismonth" stores index 4, sets queryType to "thismonth" and the
        // label to 本月. Unknown keys store 0.
        hidePopMenu();
        if(key.equals("sort"))
        {
            if(sortSelection.size()==2)
            {
                String curr=(String) sortSelection.get(1);
                if(curr.equals(latestKey))//最近更新
                    this.sortSelection.set(0, 0);
                else if(curr.equals(todayKey))//今日
                    this.sortSelection.set(0,1);
                else if(curr.equals(yesterdayKey))//昨日
                    this.sortSelection.set(0,2);
                else if(curr.equals(thisWeekKey))//本周
                    this.sortSelection.set(0,3);
                else if(curr.equals(thisMonthKey))//本月
                    this.sortSelection.set(0,4);
                else if(curr.equals(thisQuarterKey))//本季度
                    this.sortSelection.set(0,5);
                else
                    this.sortSelection.set(0,0);//默认选择最近更新一项


                // Runs after the time-key chain, so a money pick keeps 0 and a time-sort pick
                // overwrites it with 1.
                if(curr.equals(sortByMoneyKey))//按金额排序
                    this.sortSelection.set(0,0);
                else if(curr.equals(sortByTimeKey))//按时间排序
                    this.sortSelection.set(0,1);

                setSortLabel(curr);
            }
        }
    }

    /**
     * Time keys replace queryType and customerSortText. Sort keys change only middleSortText. A
     * key outside both sets becomes queryType and changes no label.
     */
    private void setSortLabel(String action)
    {
        if(!action.equals(sortByMoneyKey)&&!action.equals(sortByTimeKey))
            queryType =action;
        if(action.equals(latestKey))
            customerSortText.setText("最近更新");
        else if(action.equals(todayKey))
            customerSortText.setText("今日");
        else if(action.equals(yesterdayKey))
            customerSortText.setText("昨日");
        else if(action.equals(thisWeekKey))
            customerSortText.setText("本周");
        else if(action.equals(thisMonthKey))
            customerSortText.setText("本月");
        else if(action.equals(thisQuarterKey))
            customerSortText.setText("本季度");
        else if(action.equals(sortByMoneyKey))
            middleSortText.setText("按金额排序");
        else if(action.equals(sortByTimeKey))
            middleSortText.setText("按时间排序");

        // Shows the picked key together with the queryType now in force.
        showToast(action + "排序执行"+ queryType);
    }

    /**
     * Dismissal needs no handling; onSortSelected already closes the menu.
     */
    @Override
    public void onPopMenuDismiss(ArrayList<Integer> currentSelections, int type)
    {
    }

    /**
     * Load-more callback registered on orderListView; only onLoadMore does any work.
     */
    class MoreListener implements LoadMoreListView.OnLoadMoreListener {

        @Override
        public void onRefresh() {
        }
        @Override
        public void onLoadMore() {
            // The page is advanced before the request, for example offset 0 to 10 and pageIndex 1
            // to 2; handler rolls it back if the request fails.
            offset+=pageSize;
            pageIndex+=1;
            requestOrderList();
        }

        @Override
        public void onScrollIdle() {

        }
    }
}
