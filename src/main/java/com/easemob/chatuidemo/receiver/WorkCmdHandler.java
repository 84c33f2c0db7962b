/*
 * Broadcasts one work event to a list of chat groups, one group at a time. Each entry point
 * fetches a group id list from IMHelper and hands it to sendMessage. sendMessage builds a fresh
 * text message for the first id, removes that id and sends; the send callback recurses on the
 * shortened list, so the sends run strictly one after another. createOperateMessage packs the id,
 * type and raw content into message attributes and adds a readable body.
 */
package com.easemob.chatuidemo.receiver;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.talnodex.im.dao.GroupMsgState;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.util.IMHelper;

import java.util.List;

public class WorkCmdHandler {

    /**
     * 发送工作消息到工作状态群组
     */
    public static void onReceive(final Context context, String id, String type, String content){
        // sendMessage removes ids from this very list object as it sends, so the list is empty
        // after a complete run.
        List<String> groupIds = IMHelper.getWorkStateGroupIds();
        sendMessage(context, id, type, content, groupIds);
    }

    /**
     * 发送工作消息到另一类工作状态群组
     */
    public static void sendDepartMsg(Context context,String id, String type, String content){
        List<String> groupIds = IMHelper.getWorkStateGroupIdsType2();
        sendMessage(context, id, type, content, groupIds);
    }

    // 逐个群组发送，发送完一个（成功或失败）后继续发送下一个
    private static void sendMessage(final Context context, final String id, final String type, final String content, final List<String> groupList) {
        // A null or empty list is the stopping case of the recursion, and nothing is sent.
        if (groupList == null || groupList.isEmpty()) {
            return;
        }
        // A new message is built on every call because each message carries exactly one recipient.
        final EMMessage message = createOperateMessage(id, type, content);
        message.setReceipt(groupList.get(0));
        // Removing the head before sending is what moves the recursion forward. With ids [g1, g2],
        // the first call sends to g1 and leaves [g2]; the callback then sends to g2 and leaves [].
        groupList.remove(0);

        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // Read state is saved only after a successful send; a group whose send failed gets
                // no record and no retry.
                new GroupMsgState.GroupMsgStateDao(context).saveReadState(message);
                if (!groupList.isEmpty()) {
                    sendMessage(context, id, type, content, groupList);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (!groupList.isEmpty()) {
                    sendMessage(context, id, type, content, groupList);
                }
            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }


    private static EMMessage createOperateMessage(String id, String type, String content) {

        // The parsed conversation is used only to word the body text; the full content string is
        // still attached as an attribute.
        IMCustomerConversation conversation =  IMCustomerConversation.fromJson(content);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);

        message.setAttribute("id", id);
        message.setAttribute("type", type);
        message.setAttribute("content", content);
        // The body is only a summary; the id, type, unparsed content and this boolean flag travel
        // as attributes.
        message.setAttribute("is_group_custom_v43",true);

        TextMessageBody body;
        if (conversation != null) {
            // With a parsed conversation, the body names the work type from
            // IMHelper.getWorkTypeName and says the message can be viewed in a newer version.
            // Without one, the generic work-message text below is used.
            body = new TextMessageBody(IMHelper.getWorkTypeName(conversation.getType(), conversation.getText()) + "消息，新版本可查看");
        } else {
            body = new TextMessageBody("工作消息，新版本可查看");
        }
        message.addBody(body);
        return message;
    }


}
