/*
 * Shows the conversation list and hands the presenter's results to the adapter. The presenter is
 * created and asked for the server's conversations once, when the view is built. It is asked for
 * the local ones each time the fragment resumes or is shown after being hidden, and it answers
 * through refreshChatListViews. A tap on a row picks the chat screen and its extras from the kind
 * of conversation.
 */
package com.talnodex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.chat.EMConversation;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.easemob.chatuidemo.roam.presenter.ConversationPresenter;
import com.easemob.chatuidemo.roam.presenter.impl.ConversationPresenterImpl;
import com.easemob.chatuidemo.roam.view.ChatListView;
import com.talnodex.activity.ContactActivity;
import com.talnodex.activity.IMCustomerConversationActivity;
import com.talnodex.activity.IMSecActivity;
import com.talnodex.activity.IMWorkMessageActivity;
import com.talnodex.adapter.ConversationListAdapter;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.sales.R;
import com.talnodex.util.IMHelper;

import java.util.List;

/**
 * The home screen's message tab: a row of entries (new chat, contacts, the secretary, work
 * messages) above the conversation list that ConversationPresenter loads (local chats, then the
 * server's list and its last messages); a row opens its chat.
 */
public class ConversationFragment extends Fragment implements ChatListView, AdapterView.OnItemClickListener {

    private ConversationPresenter presenter;
    private ConversationListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        ListView list = (ListView) view.findViewById(R.id.conversation_list);
        adapter = new ConversationListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The adapter has to exist before the presenter is wired to this view, since the
        // presenter's answers go straight into adapter.setConversations.
        presenter = new ConversationPresenterImpl(getActivity());
        presenter.setChatListView(this);
        presenter.loadRemoteConversations();
        // Each Intent is built once here and reused on every click of its entry.
        open(view, R.id.conversation_new_chat, new Intent(getActivity(), CreateChatActivity.class).putExtra("action", "createChat"));
        open(view, R.id.conversation_contacts, new Intent(getActivity(), ContactActivity.class));
        open(view, R.id.conversation_secretary, new Intent(getActivity(), IMSecActivity.class));
        open(view, R.id.conversation_work_messages, new Intent(getActivity(), IMWorkMessageActivity.class));
        return view;
    }

    /** The entry of the row above the list opens its screen. */
    private void open(View view, int entry, final Intent screen) {
        view.findViewById(entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(screen);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume always follows onCreateView, so the presenter is set by now; this also reloads
        // the list after returning from a chat screen.
        presenter.loadLocalConversations();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            presenter.loadLocalConversations();
        }
    }

    @Override
    public void refreshChatListViews(List<EMConversation> conversations) {
        adapter.setConversations(conversations);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EMConversation conversation = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // The customer check comes first, whatever isGroup returns. A customer conversation swaps
        // the ChatActivity target for the customer screen and passes the customer's code and name.
        if (conversation instanceof CustomerConversation) {
            intent.setClass(getActivity(), IMCustomerConversationActivity.class)
                    .putExtra("customerCode", conversation.getUserName())
                    .putExtra("customerName", ((CustomerConversation) conversation).getCustomerName());
        } else if (conversation.isGroup()) {
            // Group chats pass the conversation's user name as the group id.
            intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP).putExtra("groupId", conversation.getUserName());
        } else {
            // Single chats pass the peer's user name, plus the friend name that IMHelper looks up
            // for it as the nickname.
            intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("userId", conversation.getUserName())
                    .putExtra("nick", IMHelper.getFriendName(conversation.getUserName()));
        }
        startActivity(intent);
    }
}
