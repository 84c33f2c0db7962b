/*
 * Shows the user's groups as a list that can be searched, and hands a tapped group on to the next
 * step. When launched with the action "share", a tap returns the group id to the caller. Otherwise
 * a tap opens a group chat. refreshGroups rebuilds the shared `groups` list and sorts it with
 * GroupComparator. It runs on every resume and, while the screen is in the foreground, on each
 * group-related EventBus event. Each keystroke in the search box runs filterGroups, which passes a
 * narrowed list to the adapter and shows or hides the no-result text.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ImGroupAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.GroupsUpdatedMessage;
import com.talnodex.messages.NewGroupMessage;
import com.talnodex.messages.NewGroupNameMessage;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.PinyinHelper;
import com.talnodex.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

@NickName("qllb")
public class SelectGroupActivity extends BaseActivity implements TextWatcher {
    private ListView listView;
    private TextView noResultText;

    private ImGroupAdapter adapter;
    /**
     * refreshGroups clears and refills this same list instead of assigning a new one, so the
     * reference passed to adapter.setGroups in initView is always the list that gets reloaded.
     */
    private List<IMGroup> groups = new ArrayList<IMGroup>();
    private PinyinHelper pinyinHelper;
    /**
     * Set only in onCreate. It decides whether a tap returns a result or opens ChatActivity.
     */
    private boolean isShareMode;

    @Override
    public void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "action" extra leaves isShareMode false, so the screen behaves as a plain
        // group list.
        String actionType = getIntent().getStringExtra("action");
        if (actionType != null) {
            isShareMode = actionType.equals("share");
        }
        pinyinHelper = PinyinHelper.getInstance();

        // listView is assigned only in initView, so initView must already have run by the time
        // this line executes.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
            	UserTrackLogger.trackItemClick("lb", position);
                IMGroup group = (IMGroup) parent.getItemAtPosition(position);
                // Share mode returns result code 1 with the "groupId" extra and closes, so the
                // caller decides what to do with the group.
                if (isShareMode) {
                    //转发消息到该群组
                    Intent result = new Intent();
                    result.putExtra("groupId", group.getImGroupId());
                    setResult(1, result);
                    finish();
                } else {
                    // Browse mode stays on this screen and opens the chat on top of it, passing
                    // the group chat type and the group id.
                    Intent intent = new Intent(SelectGroupActivity.this,
                            ChatActivity.class);
                    // it is group chat
                    intent.putExtra("chatType",
                            ChatActivity.CHATTYPE_GROUP);
                    intent.putExtra("groupId", group.getImGroupId());
                    startActivity(intent);
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, because events posted while paused are not
        // received. The subscriber is registered only between onResume and onPause.
        refreshGroups();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each group event is handled on the main thread, where the adapter may be changed. Every
     * event type triggers the same full reload.
     */
    public void onEventMainThread(DestroyGroupMessage message){
    	Logger.info("test", "receive ExitGroupMessage");
        refreshGroups();
    }

    public void onEventMainThread(GroupsUpdatedMessage message) {
        Logger.info("IM", "All Groups Updated!");
        refreshGroups();
    }

    public void onEventMainThread(NewGroupNameMessage message) {
        refreshGroups();
    }

    public void onEventMainThread(NewGroupMessage message) {
        refreshGroups();
    }

    /**
     * Normal mode keeps only groups that appear both in the chat SDK's group list and in the app's
     * group map, keyed by group id. Show-all mode takes every entry of the app's map, whether or
     * not the SDK knows the group.
     */
    private void refreshGroups() {
        List<EMGroup> emGroups = EMGroupManager.getInstance()
                .getAllGroups();
        Map<String, IMGroup> imGroupMap = SOSApplication.getInstance().getGroups();

        groups.clear();
        if (AppConfig.isShowAllGroups()) {
            groups.addAll(imGroupMap.values());
        } else {
            for (EMGroup emGroup : emGroups) {
                if (imGroupMap.containsKey(emGroup.getGroupId())) {
                    IMGroup imGroup = imGroupMap.get(emGroup.getGroupId());
                    groups.add(imGroup);
                }
            }
        }

        // 按时间降序排列
        Collections.sort(groups, new GroupComparator());
        // The list is sorted in place before the adapter is notified, so the rows come out in
        // GroupComparator order.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initView() {
        initTitleBar();
        listView = (ListView) findViewById(R.id.listview_select_group);
        adapter = new ImGroupAdapter(this);
        listView.setAdapter(adapter);
        if (groups != null) {
            adapter.setGroups(groups);
        }

        // Every edit of the search box reaches onTextChanged and re-filters the list.
        ClearEditText searchGroupName = (ClearEditText) SelectGroupActivity.this.findViewById(R.id.search_group_name);
        searchGroupName.addTextChangedListener(this);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_select_group;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the box sends an empty string, which restores the full list in filterGroups.
        filterGroups(s.toString());
    }

    private void initTitleBar() {
        TextView goBack = (TextView) findViewById(R.id.top_left_text);
        TextView activityName = (TextView) findViewById(R.id.top_activity_name);
        noResultText = (TextView)findViewById(R.id.no_result_text);

        goBack.setText("返回");
        activityName.setText("群聊");

        findViewById(R.id.top_right_text).setVisibility(View.GONE);

        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View arg0) {
            	VdsAgent.onClick(this, arg0);
                SelectGroupActivity.this.finish();
                UserTrackLogger.trackClick("fh");
            }
        });
    }
    
    /**
     * 按关键字过滤群组列表
     *
     * @param filterStr the keyword of searching
     */
    private void filterGroups(String filterStr) {
        List<IMGroup> filteredGroups = new ArrayList<IMGroup>();
        // For an empty keyword, filteredGroups becomes the `groups` list itself rather than a
        // copy. The no-result text then depends only on whether any groups exist.
        if (TextUtils.isEmpty(filterStr)) {
            filteredGroups = groups;
        } else {
            filteredGroups.clear();
            //a)先关键字匹配，不区分大小写
            //b)全拼
            //c)首字母
            filterStr = filterStr.toLowerCase();
            for (IMGroup group : groups) {
                String groupName;
                // A group whose name is just the generic label "群聊" is matched on its default name
                // instead. Otherwise every such group would match the same keyword.
                if ("群聊".equals(group.getGroupName())){
                    groupName = group.getDefaultName().toLowerCase();
                }
                else{
                    groupName = group.getGroupName().toLowerCase();
                }
                // The pinyin converters get the lower-cased name. Both pinyin checks are prefix
                // matches, while the plain keyword check matches anywhere in the name. A group is
                // added once even if several checks match.
                if (groupName.contains(filterStr)
                		|| pinyinHelper.toFullPinyin(groupName).startsWith(filterStr)
                		|| pinyinHelper.toPinyinInitials(groupName).startsWith(filterStr)) {
                    filteredGroups.add(group);
                }
            }
        }

        if(filteredGroups != null) {
            // An empty result shows noResultText. The adapter still receives the empty list, so no
            // stale rows remain.
            if (filteredGroups.size() == 0) {
                noResultText.setVisibility(View.VISIBLE);
            } else {
                noResultText.setVisibility(View.GONE);
            }
            adapter.updateGroups(filteredGroups);
        }
    }

    /**
     * Raw Comparator that casts both arguments to IMGroup. Pinned groups come first. Within the
     * same pin state, a group with no group-chat conversation goes after one that has a
     * conversation. Otherwise the later combined time comes first. Example: g1 has create 1000 and
     * last message 5000, giving 5000. g2 has top 7000, create 2000 and no message, giving 7000.
     * The result is 1, so g2 is placed ahead of g1.
     */
    private static class GroupComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareGroups((IMGroup)lhs, (IMGroup)rhs);
        }

        public int compareGroups(IMGroup g1, IMGroup g2) {

            // check top
            if (g1.getGroupSettings().isTop() && !g2.getGroupSettings().isTop()) {
                // The pin check comes before the conversation check, so a pinned group with no
                // conversation still sorts ahead of an unpinned one that has a conversation.
                return -1;
            } else if (!g1.getGroupSettings().isTop() && g2.getGroupSettings().isTop()) {
                return 1;
            }

            long g1Top = g1.getGroupSettings().getTopUpdateon();
            long g1Create = g1.getCreateon();
            long g2Top = g2.getGroupSettings().getTopUpdateon();
            long g2Create = g2.getCreateon();

            EMConversation conv1 = EMChatManager.getInstance().getConversationByType(g1.getImGroupId(), EMConversation.EMConversationType.GroupChat);
            EMConversation conv2 = EMChatManager.getInstance().getConversationByType(g2.getImGroupId(), EMConversation.EMConversationType.GroupChat);

            // Two groups without conversations compare as equal. Collections.sort is stable, so
            // they keep their order from refreshGroups.
            if (conv1 == null && conv2 == null) {
                return 0;
            } else if (conv1 == null) {
                return 1;
            } else if (conv2 == null) {
                return -1;
            }

            // 取置顶时间、最后一条消息时间和创建时间中的最大值，倒序排序
            EMMessage msg1 = conv1.getLastMessage();
            // With no last message, the time falls back to the larger of the top-update time and
            // the creation time.
            long conv1Time = 0;
            if (msg1 != null) {
                conv1Time = msg1.getMsgTime();
            }

            conv1Time = Math.max(Math.max(g1Top, conv1Time), g1Create);
            EMMessage msg2 = conv2.getLastMessage();
            long conv2Time = 0;
            if (msg2 != null) {
                conv2Time = msg2.getMsgTime();
            }
            conv2Time = Math.max(Math.max(g2Top, conv2Time), g2Create);

            // An explicit three-way comparison avoids casting a long difference to int, which
            // could overflow. A larger time returns -1 for g1, which gives descending order.
            return conv1Time == conv2Time ? 0 : (conv2Time > conv1Time ? 1 : -1);
        }

    }
}
