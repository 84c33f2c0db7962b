/*
 * Lets the user pick members of one group to mention and hands their login ids and names back to
 * the calling screen. onCreate reads the group id from the intent, then initViews builds the list
 * through getMembers, which merges the group's fixed and non-fixed member ids, keeps only ids
 * found in the application's friend map, converts each with friendToContactItem and sorts them by
 * pinyin. In single-select mode a tap returns that one member at once through sendAtResult. The
 * top-right button first switches to multi-select, where checkboxes set isSelected, and a second
 * press returns every selected member. The search box swaps the adapter's list through filterData,
 * and the side bar and the floating letter header look up sections in that current list.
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

import com.easemob.chatuidemo.widget.HorizontalListView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.PinyinHelper;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@NickName("xzgzr")
public class GroupAtSelectActivity extends UserTrackActivity implements View.OnClickListener, SectionIndexer {

    /**
     * Intent extra key; onCreate reads from it the id of the group whose members are listed.
     */
    public static final String GROUP_ID = "group_id";
    public static final String VIEW_MODE = "start_mode";
    public static final String FORWARD_MESSAGE = "forward_message";

    private ClearEditText mClearEditText;

    private TextView mNotMatchContact;

    private ListView mSortListView;

    private HorizontalListView mIconListView;

    private LinearLayout mIconListLayout;

    private SideBar mSideBar;
    private TextView mCenterLetterText;

    private TextView mBackTextView;
    private TextView mTopRightView;
    private TextView mActivityNameTextView;

    private IconListAdapter mIconListAdapter;
    private ContactAdapter mAdapter;
    /**
     * Full member list, sorted once in initViews. filterData always filters from it, and the
     * multi-select confirm reads isSelected from it rather than from the adapter's list, so
     * members checked while a filter was active are still returned.
     */
    private List<ContactItem> mContactList;

    private PinyinHelper mCharacterParser;
    private PinyinComparator mPinyinComparator;

    /**
     * Starts false and is set true only by the top-right button. The adapter reads it in each
     * getView to show or hide checkboxes, and the list's item click listener acts only while it is
     * false.
     */
    private boolean mIsMultiSelect;

    private List<Integer> mSelectedList;

    /**
     * Starting at -1 makes the first onScroll call always reset the header margin and letter,
     * because no real first-visible index is -1.
     */
    private int mLastFirstVisibleItem = -1;
    /**
     * Floating header above the list; onScroll shifts it up with a negative top margin when the
     * next section's first row reaches it.
     */
    private LinearLayout mTitleLayout;
    private TextView mLettersText;
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_pick);
        mIsMultiSelect = false;
        // Must be set before initViews, because getMembers looks the group up by this id.
        mGroupId = getIntent().getStringExtra(GROUP_ID);
        initViews();
    }

    private String mGroupId;

    private void initViews() {
        // Setup runs in one try block, so an exception at any step stops the remaining setup and
        // is only logged.
        try {
            // titlebar
            mActivityNameTextView = (TextView) findViewById(R.id.top_activity_name);
            mBackTextView = (TextView) findViewById(R.id.top_left_text);
            mTopRightView = (TextView) findViewById(R.id.top_right_text);

            mActivityNameTextView.setText("选择要@的人");

            // mIsMultiSelect was set false in onCreate just before, so the second branch is the
            // one taken here; the first branch's labels match what onClick sets when switching
            // modes.
            if (mIsMultiSelect) {
                mBackTextView.setText("取消");
                mTopRightView.setText("确定");
            } else {
                mBackTextView.setText("取消");
                mTopRightView.setText("多选");
            }
            mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
            mLettersText = (TextView) findViewById(R.id.title_layout_catalog);
            // real content
            mNotMatchContact = (TextView) findViewById(R.id.group_list_no_friends);

            mCharacterParser = PinyinHelper.getInstance();
            mPinyinComparator = new PinyinComparator();

            mCenterLetterText = (TextView) findViewById(R.id.dialog);
            mSideBar = (SideBar) findViewById(R.id.sidrbar);
            mSideBar.setTextView(mCenterLetterText);

            // The side bar reports the touched letter as a string. "↑" jumps to the top; any other
            // letter is looked up by its char code through the adapter, whose -1 for no match
            // leaves the list where it is.
            mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                @Override
                public void onTouchingLetterChanged(String s) {
                    if (s.equals("↑")) {
                        // scroll to top
                        Log.i("IM", "scroll to top");
                        mSortListView.setSelection(0);
                    } else {
                        int position = mAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            mSortListView.setSelection(position);
                        }
                    }
                }
            });

            mSortListView = (ListView) findViewById(R.id.pick_friends);
            mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    // Single-select: the tapped member is returned right away as one-element lists
                    // and the screen finishes. In multi-select mode selection goes through each
                    // row's checkbox instead.
                    if (!mIsMultiSelect) {
                        ArrayList<String> idList = new ArrayList<String>(1);
                        idList.add(((ContactItem) mAdapter.getItem(position)).getId());
                        ArrayList<String> nameList = new ArrayList<String>(1);
                        nameList.add(((ContactItem) mAdapter.getItem(position)).getName());
                        sendAtResult(idList, nameList);
                        // position + 1 records a 1-based index of the tapped row.
                        UserTrackLogger.recordListItemClick("yhtx", position + 1);
                    }
                }
            });

            // Sorting before the adapter is built groups members by sort letter, which the header
            // logic in getView and onScroll depends on.
            mContactList = getMembers(mGroupId);
            // 根据a-z进行排序源数据
            Collections.sort(mContactList, mPinyinComparator);
            // The adapter starts out sharing the same list instance as mContactList, until
            // filterData hands it another.
            mAdapter = new ContactAdapter(this, mContactList);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mSortListView.setAdapter(mAdapter);
            // This listener returns false, so the list still scrolls and handles clicks normally.
            mSortListView.setOnTouchListener(new HideInputOntouchListener());
            mSortListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // section is the first visible row's firstChar, and nextSecPosition is where
                    // the following row's section starts. Example: rows 0 to 2 share one firstChar
                    // and row 3 has another; with firstVisibleItem 2, nextSection is row 3's
                    // value, nextSecPosition is 3, which equals 2 + 1, so the push-up branch below
                    // runs.
                    int section = getSectionForPosition(firstVisibleItem);
                    int nextSection = getSectionForPosition(firstVisibleItem + 1);
                    int nextSecPosition = getPositionForSection(nextSection);
                    // Only when the first visible row changes: the header's margin is reset and
                    // its text set to the first character of the sort letter of the first row of
                    // that section.
                    if (firstVisibleItem != mLastFirstVisibleItem) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout.getLayoutParams();
                        params.topMargin = 0;
                        mTitleLayout.setLayoutParams(params);
                        // Guards the lookup when a filter has emptied the adapter's list.
                        if (mAdapter.mList.size() > 0) {
                            mLettersText.setText(mAdapter.mList.get(getPositionForSection(section)).getSortLetter().substring(0, 1));
                        }
                    }
                    // Push-up effect: with a 40 px header and the first child's bottom at 25 px,
                    // topMargin becomes 25 - 40 = -15, so the header slides up as the next section
                    // approaches. Once the bottom is at or below the header height the margin goes
                    // back to 0.
                    if (nextSecPosition == firstVisibleItem + 1) {
                        View childView = view.getChildAt(0);
                        if (childView != null) {
                            int titleHeight = mTitleLayout.getHeight();
                            int bottom = childView.getBottom();
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitleLayout.getLayoutParams();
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
                    // Remembered so the reset above happens only once per change of first visible
                    // row.
                    mLastFirstVisibleItem = firstVisibleItem;
                }
            });


            mClearEditText = (ClearEditText) findViewById(R.id.search_group_name);
            mClearEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, including clearing the box, which restores the full
                    // list.
                    filterData(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mBackTextView.setOnClickListener(this);
            mTopRightView.setOnClickListener(this);

            // The horizontal icon strip is kept hidden on this screen.
            mIconListLayout = (LinearLayout) findViewById(R.id.icon_list_layout);
            mIconListLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.log("testAt", "select at members initview exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * One row of the list. Fields are public as well as having accessors, and the checkbox
     * listener writes isSelected directly. sortLetter is the single character shown as the section
     * header, while firstChar, copied from the friend, is what the section lookups compare.
     */
    private static final class ContactItem implements SortLetterProvider {
        public static final int TYPE_FRIEND = 0;
        public static final int TYPE_GROUP = 1;

        public boolean isSelected;
        public String id;
        public String name;
        public String desc;
        public String icon;
        public String phone;
        public String sortLetter;
        public char firstChar;
        public DisplayImageOptions iconOption;

        public int type;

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
     * Builds a row from a friend. When the friend has no sort letter, one is derived from the
     * first letter of the name's pinyin, upper-cased: a pinyin beginning "zh" gives "Z", while a
     * non-letter first character or empty pinyin gives "#". The letter is written back onto the
     * friend object, so later conversions of the same friend skip this step.
     */
    private ContactItem friendToContactItem(final IMFriend friend) {
        if (TextUtils.isEmpty(friend.getSortLetter())) {
            String pinyin = mCharacterParser.getPinyin(friend.getName());
            if (!TextUtils.isEmpty(pinyin)) {
                String substring = pinyin.substring(0, 1).toUpperCase();
                // 正则表达式，判断首字母是否是英文字母
                if (substring.matches("[A-Z]")) {
                    friend.setSortLetter(substring.toUpperCase());
                } else {
                    friend.setSortLetter("#");
                }
            } else {
                friend.setSortLetter("#");
            }
        }

        ContactItem contactItem = new ContactItem();

        contactItem.setId(friend.getLoginId());
        contactItem.setDesc(friend.getDepartment());
        contactItem.setFirstChar(friend.getFirstChar());
        contactItem.setIcon(friend.getHeadUrl());
        contactItem.setName(friend.getName());
        contactItem.setPhone(friend.getTelephone());
        // After the block above the friend's sort letter is non-empty, so taking its first
        // character is always possible here.
        contactItem.setSortLetter(friend.getSortLetter().substring(0, 1));
        contactItem.setType(ContactItem.TYPE_FRIEND);
        // Avatar display options sized to 48 dp, with a default head image chosen from the
        // friend's login id.
        contactItem.setIconOption(ImageOptionsUtil.getOptions(DensityUtil.dpToPx(getApplicationContext(), 48.0F), IMHelper.getChatHeadIcon(friend.getLoginId())));
        return contactItem;
    }

    /**
     * Rebuilds the adapter's list for the search text. An empty filter gives back mContactList
     * itself. Otherwise a member matches when the name contains the lower-cased text, or its
     * pinyin starts with it, or its pinyin initials start with it. For example, "zs" matches any
     * name whose pinyin initials begin with "zs".
     */
    private void filterData(String filterStr) {
        List<ContactItem> filterDateList = new ArrayList<ContactItem>();

        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = mContactList;
            mNotMatchContact.setVisibility(View.GONE);
            mSortListView.setVisibility(View.VISIBLE);
        } else {
            // 过滤出所有与filterStr相符的条目源数据
            String lowerFilter = filterStr.toLowerCase();
            filterDateList.clear();
            for (ContactItem element : mContactList) {
                String name = element.getName();
                // Members without a name are never matched by a non-empty filter.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (name.contains(lowerFilter) || mCharacterParser.getPinyin(name).startsWith(lowerFilter) || mCharacterParser.getPinyinInitials(name).startsWith
                        (lowerFilter)) {
                    filterDateList.add(element);
                }
            }
        }

        // With an empty filter this sorts mContactList in place, since it is the same instance.
        Collections.sort(filterDateList, mPinyinComparator);
        // After this, both the activity's and the adapter's section lookups work on the filtered
        // list, not the full one.
        mAdapter.updateListView(filterDateList);

        // No matches hides the header and the list and shows the no-match text; any match restores
        // all three.
        if (filterDateList.size() == 0) {
            findViewById(R.id.title_layout).setVisibility(View.GONE);
            mNotMatchContact.setVisibility(View.VISIBLE);
            mSortListView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            mNotMatchContact.setVisibility(View.GONE);
            mSortListView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sections are handled here as char codes rather than indexes into an array, so no section
     * array is provided.
     */
    @Override
    public Object[] getSections() {
        return null; // ignore
    }

    /**
     * Reads firstChar from the adapter's current list, which may be filtered. An empty
     * list, or a position outside it, gives 0, and the exception is logged.
     */
    @Override
    public int getSectionForPosition(int position) {
        char firstChar = 0;
        try {
            if (mAdapter.mList.size() > 0) {
                firstChar = mAdapter.mList.get(position).getFirstChar();
            }
        } catch (Exception e) {
            Logger.log("testAt", "getSectionForPosition exception: " + position + Log.getStackTraceString(e));
            firstChar = 0;
        }
        return firstChar;
    }

    /**
     * Returns the index of the first contact in the adapter's current list whose firstChar equals the given
     * value, or 0 when none matches. The adapter's version of this returns -1 instead.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < mAdapter.mList.size(); i++) {
            if (mAdapter.mList.get(i).getFirstChar() == sectionIndex) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns parallel lists under the extras "idList" and "nameList", so index i of one matches
     * index i of the other. finish then closes the screen and delivers RESULT_OK with this intent
     * to the caller.
     */
    private void sendAtResult(final ArrayList<String> idList, final ArrayList<String> nameList) {
        final Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("idList", idList);
        resultIntent.putStringArrayListExtra("nameList", nameList);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        Logger.log("testAt", "onclick: " + view);
        switch (view.getId()) {
            // Closing without setResult leaves the caller with the default cancelled result and no
            // lists.
            case R.id.top_left_text: {
                finish();
                UserTrackLogger.recordTitleClick("fh");
            }
            break;

            case R.id.top_right_text: {
                // Confirm: collects every selected member of the full list in its sorted order,
                // whether or not a filter is hiding some of them.
                if (mIsMultiSelect) {
                    ArrayList<String> idList = new ArrayList<String>();
                    ArrayList<String> nameList = new ArrayList<String>();
                    for (ContactItem contactItem : mContactList) {
                        if (contactItem.isSelected) {
                            idList.add(contactItem.getId());
                            nameList.add(contactItem.getName());
                        }
                    }
                    sendAtResult(idList, nameList);
                    UserTrackLogger.recordTitleClick("qd");
                } else {
                    Logger.log("testAt", "switch to multi at mode");
                    // Switching modes: notifyDataSetChanged rebuilds the rows with checkboxes. The
                    // button stays disabled until the checkbox listener finds at least one
                    // selected member.
                    mIsMultiSelect = true;
                    mAdapter.notifyDataSetChanged();
                    mTopRightView.setText("确定");
                    mTopRightView.setEnabled(false);
                    UserTrackLogger.recordTitleClick("dx");
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Looks the group up in the application's group map and reads its comma-separated member ids.
     * With fixed members "a,b" and non-fixed "c" the list is "a,b,c"; if the fixed list is empty
     * only the non-fixed one is used. When the non-fixed list is empty the string ends in a comma,
     * and split drops the trailing empty piece.
     */
    private List<ContactItem> getMembers(String imgroupId) {
        List<ContactItem> contactItemList = new ArrayList<ContactItem>();
        IMGroup group = SOSApplication.getInstance().getGroups().get(imgroupId);
        String members = group.getMembers();
        if (group.getMembers().isEmpty()) {
            members = group.getNonFixedMembers();
        } else {
            members += "," + group.getNonFixedMembers();
        }
        if (!TextUtils.isEmpty(members)) {
            String[] split = members.split(",");
            if (split.length != 0) {
                Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
                for (String s : split) {
                    // Ids missing from the friend map are skipped, and an id listed twice produces
                    // two rows, since each piece is checked on its own.
                    if (friends.containsKey(s)) {
                        contactItemList.add(friendToContactItem(friends.get(s)));
                    }
                }
            }
        }
        return contactItemList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void onSelectItemChanged(ContactItem item, int position) {
    }

    /**
     * Shows avatars for a subset of rows: each of its positions is mapped through mPositionList to
     * an index into mItemList. getView returns the head image view, and a recycled view is taken
     * to be that image view.
     */
    private static final class IconListAdapter extends BaseAdapter {
        private List<ContactItem> mItemList;
        private List<Integer> mPositionList;
        private GroupAtSelectActivity mActivity;

        public IconListAdapter(GroupAtSelectActivity activity, List<ContactItem> list, List<Integer> positionList) {
            mActivity = activity;
            mItemList = list;
            mPositionList = positionList;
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
            int listPosition = mPositionList.get(position);
            ContactItem contactItem = mItemList.get(listPosition);
            ImageView iv = null;
            if (convertView == null) {
                View itemView = LayoutInflater.from(mActivity).inflate(R.layout.horizontal_icon_list, null);
                iv = (ImageView) itemView.findViewById(R.id.head_icon);
            } else {
                iv = (ImageView) convertView;
            }
            SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(contactItem.getIcon()), iv, contactItem.getIconOption());
            return iv;
        }
    }

    /**
     * Non-static inner class, because its rows read mIsMultiSelect and enable or disable
     * mTopRightView. mList is replaced whenever filterData calls updateListView.
     */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;
        private List<ContactItem> mList = null;

        public ContactAdapter(Context mContext, List<ContactItem> list) {
            super();
            this.mContext = mContext;
            this.mList = list;
        }

        public void updateListView(List<ContactItem> list) {
            this.mList = list;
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
        public View getView(final int position, View view, final ViewGroup parent) {
            final ContactItem contactItem = mList.get(position);
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.group_contact_selector, null);
                viewHolder.tvTitle = (TextView) view.findViewById(R.id.name_of_friend);
                viewHolder.tvLetter = (TextView) view.findViewById(R.id.header_of_group_pick);
                viewHolder.ivHeadImg = (ImageView) view.findViewById(R.id.avatar_of_friend);
                viewHolder.cbState = (CheckBox) view.findViewById(R.id.checkbox_of_group_pick);
                viewHolder.item = (RelativeLayout) view.findViewById(R.id.friend_item);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // 根据position获取分类的首字母的Char ascii值
            int section = getSectionForPosition(position);

            // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(contactItem.getSortLetter());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }

            // 判断是否为多选模式
            if (mIsMultiSelect) {
                viewHolder.cbState.setVisibility(View.VISIBLE);
                viewHolder.cbState.setButtonDrawable(R.drawable.checkbox);
                if (viewHolder.cbState != null) {
                    viewHolder.cbState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        @Instrumented
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                            // isSelected changes only on a real change. The scan that follows
                            // re-enables the confirm button while at least one row of the
                            // adapter's current list is selected and disables it otherwise.
                            if (contactItem.isSelected != isChecked) {
                                contactItem.isSelected = isChecked;
                                onSelectItemChanged(contactItem, position);
                            }
                            boolean isItemChecked = false;
                            for (ContactItem item : mList) {
                                if (item.isSelected) {
                                    isItemChecked = true;
                                    break;
                                }
                            }
                            if (isItemChecked) {
                                mTopRightView.setEnabled(true);
                            } else {
                                mTopRightView.setEnabled(false);
                            }
                            UserTrackLogger.recordListItemClick("lb", position + 1);
                        }
                    });

                    // Tapping anywhere on the row flips the checkbox, which in turn runs the
                    // checked-change listener above.
                    viewHolder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox_of_group_pick);
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    });
                    // Set after the new listener is attached. When a recycled checkbox's state
                    // differs, this fires that listener for the new item, and the equality check
                    // leaves isSelected unchanged.
                    viewHolder.cbState.setChecked(contactItem.isSelected);
                }
            } else {
                viewHolder.cbState.setVisibility(View.GONE);
            }
            viewHolder.tvTitle.setText(this.mList.get(position).getName());
            SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(contactItem.getIcon()), viewHolder.ivHeadImg, contactItem.getIconOption());
            return view;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the first character of the sort letter, for example 66 for
            // "B".
            return (mList.get(position).getSortLetter().charAt(0));
        }

        @Override
        public int getPositionForSection(int section) {
            // Compares firstChar with the given code and returns -1 when no row matches; the side
            // bar listener uses -1 to leave the list where it is.
            for (int i = 0; i < getCount(); i++) {
                if (mList.get(i).getFirstChar() == section) {
                    return i;
                }
            }
            return -1;
        }


        final class ViewHolder {
            TextView tvTitle;
            TextView tvLetter;
            ImageView ivHeadImg;
            CheckBox cbState;
            RelativeLayout item;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }

    /**
     * Hides the soft keyboard when a drag on the list is mostly vertical. Each move is compared
     * with the previous event: from (100, 200) to (101, 210) the horizontal change is 1 and the
     * vertical 10, so the keyboard is hidden; a horizontal change of 2 or more never hides it.
     */
    private class HideInputOntouchListener implements View.OnTouchListener {
        float lastX = 0f;
        float lastY = 0f;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();

            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    lastX = x;
                    lastY = y;
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    float yDisplacement = Math.abs(y - lastY);
                    float xDisplacement = Math.abs(x - lastX);
                    // Updated on every move, so the test compares consecutive events rather than
                    // the distance from the first touch.
                    lastX = x;
                    lastY = y;
                    if (xDisplacement < 2.0f && yDisplacement > 2.0f) {
                        try {
                            if (inputMethodManager.isActive()) {
                                // A focused view is needed for its window token; clearing its
                                // focus also takes focus away from the search box.
                                View focusView = getCurrentFocus();
                                if (focusView != null) {
                                    inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    focusView.clearFocus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;

                default:
                    break;
            }
            // Returning false lets the list go on handling the touch for scrolling and clicks.
            return false;
        }
    }
}
