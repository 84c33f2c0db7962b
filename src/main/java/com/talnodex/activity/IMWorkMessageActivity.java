/*
 * Lists work messages from the local database, filtered by type through a pop menu and loaded ten
 * at a time by pulling down. Pages are read on a worker thread and handed to the main thread
 * through handler. There, appendMessages puts each page above the rows already shown and sets
 * offset to the number of rows shown. Event-bus events of certain types read the newest stored
 * message and add it at the bottom, provided it is not already the last row and it matches the
 * filter. A filter change clears the list, resets offset and bumps loadGeneration, so pages still
 * loading for the old filter are dropped. Tapping a row opens the daily report, notice or task it
 * refers to.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.IMWorkMessageAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.entity.DailyEntry;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.userdefined.workdaily.WorkDailyDetailFromImActivity;
import com.talnodex.widget.popMenu.IMSimplePopMenu;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 工作信息
 */
@NickName("gzxx")
public class IMWorkMessageActivity extends UserTrackActivity implements View.OnClickListener,
        LoadMoreListView.OnLoadMoreListener
{
    private IMWorkMessageAdapter adapter;

    private List<IMWorkMessage> messages;

    /**
     * listview的上一次刷新的最后一个Item在数据库里面对应的偏移值
     */
    private int offset;

    private ClassicLoadMoreListView listView;
    private String currentFilter = "全部消息";
    private IMSimplePopMenu filterMenu;

    /**
     * Created with the activity on the main thread, so runnables posted to it update the list and
     * adapter there.
     */
    private Handler handler = new Handler();

    /**
     * 列表是否正在加载
     */
    private boolean loading;

    /**
     * Bumped on each filter change; each load keeps the value it started with, and its result is
     * applied only if the value is still the same.
     */
    private int loadGeneration;

    /**
     * By its method name, EventBus delivers this on a background thread. Event types 1010 and 1012
     * pull in the newest stored message; other types are ignored.
     */
    public void onEventBackgroundThread(EventBusObject eventBusObject)
    {
        int type = eventBusObject.getType();
        switch (type)
        {
        case 1010:
        case 1012:
            loadNewMessage();
            break;
        default:
            break;
        }
    }

    /**
     * im 监听用户发送的消息通过消息类型，判断是否加载数据
     *
     * @param imWorkMessages IMWorkMessage
     */
    public void onEventBackgroundThread(IMWorkMessage imWorkMessages)
    {
        // Only messages of type 3, which filterType maps to tasks, trigger a reload here.
        int type = imWorkMessages.getType();
        switch (type)
        {
            case 3:
                loadNewMessage();
                break;
        }
    }

    private void loadNewMessage()
    {
        // 从数据库加载最新消息
        IMWorkMessage.Dao dao = new IMWorkMessage.Dao();
        // Read off the main thread; the message list is touched only inside the posted runnable.
        final IMWorkMessage lastMessage = dao.getLastMessage();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                IMWorkMessage message = null;
                if (messages.size() > 0)
                {
                    message = messages.get(messages.size() - 1);
                }

                // Compares the database id of the last shown message with the newest stored one,
                // so two events for the same message add it only once.
                if (message != null && message.get_id() == lastMessage.get_id())
                {
                    Logger.log("IMWorkMessageActivity", "new msg already added");
                }
                else
                {
                    // Type 1 messages, notices under filterType, are saved without being marked
                    // read; every other type is marked read before saving.
                    if (lastMessage.getType() != 1)
                    {
                        lastMessage.setIsRead(true);
                    }
                    lastMessage.save();

                    int filterType = filterType();
                    // -1 means all messages; otherwise only the matching type is shown. Adding a
                    // row also advances offset, so the next page starts after it.
                    if (filterType == -1 || lastMessage.getType() == filterType)
                    {
                        messages.add(lastMessage);
                        offset++;
                        adapter.setMessages(messages);

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Maps the selected filter title to the stored message type: 公告 gives 1, 日报 gives 2 and 任务
     * gives 3. Any other title, including 全部消息, gives -1 for no filter. The row click handler uses
     * the same numbers to pick the detail screen.
     */
    private int filterType()
    {
        switch (currentFilter)
        {
            case "公告":
                return 1;
            case "日报":
                return 2;
            case "任务":
                return 3;
            default:
                return -1;
        }
    }

    /**
     * 初始化Views
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log("IMWorkMessageActivity", "onCreate");
        setContentView(R.layout.activity_im_work_message);

        // Registered here and unregistered in onDestroy, so events reach the activity only while
        // it exists.
        EventBus.getDefault().register(this);

        // initViews creates listView, which initData needs for setAdapter.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        adapter.notifyDataSetChanged();
    }

    public void loadMessages()
    {
        // Only the generation is captured; offset is read later, when the worker thread runs.
        final int generation = loadGeneration;
        new Thread()
        {
            public void run()
            {
                // 从数据库加载消息
                final List<IMWorkMessage> list = new IMWorkMessage.Dao().getList(offset, 10);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation == loadGeneration)
                        {
                            appendMessages(list);
                        }
                    }
                });
            }
        }.start();

    }

    public void loadMessagesByType(final int type)
    {
        final int generation = loadGeneration;
        new Thread()
        {
            public void run()
            {
                // 从数据库按类型加载消息
                final List<IMWorkMessage> list = new IMWorkMessage.Dao().getListByType(offset, 10, type);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation == loadGeneration)
                        {
                            appendMessages(list);
                        }
                    }
                });
            }
        }.start();

    }

    /**
     * 讲一组消息添加到列表中
     * 
     * @param list
     */
    private void appendMessages(List<IMWorkMessage> list)
    {
        if (list == null || list.size() == 0)
        {
            // An empty or null page ends the refresh and shows the no-more-data footer, leaving
            // the list as it is.
            listView.stopRefreshWithoutData();
            listView.showNoMoreData();
        }
        else
        {
            listView.stopRefresh();
            // 不显示脚部
            listView.hideFooter();

            // Each message goes to index 0, so the page appears above the existing rows in reverse
            // order: page [a, b, c] over [x] gives [c, b, a, x].
            for (IMWorkMessage m : list)
            {
                messages.add(0, m);
            }
            // For example, 10 rows shown plus a page of 10 gives offset 20, where the next page
            // starts.
            offset = messages.size();

            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
        }
        // Cleared on both paths so the next pull can start a load.
        loading = false;
    }

    private void loadByFilter()
    {
        int type = filterType();
        if (type == -1)
        {
            loadMessages();
        }
        else
        {
            loadMessagesByType(type);
        }
    }

    public void initViews()
    {
        TextView titleTV = (TextView) findViewById(R.id.top_activity_name);
        titleTV.setText("工作消息");

        ImageView top_activity_icon_imageview = (ImageView) findViewById(R.id.top_activity_icon);
        top_activity_icon_imageview.setVisibility(View.GONE);

        ImageView top_right_btn = (ImageView) findViewById(R.id.top_right_btn1);
        top_right_btn.setVisibility(View.GONE);

        top_right_btn = (ImageView) findViewById(R.id.top_right_btn);
        top_right_btn.setOnClickListener(this);

        TextView top_left_btn = (TextView) findViewById(R.id.top_left_text);
        top_left_btn.setOnClickListener(this);

        filterMenu = (IMSimplePopMenu) findViewById(R.id.tv_filter);
        filterMenu.setActivity(this);
        filterMenu.setMenuContainerId(R.id.popFragment);
        filterMenu.setSelectedItem("全部消息");
        filterMenu.setMenuList(Arrays.asList("全部消息", "公告", "日报", "任务"));

        filterMenu.setOnItemSelectedListener(new IMSimplePopMenu.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(String title)
            {
                // Picking the current filter again does nothing.
                if (title.equals(currentFilter))
                    return;
                currentFilter = title;

                // Reset before the load so the new filter starts from its first page; the bumped
                // generation discards any page still loading for the old filter.
                offset = 0;
                messages.clear();
                loadGeneration++;

                loadByFilter();

                // 0：公告，1：日报，2：任务，-1：全部
                int simpleTitle = -1;
                // This numbering (公告 0, 日报 1, 任务 2) only chooses the label sent to UserTrackLogger
                // and is separate from filterType's values.
                switch (title)
                {
                case "日报":
                    simpleTitle = 1;
                    break;
                case "公告":
                    simpleTitle = 0;
                    break;
                case "任务":
                    simpleTitle = 2;
                    break;
                default:
                    simpleTitle = -1;
                    break;
                }

                switch (simpleTitle)
                {
                    case 0:
                        UserTrackLogger.recordTitleClick("gg");
                        break;
                    case 1:
                        UserTrackLogger.recordTitleClick("rb");
                        break;
                    case 2:
                        UserTrackLogger.recordTitleClick("rw");
                        break;
                    default:
                        UserTrackLogger.recordTitleClick("qbxx");
                        break;
                }

            }

        });

        FrameLayout popFragment = (FrameLayout) findViewById(R.id.popFragment);
        popFragment.setOnClickListener(new View.OnClickListener()
        {

            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                filterMenu.hideMenu();

            }
        });

        // Syncs the field with the menu's selection, which was set to 全部消息 above.
        currentFilter = filterMenu.getSelectedItem();

        listView = (ClassicLoadMoreListView) findViewById(R.id.publize_list_ptr);
        listView.setOnMoreRefreshListener(this);
        listView.setPullLoadEnable(true);
        listView.hideFooter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                VdsAgent.onItemClick(this, parent, view, position, id);
                IMWorkMessage workMessage = (IMWorkMessage) adapter.getItem(position);

                // Type 2 opens the daily report only when the sender's user code is in the
                // application's friend map; otherwise the tap does nothing.
                if (workMessage.getType() == 2)
                {
                    DailyEntry de = new DailyEntry();
                    IMFriend friend = (IMFriend) SOSApplication.getInstance().getFriendMap().get(workMessage.getUserCode());
                    if (friend != null)
                    {
                        de.setContent(workMessage.getContent());
                        de.setTime(workMessage.getTime());
                        de.setUserCode(friend.getUserCode());
                        de.setName(friend.getName());
                        de.setHeadUrl(friend.getHeadUrl());
                        Intent intent = new Intent(IMWorkMessageActivity.this, WorkDailyDetailFromImActivity.class);
                        intent.putExtra("isSub", true);
                        intent.putExtra("daily", de);
                        startActivity(intent);
                        UserTrackLogger.recordListItemClick("kprb", position);
                    }
                }
                else if (workMessage.getType() == 1)
                {
                    Intent intent = new Intent(IMWorkMessageActivity.this, IMNoticeDetailActivity.class);
                    // The notice is passed to the detail screen through its static field rather
                    // than the intent, and it must be set before the screen starts.
                    IMNoticeDetailActivity.currentMessage = workMessage;
                    startActivity(intent);
                    UserTrackLogger.recordListItemClick("kpgg", position);
                }
                else if (workMessage.getType() == 3)
                {
                    UserTrackLogger.recordListItemClick("kprw", position);
                    Intent intent = new Intent();
                    intent.putExtra("WorkTaskCode", workMessage.getMessageCode());
                    // The task screen gets the message code and the inoperable flag.
                    intent.putExtra("inoperable", true);
                    intent.setClass(IMWorkMessageActivity.this, WorkTaskItemActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData()
    {
        messages = new ArrayList<IMWorkMessage>();
        adapter = new IMWorkMessageAdapter(this);
        listView.setAdapter(adapter);

        // Set before the first load, so a pull cannot start a second load until appendMessages
        // clears the flag.
        loading = true;

        loadMessages();

        // 标记全部消息为已读
        IMWorkMessage.Dao dao = new IMWorkMessage.Dao();
        // Runs on the main thread while the first page may still be being read on the worker
        // thread.
        dao.setAllMsgRead();
    }

    @Override
    public void onPullRefresh()
    {
        // Ignored while a load started here or by initData is in progress.
        if (loading == false)
        {
            loading = true;
            loadByFilter();
            UserTrackLogger.recordPush("工作消息列表");
        }
    }

    @Override
    public void onLoadMore()
    {
    }

    @Override
    public void onScrollEnd()
    {
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
        case R.id.top_right_btn:
            Intent intent = new Intent(this, IMWorkMsgSetActivity.class);
            startActivity(intent);
            UserTrackLogger.recordTitleClick("sz");
            break;
        case R.id.top_left_text:
            this.finish();
            UserTrackLogger.recordTitleClick("fh");
            break;
        default:
            break;
        }
    }
}
