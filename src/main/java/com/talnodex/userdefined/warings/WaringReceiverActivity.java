/*
 * Lists warning messages the user has received and opens a reply screen for each one. The list is
 * filled either by receiverManager.syncFromServer or by receiverManager.queryLocal run on a
 * background thread. The shared handler, which is also passed to WaringReceiverManager, replaces
 * receiverList and refreshes the adapter on the main thread. Returning from the reply screen
 * reloads the local list. The manager, adapter and list views are created in initView, and the
 * handler and the callbacks use them, so initView must run before they do.
 */
package com.talnodex.userdefined.warings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.warings.entity.WaringReceiverItem;
import com.talnodex.userdefined.warings.manager.WaringReceiverManager;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;

/**
 * 警告站内信接收方列表页面
 */
public class WaringReceiverActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener
{

    private ClassicLoadMoreListView                listView;

    private ArrayList<WaringReceiverItem>          receiverList;

    private ReceiverAdapter                        receiverAdapter;

    private WaringReceiverManager                  receiverManager;

    private RelativeLayout                         infoLayout;

    private TextView                               updateTimeText;

    private ImageView                              deleteImg;

    private RefreshTimeHelper                      refreshTimeHelper;

    private PtrClassicDefaultFrameLayout           ptrLayout;

    /**
     * Created on the main thread during construction, so handleMessage runs there, and the
     * background queries post to it so the list and views change only on that thread. Every
     * message first ends the progress dialog, the load-more footer and the pull-refresh header, so
     * no spinner is left after success or failure.
     */
    private Handler handler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg) {
                                    dissmissProgress();
                                    listView.stopLoadMore();
                                    ptrLayout.refreshComplete();
                                    switch (msg.what)
                                    {

                                        // A list result replaces the adapter's data wholesale,
                                        // with no appending, and shows the update-time banner.
                                        case 1048592:
                                            receiverList = (ArrayList<WaringReceiverItem>) msg.obj;
                                            receiverAdapter.notifyDataSetChanged();
                                            showUpdateTime();
                                            break;
                                        // This and the next two codes each show a different
                                        // network message in a dialog and still show the banner;
                                        // receiverList keeps its previous contents.
                                        case 1048593:
                                            showDialog("提示", "网络信号差，请稍后再试", "确定");
                                            showUpdateTime();
                                            break;
                                        case 1048594:
                                            showDialog("提示", "连接服务器超时，请重试", "确定");
                                            showUpdateTime();
                                            break;
                                        case 1048595:
                                            showDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                                            showUpdateTime();
                                            break;
                                        // The local-query result gets the same replacement as a
                                        // list result but does not show the update banner.
                                        case 1048596:

                                            receiverList = (ArrayList<WaringReceiverItem>) msg.obj;
                                            receiverAdapter.notifyDataSetChanged();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };

    /**
     * Shows a one-button tip dialog whose button listener is empty.
     */
    public void showDialog(String title, String content, String OKText) {
        DialogHelper.getInstance(this).showTipDialog(title, content, OKText, new DialogHelper.DialogButtonListener()
        {

            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createProgress("请稍候", "正在获取警告数据...");
    }

    @Override
    public void initData() {
    }

    /**
     * Does not wait for or use a result; the list changes only when the handler receives a
     * message.
     */
    public void loadData() {
        receiverManager.syncFromServer();
    }

    @Override
    public void initView() {
        // Created first so its refresh time can label the pull-refresh header below.
        refreshTimeHelper = new RefreshTimeHelper(WaringReceiverActivity.this, handler);
        ptrLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.waring_receive_list_ptr);
        listView = (ClassicLoadMoreListView) findViewById(R.id.waring_receive_list);
        // Turns on the load-more footer; this activity handles both load-more and pull-to-refresh
        // callbacks.
        listView.setPullLoadEnable(true);
        listView.setOnMoreRefreshListener(this);
        ptrLayout.setOnRefreshListener(this);
        ptrLayout.setRefreshTime(refreshTimeHelper.getRefreshTime());
        TextView backBtn = (TextView) findViewById(R.id.top_left_text);
        backBtn.setText("沟通");
        TextView mDisplayNameTv = (TextView) findViewById(R.id.top_activity_name);
        TextView mSynBtn = (TextView) findViewById(R.id.top_right_text);
        mSynBtn.setText("同步");
        mSynBtn.setOnClickListener(this);
        mDisplayNameTv.setText("警告");
        backBtn.setOnClickListener(this);

        infoLayout = (RelativeLayout) findViewById(R.id.waring_list_info_rl);
        updateTimeText = (TextView) findViewById(R.id.waring_update_time);
        deleteImg = (ImageView) findViewById(R.id.waring_time_delete);
        deleteImg.setOnClickListener(this);

        // The manager and adapter must exist before the load below starts, because the background
        // thread calls receiverManager and the handler calls receiverAdapter.
        receiverManager = new WaringReceiverManager(this, handler);
        receiverAdapter = new ReceiverAdapter();
        listView.setAdapter(receiverAdapter);
        listView.setOnItemClickListener(this);
        // Login mode 1 only reads the local table on open. Otherwise, when the
        // FIRST_WARING_RECEIVER preference reads false the screen syncs from the server, and when
        // it reads true it reads local data.
        if (1 == UserSession.getLoginMode()) {
            // queryLocal runs off the main thread, and its list is delivered as code 1048596 so
            // the adapter changes on the main thread.
            new Thread()
            {
                public void run() {
                    Message msg = new Message();
                    msg.obj = receiverManager.queryLocal();
                    msg.what = 1048596;
                    handler.sendMessage(msg);
                }
            }.start();
        } else {
            if (!PreferenceHelper.getInstance(this).getBoolean("FIRST_WARING_RECEIVER")) {
                loadData();
            } else {
                new Thread()
                {
                    public void run() {
                        Message msg = new Message();
                        msg.obj = receiverManager.queryLocal();
                        msg.what = 1048596;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.waring_list_receive_activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();
                break;
            case R.id.top_right_text:
                // The progress dialog is dismissed by the handler when the sync outcome arrives.
                createProgress("请稍候...", "正在同步数据...");
                loadData();
                break;

            // Hides the update-time banner until the next handler case that shows it.
            case R.id.waring_time_delete:
                infoLayout.setVisibility(View.GONE);
                break;

        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // Ignores positions outside 0 to size minus 1, so tapping a row that has no item opens
        // nothing.
        if (null != receiverList && receiverList.size() != 0 && position < receiverList.size() && position >= 0)
        {
            Intent intent = new Intent(this, WaringLocationReplyActivity.class);
            // The whole item is passed as an intent extra, so WaringReceiverItem must be
            // Serializable or Parcelable.
            intent.putExtra("locationReplyItem", receiverList.get(position));
            startActivityForResult(intent, 2005);
        }
    }

    /**
     * Runs for every returning activity, whatever the request or result code, and reloads from the
     * local store rather than the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        createProgress("请稍候", "正在获取警告数据...");
        new Thread()
        {
            public void run() {
                Message msg = new Message();
                msg.obj = receiverManager.queryLocal();
                msg.what = 1048596;
                handler.sendMessage(msg);
            }
        }.start();
    }

    class ReceiverAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Returns 0 when the list is null, so the adapter is safe to attach before any data
            // arrives.
            return receiverList == null || receiverList.size() == 0 ? 0 : receiverList.size();
        }

        @Override
        public Object getItem(int position) {
            return receiverList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(WaringReceiverActivity.this, R.layout.waring_list_receive_item, null);
                viewHolder.typeName = (TextView) convertView.findViewById(R.id.waring_receive_type_name);
                viewHolder.alertIcon = (ImageView) convertView.findViewById(R.id.waring_show_img);
                viewHolder.unreadDate = (TextView) convertView.findViewById(R.id.waring_unread_date);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.waring_receive_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.typeName.setText(receiverList.get(position).getTypeName());
            // 警告警示图标显示
            if (!"1".equals(receiverList.get(position).getStatus()) && TextUtils.isEmpty(receiverList.get(position).getReply())) {
                viewHolder.alertIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.alertIcon.setVisibility(View.GONE);
            }
            // 时间显示
            if (TextUtils.isEmpty(receiverList.get(position).getTime())
                    || !com.talnodex.util.NetworkUtil2.isNumber(receiverList.get(position).getTime())) {
                viewHolder.unreadDate.setText(receiverList.get(position).getTime());
            } else {
                viewHolder.unreadDate.setText(com.talnodex.util.NetworkUtil2.formatDate(receiverList.get(position).getTime(),
                        "MM-dd HH:mm"));
            }
            // Shown as "title:content"; string concatenation writes a null part as "null".
            viewHolder.contentText.setText(receiverList.get(position).getTitle() + ":"
                    + receiverList.get(position).getContent());
            return convertView;
        }
    }

    class ViewHolder
    {
        TextView  typeName;

        ImageView alertIcon;

        TextView  unreadDate;

        TextView  contentText;
    }

    /**
     * Shows the banner with the current refresh time from RefreshTimeHelper.
     */
    private void showUpdateTime() {
        infoLayout.setVisibility(View.VISIBLE);
        updateTimeText.setText("最近更新：" + refreshTimeHelper.getRefreshTime());
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        // Runs after 100 ms on the main handler: it resets the load-more footer so it can fire
        // again, updates the header time text, then syncs the full list.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                listView.resetLoadMore();
                ptrLayout.setRefreshTime(refreshTimeHelper.getRefreshTime());
                loadData();
            }
        }, 100);
    }

    @Override
    public void onLoadMore() {
        // Load-more closes any pull refresh and runs the same full sync, so the handler replaces
        // the list rather than adding a page.
        ptrLayout.refreshComplete();
        loadData();
    }

    @Override
    public void onLoadMoreStarted() {
    }

    @Override
    public void onLoadMoreFinished() {
    }
}
