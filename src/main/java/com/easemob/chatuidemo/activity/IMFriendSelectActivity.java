/*
 * Shows a searchable, letter-indexed list of IM friends passed in through the launching Intent,
 * and returns the chosen friends' login ids and names as the activity result. onCreate reads the
 * friend list, the multi-select permission and the title extras, then initViews turns each friend
 * into a ContactItem, sorts the items with PinyinComparator and hands them to ContactAdapter.
 * Search swaps the adapter's list for a filtered copy, so the section lookups, the pinned scroll
 * header and the side-bar jumps all work on what the adapter currently shows. Confirming a
 * multi-selection reads from the full mContactList instead. A row tap returns at once in
 * single-select mode, while multi-select is entered and confirmed through the top-right button.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.SortLetterProvider;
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
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.PinyinHelper;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements SectionIndexer so the scroll listener can map visible rows to first characters and
 * back, using the adapter's current list.
 */
@NickName("xzry")
public class IMFriendSelectActivity extends UserTrackActivity implements
		View.OnClickListener, SectionIndexer {

	private static final String TAG = "IMFriendSelectActivity";

	/**
	 * Full sorted list built once in initViews; filtering never changes it, so multi-select
	 * confirmation sees every item, including those hidden by the search.
	 */
	private List<ContactItem> mContactList;
	private TextView mLettersText;
	private LinearLayout mTitleLayout;
	/**
	 * Starts at -1 so the first onScroll call always differs and resets the pinned header's margin
	 * and letter.
	 */
	private int mLastFirstVisibleItem = -1;

	private PinyinHelper mCharacterParser;
	private PinyinComparator mPinyinComparator;
	private ListView mSortListView;

	private ContactAdapter mAdapter;
	// 顶部标题栏中的 名称显示
	private TextView mActivityNameTextView;
	// 顶部标题栏中的
	private TextView mBackTextView;

	private TextView mTopRightView;

	private ClearEditText mClearEditText;

	private TextView mCenterLetterText;

	private SideBar mSideBar;

	private TextView mNotMatchContact;

	/**
	 * Hidden during setup; nothing in this activity makes it visible again.
	 */
	private LinearLayout mIconListLayout;
	// 判断是否是多选模式
	private boolean mIsMultiSelect;

	// 是否允许多选
	private boolean mMultiSelectEnabled;

	/**
	 * 标题
	 */
	public static final String TITLE = "title";

	/**
	 * Extra key for an ArrayList of parcelable IMFriend; it must be present, because onCreate
	 * calls size() on it before any null check.
	 */
	public static final String FRIEND_LIST = "friend_list";

	private String mTitle;

	/**
	 * Extra key; when the extra is absent, multi-select is allowed (default true).
	 */
	public static final String MULTI_SELECT_ENABLED = "multi_select_enabled";

	private ArrayList<IMFriend> mFriendList;

	@Override
	public String getUserTrackPageName() {
		// The page name is reported only when the title extra equals this exact literal; any other
		// title, or none, gives an empty name.
		if ("选择人员".equals(getIntent().getStringExtra(TITLE))) {
			return "xzry";
		}
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imfriend_select);

        mIsMultiSelect = false;
        // getContactItemList tolerates a null list, but the logging on the next line does not.
        mFriendList = getIntent().getParcelableArrayListExtra(FRIEND_LIST);
		Logger.log(TAG, "mFriendList size=" + mFriendList.size() + " content:"
				+ mFriendList.toString());

        mMultiSelectEnabled=getIntent().getBooleanExtra(MULTI_SELECT_ENABLED, true);

		mTitle = getIntent().getStringExtra(TITLE);

		// Runs after the extras are read, because it uses mTitle and mMultiSelectEnabled.
		this.initViews();
	}

	private void initViews() {
		// Any exception during setup is only logged, and the remaining steps are skipped, which
		// leaves the later views and listeners unset.
		try {

			mActivityNameTextView = (TextView) findViewById(R.id.top_activity_name);
			mBackTextView = (TextView) findViewById(R.id.top_left_text);
			mTopRightView = (TextView) findViewById(R.id.top_right_text);
			if (mTitle != null) {
				mActivityNameTextView.setText(mTitle);
			}
			// mIsMultiSelect was just set to false in onCreate, so this branch runs at creation;
			// the else texts match what onClick sets when switching into multi-select.
			if (!mMultiSelectEnabled||!mIsMultiSelect) {

				mBackTextView.setText("取消");
				if(mMultiSelectEnabled) {
					mTopRightView.setText("多选");
				}else {
					mTopRightView.setText("");
				}
			} else {
				mBackTextView.setText("取消");
				mTopRightView.setText("确定");
			}
			mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
			mLettersText = (TextView) findViewById(R.id.title_layout_catalog);
			mNotMatchContact = (TextView) findViewById(R.id.group_list_no_friends);

			mCharacterParser = PinyinHelper.getInstance();

			mPinyinComparator = new PinyinComparator();

			// 显示中间字母的text view
			mCenterLetterText = (TextView) findViewById(R.id.dialog);

			mSideBar = (SideBar) findViewById(R.id.sidrbar);
			mSideBar.setTextView(mCenterLetterText);
			// The listener reads mSortListView, which is assigned further down, but it fires only
			// on a touch after setup has finished.
			mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

				@Override
				public void onTouchingLetterChanged(String s) {
					if (s.equals("↑")) {
						Log.i("IM", "scroll to top");
						mSortListView.setSelection(0);
					} else {
						// 该字母首次出现的位置
						int position = mAdapter.getPositionForSection(s
								.charAt(0));
						// The adapter's lookup returns -1 when no shown item has that first
						// character, so the list does not move for letters that are absent.
						if (position != -1) {
							mSortListView.setSelection(position);
						}
					}

				}
			});

			mSortListView = (ListView) findViewById(R.id.pick_friends);

			mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
					// In multi-select, each row's own click listener set in getView toggles the
					// checkbox, so this handler does nothing.
					if (mIsMultiSelect) {
						return;
					}
					// position indexes the adapter's list, which may be filtered, so the id and
					// the name come from the item actually shown.
					ArrayList<String> idList = new ArrayList<String>(1);
					idList.add(((ContactItem) mAdapter.getItem(position))
							.getId());

					ArrayList<String> nameList = new ArrayList<>(1);
					nameList.add(((ContactItem) mAdapter.getItem(position))
							.getName());
					sendAtResult(idList, nameList);
				}
			});

			mContactList = getContactItemList();

			// Sorting before the adapter is built keeps equal sort letters adjacent, which the
			// section headers and the side bar rely on.
			Collections.sort(mContactList, mPinyinComparator);

			mAdapter = new ContactAdapter(this, mContactList);
			// Used by HideInputOntouchListener, which is attached two statements later.
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			mSortListView.setAdapter(mAdapter);

			mSortListView.setOnTouchListener(new HideInputOntouchListener());

			mSortListView
					.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
														 int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view,
											 int firstVisibleItem, int visibleItemCount,
											 int totalItemCount) {

							// Finds where the section after the top row begins. For example, with
							// rows 0–4 under A and row 5 starting B, firstVisibleItem 4 gives
							// nextSecPosition 5, which triggers the push-up below.
							int nextSection = getSectionForPosition(firstVisibleItem + 1);
							// The activity's lookup returns 0 when nothing matches, and 0 can
							// never equal firstVisibleItem + 1, so no push-up happens then.
							int nextSecPosition = getPositionForSection(+nextSection);
							// Runs only when the top row changes; it resets the header to its
							// resting position before any push-up is applied.
							if (firstVisibleItem != mLastFirstVisibleItem) {
								ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout
										.getLayoutParams();
								params.topMargin = 0;
								mTitleLayout.setLayoutParams(params);
								// On an empty list there is no row to read a letter from;
								// otherwise the letter is read from the first visible row of
								// the list the adapter shows.
								if (mAdapter.getCount() > firstVisibleItem) {
									mLettersText.setText(((ContactItem) mAdapter
											.getItem(firstVisibleItem))
											.getSortLetter());
								}

							}
							// The next section starts right below the top row, so its header
							// should push the pinned one upward.
							if (nextSecPosition == firstVisibleItem + 1) {
								View childView = view.getChildAt(0);
								if (childView != null) {
									int titleHeight = mTitleLayout.getHeight();
									int bottom = childView.getBottom();
									ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleLayout
											.getLayoutParams();
									// Example: a title height of 40 and a child bottom of 25 give
									// a topMargin of -15, sliding the pinned header partly off the
									// top.
									if (bottom < titleHeight) {
										float pushedDistance = bottom
												- titleHeight;
										layoutParams.topMargin = (int) pushedDistance;
										mTitleLayout.setLayoutParams(layoutParams);
									} else {
										// Avoids a relayout on every scroll event once the margin
										// is already 0.
										if (layoutParams.topMargin != 0) {
											layoutParams.topMargin = 0;
											mTitleLayout.setLayoutParams(layoutParams);
										}
									}
								}
							}
							// Saved so the next onScroll can tell whether the top row changed.
							mLastFirstVisibleItem = firstVisibleItem;

						}
					});

			mClearEditText = (ClearEditText) findViewById(R.id.search_group_name);

			mClearEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {

					// Each edit refilters from the full mContactList, so deleting characters
					// widens the results again.
					filterData(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			mBackTextView.setOnClickListener(this);
			mTopRightView.setOnClickListener(this);

			mIconListLayout = (LinearLayout) findViewById(R.id.icon_list_layout);
			mIconListLayout.setVisibility(View.GONE);

		} catch (Exception e) {
			Logger.log("testAt", "select at members initview exception: "
					+ Log.getStackTraceString(e));
		}
	}

	/**
	 * A null friend list gives an empty list, which later shows the no-match view only after a
	 * search.
	 */
	private List<ContactItem> getContactItemList() {
		List<ContactItem> list = new ArrayList<ContactItem>();
        if(mFriendList!=null) {
            Iterator<IMFriend> iterator = mFriendList.iterator();
            while (iterator.hasNext()) {
                IMFriend person = iterator.next();
                ContactItem item = friendToContactItem(person);
                list.add(item);
            }
        }
		return list;
	}


	private ContactItem friendToContactItem(IMFriend person) {
		// Sort letter is the upper-cased first pinyin character when it is A–Z, otherwise "#". For
		// example, a pinyin of "zhang" gives "Z", while an empty pinyin or one starting with a
		// digit gives "#".
		String pinyin = mCharacterParser.getPinyin(person.getName());
		String sortLetters = "#";
		if (!TextUtils.isEmpty(pinyin)) {
			String sortString = pinyin.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortLetters = sortString.toUpperCase();
			} else {
				sortLetters = "#";
			}
		}
		ContactItem item = new ContactItem();
		item.setId(person.getLoginId());
		item.setDesc(person.getDepartment());
		// firstChar comes from the friend as given and is separate from the sort letter; the
		// activity's section lookups compare on firstChar.
		item.setFirstChar(person.getFirstChar());
		item.setIcon(person.getHeadUrl());
		item.setName(person.getName());
		item.setPhone(person.getTelephone());
		item.setSortLetter(sortLetters);
		item.setType(ContactItem.TYPE_FRIEND);
		// Avatar options are sized to 48dp in pixels, with a default head icon chosen by login id.
		item.setIconOption(ImageOptionsUtil.buildIconOption(
				DensityUtil.dipToPx(getApplicationContext(), 48),
				IMHelper.getChatHeadIcon(person.getLoginId())));
		return item;
	}

	private void filterData(String filterStr) {
		List<ContactItem> filterDateList = new ArrayList<ContactItem>();
		if (TextUtils.isEmpty(filterStr)) {
			// An empty query reuses the mContactList reference itself, so the sort below works in
			// place on the full list.
			filterDateList = mContactList;
			mNotMatchContact.setVisibility(View.GONE);
			mSortListView.setVisibility(View.VISIBLE);
		} else {
			// Only the query is lower-cased. An item matches when its name contains the query
			// as-is, or when its pinyin or pinyin initials start with it.
			filterStr = filterStr.toLowerCase();
			filterDateList.clear();
			for (ContactItem sortModel : mContactList) {
				String name = sortModel.getName();
				// Items with an empty name never match a non-empty query.
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				if (name.contains(filterStr)
						|| mCharacterParser.getPinyin(name).startsWith(
						filterStr)
						|| mCharacterParser.getPinyinInitials(name)
								.startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDateList, mPinyinComparator);
		mAdapter.updateListView(filterDateList);

		// The pinned letter header is hidden together with the list, so no stale letter stays on
		// screen when nothing matches.
		if (filterDateList.size() == 0) { // 无搜索结果显示
			findViewById(R.id.title_layout).setVisibility(View.GONE);
			mNotMatchContact.setVisibility(View.VISIBLE);
			mSortListView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
			mNotMatchContact.setVisibility(View.GONE);
			mSortListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Works on the list the adapter shows, which may be filtered. The section is
	 * the item's firstChar as an int; it is 0 on an empty list or a bad position.
	 */
	@Override
	public int getSectionForPosition(int position) {
		char firstChar = 0;
		try {
			if (mAdapter.mList.size() > 0) {
				firstChar = mAdapter.mList.get(position).getFirstChar();
			}
		} catch (Exception e) {
			Logger.log("testAt", "getSectionForPosition exception: " + position
					+ Log.getStackTraceString(e));
		}
		return firstChar;
	}

	/**
	 * Linear scan of the shown list; returns 0, not -1, when no item has that firstChar.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < mAdapter.mList.size(); i++) {
			if (mAdapter.mList.get(i).getFirstChar() == section) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The ids and names go into two parallel lists under "idList" and "nameList", in the same
	 * order; finishing right after setResult delivers them to the caller.
	 */
	private void sendAtResult(ArrayList<String> list, ArrayList<String> nameList) {
		Intent i = new Intent();
		i.putStringArrayListExtra("idList", list);
		i.putStringArrayListExtra("nameList", nameList);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	@Override
	public void onClick(View v) {
		Logger.log("testAt", "onclick: " + v);
		switch (v.getId()) {
		case R.id.top_left_text:
            // Finishes without calling setResult, so the caller receives Activity.RESULT_CANCELED
            // and no lists.
            UserTrackLogger.trackEvent("qx");
			finish();
			break;
		case R.id.top_right_text:
			if (mIsMultiSelect) {
				ArrayList<String> list = new ArrayList<String>();
				ArrayList<String> nameList = new ArrayList<String>();
				// Iterates the full list, not the filtered one, so selections made before the
				// current search still count.
				for (ContactItem item : mContactList) {
					if (item.isSelected) {
						list.add(item.getId());
						nameList.add(item.getName());
					}
				}

				sendAtResult(list, nameList);
			} else if (mMultiSelectEnabled) {
				Logger.log("testAt", "switch to multi at mode");
				// Redraws the rows with checkboxes. Confirm stays disabled until a checkbox
				// listener finds at least one selected item.
				this.mIsMultiSelect = true;
				mAdapter.notifyDataSetChanged();
				mTopRightView.setText("确定");
				mTopRightView.setEnabled(false);
			}
			break;

		default:
			break;
		}

	}

	private class ContactAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Replaced by updateListView on each search; the activity's section methods read this
		 * field directly.
		 */
		private List<ContactItem> mList = null;
		private Context mContext;

		public ContactAdapter(Context context, List<ContactItem> list) {
			mContext = context;
			mList = list;
		}

		public void updateListView(List<ContactItem> list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final ViewHolder viewHolder;
			final ContactItem contactItem = mList.get(position);
			if (view == null) {
				viewHolder = new ViewHolder();

				view = LayoutInflater.from(mContext).inflate(
						R.layout.friend_select_item, null);

				viewHolder.tvTitle = (TextView) view
						.findViewById(R.id.name_of_friend);
				viewHolder.tvLetter = (TextView) view
						.findViewById(R.id.header_of_group_pick);
				viewHolder.tvSubTitle = (TextView) view
						.findViewById(R.id.department_of_friend);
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
			// The letter header shows only on the row that getPositionForSection reports for this
			// row's section.
			int section = getSectionForPosition(position);

			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(contactItem.getSortLetter());
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}
			// Checkboxes appear only when multi-select is both allowed and active.
			if (mMultiSelectEnabled&&mIsMultiSelect) {
				viewHolder.cbState.setVisibility(View.VISIBLE);
				viewHolder.cbState.setButtonDrawable(R.drawable.checkbox);
				if (viewHolder.cbState != null) {
					// The new listener is attached before setChecked below, so restoring this
					// row's state on a recycled view does not write into the item that view showed
					// before.
					viewHolder.cbState
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// Updates only on a real change, so the setChecked call that restores
							// a row's state leaves the item untouched.
							if (contactItem.isSelected != isChecked) {
								contactItem.isSelected = isChecked;
								onSelectItemChanged(contactItem, position);
							}

							boolean hasSelected = false;

							// Scans the adapter's current list, which may be filtered, to decide
							// whether confirm is enabled.
							Iterator<ContactItem> iterator = mList.iterator();

							while (iterator.hasNext()) {
								if (iterator.next().isSelected) {
									hasSelected = true;
									break;
								}
							}

							if (hasSelected) {
								mTopRightView.setEnabled(true);
							} else {
								mTopRightView.setEnabled(false);
							}
						}
					});
					// A tap anywhere on the row flips the checkbox, which in turn runs the
					// checked-change listener above.
					viewHolder.item
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									CheckBox cb = (CheckBox) v
											.findViewById(R.id.checkbox_of_group_pick);

									cb.setChecked(!cb.isChecked());
								}
							});
                    viewHolder.cbState.setChecked(contactItem.isSelected);
				}
			} else {
				viewHolder.cbState.setVisibility(View.GONE);
			}

			viewHolder.tvTitle.setText(this.mList.get(position).getName());
			viewHolder.tvSubTitle.setText(this.mList.get(position).getDesc());

			// The icon URL is converted for display and loaded with the per-item options built in
			// friendToContactItem.
			SOSApplication.getGlobalImageLoader().displayImage(
					ImageUrlHelper.toDisplayUrl(contactItem.getIcon()),
					viewHolder.ivHeadImg, contactItem.getIconOption());
			return view;

		}

		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		final class ViewHolder {
			TextView tvTitle;
			TextView tvLetter;
			TextView tvSubTitle;
			ImageView ivHeadImg;
			CheckBox cbState;
			RelativeLayout item;
		}

		@Override
		public int getSectionForPosition(int position) {
			return mList.get(position).getSortLetter().charAt(0);
		}

		@Override
		public int getPositionForSection(int section) {
			// Returns -1 when no item matches, which the side-bar listener checks for.
			for (int i = 0; i < getCount(); i++) {
				if (mList.get(i).getFirstChar() == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void onSelectItemChanged(ContactItem item, int position) {
	}

	private InputMethodManager inputMethodManager;

	/**
	 * Hides the soft keyboard when a drag over the list is mostly vertical. For example, moves
	 * with dx 1 and dy 5 hide it, while dx 3 does not; returning false lets the list still scroll.
	 */
	private class HideInputOntouchListener implements View.OnTouchListener {

		float lastX, lastY;

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			int act = ev.getAction();
			float x = ev.getX();
			float y = ev.getY();
			switch (act) {
			case MotionEvent.ACTION_DOWN:

				lastY = y;
				lastX = x;

				break;
			case MotionEvent.ACTION_MOVE:
				// The deltas are measured from the previous event, not from ACTION_DOWN, so each
				// move step is judged on its own.
				float dy = Math.abs(y - lastY), dx = Math.abs(x - lastX);
				lastY = y;
				lastX = x;
				if (dx < 2 && dy > 2) {
					try {
						if (inputMethodManager.isActive()) {
							View edt = getCurrentFocus();
							if (edt != null) {
								inputMethodManager.hideSoftInputFromWindow(edt
										.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								edt.clearFocus();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			default:
				break;
			}
			return false;
		}
	}

	/**
	 * Per-row model; isSelected is a public field that the checkbox listener writes directly, and
	 * it outlives filtering because the items are shared with mContactList.
	 */
	private static final class ContactItem implements SortLetterProvider {

		public boolean isSelected;

		public String id;

		public String phone;

		public String name;

		public String desc;

		public String icon;

		public String sortLetter;

		/**
		 * Copied from IMFriend; used for section matching, independently of sortLetter.
		 */
		public char firstChar;

		public int type;

		public DisplayImageOptions iconOption;

		public static final int TYPE_FRIEND = 0;
		public static final int TYPE_GROUP = 1;

		public DisplayImageOptions getIconOption() {
			return iconOption;
		}

		public void setIconOption(DisplayImageOptions iconOption) {
			this.iconOption = iconOption;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		@Override
		public String getSortLetter() {
			return sortLetter;
		}

		public void setSortLetter(String sortLetter) {
			this.sortLetter = sortLetter;
		}

		public char getFirstChar() {
			return firstChar;
		}

		public void setFirstChar(char firstChar) {
			this.firstChar = firstChar;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

	}

	/**
	 * Looks up the group by name and expects it to exist. It joins the fixed and non-fixed member
	 * ids with a comma, or uses the non-fixed ids alone when there are no fixed ones. Ids missing
	 * from the friends map are skipped.
	 */
	private List<ContactItem> getMembers(String groupName) {

		List<ContactItem> list = new ArrayList<ContactItem>();

		IMGroup group = (IMGroup) SOSApplication.getInstance().getGroups().get(groupName);
		String uids;
		if (group.getMembers().isEmpty()) {
			uids = group.getNonFixedMembers();
		} else {
			uids = group.getMembers() + "," + group.getNonFixedMembers();
		}
		if (!TextUtils.isEmpty(uids)) {

			String[] arr = uids.split(",");
			if (arr.length != 0) {

				Map<String, IMFriend> map = SOSApplication.getInstance()
						.getAllFriends();
				for (String uid : arr) {
					if (map.containsKey(uid)) {
						list.add(friendToContactItem(map.get(uid)));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Shows the icons of the items whose indexes are in mPositionList. For example, positions [3,
	 * 7] show the icons of mItemList items 3 and 7, in that order.
	 */
	private static final class IconListAdapter extends BaseAdapter {

		private GroupAtSelectActivity mActivity;

		private List<ContactItem> mItemList;

		private List<Integer> mPositionList;

		public IconListAdapter(GroupAtSelectActivity activity,
				List<ContactItem> itemList, List<Integer> positionList) {
			this.mActivity = activity;
			this.mItemList = itemList;
			this.mPositionList = positionList;
		}

		@Override
		public int getCount() {
			return mPositionList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(mPositionList.get(position));
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int itemPosition = mPositionList.get(position);
			ContactItem item = mItemList.get(itemPosition);
			ImageView iv = null;
			if (convertView == null) {
				View v = LayoutInflater.from(mActivity).inflate(
						R.layout.horizontal_icon_list, null);
				iv = (ImageView) (v.findViewById(R.id.head_icon));
			} else {
				iv = (ImageView) convertView;
			}

			SOSApplication.getGlobalImageLoader().displayImage(
					ImageUrlHelper.toDisplayUrl(item.getIcon()), iv,
					item.getIconOption());

			return iv;
		}
	}

}
