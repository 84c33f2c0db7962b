/*
 * Presenter that loads one chat's history into a ChatView, asking the server first and falling
 * back to messages on the device. Each call records the chat and the load mode. It then either
 * requests a remote page, whose callback merges the page or drops back to the local load, or goes
 * straight to the local load. mIsRunning blocks overlapping calls until a path finishes, and two
 * flags track whether the server and the view still have more history.
 */
package com.easemob.chatuidemo.roam.presenter.impl;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.GetSingleChatMessagesResult;
import com.easemob.chatuidemo.roam.model.chat.message.MessageDataManager;
import com.easemob.chatuidemo.roam.presenter.MessagePresenter;
import com.easemob.chatuidemo.roam.utils.CollectionUtil;
import com.easemob.chatuidemo.roam.utils.ConnectionManager;
import com.easemob.chatuidemo.roam.view.ChatView;
import com.easemob.chatuidemo.utils.LogEx;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.logutil.DebugLog;

public class MessagePresenterImpl implements MessagePresenter {
    private ChatView mChatView;
    private MessageDataManager mMessageDataManager;
    /**
     * Reported by isExistMoreMessages. It becomes false only after the server returns an empty
     * page, and a non-empty page or a failed request sets it true again.
     */
    private boolean mIsExistMoreMessages;
    private Context mContext;
    /**
     * Set when a load starts and cleared on cancel, after a merged remote page, and at the end of
     * each local load; a call made while it is set is dropped without notice.
     */
    private boolean mIsRunning;
    /**
     * Once an empty page sets this false, it stays false for this instance, because it is only set
     * true inside the remote callback, so every later load is local.
     */
    private boolean mIsExistRemoteMoreMessages;
    /**
     * Kept per call because the callback has no arguments for them; a new call is refused while
     * one runs, so these match the pending request.
     */
    private boolean mIsLoadMore;
    private String mChatId;
    private boolean mIsGroup;

    public MessagePresenterImpl(ChatView chatView, Context context){
        mChatView = chatView;
        mContext = context;
        init();
    }

    private void init(){
        mMessageDataManager = new MessageDataManager(mContext);
        mIsExistMoreMessages = true;
        mIsRunning = false;
        mIsExistRemoteMoreMessages = true;
    }


    @Override
    public void loadRemoteChatMessages(String chatId, boolean isGroup, long timeGap,boolean isLoadMore) {
        if(mIsRunning) return;
        if(TextUtils.isEmpty(chatId)){
            DebugLog.logWithLocation("请求的聊天Id为空");
            return;
        }
        LogEx.enter();
        mIsRunning = true;
        mIsLoadMore = isLoadMore;
        mChatId = chatId;
        mIsGroup = isGroup;
        // The server is asked only while it may have more history and the network is up; otherwise
        // the device's messages are shown at once.
        if(mMessageDataManager!=null && mIsExistRemoteMoreMessages && ConnectionManager.getInstance(mContext).isNetworkAvailable()){
            mMessageDataManager.loadSingleChatMessages(chatId,isGroup, timeGap, mLoadSingleChatMessagesListener);
        }else{
            loadLocalMessages(chatId, isGroup);
        }
        LogEx.leave();
    }

    private RequestCallback mLoadSingleChatMessagesListener = new RequestCallback<GetSingleChatMessagesResult>(){

        @Override
        public void onCancel() {
            DebugLog.logWithLocation("onCancel");
            mIsRunning = false;
        }

        @Override
        public void onSuccess(int id, GetSingleChatMessagesResult data) {
            if(data!=null && data.isSuccess() && mMessageDataManager!=null){
                if( !CollectionUtil.isEmpty(data.getData())){
                    mIsExistRemoteMoreMessages = true;
                    mIsExistMoreMessages = true;
                    // A positive position means the merge added messages: the view is refreshed
                    // there and the local load is skipped. A position of zero or less, or an
                    // unsuccessful reply, falls through to the local load.
                    int position = mMessageDataManager.mergeSingleChatMessages(data.getData());
                    if(position>0) {
                        if (mChatView != null)refreshChatView(position);
                        mIsRunning = false;
                        return;
                    }
                }else{
                    // An empty page ends remote paging and tells the view that no more history
                    // exists; the device's messages are still loaded below.
                    mIsExistRemoteMoreMessages = false;
                    mIsExistMoreMessages = false;
                }
            }
            loadLocalMessages(mChatId, mIsGroup);
        }

        @Override
        public void onFailure(int id, String msg) {
            DebugLog.logWithLocation(msg);
            // A failure is treated as temporary, so the view may ask again, and
            // mIsExistRemoteMoreMessages is left unchanged.
            mIsExistMoreMessages = true;
            loadLocalMessages(mChatId, mIsGroup);
        }
    };

    @Override
    public boolean isExistMoreMessages() {
        return mIsExistMoreMessages;
    }

    /**
     * Example: a merged page at position 20 with isLoadMore true calls refreshSeekTo(20), keeping
     * the reader's place; with isLoadMore false it calls refreshChatViews instead.
     */
    private void refreshChatView(int position){
        if(mIsLoadMore){
            mChatView.refreshSeekTo(position);
        }else{
            mChatView.refreshChatViews();
        }
    }

    /**
     * Every path that does not end with a merged remote page or a cancel ends here, so this clears
     * mIsRunning after refreshing with the position the device load returns.
     */
    private void loadLocalMessages(String chatId, boolean isGroup){
        int position = mMessageDataManager.loadLocalMessages(chatId,isGroup);
        refreshChatView(position);
        mIsRunning = false;
    }
}
