/*
 * Answers IM questions from the application's in-memory maps (friends by login id and by user
 * code, deleted friends, friend settings, groups) and sends chat messages through the Easemob chat
 * manager. Every person lookup goes through friend(), so callers may pass either a login id or a
 * user code. The default-image methods ignore their arguments and return fixed drawables. Outgoing
 * messages are built by newMessage, stored in the local conversation and sent by send;
 * forwardMessage and sendMessageCopy reuse that path with an existing message body.
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkNewMsg;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.im.dao.FriendSettings;
import com.talnodex.im.dao.GroupSettings;
import com.talnodex.im.dao.IMCustomerSettings;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.messages.ImWorkMsgEvent;
import com.talnodex.sales.R;
import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** IM lookups over the application's friend, group and conversation data, and message helpers. */
public class IMHelper {

    /** Work-circle message types that carry no card of their own (plain text, comment, like). */
    private static final int[] TEXT_ONLY_BUS_TYPES = {0, 7, 10};

    // ---- default images ----

    public static int getChatHeadIcon(String id) {
        // The id is not used, so every person gets the same head drawable; the four aliases below
        // all delegate here.
        return R.drawable.work_person_head;
    }

    public static int getDefaultHead(String id) {
        return getChatHeadIcon(id);
    }

    public static int getDefaultHeadRes(String id) {
        return getChatHeadIcon(id);
    }

    public static int getDefaultHeadResId(String id) {
        return getChatHeadIcon(id);
    }

    public static int getDefaultUserImage(String id) {
        return getChatHeadIcon(id);
    }

    public static int getLastChatHeadIcon() {
        return R.drawable.work_person_head;
    }

    public static int getCustomerHeadIcon(String code) {
        return R.drawable.im_label_customer;
    }

    public static int getDefaultGroupImage() {
        return R.drawable.contact_head_group;
    }

    /** The card icon of a work-circle message type, or -1 for the text-only types. */
    public static int getCardIcon(int busType) {
        // A linear scan of the three text-only types: busType 7 returns -1 (no card), while 3
        // falls through to the default card icon.
        for (int t : TEXT_ONLY_BUS_TYPES) {
            if (t == busType) {
                return -1;
            }
        }
        return R.drawable.icon_card_default;
    }

    public static String getWorkTypeName(String type, String text) {
        // The type argument is not used; null or empty text gives the fixed label "工作".
        return TextUtils.isEmpty(text) ? "工作" : text;
    }

    // ---- people ----

    private static IMFriend friend(String loginIdOrCode) {
        // A null key returns null before either map is touched.
        if (loginIdOrCode == null) {
            return null;
        }
        SOSApplication app = SOSApplication.getInstance();
        // The login-id map is checked first and the user-code map only when that misses, so a
        // string that is a key in both resolves to the login-id entry.
        IMFriend f = app.getAllFriends().get(loginIdOrCode);
        if (f == null) {
            f = app.getUserCodeFriends().get(loginIdOrCode);
        }
        return f;
    }

    public static boolean isFriend(String id) {
        return friend(id) != null;
    }

    public static boolean isInUserMap(String id) {
        return friend(id) != null;
    }

    /** The friend's name, or the stored name of a friend who has left. */
    public static String getFriendName(String id) {
        IMFriend f = friend(id);
        return f != null ? f.getName() : SOSApplication.getInstance().getFriendName(id);
    }

    /** The name of a current or former friend, or the id itself when nobody is known under it. */
    public static String lookupCachedName(String id) {
        IMFriend f = friend(id);
        if (f != null) {
            return f.getName();
        }
        IMFriend gone = SOSApplication.getInstance().getDeletedFriends().get(id);
        // The id itself is returned when neither current nor deleted friends know it, so the
        // caller always gets text for a non-null id.
        return gone != null ? gone.getName() : id;
    }

    public static String getFriendHeadUrl(String id) {
        IMFriend f = friend(id);
        // Unknown ids give an empty string rather than null, so the result can be handed straight
        // to an image loader or text view.
        return f == null ? "" : f.getHeadUrl();
    }

    public static String getPinyin(String id) {
        IMFriend f = friend(id);
        // For an unknown id the pinyin is computed from the id string itself.
        return PinyinHelper.getInstance().getPinyin(f != null ? f.getName() : id);
    }

    public static String getNickName() {
        return UserSession.getEmpName();
    }

    public static String getCurrentUserNick() {
        return getNickName();
    }

    // ---- settings and ordering ----

    public static FriendSettings getFriendSettings(String loginId) {
        return SOSApplication.getInstance().getFriendSettings().get(loginId);
    }

    public static GroupSettings getGroupSettings(String groupId) {
        IMGroup group = SOSApplication.getInstance().getGroups().get(groupId);
        return group == null ? null : group.getGroupSettings();
    }

    public static boolean isFriendTop(String loginId) {
        FriendSettings s = getFriendSettings(loginId);
        // A friend without stored settings counts as not pinned.
        return s != null && s.is_top();
    }

    public static boolean isGroupTop(String groupId) {
        GroupSettings s = getGroupSettings(groupId);
        return s != null && s.isTop();
    }

    /** Whether the customer's conversation is pinned (its chat settings, IMCustomerSetActivity). */
    public static boolean isCustomerTop(String customerCode) {
        // A null code answers false without asking the customer settings.
        return customerCode != null && IMCustomerSettings.get(customerCode).isTop();
    }

    /** A group's conversation shows unless the user deleted it. */
    public static boolean shouldShowConversation(String groupId) {
        GroupSettings s = getGroupSettings(groupId);
        // A group with no settings, including an id not in the group map, is shown.
        return s == null || !s.isDelete();
    }

    /** Special groups are the enterprise's default groups (not made by users). */
    public static boolean isSpecialGroup(String groupId) {
        IMGroup group = groupId == null ? null : SOSApplication.getInstance().getGroups().get(groupId);
        return group != null && group.isDefaultGroup();
    }

    /** Groups that receive work-state messages. */
    public static List<String> getWorkStateGroupIds() {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, IMGroup> e : SOSApplication.getInstance().getGroups().entrySet()) {
            GroupSettings s = e.getValue().getGroupSettings();
            // Groups without settings are skipped; the result follows the group map's iteration
            // order.
            if (s != null && s.receiveWorkState) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Groups in which the user sends work-state messages. */
    public static List<String> getWorkStateGroupIdsType2() {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, IMGroup> e : SOSApplication.getInstance().getGroups().entrySet()) {
            GroupSettings s = e.getValue().getGroupSettings();
            if (s != null && s.isSendWorkState()) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Newest conversation first, by the time of its last message. */
    public static void sortConversations(List<? extends EMConversation> conversations) {
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                long ta = lastTime(a);
                long tb = lastTime(b);
                // Compares instead of subtracting, since the difference of two millisecond times
                // cast to int could overflow and flip the order; conversations with no last
                // message get time 0 and sort last.
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
    }

    private static long lastTime(EMConversation c) {
        EMMessage m = c.getLastMessage();
        return m == null ? 0L : m.getMsgTime();
    }

    // ---- times ----

    /** "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd". */
    public static String formatConversationTime(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // The day count is checked before the year, so a message sent on 31 December and viewed on
        // 1 January still reads "昨天 HH:mm" rather than the full date; an older message from the
        // same year reads e.g. "03-14 09:05".
        int days = DateUtil.daysBetween(millis, now.getTimeInMillis());
        String pattern;
        if (days == 0) {
            pattern = "HH:mm";
        } else if (days == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(millis));
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "yyyy-MM-dd";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    // ---- messages ----

    public static void showSendFailure(Activity activity, boolean hidden) {
        // Nothing is shown when the caller asks for a hidden failure or has no activity.
        if (!hidden && activity != null) {
            Toast.makeText(activity, "消息发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Posts the unread count of the stored work-circle new messages with the latest of them, as a comment command does, for the circle's notice. */
    public static void refreshNewMsgCount(Context context) {
        IMWorkNewMsg.IMWorkNewMsgDao dao = new IMWorkNewMsg.IMWorkNewMsgDao(context);
        IMWorkNewMsg last = dao.getLastMsg();
        // With no stored message an empty one is used, so the count event is posted in every case.
        last = last != null ? last : new IMWorkNewMsg();
        last.setNewMsgCount(dao.getUnReadCount());
        EventBus.getDefault().post(new ImWorkMsgEvent.NewMsgCount(last));
    }

    /** Asks the circle's search, as the work circle lists its entries (imData), for the one entry of the id; the answer goes to the handler. */
    public static void fetchIMWorkCircle(Context context, String workInfoId, ResponseHandler2 handler) {
        JSONObject json = new JSONObject();
        // All three values are strings; a JSONException is swallowed and whatever keys were added
        // are still sent.
        try {
            json.put("loginId", UserSession.getLoginId());
            json.put("entCode", UserSession.getEntCode());
            json.put("id", workInfoId);
        } catch (JSONException e) {
            // the keys are plain strings
        }
        RequestParams params = new RequestParams();
        // The whole request travels as one form field, "userImReqStr", holding the JSON text.
        params.put("userImReqStr", json.toString());
        SOSApplication.getAppDataHolder().post(context, AppConfig.getImWorkSearchUrl(), params, handler);
    }

    private static EMMessage newMessage(EMMessage.Type type, String targetId, boolean isGroup) {
        EMMessage message = EMMessage.createSendMessage(type);
        message.setChatType(isGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat);
        message.setReceipt(targetId);
        // Each message gets a random UUID as id and the current time, both set at creation rather
        // than at send time.
        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(System.currentTimeMillis());
        return message;
    }

    private static void send(final Context context, EMMessage message) {
        // The message is added to the local conversation before sending, so it shows in the chat
        // history whatever the send outcome; group conversations are chosen by the chat type set
        // in newMessage.
        EMChatManager.getInstance().getConversation(message.getTo(),
                message.getChatType() == EMMessage.ChatType.GroupChat).addMessage(message);
        // The callback's methods are empty, so this path does not report success, failure or
        // progress to the caller.
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /** Sends a copy of the message's body to the target. */
    public static void sendMessageCopy(Context context, EMMessage source, String targetId, boolean isGroup) {
        // The new message keeps the source's type; the source's body object is attached as it is,
        // and a null body leaves the message without one.
        EMMessage message = newMessage(source.getType(), targetId, isGroup);
        MessageBody body = source.getBody();
        if (body != null) {
            message.addBody(body);
        }
        send(context, message);
    }

    /** Forwards the stored message with this id to the target. */
    public static void forwardMessage(Context context, String messageId, String targetId, boolean isGroup) {
        // An id that the chat manager does not find sends nothing.
        EMMessage source = EMChatManager.getInstance().getMessage(messageId);
        if (source != null) {
            sendMessageCopy(context, source, targetId, isGroup);
        }
    }

    public static void sendImageMessage(Context context, String filePath, String targetId, boolean isGroup) {
        EMMessage message = newMessage(EMMessage.Type.IMAGE, targetId, isGroup);
        // The image body is built from the path without checking here that the file exists.
        message.addBody(new ImageMessageBody(new File(filePath)));
        send(context, message);
    }
}
