/*
 * Shows one user's work-circle feed in a pull-to-refresh list with a profile header, and lets the
 * signed-in user like, comment on and reply to posts. initData wires up an IMWorkHandler whose
 * results come back through onResult2 as Messages. The main-thread handler then replaces, merges,
 * appends or patches the shared workInfos list before it notifies the adapter. Adapter callbacks
 * record selectedPosition and replyPosition, and the popup menu or comment bar later acts on those
 * indices, so a selection must come before toggleFabulous or sendComment. Header scrolling is
 * reported as a 0-100 percent to an optional listener, and setUserId and setHeaderHidden must be
 * called before the view is created.
 */
package com.talnodex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.IMWorkInfoAdapter;
import com.talnodex.activity.IMWorkCardDetialActivity;
import com.talnodex.activity.IMWorkSendMessageActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.log.Logger;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.BitmapHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.BottomDialog;
import com.talnodex.widget.ActionPopupWindow;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for its own buttons, the adapter's item actions, the service results, the
 * popup menu, the photo dialog and both list gestures, so every callback lands in this one object.
 */
public class IMWorkPersonalFragment extends BaseFragment implements View
		.OnClickListener, View.OnLongClickListener, IMWorkInfoAdapter
		.OnItemActionListener, BaseHandler.HandlerListener, ActionPopupWindow
		.OnPopClickListener, BottomDialog.DialogClickListener,
		LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener {

	private String userId; // 工作圈用户

	// common
	private List<IMWorkInfo> workInfos = new ArrayList<IMWorkInfo>();
	/**
	 * Index into workInfos of the post last acted on; toggleFabulous and sendComment read it, so
	 * it must be set by onCommentClick or onReplyClick first.
	 */
	private int selectedPosition;
	/**
	 * Index into the selected post's comment list that a reply targets; sendComment only uses it
	 * while replyMode is modeReply.
	 */
	private int replyPosition;
	private BottomDialog actionDialog;
	private ActionPopupWindow popupMenu;
	/**
	 * Set by onLoadMore and cleared by every result message except 103, so only one load-more
	 * request is in flight at a time.
	 */
	private boolean loading;
	private UserInfo userInfo;

	// views
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView listView;
	private RelativeLayout commentLayout;
	private EditText commentEdit; // 评论
	private TextView sendButton;

	private ProgressBar progressBar;
	private View headerView;
	private ImageView headIcon;
	private ImageView headBackground;
	private TextView nameView;
	private TextView departmentView;
	private ImageView messageButton;
	private ImageView phoneButton;

	// handler
	private IMWorkInfoAdapter adapter;
	private IMWorkHandler workService;
	private InputMethodManager inputMethod;
	private IMFriend friend;

	// animation
	private int scrollTop;
	/**
	 * Screen Y the header top reaches at full collapse; calcScrollRange makes it smaller than
	 * scrollTop, so scrollRange is negative.
	 */
	private int scrollBottom;
	private int scrollRange;

	// scroll percent change
	private boolean headerHidden;
	private ScrollPercentListener scrollListener;

	/**
	 * Chooses between a plain comment (modeNormal) and a reply to an existing comment (modeReply)
	 * when the send button is pressed.
	 */
	private int replyMode = 0;
	private final int modeNormal = 0;
	private final int modeReply = 1;

	/**
	 * 工作圈用户ID
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		// Read in initData and by every load request, so it has to be set before
		// onActivityCreated.
		this.userId = userId;
	}

	/**
	 * true: 外层应由 LoadMoreListView进行管理listview事件
	 * 
	 */
	public void setHeaderHidden(boolean headerHidden) {
		// Read once in initViews, so it only takes effect if set before onCreateView runs; when
		// true, no header is added and no scroll percent is reported.
		this.headerHidden = headerHidden;
	}

	/**
	 * 头部滚动百分比监听
	 * 
	 */
	public void setScrollListener(ScrollPercentListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_im_work_personal, container, false);
		initViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads as many posts as are already shown, so returning to the screen keeps the list
		// length: with 23 posts it asks for 23, and with none it passes -1, which becomes 10.
		int number = workInfos == null || workInfos.size() == 0 ? -1 : workInfos
				.size();
		requestWorkInfos(number);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Drops queued result messages so none of them touches views after they are torn down.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * views events
	 * 
	 * @param view
	 */
	@SuppressLint("ResourceAsColor")
	private void initViews(View view) {
		sendButton = (TextView) view.findViewById(R.id.btn_im_work_send);
		sendButton.setOnClickListener(this);
		// The send button stays inert until the text watcher in initData sees non-blank text.
		sendButton.setClickable(false);
		commentEdit = (EditText) view.findViewById(R.id.et_im_work_comment);
		inputMethod = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		refreshLayout = (PtrClassicDefaultFrameLayout) view
				.findViewById(R.id.ptr_im_work_info);
		listView = (ClassicLoadMoreListView) view.findViewById(R.id.lv_im_work_info);
		refreshLayout.setRefreshTimeVisibility(View.GONE);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setTitleTexts(new String[] { "获取前一天消息", "松开获取", "正在获取...",
				"获取完成" });

		commentLayout = (RelativeLayout) view.findViewById(R.id.ll_im_work_comment);

		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_im_work_list_head,
				null);
		headIcon = (ImageView) headerView.findViewById(R.id.btn_im_work_icon);
		headBackground =  (ImageView) headerView.findViewById(R.id.iv_head_bg);
		nameView = (TextView) headerView.findViewById(R.id.tv_head_name);
		departmentView = (TextView) headerView.findViewById(R.id.tv_head_department);
		messageButton = (ImageView) headerView.findViewById(R.id.iv_message);
		phoneButton = (ImageView) headerView.findViewById(R.id.iv_phone);
		messageButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);
		headIcon.setOnClickListener(this);
		progressBar = (ProgressBar)view.findViewById(R.id.pb_load_data);
		popupMenu = new ActionPopupWindow(getActivity(), this);
		listView.setOnMoreRefreshListener(this);
		refreshLayout.setPullRefreshEnable(true);
		// Load-more starts disabled while the network is available; the result handler switches it
		// on once the list holds data.
		if (AppConfig.isNetworkAvailable()) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		// The header, and with it the scroll-percent tracking, is only set up when the owner has
		// not asked to hide it.
		if (!headerHidden) {
			listView.addHeaderView(headerView);
			calcScrollRange();
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView listview, int scrollState) {
					// A replacement scroll listener is set on the list, so the list's own scroll
					// handling is forwarded by hand to keep load-more working.
					listView.onScrollStateChanged(listview, scrollState);
				}

				@Override
				public void onScroll(AbsListView listview, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {

					listView.onScroll(listview, firstVisibleItem, visibleItemCount, totalItemCount);

					// scroll percent change
					int headContext[] = new int[2];
					headerView.getLocationOnScreen(headContext);
					// Because scrollRange is negative, moving the header up gives a positive
					// percent. For example, with a 50 px status bar at density 2, the top is 50,
					// the bottom is 50 + 96 - 440 = -294 and the range is -344. A header at y =
					// -122 then gives (-172 * 100) / -344 = 50.
					int percent = (headContext[1] - scrollTop) * 100 / scrollRange;
					if (percent < 0) {
						percent = 0;
					}

					// Once the header row has scrolled out of the list, its screen position no
					// longer counts, so the value is pinned at fully collapsed.
					if (firstVisibleItem > 0 || percent > 100) {
						percent = 100;
					}

					if (scrollListener != null) {
						scrollListener.onScrollPercent(percent);
					}
				}
			});
		}
	}

	private void initData() {
		workService = new IMWorkHandler(getActivity());
        adapter = new IMWorkInfoAdapter(getActivity(), workInfos);
        adapter.setListener(this);
        listView.setAdapter(adapter);
        workService.setHandlerListener(this);

		final String userID = UserSession.getAccount(getActivity());
		userInfo = new UserInfo.UserInfoBuilder(getActivity()).build(userID);
		//header
		friend = workService.getFriend(userId);
		if (!TextUtils.isEmpty(userId)) {
			String headUrl =
					friend == null ? "" : ImageUrlHelper.getImageUrl(friend.getHeadUrl());
			if (!TextUtils.isEmpty(headUrl)) {
				Logger.debug("IM", "self info head 2: " + headUrl);
				SOSApplication.getGlobalImageLoader().displayImage(headUrl, headIcon,
						ImageOptionsUtil.getDisplayOptions(IMHelper.getChatHeadIcon(userID)),
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
										View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
										View view,
										FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
										View view,
										Bitmap loadedImage) {
								// The loaded avatar bitmap is reused to paint the header
								// background, so the background only changes when a remote avatar
								// load succeeds.
								BitmapHelper.applyBackground(loadedImage, headBackground, getActivity());
							}

							@Override
							public void onLoadingCancelled(String imageUri,
										View view) {
							}
						});
			} else {
				Logger.debug("IM", "fetch user info fail4");
				// Without a remote avatar URL, a local drawable chosen for the feed owner is shown
				// instead, through the same image loader.
				String url = "drawable://" + IMHelper.getChatHeadIcon(userId);
				SOSApplication.getGlobalImageLoader().displayImage(url, headIcon,
						ImageOptionsUtil.getDisplayOptions(IMHelper.getChatHeadIcon(userID)));
			}
			nameView.setText(friend == null ? "" : friend.getName());
			departmentView.setText(friend == null ? "" : friend.getDepartment());
		}
		commentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Whitespace-only text counts as empty, so the send button stays unclickable and
				// gray until real text is typed.
				if (s.toString().trim().length() == 0) {
					sendButton.setClickable(false);
					sendButton.setTextColor(getResources().getColor(R.color.work_send_gray));
				} else {
					sendButton.setClickable(true);
					sendButton.setTextColor(getResources().getColor(R.color.light_black));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The message and call buttons are hidden, but still take up space, when the feed belongs
		// to the signed-in user.
		if (UserSession.getUserId().equals(userId)) {
			headerView.findViewById(R.id.message_phone_layout).setVisibility(View.INVISIBLE);
		}
	}

	private void calcScrollRange() {
		// The range runs from the status bar down to the point where a 220 dp header has shrunk to
		// a 48 dp bar.
		scrollTop = AppConfig.statusBarHeight;
		scrollBottom = AppConfig.statusBarHeight
				+ DensityUtil.dpToPx(getActivity(), 48f)
				- DensityUtil.dpToPx(getActivity(), 220f);
		scrollRange = scrollBottom - scrollTop;
	}

	private void openImagePager(int position, String[] path) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("image_urls", path);
		intent.putExtra("image_index", position);
		// The pager is opened read-only, so images can't be deleted from the feed.
		intent.putExtra("isDelete", false);
		startActivity(intent);
	}

	/**
	 * 请求加载工作圈信息列表
	 *
	 * @param number : 加载条数, -1 时加载 10 条
	 */
	private void requestWorkInfos(int number) {
		// -1 is the caller's way of asking for the default page of 10.
		workService.loadWorkInfosAsync(userId, number == -1 ? 10 : number);
	}
	
	/**
	 * 添加、取消点赞
	 */
	private void toggleFabulous() {
		IMWorkInfo info = workInfos.get(selectedPosition);
		List<IMWorkComment> list = info.getFabulous();
		boolean select = false;
		String userId = UserSession.getUserId();
		// The post counts as liked when any like entry carries the signed-in user's id; this
		// decides between removing and adding, the same test onCommentClick uses for the menu
		// label.
		for (int i = 0; list != null && i < list.size(); i++) {
			if (userId.equals(list.get(i).getUserId())) {
				select = true;
				break;
			}
		}
		if (select) {
			workService.removeFabulous(info);
		} else {
			workService.addFabulous(info);
		}
		// The list is redrawn straight away; the service's later update arrives as message 103.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 发送文本评论
	 */
	private void sendComment() {
		IMWorkInfo info = workInfos.get(selectedPosition);
		List<IMWorkComment> list = info.getComment();
		// A post with no comments gets an empty list, so a reply request finds nothing to answer
		// and only the text is cleared.
		if (list == null) {
			list = new ArrayList<IMWorkComment>();
		}
		String comment = commentEdit.getText().toString();
		if (replyMode == modeReply) {
			// A reply is sent only while replyPosition still points inside the comment list;
			// otherwise nothing is sent, but the input is still cleared below.
			if (list.size() > replyPosition) {
                String replyId = list.get(replyPosition).getId();
				workService.addReplyComment(info, comment,replyId);
			}
		} else {
			workService.addComment(info, comment);
		}

		adapter.notifyDataSetChanged();
		commentEdit.setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 100 matches the one used in onDialogClickListener to start the compose
		// screen.
		case 100: {
			if (data != null) {
				String content = data.getStringExtra("result_intent_text");
				String userId = data
						.getStringExtra("result_intent_userId");
				String id = data.getStringExtra("result_intent_id");
				ArrayList<String> path = data
						.getStringArrayListExtra("result_intent_path");
				for (int i = 0; i < path.size(); i++) {
					// Each returned local path is turned into a file URI so the adapter can load
					// it like a remote image.
					path.set(i, "file:///" + path.get(i));
				}
				IMWorkInfo info = new IMWorkInfo(getActivity());
				info.setUserId(userId);
				info.setId(id);
				info.setMessage(content);
				info.setPicPath(path);
				info.setType("7");
				info.setCreateon(System.currentTimeMillis());
				info.setUpdateon(System.currentTimeMillis());
				if (userInfo != null) {
					info.setIconPath(userInfo.getHeaderUrl());
					info.setNickname(userInfo.getEmpName());
				}
				// The new post is built locally from the returned extras and put at the top
				// without waiting for a refresh.
				workInfos.add(0, info);
				adapter.notifyDataSetChanged();
			}
		}
			break;

		default:
			break;
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.iv_message: {
			// Without a looked-up friend there is no login id to chat with, so the tap does
			// nothing.
			if (friend == null) {
				break;
			}
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("userId", friend.getLoginId());
			intent.putExtra("nick", friend.getUsername());
			startActivity(intent);
			UserTrackLogger.recordTitleClick("yhlt");
		}
			break;
		case R.id.iv_phone: {
			String phone = null;
			// The friend's number is preferred; the signed-in user's own number is used only when
			// no friend was found, and nothing is dialled when the number is empty.
			if (friend != null) {
				phone = friend.getTelephone();
			} else if (userInfo != null) {
				phone = userInfo.getTelphone();
			}
			if (!TextUtils.isEmpty(phone)) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ phone));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			UserTrackLogger.recordTitleClick("tel");
		}
			break;
		case R.id.btn_im_work_send:
			// close keyboard
			if (getActivity().getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			commentLayout.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.alpha_out));
			commentLayout.setVisibility(View.GONE);

			// 发送评论
			sendComment();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false lets long presses fall through to normal click handling.
		return false;
	}

	@Override
	public void onCommentClick(int position, View view) {
		// The post index is remembered here because the popup menu's like and comment actions act
		// on it later.
		selectedPosition = position;
		List<IMWorkComment> list = workInfos.get(selectedPosition).getFabulous();
		boolean select = false;
		String userId = UserSession.getUserId();
		for (int i = 0; list != null && i < list.size(); i++) {
			if (userId.equals(list.get(i).getUserId())) {
				select = true;
				break;
			}
		}
		if (select) {
			popupMenu.setFabulousText("取消");
		} else {
			popupMenu.setFabulousText("赞");
		}
		// The menu label reflects the current like state, so the same button shows a cancel label
		// or a like label.
		popupMenu.showAt(view);
	}

	@Override
	public void onPicClick(int position, AdapterView<?> parent, View view,
			int imageIndex, long id) {
		List<String> pathList = workInfos.get(position).getPicPath();
		if (pathList == null || pathList.size() == 0) {
			return;
		}
		String[] path = new String[pathList.size()];
		for (int i = 0; i < pathList.size(); i++) {
			path[i] = pathList.get(i);
		}
		openImagePager(imageIndex, path);
	}

	@Override
	public void onCardClick(int position, View view) {
		Intent intent = new Intent(getActivity(), IMWorkCardDetialActivity.class);
		IMWorkInfo info = workInfos.get(position);
		intent.putExtra("intent_workinfo_id", info.getId());
		startActivity(intent);
	}

	@Override
	public void onReplyClick(int position, int replyPosition, View view) {
		selectedPosition = position;
		this.replyPosition = replyPosition;
		IMWorkInfo info = workInfos.get(position);
		List<IMWorkComment> comments = info.getComment();
		// The tapped comment's author decides what happens: tapping your own comment does nothing,
		// while anyone else's opens the reply bar.
		IMWorkComment workComment = comments.get(replyPosition);
		String userId = workComment.getUserId();
		
		if (!userId.equals(UserSession.getUserId())) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
			commentLayout.setVisibility(View.VISIBLE);
			// The hint names the person being replied to, taken from the same comment entry.
			commentEdit.setHint("回复" + comments.get(replyPosition).getNickname());
			commentEdit.requestFocus();
			commentLayout.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.alpha_in));
			popupMenu.hide();
			replyMode = modeReply;
		}
	}

	@Override
	public void onClickPopListener(View view) {
		switch (view.getId()) {
		case R.id.btn_pop_comment_fabulous: { // 点赞
			popupMenu.hide();
			toggleFabulous(); // 添加或取消点赞
			UserTrackLogger.recordTitleClick("dz");
		}
			break;
		case R.id.btn_pop_comment_comment: { // 评论
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			commentLayout.setVisibility(View.VISIBLE);
			commentEdit.setHint("评论");
			commentEdit.requestFocus();
			commentLayout.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.alpha_in));
			popupMenu.hide();
			// Switching to normal mode makes sure an earlier reply target is not reused for a
			// fresh comment.
			replyMode = modeNormal;
			UserTrackLogger.recordTitleClick("pl");
		}
		default:
			break;
		}
	}

	@Override
	public void onDialogClickListener(View v) {
		// Both photo options open the same compose screen, and the start mode tells them apart;
		// any other view only dismisses the dialog.
		Intent intent = new Intent(getActivity(), IMWorkSendMessageActivity.class);
		switch (v.getId()) {
		case R.id.btn_take_photo: {
			intent.putExtra("intent_start_mode", 1);
			startActivityForResult(intent, 100);
		}
			break;
		case R.id.btn_pick_photo: {
			intent.putExtra("intent_start_mode", 2);
			startActivityForResult(intent, 100);
		}
			break;
		default: {
		}
			break;
		}
		if (actionDialog.isShowing()) {
			actionDialog.dismiss();
		}
	}

	@Override
	public <T> void onResult2(T msg) {
		// Service results may arrive off the main thread, so they are posted to the handler rather
		// than touching views here.
		handler.sendMessage(((Message) msg));
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the fragment is detached are ignored.
			if (isDetached()) {
				return;
			}
			// The progress bar is hidden for every message and shown again only when case 99 falls
			// back to a network refresh.
			progressBar.setVisibility(View.GONE);
			switch (msg.what) {
			case 99: { // 数据库数据加载完成
				loading = false;
				// The cached data replaces the list reference outright, so an empty cache triggers
				// an automatic refresh instead of being shown.
				workInfos = (List<IMWorkInfo>) msg.obj;
				for (int i = 0; i < workInfos.size(); i++) {
					Logger.debug("IMWorkPersonalFragment",
							"IMWorkHandler.HANDLER_REFRESH_DB i = " + i
									+ ", data = " + workInfos.get(i).toString());
					workInfos.get(i).analyticalCardTitle();
				}
				if (workInfos.size() == 0) {
					refreshLayout.autoRefresh();
					progressBar.setVisibility(View.VISIBLE);
				} else {
					adapter.setInfos(workInfos);
					adapter.notifyDataSetChanged();
				}
				if (workInfos == null || workInfos.size() == 0) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
			}
				break;
			case 100: { // 刷新完成
				loading = false;
				int position = 0;
				List<IMWorkInfo> list = (List<IMWorkInfo>) msg.obj;
				// arg1 == 1 means the refresh replaces the list: the map below stays empty and the
				// new items are inserted in order.
				if (msg.arg1 == 1) {
					workInfos.clear();
				}

				// 刷新指定重复数据
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				// The map holds each existing id's index before any insertion, and position counts
				// the items inserted so far, so old indices are shifted by that amount. For
				// example, with old [A,B] and new [C,A], C is inserted at 0 giving [C,A,B], and A
				// then replaces index 0 + 1 = 1.
				for (int i = 0; workInfos != null && i < workInfos.size(); i++) {
					map.put(workInfos.get(i).getId(), i);
				}

				for (int i = 0; list != null && i < list.size(); i++) {
					IMWorkInfo data = list.get(i);
					Logger.debug("IMWorkPersonalFragment",
							"IMWorkHandler.HANDLER_REFRESH i = " + i
									+ ", data = " + data.toString());
					if (map.containsKey(data.getId())) {
						workInfos.set(map.get(data.getId()) + position, data);
					} else {
						workInfos.add(i, data);
						position++;
					}
					data.analyticalCardTitle();
				}
				adapter.setInfos(workInfos);
				adapter.notifyDataSetChanged();
				refreshLayout.refreshComplete();

				if (workInfos == null || workInfos.size() == 0) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
			}
				break;
			case 101: { // 加载更多完成
				loading = false;
				List<IMWorkInfo> list = (List<IMWorkInfo>) msg.obj;
				// Older posts are appended after the current last item, matching the timestamp
				// onLoadMore sent.
				for (int i = 0; list != null && i < list.size(); i++) {
					IMWorkInfo data = list.get(i);
					Logger.debug("IMWorkPersonalFragment",
							"IMWorkHandler.HANDLER_LOAD_MORE i = " + i
									+ ", data = " + data.toString());
					data.analyticalCardTitle();
					workInfos.add(data);
				}
				listView.stopLoadMore();
				adapter.setInfos(workInfos);
				adapter.notifyDataSetChanged();

				if (workInfos == null || workInfos.size() == 0) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
			}
				break;
			case 102: { // 刷新失败
				loading = false;
				refreshLayout.refreshComplete();
				listView.stopLoadMore();
				if (workInfos == null || workInfos.size() == 0) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
				// The failure toast only appears when the device is offline, so a server-side
				// failure ends silently.
				if(!AppConfig.isNetworkAvailable() && getActivity() != null){
					Toast.makeText(getActivity(), "网络异常,请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case 104: { // 加载更多失败
				loading = false;
				refreshLayout.refreshComplete();
				listView.stopLoadMore();
				if (workInfos == null || workInfos.size() == 0) {
					listView.setPullLoadEnable(false);
				} else {
					listView.setPullLoadEnable(true);
				}
			}
				break;
			// Only comments and likes are copied onto matching posts, every local copy with the
			// same id is patched, and ids not shown in the list are ignored.
			case 103: { // 评论、点赞更新
				List<IMWorkInfo> list = (List<IMWorkInfo>) msg.obj;
				for (int j = 0; j < list.size(); j++) {
					for (int i = workInfos.size() - 1; i >= 0; i--) {
						if (workInfos.get(i).getId()
								.equals(list.get(j).getId())) {
							workInfos.get(i).setComment(
									list.get(j).getComment());
							workInfos.get(i).setFabulous(
									list.get(j).getFabulous());
						}
					}
				}
				adapter.setInfos(workInfos);
				adapter.notifyDataSetChanged();
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The comment bar is hidden only when a focused view exists to take the keyboard from; any
	 * exception is logged and swallowed.
	 */
	private void hideKeyboard() {
		// close keyboard
		try {
			if (inputMethod.isActive()) {
				View focusView = getActivity().getCurrentFocus();
				if (focusView != null) {
					inputMethod.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					commentLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh(PtrFrameLayout frame) {
		// The newest post's creation time, or 0 for an empty list, tells the service where newer
		// posts begin.
		long updateon = 0L;
		if (workInfos != null && workInfos.size() != 0) {
			updateon = workInfos.get(0).getCreateon();
		}
		workService.refreshWork(updateon, userId);
	}

	@Override
	public void onLoadMore() {
		// Ignores repeat triggers while a load-more is pending; the flag is cleared by the result
		// handler.
		if (!loading) {
			loading = true;
			long updateon = 0L;
			if (workInfos != null && workInfos.size() != 0) {
				// The last post is the oldest one shown, so its creation time marks where older
				// posts start.
				updateon = workInfos.get(workInfos.size() - 1).getCreateon();
			}
			workService.loadMoreWork(updateon, userId);
			UserTrackLogger.recordTitleClick("ckgd");
		}
	}

	@Override
	public void onPanelDismiss() {
		// Closing the popup panel also closes the keyboard and the comment bar.
		hideKeyboard();
	}

	@Override
	public void onPopupDismiss() {
	}

	/**
	 * 头部滚动百分比监听
	 */
	public interface ScrollPercentListener {
		/**
		 * Receives how far the header has collapsed, clamped to 0 (fully shown) through 100 (fully
		 * collapsed).
		 */
		public void onScrollPercent(int percent);
	}
}
