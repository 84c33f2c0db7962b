/*
 * Runs a search screen over chat contacts, groups and customer conversations, or over contacts
 * alone when the intent extra search_what equals search_work. Every text change starts a new
 * SearchTask that scans the application's in-memory maps in the background and hands a map of
 * labelled result lists to a ContactSearchAdapter shown in a SearchListFragment. A SearchHandler
 * on the main thread owns the history list and runs the delayed UI steps by message number.
 * Tapping a result saves its name to history and opens a page chosen by the mode and the result's
 * data type.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.video.util.AsyncTask;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ContactSearchAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.SearchResult2;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ImRefresh;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.PinyinHelper;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.MultipleTextView;
import com.talnodex.widget.SearchListFragment;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own text field, its buttons, the history chips and the result fragment, so all
 * user input arrives in this one class.
 */
public class IMSearchActivity extends UserTrackActivity implements TextWatcher,
		View.OnClickListener, MultipleTextView.OnMultipleTVItemClickListener,
		SearchListFragment.ItemClickListener {

	public InputMethodManager inputMethodManager;
	private EditText keywordEditText;
	private Button advancedSearchButton, cancelButton;
	private LinearLayout defaultLayout, historyLayout;
	private ImageView defaultChatImage, defaultWorkImage, deleteImage;
	private FrameLayout contentFrame;
	private MultipleTextView historyView;
	private TextView clearHistoryView;
	/**
	 * Stays null until the first SearchTask finishes, then is reused; later searches only swap its
	 * groups.
	 */
	private ContactSearchAdapter resultAdapter;
	/**
	 * Holds only the latest task, so search() can cancel the one still running before starting
	 * another.
	 */
	private SearchTask searchTask;
	private SearchHandler searchHandler;
	private SearchListFragment searchListFragment;
	private IMWorkFragment workFragment;
	/**
	 * Holds the search_what extra, which chooses work or chat behaviour throughout: history store,
	 * hint, which categories are searched and what a tap opens.
	 */
	private String searchWhat;

	/**
	 * Static with a weak reference so pending delayed messages, such as the 500 ms message 1 or
	 * the 2 s message 6, don't keep a finished activity alive.
	 */
	static class SearchHandler extends Handler {

		private WeakReference<IMSearchActivity> activityRef;
		/**
		 * Holds the same search_what value as the activity, not the typed text; it picks the work
		 * or chat history store.
		 */
		private String keyword;
		/**
		 * Replaced with a fresh list from UserSession each time message 1 is handled; the tap
		 * handlers pass it to UserSession when saving a result name, and history chip positions
		 * index into it.
		 */
		private List<String> historyList;

		private SearchHandler(IMSearchActivity activity) {
			activityRef = new WeakReference<IMSearchActivity>(activity);
		}

		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}

		public List<String> getHistoryList() {
			return historyList;
		}

		/**
		 * Empties the cached list, passes it to the UserSession clear method for the current mode,
		 * then posts message 1 so the history is re-read and the view falls back to the default
		 * image if it is now empty.
		 */
		public void reloadHistory() {
			if (historyList == null) {
				historyList = new ArrayList<String>();
			}
			historyList.clear();
			// 清空搜索历史
			if (!keyword.equals("search_work")) {
				UserSession.clearImSearchHistory(historyList);
			} else {
				UserSession.clearWorkSearchHistory(historyList);
			}
			sendEmptyMessage(1);
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns null once the activity has been collected, in which case the message is
			// dropped.
			final IMSearchActivity activity = activityRef.get();
			if (activity != null) {
				// Message 1 shows the keyboard and history, 2 hides the keyboard, and 5 shows the
				// result list's scroll bar and posts 6 (which lets it fade) two seconds later.
				switch (msg.what) {
				case 1:
					// 显示键盘
					activity.showKeyboard();
					// 显示历史记录
					if (!keyword.equals("search_work")) {
						historyList = UserSession.getImSearchHistory();
					} else {
						historyList = UserSession.getWorkSearchHistory();
					}
					// An empty history hides the chip area and shows the mode's default image
					// instead.
					if (historyList.size() == 0) {
						activity.historyLayout.setVisibility(View.GONE);
						activity.defaultLayout.setVisibility(View.VISIBLE);
						if (!keyword.equals("search_work")) {
							activity.defaultChatImage.setVisibility(View.VISIBLE);
							activity.defaultWorkImage.setVisibility(View.GONE);
						} else {
							activity.defaultChatImage.setVisibility(View.GONE);
							activity.defaultWorkImage.setVisibility(View.VISIBLE);
						}
					} else {
						activity.defaultLayout.setVisibility(View.GONE);
						activity.historyView.setItems(historyList, true);
						activity.historyLayout.setVisibility(View.VISIBLE);
					}
					break;

				case 2:
					// 隐藏键盘
					activity.hideKeyboard();
					break;
				case 5:
					activity.showSearchList();
					sendEmptyMessageDelayed(6, 2000);
					break;
				case 6:
					activity.hideSearchList();
					break;
				default:
					break;
				}
			}
		}
	}

	private void showSearchList() {
		searchListFragment.setListVisible(true, true);
	}

	private void hideSearchList() {
		searchListFragment.setListVisible(false, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_im);
		searchWhat = getIntent().getStringExtra("search_what");
		searchHandler = new SearchHandler(this);
		searchHandler.setKeyword(searchWhat);
		initViews();
		setListeners();
		initSearchFragment();
		initWorkFragment();
	}

	@Override
	public String getUserTrackPageName() {
		// Returns the tracking page name for the current mode.
		return searchWhat.equals("search_work") ? "gzqss" : "gtss";
	}

	private void initViews() {
		advancedSearchButton = (Button) findViewById(R.id.btn_advanced_search);
		keywordEditText = (EditText) findViewById(R.id.et_keyword);
		deleteImage = (ImageView) findViewById(R.id.iv_delete);
		cancelButton = (Button) findViewById(R.id.btn_cancel_search);
		// Only work mode shows the advanced search button and the work hint.
		if (searchWhat.equals("search_work")) {
			advancedSearchButton.setVisibility(View.VISIBLE);
			advancedSearchButton.setOnClickListener(this);
			keywordEditText.setHint(R.string.im_work_search_hint);
		} else {
			advancedSearchButton.setVisibility(View.GONE);
		}

		defaultLayout = (LinearLayout) findViewById(R.id.ll_default);
		defaultChatImage = (ImageView) findViewById(R.id.iv_default_chat);
		defaultWorkImage = (ImageView) findViewById(R.id.iv_default_work);
		contentFrame = (FrameLayout) findViewById(R.id.fl_search_content);

		historyLayout = (LinearLayout) findViewById(R.id.ll_search_history);
		historyView = (MultipleTextView) findViewById(R.id.mtv_rs);
		historyView.setTextBackground(R.drawable.card_view_arpprove_refuse_btn);
		historyView.setTextHeight(21);
		historyView.setTextLeftRightPadding(DensityUtil.dp2px(this, 6.0F));
		clearHistoryView = (TextView) findViewById(R.id.tv_clear_history);

		// 输入法管理
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 显示历史记录
		List<String> historyList = null;
		// Repeats the history display that message 1 performs, so the right layout shows before
		// the delayed message arrives.
		if (!searchWhat.equals("search_work")) {
			historyList = UserSession.getImSearchHistory();
		} else {
			historyList = UserSession.getWorkSearchHistory();
		}
		if (historyList.size() == 0) {
			historyLayout.setVisibility(View.GONE);
			defaultLayout.setVisibility(View.VISIBLE);
			if (!searchWhat.equals("search_work")) {
				defaultChatImage.setVisibility(View.VISIBLE);
				defaultWorkImage.setVisibility(View.GONE);
			} else {
				defaultChatImage.setVisibility(View.GONE);
				defaultWorkImage.setVisibility(View.VISIBLE);
			}
		} else {
			defaultLayout.setVisibility(View.GONE);
			historyView.setItems(historyList, true);
			historyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses a fragment found by tag, as after recreation, instead of adding a second one; either
	 * way it starts hidden until a search shows it.
	 */
	private void initSearchFragment() {
		FragmentManager manager = getSupportFragmentManager();
		searchListFragment = (SearchListFragment) manager
				.findFragmentByTag("searchListFragment");
		FragmentTransaction transaction = manager.beginTransaction();
		if (searchListFragment == null) {
			searchListFragment = new SearchListFragment();
			transaction
					.add(R.id.fl_search_content, searchListFragment,
							"searchListFragment").hide(searchListFragment)
					.commitAllowingStateLoss();
		} else if (!searchListFragment.isHidden()) {
			transaction.hide(searchListFragment).commitAllowingStateLoss();
		}
		searchListFragment.setItemClickListener(this);

		// Chat mode routes a tapped result by its data type, while work mode only accepts
		// contacts.
		if (!searchWhat.equals("search_work")) {
			searchListFragment
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						@Instrumented
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							VdsAgent.onItemClick(this, parent, view, position, id);
							//隐藏键盘
							hideKeyboard();
							
							// The position indexes the adapter that showResults built, so a tap is
							// only meaningful after a search has finished.
							SearchResult2 searchResult = (SearchResult2) resultAdapter.getItem(position);
							// 存入历史记录
							UserSession.saveSearchHistory(searchHandler
									.getHistoryList(), searchResult.getName());
							UserTrackLogger.recordListItemClick("sslb", position);
							Object searchData = searchResult.getData();
							if (searchData instanceof IMFriend) {
								IMFriend chat = (IMFriend) searchData;

								// If the contact is no longer in the application's friend map, the
								// search is re-run on the current text to refresh the list instead
								// of opening a stale entry.
								if (!SOSApplication.getInstance()
										.getAllFriends()
										.containsKey(chat.getLoginId())) {
									search(keywordEditText.getText().toString());
								} else {
									// A search_chat caller gets a one-to-one chat and
									// search_contact gets the contact page; any other search_what
									// value opens nothing.
									if (searchWhat
											.equals("search_chat")) {
										Intent intent = new Intent(
												IMSearchActivity.this,
												ChatActivity.class);
										intent.putExtra("chatType",
												ChatActivity.CHATTYPE_SINGLE);
										intent.putExtra("userId",
												chat.getLoginId());
										intent.putExtra("nick", chat.getName());
										startActivity(intent);
									} else if (searchWhat
											.equals("search_contact")) {
										Intent intent = new Intent(
												IMSearchActivity.this,
												ContactInfoActivity.class);
										intent.putExtra("im_contact_id",
												chat.getLoginId());
										startActivity(intent);
									}
								}

							} else if (searchData instanceof IMGroup) {
								IMGroup group = (IMGroup) searchData;

								// A group missing from the application's group map also triggers a
								// re-run of the search.
								if (!SOSApplication.getInstance().getGroups()
										.containsKey(group.getImGroupId())) {
									search(keywordEditText.getText().toString());
								} else {
									Intent intent = new Intent(
											IMSearchActivity.this,
											ChatActivity.class);
									intent.putExtra("chatType",
											ChatActivity.CHATTYPE_GROUP);
									intent.putExtra("groupId",
											group.getImGroupId());
									startActivity(intent);
								}
							} else if (searchData instanceof CustomerConversation) {
								CustomerConversation mCustomerInfo = (CustomerConversation) searchData;
								Intent intent = new Intent(IMSearchActivity.this, IMCustomerConversationActivity.class);
								intent.putExtra("customerCode", mCustomerInfo.getCustomerCode());
								intent.putExtra("customerName", mCustomerInfo.getCustomerName());
								startActivity(intent);
							}
						}
					});
		} else {
			// 搜索工作圈时，点击结果进入 IMWorkPersonalActivity
			searchListFragment
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						@Instrumented
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							VdsAgent.onItemClick(this, parent, view, position, id);
							//隐藏键盘
							hideKeyboard();
							SearchResult2 searchResult = (SearchResult2) resultAdapter.getItem(position);
							// 存入历史记录
							UserSession.saveWorkSearchHistory(
									searchHandler.getHistoryList(),
									searchResult.getName());

							Object searchData = searchResult.getData();
							// In work mode runSearch only fills the contacts category, so a
							// non-contact here shows a toast instead of opening a page.
							if (searchData instanceof IMFriend) {
								IMFriend staff = (IMFriend) searchData;
								Intent intent = new Intent(
										IMSearchActivity.this,
										IMWorkPersonalActivity.class);
								intent.putExtra("intent_user_id",
										staff.getLoginId());
								startActivity(intent);
							} else {
								ToastUtil.showToast(IMSearchActivity.this,
										"工作圈搜索结果中应该只包含员工");
							}
						}
					});
		}

	}

	/**
	 * Adds the work fragment hidden to the same container as the result list, reusing a tagged
	 * instance if one exists, and sets its mode to 2.
	 */
	private void initWorkFragment() {
		FragmentManager manager = getSupportFragmentManager();
		workFragment = (IMWorkFragment) manager.findFragmentByTag("workFragment");
		FragmentTransaction transaction = manager.beginTransaction();
		if (workFragment == null) {
			workFragment = new IMWorkFragment();
			transaction
					.add(R.id.fl_search_content, workFragment, "workFragment")
					.hide(workFragment).commitAllowingStateLoss();
		} else if (workFragment.isHidden()) {
			transaction.hide(workFragment).commitAllowingStateLoss();
		}
		workFragment.setMode(2);
	}

	/**
	 * Called by every search so the result list is not covered by the work fragment.
	 */
	public void hideWorkFragment() {
		if (workFragment != null && workFragment.isVisible()) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.hide(workFragment).commitAllowingStateLoss();
		}
	}

	private void setListeners() {
		keywordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// True when the field already holds text: the button then reads 搜索 and the
					// delete icon shows; an empty field gets 取消.
					boolean isTextEmpty = keywordEditText.getText().toString().length() > 0;
					if (isTextEmpty) {
						cancelButton.setText("搜索");
						deleteImage.setVisibility(View.VISIBLE);
					} else {
						cancelButton.setText("取消");
					}

					cancelButton.setVisibility(View.VISIBLE);
				} else {
					deleteImage.setVisibility(View.INVISIBLE);
					cancelButton.setVisibility(View.GONE);
				}
			}
		});

		advancedSearchButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		clearHistoryView.setOnClickListener(this);
		historyView.setOnMultipleTVItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		searchHandler.sendEmptyMessageDelayed(1, 500);
		// The text watcher and the EventBus subscription exist only between onResume and onPause,
		// so typing and ImRefresh events start searches only while the screen is in front.
		keywordEditText.addTextChangedListener(this);

		EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		keywordEditText.removeTextChangedListener(this);

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests cancellation of a search still running when the screen is destroyed.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
	}

	public void showKeyboard() {
		keywordEditText.requestFocus();
		inputMethodManager.showSoftInput(keywordEditText,
				InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideKeyboard() {
		// Any exception from hiding the keyboard is printed and ignored so a tap handler is not
		// interrupted.
		try {
			inputMethodManager.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.btn_advanced_search:
			startActivity(new Intent(this, IMWorkSearchActivity.class));
			UserTrackLogger.recordTitleClick("gj");
			break;
		case R.id.btn_cancel_search:
			finish();
			UserTrackLogger.recordTitleClick("qx");
			break;

		case R.id.iv_delete:
			keywordEditText.setText("");
			deleteImage.setVisibility(View.GONE);
			UserTrackLogger.recordTitleClick("qc");
			break;
		case R.id.tv_clear_history:
			clearHistory();
			UserTrackLogger.recordTitleClick("qcls");
			break;
		default:
			break;
		}
	}

	private void clearHistory() {
		searchHandler.reloadHistory();
	}

	@Override
	public void onItemClick(View view, int position) {
		keywordEditText.setText(searchHandler.getHistoryList().get(position));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Non-empty text shows the delete icon and searches; clearing the field hides the icon and
		// the result area.
		if (!TextUtils.isEmpty(s.toString())) {
			if (deleteImage.getVisibility() != View.VISIBLE) {
				deleteImage.setVisibility(View.VISIBLE);
			}
			search(s.toString());
		} else {
			deleteImage.setVisibility(View.INVISIBLE);
			hideSearchResult();
		}
	}

	/**
	 * Runs on the main thread for each ImRefresh event and repeats the current search so results
	 * reflect refreshed data; an empty field is left alone.
	 */
	public void onEventMainThread(ImRefresh event) {
		try {
			if (!TextUtils.isEmpty(keywordEditText.getText().toString())) {
				search(keywordEditText.getText().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void search(String searchStr) {
		// A previous task that is not yet cancelled gets cancel(true) before a new task takes its
		// place, so only the latest text's task is kept.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
		searchTask = new SearchTask();
		searchTask.execute(new String[] { searchStr });
		hideWorkFragment();
		// Shows the result area at once, before the background task returns; showResults calls
		// this again once the adapter holds results.
		showSearchResult();
	}

	public void showSearchResult() {
		contentFrame.setVisibility(View.VISIBLE);
		// The adapter is attached once and afterwards updated in place through setGroups.
		if (searchListFragment.getAdapter() == null) {
			searchListFragment.setAdapter(resultAdapter);
		}

		if (searchListFragment.isHidden()) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.show(searchListFragment).commitAllowingStateLoss();
		}
	}

	public void hideSearchResult() {
		contentFrame.setVisibility(View.GONE);

		// The null check matters because this can run from afterTextChanged, and the fragment
		// visibility check avoids an empty transaction.
		if (searchListFragment != null && searchListFragment.isVisible()) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.hide(searchListFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Each search gets its own task, so resultMap starts empty every time and never mixes results
	 * from two keywords.
	 */
	private class SearchTask extends AsyncTask<String, Object, Object> {

		private PinyinHelper pinyinUtil = PinyinHelper.getInstance();
		// 存储搜索结果
		HashMap<String, ArrayList<SearchResult2>> resultMap = new HashMap<String, ArrayList<SearchResult2>>();

		@Override
		protected HashMap<String, ArrayList<SearchResult2>> doInBackground(
				String... params) {
			// 执行搜索
			return runSearch(params);
		}

		// 是否存在文字匹配
		private boolean matchesText(String fullStr, String keyword) {
			boolean matched = false;
			if (!TextUtils.isEmpty(fullStr)) {
				String spell = pinyinUtil.toPinyin(fullStr);
				if (fullStr.contains(keyword) || spell.contains(keyword)) {
					matched = true;
				}
			}
			return matched;
		}

		// 是否包含文字
		private boolean containsText(String str, String keyword) {
			// Plain substring test with no spelling conversion, used for department and telephone.
			return !TextUtils.isEmpty(str) && str.contains(keyword);
		}

		// 搜索通讯录
		private void searchContacts(String keyword) {

			ArrayList<SearchResult2> chatList = new ArrayList<SearchResult2>();
			for (IMFriend friend : SOSApplication.getInstance().getAllFriends().values()) {
				String name = friend.getName();
				String department = friend.getDepartment();
				String telephone = friend.getTelephone();

				// result存储在列表中的数据
				SearchResult2 result = null;
				// 先搜索name
				if (matchesText(name, keyword)) {
					result = new SearchResult2(1, name);
					// A match found only through the spelling keeps the result but sets no name
					// span, because indexOf on the name would return -1.
					if (name.contains(keyword)) {
						SpannableString ss1 = new SpannableString(name);
						int i = name.indexOf(keyword);
						ss1.setSpan(new ForegroundColorSpan(0xffff0000), i, i
								+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						result.setNameSpan(ss1);
					}
					result.setDetailText(department);
				} else if (containsText(department, keyword)) {
					result = new SearchResult2(1, name);
					SpannableString ss1 = new SpannableString(department);
					// Only this department highlight uses its own colour; the name and telephone
					// highlights share one.
					int i = department.indexOf(keyword);
					ss1.setSpan(new ForegroundColorSpan(0xffe15151), i, i
							+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					result.setDetailSpan(ss1);
					result.setDetailText(department);
				} else if (containsText(telephone, keyword)) {
					result = new SearchResult2(1, name);
					SpannableString ss1 = new SpannableString(telephone);
					int i = telephone.indexOf(keyword);
					ss1.setSpan(new ForegroundColorSpan(0xffff0000), i, i
							+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					result.setDetailSpan(ss1);
					result.setDetailText(telephone);
				}

				if (result != null) {
					result.setData(friend);
					result.setIconUrl(friend.getHeadUrl());
					chatList.add(result);
				}
			}

			if (chatList.size() != 0) {
				resultMap.put("通讯录", chatList);
			}
		}

		private void searchGroups(String keyword) {
			ArrayList<SearchResult2> groupList = new ArrayList<SearchResult2>();
			for (IMGroup group : SOSApplication.getInstance().getGroups().values()) {
				// 搜索的详情
				SearchResult2 result = null;
				// --------------先搜索群名-----------------
				String groupName = group.getName();
				// A group matches on its name first; only when the name misses are members
				// scanned, and the first matching member ends the scan.
				if (matchesText(groupName, keyword)) {
					result = new SearchResult2(1, groupName);
					if (groupName.contains(keyword)) {
						SpannableString ss1 = new SpannableString(groupName);
						int i = groupName.indexOf(keyword);
						ss1.setSpan(new ForegroundColorSpan(0xffff0000), i, i
								+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						result.setNameSpan(ss1);
					}
				} else {
					String memberName = null;
					// 遍历成员集
					for (IMFriend friend : group.getMemberSet()) {
						memberName = friend.getName();
						if (matchesText(memberName, keyword)) {
							result = new SearchResult2(1, groupName);
							if (memberName.contains(keyword)) {
								SpannableString ss1 = new SpannableString(
										"[群成员]" + memberName);
								// The span start is shifted past the five-character prefix: member
								// name abc with keyword b gives indexOf 1, so the span covers 6 to
								// 7 in [群成员]abc.
								int i = memberName.indexOf(keyword) + "[群成员]".length();
								ss1.setSpan(new ForegroundColorSpan(0xffff0000),
										i, i + keyword.length(),
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								result.setDetailSpan(ss1);
							}
							result.setDetailText("[群成员]" + memberName);
							break;
						}
					}
				}

				if (result != null) {
					result.setData(group);
					result.setIconUrl(group.getGroupImage());
					groupList.add(result);
				}
			}

			if (groupList.size() != 0) {
				resultMap.put("群聊", groupList);
			}
		}

		/**
		 * 搜索客户
		 */
		private void searchCustomers(String keyword) {
			ArrayList<SearchResult2> customerList = new ArrayList<SearchResult2>();
			Map<String, CustomerConversation> customers = SOSApplication.getInstance().getCustomerConversationsMap();

			// A null customer map is treated as no customers.
			if (customers != null) {
				for (CustomerConversation customer : customers.values()) {
					String customerName = customer.getCustomerName();
					if (matchesText(customerName, keyword)) {
						SearchResult2 result = new SearchResult2(1, customerName);
						if (customerName.contains(keyword)) {
							SpannableString ss1 = new SpannableString(customerName);
							int i = customerName.indexOf(keyword);
							ss1.setSpan(new ForegroundColorSpan(0xffff0000), i, i
									+ keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							result.setNameSpan(ss1);
						}
						result.setData(customer);
						result.setIconUrl(customer.getCustomerIcon());
						customerList.add(result);
					}
				}
			}

			if (customerList.size() != 0) {
				resultMap.put("客户", customerList);
			}
		}
		
		// 执行搜索
		protected HashMap<String, ArrayList<SearchResult2>> runSearch(
				String... params) {
			// Contacts are always searched; groups and customers are added only outside work mode,
			// and the click handlers rely on this split.
			final String KEYWORD = params[0];
			// 搜索通讯录
			searchContacts(KEYWORD);

			if (!searchWhat.equals("search_work")) {
				searchGroups(KEYWORD);
				searchCustomers(KEYWORD);
			}

			return resultMap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Builds the adapter on the first result and reuses it afterwards, then shows the list.
		 */
		protected void showResults(HashMap<String, ArrayList<SearchResult2>> result) {
			super.onPostExecute(result);
			if (resultAdapter == null) {
				resultAdapter = new ContactSearchAdapter(IMSearchActivity.this, result);
			} else {
				resultAdapter.setGroups(result);
			}
			showSearchResult();
			// Message 5 shows the list's scroll bar a second later, and the handler lets it fade two
			// seconds after that.
			searchHandler.sendEmptyMessageDelayed(5, 1000);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResults((HashMap<String, ArrayList<SearchResult2>>) result);
		}

	}
}
