/*
 * Shows a pull-to-refresh list of entries supplied by AccompanyOrgLoader, and returns the tapped
 * entry's code and name to the calling screen with RESULT_OK. The loader reports back through
 * onResult2 with a Message. That message is forwarded to the handler, so list updates and dialogs
 * run on the thread that created it. onCreate shows a progress dialog, then initData asks the
 * loader for cached data. A pull gesture asks it to load again. Each result, success or failure,
 * hides the dialog and ends the refresh animation.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.AccompanyOrgAdapter;
import com.talnodex.handler.AccompanyOrgLoader;
import com.talnodex.handler.BaseHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

@NickName(value = "pfrylb")
public class AccompanyListActivity extends BaseActivity implements View.OnClickListener, BaseHandler.HandlerListener, PtrFrameLayout.OnRefreshListener {

    private ListView listView;
    private AccompanyOrgLoader helper;
    private AccompanyOrgAdapter adapter;
    private PtrClassicDefaultFrameLayout refreshLayout;
    private TextView titleText, backText, rightText;// 标题，返回，右边按钮

    /**
     * Created during construction, so it is bound to the looper of the constructing thread. The
     * progress dialog and refresh indicator are cleared before the switch, so even a message with
     * an unknown code ends the waiting state.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            dissmissProgress();
            refreshLayout.refreshComplete();
            switch (msg.what) {
                case 65537:
                    // Code 65537 carries the loaded list in obj. The adapter is handed that list
                    // and redrawn.
                    adapter.setOrgs((List) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 65538:
                    // 连接超时提示
                    showTipDialog("提示", "连接服务器超时，请重试", "确定");
                    break;
                case 65539:
                    // 网络错误提示
                    showTipDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createProgress("温馨提示", "正在获取陪访人员");
        initData();
    }

    /**
     * The button callback is empty, so the dialog offers no retry; the user pulls to refresh
     * instead.
     */
    public void showTipDialog(String title, String tipString, String buttonText) {
        DialogHelper.getInstance(this).showPromptDialog(title, tipString, buttonText, new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }

    @Override
    public void initData() {
        // Needs initView to have run first, since listView is used below. The loader gets this
        // activity as its listener, so its results come back through onResult2.
        helper = new AccompanyOrgLoader(context, this);
        adapter = new AccompanyOrgAdapter(context);
        listView.setAdapter(adapter);
        // The cached list arrives later as a message, not as a return value.
        helper.notifyCached();
    }

    @Override
    public void initView() {
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.listview_ptr);
        listView = (ListView) findViewById(R.id.listview);
        refreshLayout.setOnRefreshListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                UserTrackLogger.recordTitleClick("lb");

                Intent intent = new Intent();
                // The position indexes the adapter's own list, so the result matches the row the
                // user tapped.
                intent.putExtra("code", adapter.getOrg(position).getCode());
                intent.putExtra("name", adapter.getOrg(position).getName());
                AccompanyListActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
        backText = (TextView) findViewById(R.id.top_left_text);
        backText.setText("返回");
        backText.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        titleText.setText("选择陪访人员");

        rightText = (TextView) findViewById(R.id.top_right_text);
        rightText.setVisibility(View.GONE);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_accompany_layout;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        switch (v.getId()) {
            case R.id.top_left_text:
                UserTrackLogger.recordTitleClick("fh");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public <T> void onResult2(T msg) {
        // The loader must pass an android.os.Message here; any other type makes the cast throw
        // ClassCastException. sendMessage only queues it, so handling happens after this call
        // returns.
        handler.sendMessage((Message) msg);
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // helper stays null until initData runs, so a pull before that starts no load.
        if (helper != null) {
            helper.loadAndNotify();
        }
    }
}
