/*
 * Sends a message or a file to a chosen chat. getDataFromIntent reads "start_mode" and the
 * matching payload: a message id plus a parcelled message when forwarding, or a file path when
 * sharing. The recent-chat list shows only non-empty conversations with a known friend or group.
 * Tapping one, or a target returned from CreateChatActivity, sets the shared targetId and isGroup
 * fields and opens ShareDialog. The inner dialog reads those fields together with startMode and
 * the payload. It shows the target's avatar, name and detail line, and on OK sends through
 * IMHelper and closes the activity.
 */
package com.talnodex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.BaseActivity;
import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ConversationListAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 将消息或文件转发到IM：选择转发的目标Conversation或新建聊天，弹出确认对话框，选择确定后发送消息
 */
@NickName("fxzlt")
public class ShareActivity extends BaseActivity implements View.OnClickListener {

    private ListView recentChatList;
    /**
     * The same list is given to the adapter and indexed by click position, so a row position maps
     * straight to its conversation.
     */
    private List<EMConversation> conversations;
    /**
     * The launching Intent must carry "start_mode". Both getDataFromIntent and the dialog's OK
     * handler call equals on it.
     */
    private String startMode;

    // msg_forward
    private String messageId;
    /**
     * When this copy has a non-empty message id, it is sent as a copy. Otherwise the send falls
     * back to forwarding by messageId.
     */
    private EMMessage forwardMessage;

    // msg_share
    private String filePath;

    /**
     * isGroup and targetId are overwritten before each showShareDialog call. The dialog reads them
     * when it is created and again when OK is pressed.
     */
    private boolean isGroup;
    private String targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Order matters here. The intent data is read first, and initViews assigns recentChatList
        // before initList attaches the adapter to it.
        getDataFromIntent();
        initViews();
        initList();

    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        startMode = intent.getStringExtra("start_mode");
        if (startMode.equals("start_mode_forward")) {
            messageId  = intent.getStringExtra("message_id");
            forwardMessage = intent.getParcelableExtra("msg_detail");
        } else if (startMode.equals("start_mode_share")) {
            filePath = intent.getStringExtra("file_path");
        }
    }

    private void initViews() {
        TextView activityName = (TextView) findViewById(R.id.top_activity_name);
        ImageView activityIcon = (ImageView) findViewById(R.id.top_activity_icon);
        // top right does not need images
        ImageView topRightImage1 = (ImageView) findViewById(R.id.top_right_btn1);
        ImageView topRightImage2 = (ImageView) findViewById(R.id.top_right_btn);
        TextView goBackText = (TextView) findViewById(R.id.top_left_text);

        activityName.setText(R.string.share);
        activityIcon.setVisibility(View.GONE);
        topRightImage1.setVisibility(View.GONE);
        topRightImage2.setVisibility(View.GONE);
        goBackText.setOnClickListener(this);

        findViewById(R.id.create_chat).setOnClickListener(this);
        recentChatList = (ListView) findViewById(R.id.recent_chat_list);
    }

    private void initList() {
        // loadConversations always assigns a non-null list, even after an exception, so the
        // adapter and the click handler never see null.
        loadConversations();
        ConversationListAdapter adapter = new ConversationListAdapter(this);
        adapter.setConversations(conversations);
        recentChatList.setAdapter(adapter);
        recentChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
                EMConversation EMConversation = conversations.get(position);
                isGroup = EMConversation.isGroup();
                // For group conversations this name is the group id, which is the key checked
                // against getGroups() in loadConversations and used again by the dialog.
                targetId = EMConversation.getUserName();
                
                if (isGroup) {
					// Only the tracking event differs for special groups. Every branch then opens
					// the same dialog.
					if (IMHelper.isSpecialGroup(targetId)) {
						UserTrackLogger.trackClick("qyql");
					} else {
						UserTrackLogger.trackClick("yhql");
					}
                } else {
                	UserTrackLogger.trackClick("yhlt");
                }
                
                showShareDialog();
			}
		});
    }

    /**
     * Conversations with no messages are skipped. A single chat is kept only if the peer is in the
     * friends map, and a group chat only if the group is in the groups map. If anything throws,
     * the exception is logged and whatever was collected so far becomes the list, without the sort
     * being applied.
     */
    private void loadConversations() {
        List<EMConversation> tmpConversations = new ArrayList<EMConversation>();
        try {
            Hashtable<String, EMConversation> convs = EMChatManager.getInstance()
                    .getAllConversations();
            Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
            Map<String, IMGroup> groups = SOSApplication.getInstance().getGroups();
            for (EMConversation conv : convs.values()) {
            	
            	String chatterId= conv.getUserName();
            	int msgCounts = conv.getAllMessages().size();
            	if(msgCounts==0){
            		continue;
            	}
                if (!conv.isGroup()) {
                    if (friends.containsKey(chatterId)) {
                        tmpConversations.add(conv);
                    }
                } else {
                    if (groups.containsKey(chatterId)) {
                        tmpConversations.add(conv);
                    }
                }
            }
            IMHelper.sortConversations(tmpConversations);
        } catch (Exception e) {
            Logger.info("IM", "share load conversation exception: " + Log.getStackTraceString(e));
        }
        conversations = tmpConversations;
    }

    private void showShareDialog() {
    	ShareDialog shareDailog = new ShareDialog(this);
    	shareDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	shareDailog.show();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
    	VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // 选择转发的组和用户
            case R.id.create_chat:
                // Request code 1 is the one onActivityResult handles. The "share" action makes the
                // picker return a target instead of opening a chat.
                Intent intent = new Intent(this, CreateChatActivity.class);
                intent.putExtra("action", "share");
                startActivityForResult(intent, 1);
                UserTrackLogger.trackClick("cjxlt");
                break;

            // 取消发送
            case R.id.top_left_text:
                finish();
                UserTrackLogger.trackClick("fh");
                break;
        }
    }

    // 根据Intent，进行消息转发
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A null result Intent, as when the picker is closed without a choice, leaves the
                // current target unchanged and shows no dialog.
                if (data != null) {
                    String targetId = data.getStringExtra("groupId");
                    // A non-empty "groupId" marks a group target. Otherwise "userId" is read, and
                    // if that is also missing, nothing happens.
                    boolean isGroup = !TextUtils.isEmpty(targetId);
                    if (!isGroup) {
                        targetId = data.getStringExtra("userId");
                    }
                    if (targetId != null) {
                        // The fields change only once a target id is known, so an empty result
                        // cannot clear an earlier choice.
                        this.targetId = targetId;
                        this.isGroup = isGroup;
                        showShareDialog();
                    }
                }
                break;
        }
    }

    /**
     * Inner, non-static class, so it reads the activity's current targetId, isGroup, startMode and
     * payload fields directly.
     */
    class ShareDialog extends Dialog implements View.OnClickListener {

    	public ShareDialog(Context context) {
    		super(context);
    	}
    	
    	@Override
    	protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.share_dialog);
    		
    		this.findViewById(R.id.cancel).setOnClickListener(this);
    		this.findViewById(R.id.ok).setOnClickListener(this);
    		
    		ImageView iciconView = (ImageView) this.findViewById(R.id.iv_icon);
    		TextView nameView = (TextView) this.findViewById(R.id.tv_name);
    		TextView orgView = (TextView) this.findViewById(R.id.tv_dept);
    		
    		// For targets tapped in the list, loadConversations already kept only groups present
    		// in this map.
    		if (isGroup) {
    			IMGroup group = SOSApplication.getInstance().getGroups().get(targetId);
    			SOSApplication
                .getGlobalImageLoader()
                .displayImage(
                        ImageUrlHelper.getImageUrl(group
                                .getGroupImage()),
                        iciconView,
                        ImageOptionsUtil.createOptions(
                                DensityUtil.dip2px(
                                        ShareActivity.this,
                                        40.0f),
                                IMHelper.getLastChatHeadIcon()));
    			nameView.setText(group.getName());
    			// The detail line shows the member count followed by "人", so 12 members display as
    			// "12人".
    			orgView.setText(String.format("%d人",
                        group.getMemberCount()));
    		} else {
    			IMFriend friend = SOSApplication.getInstance().getAllFriends()
                        .get(targetId);
    			// An unknown friend id leaves the icon, name and department views as the layout
    			// defines them.
    			if (friend != null) {
					SOSApplication
							.getGlobalImageLoader()
							.displayImage(
									ImageUrlHelper.getImageUrl(friend
											.getHeadUrl()),
									iciconView,
									ImageOptionsUtil.createOptions(
											DensityUtil.dip2px(
                                                    ShareActivity.this, 40.0f),
											IMHelper.getChatHeadIcon(friend
													.getLoginId())));
					nameView.setText(friend.getName());

					if (friend.getDepartment() != null) {
						orgView.setText(friend.getDepartment());
					} else {
						orgView.setText("不属于任何部门");
					}
				}
    		}
    	}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			switch (v.getId()) {
			case R.id.cancel:
				this.dismiss();
				break;
			case R.id.ok:
				// The send path follows startMode. Any other mode sends nothing but still shows
				// the toast and closes.
				if (startMode.equals("start_mode_forward")) {
					if (forwardMessage!=null && !TextUtils.isEmpty(forwardMessage.getMsgId())) {
						IMHelper.sendMessageCopy(ShareActivity.this,
								forwardMessage, targetId, isGroup);
					} else {
						IMHelper.forwardMessage(ShareActivity.this, messageId, targetId, isGroup);
					}
                } else if (startMode.equals("start_mode_share")) {
                    IMHelper.sendImageMessage(ShareActivity.this, filePath, targetId, isGroup);
                }
                // The toast appears right after the IMHelper call returns. Both the dialog and the
                // activity then close, so the user returns to the screen that started the share.
                Toast.makeText(ShareActivity.this, "已发送", Toast.LENGTH_SHORT).show();
                this.dismiss();
                finish();
				break;
			}
			
		}
    	
    }
}
