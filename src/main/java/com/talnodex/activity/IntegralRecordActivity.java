/*
 * Pages through the user's points records from a server into a load-more list. onCreate builds the
 * views and requests the first page. loadIntegrals posts a JSON body built by buildRequestJson,
 * and the network callbacks pass the outcome to the handler, which calls parseResponse on success
 * or shows an error toast. parseResponse turns each data row into an IntegralItem, stores the last
 * row's id in nextId as the cursor for the next request, and creates or extends the adapter.
 * Reaching the list end runs LoadMoreCallback.onLoadMore, which advances offset and requests
 * again, so nextId and offset carry state from one page to the next.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.IntegralRecordAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.http.RequestParams;
import com.talnodex.entity.IntegralItem;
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

public class IntegralRecordActivity extends Activity implements View.OnClickListener {


    private TextView backButton;
    private ClassicLoadMoreListView listView;
    private IntegralRecordAdapter adapter;
    /**
     * Row index the list scrolls to after a page is shown. It grows by pageSize on each load-more:
     * 0, then 10, then 20.
     */
    public int offset = 0;
    /**
     * Paging cursor sent with every request. It starts at 0 for the first page and then takes the
     * "id" of the last row of the latest non-empty page.
     */
    public int nextId;
    public int pageSize = 10;

    /**
     * Keeps the lastUpdateTime from the most recent response that carried one.
     */
    private String lastUpdateTime = "";

    /**
     * Holds only the rows of the latest page. A new list is made for each non-empty page, and the
     * adapter keeps the earlier rows.
     */
    List<IntegralItem> integralList;

    private static final int REQUEST_SUCC = 0x00066001;
    private static final int REQUEST_FAILURE = 0x00066002;
    private static final int REQUEST_TIMEOUT = 0x00066004;
    private static final int REQUEST_ERROR = 0x00066003;
    /**
     * The handler moves network results onto the thread that built the activity, so parsing and
     * list updates run where views may be touched. Each case is keyed by msg.what.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FAILURE:
                    showToast(getResources().getString(R.string.log_in_time_out));
                    break;
                case REQUEST_SUCC:
                    // For REQUEST_SUCC, obj is the raw response body set by onSuccess.
                    String json = (String) msg.obj;
                    parseResponse(json);
                    break;
                case REQUEST_TIMEOUT:
                    showToast(getResources().getString(R.string.log_in_no_net));
                    break;
                case REQUEST_ERROR:
                    showToast(getResources().getString(R.string.log_in_net_error));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_record);
        initViews();
        // The first request goes out with nextId 0, since no page has been parsed yet.
        loadIntegrals();
    }


    private void initViews(){
        backButton = (TextView)this.findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        listView = (ClassicLoadMoreListView) this.findViewById(R.id.xListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
            }


        });

        // Turns on footer loading and installs LoadMoreCallback, which fetches the next page.
        listView.setPullLoadEnable(true);
        listView.initLoadMore();
        listView.setOnMoreRefreshListener(new LoadMoreCallback());

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.go_back) {
            finish();
        }
    }

    /**
     * Builds the request body from the device id, the given page size and the current nextId
     * cursor; lastUpdateTime is always sent as an empty string. If a put throws, the error is
     * printed and the fields added so far are still returned. Example: on the first page this
     * gives pageSize 10 and nextId 0.
     */
    public String buildRequestJson(int size) {
        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", UserSession.getDeviceId(this));
            object.put("pageSize", size);
            object.put("nextId", nextId);
            object.put("lastUpdateTime", "");

            Logger.info("IntegralRecordActivity", "getRequestParamsJson:"
                    + object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    private void loadIntegrals() {
        JSONObject jsonObject = new JSONObject();

        // The JSON body travels as the single form parameter "integralReqStr".
        RequestParams params = new RequestParams("integralReqStr",
                buildRequestJson(pageSize));
        SOSApplication.getAppDataHolder().request(this, AppConfig.getIntegralRecordUrl(),
                params, new ResponseHandler2() {

                    @Override
                    public boolean isDemo() {
                        return false;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        Logger.info("IntegralRecordActivity", "网络请求返回值:" + responseString);
                        // Parsing is deferred to the handler rather than done inside the callback,
                        // so list and adapter changes happen on the handler's thread.
                        Message msg = handler.obtainMessage();
                        msg.obj = responseString;
                        msg.what = REQUEST_SUCC;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        Logger.info("IntegralRecordActivity", "网络请求返回值:" + statusCode);
                        Message msg = handler.obtainMessage();
                        // The REQUEST_ERROR case ignores obj and shows a fixed network-error
                        // toast.
                        msg.obj = responseString;
                        msg.what = REQUEST_ERROR;
                        handler.sendMessage(msg);
                    }
                });
    }

    private void parseResponse(String jsonStr) {
        Logger.info("IntegralRecordActivity", jsonStr);
        // A null or empty body is dropped silently: no toast and no list change.
        if (!TextUtils.isEmpty(jsonStr)) {
            String result = "";
            String desc = "";

            JSONObject jsonObject;
            JSONArray jsonArray;
            try {
                // 网络返回的json

                jsonObject = new JSONObject(jsonStr);
                // A missing "result" or "desc" stays "", so a body without "result" takes the
                // error branch and shows an empty toast.
                if (jsonObject.has("result")) {
                    result = jsonObject.get("result").toString();
                }
                if (jsonObject.has("desc")) {
                    desc = jsonObject.get("desc").toString();
                }

                if (jsonObject.has("lastUpdateTime")) {
                    lastUpdateTime = jsonObject.get("lastUpdateTime").toString();
                }

                // 如果result的0，代表正确返回
                if ("0".equals(result)) {
                    // getJSONArray throws when "data" is absent. The catch below then only prints
                    // the error, and the list is left unchanged.
                    jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        integralList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = new JSONObject(jsonArray.get(i)
                                    .toString());
                            // Each row must hold these four numeric fields. If any row lacks one,
                            // the exception abandons the whole page, including rows already
                            // parsed.
                            int integralCode = object.getInt("integralCode");
                            int integral = object.getInt("integral");
                            long integralDayTime = object.getLong("integralDayTime");
                            long createon = object.getLong("createon");

                            IntegralItem item = new IntegralItem(integralCode, integral, integralDayTime, createon);

                            integralList.add(item);
                        }

                        // The cursor comes from the last row's "id". Example: if a page returns
                        // ids 31 to 40, nextId becomes 40 for the next request.
                        JSONObject last = new JSONObject(jsonArray.get(jsonArray.length() - 1).toString());
                        nextId = last.getInt("id");

                        if (integralList.size() > 0) {
                            // The first page creates the adapter around its list. Later pages are
                            // appended through addRecords.
                            if (adapter == null) {
                                adapter = new IntegralRecordAdapter(getApplicationContext(), integralList);
                            } else {
                                adapter.addRecords(integralList);
                            }
                            adapter.notifyDataSetChanged();
                            // The adapter is set again after each page, so the list is scrolled
                            // back to offset. Example: after the first load-more, offset is 10 and
                            // row 10, the first row of the new page, is shown.
                            listView.setAdapter(adapter);
                            listView.setSelection(offset);
                        } else {
                            listView.onNoMoreData();
                        }
                    } else {
                        // An empty "data" array tells the list there are no more records.
                        listView.onNoMoreData();
                    }
                } else {
                    // A result other than "0" shows the server's desc text as the message.
                    showToast(desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * makeText always returns a Toast, so the analytics agent's showToast path is the one taken.
     */
    private void showToast(String content) {
        Toast toast = Toast.makeText(this, content, Toast.LENGTH_LONG);
        if (toast instanceof Toast) {
            VdsAgent.showToast(toast);
        } else {
            toast.show();
        }
    }

    /**
     * Only onLoadMore acts; idle-scroll and refresh events do nothing.
     */
    class LoadMoreCallback implements LoadMoreListView.OnLoadMoreListener {

        @Override
        public void onScrollIdle() {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onLoadMore() {
            // offset grows before the request is made, whether or not the request later succeeds.
            offset += pageSize;
            loadIntegrals();
        }

    }

}
