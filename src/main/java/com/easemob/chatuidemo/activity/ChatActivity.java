package com.easemob.chatuidemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.roam.presenter.impl.MessagePresenterImpl;
import com.easemob.chatuidemo.roam.view.ChatView;
import com.talnodex.adapter.ChatMessageAdapter;
import com.talnodex.sales.R;

import java.util.List;

/**
 * The chat screen with one user ("userId", "nick") or one group ("groupId"); "chatType" is
 * CHATTYPE_SINGLE or CHATTYPE_GROUP (the ordinals of EMMessage.ChatType). The open instance is kept
 * so a dissolved group's chat can be closed from elsewhere.
 * A group chat's title bar opens the group's settings (IMGroupSettingActivity).
 * Shows the conversation's messages (every kind, through ChatMessageAdapter), sends text (in a group
 * an "@" picks the member to mention, GroupAtSelectActivity), and while
 * open picks up messages that arrive in the conversation. On opening it loads the roamed history
 * from the server (MessagePresenterImpl), which calls back refreshChatViews.
 */
public class ChatActivity extends BaseActivity implements ChatView {
    public static final int CHATTYPE_SINGLE = 0;
    public static final int CHATTYPE_GROUP = 1;

    /** How often the open chat looks for newly arrived messages. */
    private static final long REFRESH_MS = 1000;
    private static final int REQUEST_AT = 1;

    public static ChatActivity activityInstance;

    private int chatType;
    private String toChatUsername;
    private EMConversation conversation;
    private ChatMessageAdapter adapter;
    private ListView listView;
    private EditText input;
    private final Handler handler = new Handler();
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshMessages();
            EMGroup group = chatType == CHATTYPE_GROUP ? EMGroupManager.getInstance().getGroup(toChatUsername) : null;
            if (group != null) { // the group's name, as the chat service's groups tell it (a new group, a new name)
                ((TextView) findViewById(R.id.em_chat_title)).setText(group.getNick());
            }
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityInstance = this;
        setContentView(R.layout.em_chat_activity);
        String title;
        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        if (chatType == CHATTYPE_GROUP) {
            String groupId = getIntent().getStringExtra("groupId");
            EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
            title = group != null ? group.getNick() : groupId;
            toChatUsername = groupId;
            // The group's title bar opens its settings (members, name, record search, leaving).
            View settings = findViewById(R.id.em_chat_group_setting);
            settings.setVisibility(View.VISIBLE);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ChatActivity.this, IMGroupSettingActivity.class)
                            .putExtra(IMGroupSettingActivity.INTENT_GROUP_ID, toChatUsername));
                }
            });
        } else {
            String nick = getIntent().getStringExtra("nick");
            title = nick != null ? nick : getIntent().getStringExtra("userId");
            toChatUsername = getIntent().getStringExtra("userId");
        }
        ((TextView) findViewById(R.id.em_chat_title)).setText(title);

        conversation = EMChatManager.getInstance().getConversationByType(toChatUsername,
                chatType == CHATTYPE_GROUP ? EMConversation.EMConversationType.GroupChat
                        : EMConversation.EMConversationType.Chat);
        conversation.resetUnreadMsgCount();
        listView = (ListView) findViewById(R.id.em_chat_list);
        adapter = new ChatMessageAdapter(this, toChatUsername, chatType, conversation);
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);
        new MessagePresenterImpl(this, this).loadRemoteChatMessages(toChatUsername, chatType == CHATTYPE_GROUP,
                System.currentTimeMillis(), false);

        input = (EditText) findViewById(R.id.em_chat_input);
        if (chatType == CHATTYPE_GROUP) {
            // An "@" typed in a group chat picks the member to mention (onActivityResult).
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (count == 1 && s.charAt(start) == '@') {
                        startActivityForResult(new Intent(ChatActivity.this, GroupAtSelectActivity.class)
                                .putExtra(GroupAtSelectActivity.GROUP_ID, toChatUsername), REQUEST_AT);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        findViewById(R.id.em_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (!TextUtils.isEmpty(text.trim())) {
                    sendText(text);
                    input.setText("");
                }
            }
        });
    }

    /** Puts the picked members' names after the typed "@". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AT && resultCode == RESULT_OK) {
            input.getText().insert(Math.max(0, input.getSelectionStart()),
                    TextUtils.join(" @", data.getStringArrayListExtra("nameList")) + " ");
        }
    }

    /** Sends text to the user or group of this chat and shows it at the bottom. */
    private void sendText(String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.addBody(new TextMessageBody(text));
        message.setReceipt(toChatUsername);
        adapter.getMessages().add(message);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                refreshOnUi();
            }

            @Override
            public void onError(int code, String error) {
                refreshOnUi();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    private void refreshOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds the conversation's messages that the list does not show yet (leaving out the group
     * custom text messages, as the adapter's first load does), and marks them read.
     */
    private void refreshMessages() {
        List<EMMessage> shown = adapter.getMessages();
        int before = shown.size();
        for (EMMessage message : conversation.getAllMessages()) {
            boolean custom = message.getBody() instanceof TextMessageBody
                    && (message.getBooleanAttribute("is_group_custom", false)
                    || message.getBooleanAttribute("is_group_custom_v43", false));
            if (!custom && !shown.contains(message)) {
                shown.add(message);
            }
        }
        if (shown.size() != before) {
            conversation.resetUnreadMsgCount();
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    /** Shows the conversation anew, in time order, after history was merged into it or as the chat comes back to the front (a record cleared meanwhile). */
    @Override
    public void refreshChatViews() {
        adapter.getMessages().clear();
        refreshMessages();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshSeekTo(int position) {
        refreshChatViews();
        listView.setSelection(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshChatViews();
        handler.post(refresher);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }
}
