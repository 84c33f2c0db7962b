/*
 * Binds the messages of one chat conversation to list rows: the constructor copies the
 * conversation's messages from the chat SDK into `messages`, skipping text messages flagged as
 * group-custom. `getItemViewType` and `inflateRow` pick a layout from the message type, its
 * direction and boolean attributes. `getView` then fills a cached `ViewHolder`, sets the avatar
 * and name from the shared friend map, sends read acks, and hands off to one handler per message
 * type. Send status drives a progress bar and status icon, and any other status causes the binding
 * itself to send the message. SDK callbacks and per-message image `Timer`s run off the UI thread,
 * so each one posts its view changes through `activity.runOnUiThread`.
 */
package com.talnodex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.AlertDialog;
import com.easemob.chatuidemo.activity.ShowBigImage;
import com.easemob.chatuidemo.task.LoadImageTask;
import com.easemob.chatuidemo.utils.ImageCache;
import com.easemob.chatuidemo.utils.ImageUtils;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.easemob.util.LatLng;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.MapLocationActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.convertible.TriStatePopupMenu;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.GroupMsgState;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.CardTextUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row type gets its own layout. `ListView` only passes a recycled `convertView` to a position
 * with the same view type, and `getView` relies on that because it looks up holder fields only
 * when a row is first inflated.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * 图片类型消息
     */
    private static final int MESSAGE_TYPE_RECV_PICTURE = 5;
    /**
     * Each sent/received pair differs only by direction. Every id here must stay between 0 and
     * `getViewTypeCount() - 1`, which is 0 to 15.
     */
    private static final int MESSAGE_TYPE_SENT_PICTURE = 2;

    /**
     * 位置类型消息
     */
    private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
    private static final int MESSAGE_TYPE_SENT_LOCATION = 3;

    /**
     * 视频类型消息
     */
    private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
    private static final int MESSAGE_TYPE_SENT_VIDEO = 8;

    /**
     * 语音类型消息
     */
    private static final int MESSAGE_TYPE_RECV_VOICE = 7;
    private static final int MESSAGE_TYPE_SENT_VOICE = 6;

    /**
     * 文件类型消息
     */
    private static final int MESSAGE_TYPE_RECV_FILE = 11;
    private static final int MESSAGE_TYPE_SENT_FILE = 10;

    /**
     * 普通文本消息
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    /**
     * Voice-call rows are text messages with the boolean attribute `is_voice_call` set. They get
     * their own ids so their layout is never recycled into a plain text row (ids 0 and 1).
     */
    private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
    private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
    /**
     * Custom rows are text messages with `is_group_custom` set. Id 15 is the largest id, which is
     * why `getViewTypeCount` returns 16.
     */
    private static final int MESSAGE_TYPE_SENT_CUSTOM = 14;
    private static final int MESSAGE_TYPE_RECV_CUSTOM = 15;

    /**
     * The constructor also casts this context to `Activity`, so any non-Activity context fails
     * there with `ClassCastException`.
     */
    private Context context;

    /**
     * In-progress image-send pollers, keyed by message id. Only `handleImageMessage` puts and
     * removes entries, on the UI thread. A timer that cancels itself keeps its entry until the
     * same id is bound again.
     */
    private Map<String, Timer> timers = new Hashtable<String, Timer>();
    /**
     * The constructor replaces this with the application's friend map. `findFriend` looks up
     * sender ids here, first as-is and then upper-cased.
     */
    private Map<String, IMFriend> friends = new HashMap<String, IMFriend>();

    private LayoutInflater inflater;
    /**
     * Used to start activities and to move UI updates from SDK callback and `Timer` threads onto
     * the main thread.
     */
    private Activity activity;
    /**
     * The conversation id, taken from the constructor's `username`. It is used both to fetch the
     * conversation and as the key into the group map.
     */
    private String chatId;
    /**
     * Only passed to `LoadImageTask` when a thumbnail is not already in `ImageCache`.
     */
    private int densityDpi;
    //在群里时，是否显示用户名
    private boolean showGroupUserName;
    /**
     * Row data, in the order `getAllMessages` returned it. `getMessages` exposes this same list,
     * so callers that change it must call `notifyDataSetChanged`.
     */
    private List<EMMessage> messages;
    private TriStatePopupMenu popupHelper;

    /**
     * Same as `getMessage`: an out-of-range position throws `IndexOutOfBoundsException` from the
     * list.
     */
    @Override
    public Object getItem(int arg0) {
        return getMessage(arg0);
    }
    /**
     * Group-name visibility is fixed here, once. A group-setting change is not picked up until a
     * new adapter is created.
     */
    public ChatMessageAdapter(Context context, String username, int chatType, EMConversation conversation){
        this.chatId = username;
        this.context = context;
        inflater = LayoutInflater.from(context);
        activity = (Activity) context;
        WindowManager wm = ((Activity) context).getWindowManager();
        popupHelper = new TriStatePopupMenu(wm, inflater, R.layout.popup);
        friends = SOSApplication.getInstance().getAllFriends();

        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        Map<String, IMGroup> groups = SOSApplication.getInstance().getGroups();
        // Example: `chatId` "g1" found in the groups map with the show setting false gives false.
        // A one-to-one `chatId` that is not in the map gives true.
        showGroupUserName = !groups.containsKey(chatId) || groups.get(chatId).getGroupSettings().isShowGroupMemuserName();
        messages = new ArrayList<EMMessage>();
        // Must run after `messages` is allocated on the line above, since `loadMessages` appends
        // to it.
        loadMessages();
    }

    /**
     * Appends to `messages` instead of replacing it, so calling it twice would list every message
     * twice.
     */
    private void loadMessages(){
        EMConversation conversation = EMChatManager.getInstance().getConversation(chatId);
        List<EMMessage> allMessages = conversation.getAllMessages();
        // A message is skipped only when its body is a `TextMessageBody` and either flag is true.
        // For example, an image message carrying `is_group_custom` is still shown.
        for (EMMessage message: allMessages ){
            //跳过标记为群自定义的文本消息
            if (!( message.getBody() instanceof TextMessageBody &&
                    (message.getBooleanAttribute("is_group_custom", false) ||
                            message.getBooleanAttribute("is_group_custom_v43", false)))){
                messages.add(message);
            }
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }


    /**
     * Relies on `EMMessage.equals` and returns -1 when the message is not in the list.
     */
    public int indexOfMessage(EMMessage message){
        return messages.indexOf(message);
    }

    public EMMessage getMessage(int position) {
        return messages.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever messages are inserted before a row.
        return position;
    }

    public List<EMMessage> getMessages() {
        return messages;
    }

    /**
     * 获取item类型数
     */
    @Override
    public int getViewTypeCount() {
        // Must stay greater than the largest id `getItemViewType` returns (15). Otherwise
        // `ListView` would index its recycler out of range.
        return 16;
    }

    /**
     * 获取item类型
     */
    @Override
    public int getItemViewType(int position) {
        // Within text messages, `is_voice_call` is checked before `is_group_custom`, so a message
        // with both flags is a voice call. Example: a received text with only `is_group_custom`
        // returns 15. Only `is_group_custom` is read here, not `is_group_custom_v43`.
        EMMessage message = messages.get(position);
        if (message.getType() == EMMessage.Type.TXT) {
            // **************************** 各种消息 **************************************
            if (message.getBooleanAttribute("is_voice_call", false)) {
                return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL : MESSAGE_TYPE_SENT_VOICE_CALL;
            }else if(message.getBooleanAttribute("is_group_custom", false)){
                return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_CUSTOM : MESSAGE_TYPE_SENT_CUSTOM;
            } else {
                return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
            }
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_PICTURE : MESSAGE_TYPE_SENT_PICTURE;

        } else if (message.getType() == EMMessage.Type.LOCATION) {
            return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION : MESSAGE_TYPE_SENT_LOCATION;
        } else if (message.getType() == EMMessage.Type.VOICE) {
            return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
        } else if (message.getType() == EMMessage.Type.VIDEO) {
            return  message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO : MESSAGE_TYPE_SENT_VIDEO;
        } else if (message.getType() == EMMessage.Type.FILE) {
            return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
        } else {
            // -1 equals `AdapterView.ITEM_VIEW_TYPE_IGNORE`, so `ListView` does not recycle rows
            // of other message types.
            return -1;// invalid
        }

    }

    /**
     * The branches mirror `getItemViewType`. Voice, video and file rows share the plain text
     * layouts, and the flag order (voice call before custom) must match there. Inflating with a
     * null parent leaves layout params to the `ListView`.
     */
    private  View inflateRow(EMMessage message, int position){
        View row;
        if (message.getType() == EMMessage.Type.LOCATION) {
            row = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_location, null) : inflater.inflate(R.layout.row_sent_location, null);
        } else if (message.getType() == EMMessage.Type.IMAGE) {
            row = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_picture, null) :inflater.inflate(R.layout.row_sent_picture, null);

        } else if (message.getType() == EMMessage.Type.VOICE || message.getType() == EMMessage.Type.VIDEO || message.getType() == EMMessage.Type.FILE) {
            row = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_message, null) : inflater.inflate(R.layout.row_sent_message, null);
        } else {
            //文本消息，语音通话，自定义消息
            if (message.getBooleanAttribute("is_voice_call", false)){
                row = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_voice_call, null) :  inflater.inflate(R.layout.row_sent_voice_call, null);
            }else if(message.getBooleanAttribute("is_group_custom", false)){
                row = message.direct ==  EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_custom, null) : inflater.inflate(R.layout.row_sent_custom, null);
            }else {
                row = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_message, null) : inflater.inflate(R.layout.row_sent_message, null);
            }
        }
        return  row;
    }

    /**
     * Binding order: create or reuse the holder, then name visibility and avatar, then ack or
     * delivery marks, then the per-type handler, then the resend listener, then the timestamp.
     * Status hiding comes after the handlers so it overrides their status-icon changes.
     */
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final EMMessage message = getMessage(position);
        ChatType chatType = message.getChatType();
        View row;
        // A new row's holder fields are looked up by message type. The empty catch blocks leave a
        // field null when a lookup or cast fails.
        if (convertView == null) {
            holder = new ViewHolder();
            row = inflateRow(message, position);
            // In picture rows the `percentage` label serves as `text`, so the upload and download
            // progress code writes percentages into it.
            if(message.getType() == EMMessage.Type.IMAGE){
                try {
                    holder.picture = ((ImageView)row.findViewById(R.id.iv_sendPicture));
                    holder.avatar = ((ImageView)row.findViewById(R.id.iv_userhead));
                    holder.text = (TextView)row.findViewById(R.id.percentage);
                    holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
                    holder.statusIcon = (ImageView)row.findViewById(R.id.msg_status);
                    holder.userIdText = (TextView) row.findViewById(R.id.tv_userid);
                } catch (Exception e) { }

            } else if(message.getType() == EMMessage.Type.TXT){
                // Text rows of every flavor share these lookups. The voice-call and custom
                // branches below add their own views on top.
                try {
                    holder.progressBar = (ProgressBar)row.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView)row.findViewById(R.id.msg_status);
                    holder.avatar = ((ImageView)row.findViewById(R.id.iv_userhead));
                    holder.text = ((TextView) row.findViewById(R.id.tv_chatcontent));
                    holder.userIdText = (TextView) row.findViewById(R.id.tv_userid);
                } catch (Exception e) { }

                // Voice-call rows use `picture` for the call icon and read `tv_chatcontent` again
                // for `text`.
                if(message.getBooleanAttribute("is_voice_call", false)){
                    holder.picture = ((ImageView)row.findViewById(R.id.iv_call_icon));
                    holder.text=(TextView)row.findViewById(R.id.tv_chatcontent);

                }else if(message.getBooleanAttribute("is_group_custom", false)){
                    // Custom rows keep their card container here. `handleCustomMessage` still
                    // looks it up itself when this stays null.
                    holder.customLayout = (LinearLayout)row.findViewById(R.id.group_custom_layout);
                }
            } else if (message.getType() == EMMessage.Type.VOICE || message.getType() == EMMessage.Type.VIDEO
                    || message.getType() == EMMessage.Type.FILE) {

                try {
                    holder.progressBar = (ProgressBar)row.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView)row.findViewById(R.id.msg_status);
                    holder.avatar = ((ImageView) row.findViewById(R.id.iv_userhead));
                    holder.text = ((TextView) row.findViewById(R.id.tv_chatcontent));
                    holder.userIdText = (TextView) row.findViewById(R.id.tv_userid);
                } catch (Exception e) { }

            }  else if (message.getType() == EMMessage.Type.LOCATION) {
                try {

                    holder.avatar = ((ImageView) row.findViewById(R.id.iv_userhead));

                    holder.text = ((TextView) row.findViewById(R.id.tv_location));
                    holder.progressBar = (ProgressBar)row.findViewById(R.id.pb_sending);
                    holder.statusIcon = (ImageView)row.findViewById(R.id.msg_status);
                    holder.userIdText = (TextView) row.findViewById(R.id.tv_userid);
                } catch (Exception e) { }

            }
            // Stores the holder so a recycled `convertView` can hand it back without repeating the
            // `findViewById` calls.
            row.setTag(holder);
        } else {
            // The reused holder matches this message's layout because the view type, and so the
            // layout, is the same.
            holder = (ViewHolder) convertView.getTag();
            row = convertView;
        }
        // `INVISIBLE` rather than `GONE`, so the name slot keeps its space when names are hidden.
        if (chatType == ChatType.GroupChat && holder.userIdText != null) {
            if(showGroupUserName){
                holder.userIdText.setVisibility(View.VISIBLE);
                Logger.debug("Q", "hide group name");
            } else {
                Logger.debug("Q", "show group name");
                holder.userIdText.setVisibility(View.INVISIBLE);
            }
        }


        // In group chats each received row shows the sender's avatar and name from the friend map.
        // A sender missing from the map gets the fixed label instead of a name.
        if (chatType == ChatType.GroupChat && message.direct == EMMessage.Direct.RECEIVE) {
            IMFriend friend = findFriend(message);
            if (friend != null) {
                String name = friend.getName();
                String headPic = friend.getHeadUrl();
                headPic = ImageUrlHelper.getFullUrl(headPic);
                SOSApplication.getGlobalImageLoader().displayImage(headPic, holder.avatar, ImageOptionsUtil.getAvatarOptions(
                        DensityUtil.dip2px(context, 48.0f), IMHelper.getChatHeadIcon(friend.getLoginId())));
                holder.userIdText.setText(name);
            } else {
                holder.userIdText.setText("已离职");
            }

        } else if (message.direct == EMMessage.Direct.RECEIVE) {
            // One-to-one received rows are filled the same way, but nothing is written when the
            // sender is not found.
            IMFriend friend = findFriend(message);
            if (friend != null) {
                String name = friend.getName();
                String headPic = friend.getHeadUrl();
                headPic = ImageUrlHelper.getFullUrl(headPic);
                SOSApplication.getGlobalImageLoader().displayImage(headPic, holder.avatar, ImageOptionsUtil.getAvatarOptions(
                        DensityUtil.dip2px(context, 48.0f), IMHelper.getChatHeadIcon(friend.getLoginId())));
                holder.userIdText.setText(name);
            }

        } else {
            // Sent rows use the current user's own head picture, built again from `UserInfo` on
            // every bind.
            String headPic;
            headPic = getOwnHeadUrl();
            SOSApplication.getGlobalImageLoader().displayImage(headPic, holder.avatar, ImageOptionsUtil.getAvatarOptions(
                    DensityUtil.dip2px(context, 48.0f), IMHelper.getChatHeadIcon(UserSession.getLoginId(context))));
        }

        // These views are looked up on every bind, not cached. Acked: both are hidden. Not acked:
        // ack is hidden and delivered is shown only when `isDelivered` is true. So `ackView` ends
        // up `INVISIBLE` in every case.
        if (message.direct == EMMessage.Direct.SEND && chatType != ChatType.GroupChat) {
            holder.ackView = (TextView) row.findViewById(R.id.tv_ack);
            holder.deliveredView = (TextView) row.findViewById(R.id.tv_delivered);
            if (holder.ackView != null) {
                if (message.isAcked) {
                    if (holder.deliveredView != null) {
                        holder.deliveredView.setVisibility(View.INVISIBLE);
                    }
                    holder.ackView.setVisibility(View.INVISIBLE);
                } else {
                    holder.ackView.setVisibility(View.INVISIBLE);
                    if (holder.deliveredView != null) {
                        if (message.isDelivered) {
                            holder.deliveredView.setVisibility(View.VISIBLE);
                        } else {
                            holder.deliveredView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

        } else if (message.getType() == EMMessage.Type.TXT || message.getType() == EMMessage.Type.LOCATION) {
            // Only received one-to-one text or location messages that are not voice calls reach
            // this point, because sent one-to-one rows take the branch above. Setting `isAcked`
            // stops the next bind from acking again. When the ack throws, `isAcked` stays false
            // and the next bind retries.
            if (!message.isAcked && chatType != ChatType.GroupChat
                    && !message.getBooleanAttribute("is_voice_call", false)) {
                try {
                    EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                    message.isAcked = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Voice, video and file share one handler. Text splits three ways using the same flag
        // order as `getItemViewType`.
        switch (message.getType()) {
            case LOCATION:
                handleLocationMessage(message, holder, position, row);
                break;
            case IMAGE:
                handleImageMessage(message,holder, position, row);
                break;
            case VOICE:
            case VIDEO:
            case FILE:
                handleFileMessage(message, holder,position, row);
                break;
            case TXT:
                // Voice-call text is set as plain text, with no smiley spans and no send-status
                // handling.
                if(message.getBooleanAttribute("is_voice_call", false)){
                    handlePlainTextMessage(message, holder, position);
                }else if(message.getBooleanAttribute("is_group_custom", false)){
                    handleCustomMessage(message, holder, position,row);
                }else {
                    handleTextMessage(message,holder,position);
                }
                break;
            default:
                break;
        }
        if (message.direct == EMMessage.Direct.SEND) {
            // This is the same status icon the handlers show on failure. Tapping it asks the user
            // to confirm a resend.
            View statusView = row.findViewById(R.id.msg_status);
            // 重发按钮点击事件
            if (statusView != null) {
                statusView.setOnClickListener(new OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // 显示重发消息的自定义alertdialog
                        Intent intent = new Intent(activity, AlertDialog.class);
                        intent.putExtra("msg", activity.getString(R.string.confirm_resend));
                        intent.putExtra("title", activity.getString(R.string.resend));
                        intent.putExtra("cancel", true);
                        // The position travels with the dialog so the activity result can find
                        // which message to resend.
                        intent.putExtra("position", position);
                        // The request code tells the caller which message type to resend: text 5,
                        // voice 6, image 7, location 8, file 10, video 14. Other types start
                        // nothing.
                        if (message.getType() == EMMessage.Type.TXT)
                            activity.startActivityForResult(intent, 5);
                        else if (message.getType() == EMMessage.Type.VOICE)
                            activity.startActivityForResult(intent, 6);
                        else if (message.getType() == EMMessage.Type.IMAGE)
                            activity.startActivityForResult(intent, 7);
                        else if (message.getType() == EMMessage.Type.LOCATION)
                            activity.startActivityForResult(intent, 8);
                        else if (message.getType() == EMMessage.Type.FILE)
                            activity.startActivityForResult(intent, 10);
                        else if (message.getType() == EMMessage.Type.VIDEO)
                            activity.startActivityForResult(intent, 14);
                    }
                });
            }
            // Runs after the per-type handler, so whenever send status is hidden this overrides
            // any icon the handler made visible.
            if (AppConfig.isSendStatusHidden() && statusView != null) {
                statusView.setVisibility(View.GONE);
            }
        }

        final ViewHolder holderRef = holder;
        // Reattached on every bind so the click uses this row's current message rather than the
        // one the recycled view last showed.
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                openContactInfo(message, holderRef);
            }

        });

        TextView timestamp = (TextView) row.findViewById(R.id.timestamp);
        // The first row always shows its time. Each later row compares its time with the previous
        // message.
        if (position == 0) {
            timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            // 划分消息的时间间隔
            EMMessage prevMessage = getMessage(position - 1);
            // Example: two messages for which `isCloseEnough` is true share one header, because
            // the second row's timestamp is `GONE`.
            if (DateUtils.isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
                timestamp.setVisibility(View.GONE);
            } else {
                timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                timestamp.setVisibility(View.VISIBLE);
            }
        }
        return row;
    }

    /**
     * Renders a card chosen by message attributes, each defaulting to "". `dataType` "xml" is
     * checked first, so `functionType` is only read when `dataType` is not "xml". The body text
     * and send status are set afterwards either way.
     */
    private void handleCustomMessage(EMMessage message, ViewHolder holder, int position, View row){
        String dataType = message.getStringAttribute("dataType", "");
        String reqContent = message.getStringAttribute("reqContent","");
        String functionType = message.getStringAttribute("functionType","");
        // Both dimensions are `MATCH_PARENT`, whatever the variable name says.
        LayoutParams wrapContent = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

        // A holder built for a different path may lack the container, so it is looked up from the
        // row.
        if(holder.customLayout == null){
            holder.customLayout = (LinearLayout)row.findViewById(R.id.group_custom_layout);
        }
        // `reqContent` is parsed as JSON. The card is built from the string form of its
        // `tsclientdata` field, and a `JSONException` is only printed.
        if(dataType.equals("xml")){
            try {
                JSONObject jsonObject = new JSONObject(reqContent);
                holder.customLayout.removeAllViews();
                View view = CardTextUtil.createClientDataCard(context, activity, jsonObject.get("tsclientdata").toString());
                if ( view != null) {
                    holder.customLayout.addView(view,wrapContent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else if(functionType.equals("28")|| functionType.equals("33")){
            // Function types 28 and 33 both become event cards, with the card's top detail section
            // hidden.
            holder.customLayout.removeAllViews();
            View view = CardTextUtil.createEventCard(context, reqContent);
            if ( view != null) {
                view.findViewById(R.id.eventcard_detail_top_layout).setVisibility(View.GONE);
                holder.customLayout.addView(view,wrapContent);
            }

        }else if(functionType.equals("29")) {
            holder.customLayout.removeAllViews();
            View view = CardTextUtil.createCustomCard(context, reqContent);
            if (view != null) {
                holder.customLayout.addView(view, wrapContent);
            }
        }
        else if (functionType.equals("54")) {
            // Function type 54 builds a sign-in card, which receives both the activity and the
            // context.
            holder.customLayout.removeAllViews();
            View view = CardTextUtil.createSignInCard(activity, context, reqContent);
            if (view != null) {
                holder.customLayout.addView(view, wrapContent);
            }
        }
        // The text body is also rendered with smiley spans into `text`, whichever card was added.
        TextMessageBody txtBody = (TextMessageBody) message.getBody();
        Spannable span = SmileUtils.getSmiledText(context, txtBody.getMessage());
        // 设置内容
        holder.text.setText(span, BufferType.SPANNABLE);

        // Only sent messages show status. Received custom rows skip everything below.
        if (message.direct == EMMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS: // 发送成功
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL: // 发送失败
                    holder.progressBar.setVisibility(View.GONE);
                    if (AppConfig.isSendStatusHidden()) {
                        holder.statusIcon.setVisibility(View.GONE);
                    } else {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                case INPROGRESS: // 发送中
                    if (AppConfig.isSendStatusHidden()) {
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                // Any status other than the three above re-sends the message from inside the
                // binding.
                default:
                    // 发送消息
                    resendMessage(message, holder);
            }
        }

    }

    /**
     * 文本消息
     */
    private void handleTextMessage(final EMMessage message, final ViewHolder holder, final int position) {
        // Smiley codes in the body become image spans, so `text` must be set with
        // `BufferType.SPANNABLE`.
        TextMessageBody txtBody = (TextMessageBody) message.getBody();
        Spannable span = SmileUtils.getSmiledText(context, txtBody.getMessage());
        // 设置内容
        holder.text.setText(span, BufferType.SPANNABLE);
        // Returning false leaves the long press unconsumed, so other long-click handling on the
        // view can still run.
        holder.text.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popupHelper!=null){
                }
                return false;
            }
        });
        // On `FAIL` the icon is shown here with no `isSendStatusHidden` check, because `getView`
        // hides `msg_status` right after this handler when that setting is on.
        if (message.direct == EMMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS: // 发送成功
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL: // 发送失败
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS: // 发送中
                    if (AppConfig.isSendStatusHidden()) {
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                // Any other status makes binding this row start a send through `resendMessage`.
                default:
                    // 发送消息
                    resendMessage(message, holder);
            }
        }
    }

    /**
     * 纯文本消息，语音通话等
     */
    private void handlePlainTextMessage(EMMessage message, final ViewHolder holder, final int position){
        // Shows the raw body text only: no smiley spans and no send-status views.
        TextMessageBody txtBody = (TextMessageBody) message.getBody();
        holder.text.setText(txtBody.getMessage());
    }

    public void onLeftClick(View v){

    }
    /**
     * 图片消息
     */
    private void handleImageMessage(final EMMessage message, final ViewHolder holder, final int position, View row) {
        // Tagging `text` with the message id lets the polling timer tell whether the recycled row
        // still shows this message.
        final ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
        holder.progressBar.setTag(position);
        holder.text.setTag(message.getMsgId());

        holder.picture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popupHelper!=null){
                }
                return true;
            }
        });
        if (message.direct == EMMessage.Direct.RECEIVE) {
            // An image still being received shows a placeholder and registers a progress callback.
            if (message.status == EMMessage.Status.INPROGRESS) { // 正在接收
                holder.picture.setImageResource(R.drawable.default_image);
                downloadImageWithProgress(message, holder);
            } else { // 下载完毕
                holder.progressBar.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
                holder.picture.setImageResource(R.drawable.default_image);
                // With no local URL the row keeps the default image and gets no click listener
                // from `showImage`.
                String tmpPath = imgBody.getLocalUrl();
                if (tmpPath != null) {
                    String path = ImageUtils.getImagePath(tmpPath);
                    String thumbPath = ImageUtils.getThumbnailImagePath(tmpPath);
                    showImage(thumbPath, holder.picture, path, imgBody.getRemoteUrl(), message);
                }
            }
            // Received images stop here, so none of the send-status handling below applies to
            // them.
            return;
        }

        // 发送的图片消息状态显示
        final String filePath = ((ImageMessageBody) message.getBody()).getLocalUrl();

        String thumbPath = ImageUtils.getThumbnailImagePath(filePath);
        // When the local full-size file exists, `remoteDir` is null. Otherwise "chat/image/" is
        // passed as the remote directory for the full-size viewer.
        if (filePath != null && new File(filePath).exists()) {
            showImage(thumbPath, holder.picture, filePath, null, message);
        } else {
            showImage(thumbPath, holder.picture, filePath, "chat/image/", message);
        }

        // Same status mapping as text rows, except `INPROGRESS` also starts a progress poller.
        switch (message.status) {
            case SUCCESS: // 发送成功
                holder.progressBar.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case FAIL: // 发送失败
                holder.progressBar.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
                if (AppConfig.isSendStatusHidden()) {
                    holder.statusIcon.setVisibility(View.GONE);
                } else {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                }
                break;
            case INPROGRESS: // 发送中
                holder.statusIcon.setVisibility(View.GONE);
                if (AppConfig.isSendStatusHidden()) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.text.setVisibility(View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.VISIBLE);
                }

                // One polling timer per message id. Rebinding the same in-progress image cancels
                // the earlier timer and starts one that updates the current row.
                Timer oldTimer = timers.remove(message.getMsgId());
                // `Timer.cancel` stops the old poller's future runs, so two timers never update
                // rows for one message.
                if (oldTimer != null)
                    oldTimer.cancel();
                // 显示发送进度
                final Timer timer = new Timer();
                timers.put(message.getMsgId(), timer);
                // Runs immediately and then every 500 ms on the `Timer`'s own thread. Each run
                // only posts work to the UI thread, where views may be touched.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // A mismatched tag means the holder was rebound to another
                                // message, so progress must not be written into it.
                                if (!message.getMsgId().equals(holder.text.getTag())) {
                                    // The row now shows another message; only the send result is checked.
                                    if (message.status == EMMessage.Status.SUCCESS) {
                                        timer.cancel();
                                    } else if (message.status == EMMessage.Status.FAIL) {
                                        IMHelper.showSendFailure(activity, AppConfig.isSendStatusHidden());
                                        timer.cancel();
                                    }
                                    return;
                                }
                                // With status hidden, progress stays invisible, but the timer
                                // keeps polling until the send finishes.
                                if (AppConfig.isSendStatusHidden()) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.text.setVisibility(View.GONE);
                                } else {
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.text.setText(message.progress + "%");
                                    holder.text.setVisibility(View.VISIBLE);
                                }
                                // Example: progress 40 writes "40%". When status turns `SUCCESS`,
                                // the views are hidden and the timer cancels itself, so polling
                                // ends.
                                if (message.status == EMMessage.Status.SUCCESS) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.text.setVisibility(View.GONE);
                                    timer.cancel();
                                } else if (message.status == EMMessage.Status.FAIL) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.text.setVisibility(View.GONE);
                                    if (AppConfig.isSendStatusHidden()) {
                                        holder.statusIcon.setVisibility(View.GONE);
                                    } else {
                                        holder.statusIcon.setVisibility(View.VISIBLE);
                                    }
                                    IMHelper.showSendFailure(activity, AppConfig.isSendStatusHidden());
                                    timer.cancel();
                                }
                            }
                        });
                    }
                }, 0, 500);
                break;
            default:
                // Any other status starts the send with progress callbacks.
                sendImageMessage(message, holder);
        }
    }

    /**
     * 语音, 文件 ，视频， 消息
     */
    private void handleFileMessage(EMMessage message, final ViewHolder holder, int position, View row) {

        // Voice, video and file rows show only a bracketed type label: the body is not read and
        // there is no playback or download.
        switch (message.getType()) {
            case VOICE:
                holder.text.setText("[语音]");
                break;
            case VIDEO:
                holder.text.setText("[视频]");
                break;
            case FILE:
                holder.text.setText("[文件]");
                break;
            default:
                break;
        }
        // Null checks are needed because the lookups in `getView` may have left these fields null.
        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(View.GONE);
        }
        if (holder.statusIcon != null) {
            holder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 位置消息
     */
    private void handleLocationMessage(final EMMessage message, final ViewHolder holder, final int position, View row){
        // `tv_location` is the same view `getView` stored as `holder.text`. It is looked up from
        // the row again here.
        TextView locationView = ((TextView) row.findViewById(R.id.tv_location));
        LocationMessageBody locBody = (LocationMessageBody) message.getBody();

        locationView.setText(locBody.getAddress());
        LatLng loc = new LatLng(locBody.getLatitude(), locBody.getLongitude());
        // A fresh listener per bind carries this message's coordinates and address to the map
        // screen.
        locationView.setOnClickListener(new LocationClickListener(loc,locBody.getAddress()));
        locationView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (popupHelper!=null){
                }
                return true;
            }
        });

        // Received locations need no status views.
        if (message.direct == EMMessage.Direct.RECEIVE) {
            return;
        }
        // 发送消息
        switch (message.status) {
            case SUCCESS: // 发送成功
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                break;
            case FAIL: // 发送失败
                holder.progressBar.setVisibility(View.GONE);
                if (AppConfig.isSendStatusHidden()) {
                    holder.statusIcon.setVisibility(View.GONE);
                } else {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                }
                break;
            // `INPROGRESS` only sets the progress bar and leaves the status icon as it was.
            case INPROGRESS: // 发送中
                if (AppConfig.isSendStatusHidden()) {
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                break;
            default:
                resendMessage(message, holder);
        }
    }

    public void resendMessage(final EMMessage message, final ViewHolder holder) {
        // 设置成正在重发状态
        holder.statusIcon.setVisibility(View.GONE);
        // The row shows the sending state first. With status hidden the progress bar stays `GONE`.
        if (AppConfig.isSendStatusHidden()) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // 重发消息
        if (AppConfig.isSendStatusHidden()) {
            // With status hidden no callback is given, so this method does not refresh the row
            // when the send finishes.
            EMChatManager.getInstance().sendMessage(message, null);
        } else {
            // The SDK calls these methods off the UI thread, so every view change goes through
            // `refreshAfterSend`.
            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    // A successful send also records read state through `GroupMsgStateDao` before
                    // the list refreshes.
                    GroupMsgState.GroupMsgStateDao dao = new GroupMsgState.GroupMsgStateDao(activity);
                    dao.saveReadState(message);

                    refreshAfterSend(message, holder);
                }

                @Override
                public void onError(int code, String error) {
                    // On error the list is also refreshed, and `refreshAfterSend` shows the
                    // failure notice from the message's status.
                    refreshAfterSend(message, holder);
                }

                @Override
                public void onProgress(int progress, String status) {

                }

            });
        }
    }
    /**
     * Registers a callback on the image body for download progress and completion. The `text`
     * label is made visible before any progress arrives.
     */
    private void downloadImageWithProgress(final EMMessage message, final ViewHolder holder) {
        // Writes to standard error on every call.
        System.err.println("!!! show download image progress");
        FileMessageBody imgBody = (FileMessageBody) message.getBody();
        if (holder.progressBar != null) {
            if (AppConfig.isSendStatusHidden()) {
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        if (holder.text != null) {
            holder.text.setVisibility(View.VISIBLE);
        }
        // Every callback posts its work to the UI thread before touching the holder's views.
        imgBody.setDownloadCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getType() == EMMessage.Type.IMAGE) {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.text.setVisibility(View.GONE);
                        }
                        // The rebind lets `getView` redraw the row from the message's updated
                        // state instead of this holder.
                        notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onError(int code, String message) {
                // Here the `String` parameter shadows the outer message, but the runnable reads
                // neither.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.text.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProgress(final int progress, String status) {
                // Progress is shown only for image messages, for example "65%" into the percentage
                // label.
                if (message.getType() == EMMessage.Type.IMAGE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.isSendStatusHidden()) {
                                holder.text.setVisibility(View.GONE);
                            } else {
                                holder.text.setText(progress + "%");
                            }
                        }
                    });
                }
            }
        });
    }

    private void sendImageMessage(EMMessage message, final ViewHolder holder) {

        try {
            // Any exception from the view updates or from `sendMessage` is caught and only
            // printed.
            holder.statusIcon.setVisibility(View.GONE);
            if (AppConfig.isSendStatusHidden()) {
                holder.progressBar.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.text.setVisibility(View.VISIBLE);
                // Starts the label at "0%" so it is not blank before the first progress callback.
                holder.text.setText("0%");
            }
            // SDK callbacks arrive off the UI thread, so each one posts its view changes through
            // `runOnUiThread`.
            EMCallBack callback = new EMCallBack() {

                @Override
                public void onSuccess() {
                    Logger.debug("msg", "send image message successfully");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.text.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onError(final int code, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.GONE);
                            holder.text.setVisibility(View.GONE);
                            if (AppConfig.isSendStatusHidden()) {
                                holder.statusIcon.setVisibility(View.GONE);
                            } else {
                                holder.statusIcon.setVisibility(View.VISIBLE);
                                // The failure toast appends the SDK error code to the text, and is
                                // shown only when send status is visible.
                                Toast toast = Toast.makeText(activity, "发送消息失败：" + code, Toast.LENGTH_SHORT);
                                VdsAgent.showToast(toast);

                            }
                        }

                    });
                }

                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.isSendStatusHidden()) {
                                holder.text.setVisibility(View.GONE);
                            } else {
                                holder.text.setText(progress + "%");
                            }
                        }
                    });
                }
            };

            // With status hidden the callback is dropped entirely, so this row gets no progress or
            // result updates.
            if (AppConfig.isSendStatusHidden()) {
                EMChatManager.getInstance().sendMessage(message, null);
            } else {
                EMChatManager.getInstance().sendMessage(message, callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refreshAfterSend(final EMMessage message, final ViewHolder holder){
        // Posted to the UI thread because SDK callbacks call this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // Video rows hide their label after a send.
                if (message.getType() == EMMessage.Type.VIDEO) {
                    holder.text.setVisibility(View.GONE);
                }
                if (message.status == EMMessage.Status.SUCCESS) {
                } else if (message.status == EMMessage.Status.FAIL) {
                    IMHelper.showSendFailure(activity, AppConfig.isSendStatusHidden());
                }
                // Rebinds every visible row so `getView` shows the message's new status.
                notifyDataSetChanged();
            }
        });
    }
    /**
     * 展示图片
     * @param thumbernailPath 缩略图路径
     * @param localFullSizePath 图片的完整路径
     * @param remoteDir 远程图片路径
     */
    private boolean showImage(final String thumbernailPath, final ImageView iv, final String localFullSizePath, String remoteDir,
                              final EMMessage message) {
        // Returns true on both paths. A cache hit sets the bitmap and a click listener at once,
        // while a miss hands the paths, chat type, view and density to `LoadImageTask`.
        final String remotePath = remoteDir;
        final String filePath = localFullSizePath;
        EMLog.d("###", "local = " + filePath + " remote: " + remotePath);
        // first check if the thumbnail image already loaded into cache
        Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
        // Keyed by the thumbnail path, so a cached thumbnail skips the background load.
        if (bitmap != null) {
            // thumbnail image is already loaded, reuse the drawable
            iv.setImageBitmap(bitmap);
            iv.setClickable(true);
            // The listener is built only on a cache hit, capturing the full-size path and the
            // remote directory.
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    System.err.println("image view on click");
                    Intent intent = new Intent(activity, ShowBigImage.class);
                    File file = new File(filePath);
                    // A local full-size file is passed as a file `Uri`. Otherwise the body's
                    // secret and the remote path are passed so the viewer can fetch the image.
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra("uri", uri);
                        System.err.println("here need to check why download everytime");
                    } else {
                        // The local full size pic does not exist yet.
                        // ShowBigImage needs to download it from the server
                        // first
                        ImageMessageBody body = (ImageMessageBody) message.getBody();
                        intent.putExtra("secret", body.getSecret());
                        intent.putExtra("remotepath", remotePath);
                    }
                    // Opening a received one-to-one image also marks it read, once, using the same
                    // `isAcked` guard as `getView`.
                    if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked && message.getChatType() != ChatType.GroupChat) {
                        try {
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                            message.isAcked = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.startActivity(intent);
                }
            });

            return true;
        } else {
            // The arguments go in a fixed order that `LoadImageTask` must read in the same order.
            new LoadImageTask().execute(thumbernailPath, filePath, remotePath, message.getChatType(), iv, activity, message,
                    densityDpi);
        }

        return true;
    }

    /**
     * 跳转到联系人信息页面
     */
    private void openContactInfo(final EMMessage message, final ViewHolder holder) {
        // The same lookup as the avatar and name, so only rows that showed a known friend can open
        // contact info.
        IMFriend friend = findFriend(message);
        // 已离职等找不到联系人时不跳转
        if (friend == null) {
            return;
        }
        Intent intent = new Intent(activity, ContactInfoActivity.class);
        // The contact screen receives the friend's login id, not the sender id from the message.
        intent.putExtra("im_contact_id", friend.getLoginId());
        activity.startActivity(intent);
    }

    private String getOwnHeadUrl() {
        String headPic = "";
        // Built from the current session's login id on every call. Returns "" when no `UserInfo`
        // is built.
        UserInfo userInfo = new UserInfo.UserInfoBuilder(context).build(UserSession.getLoginId(context));
        if (userInfo != null) {
            headPic = userInfo.getHeaderUrl();
            headPic = ImageUrlHelper.getFullUrl(headPic);
        }
        return headPic;
    }

    /**
     * Looks up the sender id exactly, then upper-cased. Example: "ab12" misses, then "AB12" hits.
     * Returns null when both miss.
     */
    private IMFriend findFriend(EMMessage message){
        IMFriend friend = friends.get(message.getFrom());
        if (friend == null) {
            friend = friends.get(message.getFrom().toUpperCase());
        }
        return friend;
    }
    /**
     * One holder per inflated row, stored as the row's tag. A field stays null when that row's
     * layout lookup failed or was never done.
     */
    public static class ViewHolder {
        ImageView picture;
        TextView text;
        ProgressBar progressBar;
        ImageView statusIcon;
        // 用户头像
        ImageView avatar;
        // 用户头像下的文本，在此处用于显示用户的名称，在群聊或离职时显示
        TextView userIdText;

        /**
         * Unlike the others, these two are looked up again on every bind of a sent one-to-one row.
         */
        TextView ackView;
        TextView deliveredView;
        // 自定义消息内容区域
        LinearLayout customLayout;
    }

    /**
     * Captures one location when the row is bound, and starts the map screen with it on click.
     */
    class LocationClickListener implements View.OnClickListener {

        LatLng la;
        String address;

        public LocationClickListener(LatLng  la, String address) {
            this.la=la;
            this.address = address;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Latitude, longitude and address go out as separate extras.
            Intent intent = new Intent(context, MapLocationActivity.class);
            intent.putExtra("latitude", la.latitude);
            intent.putExtra("longitude", la.longitude);
            intent.putExtra("address", address);
            activity.startActivity(intent);
        }
    }

}
