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
import com.easemob.chatuidemo.roam.presenter.ConversationPresenter;
import com.easemob.chatuidemo.roam.presenter.impl.ConversationPresenterImpl;
import com.easemob.chatuidemo.roam.view.ChatListView;
import com.talnodex.activity.IMCustomerConversationActivity;
import com.talnodex.adapter.ConversationListAdapter;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.util.IMHelper;

import java.util.List;

/**
 * The home screen's message tab: the conversation list that ConversationPresenter loads (local
 * chats, then the server's list and its last messages); a row opens its chat.
 */
public class ConversationFragment extends Fragment implements ChatListView, AdapterView.OnItemClickListener {

    private ConversationPresenter presenter;
    private ConversationListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ConversationListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        presenter = new ConversationPresenterImpl(getActivity());
        presenter.setChatListView(this);
        presenter.loadRemoteConversations();
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        if (conversation instanceof CustomerConversation) {
            intent.setClass(getActivity(), IMCustomerConversationActivity.class)
                    .putExtra("customerCode", conversation.getUserName())
                    .putExtra("customerName", ((CustomerConversation) conversation).getCustomerName());
        } else if (conversation.isGroup()) {
            intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP).putExtra("groupId", conversation.getUserName());
        } else {
            intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("userId", conversation.getUserName())
                    .putExtra("nick", IMHelper.getFriendName(conversation.getUserName()));
        }
        startActivity(intent);
    }
}
