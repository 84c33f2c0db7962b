/*
 * Shows the user's past visit records in a pull-to-refresh list and opens a detail screen for a
 * tapped record. onCreate shows a progress dialog and asks WorkHistoryLoader for all history. The
 * loader answers through handler, which closes the progress dialog and ends any refresh animation.
 * It then either puts the new list into the adapter or shows an alert with a network message.
 * Pulling down stamps the refresh time and calls requestAllHistory on the loader. histories is the
 * list shared by handler and the item click listener.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.DynamicDetailActivity;
import com.talnodex.dao.WorkHistory;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.WorkHistoryLoader;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.GuideHelper;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.List;

/**
 * 历史拜访记录界面
 *
 */
public class VisitHistoryActivity extends BaseActivity implements View.OnClickListener,PtrFrameLayout.OnRefreshListener
{
    /**
     * Replaced whole by each list message from the loader. The click listener reads it by list
     * position, so it must be the same list the adapter shows.
     */
    private List<WorkHistory> histories;

    private ImageView leftImgBtn;

    private PtrClassicDefaultFrameLayout refreshLayout;

    private ListView listView;

    private WorkHistoryAdapter adapter;

    private WorkHistoryLoader loader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new GuideHelper().showGuide(this, "guide27", 27, 0);
        // The progress dialog is created before the load starts, and handler dismisses it on every
        // reply.
        createProgress("请稍候…", "正在获取历史拜访记录");
        initData();
    }

    @Override
    public void initData()
    {
        // The loader is given this activity's handler, so every result comes back as a message
        // handled below.
        loader = new WorkHistoryLoader(this, handler);
        loader.fetchAllHistory();
    }

    @Override
    public void initView()
    {
        leftImgBtn = (ImageView)findViewById(R.id.top_left_imgBtn);
        leftImgBtn.setOnClickListener(this);
        refreshLayout = (PtrClassicDefaultFrameLayout)findViewById(R.id.xListViewVisitHistory_ptr);
        listView = (ListView)findViewById(R.id.xListViewVisitHistory);
        refreshLayout.setOnRefreshListener(this);
        // Labels the pull header with the current time in the pattern "MM月dd日 HH:mm"; onRefresh
        // updates it the same way.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> objview, View view, int position, long id)
                {
                    VdsAgent.onItemClick(this, objview, view, position, id);
                    Logger.info("VisitHistoryActivity", "item_click_position:" + position);
                    // Records whose id is 0 do not open anything. Any other record opens
                    // DynamicDetailActivity with its code, its detail XML and its type, passed as
                    // moduleId.
                    if (histories.get(position).getId() != 0)
                    {
                        Intent detailIntent = new Intent(VisitHistoryActivity.this, DynamicDetailActivity.class);
                        detailIntent.putExtra("code", histories.get(position).getCode());
                        detailIntent.putExtra("xml", histories.get(position).getDetailXml());
                        detailIntent.putExtra("moduleId", histories.get(position).getType());
                        startActivity(detailIntent);
                    }
                }
            });
        // The adapter starts with whatever histories holds now; later lists arrive through
        // setHistories in handler.
        adapter = new WorkHistoryAdapter(this, histories);
        listView.setAdapter(adapter);
    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_visit_history;
    }

    @Override
    @Instrumented
    public void onClick(View view)
    {
        VdsAgent.onClick(this, view);
        switch (view.getId())
        {
        case R.id.top_left_imgBtn:
            finish();
            break;
        default:
            break;
        }
    }

    Handler handler = new Handler()
                    {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void handleMessage(Message msg)
                        {
                            // Runs before the switch for every message, so the initial load and a
                            // pull-to-refresh both end their progress dialog and spinner whatever
                            // the outcome.
                            dissmissProgress();
                            refreshLayout.refreshComplete();
                            switch (msg.what)
                            {
                            // Both list cases do the same work: keep the list in histories, hand
                            // it to the adapter and redraw.
                            case 1048592:
                                histories = (List<WorkHistory>)msg.obj;
                                adapter.setHistories(histories);
                                adapter.notifyDataSetChanged();
                                break;
                            case 1048596:
                                histories = (List<WorkHistory>)msg.obj;
                                adapter.setHistories(histories);
                                adapter.notifyDataSetChanged();
                                break;
                            // Each remaining case shows an alert with a different network message,
                            // and the list keeps its previous contents.
                            case 1048593:
                                showDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.net_timeout_tips),
                                                         "确定", null);
                                break;
                            case 1048594:
                                showDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.net_error_tips),
                                                 "确定", null);
                                break;
                            case 1048595:
                                showDialog(getResources().getString(R.string.prompt), getResources().getString(R.string.network_unavailable),
                                                 "确定", null);
                                break;
                            }
                        }
                    };

    /**
     * Shows a one-button alert through DialogHelper, labelled with buttonStr; the button's
     * listener takes no further action.
     */
    public void showDialog(String title, String message, String buttonStr, String buttonStr2)
    {
        DialogHelper.getInstance(this).showAlertDialog(title, message, buttonStr, new DialogHelper.DialogButtonListener()
            {

                @Override
                public void onDialogBottonButtonClick()
                {

                }
            });

    }

    @Override
    public void onRefresh(PtrFrameLayout frame)
    {
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "MM月dd日 HH:mm"));
        // Uses requestAllHistory, not the fetchAllHistory call from initData; its result reaches
        // handler the same way as the first load.
        loader.requestAllHistory();
    }

}
