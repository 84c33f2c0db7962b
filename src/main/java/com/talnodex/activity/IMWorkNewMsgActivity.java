/*
 * Shows a paged list of work messages read from a local DAO. Each page is read on a background
 * thread, which posts a GetMsgs event on the EventBus. The main-thread handler appends the rows,
 * advances loadedCount and decides whether the list may keep loading. Clearing follows the same
 * pattern with a ClearDb event. The activity registers with the bus before the first load starts,
 * so the first page's event has a subscriber, and it unregisters in onDestroy.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.IMWorkNewMsgAdapter;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkNewMsg;
import com.talnodex.messages.ImWorkMsgEvent;
import com.talnodex.sales.R;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IMWorkNewMsgActivity extends Activity implements View.OnClickListener, LoadMoreListView.OnLoadMoreListener {
    /**
     * Null until the first non-empty page arrives, and then it is the DAO's own list object. Later
     * pages are appended to it, and the adapter is handed this same reference each time.
     */
    private List<IMWorkNewMsg> messages;
    private IMWorkNewMsgAdapter adapter;
    /**
     * A positive value caps paging at this many rows; zero means keep paging until the DAO returns
     * nothing.
     */
    private int totalCount;// 总条数
    private ClassicLoadMoreListView listView;
    /**
     * Row offset for the next DAO query. It is advanced only in the GetMsgs handler, after a page
     * has arrived.
     */
    private int loadedCount;// 已经加载出的条数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_im_work_new_msg);
        EventBus.getDefault().register(this);

        // 初始化总数量
        totalCount = (int) getIntent().getLongExtra("TOTAL_COUNT", 0);

        initViews();

        setupList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        // title bar
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        TextView clear = (TextView) titleBar.findViewById(R.id.top_right_btn);
        clear.setOnClickListener(this);

        listView = (ClassicLoadMoreListView) findViewById(R.id.lv_im_work_new_msg);
        listView.setFooterDividersEnabled(false);
        listView.setOnMoreRefreshListener(this);
        // The app-wide config flag decides whether the load-more footer is offered at all.
        if (AppConfig.isLoadMoreDisabled()) {
            listView.setPullLoadEnable(false);
        } else {
            listView.setPullLoadEnable(true);
            listView.resetFooter();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The click position is used directly as the index into messages.
                IMWorkNewMsg msg = messages.get(position);

                if (msg.getBus_type() == 0 || msg.getBus_type() == 7 || msg.getBus_type() == 10) {
                    // 这些类型的消息不跳转
                } else {
                    // Every other type opens the card detail screen, keyed by the message's work
                    // id.
                    Intent intent = new Intent(IMWorkNewMsgActivity.this, IMWorkNewCardDetialActivity.class);
                    intent.putExtra("intent_workinfo_id", msg.getIm_work_id());
                    startActivity(intent);
                }
            }
        });
    }

    private void setupList() {
        // The adapter starts with no data and is filled when the first GetMsgs event arrives.
        adapter = new IMWorkNewMsgAdapter(this, null);
        listView.setAdapter(adapter);

        loadedCount = 0;
        loadMessages();
    }

    @Override
    public void onLoadMore() {
        // If a capped list is already fully loaded and the user pulls again, the cap is dropped
        // and the footer is reset. For example, with totalCount 30 and loadedCount 30, totalCount
        // becomes 0, so the next load asks for 20 rows from offset 30 instead of 0 rows.
        if (totalCount != 0 && loadedCount >= totalCount) {
            totalCount = 0;
            listView.setPullLoadEnable(true);
            listView.resetFooter();
        }
        loadMessages();
    }

    /**
     * Pull-to-refresh and load-complete callbacks are required by the listener interface but do
     * nothing here.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadComplete() {

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.top_right_btn) { // 清空
            clearMessages();
        }
    }

    /**
     * Public, with a View parameter, so a layout can bind it as a click handler to close the
     * screen.
     */
    public void back(View v) {
        finish();
    }


    private void clearMessages() {
        // The delete runs off the main thread and reports 0 for success or -1 for failure through
        // a ClearDb event.
        new Thread(){
            @Override
            public void run() {
                IMWorkNewMsg.IMWorkNewMsgDao dao = new IMWorkNewMsg.IMWorkNewMsgDao(IMWorkNewMsgActivity.this);
                boolean success = dao.deleteAll();
                EventBus.getDefault().post(new ImWorkMsgEvent.ClearDb(success ? 0 : -1));
            }
        }.start();
    }

    private void loadMessages() {
        new Thread() {
            @Override
            public void run() {
                // 每次加载20条
                int pageSize = 20;
                // With a cap, the page shrinks to the remaining rows. For example, totalCount 45
                // and loadedCount 40 give left 5, so pageSize is 5. Without a cap, pageSize stays
                // 20.
                if (totalCount > 0) {
                    int left = totalCount - loadedCount;
                    pageSize = left > 20 ? 20 : left;
                }

                IMWorkNewMsg.IMWorkNewMsgDao dao = new IMWorkNewMsg.IMWorkNewMsgDao(IMWorkNewMsgActivity.this);
                List<IMWorkNewMsg> msgs = dao.getMsgs(loadedCount, pageSize);
                int result = 0;
                // Result 1 means no more rows, whether the DAO returned null or an empty list.
                if (msgs == null || msgs.size() == 0) {
                    result = 1;
                }
                EventBus.getDefault().post(new ImWorkMsgEvent.GetMsgs(result, msgs));
            }
        }.start();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ImWorkMsgEvent.ClearDb event) {
        if (event.getResult() == 0) {
            // Messages is still null if nothing was ever loaded; in that case the adapter is given
            // null.
            if (messages != null) {
                messages.clear();
            }
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        } else {
            Toast toast = Toast.makeText(this, "清空失败", Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ImWorkMsgEvent.GetMsgs event) {
        // Result 0 is posted only with a non-empty list, so data is not null here.
        if (event.getResult() == 0) {
            listView.finishLoadMore();
            List<IMWorkNewMsg> data = event.getData();
            if (messages == null) {
                messages = data;
            } else {
                messages.addAll(data);
            }
            loadedCount += data.size();
            // Capped list: once the loaded rows reach the cap, load-more is turned off and the
            // footer shows the history hint. Uncapped list: load-more stays on only while there
            // are rows.
            if (totalCount > 0) {
                if (messages != null && messages.size() >= totalCount) {
                    listView.setPullLoadEnable(false);
                    listView.setFooterText(getString(R.string.xlistview_footer_hint_history));
                    listView.stopLoadMore();
                }
            } else {
                if (messages == null || messages.size() == 0) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
            }

            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        } else if (event.getResult() == 1) {
            // No more rows: the footer switches to its no-more-data state and the loading
            // indicator stops.
            listView.showNoMoreData();
            listView.stopLoadMore();
        } else {
            Toast toast = Toast.makeText(this, "获取消息失败", Toast.LENGTH_SHORT);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
        }
    }
}
