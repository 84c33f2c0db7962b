/*
 * Lists past visit records of the 市场调查 work type in a pull-to-refresh list and opens the detail
 * screen for a tapped record. A WorkHistoryLoader created in initData posts its results to
 * handler. Every message first clears the progress dialog and the pull spinner, then shows a
 * network alert or swaps in the new surveys list and redraws. Pull-down refresh repeats the query
 * with requestTypeHistory, and SurveyAdapter reads the surveys field on each call so the list
 * reflects the latest reply.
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
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

/**
 * 拜访：市场调查
 */
public class MarketSurveyActivity extends BaseActivity implements View.OnClickListener, PtrFrameLayout.OnRefreshListener {
    private ImageView leftImage;
    private TextView titleText;
    private Button rightButton;
    private PtrClassicDefaultFrameLayout refreshLayout;
    private ListView listView;
    private SurveyAdapter adapter;
    private List<WorkHistory> surveys;

    private WorkHistoryLoader loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createProgress("请稍候…", "正在获取历史拜访记录");
        // initListeners needs leftImage, which is only set in initView, so initView must already
        // have run before this call.
        initListeners();
        initData();
    }

    private void initListeners() {
        leftImage.setOnClickListener(this);
    }

    @Override
    public void initData() {
        loader = new WorkHistoryLoader(this, handler);
        // The same 市场调查 work content is looked up here and again in onRefresh, so both loads query
        // one type.
        loader.fetchTypeHistory(loader.findWorkContent("市场调查"));
    }

    @Override
    public void initView() {
        leftImage = (ImageView) findViewById(R.id.top_left_imgBtn);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        titleText.setText("市场调查");
        rightButton = (Button) findViewById(R.id.top_right_btn);
        rightButton.setVisibility(View.GONE);
        adapter = new SurveyAdapter();
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.xListView_ptr);
        listView = (ListView) findViewById(R.id.xListView);
        refreshLayout.setOnRefreshListener(this);
        listView.setAdapter(adapter);
        // The refresh header shows the time the screen was built, in month, day, hour and minute
        // form.
        refreshLayout.setRefreshTime(NetworkUtil2.formatDate(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Reads the record at the tapped position from surveys and passes its code, detail
                // XML and type to DynamicDetailActivity under the keys code, xml and moduleId.
                WorkHistory w = surveys.get(position);
                Intent in = new Intent(MarketSurveyActivity.this, DynamicDetailActivity.class);
                in.putExtra("code", w.getCode());
                in.putExtra("xml", w.getDetailXml());
                in.putExtra("moduleId", w.getType());
                startActivity(in);
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_market_survey;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both calls run before the switch, so any reply, including an error, ends the loading
            // dialog and the pull-to-refresh animation.
            dissmissProgress();
            refreshLayout.refreshComplete();
            switch (msg.what) {
                // Each of the three failure codes opens a one-button alert with its own network
                // message; the previous rows stay on screen.
                case 1048594:
                    showDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.net_error_tips), "确定", null);
                    break;
                case 1048593:
                    showDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.net_timeout_tips), "确定", null);
                    break;
                case 1048595:
                    showDialog(getResources().getString(R.string.prompt),
                            getResources().getString(R.string.network_unavailable), "确定", null);
                    break;
                case 1048592:
                case 1048596:
                    // Either success code swaps in msg.obj as the new list; the cast is unchecked,
                    // so the payload must be a List of WorkHistory.
                    surveys = (List<WorkHistory>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Opens a single-button alert with the given title, message and button label; pressing the
     * button does nothing more.
     */
    public void showDialog(String title, String msg, String btnMsg, String btnTwoMsg) {
        DialogHelper.getInstance(this).showAlert(title, msg, btnMsg, new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // The header time is updated before the request, and the rows change only once handler
        // gets the reply.
        refreshLayout.setRefreshTime(NetworkUtil2.formatDate(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
        loader.requestTypeHistory(loader.findWorkContent("市场调查"));
    }

    /**
     * Holds the four text views of one row, stored in the row's tag so recycling can reuse them.
     */
    class ViewHolder {
        TextView franchiserNumberView;
        TextView addressView;
        TextView farmerNumberView;
        TextView dateView;
    }

    class SurveyAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(MarketSurveyActivity.this);

        @Override
        public int getCount() {
            // Zero rows while surveys is still null, before the first reply.
            return surveys == null ? 0 : surveys.size();
        }

        @Override
        public Object getItem(int position) {
            return surveys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only a row with no recycled view is inflated and given a fresh holder; otherwise the
            // holder is read back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.market_survey_item, null);
                holder.franchiserNumberView = (TextView) convertView.findViewById(R.id.franchiser_number);
                holder.dateView = (TextView) convertView.findViewById(R.id.survey_date);
                holder.farmerNumberView = (TextView) convertView.findViewById(R.id.farmer_number);
                holder.addressView = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each row shows the record's date as month and day, its address, the agency count
            // labeled 经销商 and the farmer count labeled 养殖户.
            holder.dateView.setText(NetworkUtil2.formatDate(surveys.get(position).getDate(), "MM月dd日"));
            holder.addressView.setText(surveys.get(position).getAddress());
            holder.franchiserNumberView.setText("经销商:" + surveys.get(position).getAgencyNum());
            holder.farmerNumberView.setText("养殖户:" + surveys.get(position).getFarmerNum());

            return convertView;
        }
    }
}
