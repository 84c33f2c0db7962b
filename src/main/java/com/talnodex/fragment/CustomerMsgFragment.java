/*
 * Shows a customer's activity feed in a pull-to-refresh list that can also load older pages. The
 * feed is filtered by a type picked from a single-choice dialog, and the user can like entries or
 * comment on them. Loading goes through the CustomerHandler, whose results arrive via onResult2
 * and are applied by messageHandler. Likes and comments go through the IMWorkHandler.
 * selectedPosition, selectedCommentPosition and commentType are set when a row's button or comment
 * is tapped, and sendComment and toggleLike read them afterwards.
 */
package com.talnodex.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.IMWorkPersonalActivity;
import com.talnodex.adapter.IMWorkAdapter;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerHandler;
import com.talnodex.handler.IMWorkHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ActionPopupWindow;
import com.talnodex.widget.SolidColorDrawable;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

@NickName("gzdt")
public class CustomerMsgFragment extends BaseFragment implements View.OnClickListener,
		IMWorkAdapter.OnWorkItemClickListener, DialogHelper.OnItemSelectListener,
		BaseHandler.HandlerListener,ActionPopupWindow.OnPopClickListener, LoadMoreListView.OnLoadMoreListener,
		PtrFrameLayout.OnRefreshListener{

	private Context context;
	private InputMethodManager inputMethodManager;
	private LinearLayout selectionLayout;
	private TextView selectionText;
	private PtrClassicDefaultFrameLayout refreshLayout;
	private ClassicLoadMoreListView commentListView;
	private RelativeLayout commentInputLayout;
	private EditText commentInput;
	private TextView sendButton;
	private ActionPopupWindow actionPopup;
	private ImageView loadingView;
	/**
	 * Loads feed pages for the customer code set in initData and reports each result back through
	 * onResult2.
	 */
	private CustomerHandler visitPresenter;
	/**
	 * Sends likes, unlikes, comments and replies for a single feed entry.
	 */
	private IMWorkHandler workPresenter;
	private CustomerModle customer;
	private IMWorkAdapter adapter;
	/**
	 * Rows handed to the adapter. A fresh load replaces this list, each older page extends it, and
	 * selectedPosition indexes into it.
	 */
	private List<IMWorkInfo> workInfos = new ArrayList<IMWorkInfo>();
	private UserInfo currentUser;
	/**
	 * Index into workInfos of the row whose action button or comment was last tapped; sendComment
	 * and toggleLike read it later.
	 */
	private int selectedPosition;
	/**
	 * Index, within the selected row's comment list, of the comment being replied to; only used
	 * when commentType is 3.
	 */
	private int selectedCommentPosition;
	/**
	 * Set to 3 when replying to a comment and to 2 when commenting on the entry; sendComment
	 * treats every value other than 3 as a plain comment.
	 */
	private int commentType = 0;
	/**
	 * Index into visitTypes and typeNames of the active filter; it starts at the first type, which
	 * the dialog then shows as checked.
	 */
	private int selectedTypeIndex = 0;
	private List<String> typeNames = new ArrayList<String>();
	/**
	 * Filter types from the CustomerHandler; typeNames holds their texts in the same order, so a
	 * dialog index maps straight to a type.
	 */
	private List<CustomerHandler.FilterItem> visitTypes = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle c) {
		View v = inflater.inflate(R.layout.customer_detail_visits, null);
		initViews(v);
		v.setBackgroundDrawable(new SolidColorDrawable());
		return v;
	}

	private void initViews(View v) {
		selectionLayout = (LinearLayout) v.findViewById(R.id.ll_selection);
		selectionText = (TextView) v.findViewById(R.id.tv_selection);
		refreshLayout = (PtrClassicDefaultFrameLayout) v.findViewById(R.id.visits_ptr);
		commentListView = (ClassicLoadMoreListView) v.findViewById(R.id.visits_listview);
		commentInputLayout = (RelativeLayout) v.findViewById(R.id.ll_im_work_comment);
		commentInput = (EditText) v.findViewById(R.id.et_im_work_comment);
		sendButton = (TextView) v.findViewById(R.id.btn_im_work_send);
		loadingView = (ImageView) v.findViewById(R.id.iv_loading);
		sendButton.setOnClickListener(this);
		// Starts unclickable because the input is empty; the TextWatcher below enables it once
		// non-blank text is typed.
		sendButton.setClickable(false);
		selectionLayout.setOnClickListener(this);
		refreshLayout.setPullRefreshEnable(true);
		refreshLayout.setOnRefreshListener(this);
		commentListView.setOnMoreRefreshListener(this);
		actionPopup = new ActionPopupWindow(activity, this);
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Whitespace-only text counts as empty, so typing only spaces keeps the button
				// gray and unclickable.
				if (s.toString().trim().length() == 0) {
					sendButton.setClickable(false);
					sendButton.setTextColor(getResources().getColor(R.color.work_send_gray));
				} else {
					sendButton.setClickable(true);
					sendButton.setTextAppearance(activity, R.style.im_work_send_comment);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in initViews because it needs the fragment's arguments and
		// activity; the list views it fills already exist from onCreateView.
		initData();
		// Dismissing the action popup clears the row highlight that onCommentButtonClick set.
		actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				refreshItem(-1);
			}
		});
	}

	/**
	 * Marks the row at pos as selected in the adapter and redraws; the dismiss listener passes -1
	 * to drop the mark.
	 */
	private void refreshItem(int pos) {
		adapter.setSelectedPosition(pos);
		adapter.notifyDataSetChanged();
	}

	private void initData() {
		// Every load uses this customer's code, so a fragment created without a "customer"
		// parcelable fails here.
		customer = getArguments().getParcelable("customer");
		context = activity.getApplicationContext();
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		visitPresenter = new CustomerHandler(context, activity);
		visitPresenter.setCustomerCode(customer.getCode());
		visitPresenter.setHandlerListener(this);
		workPresenter = new IMWorkHandler(activity);
		adapter = new IMWorkAdapter(activity, workInfos);
		commentListView.setAdapter(adapter);
		adapter.setOnItemActionListener(this);
		String userCode = UserSession.getUserCode(activity);
		currentUser = new UserInfo.UserInfoBuilder(activity).build(userCode);
		// typeNames is built once from the same list, so its order matches visitTypes index for
		// index.
		visitTypes = visitPresenter.getFilterItems();
		for (CustomerHandler.FilterItem item : visitTypes) {
			typeNames.add(item.getText());
		}
		// The first load passes a null type id, while refresh, load-more and filter changes pass
		// the selected type's id.
		visitPresenter.loadNewerMessages(0, null);
	}

	/* (non-Javadoc)
	 * @see com.talnodex.widget.ptrListview.PtrFrameLayout.OnRefreshListener#onRefresh(com.talnodex.widget.ptrListview.PtrFrameLayout)
	 */
	@Override
	public void onRefresh(PtrFrameLayout p) {
		UserTrackLogger.recordShare("客户动态列表");
		// Stamps the refresh header with the current time, then asks for the newest page of the
		// selected type from offset 0.
		refreshLayout.setRefreshTime(NetworkUtil2.formatTime(String.valueOf(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
		visitPresenter.loadNewerMessages(0, visitTypes.get(selectedTypeIndex).getId());
	}

	/* (non-Javadoc)
	 * @see com.talnodex.widget.ptrListview.LoadMoreListView.OnLoadMoreListener#onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		UserTrackLogger.recordPush("客户动态列表");
		// Uses the createon value of the last row as the paging cursor, or 0 when the list is
		// empty; for example, a last row with createon 1700 passes 1700.
		visitPresenter.loadOlderMessages(
				workInfos == null || workInfos.size() == 0 ? 0 : workInfos.get(workInfos.size() - 1).getCreateon(),
				visitTypes.get(selectedTypeIndex).getId());
	}

	@Override
	public void onListIdle() {

	}

	@Override
	public void onListTouch() {
		// Touching the list closes the keyboard and the comment input.
		hideInputPanel();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void onResult2(T message) {
		// Forwards the handler's Message to messageHandler so that views are changed on the thread
		// that owns that Handler.
		messageHandler.sendMessage((Message) message);
	}

	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			//hide ptr
			refreshLayout.refreshComplete();
			loadingView.setVisibility(View.GONE);
			switch (msg.what) {
				// Ends the load-more footer without touching the rows.
				case 6291472:
					commentListView.stopLoadMore();
					break;
				// Shows loadingView only when the list has no rows, so an existing feed stays
				// visible.
				case 6291474:
					if (adapter.getCount() == 0) {
						loadingView.setVisibility(View.VISIBLE);
					}
					break;
				// A fresh page replaces workInfos with the result, so later appends and the
				// selection indexes refer to this new list.
				case 6291473:
					workInfos = (List<IMWorkInfo>) msg.obj;
					// A page of 10 or more rows allows another load-more: 10 rows enable it, while
					// 7 rows disable it.
					commentListView.setHasMore(workInfos.size() >= 10);
					adapter.setItems(workInfos);
					adapter.notifyDataSetChanged();
					break;
				// An older page appends each entry to workInfos; a null page adds nothing and
				// leaves the has-more flag as it was.
				case 6291477:
					List<IMWorkInfo> adv = (List<IMWorkInfo>) msg.obj;
					for (int i = 0; adv != null && i < adv.size(); i++) {
						IMWorkInfo info = adv.get(i);
						workInfos.add(info);
					}
					if (adv != null) {
						commentListView.setHasMore(adv.size() >= 10);
					}
					adapter.setItems(workInfos);
					adapter.notifyDataSetChanged();
					break;

			}
		}
	};

	@Override
	public void onSelect(int position) {
		// Ignores a tap on the type that is already chosen and any index past the end of
		// visitTypes.
		if (position != selectedTypeIndex && visitTypes.size() > position){
			selectedTypeIndex = position;
			selectionText.setText(visitTypes.get(position).getText());
			// Changing the filter restarts paging from offset 0 with the new type's id.
			visitPresenter.loadNewerMessages(0, visitTypes.get(position).getId());
			ToastUtil.show(context, "");
			UserTrackLogger.recordTitleClick("" + visitTypes.get(position).getText());
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case R.id.ll_selection:
				UserTrackLogger.recordTitleClick("");
				DialogHelper.getInstance(activity).showSingleChoice("", selectedTypeIndex, typeNames, this);
				break;
			case R.id.btn_im_work_send:
				UserTrackLogger.recordTitleClick("");
				hideInputPanel();
				commentInputLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_out));
				commentInputLayout.setVisibility(View.GONE);
				sendComment();
				break;
		}
	}

	private void hideInputPanel() {
		try {
			// Hides the keyboard only when the input method is active and some view has focus;
			// otherwise the comment input stays as it is.
			if (inputMethodManager.isActive()) {
				View focusedView = activity.getCurrentFocus();
				if (focusedView != null) {
					inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					commentInputLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendComment() {
		// Relies on selectedPosition having been set by onCommentButtonClick or onCommentClick
		// before the input was shown; an index past the end of the list throws.
		IMWorkInfo info = workInfos.get(selectedPosition);
		List<IMWorkComment> commentList = info.getComment();
		// A null comment list becomes an empty local one, so a reply then finds no comment and
		// nothing is sent.
		if (commentList == null) {
			commentList = new ArrayList<IMWorkComment>();
		}
		String commentText = commentInput.getText().toString();
		// 3: reply to an existing comment
		if (commentType == 3) {
			// Sends the reply only if the chosen comment index is still inside the list; otherwise
			// the text is dropped, but the input below is still cleared.
			if (commentList.size() > selectedCommentPosition) {
				String commentID = commentList.get(selectedCommentPosition).getId();
				workPresenter.addReplyComment(info, commentText, commentID);
			}
		} else {
			workPresenter.addComment(info, commentText);
		}
		// Redraws right away and clears the input whether or not anything was sent.
		adapter.notifyDataSetChanged();
		commentInput.setText("");
	}

	@Override
	public void onPicItemClick(int position, AdapterView<?> parent, View view, int location, long id) {
	}

	@Override
	public void onCommentButtonClick(int position, View anchor) {
		// Remembers the row so that toggleLike and sendComment act on it after the popup closes.
		selectedPosition = position;
		UserTrackLogger.recordTitleClick("");
		List<IMWorkComment> likeList = workInfos.get(selectedPosition).getFabulous();
		boolean selfLike = false;
		String userID = UserSession.getUserId();
		// Looks for the current user's id among the entry's likers; a null like list counts as not
		// liked.
		for (int i = 0; likeList != null && i < likeList.size(); i++) {
			if (userID.equals(likeList.get(i).getUserId())) {
				selfLike = true;
				break;
			}
		}
		if (selfLike) {
			actionPopup.setLikeText("");
		} else {
			actionPopup.setLikeText("");
		}
		actionPopup.show(anchor);
		// Highlights the row while the popup is open; the dismiss listener set in
		// onActivityCreated clears the highlight.
		refreshItem(position);
	}

	@Override
	public void onAvatarClick(int position, View anchor) {
		UserTrackLogger.recordTitleClick("");
		openUserPage(workInfos.get(position).getUserId());
	}

	private void openUserPage(String userId) {
		Intent intent = new Intent(activity, IMWorkPersonalActivity.class);
		intent.putExtra("intent_user_id", userId);
		startActivity(intent);
	}

	@Override
	public void onCommentClick(int position, int commentId, View anchor) {
		UserTrackLogger.recordTitleClick("");
		selectedPosition = position;
		selectedCommentPosition = commentId;
		// The tapped comment's author decides the action: tapping a comment by the current user
		// opens nothing.
		String empty = workInfos.get(position).getComment().get(commentId).getUserId();
		if (!empty.equals(UserSession.getUserId())) {
			InputMethodManager inputManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			commentInputLayout.setVisibility(View.VISIBLE);
			commentInput.setHint("" + workInfos.get(position).getComment().get(commentId).getNickname());
			commentInput.requestFocus();
			commentInputLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));
			actionPopup.hide();
			// Marks the next send as a reply to comment selectedCommentPosition of row
			// selectedPosition.
			commentType = 3;
		}
	}

	@Override
	public void onClickPopListener(View v) {
		switch (v.getId()) {
			case R.id.btn_pop_comment_fabulous:
				UserTrackLogger.recordTitleClick("");
				actionPopup.hide();
				toggleLike();
				break;
			case R.id.btn_pop_comment_comment:
				UserTrackLogger.recordTitleClick("");
				InputMethodManager inputManager = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				commentInputLayout.setVisibility(View.VISIBLE);
				commentInput.setHint("");
				commentInput.requestFocus();
				commentInputLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_in));
				// Because this value is not 3, sendComment will post a plain comment on the entry.
				commentType = 2;
				actionPopup.hide();
				break;
		}
		// Runs after any popup button, including the like button. If the chosen row sits just
		// above the last visible position, it places item selectedPosition + 2 at an offset equal
		// to the list height; for example, row 4 with last visible 5 moves item 6 to the bottom
		// edge, which scrolls row 4 up.
		if (selectedPosition + 1 == commentListView.getLastVisiblePosition()) {
			commentListView.setSelectionFromTop(selectedPosition + 2, commentListView.getHeight());
		}
	}

	private void toggleLike() {
		IMWorkInfo info = workInfos.get(selectedPosition);
		List<IMWorkComment> likeList = info.getFabulous();
		boolean selfLike = false;
		String userID = UserSession.getUserId();
		// Uses the same liker check as onCommentButtonClick, so the action matches the state the
		// popup reflected.
		for (int i = 0; likeList != null && i < likeList.size(); i++) {
			if (userID.equals(likeList.get(i).getUserId())) {
				selfLike = true;
				break;
			}
		}
		// Removes the like if the current user has already liked the entry, otherwise adds one;
		// then redraws.
		if (selfLike) {
			workPresenter.removeFabulous(info);
		} else {
			workPresenter.addFabulous(info);
		}
		adapter.notifyDataSetChanged();
	}

}
