/*
 * Shows a pull-to-refresh list of warning items whose data comes from a RefreshTimeHelper, either
 * through a server sync started by loadData or through a local read run on a worker thread. Every
 * result comes back as a Message to the main-thread handler, which replaces items, notifies
 * IssueAdapter and shows alerts for failed syncs. The loader is created in initView, so loadData
 * and the local reads need initView to have run first. Tapping a row opens WaringLocationActivity
 * with that item, and coming back reloads the list from stored items.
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
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;

public class WaringListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.PtrHandler {

    /**
     * Source of both synced and locally stored items and of the last refresh time; created in
     * initView with handler as its callback target.
     */
    private RefreshTimeHelper loader;
    private ClassicLoadMoreListView listView;
    private PtrClassicDefaultFrameLayout refreshLayout;
    private IssueAdapter adapter;
    /**
     * Current rows, replaced wholesale by each handler result; null until the first result
     * arrives, which IssueAdapter treats as an empty list.
     */
    private ArrayList<WaringItem> items;
    private RelativeLayout infoLayout;
    private TextView updateTimeView;
    private ImageView deleteButton;

    /**
     * One-button dialog whose button handler does nothing, so the dialog only informs the user.
     */
    public void showAlert(String title, String message, String bottonText) {
        DialogHelper.getInstance(this).showDialog(title, message, bottonText, new com.talnodex.exreport.widget.DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the waiting indicator for the first load; handler dismisses it when any result
        // arrives.
        createProgress("请稍候", "正在获取警告数据...");
    }

    /**
     * Created on the main thread, so handleMessage runs there even when the Message is sent from a
     * worker thread; that is why the list and adapter are only updated here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including unknown codes, first ends all loading states (progress,
            // load-more footer and pull refresh), so no indicator stays up after a failure.
            dissmissProgress();
            listView.stopLoadMore();
            refreshLayout.refreshComplete();
            switch (msg.what) {
                // list reloaded after returning from the detail screen
                case 8195:
                    // Unchecked cast: the worker threads put loader.getItems() here, so its
                    // runtime type must be an ArrayList of WaringItem.
                    items = (ArrayList<WaringItem>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                // list synced from the server
                case WaringLocationDataManager.SYNC_DATA_SUCCESS:
                    items = (ArrayList<WaringItem>) msg.obj;
                    // Only sync outcomes, good or failed, show the update-time bar; local reads
                    // leave it as it is.
                    showUpdateTime();
                    adapter.notifyDataSetChanged();
                    break;
                // list read from local storage
                case 1048596:
                    items = (ArrayList<WaringItem>) msg.obj;
                    adapter.notifyDataSetChanged();
                    break;
                case WaringLocationDataManager.SYNC_DATA_ERROR:
                    showAlert("提示", "连接服务器超时，请重试", "确定");
                    showUpdateTime();
                    break;
                case WaringLocationDataManager.SYNC_DATA_NONET:
                    showAlert("提示", "网络未连接，请检查网络设置后重试", "确定");
                    showUpdateTime();
                    break;
                case WaringLocationDataManager.SYNC_DATA_TIMEOUT:
                    showAlert("提示", "网络信号差，请稍后再试", "确定");
                    showUpdateTime();
                    break;
                default:
                    break;
            }
        }
    };

    public void loadData() {
        // Every sync entry point (the sync button, pull refresh, load more and the first open)
        // goes through here.
        loader.sync();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        // Must exist before the refresh time is read below and before any sync or local read is
        // started.
        loader = new RefreshTimeHelper(this, handler);
        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.waring_list_ptr);
        listView = (ClassicLoadMoreListView) findViewById(R.id.waring_list);
        // Load more is enabled, but onLoadMore runs the same full sync instead of fetching a
        // further page.
        listView.setPullLoadEnable(true);
        listView.setOnMoreRefreshListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshTime(loader.getRefreshTime());

        TextView backButton = (TextView) findViewById(R.id.top_left_text);
        TextView footContentView = (TextView) findViewById(R.id.top_activity_name);
        TextView refreshButton = (TextView) findViewById(R.id.top_right_text);
        infoLayout = (RelativeLayout) findViewById(R.id.waring_list_info_rl);
        updateTimeView = (TextView) findViewById(R.id.waring_update_time);
        deleteButton = (ImageView) findViewById(R.id.waring_time_delete);

        deleteButton.setOnClickListener(this);
        footContentView.setText("警告");
        backButton.setOnClickListener(this);

        refreshButton.setText("同步");
        refreshButton.setOnClickListener(this);

        adapter = new IssueAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // User type "1" always reads stored items on open and never syncs. Other users sync only
        // when the FIRST_WARING_ISSUE_LIST preference is false and otherwise read stored items
        // too.
        if ("1".equals(UserSession.getUserType())) {
            // getItems runs off the main thread, and its result reaches handler under code
            // 1048596, the local-read case.
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.obj = loader.getItems();
                    msg.what = 1048596;
                    handler.sendMessage(msg);
                }
            }.start();
        } else {
            // A false result means sync at once; true falls back to the same local read as user
            // type "1".
            boolean showGuide = PreferenceHelper.getInstance(WaringListActivity.this).getBoolean("FIRST_WARING_ISSUE_LIST");
            if (!showGuide) {
                loadData();
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.obj = loader.getItems();
                        msg.what = 1048596;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }

    }

    @Override
    public int getLayout() {

        return R.layout.waring_list_activity;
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
                // Shows progress before syncing; handler dismisses it on any result code.
                createProgress("请稍候", "正在同步数据...");
                loadData();
                break;
            case R.id.waring_time_delete:
                infoLayout.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // Ignores taps while there are no items. position indexes items directly because the
        // adapter maps rows one to one.
        if (items == null || items.size() == 0) {
            return;
        }
        Intent intent = new Intent(this, WaringLocationActivity.class);
        Bundle bundle = new Bundle();
        // The item travels serialized inside a nested bundle, and position lets the detail screen
        // reload the same item from the loader later.
        bundle.putSerializable("ItemList", items.get(position));
        intent.putExtra("ItemListBundle", bundle);
        intent.putExtra("position", position);
        // Request code 2010 is never checked; onActivityResult reloads for any return.
        startActivityForResult(intent, 2010);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on every return, whatever the request or result code, and reloads stored items on a
        // worker thread. Handler receives them as code 8195, which, unlike a sync, leaves the
        // update time untouched.
        createProgress("请稍候", "正在加载数据...");
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = loader.getItems();
                msg.what = 8195;
                handler.sendMessage(msg);
            }
        }.start();
    }

    class IssueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null and empty both give zero rows, so getView and getItem are not called on a
            // missing list.
            if (items == null || items.size() == 0) {
                return 0;
            } else {
                return items.size();
            }

        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so ids do not stay with an item across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IssueViewHolder issueViewHolder;

            // Rows are recycled: a new row is inflated once with its child views cached in an
            // IssueViewHolder tag, and reused rows take the holder back from the tag.
            if (convertView == null) {
                issueViewHolder = new IssueViewHolder();
                convertView = View.inflate(WaringListActivity.this, R.layout.waring_list_issue_item, null);

                issueViewHolder.typeName = (TextView) convertView.findViewById(R.id.waring_type_name);
                issueViewHolder.date = (TextView) convertView.findViewById(R.id.waring_date);
                issueViewHolder.showTag = (TextView) convertView.findViewById(R.id.waring_show_tv);
                issueViewHolder.unreadCount = (TextView) convertView.findViewById(R.id.waring_unread);
                issueViewHolder.replyCount = (TextView) convertView.findViewById(R.id.waring_reply_count);

                convertView.setTag(issueViewHolder);
            } else {
                issueViewHolder = (IssueViewHolder) convertView.getTag();
            }


            issueViewHolder.typeName.setText(items.get(position).getTypeName());
            // Dates accepted by isDateTime are reformatted to month-day hour:minute; empty or
            // unrecognised values are shown as they are.
            if (!TextUtils.isEmpty(items.get(position).getDate()) && NetworkUtil2.isDateTime(items.get(position).getDate())) {
                issueViewHolder.date.setText(NetworkUtil2.formatDate(items.get(position).getDate(), "MM-dd HH:mm"));
            } else {
                issueViewHolder.date.setText(items.get(position).getDate());
            }
            // The badge is hidden only for exactly "0"; null or any other text still shows the tag
            // with that text.
            if ("0".equals(items.get(position).getBadgeCount())) {
                issueViewHolder.showTag.setVisibility(View.GONE);
            } else {
                issueViewHolder.showTag.setVisibility(View.VISIBLE);
                issueViewHolder.showTag.setText(items.get(position).getBadgeCount());
            }


            // Shown as unread/total, e.g. 3 unread out of 10 people gives "3/10".
            issueViewHolder.unreadCount.setText(items.get(position).getUnreadCount() + "/" + items.get(position).getPersonCount());
            if ("0".equals(items.get(position).getNeedReply())) {
                issueViewHolder.replyCount.setVisibility(View.GONE);
            } else {
                // Both counts go through Integer.parseInt, so they must be decimal strings here or
                // getView throws; with 10 people, 3 unread and 2 unreplied the text is "2/7".
                issueViewHolder.replyCount.setVisibility(View.VISIBLE);
                // unreplied / read (total minus unread)
                issueViewHolder.replyCount.setText(items.get(position).getUnreplyCount() + "/" + (Integer.parseInt(items.get(position).getPersonCount()) - Integer.parseInt(items.get(position).getUnreadCount())));
            }


            return convertView;
        }

    }

    private void showUpdateTime() {
        infoLayout.setVisibility(View.VISIBLE);
        // Reads the time from loader at call time, so it shows whatever the loader last recorded.
        updateTimeView.setText("最近更新：" + loader.getRefreshTime());
    }

    /**
     * Cached child views of one row, kept as that row's tag.
     */
    class IssueViewHolder {
        TextView typeName;
        TextView date;
        TextView unreadCount;
        TextView replyCount;
        TextView showTag;
    }

    @Override
    public void onRefreshBegin(final PtrFrameLayout frame) {
        // The sync is deferred by 100 ms on the main thread; load more is reset first so the
        // footer can load again after the refresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.resetLoadMore();
                refreshLayout.setRefreshTime(loader.getRefreshTime());
                loadData();
            }
        }, 100);
    }

    @Override
    public void onLoadMore() {
        // Ends any pull refresh so the two indicators are not both active while the same full sync
        // runs.
        refreshLayout.refreshComplete();
        loadData();
    }

    @Override
    public void onLoadMoreStarted() {

    }

    @Override
    public void onLoadMoreFinished() {

    }
}
