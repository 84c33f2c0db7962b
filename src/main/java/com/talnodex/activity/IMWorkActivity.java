/*
 * Shows the signed-in user's feed of posts with their likes and comments, under a header holding
 * the user's avatar, name and department, and lets the user like, comment, reply and start a new
 * post. Data moves one way: the activity asks IMWorkHandler for rows from the database or network,
 * the handler reports back through onHandlerListener, and mHandler merges each result into
 * mDataList before handing it to IMWorkAdapter. Likes and comments are applied to mDataList and
 * redrawn first, then sent through IMWorkHandler. mPosition, mCommentPosition and commentMode are
 * shared: item and comment taps set them and the send paths read them, so a tap must come before
 * each send.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.IMWorkAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.camera.ImagePagerActivity;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.IMWorkHandler;
import com.talnodex.user.UserInfo;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.ImageTools;
import com.talnodex.util.Tools;
import com.talnodex.widget.CommentPop;
import com.talnodex.widget.MyDialog;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMWorkActivity extends Activity
		implements
			View.OnClickListener,
			IMWorkAdapter.IMWorkAdapterOnclickListener,
			CommentPop.OnCommentPopClickListener,
			MyDialog.MyDialogListener,
			View.OnLongClickListener,
			BaseHandler.IHandlerListener,
			PtrFrameLayout.OnPtrRefreshListener,
			LoadMoreListView.OnMoreRefreshListener {

	// 消息列表层
	private ClassicLoadMoreListView mListView;

	private IMWorkAdapter mAdapter;
	/**
	 * Backing list for the adapter. Every handler result and local edit changes it, and
	 * HANDLER_REFRESH_DB replaces it with the list the handler delivers.
	 */
	private List<IMWorkInfo> mDataList = new ArrayList<IMWorkInfo>();
	private PtrClassicDefaultFrameLayout ptr_lv;

	// 头部个人信息
	private ImageView mIvIcon;
	private TextView mTvHeadName;
	private TextView mTvHeadDepartment;
	private ImageView mIvHeadBg;
	private View mHeaderView;
	// 发送评论按钮
	private TextView mBtnImWorkSend;
	// 当前操作的消息位置
	private int mPosition;

	/**
	 * Loads and sends feed data; its results come back as Message objects through
	 * onHandlerListener.
	 */
	private IMWorkHandler mIMWorkHandler;

	private CommentPop mPop;
	private RelativeLayout mLlComment;

	private EditText mEditText;

	private MyDialog mDialog;

	// 自己的账号信息
	private UserInfo mSelfInfo;

	private LinearLayout mLlLoading;

	// 标题栏渐变的起止位置
	private int startPos;
	/**
	 * With len below, these are set in setTitleState and read by the list's scroll listener to
	 * fade the title bar.
	 */
	private int endPos;
	private int len;
	private RelativeLayout mRlTitle;
	private boolean mScrollFlag;

	private InputMethodManager imManager;
	private int mLastVisibleItemPosition;

	// 回复评论
	private int mCommentPosition;
	/**
	 * Chooses between a plain comment and a reply in sendComment. onItemCommentItemClick sets it
	 * to reply, and the pop-up's comment button sets it back to plain.
	 */
	private int commentMode = 0;
	// 评论
	private final int MODE_COMMENT_NORMAL = 0;
	// 回复评论
	private final int MODE_COMMENT_REPLY = 1;
	
	/**
	 * Request code for IMWorkSendMessageActivity; onActivityResult reads the RESULT_INTENT_*
	 * extras from its result to build the new post.
	 */
	public static final int REQUEST_SEND_MESSAGE = 100;
	public static final String RESULT_INTENT_ID = "result_intent_id";
	public static final String RESULT_INTENT_PATH = "result_intent_path";
	public static final String RESULT_INTENT_TEXT = "result_intent_text";
	public static final String RESULT_INTENT_USERID = "result_intent_userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_work);
		// Views must exist before initData, which fills the header and attaches the adapter to
		// mListView.
		initViews();
		initData();
	}

	private void initViews() {
		mRlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		((TextView) findViewById(R.id.top_left_text)).setOnClickListener(this);
		ImageView ivTopRight = (ImageView) findViewById(R.id.top_right);
		ivTopRight.setOnClickListener(this);
		ivTopRight.setOnLongClickListener(this);
		mBtnImWorkSend = (TextView) findViewById(R.id.btn_im_work_send);
		mBtnImWorkSend.setOnClickListener(this);
		// Send starts disabled; the TextWatcher in initData enables it once the comment box holds
		// text.
		mBtnImWorkSend.setClickable(false);
		mEditText = (EditText) findViewById(R.id.et_im_work_comment);

		ptr_lv = (PtrClassicDefaultFrameLayout) findViewById(R.id.ptr_im_work_info);
		ptr_lv.setRefreshBackGroundColor(R.color.im_work_refresh);
		mListView = (ClassicLoadMoreListView) findViewById(R.id.lv_im_work_info);
		imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ptr_lv.setRefreshTimeVisibility(View.GONE);
		mListView.setOnMoreRefreshListener(this);
		ptr_lv.setOnRefreshListener(this);
		mLlComment = (RelativeLayout) findViewById(R.id.ll_im_work_comment);
		mLlLoading = (LinearLayout) findViewById(R.id.ll_loading);
		mHeaderView = LayoutInflater.from(this).inflate(
				R.layout.layout_im_work_list_head, null);
		mIvIcon = (ImageView) mHeaderView.findViewById(R.id.btn_im_work_icon);
		mIvHeadBg = (ImageView) mHeaderView.findViewById(R.id.iv_head_bg);
		mTvHeadName = (TextView) mHeaderView.findViewById(R.id.tv_head_name);
		mTvHeadDepartment = (TextView) mHeaderView
				.findViewById(R.id.tv_head_department);
		mIvIcon.setOnClickListener(this);
		// The header is added here, before initData calls setAdapter, which older ListView
		// versions require for header views.
		mListView.addHeaderView(mHeaderView);

		mPop = new CommentPop(this, this);
		ptr_lv.setPullRefreshEnable(true);
		mListView.setFooterDividersEnabled(false);
		// Demo mode turns off both pull to refresh and load more.
		if (Config.isDemo()) {
			mListView.setPullLoadEnable(false);
			ptr_lv.setPullRefreshEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
			ptr_lv.setPullRefreshEnable(true);
		}

		setTitleState();

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The header's on-screen y is turned into a 0 to 100 share of the way from
				// startPos to endPos, and that share blends the title bar between 0x33000000 and
				// 0xffe15151. Because len is negative, the share grows as the header moves up past
				// startPos: with len = -516 px and the header 258 px above startPos, per = (-258 *
				// 100) / -516 = 50.
				int[] location = new int[2];
				mHeaderView.getLocationOnScreen(location);
				int per = ((location[1] - startPos) * 100) / (len);
				// Clamped because the header can sit below startPos when pulled down, or beyond
				// endPos once scrolled far away.
				if (per < 0) {
					per = 0;
				}
				if (per > 100) {
					per = 100;
				}
				int color = ImageTools.getGradientColor(0x33000000, 0xffe15151,
						per);
				mRlTitle.setBackgroundDrawable(new ColorDrawable(color));
			}
		});
	}

	// 设置标题栏初始状态
	private void setTitleState() {
		// startPos is the status bar height. endPos is 172 dp (220 dp less 48 dp) above it, so len
		// is always negative.
		startPos = Config.HEIGHT_STATUSBAR;
		endPos = Config.HEIGHT_STATUSBAR + Tools.dip2px(this, 48.0F)
				- Tools.dip2px(this, 220.0F);
		len = endPos - startPos;
	}

	private void initData() {
		// Results are delivered to onHandlerListener, so the listener is set before setData starts
		// the first load.
		mIMWorkHandler = new IMWorkHandler(getApplicationContext(), this);
		mIMWorkHandler.setmHandlerListener(this);
		String userId = PersistentSharedConfig.getUserId(this);
		UserInfo.UserInfoDao dao = new UserInfo.UserInfoDaoImpl(this);
		// mSelfInfo is dereferenced right away, so the current account's record must already be in
		// the local database.
		mSelfInfo = dao.getUserInfoByAccount(userId);
		String absPath = ImageUrlHelper.getImageUrl(mSelfInfo.getHeaderUrl());
		if (!TextUtils.isEmpty(absPath)) {
			Log.i("Test", "absPath: " + absPath);
			SOSApplication.getGlobalImageLoader().displayImage(absPath,
					mIvIcon,
					SOSApplication.getInstance().getCircleBitmapOption(
							Tools.dip2px(this, 90.0F),
							R.drawable.work_person_head),
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Once the avatar loads, its bitmap is passed to ImageTools.blur with
							// the header background view, replacing the background's default
							// drawable.
							mIvHeadBg.setBackgroundDrawable(null);
							ImageTools.blur(loadedImage, mIvHeadBg,
									IMWorkActivity.this);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		}
		mTvHeadName.setText(mSelfInfo.getEmpName());
		if (Config.isDemo()) {
			mTvHeadDepartment.setText("暂无部门");
		} else {
			mTvHeadDepartment.setText(mSelfInfo.getDptName());
		}

		// Starts the database load. Results go through mHandler.sendMessage, so HANDLER_REFRESH_DB
		// is handled only after initData returns; until then the adapter wraps the empty list and
		// the loading view stays up.
		setData();
		mAdapter = new IMWorkAdapter(this, mDataList);
		mAdapter.adapterListener(this);
		mListView.setAdapter(mAdapter);

		mLlLoading.setVisibility(View.VISIBLE);
		ptr_lv.setVisibility(View.GONE);
		// Load more is enabled only while the list has items, because onMoreRefresh pages from the
		// last item's createon. Every handler case repeats this check.
		if (mDataList == null || mDataList.size() == 0) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// The send button is clickable only while the box holds text. The setText("") in
				// sendComment runs this too, which disables the button again.
				if (s.length() == 0) {
					mBtnImWorkSend.setClickable(false);
					mBtnImWorkSend.setTextColor(getResources().getColor(
							R.color.work_send_gray));
				} else {
					mBtnImWorkSend.setClickable(true);
					mBtnImWorkSend.setTextColor(getResources().getColor(
							R.color.light_black));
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

	}

	/**
	 * Opens the full-screen pager on the given URLs, starting at index position, with deleting
	 * turned off.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		intent.putExtra("isDelete", false);
		startActivity(intent);
	}

	private void setData() {
		mIMWorkHandler.getWorkInfoFromDb(null);
	}

	// 进入个人中心界面
	private void jump2Personal(String userId) {
		Intent intent = new Intent(this, IMWorkPersonalActivity.class);
		intent.putExtra("intent_user_id", userId);
		startActivity(intent);
	}

	/**
	 * Toggles the current user's like on the item at mPosition. The like list is searched by IM
	 * login id: a match is cancelled, and no match adds a new like. Either way mDataList changes
	 * and is redrawn before the request goes out, so the list does not wait for the server.
	 */
	private void sendFabulous() {

		IMWorkInfo data = mDataList.get(mPosition);
		List<IMWorkComment> fabulousList = data.getFabulous();
		boolean isFabulous = false;
		int index = 0;
		String userId = PersistentSharedConfig.AccountInfo.getImLoginId();
		for (int i = 0; fabulousList != null && i < fabulousList.size(); i++) {
			if (userId.equals(fabulousList.get(i).getUserId())) {
				isFabulous = true;
				index = i;
				break;
			}
		}
		if (isFabulous) {
			String id = fabulousList.get(index).getId();
			// A like with an empty id falls back to the user id, an underscore and the like's
			// type. For example, user 42 with type 1 gives 42_1.
			if ("".equals(id)) {
				id = PersistentSharedConfig.getUserId(this)
						+ "_"
						+ fabulousList.get(index).getType();
			}
			mIMWorkHandler.sendComment(IMWorkHandler.TYPE_FABULOUS_CANCEL, "", data.getId(), null, id,
					System.currentTimeMillis());
			fabulousList.remove(index);
			mDataList.get(mPosition).setFabulous(fabulousList);
			mAdapter.notifyDataSetChanged();
		} else {
			if (fabulousList == null) {
				fabulousList = new ArrayList<IMWorkComment>();
			}

			// The same locally made id is stored on the new like and passed to sendComment.
			String commentId = Tools.getId(this);

			long time = System.currentTimeMillis();
			IMWorkComment comment = new IMWorkComment();
			if (mSelfInfo != null) {
				comment.setNickname(mSelfInfo.getEmpName());
				comment.setUserId(PersistentSharedConfig.AccountInfo
						.getImLoginId());
			}

			comment.setTime(time);
			comment.setType("1");
			comment.setId(commentId);

			fabulousList.add(comment);
			mDataList.get(mPosition).setFabulous(fabulousList);
			mAdapter.notifyDataSetChanged();

			mIMWorkHandler.sendComment(IMWorkHandler.TYPE_FABULOUS, "", data.getId(),
					commentId, null, time);
		}

	}

	/**
	 * Appends a comment, or a reply when commentMode is MODE_COMMENT_REPLY, to the item at
	 * mPosition. It is shown at once, then sent.
	 */
	private void sendComment() {

		IMWorkInfo data = mDataList.get(mPosition);
		List<IMWorkComment> commentList = data.getComment();
		if (commentList == null) {
			commentList = new ArrayList<IMWorkComment>();
		}

		// The text is read here, before setText below clears the box.
		String msg = mEditText.getText().toString();
		String commentId = Tools.getId(this);
		long time = System.currentTimeMillis();
		IMWorkComment comment = new IMWorkComment();
		comment.setMessage(msg);
		comment.setTime(time);
		comment.setId(commentId);
		if (mSelfInfo != null) {
			comment.setNickname(mSelfInfo.getEmpName());
			comment.setUserId(PersistentSharedConfig.AccountInfo.getImLoginId());
		}

		comment.setType("2");
		String areCommentId = "";
		// The reply target comes from the comment tapped in onItemCommentItemClick. If
		// mCommentPosition is out of range, the reply is sent with an empty target id.
		if (commentMode == MODE_COMMENT_REPLY && commentList != null
				&& commentList.size() > mCommentPosition) {
			areCommentId = commentList.get(mCommentPosition).getId();
			comment.setReplyCommentId(areCommentId);
		}
		commentList.add(comment);
		mDataList.get(mPosition).setComment(commentList);
		mAdapter.notifyDataSetChanged();
		mEditText.setText("");
		// Maps the mode to the handler's request type: normal gives TYPE_COMMENT, reply gives
		// TYPE_COMMENT_REPLY.
		int type = 0;
		if (commentMode == MODE_COMMENT_NORMAL) {
			type = IMWorkHandler.TYPE_COMMENT;
		} else if (commentMode == MODE_COMMENT_REPLY) {
			type = IMWorkHandler.TYPE_COMMENT_REPLY;
		}
		// 发送评论
		mIMWorkHandler.sendComment(type, msg, data.getId(), commentId,
				areCommentId, time);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SEND_MESSAGE :
				// When no result Intent comes back, nothing is added.
				if (data != null) {
					String text = data.getStringExtra(RESULT_INTENT_TEXT);
					String userId = data.getStringExtra(RESULT_INTENT_USERID);
					String id = data.getStringExtra(RESULT_INTENT_ID);
					ArrayList<String> filePaths = data
							.getStringArrayListExtra(RESULT_INTENT_PATH);
					for (int i = 0; i < filePaths.size(); i++) {
						String path = filePaths.get(i);
						path = "file:///" + path;
						filePaths.set(i, path);
					}
					// The new post is built locally with type 7, both timestamps set to now and
					// the user's avatar and name. It goes in at index 0, the newest end that
					// onRefreshBegin reads.
					IMWorkInfo info = new IMWorkInfo(this);
					info.setUserId(userId);
					info.setId(id);
					info.setMessage(text);
					info.setPicPath(filePaths);
					info.setType("7");
					info.setCreateon(System.currentTimeMillis());
					info.setUpdateon(System.currentTimeMillis());
					if (mSelfInfo != null) {
						info.setIconPath(mSelfInfo.getHeaderUrl());
						info.setNickname(mSelfInfo.getEmpName());
					}
					mDataList.add(0, info);
					mAdapter.notifyDataSetChanged();
				}

				break;

			default :
				break;
		}
	}

	private void sendMessageDialog() {
		// The dialog is built once, then reused; it sits at the bottom with content height and a
		// 0.5 dim behind it.
		if (mDialog == null) {
			mDialog = new MyDialog(this, R.layout.dialog_im_work_sendmessage,
					mDialogBtnId, R.style.FullDialogStyle);
			mDialog.setListener(this);
			WindowManager windowManager = getWindowManager();
			windowManager.getDefaultDisplay();
			WindowManager.LayoutParams params = mDialog.getWindow()
					.getAttributes();
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.alpha = 1;
			params.dimAmount = 0.5f;
			mDialog.getWindow().setGravity(Gravity.BOTTOM);
			mDialog.getWindow().setAttributes(params);
			mDialog.setAnim(R.style.DialogAnimation);
		}
		// Guards against showing the dialog twice.
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 发表评论
			case R.id.btn_im_work_send :
				// The keyboard is hidden and the comment bar faded out before sendComment, which
				// still reads the box text.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				mLlComment
						.startAnimation(AnimationUtils.loadAnimation(this,
								R.anim.alpha_out));
				mLlComment.setVisibility(View.GONE);
				sendComment();
				break;
			case R.id.top_left_text :
				finish();
				break;
				// 发送消息
			case R.id.top_right :
				sendMessageDialog();
				break;
				// 个人中心
			case R.id.btn_im_work_icon :
				// Opens the personal page for the current user's IM login id.
				jump2Personal(PersistentSharedConfig.AccountInfo.getImLoginId());
			default :
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
			// A long press opens the composer directly in start mode 0. A short press opens the
			// dialog that picks modes 1 and 2.
			case R.id.top_right :
				Intent intent = new Intent(this,
						IMWorkSendMessageActivity.class);
				intent.putExtra("intent_start_mode", 0);
				startActivityForResult(intent, REQUEST_SEND_MESSAGE);
				break;

			default :
				break;
		}
		return false;
	}

	@Override
	public void onItemCommentClick(int position, View v) {
		// The like search matches the one in sendFabulous, so the button label matches what a tap
		// will do: 取消 when this user already likes the post, 赞 otherwise.
		mPosition = position;
		IMWorkInfo data = mDataList.get(mPosition);
		List<IMWorkComment> fabulousList = data.getFabulous();
		boolean isFabulous = false;
		String userId = PersistentSharedConfig.AccountInfo.getImLoginId();
		for (int i = 0; fabulousList != null && i < fabulousList.size(); i++) {
			if (userId.equals(fabulousList.get(i).getUserId())) {
				isFabulous = true;
				break;
			}
		}
		if (isFabulous) {
			mPop.setFabulousText("取消");
		} else {
			mPop.setFabulousText("赞");
		}
		mPop.showPopupWindow(v);
	}

	@Override
	public void onItemPicClick(int itemPosition, AdapterView<?> parent,
			View view, int position, long id) {
		// itemPosition picks the post and position picks the picture inside it; the paths are
		// copied into an array for the pager.
		List<String> picPath = mDataList.get(itemPosition).getPicPath();
		if (picPath == null || picPath.size() == 0) {
			return;
		}
		String[] urls = new String[picPath.size()];
		for (int i = 0; i < picPath.size(); i++) {
			urls[i] = picPath.get(i);
		}
		imageBrower(position, urls);
	}

	@Override
	public void onItemUserClick(int position, View v) {
		jump2Personal(mDataList.get(position).getUserId());
	}

	@Override
	public void onItemDetails(int position) {
		// Flips the item's expanded state. When it collapses, the list jumps back to that
		// position.
		mDataList.get(position).setDetails(
				mDataList.get(position).isDetails() ? false : true);
		mAdapter.notifyDataSetChanged();
		if (!mDataList.get(position).isDetails()) {
			mListView.requestFocusFromTouch();
			mListView.setSelection(position);
		}
	}

	@Override
	public void onItemCommentItemClick(int position, int commentPosition, View v) {
		// Tapping one's own comment does nothing, so a user can't reply to themselves. mPosition
		// and mCommentPosition keep the comment being replied to.
		if (mDataList.get(position).getComment().get(commentPosition)
				.getUserId()
				.equals(PersistentSharedConfig.AccountInfo.getImLoginId())) {
			return;
		}
		mPosition = position;
		mCommentPosition = commentPosition;
		// Opens the keyboard and the comment bar with 回复 plus the author's nickname as the hint.
		// Reply mode is set last, for sendComment to read.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		mLlComment.setVisibility(View.VISIBLE);
		mEditText.setHint("回复"
				+ mDataList.get(position).getComment().get(commentPosition)
						.getNickname());
		mEditText.requestFocus();
		mLlComment.startAnimation(AnimationUtils
				.loadAnimation(this, R.anim.alpha_in));
		mPop.popDismiss();
		commentMode = MODE_COMMENT_REPLY;
	}

	@Override
	public void onClickPopListener(View v) {
		switch (v.getId()) {
			// A like closes the pop-up and toggles at once. A comment opens the bar in normal
			// mode, and sendComment runs later when send is pressed.
			case R.id.btn_pop_comment_fabulous :
				mPop.popDismiss();
				sendFabulous();
				break;
			case R.id.btn_pop_comment_comment :
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				mLlComment.setVisibility(View.VISIBLE);
				mEditText.requestFocus();
				mLlComment.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.alpha_in));
				commentMode = MODE_COMMENT_NORMAL;
				mPop.popDismiss();
				break;
			default :
				break;
		}
	}

	/**
	 * Button ids handed to MyDialog with the layout; clicks on them come back through
	 * onDialogClickListener.
	 */
	int[] mDialogBtnId = {R.id.btn_take_photo, R.id.btn_pick_photo,
			R.id.btn_cancel};

	@Override
	public void onDialogClickListener(View v) {
		// Take photo starts the composer in mode 1 and pick photo in mode 2. Cancel only closes
		// the dialog.
		int id = v.getId();
		Intent intent = new Intent(this, IMWorkSendMessageActivity.class);
		if (id == R.id.btn_take_photo) {
			intent.putExtra("intent_start_mode", 1);
			startActivityForResult(intent, REQUEST_SEND_MESSAGE);
		} else if (id == R.id.btn_pick_photo) {
			// 选择文件夹图片
			intent.putExtra("intent_start_mode", 2);
			startActivityForResult(intent, REQUEST_SEND_MESSAGE);
		}
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public <T> void onHandlerListener(T t) {
		// IMWorkHandler results arrive here as Message objects. Posting them to mHandler runs
		// handleMessage on the looper of the thread that built the activity, the main thread,
		// where views may be changed.
		mHandler.sendMessage((Message) t);
	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

				// Database rows replace mDataList outright, and each row is prepared with
				// analyticalCardView before display.
				case IMWorkHandler.HANDLER_REFRESH_DB :
					mDataList = (List<IMWorkInfo>) msg.obj;
					for (int i = 0; i < mDataList.size(); i++) {
						mDataList.get(i).analyticalCardView();

					}
					if (mDataList.size() == 0) {
						mLlLoading.setVisibility(View.VISIBLE);
						ptr_lv.setVisibility(View.GONE);
						// An empty database keeps the loading view up and starts a pull refresh,
						// so the feed is fetched from the network.
						ptr_lv.startOnRefresh();

					} else {
						mLlLoading.setVisibility(View.GONE);
						ptr_lv.setVisibility(View.VISIBLE);
						mAdapter.setItems(mDataList);
						mAdapter.notifyDataSetChanged();
					}

					if (mDataList == null || mDataList.size() == 0) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					break;
				case IMWorkHandler.HANDLER_REFRESH :
					List<IMWorkInfo> dataListNew = (List<IMWorkInfo>) msg.obj;
					// arg1 == 1 makes the result replace the whole list instead of merging.
					int delete = msg.arg1;
					if (delete == 1) {
						mDataList.clear();
					}
					// Merges new rows by id. temp maps each old id to its old index; off counts
					// rows already inserted, because each insert shifts old rows down one. For
					// example, old [A, B] and new [C, A'] give temp {A:0, B:1}; C is new and goes
					// in at 0, giving [C, A, B] with off = 1; A' matches 0 and replaces index 0 +
					// 1, giving [C, A', B].
					HashMap<String, Integer> temp = new HashMap<String, Integer>();

					for (int i = 0; mDataList != null && i < mDataList.size(); i++) {
						temp.put(mDataList.get(i).getId(), i);
					}
					int off = 0;
					for (int i = 0; dataListNew != null && i < dataListNew.size(); i++) {
						IMWorkInfo info = dataListNew.get(i);
						if (temp.containsKey(info.getId())) {
							mDataList.set(temp.get(info.getId()) + off, info);
						} else {
							mDataList.add(i, info);
							off++;
						}
						info.analyticalCardView();
					}
					mAdapter.setItems(mDataList);
					mAdapter.notifyDataSetChanged();

					// Ends the pull indicator and swaps the loading view for the list, whether or
					// not anything changed.
					ptr_lv.stopRefresh();
					mLlLoading.setVisibility(View.GONE);
					ptr_lv.setVisibility(View.VISIBLE);
					if (mDataList == null || mDataList.size() == 0) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					break;
				case IMWorkHandler.HANDLER_LOAD_MORE :
					// Older pages are appended at the end, after the current last item.
					List<IMWorkInfo> dataListMore = (List<IMWorkInfo>) msg.obj;
					for (int i = 0; dataListMore != null
							&& i < dataListMore.size(); i++) {
						IMWorkInfo info = dataListMore.get(i);
						info.analyticalCardView();
						mDataList.add(info);
					}

					mListView.stopLoadMore();
					mAdapter.setItems(mDataList);
					mAdapter.notifyDataSetChanged();
					if (mDataList == null || mDataList.size() == 0) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					break;
				// On failure both indicators stop, the current list stays as it is, and a network
				// error toast is shown.
				case IMWorkHandler.HANDLER_FIAL :
					mLlLoading.setVisibility(View.GONE);
					ptr_lv.setVisibility(View.VISIBLE);
					ptr_lv.stopRefresh();
					mListView.stopLoadMore();
					if (mDataList == null || mDataList.size() == 0) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					Toast.makeText(IMWorkActivity.this,
							getString(R.string.log_in_net_error),
							Toast.LENGTH_SHORT).show();
					break;
				// Same as failure, but with a toast saying there is nothing new.
				case IMWorkHandler.HANDLER_NO_NEW :
					mLlLoading.setVisibility(View.GONE);
					ptr_lv.setVisibility(View.VISIBLE);
					ptr_lv.stopRefresh();
					mListView.stopLoadMore();
					if (mDataList == null || mDataList.size() == 0) {
						mListView.setPullLoadEnable(false);
					} else {
						mListView.setPullLoadEnable(true);
					}
					Toast.makeText(IMWorkActivity.this,
							getString(R.string.net_error_no_new),
							Toast.LENGTH_SHORT).show();
					break;
				case IMWorkHandler.HANDLER_LOAD_COMMENT :
					// For each returned post, every item in mDataList with the same id gets its
					// comment and like lists replaced by the returned ones.
					List<IMWorkInfo> dataListComment = (List<IMWorkInfo>) msg.obj;
					for (int i = 0; i < dataListComment.size(); i++) {
						for (int j = mDataList.size() - 1; j >= 0; j--) {
							if (mDataList.get(j).getId()
									.equals(dataListComment.get(i).getId())) {
								mDataList.get(j).setComment(
										dataListComment.get(i).getComment());
								mDataList
										.get(j)
										.setFabulous(
												dataListComment.get(i)
														.getFabulous());
							}
						}
					}
					mAdapter.setItems(mDataList);
					mAdapter.notifyDataSetChanged();
					break;
				default :
					break;
			}
		}
	};

	/**
	 * Hides the keyboard and the comment bar. It returns early when no view has focus, and prints
	 * any exception instead of throwing.
	 */
	private void hideSoftInput() {
		try {
			if (imManager.isActive()) {
				View view = getCurrentFocus(); // 得到焦点
				if (view == null)
					return;
				imManager.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				mLlComment.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Asks for posts newer than the first item's createon, or from 0 when the list is empty,
		// and also requests fresh comments for the items already shown.
		mIMWorkHandler.getMessageInfoRefresh(mDataList != null
				&& mDataList.size() != 0 ? mDataList.get(0).getCreateon() : 0,
				null);
		mIMWorkHandler.getComment(mDataList);

	}

	@Override
	public void onMoreRefresh() {
		// Asks for posts older than the last item's createon, or from 0 when the list is empty.
		mIMWorkHandler.getMessageInfoMore(mDataList != null
				&& mDataList.size() != 0
				? mDataList.get(mDataList.size() - 1).getCreateon()
				: 0, null);
	}

	@Override
	public void onListViewScrolled() {
		// Scrolling the list closes the keyboard and any open comment bar.
		hideSoftInput();
	}

}
