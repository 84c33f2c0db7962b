/*
 * Renders a conversation list as cards: a sent card in its own container, or a received card next
 * to the sender's avatar. getView picks the side from isSelf, then builds a fresh card view on
 * every bind, either a memo view from createMemoView or a chat card from EventCardBuilder, and
 * swaps it into the matching container. A memo card shows either text or a voice clip. Its voice
 * file is downloaded to local storage if absent and handed to a VoicePlayer, which refreshes this
 * adapter when playback stops. The list comes from setConversations and reads as empty while null.
 */
package com.talnodex.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.util.PathUtil;
import com.talnodex.DataCenter.card.EventCardBuilder;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.im.VoiceFileDownloader;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ConversationAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Null until setConversations is called; getCount then reports zero.
     */
    private List<IMCustomerConversation> conversations;

    private LayoutInflater inflater;

    public ConversationAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    public void setConversations(List<IMCustomerConversation> conversations) {
        // The ListView is not told of the change here, so a caller needs to call
        // notifyDataSetChanged afterwards.
        this.conversations = conversations;
    }

    @Override
    public int getCount() {
        return conversations == null ? 0 : conversations.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        if (conversations == null || position >= conversations.size()) {
            return null;
        }

        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getView takes the position as valid and uses the conversation without a null check.
        IMCustomerConversation conversation = (IMCustomerConversation) getItem(position);
        CardHolder cardHolder;

        // One inflated row holds both the sent and the received layouts; the holder caches them in
        // the tag.
        if (convertView == null) {
            cardHolder = new CardHolder();
            convertView = inflater.inflate(R.layout.im_card_message, parent, false);
            cardHolder.receiveCard = (LinearLayout) convertView.findViewById(R.id.receive_card);
            cardHolder.userIcon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
            cardHolder.cardContainer = (ViewGroup) convertView.findViewById(R.id.im_card_container);
            cardHolder.sendCardContainer = (LinearLayout) convertView.findViewById(R.id.send_card_container);
            convertView.setTag(cardHolder);
        } else {
            cardHolder = (CardHolder) convertView.getTag();
        }

        // 自己发
        if (conversation.isSelf()) {
            // Both sides are toggled on every bind so that a recycled row never shows the side of
            // its previous conversation.
            cardHolder.receiveCard.setVisibility(View.GONE);
            cardHolder.sendCardContainer.setVisibility(View.VISIBLE);

            if (conversation.isMemo()) {
                // Passing null makes createMemoView inflate a new memo view each time. For chat
                // cards the last argument is false on the sent side and true on the received side.
                cardHolder.cardView = createMemoView(null, cardHolder.sendCardContainer, conversation);
            } else {
                cardHolder.cardView = EventCardBuilder.createChatCard(activity, null, cardHolder.sendCardContainer, conversation.toWorkEventData(), false);
            }
            if (cardHolder.cardView != null) {
                // The old card is removed first, so the container holds only the current one.
                cardHolder.sendCardContainer.removeAllViews();
                cardHolder.sendCardContainer.addView(cardHolder.cardView);
            }
        } else {
            cardHolder.receiveCard.setVisibility(View.VISIBLE);
            cardHolder.sendCardContainer.setVisibility(View.GONE);

            // The avatar is loaded at 48dp from the head URL registered for the sender's login id,
            // with a placeholder picked from that id.
            SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(IMHelper.getFriendHeadUrl(conversation.getLoginId())), cardHolder.userIcon,
                    ImageOptionsUtil.createHeadOptions(DensityUtil.dip2px(activity, 48.0F), IMHelper.getChatHeadIcon(conversation.getLoginId())));

            if (conversation.isMemo()) {
                cardHolder.cardView = createMemoView(null, cardHolder.cardContainer, conversation);
            } else {
                cardHolder.cardView = EventCardBuilder.createChatCard(activity, null, cardHolder.cardContainer, conversation.toWorkEventData(), true);
            }
            if (cardHolder.cardView != null) {
                cardHolder.cardContainer.removeAllViews();
                cardHolder.cardContainer.addView(cardHolder.cardView);
            }

            // A sender missing from the app's friend map gets a fixed placeholder head. The
            // pending image load is cancelled first so it cannot replace the placeholder later,
            // and the click listener is cleared.
            Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
            IMFriend friend = friends.get(conversation.getLoginId());
            if (friend == null) {
                SOSApplication.getGlobalImageLoader().cancelDisplayTask(cardHolder.userIcon);
                cardHolder.userIcon.setImageResource(R.drawable.delete_user_head);
                cardHolder.userIcon.setOnClickListener(null);
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the type code to a view type: "1" gives 0, "2" gives 1, "6" gives 2, and "3", "4",
        // "5" and "8" give 3. Any other code gives 4 for a memo. Everything else, including a null
        // item, gives -1, which is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView does not
        // recycle such rows. getType must be non-null.
        IMCustomerConversation item = (IMCustomerConversation) getItem(position);
        if (item != null) {
            if (item.getType().equals("1")) {
                return 0;
            } else if (item.getType().equals("2")) {
                return 1;
            } else if (item.getType().equals("3") || item.getType().equals("4") || item.getType().equals("5") || item.getType().equals("8")) {
                return 3;
            } else if (item.getType().equals("6")) {
                return 2;
            } else if (item.isMemo()) {
                // 备忘录
                return 4;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Every non-negative value from getItemViewType must stay below this count; the highest is
        // 4.
        return 5;
    }

    /**
     * Inflates or rebinds a memo card for one conversation, choosing the sent or received half and
     * then text or voice content.
     */
    private View createMemoView(View convertView, ViewGroup container, IMCustomerConversation conversation) {
        MemoHolder memoHolder;

        if (convertView == null) {
            memoHolder = new MemoHolder();
            convertView = inflater.inflate(R.layout.im_memo_card, container, false);
            memoHolder.sendMemoLayout = (LinearLayout) convertView.findViewById(R.id.send_memo);
            memoHolder.messageText = (TextView) convertView.findViewById(R.id.tv_message);
            memoHolder.voiceLayout = (RelativeLayout) convertView.findViewById(R.id.rl_voice);
            memoHolder.voiceIcon = (ImageView) convertView.findViewById(R.id.iv_voice);
            memoHolder.voiceLength = (TextView) convertView.findViewById(R.id.tv_length);

            memoHolder.recvMemoLayout = (LinearLayout) convertView.findViewById(R.id.recv_memo);
            memoHolder.fromMessageText = (TextView) convertView.findViewById(R.id.tv_message_from);
            memoHolder.fromVoiceLayout = (RelativeLayout) convertView.findViewById(R.id.rl_voice_from);
            memoHolder.fromVoiceIcon = (ImageView) convertView.findViewById(R.id.iv_voice_from);
            memoHolder.fromVoiceLength = (TextView) convertView.findViewById(R.id.tv_length_from);
            convertView.setTag(memoHolder);
        } else {
            memoHolder = (MemoHolder) convertView.getTag();
        }
        // Resets every part to GONE first, so only the side and content picked below end up
        // visible.
        memoHolder.hideAll();

        TextView messageText;
        RelativeLayout voiceLayout;
        ImageView voiceIcon;
        TextView voiceLength;

        // 刷新备忘录
        if (conversation.isSelf()) {
            memoHolder.sendMemoLayout.setVisibility(View.VISIBLE);
            messageText = memoHolder.messageText;
            voiceLayout = memoHolder.voiceLayout;
            voiceIcon = memoHolder.voiceIcon;
            voiceLength = memoHolder.voiceLength;
        } else {
            memoHolder.recvMemoLayout.setVisibility(View.VISIBLE);
            messageText = memoHolder.fromMessageText;
            voiceLayout = memoHolder.fromVoiceLayout;
            voiceIcon = memoHolder.fromVoiceIcon;
            voiceLength = memoHolder.fromVoiceLength;

        }

        // A non-empty files string marks a voice memo. Entries are split on ";" and only the first
        // is used. For example, "a/b/c.amr;x" gives the file server URL plus "a/b/c.amr" and the
        // local name "c.amr" in the voice directory.
        String files = conversation.getFiles();
        if (!TextUtils.isEmpty(files)) {
            String fileUrlPrefix = AppConfig.getFileServerUrl() + files.split(";")[0];
            String fileName = fileUrlPrefix.substring(fileUrlPrefix.lastIndexOf("/") + 1);
            String path = "" + PathUtil.getInstance().getVoicePath();
            String filePath = path + "/" + fileName;
            File file = new File(filePath);
            // The download starts only when the file is not cached yet. The click listener is set
            // either way, and VoicePlayer shows a toast while the file is still missing.
            if (!file.exists()) {
                new VoiceFileDownloader(null, activity, fileUrlPrefix, path, fileName).download();
            }
            voiceLayout.setVisibility(View.VISIBLE);
            voiceLayout.setOnClickListener(new VoicePlayer(filePath, voiceIcon, this, activity, conversation.isSelf()));
            // The length label uses the sound length if set, else the text, else 2, each followed
            // by a double-quote mark; for example "15" shows as 15".
            String length = "2\"";
            if (!TextUtils.isEmpty(conversation.getSoundLength())) {
                length = String.format("%s\"", conversation.getSoundLength());
            } else if (!TextUtils.isEmpty(conversation.getText())) {
                length = String.format("%s\"", conversation.getText());
            }
            voiceLength.setText(length);
        } else {
            // A memo without files is a plain text memo.
            messageText.setText(conversation.getText());
            messageText.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * cardView holds the card most recently added; it is replaced on every bind.
     */
    public static class CardHolder {
        LinearLayout receiveCard;
        ImageView userIcon;
        ViewGroup cardContainer;
        LinearLayout sendCardContainer;
        View cardView;
    }

    public static class MemoHolder {
        // 自己发的备忘录
        LinearLayout sendMemoLayout;
        TextView messageText;
        RelativeLayout voiceLayout;
        ImageView voiceIcon;
        TextView voiceLength;
        // 接受的备忘录
        LinearLayout recvMemoLayout;
        TextView fromMessageText;
        RelativeLayout fromVoiceLayout;
        ImageView fromVoiceIcon;
        TextView fromVoiceLength;

        /**
         * Called before each bind so that a reused memo view starts with nothing shown.
         */
        public void hideAll() {
            sendMemoLayout.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
            recvMemoLayout.setVisibility(View.GONE);
            fromMessageText.setVisibility(View.GONE);
            fromVoiceLayout.setVisibility(View.GONE);
        }
    }
}
