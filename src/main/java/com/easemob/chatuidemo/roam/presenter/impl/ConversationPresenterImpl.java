/*
 * Presenter that keeps the conversation list in step between the server and the device and pushes
 * it to a ChatListView. A remote load hands the server's list to be saved locally; on result code
 * "0" it syncs that list into the local data and fetches messages for those chats, and once those
 * messages merge, the local list is reloaded into the view. Adding or deleting a conversation runs
 * a background check against the saved remote list and, while logged in and when the list needs
 * changing, uploads the whole list. Both data managers are created in the constructor, and
 * setChatListView must be called before any load can reach the view.
 */
package com.easemob.chatuidemo.roam.presenter.impl;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMConversation;
import com.easemob.chatuidemo.net.entity.ChatInfo;
import com.easemob.chatuidemo.net.entity.GetConversationListResult;
import com.easemob.chatuidemo.net.entity.GetMultChatMessagesResult;
import com.easemob.chatuidemo.net.entity.ModifyConversationResult;
import com.easemob.chatuidemo.roam.model.chat.conversation.ConversationDataManager;
import com.easemob.chatuidemo.roam.model.chat.conversation.RemoteConversationManager;
import com.easemob.chatuidemo.roam.model.chat.message.MessageDataManager;
import com.easemob.chatuidemo.roam.presenter.ConversationPresenter;
import com.easemob.chatuidemo.roam.view.ChatListView;
import com.easemob.chatuidemo.utils.LogEx;
import com.easemob.chatuidemo.utils.ThreadPools;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.logutil.DebugLog;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class ConversationPresenterImpl implements ConversationPresenter{

    private static final String TAG = "ChatListPresenterImpl";
    /**
     * Null until setChatListView is called; loads check it before refreshing.
     */
    private ChatListView mChatListView;
    private ConversationDataManager mConversationDataManager;
    private MessageDataManager mMessageDataManager;
    private Context mContext;

    public ConversationPresenterImpl(Context context){
        mContext = context;
        init();
    }

    @Override
    public void setChatListView(ChatListView chatListView) {
        mChatListView = chatListView;
    }

    private void init(){
        mConversationDataManager = new ConversationDataManager(mContext);
        mMessageDataManager = new MessageDataManager(mContext);
    }

    @Override
    public void loadLocalConversations() {
        LogEx.enter();
        // Without a view the local list is not even read, so calling this before setChatListView
        // does nothing.
        if(mChatListView!=null){
            List<EMConversation> conversations = mConversationDataManager.loadLocalConversationListDatas();
            mChatListView.refreshChatListViews(conversations);
        }
        LogEx.leave();
    }

    @Override
    public void loadRemoteConversations() {
        LogEx.enter();
        // This call only starts the request; the merge and any view refresh are driven by
        // mGetConversationListListener.
        if(mConversationDataManager!=null){
            mConversationDataManager.loadRemoteConversationListDatas(mGetConversationListListener);
        }
        LogEx.leave();
    }

    @Override
    public void uploadConversationListDatas(RequestCallback<ModifyConversationResult> listener) {
        if(mConversationDataManager!=null)mConversationDataManager.uploadConversationListDatas(listener);
    }

    /**
     * Handles the server's conversation list: each reply that reaches onSuccess is passed on for
     * saving first, and it is merged only when the result code is "0".
     */
    RequestCallback<GetConversationListResult> mGetConversationListListener = new RequestCallback<GetConversationListResult>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess(int id, GetConversationListResult data) {
            // Called before the result check, so every reply reaching onSuccess, even one with a
            // nonzero code or null data, is passed to saveConversationListToLocal.
            RemoteConversationManager.getInstance().saveConversationListToLocal(mContext, data);
            if(data!=null && TextUtils.equals("0", data.getResult())){
                mergeRemoteAndLocalConversations(data.getData());
            }
        }

        @Override
        public void onFailure(int id, String msg) {
            // Failures are only logged, and the view keeps whatever it last showed.
            DebugLog.logWithLocation("rawJsonResponse = " + msg);
        }
    };

    /**
     * The two steps run in order: the local list is synced first, then messages are fetched for
     * the same chats. An empty or null list skips both, so this load does not refresh the view.
     */
    private void mergeRemoteAndLocalConversations(final List<ChatInfo> remoteDatas){
        LogEx.enter();
        if(remoteDatas==null || remoteDatas.size()==0)return;
        if(mConversationDataManager!=null)mConversationDataManager.syncRemoteConversationList(remoteDatas);
        if(mMessageDataManager!=null)mMessageDataManager.loadMultChatMessages(remoteDatas, mLoadMultChatMessagesListener);

        LogEx.leave();
    }

    /**
     * When the fetched messages merge, the local list is reloaded so the view shows the synced
     * conversations with their messages. A failed merge, a failed reply or a missing view leaves
     * the view as it is.
     */
    private RequestCallback mLoadMultChatMessagesListener = new RequestCallback<GetMultChatMessagesResult>(){

        @Override
        public void onCancel() {
        }

        @Override
        public void onSuccess(int id, GetMultChatMessagesResult data) {
            if(data!=null && data.isSuccess() && mMessageDataManager!=null){
                if(mMessageDataManager.mergeMultChatMessages(data.getData()) ){
                    if(mChatListView!=null){
                        LogEx.d(TAG, "mergeMultChatMessages success");
                        // Reads again from the device rather than using the reply, so the view
                        // sees the merged state.
                        loadLocalConversations();
                    }
                }
            }
        }

        @Override
        public void onFailure(int id, String msg) {
            DebugLog.logWithLocation(msg);
        }
    };

    /**
     * Passed to every upload that addConversation and deleteConversation start; all three
     * callbacks are empty, so upload results are ignored.
     */
    RequestCallback mEditConversationListener = new RequestCallback<ModifyConversationResult>(){
        @Override
        public void onCancel() {

        }

        @Override
        public void onSuccess(int id, ModifyConversationResult data) {
        }

        @Override
        public void onFailure(int id, String msg) {
        }
    };

    @Override
    public void deleteConversation(final String conversationId, final boolean isGroup) {
        LogEx.enter();
        // The check and the upload run off the caller's thread; the upload happens only if the
        // saved remote list contains this conversation and the chat SDK reports a login.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(RemoteConversationManager.getInstance().isContainConversation(SOSApplication.getAppContext(), conversationId, isGroup) && EMChat.getInstance().isLoggedIn()){
                    // The whole list is uploaded, not a single deletion, and a conversation absent
                    // from the saved remote list causes no request.
                    if(mConversationDataManager!=null)mConversationDataManager.uploadConversationListDatas(mEditConversationListener);
                }
            }
        };
        // When no default pool is available the task falls back to a new thread, so it runs either
        // way.
        ExecutorService executorService = ThreadPools.getDefault();
        if(executorService!=null)executorService.submit(runnable);
        else new Thread(runnable).start();
        LogEx.leave();
    }

    @Override
    public void addConversation(final String conversationId, final boolean isGroup) {
        LogEx.enter();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Mirror of deleteConversation: it uploads only when the saved remote list lacks
                // this conversation, so adding one the server already lists sends nothing.
                if(!RemoteConversationManager.getInstance().isContainConversation(SOSApplication.getAppContext(), conversationId, isGroup)&& EMChat.getInstance().isLoggedIn()){
                    if (mConversationDataManager != null)
                        mConversationDataManager.uploadConversationListDatas(mEditConversationListener);
                }
            }
        };
        ExecutorService executorService = ThreadPools.getDefault();
        if(executorService!=null)executorService.submit(runnable);
        else new Thread(runnable).start();
        LogEx.leave();
    }
}
