/*
 * Shows a paged list of orders with running totals, fetched one page at a time from the order
 * search URL. onCreate builds the views and asks for page one, and each scroll to the bottom
 * advances pageIndex and offset and asks again. Network callbacks only post a Message to the
 * handler, so parsing, toasts and view updates run on the main thread. Rows are appended to one
 * adapter, and every order is also added to summary, which feeds the three total labels. A network
 * failure or a malformed reply steps the page counters back, so the next load asks for that page
 * again.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.OrderItemExtAdapter;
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
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看更多
 */
public class OrderListMoreActivity extends Activity implements View.OnClickListener {
    private TextView backView;
    private TextView orderCountView;
    private TextView totalNumberView;
    private TextView totalMoneyView;
    private ClassicLoadMoreListView listView;
    private OrderItemExtAdapter adapter;
    /**
     * Holds only the rows of the latest page. It is replaced on each reply, and its contents are
     * appended to the adapter.
     */
    private List<OrderCustomer> orderList;
    /**
     * Created on the first successful reply and then kept, so its count and money accumulate over
     * all pages loaded.
     */
    private OrderSummary summary;
    /**
     * Rebuilt by each buildRequestJson call; only its string form leaves that method.
     */
    JSONObject requestJson;

    /**
     * Offset and pageIndex move together, so offset stays (pageIndex - 1) * pageSize; for example,
     * pageIndex 3 gives offset 20. Offset is also the list position scrolled to after a page
     * arrives.
     */
    public int offset =0;
    public int pageSize =10;//一次请求10条数据
    public int pageIndex =1; //页码索引
    /**
     * Selects the second entry of serviceNames as the request type.
     */
    private int typeIndex =1;// 服务名索引
    private int statusNone =0;
    private int statusOne =1;
    private int statusTwo =2;
    private int statusThree =3;
    private int statusFour=4;

    private String[] serviceNames = {"v43OrderSearchEmployeeService","v43OrderSearchCustomerService","v43OrderSearchProductService"};
    /**
     * Created while the activity is constructed on the main thread, so messages from the network
     * callbacks are handled there. The codes are plain ints shared with requestOrderList: 417793
     * carries the reply body and 417795 marks a failure.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 417793:
                    handleResponse((String) msg.obj);
                    break;
                // Only shows a message and leaves the page counters as they are.
                case 417794:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                // Undoes the page advance before telling the user, so the next load-more asks for
                // the same page again.
                case 417795:
                    rollbackPage();
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
                case 417796:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list_more);
        initViews();

        // Loads the first page at once, with pageIndex 1 and offset 0.
        requestOrderList();
    }


    private void initViews(){

        backView = (TextView) findViewById(R.id.go_back);
        backView.setOnClickListener(this);

        orderCountView = (TextView) findViewById(R.id.order_count);
        totalNumberView = (TextView) findViewById(R.id.total_number);
        totalMoneyView = (TextView) findViewById(R.id.total_money);

        listView = (ClassicLoadMoreListView) findViewById(R.id.xListView);
        listView.setPullLoadEnable(true);
        listView.initLoadMore();
        // Scrolling to the end calls LoadMoreHandler.onLoadMore, which drives every later page.
        listView.setOnMoreRefreshListener(new LoadMoreHandler());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares the row id with a footer resource id; a match only shows a toast.
                if(id ==R.id.listView_bottom_more){
                    showToast("查看更多>>");
                } else {
                    // Other rows toggle their own slideLayout between visible and gone, so a
                    // second tap hides it again.
                    LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.slideLayout);
                    if(linearLayout.getVisibility()==View.VISIBLE){
                        linearLayout.setVisibility(View.GONE);
                    } else {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.go_back) {
            finish();
        }
    }

    class LoadMoreHandler implements LoadMoreListView.OnLoadMoreListener{

        @Override
        public void onPullRefresh() {
        }
        @Override
        public void onLoadMore() {
            // Advances both counters before the request so that buildRequestJson sends the next
            // page; rollbackPage reverses this on failure. For example, pageIndex 1 and offset 0
            // become pageIndex 2 and offset 10.
            offset +=pageSize;
            pageIndex++;
            requestOrderList();
        }
        @Override
        public void onScrollStateChanged() {
        }
    }

    /*
     * requestJson封装请求json
     */
    public String buildRequestJson(int size)
    {
        // Only the page size and pageIndex change between calls. Type, device and enterprise codes
        // come from fields and the session, and every filter is sent empty with a fixed quarter
        // query.
        requestJson = new JSONObject();
        try {
            requestJson.put("type", serviceNames[typeIndex]);
            requestJson.put("deviceId", UserSession.getDeviceId(this));
            requestJson.put("entCode", UserSession.getEntCode());
            requestJson.put("queryType", "quarter");
            requestJson.put("beginTime", "");
            requestJson.put("endTime", "");
            requestJson.put("querySelf", "0");
            requestJson.put("examineStatus", "");
            requestJson.put("custLevels", "");
            requestJson.put("customerCodes", "");
            requestJson.put("deptCodes", "");
            requestJson.put("pageSize", size);
            requestJson.put("pageIndex", pageIndex);
            requestJson.put("orderField", "");
            requestJson.put("orderType", "");
            Logger.debug("OrderManageActivity", "getRequestParamsJson:" + requestJson.toString());
        } catch (JSONException e) {
            // If a put fails, the method still returns whatever fields were set before it.
            e.printStackTrace();
        }

        return requestJson.toString();
    }

    private void requestOrderList(){
        JSONObject param = new JSONObject();
        // The whole request travels as one JSON string under the downlinkReqStr form parameter.
        RequestParams requestParams = new RequestParams("downlinkReqStr" , buildRequestJson(pageSize));
        SOSApplication.getAppDataHolder().sendRequest(this, AppConfig.getOrderSearchUrl(), requestParams, new ResponseHandler2(){
            @Override
            public boolean isDemo(){
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response){
                Logger.debug("OrderManageActivity", "网络请求返回值:" + response);
                // Parsing is handed to the handler so that it and the view updates run on the main
                // thread rather than in this callback.
                Message message = OrderListMoreActivity.this.handler.obtainMessage();
                message.obj = response;
                message.what = 417793;
                OrderListMoreActivity.this.handler.sendMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){
                Logger.debug("OrderManageActivity", "网络请求返回值:" + statusCode);
                Message message = OrderListMoreActivity.this.handler.obtainMessage();
                // The body is attached, but for this code the handler only rolls back the page and
                // shows a network error.
                message.obj = response;
                message.what = 417795;
                OrderListMoreActivity.this.handler.sendMessage(message);
            }
        });
    }

    private void handleResponse(String response) {
        Logger.debug("OrderManageActivity", response);
        // An empty body returns with the counters still advanced and nothing shown.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            String result = "";
            String desc = "";
            String data = "";
            // Each of result, desc and data falls back to an empty string when absent, so a
            // missing result counts as failure below.
            if (jsonObject.has("result")) {
                result = jsonObject.get("result").toString();
            }
            if (jsonObject.has("desc")) {
                desc = jsonObject.get("desc").toString();
            }
            if(jsonObject.has("data")){
                data = jsonObject.get("data").toString();
            }

            // Success needs result to be exactly "0" and data to be anything but the literal "[]".
            // Anything else shows desc, which may be empty, and keeps the counters advanced.
            if ("0".equals(result) && !("[]".equals(data))) {
                if (summary == null) {
                    summary = new OrderSummary();
                }
                JSONObject dataJson = new JSONObject(data);
                // getJSONArray throws when jsonData is missing or not an array, which lands in the
                // catch and rolls the page back.
                JSONArray summaryJSONArray = dataJson.getJSONArray("jsonData");
                if(summaryJSONArray == null || summaryJSONArray.length()<=0){
                    // An empty page means the server has no more rows; the counters stay advanced
                    // here.
                    listView.showNoMoreData();
                    return;
                }
                // Orders go into page-local lists first, so if getString or getInt throws on any
                // item, neither summary nor the adapter sees a partial page.
                orderList = new ArrayList<OrderCustomer>();
                List<OrderInfo> pageOrders = new ArrayList<OrderInfo>();
                for(int i = 0; i < summaryJSONArray.length(); i++) {

                    JSONObject jsonSummary = new JSONObject(summaryJSONArray.get(i).toString());

                    String orderId =           jsonSummary.getString("orderId");
                    String orderCode =         jsonSummary.getString("orderCode");
                    String employeeCode =      jsonSummary.getString("employeeCode");
                    String employeeName =      jsonSummary.getString("employeeName");
                    String customerCode =      jsonSummary.getString("customerCode");
                    String customerName =      jsonSummary.getString("customerName");
                    String createTime =        jsonSummary.getString("createTime");
                    String lastUpdateTime =    jsonSummary.getString("lastUpdateTime");
                    // orderSumMoney must be numeric, or getInt throws and the whole page is
                    // dropped. It is stored as text in OrderInfo and as a number in OrderCustomer.
                    int orderSumMoney =        jsonSummary.getInt("orderSumMoney");
                    String custLevels =        jsonSummary.getString("custLevels");
                    String examineStatus =     jsonSummary.getString("examineStatus");
                    String hasGift =           jsonSummary.getString("hasGift");
                    String hasDiscount =       jsonSummary.getString("hasDiscount");

                    OrderInfo orderInfo = new OrderInfo();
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
                    orderInfo.setOrderSumMoney("" + orderSumMoney);
                    orderInfo.setEmployeeName(employeeName);
                    pageOrders.add(orderInfo);

                    OrderCustomer orderCustomer = new OrderCustomer();
                    orderCustomer.setCustomerName(customerName);
                    orderCustomer.setOrderSumAmount(orderSumMoney);
                    orderList.add(orderCustomer);
                }
                for (OrderInfo info : pageOrders) {
                    summary.add(info);
                }
                if(orderList.size()>0){
                    // The first page creates the adapter with this list and later pages append to
                    // it, so rows accumulate across loads.
                    if (adapter == null) {
                        adapter = new OrderItemExtAdapter(this, orderList);
                    } else {
                        adapter.addEntries(orderList);
                    }
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                    // Scrolls to the first row of the page just added; for the second page offset
                    // is 10, which is the eleventh row.
                    listView.setSelection(offset);   //设置listview显示的位置

                    // Both count labels show summary.getOrderCount(), and the money label shows
                    // summary.getTotalMoney() over all pages loaded so far.
                    orderCountView.setText("总数量：" + summary.getOrderCount());
                    totalNumberView.setText("订单数：" + summary.getOrderCount());
                    totalMoneyView.setText("总金额：" + summary.getTotalMoney());
                } else {
                    listView.showNoMoreData();
                }
            }else{
                showToast(desc);//请求失败
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply is handled like a network failure so that the page can be
            // requested again.
            rollbackPage();
        }
    }

    private void rollbackPage() {
        // Never goes below page one: a failure on the first page leaves pageIndex 1 and offset 0.
        if (pageIndex > 1) {
            pageIndex--;
            offset -= pageSize;
        }
    }

    private void showToast(String content){
        // Every message uses LENGTH_LONG, including the server's desc text.
        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }

}
