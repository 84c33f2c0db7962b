/*
 * Lets the user search the text messages of one conversation, named by the "id" intent extra, and
 * jump from a hit to that message in the chat history. Each edit of the action-bar search box
 * rebuilds mDataList from matching text messages and shows them in mListView through
 * SearchBoxAdapter. Tapping a hit hides the action bar and shows chat_listView scrolled to that
 * message, and back() undoes that swap or finishes. The chat list loads older group messages from
 * the database when scrolled to its top. Its pop menu can delete, copy or forward a message
 * through ContactActivity.
 */
package com.easemob.chatuidemo.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chatuidemo.utils.ImageUtils;
import com.talnodex.activity.ContactActivity;
import com.talnodex.adapter.SearchMessageAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.convertible.MessagePopMenu;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.widget.ClearEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mListView (search hits) and chat_listView (history) share the screen, and only one of them is
 * visible at a time. The action bar and rl_topbar switch with them, so the action bar's visibility
 * tells back() which mode is active.
 */
public class SearchRecord extends Activity {
	/**
	 * 表示是什么消息
	 */
	public static final int REQUEST_CODE_TEXT = 5;
	public static final int REQUEST_CODE_VOICE = 6;
	public static final int REQUEST_CODE_PICTURE = 7;
	public static final int REQUEST_CODE_LOCATION = 8;
	public static final int REQUEST_CODE_VIDEO = 14;
	public static final int REQUEST_CODE_FILE = 10;

	private static final String TAG = "Search";

	/**
	 * 复制消息
	 */
	private ClipboardManager clipboard;
	private Context mContext;

	private ProgressBar loadmorePB;
	private boolean isloading;

	private ListView mListView;
	private ListView chat_listView;
	/**
	 * The same list object is handed to searchadapter, so filterData must clear and refill it in
	 * place; assigning a new list would leave the adapter showing stale rows.
	 */
	private List<ContactData> mDataList;
	private String mGroupId;
	/**
	 * The empty map is replaced in onCreate by the application's friend map, whose keys are
	 * matched against EMMessage.getFrom() to pick the hits that are shown.
	 */
	private Map<String, IMFriend> mContacts = new HashMap<String, IMFriend>();
	private SearchBoxAdapter searchadapter;
	private SearchMessageAdapter messageadapter;
	private ClearEditText mSearchBox;
	private ActionBar actionBar;
	/**
	 * searchConversation is used only by the search. conversation backs the chat list and paging.
	 */
	private EMConversation searchConversation;
	private EMConversation conversation;
	private RelativeLayout rl_topbar;
	public String playMsgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_record);
		mContext = this;

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		rl_topbar = (RelativeLayout) findViewById(R.id.top_bar);
		// The chat header stays hidden in search mode and is shown only after a hit is tapped.
		rl_topbar.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.msgrecord_result);

		// This one id serves as the chat conversation id, the EMGroup id and the key into the
		// application's group map.
		mGroupId = getIntent().getStringExtra("id");

		mDataList = new ArrayList<SearchRecord.ContactData>();
		mContacts = SOSApplication.getInstance().getFriendMap();

		searchadapter = new SearchBoxAdapter(this, mDataList);
		mListView.setAdapter(searchadapter);
		mListView.setOnItemClickListener(itemListener);

		// initChatView must assign chat_listView before the user edits the box, because
		// mSearchBoxWatcher toggles that view on every change.
		initSearchBox();
		initChatView();

		setChatName();
	}

	/**
	 * In demo configuration the title is the EMGroup nick, left blank if the group is unknown;
	 * otherwise it comes from the IMGroup in the application's group map.
	 */
	private void setChatName() {
		TextView tv_groupname = (TextView) findViewById(R.id.name);
		EMGroup group = EMGroupManager.getInstance().getGroup(mGroupId);
		if (Config.isDemo()) {
			if (group != null)
				tv_groupname.setText(group.getNick());
		} else {
			Map<String, IMGroup> groupmap = SOSApplication.getInstance().getGroupMap();
			IMGroup currentGroup = groupmap.get(mGroupId);
			Log.i("IM", "members: "+currentGroup.getMembers()+ ", non fix: " +currentGroup.getNon_fixed_members());

			// For the generic "群聊" group, the title shows a head count: members and non-fixed
			// members are joined with a comma and split again. For example, "a,b" and "c" give
			// "a,b,c", three pieces, so "群聊(3)". An empty non-fixed list after "a,b" gives "a,b,",
			// which splits to 2 because split drops trailing empty strings.
			if("群聊".equals(currentGroup.getGroup_name())){
				String non_fixed_members = "";
				// With no fixed members, only the non-fixed list is used, so the join adds no
				// leading empty piece.
				if(currentGroup.getMembers().isEmpty()){
					non_fixed_members = currentGroup.getNon_fixed_members();
				}else {
					non_fixed_members = currentGroup.getMembers() + ","
							+ currentGroup.getNon_fixed_members();
				}
				tv_groupname.setText("群聊(" + non_fixed_members.split(",").length + ")");
				Log.d("groupname", non_fixed_members);
			}else {
				tv_groupname.setText(currentGroup.getGroup_name());
			}
		}
	}

	private void initChatView() {
		chat_listView = (ListView) findViewById(R.id.search_record_list);

		loadmorePB = (ProgressBar) findViewById(R.id.pb_load_more);

		// fetchMessages may strip messages from the SDK conversation before the adapter sees it.
		conversation = fetchMessages(mGroupId);

		messageadapter = new SearchMessageAdapter(SearchRecord.this, mGroupId, 2, conversation);
		chat_listView.setAdapter(messageadapter);
		messageadapter.setMenuListener(menuClickListener);
		chat_listView.setOnScrollListener(new ListScrollListener());

		// Selecting the last row opens the history at the newest message.
		int count = chat_listView.getCount();
		if (count > 0)
			chat_listView.setSelection(count - 1);
	}

	private EMConversation fetchMessages(String id) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(id);
		// 删除收到的工作状态消息
		String working_condition = "receiveWorkingCondition" + id;
		// Only when the per-conversation preference flag is true, text messages carrying the
		// is_group_custom attribute set to true are removed from the conversation.
		if (SharedPreferenceTools.getInstance(this).getBoolean(working_condition)) {
			List<EMMessage> msg = conversation.getAllMessages();
			for(EMMessage item: msg) {
				MessageBody body = item.getBody();
				if (body instanceof TextMessageBody
						&& item.getBooleanAttribute("is_group_custom", false)) {
					conversation.removeMessage(item.getMsgId());
				}
			}
		}
		return conversation;
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position, long id) {
			InputMethodManager inputMng = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMng.hideSoftInputFromWindow(view.getWindowToken(), 0);

			// The hit stores only a message id, so the message is looked up again in the chat
			// conversation before its adapter position is found.
			String msgId = mDataList.get(position).getMsgId();
			final EMMessage msg = conversation.getMessage(msgId);
			// The selection is posted so it runs after the visibility changes below have been
			// processed and chat_listView is shown.
			chat_listView.post(new Runnable() {
				@Override
				public void run() {
					chat_listView.setSelection(messageadapter.getPosition(msg));
				}
			});

			getActionBar().hide();
			mListView.setVisibility(View.GONE);
			chat_listView.setVisibility(View.VISIBLE);
			rl_topbar.setVisibility(View.VISIBLE);
		}
	};

	private void initSearchBox() {
		actionBar = getActionBar();
		// DISPLAY_SHOW_CUSTOM alone replaces the title and home areas with the inflated search
		// view.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = mInflater.inflate(R.layout.search_view_title, null);
		mSearchBox = (ClearEditText) customActionBarView.findViewById(R.id.filter_msgrecord_edit);
		mSearchBox.addTextChangedListener(mSearchBoxWatcher);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(customActionBarView, params);

		// Focus goes to the box so the user can start typing at once.
		mSearchBox.requestFocus();
	}

	private TextWatcher mSearchBoxWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count is the number of characters just inserted, not the total length. Typing "a"
			// gives 1 and shows the hits, while deleting one character from "ab" gives 0 and shows
			// the chat list even though "a" remains.
			if (count > 0) {
				mListView.setVisibility(View.VISIBLE);
				chat_listView.setVisibility(View.GONE);
			} else {
				chat_listView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			Log.d(TAG, "onTextChanged:" + s + "  start:" + start + "  count:" + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d(TAG, "beforeTextChanged:" + s + "  start:" + start + "  count:" + count
					+ "  after:" + after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d(TAG, "afterTextChanged:" + s.toString());
			String filterStr = s.toString();
			// The list is refilled first and the adapter is notified second, so the redraw reads
			// the new contents.
			filterData(filterStr);
			searchadapter.notifyDataSetChanged();
		}
	};

	/**
	 * Search all text messages in the current conversation
	 */
	private void filterData(String filterStr) {
		// The conversation is fetched again on every edit, so each search sees the messages as
		// they are at that moment.
		searchConversation = EMChatManager.getInstance().getConversation(mGroupId);

		mDataList.clear();
		if (searchConversation != null) {
			List<EMMessage> messages = searchConversation.getAllMessages();
			for (EMMessage msg : messages) {
				MessageBody mb = msg.getBody();
				if (mb instanceof TextMessageBody) {
					// String.contains is case-sensitive, and an empty filter matches every text
					// message, so clearing the box fills the list with every text message from a
					// known sender.
					if (((TextMessageBody) mb).getMessage().contains(filterStr)) {
						// Messages from senders missing from the friend map are skipped because no
						// name or avatar exists for the row.
						if (mContacts.containsKey(msg.getFrom())) {
							IMFriend contact = mContacts.get(msg.getFrom());
							Log.d(TAG, "keyword:" + filterStr + "   mesg=" + ((TextMessageBody) mb).getMessage());
							mDataList.add(new ContactData(contact.getHeadUrl(), contact.getName(),
									((TextMessageBody) msg.getBody()).getMessage(), msg.getMsgId()));
						}
						continue;
					}
				}
			}
		}

	}

	/**
	 * Renders each ContactData as an avatar, a sender name and the message text, and reuses
	 * recycled rows through ViewHolder.
	 */
	private class SearchBoxAdapter extends BaseAdapter {

		private final Context mContext;
		private final List<ContactData> mData;
		private final LayoutInflater inflater;

		private SearchBoxAdapter(Context context, List<ContactData> data) {
			super();
			mContext = context;
			mData = data;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position stands in as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A fresh row is inflated and its child views are cached in a tag; recycled rows take
			// the cached holder and skip findViewById.
			if (null == convertView) {
				view = inflater.inflate(R.layout.search_box, null);
				holder = new ViewHolder();
				holder.head = (ImageView) view.findViewById(R.id.searchbox_head);
				holder.name = (TextView) view.findViewById(R.id.searchbox_name);
				holder.summary = (TextView) view.findViewById(R.id.searchbox_summary);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContactData data = mData.get(position);
			holder.name.setText(data.getUserName());
			holder.summary.setText(data.getMessage());
			// The stored head value is turned into a loadable URL before the global image loader
			// fetches it.
			String headUrl = ImageUrlHelper.getImageUrl(data.getHeadUrl());
			SOSApplication.getGlobalImageLoader().displayImage(headUrl, holder.head,
					SOSApplication.getInstance().getMessageHeadOption());
			return view;
		}

		private class ViewHolder {
			ImageView head;
			TextView name;
			TextView summary;
		}

	}

	/**
	 * One search hit: the display fields plus the message id that itemListener uses to locate the
	 * message in the chat list.
	 */
	private class ContactData {
		private String headUrl;
		private String userName;
		private String message;
		private String MsgId;

		private ContactData(String headUrl, String userName, String message, String id) {
			super();
			this.headUrl = headUrl;
			this.userName = userName;
			this.message = message;
			this.MsgId = id;
		}

		public String getHeadUrl() {
			return headUrl;
		}

		public String getUserName() {
			return userName;
		}

		public String getMessage() {
			return message;
		}

		public String getMsgId() {
			return MsgId;
		}
	}

	public void back(View view) {
		// A visible action bar means search mode, so back leaves the screen; otherwise back
		// returns from the chat view to the hit list.
		if (getActionBar().isShowing()) {
			finish();
		} else {
			getActionBar().show();
			mListView.setVisibility(View.VISIBLE);
			chat_listView.setVisibility(View.GONE);
			rl_topbar.setVisibility(View.GONE);
			InputMethodManager inputMng = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS toggles the soft keyboard unless it was forced open.
			inputMng.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private class ListScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Turns false once a page comes back short or empty, which stops further loads for this
		 * listener.
		 */
		private boolean haveMoreData = true;
		private final int pagesize = 20;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case SCROLL_STATE_IDLE:
				// Loading starts only after scrolling stops with the first row visible. The id of
				// the adapter's first message anchors the database query for the next older page.
				if (view.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
					loadmorePB.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						messages = conversation.loadMoreGroupMsgFromDB(messageadapter
								.getItem(0).getMsgId(), pagesize);
					} catch (Exception e1) {
						// On a load failure the spinner is hidden and haveMoreData is left true,
						// so a later scroll to the top tries again.
						loadmorePB.setVisibility(View.GONE);
						return;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					if (messages.size() != 0) {
						messageadapter.notifyDataSetChanged();
						Log.d("search", "here?");
						// The older messages are prepended, so selecting the last of them keeps
						// the user near the row they were reading. For example, 20 loaded messages
						// select row 19.
						chat_listView.setSelection(messages.size() - 1);
						// A short page means the database holds nothing older. For example, 13
						// messages out of the requested 20 ends paging.
						if (messages.size() != pagesize)
							haveMoreData = false;
					} else {
						haveMoreData = false;
					}

					loadmorePB.setVisibility(View.GONE);
					isloading = false;
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 消息菜单操作监听
	 */
	MessagePopMenu.onMenuClickListener menuClickListener = new MessagePopMenu.onMenuClickListener() {

		@Override
		public void onRightClick(int pos) {
			// Deletes the tapped message from the conversation and rebuilds the adapter from it.
			// At position 0 the list then jumps to the last row; otherwise it stays at pos.
			EMMessage deleteMsg = messageadapter.getItem(pos);
			conversation.removeMessage(deleteMsg.getMsgId());
			messageadapter.refresh(conversation);
			chat_listView.setSelection(pos > 0 ? pos : messageadapter.getCount() - 1);
		}

		@Override
		public void onMidClick(int pos) {

			EMMessage clickmsg = messageadapter.getItem(pos);
			MessageBody mb = clickmsg.getBody();

			// Only text bodies are copied; taps on other message types have no effect.
			if (mb instanceof TextMessageBody) {

				TextMessageBody textbody = (TextMessageBody) mb;
				clipboard.setText(textbody.getMessage());
			}

		}

		@Override
		public void onLeftClick(int pos) {
			// Builds a new outgoing message of the same kind for forwarding. Text, video and file
			// messages reuse the original body object, while an image gets a new body built from
			// its local file.
			EMMessage msg = messageadapter.getItem(pos);
			EMMessage newmsg = null;
			MessageBody mb = msg.getBody();
			if (mb instanceof TextMessageBody) {
				newmsg = EMMessage.createSendMessage(EMMessage.Type.TXT);
				newmsg.addBody(msg.getBody());
			} else if (mb instanceof VideoMessageBody) {
				newmsg = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
				VideoMessageBody videobody = (VideoMessageBody) mb;
				videobody.setDownloadCallback(new EMCallBack() {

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
				Log.d("dev_user", videobody.toString());
				newmsg.addBody(msg.getBody());
			} else if (mb instanceof ImageMessageBody) {
				newmsg = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
				ImageMessageBody imageBody = (ImageMessageBody) mb;
				String filePath = imageBody.getLocalUrl();
				// When the full-size image file is missing locally, its thumbnail path is used
				// instead.
				if (filePath != null) {
					File file = new File(filePath);
					if (!file.exists()) {
						// 不存在大图发送缩略图
						filePath = ImageUtils.getThumbnailImagePath(filePath);
					}
				}
				// An image without a local path cannot be forwarded, so nothing is started.
				if (filePath == null) {
					return;
				}
				ImageMessageBody body = new ImageMessageBody(new File(filePath));
				newmsg.addBody(body);
			} else if (mb instanceof NormalFileMessageBody) {

				newmsg = EMMessage.createSendMessage(EMMessage.Type.FILE);
				newmsg.addBody(msg.getBody());

			} else {
				// Other body types, such as voice or location, are not forwarded.
				return;
			}
			// The contact picker receives the prepared message under "contact_picker_data" and
			// runs in picker mode because of the "contact_picker" flag.
			Intent intent = new Intent(mContext, ContactActivity.class);
			intent.putExtra("contact_picker_data", newmsg);
			intent.putExtra("contact_picker", true);
			startActivity(intent);

		}
	};
}
