/*
 * Shows a pull-to-refresh list of past work records for the "参观交流" work content, and opens a
 * detail screen when a record is tapped. A WorkHistoryLoader is built with this activity's
 * handler. The first load starts in initData and later ones start in onRefresh. The handler takes
 * a list out of certain incoming messages, replaces salesLeads with it and tells the adapter to
 * redraw. The adapter and the click listener both read salesLeads directly, so that field is the
 * state they share with the handler.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.dao.WorkHistory;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

public class VisitAndCommunicationActivity extends BaseActivity implements View.OnClickListener, PtrFrameLayout.OnRefreshListener {
    private ImageView backButton;
    private TextView titleView;
    private Button rightButton;
    /**
     * Created in initData and reused by onRefresh, so a pull can only be handled after initData
     * has run.
     */
    private WorkHistoryLoader presenter;
    private PtrClassicDefaultFrameLayout refreshLayout;
    private ListView listView;
    private WorkHistoryAdapter adapter;
    /**
     * Null until the first list message arrives; getCount treats null as zero rows. Each list
     * message replaces the whole field rather than adding to it.
     */
    private List<WorkHistory> salesLeads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress created here is dismissed in handleMessage after any message, whatever its
        // code.
        createProgress("请稍候…", "正在获取历史拜访记录");
        // Uses backButton, which only initView assigns, so initView must already have run before
        // this call.
        initListeners();
        initData();
    }

    @Override
    public void initData() {
        presenter = new WorkHistoryLoader(this, handler);
        // Looks up the work content for the label "参观交流" and loads its history; onRefresh repeats
        // the same lookup with requestTypeHistory.
        presenter.fetchTypeHistory(presenter.findWorkContent("参观交流"));
    }

    @Override
    public void initView() {
        backButton = (ImageView) findViewById(R.id.top_left_imgBtn);
        titleView = (TextView) findViewById(R.id.top_activity_name);
        titleView.setText("参观交流");
        rightButton = (Button) findViewById(R.id.top_right_btn);
        rightButton.setVisibility(View.GONE);

        adapter = new WorkHistoryAdapter();
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.xListView_ptr);
        listView = (ListView) findViewById(R.id.xListView);
        refreshLayout.setOnRefreshListener(this);

        listView.setAdapter(adapter);
        // Seeds the pull header's time label with the current time as month/day hour:minute, the
        // same format onRefresh writes on each pull.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));

        // 点击item跳转到detail
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The row position indexes salesLeads directly, because the adapter renders
                // salesLeads in order and no header is added here. The record's code, detail XML
                // and type go to the detail screen as "code", "xml" and "moduleId".
                Logger.info("VisitAndCommunicationActivity", "点击item的position:" + position);
                Intent i = new Intent(VisitAndCommunicationActivity.this, DynamicDetailActivity.class);
                i.putExtra("code", salesLeads.get(position).getCode());
                i.putExtra("xml", salesLeads.get(position).getDetailXml());
                i.putExtra("moduleId", salesLeads.get(position).getType());
                startActivity(i);
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_visit_communication;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                finish();
                break;
        }
    }

    /**
     * A Handler bound to the looper of the thread that constructs the activity, so its
     * handleMessage runs there and can touch the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Two codes carry a list in msg.obj, and both replace salesLeads. Three others leave
            // the data alone and show a prompt with the timeout, error or network-unavailable
            // string resource.
            switch (msg.what) {
                case 1048592:
                    salesLeads = (List<WorkHistory>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case 1048596:
                    salesLeads = (List<WorkHistory>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case 1048593:
                    showDialog(getResources().getString(
                            R.string.prompt), getResources()
                            .getString(R.string.net_timeout_tips), "确定", null);
                    break;
                case 1048594:
                    showDialog(getResources().getString(
                            R.string.prompt), getResources()
                            .getString(R.string.net_error_tips), "确定", null);
                    break;
                case 1048595:
                    showDialog(
                            getResources().getString(R.string.prompt),
                            getResources().getString(
                                    R.string.network_unavailable), "确定",
                            null);
                    break;
            }
            // Runs for every message, including codes not listed, so both the initial progress and
            // the pull spinner stop after any reply.
            dissmissProgress();
            refreshLayout.refreshComplete();
        }

        ;
    };

    private void initListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * Shows nothing once the activity is finishing, since its window is going away. The dialog's
     * button listener has an empty body.
     */
    public void showDialog(String title, String message, String plus,
                           String minus) {
        if (!(this.isFinishing())) {

            DialogHelper.getInstance(this).showPromptDialog(title, message, plus,
                    new DialogHelper.DialogButtonListener() {

                        @Override
                        public void onDialogBottonButtonClick() {

                        }
                    });
        }
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // Stamps the header with the pull time before asking the loader again; handleMessage's
        // refreshComplete later stops the spinner.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
        presenter.requestTypeHistory(presenter.findWorkContent("参观交流"));
    }

    class WorkHistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public WorkHistoryAdapter() {
            inflater = LayoutInflater.from(VisitAndCommunicationActivity.this);
        }

        @Override
        public int getCount() {
            return salesLeads == null ? 0 : salesLeads.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself as an Integer rather than the record; the click listener
            // reads salesLeads instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.visit_communication_item, null);
                holder.dateView = (TextView) convertView.findViewById(R.id.date);
                holder.importFromView = (TextView) convertView.findViewById(R.id.importFrom);
                holder.farmerNumberView = (TextView) convertView.findViewById(R.id.farmer_number);
                holder.salesNumberView = (TextView) convertView.findViewById(R.id.sales_number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.dateView.setText(NetworkUtil2.formatTime(salesLeads.get(position).getDate(), "MM月dd日"));
            holder.importFromView.setText(salesLeads.get(position).getSubjectName());
            holder.farmerNumberView.setText("养殖户:" + salesLeads.get(position).getFarmerNum());
            holder.salesNumberView.setText("定金:" + salesLeads.get(position).getDeposit());
            return convertView;
        }
    }

    /**
     * Tag object holding one row's four text views, attached to the row view in getView.
     */
    class ViewHolder {
        TextView dateView;
        TextView importFromView;
        TextView farmerNumberView;
        TextView salesNumberView;
    }

}
