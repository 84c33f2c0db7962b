/*
 * Static helpers that open the chat, contact-detail and customer-detail screens after checking
 * that the target exists locally. IM ids are normalized by toUserId before the friend lookup and
 * before they are put into the Intent, so the check and the launched screen use the same
 * lowercase, prefixed id. A failed check shows a toast instead of starting anything.
 */
package com.talnodex.plugin.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.log.Logger;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.util.Map;

public class PluginFunUtil {

    /**
     * Adds the current user's prefix and "__" when the id has none, then lowercases the result.
     * For example, "Bob" becomes the prefix plus "__bob", while "Org__Bob" keeps its prefix and
     * becomes "org__bob". Null or empty input yields "".
     */
    public static String toUserId(String id) {
        if (id != null && id.length() > 0) {
            // if not contain "username__" add current userId
            if (!id.contains("__")) {
                id = UserSession.getUserIdPrefix() + "__" + id;
            }
        } else {
            id = "";
        }
        return id.toLowerCase();
    }

    /**
     * Drops everything up to and including the first "__", so "org__a__b" gives "a__b". Ids
     * without "__" come back unchanged with their case kept, and null or empty input yields "".
     */
    public static String stripIdPrefix(String id) {
        String result = id;
        if (id != null && id.length() > 0) {
            if (id.contains("__")) {
                result = id.substring(id.indexOf("__") + 2, id.length());
            }
        } else {
            result = "";
        }

        return result;
    }

    /**
     * 发起聊天功能
     *
     * @param context
     * @param deviceId IMUserId
     * @param nickName 取昵称
     */
    public static void initiateChat(Context context, String deviceId, String nickName) {
        Logger.log("PluginFunUtil", " initiateChat deviceId:" + deviceId + ";nickName" + nickName);
        if (isFriend(deviceId)) {
            String userId = toUserId(deviceId);
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("nick", nickName);
            context.startActivity(intent);
        } else {
            ToastUtil.show(context, "人员不存在");
        }
    }

    /**
     * 查看客户详情
     *
     * @param context
     * @param customerCode 客户Code
     */
    public static void openCustomerDetail(Context context, String customerCode) {
        Logger.log("PluginFunUtil", " openCustomerDetail customerCode:" + customerCode);
        if (hasCustomer(customerCode)) {
            Intent intent = new Intent();
            intent.setClass(context, CustomerDetailActivity.class);
            intent.putExtra("code", customerCode);
            context.startActivity(intent);
        } else {
            ToastUtil.show(context, "客户不存在");
        }
    }

    /**
     * 有无该客户？
     *
     * @param code
     */
    public static boolean hasCustomer(String code) {
        Logger.log("PluginFunUtil", " hasCustomer code:" + code);
        // Matches only rows with the given code whose status column is '0'. Any such row makes the
        // result true, and a null cursor counts as no customer.
        Cursor cursor = DbHelper.getInstance(SOSApplication.getAppContext()).query("v30_md_customer", null, "code=? and status='0'", new String[]{code}, null, null, null);
        boolean result = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 查看人员详情
     *
     * @param context
     * @param deviceId IMUserId
     */
    public static void openUserDetail(Context context, String deviceId) {
        Logger.log("PluginFunUtil", " openUserDetail deviceId:" + deviceId);
        if (isFriend(deviceId)) {
            String userId = toUserId(deviceId);
            Intent intent = new Intent(context, ContactInfoActivity.class);
            intent.putExtra("im_contact_id", userId);
            context.startActivity(intent);
        } else {
            ToastUtil.show(context, "人员不存在");
        }
    }

    /**
     * 是否是好友
     *
     * @param imUserId
     * @return
     */
    private static boolean isFriend(String imUserId) {
        Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
        // True only when the friend map exists and contains the id after toUserId normalization,
        // so a raw or mixed-case IM id still matches its lowercase prefixed key.
        return !(!(friends != null && friends.containsKey(toUserId(imUserId))));
    }

}
