/*
 * Lets the user pick contacts from the application's friend map, either to start a new group or to
 * add people to an existing one. The "action" extra chooses the mode. initViews loads candidates
 * through getMembers, tags each with a sort letter in filledData, sorts them and hands them to
 * ContactAdapter. A side bar, a floating section header and a text filter all work on the
 * adapter's current list. The adapter keeps the checked state per login id; on submit the chosen
 * ids are joined with commas and either passed to GroupOperationHandler.createGroup or returned in
 * the "newmembers" result extra.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.CharacterParser;
import com.talnodex.util.PinyinComparator;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The section numbers used by both SectionIndexer implementations are char codes of a row's first
 * letter, not indexes into getSections, which returns null.
 */
public class GroupAddNewMember extends Activity implements SectionIndexer, View.OnClickListener {

	private ClearEditText mClearEditText;
	private ListView mSortListView;
	private SideBar mSideBar;
	private TextView mCenterLetterText;
	private PinyinComparator mPinyinComparator;
	private CharacterParser mCharacterParser;
	private List<IMFriend> mIMContactList;
	private ContactAdapter mAdapter;
	private TextView mLettersText;
	private LinearLayout mTitleLayout;
	/**
	 * Starting at -1 makes the first onScroll call differ from it, so the header letter and margin
	 * are set on the first scroll.
	 */
	private int mLastFirstVisibleItem = -1;
	private TextView mActivityNameTextView;
	private TextView mCancel;
	private TextView mSubmit;
	private TextView mNotMatchContact;
	private DisplayImageOptions mOptions;
	private String mGroupId;
	/**
	 * Controls both which contacts getMembers keeps and what the submit button does.
	 */
	private boolean mIsCreateGroup;
	private static final String TAG = "GroupAddNewMember";
	private static final String IMCONTACT_ID_KEY = "im_contact_id";

	public static final String INTENT_IS_GROUP_AT = "is_group_at";
	/**
	 * Read only in add-member mode, where it is the key for looking up the group in the
	 * application's group map.
	 */
	public static final String INTENT_GROUP_ID = "group_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_member_pick);

		// The same options object is handed to the adapter for every avatar it loads.
		mOptions = SOSApplication.getInstance().getMessageHeadOption();

		// Only the exact value "createGroup" selects create mode; any other action string means
		// adding to the group named by INTENT_GROUP_ID.
		String action = getIntent().getStringExtra("action");
		if (action.equals("createGroup")) {
			mIsCreateGroup = true;
		} else {
			mIsCreateGroup = false;
		}

		if (!mIsCreateGroup) {
			mGroupId = getIntent().getStringExtra(INTENT_GROUP_ID);
			// Setting this default result first means leaving by the back key reports a cancel
			// with an empty member string.
			setResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("newmembers", ""));
		}

		// Holds the full sorted candidate list; filterData builds subsets from it, while the
		// adapter holds whichever list it was last given.
		mIMContactList = new ArrayList<IMFriend>();

		// Must run after mIsCreateGroup and mGroupId are set, because getMembers reads both.
		initViews();
	}

	private void initViews() {
		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
		mLettersText = (TextView) findViewById(R.id.title_layout_catalog);
		mActivityNameTextView = (TextView) findViewById(R.id.top_activity_name);
		mCancel = (TextView) findViewById(R.id.top_left_text);
		mCancel.setCompoundDrawables(null, null, null, null);
		mSubmit = (TextView) findViewById(R.id.top_right_text);
		mSubmit.setVisibility(View.VISIBLE);

		mActivityNameTextView.setText("发起群聊");
		mCancel.setText("取消");
		mSubmit.setText("确定");

		mNotMatchContact = (TextView) findViewById(R.id.group_list_no_friends);

		// 实例化汉字转拼音类
		mCharacterParser = CharacterParser.getInstance();

		mPinyinComparator = new PinyinComparator();

		mCenterLetterText = (TextView) findViewById(R.id.dialog);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mSideBar.setTextView(mCenterLetterText);
		// The up arrow jumps to the first row; any other letter jumps to the first row whose first
		// char matches it, and a result of -1 (no such row) leaves the list where it is.
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (s.equals("\u2191")) {
					Log.i("IM", "scroll to top");
					mSortListView.setSelection(0);
				} else {
					// The letter is passed as its char code, so touching "W" searches for section
					// 87.
					int position = mAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						mSortListView.setSelection(position);
					}
				}
			}
		});

		mSortListView = (ListView) findViewById(R.id.pick_friends);
		// Toggling the checkbox fires its change listener in getView, which records the new state
		// in the adapter's checkedMap.
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.checkbox_of_group_pick);
				checkBox.toggle();
			}
		});

		// The steps run in this order because the adapter builds its checkedMap from this list,
		// which must already carry sort letters and be sorted.
		List<IMFriend> contactList = getMembers(mGroupId);
		mIMContactList.addAll(filledData(contactList));
		Collections.sort(mIMContactList, mPinyinComparator);
		mAdapter = new ContactAdapter(this, mIMContactList, mOptions);
		mSortListView.setAdapter(mAdapter);
		mSortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// section is the top row's first char, and nextSecPosition is the first row of the
				// section that the next row belongs to; if that equals firstVisibleItem + 1, a new
				// section starts right below the top row.
				int section = getSectionForPosition(firstVisibleItem);
				int nextSection = getSectionForPosition(firstVisibleItem + 1);
				int nextSecPosition = getPositionForSection(+nextSection);
				// Only when the top row changes does the header reset its margin and show the sort
				// letter of the first row in the top row's section.
				if (firstVisibleItem != mLastFirstVisibleItem) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout
							.getLayoutParams();
					params.topMargin = 0;
					mTitleLayout.setLayoutParams(params);
					if(mAdapter.list.size() > 0)
					{
						mLettersText
								.setText(mAdapter.list.get(
										getPositionForSection(section))
										.getSortLetter());
					}
				}
				if (nextSecPosition == firstVisibleItem + 1) {
					View childView = view.getChildAt(0);
					if (childView != null) {
						int titleHeight = mTitleLayout.getHeight();
						int bottom = childView.getBottom();
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout
								.getLayoutParams();
						// Example: with a 40 px header and the top child's bottom at 25 px,
						// topMargin becomes -15, so the header slides up as the next section
						// arrives; once the bottom reaches 40 px or more, the margin returns to 0.
						if (bottom < titleHeight) {
							float pushedDistance = bottom - titleHeight;
							params.topMargin = (int) pushedDistance;
							mTitleLayout.setLayoutParams(params);
						} else {
							if (params.topMargin != 0) {
								params.topMargin = 0;
								mTitleLayout.setLayoutParams(params);
							}
						}
					}
				}
				mLastFirstVisibleItem = firstVisibleItem;
			}
		});

		mClearEditText = (ClearEditText) findViewById(R.id.group_filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters again on every keystroke, so the list always matches the current text.
				filterData(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mCancel.setOnClickListener(this);
		mSubmit.setOnClickListener(this);
	}

	/**
	 * Takes the pinyin of each name from getSelling and upper-cases its first character; A–Z
	 * becomes the sort letter and anything else becomes "#". For example, pinyin starting with "w"
	 * gives "W", and one starting with a digit gives "#". A null list yields an empty list.
	 */
	private List<IMFriend> filledData(List<IMFriend> users) {
		List<IMFriend> sortList = new ArrayList<IMFriend>();
		if (users != null) {
			for (IMFriend user : users) {
				String sortString = mCharacterParser.getSelling(user.getName())
						.substring(0, 1).toUpperCase();

				if (sortString.matches("[A-Z]")) {
					user.setSortLetter(sortString.toUpperCase());
				} else {
					user.setSortLetter("#");
				}
				sortList.add(user);
			}
		}
		return sortList;
	}

	/**
	 * An empty query restores the full list. Otherwise the query is lower-cased, and a contact is
	 * kept if its name contains the query or its pinyin or initials start with it. Contacts with
	 * empty names are skipped. The result is sorted and handed to the adapter, and an empty result
	 * swaps the list and header for the no-match view.
	 */
	private void filterData(String filterStr) {
		List<IMFriend> filterDateList = new ArrayList<IMFriend>();
		if (TextUtils.isEmpty(filterStr)) {
			// This reuses the full list object itself, so the adapter ends up holding
			// mIMContactList again.
			filterDateList = mIMContactList;
			mNotMatchContact.setVisibility(View.GONE);
			mSortListView.setVisibility(View.VISIBLE);
		} else {
			String s = filterStr.toLowerCase();
			filterDateList.clear();
			
			for (IMFriend sortModel : mIMContactList) {
				String name = sortModel.getName();
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if (name.indexOf(s) != -1
						|| mCharacterParser.getSelling(name).startsWith(
								s)
						|| mCharacterParser.getInitials(name).startsWith(
								s)) {
					filterDateList.add(sortModel);
				}
			}
		}
		// For an empty query this sorts mIMContactList in place.
		Collections.sort(filterDateList, mPinyinComparator);
		mAdapter.updateListView(filterDateList);
		if (filterDateList.size() == 0) {
			// This is the same view as mTitleLayout, hidden so no stale letter shows over the
			// empty view.
			findViewById(R.id.title_layout).setVisibility(View.GONE);
			mNotMatchContact.setVisibility(View.VISIBLE);
			mSortListView.setVisibility(View.GONE);
		} else {
			mTitleLayout.setVisibility(View.VISIBLE);
			mNotMatchContact.setVisibility(View.GONE);
			mSortListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Returns the char code of the row's first char, or 0 when the list is empty. A position past
	 * the end, such as firstVisibleItem + 1 on the last row, is caught and also gives 0.
	 */
	@Override
	public int getSectionForPosition(int position) {
		char firstChar = 0;
		try {
			if (mAdapter.list.size() > 0) {
				firstChar = mAdapter.list.get(position).getFirstChar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return firstChar;
	}

	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < mAdapter.list.size(); i++) {
			char firstChar = mAdapter.list.get(i).getFirstChar();
			if (firstChar == section) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * The list can be swapped by filterData. checkedMap is keyed by login id and built once from
	 * the full list, so selections survive filtering, and rows with the same login id share one
	 * entry.
	 */
	private class ContactAdapter extends BaseAdapter implements SectionIndexer {
		private List<IMFriend> list = null;
		private Context mContext;
		private HashMap<String, Boolean> checkedMap;
		private DisplayImageOptions mOptions;

		public ContactAdapter(Context mContext, List<IMFriend> list,
				DisplayImageOptions options) {
			this.mContext = mContext;
			this.list = list;
			mOptions = options;

			// Every login id starts unchecked. getView unboxes checkedMap.get for each row it
			// shows, which relies on every shown row's id having an entry here; filtered lists are
			// subsets of the full list, so they do.
			checkedMap = new HashMap<String, Boolean>(list.size());
			Iterator<IMFriend> iterator = list.iterator();
			while (iterator.hasNext()) {
				IMFriend next = iterator.next();
				checkedMap.put(next.getLoginId(), false);
			}
		}

		/**
		 * Only the row list changes; checkedMap keeps the selections.
		 */
		public void updateListView(List<IMFriend> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final IMFriend user = list.get(position);
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.group_contact_selector, null);
				viewHolder.tvTitle = (TextView) view
						.findViewById(R.id.name_of_friend);
				viewHolder.tvLetter = (TextView) view
						.findViewById(R.id.header_of_group_pick);
				viewHolder.ivHeadImg = (ImageView) view
						.findViewById(R.id.avatar_of_friend);
				viewHolder.cbState = (CheckBox) view
						.findViewById(R.id.checkbox_of_group_pick);
				viewHolder.item = (RelativeLayout) view
						.findViewById(R.id.friend_item);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// The header letter is shown only on the row that getPositionForSection finds first
			// for this row's section.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(user.getSortLetter());
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}

			viewHolder.cbState.setButtonDrawable(R.drawable.checkbox);
			if (viewHolder.cbState != null) {
				// Because views are recycled, a fresh listener bound to this position is attached
				// on every bind. It stores the new state and recounts all true entries to update
				// the submit label, so three checked contacts show a count of 3.
				viewHolder.cbState
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								checkedMap.put(list.get(position).getLoginId(), isChecked);
								int checked = 0;
								for ( Map.Entry<String, Boolean> item : checkedMap.entrySet() ) {
									if (item.getValue()) {
										checked++;
									}
								}
								mSubmit.setText("确定(" + checked + ")");
							}
						});
				// A row click inverts the checkbox; the map is written here and then again, with
				// the same value, by the checkbox listener.
				viewHolder.item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cbx = (CheckBox) v.findViewById(R.id.checkbox_of_group_pick);
						checkedMap.put(list.get(position).getLoginId(), !cbx.isChecked());
						cbx.setChecked(!cbx.isChecked());
					}
				});
				// This runs after the new listener is attached, so a change triggered by rebinding
				// a recycled view is written under this row's login id, not the previous row's.
				viewHolder.cbState.setChecked(checkedMap.get(list.get(position).getLoginId()));
			}

			viewHolder.tvTitle.setText(this.list.get(position).getName());
			// Loads the avatar through the global image loader, using the address that
			// ImageUrlHelper builds from the head URL.
			SOSApplication
					.getGlobalImageLoader()
					.displayImage(
							ImageUrlHelper
									.getImageUrl(user.getHeadUrl()),
							viewHolder.ivHeadImg, mOptions);
			return view;
		}

		/**
		 * Caches the child views so recycled rows skip findViewById.
		 */
		final class ViewHolder {
			TextView tvTitle;
			TextView tvLetter;
			ImageView ivHeadImg;
			CheckBox cbState;
			RelativeLayout item;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section is the char code of the sort letter; for example, "#" gives 35.
			return list.get(position).getSortLetter().charAt(0);
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns -1 when no row matches, which the side bar listener checks for.
			for (int i = 0; i < getCount(); i++) {
				char firstChar = list.get(i).getFirstChar();
				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * Joins the ids of all checked entries, each followed by a comma, so ids 3 and 7 give
		 * "3,7," or "7,3,". Order follows HashMap iteration, not the list order, and nothing
		 * checked gives an empty string.
		 */
		private String getToBeAddMembers() {
			StringBuilder members = new StringBuilder();
			for (Map.Entry<String, Boolean> item : checkedMap.entrySet()) {
				if (item.getValue()) {
					members.append(item.getKey()).append(",");
				}
			}
			return members.toString();
		}
	}

	/**
	 * Builds a fixed list of fourteen contacts with login ids "1" to "14", each with a name,
	 * position, department, avatar address and phone number.
	 */
	private List<IMFriend> createUserList() {
		List<IMFriend> data = new ArrayList<IMFriend>();

		IMFriend user = new IMFriend();
		user.setLoginId("1");
		user.setName("张三");
		user.setTelephone("13000000000");
		user.setPosition("销售员");
		user.setHeadUrl("http://a2.att.hudong.com/03/75/300000894811127789750295005_950.jpg");
		user.setDepartment("销售一部");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("2");
		user.setName("李四");
		user.setTelephone("13000000000");
		user.setPosition("销售员");
		user.setDepartment("销售三部");
		user.setHeadUrl("http://pic.58pic.com/58pic/13/78/80/76P58PICeiy_1024.jpg");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("3");
		user.setName("李世民");
		user.setPosition("皇帝");
		user.setDepartment("皇帝联盟部落");
		user.setTelephone("13000000000");
		user.setHeadUrl("http://img4.mypsd.com.cn/20110510/Mypsd_41723_201105100839190019B.jpg");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("4");
		user.setPosition("销售员");
		user.setName("王五");
		user.setDepartment("销售部猎鹰战队");
		user.setHeadUrl("http://n.sinaimg.cn/default/20150120/-Sd--awzunex9185952.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("5");
		user.setName("王麻子");
		user.setPosition("研究员");
		user.setDepartment("研究院");
		user.setHeadUrl("http://n.sinaimg.cn/default/20150120/aOlj-avxeafs0240374.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("6");
		user.setName("赵六");
		user.setPosition("Android工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://n.sinaimg.cn/default/20150120/IblV-chmifpx4849183.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("7");
		user.setName("钱七");
		user.setPosition("Android工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://n.sinaimg.cn/default/20150120/-7W5-avxeafs0221340.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("8");
		user.setName("孙八");
		user.setPosition("Android工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://n.sinaimg.cn/default/20150120/B34O-chmifpx4783128.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("9");
		user.setName("周九");
		user.setPosition("Android工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://d1.sina.com.cn/201501/14/591691_470-313.jpg");
		user.setTelephone("13000000001");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("10");
		user.setName("吴十");
		user.setPosition("J2ee工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://img1.gtimg.com/sports/pics/hv1/77/211/1778/115668332.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("11");
		user.setName("郑甲");
		user.setPosition("J2ee工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://img1.gtimg.com/sports/pics/hv1/219/198/1778/115665159.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setName("冯乙");
		user.setPosition("J2ee工程师");
		user.setLoginId("12");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://img1.gtimg.com/sports/pics/hv1/153/187/1778/115662288.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		user = new IMFriend();
		user.setLoginId("13");
		user.setName("陈丙");
		user.setPosition("J2ee工程师");
		user.setTelephone("13000000000");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://img1.gtimg.com/sports/pics/hv1/178/66/1778/115631458.jpg");
		data.add(user);

		user = new IMFriend();
		user.setName("褚丁");
		user.setLoginId("14");
		user.setPosition("IOS工程师");
		user.setDepartment("研发中心");
		user.setHeadUrl("http://img1.gtimg.com/sports/pics/hv1/21/0/1777/115549446.jpg");
		user.setTelephone("13000000000");
		data.add(user);

		return data;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.top_left_text:
		      if (!mIsCreateGroup) {
					intent.putExtra("newmembers", "");
					setResult(Activity.RESULT_CANCELED, intent);
		      }
			  finish();
			break;
		case R.id.top_right_text:
			if (mIsCreateGroup) {
				GroupOperationHandler.createGroup(this,
						mAdapter.getToBeAddMembers());
			} else {
				save();
			}
			finish();
			break;

		}
	}
	
	/**
	 * Copies every friend from the friend map and finds the user's own entry by the stored login
	 * id. Create mode removes only that entry. Add mode removes everyone listed in the group's
	 * fixed or non-fixed member strings; if both strings are empty, the whole list, including the
	 * user, is returned.
	 */
	private List<IMFriend> getMembers(String groupId) {
		List<IMFriend> dataList = new ArrayList<IMFriend>();
		IMFriend account = null;
		String logInName = PersistentSharedConfig.AccountInfo.getImLoginId();
		Map<String, IMFriend> friendMap = SOSApplication.getInstance()
				.getFriendMap();

		for (IMFriend item : friendMap.values()) {
			dataList.add(item);
			if (item.getLoginId().equals(logInName)) {
				account = item;
			}
		}

		if (mIsCreateGroup) {
			if (account != null) {
				dataList.remove(account);
			}
		} else {
			IMGroup group = SOSApplication.getInstance().getGroupMap()
					.get(groupId);
			if (TextUtils.isEmpty(group.getMembers())
					&& TextUtils.isEmpty(group.getNon_fixed_members())) {
				return dataList;
			}

			// The two comma-joined strings are merged before splitting. For example, members "a,b"
			// and non-fixed null give "a,b,", which splits into ["a", "b"] because split drops
			// trailing empty strings.
			String[] memberIds = new StringBuilder(group.getMembers() == null ? "" : group.getMembers())
					.append(",").append(group.getNon_fixed_members() == null ? ""
							: group.getNon_fixed_members()).toString().split(",");
			if (memberIds.length != 0) {
				for (String memberId : memberIds) {
					dataList.remove(friendMap.get(memberId));
				}
			}
		}
		return dataList;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Places the comma-joined selected ids in the "newmembers" extra with result code
	 * RESULT_CANCELED, then closes the activity.
	 */
	public void save() {
		setResult(Activity.RESULT_CANCELED,
				new Intent().putExtra("newmembers", mAdapter.getToBeAddMembers()));
		finish();
	}
}
