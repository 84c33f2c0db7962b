/*
 * Shows one group chat's message history and lets the user search it from a box placed in the
 * action bar. Typing fills mDataList with the text messages from known friends that contain the
 * keyword, shown in a result list in place of the history. Tapping a result hides the action bar,
 * shows the history with a top bar and scrolls to that message; back() returns to the results. The
 * search adapter and filterData share one list instance, and the watcher and click handler depend
 * on conversation and messageadapter, which initChatView creates. Scrolling the history to its top
 * loads older messages a page at a time.
 */
package com.easemob.chatuidemo.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ChatMessageAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.ClearEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NickName("qlczltjl")
public class SearchRecordActivity extends BaseActivity {

    public static final int REQUEST_CODE_TEXT = 5;
    public static final int REQUEST_CODE_VOICE = 6;
    public static final int REQUEST_CODE_PICTURE = 7;
    public static final int REQUEST_CODE_LOCATION = 8;
    public static final int REQUEST_CODE_FILE = 10;
    public static final int REQUEST_CODE_VIDEO = 14;

    private static final String TAG = "Search";

    private ClearEditText mSearchBox;
    private ListView mListView;

    private ListView chat_listView;//聊天记录列表
    /**
     * Set once by fetchMessages in initChatView and shared by the message adapter, the result
     * click handler (to resolve a message id) and the scroll listener (to page older messages).
     */
    private EMConversation conversation;
    private ChatMessageAdapter messageadapter;
    private ProgressBar loadmorePB;
    public String playMsgId;

    private Context mContext;
    /**
     * Keyed by sender id; filterData keeps a message only if its sender is a key here, so messages
     * from users missing from this map never appear in results.
     */
    private Map<String, IMFriend> mContacts = new HashMap<String, IMFriend>();
    /**
     * The same list object is handed to SearchBoxAdapter, so filterData clears and refills it in
     * place; assigning a new list here later would leave the adapter showing the old one.
     */
    private List<ContactData> mDataList;
    /**
     * Read from the intent extra "id" and used as the conversation id, the group lookup key and
     * part of a preference key.
     */
    private String mGroupId;
    //布局
    private RelativeLayout rl_topbar;//顶部工具条
    private EMConversation searchConversation;
    private boolean isloading;
    private SearchBoxAdapter searchadapter;
    /**
     * onTextChanged picks visibility from the size of the latest edit, then afterTextChanged
     * refilters and sets the final visibility, so the second call decides what the user sees.
     */
    private TextWatcher mSearchBoxWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.d(TAG, "beforeTextChanged:" + s + "  start:" + start + "  count:" + count + "  after:" + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is how many characters the edit inserted, so a deletion gives 0 and shows the
            // history even if text remains; afterTextChanged overrides this right after.
            if (count > 0) {
                mListView.setVisibility(View.VISIBLE);
                chat_listView.setVisibility(View.GONE);
            } else {
                chat_listView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
            Log.d(TAG, "onTextChanged:" + s + "  start:" + start + "  count:" + count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing "ab" refills mDataList with matches for "ab"; with no matches both
            // lists are hidden, with matches and non-empty text only the results show, and with
            // empty text only the history shows.
            filterData(s.toString());
            if (mDataList.size() == 0) {
                mListView.setVisibility(View.GONE);
                chat_listView.setVisibility(View.GONE);
            } else {
                if (s.length() == 0) {
                    mListView.setVisibility(View.GONE);
                    chat_listView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    chat_listView.setVisibility(View.GONE);
                }
            }
            // Needed because the adapter reads mDataList directly and is not told when filterData
            // changes it.
            searchadapter.notifyDataSetChanged();
        }
    };
    private ActionBar actionBar;
    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            ((InputMethodManager) SearchRecordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
            // position indexes mDataList directly, which lines up because the search adapter draws
            // rows from that same list in order.
            String msgId = mDataList.get(position).getMsgId();
            final EMMessage msg = conversation.getMessage(msgId);
            // The selection is posted 500 ms later, so it runs after the visibility changes below
            // have already switched the history list on.
            chat_listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chat_listView.requestFocusFromTouch();
                    chat_listView.setSelection(messageadapter.indexOfMessage(msg));
                }
            }, 500);
            // Hiding the action bar hides the search box; back() uses whether the bar is showing
            // to tell this history view apart from the results view.
            actionBar = getActionBar();
            if(actionBar!=null) {
                actionBar.hide();
            }
            mListView.setVisibility(View.GONE);
            chat_listView.setVisibility(View.VISIBLE);
            rl_topbar.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_record);
        mContext = this;

        rl_topbar = (RelativeLayout) findViewById(R.id.top_bar);
        // The top bar stays hidden while searching and is shown only after a result is tapped.
        rl_topbar.setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.msgrecord_result);
        mGroupId = getIntent().getStringExtra("id");
        mDataList = new ArrayList<ContactData>();
        mContacts = SOSApplication.getInstance().getAllFriends();
        searchadapter = new SearchBoxAdapter(this, mDataList);
        mListView.setAdapter(searchadapter);
        mListView.setOnItemClickListener(itemListener);
        // The watcher is attached here but fires only on later edits, after initChatView below has
        // created conversation and messageadapter that filterData and the click handler use.
        initSearchBox();

        initChatView();
        setChatName();
    }

    /**
     * Sets the title only when the chat SDK knows the group. A local group name of "-1" shows a
     * member count: members "a,b" and non-fixed "c" join to "a,b,c", which splits into 3, giving
     * "群聊(3)". Otherwise the local name is used, falling back to the SDK group nick when no local
     * record or name exists.
     */
    private void setChatName() {
        EMGroup group = EMGroupManager.getInstance().getGroup(mGroupId);
        if (group != null) {
            TextView titleName = (TextView) findViewById(R.id.name);
            Map<String, IMGroup> map = SOSApplication.getInstance().getGroups();
            if (map != null) {
                IMGroup g = map.get(group.getGroupId());
                if (g != null && g.getGroupName() != null) {
                    if ("-1".equals(g.getGroupName())) {
                        String members = g.getMembers().isEmpty() ? g.getNonFixedMembers() : g.getMembers() + "," + g.getNonFixedMembers();
                        titleName.setText("群聊(" + members.split(",").length + ")");
                        Log.d("groupname", members);
                    } else {
                        titleName.setText(g.getGroupName());
                    }
                } else {
                    titleName.setText(group.getNick());
                }
            } else {
                titleName.setText(group.getNick());
            }
        }
    }

    /**
     * Builds the history list over the conversation and selects the last row so the newest message
     * is in view on open.
     */
    private void initChatView() {
        chat_listView = (ListView) findViewById(R.id.search_record_list);
        loadmorePB = (ProgressBar) findViewById(R.id.pb_load_more);
        conversation = fetchMessages(mGroupId);
        messageadapter = new ChatMessageAdapter(SearchRecordActivity.this, mGroupId, 2, conversation);
        chat_listView.setAdapter(messageadapter);
        chat_listView.setOnScrollListener(new ListScrollListener());
        int count = chat_listView.getCount();
        if (count > 0) {
            chat_listView.setSelection(count - 1);
        }

    }

    /**
     * When the per-group preference "receiveWorkingCondition" plus the id is true, removes every
     * text message flagged with the boolean attribute is_group_custom from the conversation before
     * it is shown, so neither the history nor the search sees them.
     */
    private EMConversation fetchMessages(String mGroupId) {
        EMConversation conversation = EMChatManager.getInstance().getConversation(mGroupId);
        String key = "receiveWorkingCondition" + mGroupId;
        boolean b = PreferenceHelper.getInstance(SearchRecordActivity.this).getBoolean(key);
        if (b) {//删除工作状态信息
            for (EMMessage message : conversation.getAllMessages()) {
                if (message.getBody() instanceof TextMessageBody &&
                        message.getBooleanAttribute("is_group_custom", false)) {//是否是群的工作状态信息
                    conversation.removeMessage(message.getMsgId());
                }
            }
        }
        return conversation;
    }

    /**
     * Replaces the action bar content with a custom view holding the search box and a cancel
     * button; without an action bar no search box is created and mSearchBox stays null.
     */
    private void initSearchBox() {
        actionBar = getActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View actionBarView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_view_title, null);
            mSearchBox = (ClearEditText) actionBarView.findViewById(R.id.filter_msgrecord_edit);
            mSearchBox.addTextChangedListener(mSearchBoxWatcher);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            actionBar.setCustomView(actionBarView, lp);
            mSearchBox.requestFocus();
            actionBarView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    SearchRecordActivity.this.finish();
                    UserTrackLogger.recordTitleClick("fh");

                }
            });
        }
    }

    /**
     * In the history view reached from a result (action bar hidden), back restores the results
     * view, the search bar and toggles the soft keyboard; otherwise it closes the screen.
     */
    @Override
    public void back(View view) {
        if(actionBar!=null&&!actionBar.isShowing()){
            actionBar.show();
            mListView.setVisibility(View.VISIBLE);
            chat_listView.setVisibility(View.GONE);
            rl_topbar.setVisibility(View.GONE);
            ((InputMethodManager) SearchRecordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }else{
            finish();
        }
    }

    /**
     * Scans only the messages the adapter currently holds, so older pages not yet loaded by
     * scrolling are not searched. Matching is a case-sensitive substring test on text bodies, e.g.
     * keyword "hi" matches "hi there" but not "Hi there". Each hit stores the friend's head url
     * and name with the text and message id.
     */
    private void filterData(String keyword) {
        mDataList.clear();
        List<EMMessage> messages = messageadapter.getMessages();
        for (EMMessage message : messages) {
            MessageBody mesgbody = message.getBody();
            if(mesgbody instanceof TextMessageBody){
                String mesg=((TextMessageBody) mesgbody).getMessage();
                if(mesg.contains(keyword)){
                    if (mContacts.containsKey(message.getFrom())) {
                        IMFriend friend = mContacts.get(message.getFrom());
                        Log.d(TAG, "keyword:" +keyword+ "   mesg="+mesg);

                        mDataList.add(new ContactData(friend.getHeadUrl(), friend.getName(), ((TextMessageBody) message.getBody()).getMessage(),message.getMsgId()));
                    }
                }
            }
        }
    }

    /**
     * Draws each result row from the shared list, reusing row views through a ViewHolder kept in
     * the view tag; an item's id is just its position.
     */
    private class SearchBoxAdapter extends BaseAdapter {


        private final Context mContext;
        private final List<ContactData> mData;
        private final LayoutInflater inflater;

        private SearchBoxAdapter(Context context, List<ContactData> data) {
            mContext = context;
            mData = data;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_box, null);
                holder = new ViewHolder();
                holder.head = (ImageView) convertView.findViewById(R.id.searchbox_head);
                holder.name = (TextView) convertView.findViewById(R.id.searchbox_name);
                holder.summary = (TextView) convertView.findViewById(R.id.searchbox_summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ContactData data = mData.get(position);

            holder.name.setText(data.getUserName());
            holder.summary.setText(data.getMessage());

            // The stored head url is passed through ImageUrlHelper before loading into a 48dp
            // image, with a fallback icon chosen from the user's name.
            String u = ImageUrlHelper.getImageUrl(data.getHeadUrl());

            SOSApplication.getGlobalImageLoader().displayImage(u, holder.head, ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(mContext, 48.0f), IMHelper.getChatHeadIcon(data.getUserName())));

            return convertView;
        }

        private class ViewHolder {

            ImageView head;
            TextView name;
            TextView summary;
        }
    }

    /**
     * Holds what one result row shows plus the message id that the click handler uses to find the
     * message again in the conversation.
     */
    private class ContactData {
        private String headUrl;
        private String userName;
        private String message;
        private String MsgId;

        private ContactData(String headUrl, String userName, String message,String msgId) {
            this.headUrl = headUrl;
            this.userName = userName;
            this.message = message;
            MsgId=msgId;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public String getUserName() {
            return userName;
        }

        public String getMessage() {
            return message;
        }
         public String getMsgId(){
             return MsgId;
         }
    }

    /**
     * When scrolling stops with the first row visible, loads older messages before the adapter's
     * first message and stops trying once a page comes back short or empty.
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_IDLE:
                    if (view.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
                        loadmorePB.setVisibility(View.VISIBLE);
                        List<EMMessage> messages;
                        try {
                            // The adapter's first message is the anchor for the page; on any
                            // exception the spinner is hidden and haveMoreData is left unchanged,
                            // so a later scroll can retry.
                            messages = conversation.loadMoreGroupMsgFromDB(messageadapter.getMessage(0).getMsgId(),
                                    pagesize);
                        } catch (Exception e1) {
                            loadmorePB.setVisibility(View.GONE);
                            return;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                        }

                        if (messages.size() != 0) {
                            messageadapter.notifyDataSetChanged();

                            Log.d("search", "here?");
                            // Selects index size minus one, e.g. row 19 for a full page of 20,
                            // which is the last newly loaded row if the page sits before the old
                            // ones.
                            chat_listView.setSelection(messages.size() - 1);
                            // A short page (say 12 of 20) means the history has run out, so
                            // further top scrolls load nothing.
                            if (messages.size() != pagesize) {
                                haveMoreData = false;
                            }
                        } else {
                            haveMoreData = false;
                        }

                        loadmorePB.setVisibility(View.GONE);
                        isloading = false;

                    }
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * Starts true and only ever becomes false; pagesize is both the page requested and the size a
     * full page must reach to keep paging.
     */
    private boolean haveMoreData = true;
    private final int pagesize = 20;

}
