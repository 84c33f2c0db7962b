/*
 * Builds and maintains the in-memory map from customer code to CustomerConversation for followed
 * customers, seeded from the local IMCustomerConversation store. Each entry gets at most one
 * synthetic received text message carrying the last stored digest, plus an operate time and an
 * unread count. initCustomerConversationsAsync loads the map off the main thread and hands it to
 * SOSApplication. The add, remove and update calls then change that same application-held map, so
 * they expect it to have been set first.
 */
package com.talnodex.util;

import android.content.Context;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerModle;
import com.talnodex.handler.CustomerFollowDao;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.log.Logger;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理客户消息
 */
public class CustomerConversationMap {
    /**
     * 获取用户未读消息，同步操作不要在主线程里执行
     *
     * @param context
     * @return 用户消息
     */
    public static synchronized Map<String, CustomerConversation> loadCustomerConversations(Context context) {
        // A ConcurrentHashMap because the map is later shared through SOSApplication and changed
        // by other calls; it rejects null keys and values, so a null customer code would throw on
        // put.
        Map<String, CustomerConversation> customerConversations = new ConcurrentHashMap<String, CustomerConversation>();

        // If tracking is off or the chat client is not logged in, an empty map (never null) is
        // returned.
        if (AppConfig.isCustomerTrackingEnabled() && EMChat.getInstance().isLoggedIn()) {
            List<CustomerModle> customerList = new CustomerFollowDao(context).getFollowedCustomers();
            IMCustomerConversation.Dao cimcDao = new IMCustomerConversation.Dao(context);
            Logger.log("initIMCustomerMap", "customerList size " + customerList.size());
            for (CustomerModle customer : customerList) {
                CustomerConversation cc = new CustomerConversation(customer);
                //清空所有历史消息
                cc.clear();
                // A null result means no stored message: the conversation then holds no message
                // and keeps its default operate time.
                IMCustomerConversation lastCimc = cimcDao.getLastMsg(customer.getCode());
                if (lastCimc != null) {
                    //添加最后一条消息，用于list显示
                    EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    // Prefix plus customer code gives a stable id per customer, e.g. code "C01"
                    // gives "initIMCustomerMapC01"; the add and update paths use other prefixes.
                    message.setMsgId("initIMCustomerMap" + cc.getCustomerCode());
                    TextMessageBody body = new TextMessageBody(lastCimc.getDigest());
                    message.addBody(body);
                    // The message time and the operate time both take the stored createon value,
                    // so they stay equal.
                    message.setMsgTime(lastCimc.getCreateon());
                    cc.addMessage(message);
                    //更新时间
                    cc.setOperateTime(lastCimc.getCreateon());
                }
                //初始化未读消息
                cc.setUnReadMsgCount(cimcDao.getUnReadCount(customer.getCode()));
                // Keyed by customer code, so a code appearing twice in the followed list keeps
                // only the last entry.
                customerConversations.put(cc.getCustomerCode(), cc);
            }
        }
        return customerConversations;
    }

    /**
     * Checks the same two gates before starting a thread; the loader checks them again inside,
     * under the class lock.
     */
    public static void initCustomerConversationsAsync(final Context context) {
        if (AppConfig.isCustomerTrackingEnabled() && EMChat.getInstance().isLoggedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, CustomerConversation> customerConversations = CustomerConversationMap.loadCustomerConversations(context);
                    if (customerConversations != null) {
                        // The application map is replaced even when the load comes back empty.
                        SOSApplication.getInstance().setCustomerConversations(customerConversations);
                        if (customerConversations.size() != 0) {
                            // Posts a CustomerConversation built from a fixed string as a signal
                            // to subscribers that data is loaded, only when at least one entry
                            // exists.
                            EventBus.getDefault().post(new CustomerConversation("test"));
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 添加新关注的客户
     *
     * @param customer 客户信息
     */
    public static void addCustomerConversation(Context context, CustomerConversation customer) {
        // The follow is stored before the conversation is rebuilt, so it persists even if later
        // steps throw.
        new CustomerFollowDao(context).follow(customer.getCustomerCode());
        IMCustomerConversation.Dao cimcDao = new IMCustomerConversation.Dao(context);
        IMCustomerConversation lastCimc = cimcDao.getLastMsg(customer.getCustomerCode());
        //清空所有历史消息
        customer.clear();
        // Reset to 0 so a customer with no stored message ends with operate time 0 rather than a
        // previous value.
        customer.setOperateTime(0);
        if (lastCimc != null) {
            //添加最后一条消息，用于list显示
            EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            message.setMsgId("addToIMCustomerMap" + customer.getCustomerCode());
            TextMessageBody body = new TextMessageBody(lastCimc.getDigest());
            message.addBody(body);
            message.setMsgTime(lastCimc.getCreateon());
            customer.addMessage(message);
            //更新时间
            customer.setOperateTime(lastCimc.getCreateon());
        }
        //初始化未读消息
        customer.setUnReadMsgCount(cimcDao.getUnReadCount(customer.getCustomerCode()));

        // The map is null until async init has stored it; then the customer is not added, but the
        // event below is still posted.
        Map<String, CustomerConversation> cMap = SOSApplication.getInstance().getCustomerConversationsMap();
        if (cMap != null) {
            cMap.put(customer.getCustomerCode(), customer);
        }
        EventBus.getDefault().post(customer);
    }

    /**
     * 删除客户跟踪
     *
     * @param customerCode 要取消关注的客户ID
     */
    public static void removeCustomerConversation(Context context, String customerCode) {
        // Removing a code not in the map is a no-op; only the stored follow is changed.
        new CustomerFollowDao(context).unfollow(customerCode);
        Map<String, CustomerConversation> cMap = SOSApplication.getInstance().getCustomerConversationsMap();
        if (cMap != null) {
            cMap.remove(customerCode);
        }
    }

    /**
     * 收到新消息（有人提到客户）更新CustomerConversation
     *
     * @param cimc IMCustomerConversation 包含一个代文字已读的消息，消息时间和消息内容
     */
    public static void updateCustomerConversation(IMCustomerConversation cimc) {
        // The map is read without a null check, so this must run only after the application holds
        // the map, or it throws NullPointerException.
        Map<String, CustomerConversation> cMap = SOSApplication.getInstance().getCustomerConversationsMap();
        // Only customers already in the map are updated; messages for other codes are ignored.
        CustomerConversation cc = cMap.get(cimc.getCustomerCode());
        if (cc != null) {
            //更新会话
            EMMessage message = cc.getLastMessage();
            //如果有最后一条消息则重用该消息，否则创建一个新的消息
            if (message == null) {
                message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                message.setMsgId("updateToIMCustomerMap" + cc.getCustomerCode());
            }
            TextMessageBody body = new TextMessageBody(cimc.getDigest());
            message.addBody(body);
            message.setMsgTime(cimc.getCreateon());
            cc.addMessage(message);
            //更新时间
            cc.setOperateTime(cimc.getCreateon());
            //增加未读条数
            if (!cimc.isRead()) {
                cc.addUnReadMsgCount(1);
            }
        }
    }
}
