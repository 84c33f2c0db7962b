/*
 * A contact picker screen that loads a set of colleagues chosen by the launching intent, sorts
 * them by the pinyin initial of their names and lets the user check one or more of them. onCreate
 * runs initVariables, which reads the mode extras and fills and sorts mIMContactList, and then
 * initViews, which wires the list, the side letter bar, the sticky letter header and the search
 * box to a ContactAdapter that holds the checked login ids. The submit button then acts on those
 * ids according to the mode. It can create a group through GroupOperationHandler, whose outcome
 * comes back as a CreateGroupMessage over EventBus. It can also open a chat, or return the ids to
 * the caller as an activity result. The EventBus registration made in initVariables is removed in
 * onDestroy.
 */
package com.easemob.chatuidemo.activity;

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
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.talnodex.activity.IMCustomerConversationActivity;
import com.talnodex.activity.LocalDataListActivity;
import com.talnodex.activity.SelectGroupActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.CustomerModle;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.CreateGroupMessage;
import com.talnodex.plugin.contact.PluginFunUtil;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.PinyinHelper;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SectionIndexer itself for the sticky header in onScroll, always reading the adapter's
 * current, possibly filtered list. The side bar uses the adapter's own SectionIndexer instead,
 * which returns -1 rather than 0 when a letter has no rows.
 */
public class CreateChatActivity extends BaseActivity implements View.OnClickListener, SectionIndexer {
    /**
     * Extra key for the target group, read only when the action is addGroupMember.
     */
    public static final String INTENT_GROUP_ID = "group_id";
    private static final String TAG = "CreateChatActivity";
    private SideBar mSide;
    private TextView mLettersText;
    private ListView mSortListView;
    private PinyinHelper mCharacterParser;
    private List<IMFriend> mIMContactList;
    private PinyinComparator mPinyinComparator;
    private LinearLayout mTitleLayout;
    /**
     * Starts at -1 so the very first onScroll call always refreshes the header letter, because no
     * real first-visible index equals -1.
     */
    private int mLastFirstVisibleItem = -1;
    private TextView mCancel;
    private TextView mSubmit;

    private InputMethodManager imManager;
    private ContactAdapter mAdapter;
    private TextView mNotMatchContact;
    /**
     * The four flags from the "action" extra are set in an else-if chain, so at most one of them
     * is true. The jsapi, auth, apply and approve flags come from separate extras and can be
     * combined with them.
     */
    private boolean mIsCreateGroup;
    private boolean mIsCreateChat;
    private boolean mIsAddGroupMember;
    private boolean mIsShare;
    private boolean mIsApply = false;
    private boolean mIsFromApprove = false;
    private String mGroupId;
    private TextView mActivityNameTextView;
    /**
     * 申请：审批人code
     */
    private String mLaunchApplyCode;
    /**
     * Comma-separated login ids to show as already checked; their count is also shown on the
     * submit button at start.
     */
    private String mMembers;
    /**
     * 是否是外部调用的通讯录
     */
    private boolean mIsJsApi = false;
    private boolean mInPower = false;
    /**
     * Page name returned by getUserTrackPageName; the createChat and share actions switch it to
     * "cjxlt".
     */
    private String mUserTrackPageName = "xzry";// 默认新增会话

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariables();
        initViews();
    }

    private void initVariables() {
        // Registration must happen before any createGroup call, because the result is delivered
        // only to a registered onEventMainThread.
        EventBus.getDefault().register(this);

        String action = getIntent().getStringExtra("action");
        // An unknown or missing action leaves all four flags false, and the friend source is then
        // chosen by the later flags alone.
        if ("createGroup".equals(action)) {
            mIsCreateGroup = true;
        } else if ("createChat".equals(action)) {
            mUserTrackPageName = "cjxlt";// 修改为新增聊天
            mIsCreateChat = true;
        } else if ("addGroupMember".equals(action)) {
            mIsAddGroupMember = true;
        } else if ("share".equals(action)) {
            mUserTrackPageName = "cjxlt";// 修改为新增聊天
            mIsShare = true;
        }

        mIsJsApi = getIntent().getBooleanExtra("jsapi", false);
        mInPower = getIntent().getBooleanExtra("auth", false);

        // 申请
        String actions = getIntent().getStringExtra("actions");
        // This reads the separate "actions" extra, not the "action" extra used above.
        if ("apply".equals(actions))
            mIsApply = true;

        // 审批待办
        String approve = getIntent().getStringExtra("fromApprove");
        mIsFromApprove = "approve".equals(approve);
        mLaunchApplyCode = getIntent().getStringExtra("mLaunchApplyCode");
        mMembers = getIntent().getStringExtra("mMembers");

        // The add-member mode sets a cancelled result with an empty "newmembers" up front, so
        // leaving by back or cancel returns that. save() later replaces it with the checked ids.
        if (mIsAddGroupMember) {
            mGroupId = getIntent().getStringExtra(INTENT_GROUP_ID);
            Intent intent = new Intent().putExtra("newmembers", "");
            setResult(RESULT_CANCELED, intent);
        }
        mIMContactList = new ArrayList<IMFriend>();
        mCharacterParser = PinyinHelper.getInstance();
        mPinyinComparator = new PinyinComparator();


        imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<IMFriend> friendList;
        // Precedence of friend sources: approve, then add member, then the general list for apply,
        // chat, group, share or jsapi, then the authorised list when "auth" is set. With none of
        // these set, the picker is empty.
        if (mIsFromApprove) {
            friendList = getApprovers();
        } else if (mIsAddGroupMember) {
            friendList = getMembersToAdd(mGroupId);
        } else if (mIsApply || mIsCreateChat || mIsCreateGroup || mIsShare || mIsJsApi) {
            friendList = getFriends();
        } else {
            if (mInPower) {
                friendList = getMyAuthFriends();
            } else {
                friendList = new ArrayList<IMFriend>(0);
            }

        }

        // filledData assigns each friend its sort letter, and the sort here orders the master list
        // once. filterData sorts every filtered result again.
        mIMContactList.addAll(filledData(friendList));
        Collections.sort(mIMContactList, mPinyinComparator);
    }

    private void initViews() {
        setContentView(R.layout.group_member_pick);
        mTitleLayout = (LinearLayout) this.findViewById(R.id.title_layout);
        mLettersText = (TextView) this.findViewById(R.id.title_layout_catalog);
        mActivityNameTextView = (TextView) findViewById(R.id.top_activity_name);
        mCancel = (TextView) this.findViewById(R.id.top_left_text);
        // Clears the cancel button's icons so it shows only the text set below.
        mCancel.setCompoundDrawables(null, null, null, null);
        mSubmit = (TextView) this.findViewById(R.id.top_right_text);
        mSubmit.setVisibility(View.VISIBLE);

        mCancel.setOnClickListener(this);
        mSubmit.setOnClickListener(this);
        // The default title is overwritten by each later mode check that applies, so the last
        // match wins. For example, a jsapi caller that also passes auth and a title ends up with
        // the intent title.
        mActivityNameTextView.setText("创建新聊天");
        if (mIsAddGroupMember) {
            // 添加群成员
            mActivityNameTextView.setText("添加群成员");
        }
        if (mIsApply) {
            // 申请
            String title = getIntent().getStringExtra("actionName");
            if (title == null || title.isEmpty()) {
                title = "审批人";
            }
            mActivityNameTextView.setText(title);
        }

        if (mIsJsApi) {
            //外部调用本页面
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                mActivityNameTextView.setText(title);
            } else {
                mActivityNameTextView.setText("通讯录");
            }
        }

        if (mInPower) {
            String title = getIntent().getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                mActivityNameTextView.setText(title);
            }
        }

        mCancel.setText("取消");
        mSubmit.setText("确定");

        // 控制确定按钮是否可用
        if (!TextUtils.isEmpty(mMembers)) {
            // For example, "a,b,c" gives "确定(3)". Java's split drops trailing empty strings, so
            // "a,b," counts as 2.
            String[] split = mMembers.split(",");
            int length = split.length;
            mSubmit.setText(String.format("确定(%d)", length));
            mSubmit.setEnabled(true);
        } else {
            mSubmit.setEnabled(false);
        }


        // The select-group entry appears only in createChat or share mode, and the select-customer
        // entry below only in createChat mode.
        if (mIsCreateChat || mIsShare) {
            TextView select_group = (TextView) findViewById(R.id.select_group);
            select_group.setOnClickListener(this);
            select_group.setVisibility(View.VISIBLE);
        }

        if (mIsCreateChat) {
            View select_customer = findViewById(R.id.select_customer);
            select_customer.setOnClickListener(this);
            select_customer.setVisibility(View.VISIBLE);
        }

        mNotMatchContact = (TextView) findViewById(R.id.group_list_no_friends);

        TextView dialog = (TextView) findViewById(R.id.dialog);
        mSide = (SideBar) findViewById(R.id.sidrbar);
        mSide.setTextView(dialog);

        mSide.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The "↑" entry jumps to the first row. Other letters are looked up by their char
                // code in the adapter, which returns -1 when no row starts with that letter, and
                // the list then stays where it is.
                if (s.equals("↑")) {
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
        mSortListView.setOnTouchListener(new HideInputOntouchListener());
        mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In approve mode a tap returns the tapped person's user code at once with result
                // code 0xEAA2 and closes the screen. In every other mode it toggles the row's
                // checkbox, and the checkbox listener updates the selection.
                if (!mIsFromApprove) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox_of_group_pick);
                    cb.toggle();
                } else {
                    IMFriend item = (IMFriend) mAdapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("resultMember", item.getUserCode());
                    setResult(0xEAA2, intent);
                    UserTrackLogger.logItemClick("yhtx", position + 1);
                    finish();
                }
            }
        });
        mAdapter = new ContactAdapter(this, mIMContactList);

        // Only jsapi callers can ask for single selection, through the "multiple" extra, which
        // defaults to false. All other modes are always multi-select.
        if (mIsJsApi) {
            mAdapter.setIsMultiple(this.getIntent().getBooleanExtra("multiple", false));
        } else {
            mAdapter.setIsMultiple(true);
        }

        // The preset ids must be in place before setAdapter so that the first getView calls
        // already draw those rows as checked.
        mAdapter.setCheckedMap(mMembers);
        mSortListView.setAdapter(mAdapter);

        mSortListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Sticky header: if the row after the first visible one starts a new section, the
                // header is pushed up by the amount the first child's bottom is above the header
                // height. For example, a header height of 40 and a child bottom of 25 give a
                // topMargin of -15.
                int section = getSectionForPosition(firstVisibleItem);
                int nextSection = getSectionForPosition(firstVisibleItem + 1);
                int nextSectionPosition = getPositionForSection(nextSection);
                // The header margin is reset and its letter refreshed only when the first visible
                // row changes. The letter is read from the list the adapter currently shows.
                if (firstVisibleItem != mLastFirstVisibleItem) {
                    LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) mTitleLayout.getLayoutParams();
                    params.topMargin = 0;
                    mTitleLayout.setLayoutParams(params);
                    // Guards the get call below while a filtered list is empty.
                    if (mAdapter.list.size() > 0) {
                        mLettersText.setText(mAdapter.list.get(getPositionForSection(section)).getSortLetter());
                    }
                }
                if (nextSectionPosition == firstVisibleItem + 1) {
                    View childView = view.getChildAt(0);
                    if (childView != null) {
                        int titleHeight = mTitleLayout.getHeight();
                        int bottom = childView.getBottom();
                        LinearLayout.MarginLayoutParams params = (LinearLayout.MarginLayoutParams) mTitleLayout.getLayoutParams();
                        if (bottom < titleHeight) {
                            float pushedDistance = bottom - titleHeight;
                            params.topMargin = (int) pushedDistance;
                            mTitleLayout.setLayoutParams(params);
                        } else {
                            // Only resets the margin when it was pushed, so layout is not
                            // requested again on every scroll frame.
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

        ClearEditText clearEditText = (ClearEditText) this.findViewById(R.id.search_group_name);
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filters again on every keystroke, including when the text is cleared.
                filterData(charSequence.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Approve mode has no submit step, because a single tap already returns the person.
        if (mIsFromApprove) {
            mSubmit.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new list of the friends that have a non-empty name, each tagged with the
     * upper-cased first letter of its pinyin when that letter is A to Z, or "#" otherwise. For
     * example, pinyin "zhangsan" gives "Z". Friends with an empty name are tagged "#" but left out
     * of the result. The IMFriend objects passed in are changed in place.
     */
    private List<IMFriend> filledData(List<IMFriend> list) {
        List<IMFriend> contactList = new ArrayList<IMFriend>();
        if (list != null) {
            for (IMFriend friend : list) {
                if (!TextUtils.isEmpty(friend.getName())) {
                    String pinyin = mCharacterParser.getPinyin(friend.getName());
                    // Requires getPinyin to return at least one character for a non-empty name.
                    String sortString = pinyin.substring(0, 1).toUpperCase();
                    if (sortString.matches("[A-Z]")) {
                        friend.setSortLetter(sortString.toUpperCase());
                    } else {
                        friend.setSortLetter("#");
                    }
                    contactList.add(friend);
                } else {
                    friend.setSortLetter("#");
                }

            }
        }
        return contactList;
    }

    /**
     * An empty query restores the full list. Otherwise a friend matches when its raw name contains
     * the lower-cased query, or its lower-cased pinyin or pinyin initials start with it. For
     * example, "zs" matches a name whose initials string lower-cases to "zs...". An empty result
     * hides the header and the list and shows the no-match text.
     */
    private void filterData(String filter) {
        List<IMFriend> filteredDateList = new ArrayList<IMFriend>();
        if (TextUtils.isEmpty(filter)) {
            // Uses the master list itself, so the sort below reorders mIMContactList in place and
            // the adapter then shares that same list.
            filteredDateList = mIMContactList;
            mNotMatchContact.setVisibility(View.GONE);
            mSortListView.setVisibility(View.VISIBLE);
        } else {
            filteredDateList.clear();
            filter = filter.toLowerCase();
            for (IMFriend sortModel : mIMContactList) {
                String name = sortModel.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (name.contains(filter) || mCharacterParser.getPinyin(name).toLowerCase().startsWith(filter) || mCharacterParser.getPinyinInitials(name).toLowerCase().startsWith(filter)) {
                    filteredDateList.add(sortModel);
                }
            }
        }
        Collections.sort(filteredDateList, mPinyinComparator);
        mAdapter.updateListView(filteredDateList);
        if (filteredDateList.size() == 0) {
            // This is the same view as mTitleLayout, found again by id.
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
        // No section array is provided; the side bar and the header only use the position and
        // section methods.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int position = 0;
        for (int i = 0; i < mAdapter.list.size(); i++) {
            if (mAdapter.list.get(i).getFirstChar() == sectionIndex) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        char section = 0;
        try {
            if (mAdapter.list.size() > 0) {
                section = mAdapter.list.get(position).getFirstChar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return section;
    }

    /**
     * Called on the main thread by EventBus for every CreateGroupMessage. Status 1 is success and
     * status 2 is failure; any other status only dismisses the progress dialog. On success, share
     * mode returns the new groupId with result code 1 and other modes open the group chat. On
     * failure the screen stays open so the user can submit again.
     */
    public void onEventMainThread(CreateGroupMessage createGroupMessage) {
        Logger.debug(TAG, "createGroupMessage:" + createGroupMessage.getStatus());
        DialogHelper.getInstance(this).dismissDialog();
        switch (createGroupMessage.getStatus()) {
            case 1:
                Logger.info("IM", "create group success!");
                if (mIsShare) {
                    Intent intent = new Intent();
                    intent.putExtra("groupId", createGroupMessage.getGroupId());
                    setResult(1, intent);
                } else {
                    Intent it = new Intent(this, ChatActivity.class);
                    it.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    it.putExtra("groupId", createGroupMessage.getGroupId());
                    startActivity(it);
                }
                finish();
                break;
            case 2:
                Logger.info("IM", "create group fail!");
                Toast.makeText(CreateChatActivity.this, "创建群组失败，请检查网络", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Shared result intent, filled only by the cancel and submit branches below.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.select_customer:
                UserTrackLogger.logClick("xzkh");
                Intent i = new Intent(this, LocalDataListActivity.class);
                i.putExtra("multiselect", false);
                i.putExtra("title", "选择客户");
                i.putExtra("datatype", 1);
                // Opens a single-select customer list. Its answer arrives in onActivityResult
                // under request code 0x108.
                startActivityForResult(i, 0x108);
                break;
            case R.id.select_group:
                Intent selectgroup = new Intent(this, SelectGroupActivity.class);
                // Share mode waits for a chosen group under request code 1. The other modes
                // replace this picker with the group selection screen.
                if (mIsShare) {
                    selectgroup.putExtra("action", "share");
                    startActivityForResult(selectgroup, 1);
                } else {
                    startActivity(selectgroup);
                    finish();
                }
                break;
            case R.id.top_left_text:
                // Add-member mode keeps the cancelled empty result it set in initVariables, and
                // apply mode sets no result here.
                if (!mIsAddGroupMember && !mIsApply) {
                    intent.putExtra("newmembers", "");
                    setResult(RESULT_CANCELED, intent);
                }
                finish();
                UserTrackLogger.logClick("fh");
                break;
            case R.id.top_right_text:
                // Submit precedence: group creation unless in apply mode; then apply or auth
                // modes, which return the comma-joined ids with result code 10; then, outside chat
                // and share, a jsapi JSON result or save(); and finally createChat for the chat
                // and share modes. Create-group therefore wins over auth.
                if (mIsCreateGroup && !mIsApply) {
                    createGroup();
                } else if (mIsApply || mInPower) {
                    intent.putExtra("members", mAdapter.getToBeAddMembers());
                    setResult(10, intent);
                    finish();
                } else if (!mIsCreateChat && !mIsShare) {
                    if (mIsJsApi) {
                        // 返回选中的人员
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonitem = new JSONObject();
                        try {
                            List<String> checkArrayListForPersons = mAdapter.getCheckArrayListForPersons();
                            Map<String, IMFriend> allFriends = SOSApplication.getInstance().getAllFriends();
                            for (String id : checkArrayListForPersons) {
                                IMFriend iFriend = allFriends.get(id);
                                if (iFriend != null) {
                                    JSONObject object = new JSONObject();
                                    object.put("name", iFriend.getName());
                                    object.put("deviceId", PluginFunUtil.stripIdPrefix(iFriend.getLoginId()));
                                    object.put("deptName", iFriend.getDepartment());
                                    jsonArray.put(object);
                                }
                            }
                            jsonitem.put("data", jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        intent.putExtra("result", jsonitem.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // save() already calls finish; calling it again here has no further effect
                        // on the result.
                        save();
                        finish();
                    }

                } else {
                    createChat();
                }
                UserTrackLogger.logClick("qd");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: //shareTo
                if (data != null) {
                    String groupId = data.getStringExtra("groupId");
                    if (!TextUtils.isEmpty(groupId)) {
                        Intent intent = new Intent();
                        intent.putExtra("groupId", groupId);
                        setResult(1, intent);
                        finish();
                    } else {
                        ToastUtil.showToast(this, "选择的群id不存在");
                    }
                }
                break;
            case 0x108:
                if (data != null) {
                    String title = data.getStringExtra("name");
                    String code = data.getStringExtra("code");

                    // The customer is looked up locally by code, and its conversation is recorded
                    // before the customer chat screen opens.
                    CustomerModle customer = new CustomerListManager(this).getCustomerByCode(code);

                    if (customer != null) {
                        CustomerConversationMap.addCustomerConversation(CreateChatActivity.this, new CustomerConversation(customer));
                        UserTrackLogger.logClick("khlt");
                        Intent intent = new Intent(this, IMCustomerConversationActivity.class);
                        intent.putExtra("customerCode", code);
                        intent.putExtra("customerName", title);
                        startActivity(intent);
                        finish();
                    } else {
                        ToastUtil.showToast(this, "客户" + title + "不存在");
                    }
                }
                break;
        }
    }

    /**
     * Does nothing when no one is checked. Otherwise it shows a progress dialog, which
     * onEventMainThread dismisses. The member string ends with a comma, as in "u1,u2,".
     */
    private void createGroup() {
        String newmembers = mAdapter.getToBeAddMembers();
        if (!TextUtils.isEmpty(newmembers)) {
            Logger.info("IM", "creating group");
            DialogHelper.getInstance(this).showProgressDialog(getString(R.string.common_please_later), "正在创建群组...");
            GroupOperationHandler.createGroup(this, newmembers);
        }
    }

    private void createChat() {
        // Exactly one checked person opens a one-to-one chat, or in share mode returns that userId
        // with result code 1. Zero people, or two or more, fall through to createGroup, where zero
        // does nothing.
        if (mAdapter.getMembersCount() == 1) {
            if (mIsShare) {
                String receiver = mAdapter.getFirstMember();
                Intent intent = new Intent();
                intent.putExtra("userId", receiver);
                setResult(1, intent);
                finish();
                return;
            }

            String receiver = mAdapter.getFirstMember();
            Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("userId", receiver);
            String friendName = IMHelper.getFriendName(receiver);
            chatIntent.putExtra("nick", friendName);
            // The chat type is passed as the ordinal of the SDK's single-chat enum value.
            chatIntent.putExtra("chatType", EMMessage.ChatType.Chat.ordinal());
            startActivity(chatIntent);
            finish();
            return;
        }
        createGroup();
    }

    /**
     * 获取我的授权
     */
    private List<IMFriend> getMyAuthFriends() {
        List<IMFriend> visiblePersons = new ArrayList<>();
        SOSApplication instance = SOSApplication.getInstance();
        List<Organization> organizations = instance.getOrganizations();
        Map<String, IMFriend> userCodeFriends = instance.getUserCodeFriends();
        if (organizations != null) {
            for (Organization item : organizations) {
                IMFriend person = userCodeFriends.get(item.getCode());
                if (person != null) {
                    visiblePersons.add(person);
                }
            }
        }
        return visiblePersons;
    }

    private List<IMFriend> getFriends() {
        // All friends except the logged-in user, compared by login id.
        String myDeviceId = UserSession.getLoginId();
        List<IMFriend> list = new ArrayList<>();
        Collection<IMFriend> friends = SOSApplication.getInstance().getAllFriends().values();
        for (IMFriend friend : friends) {
            if (!friend.getLoginId().equals(myDeviceId)) {
                list.add(friend);
            }
        }
        return list;
    }

    /**
     * 获取审批人列表
     */
    private List<IMFriend> getApprovers() {
        String myDeviceId = UserSession.getLoginId();
        List<IMFriend> list = new ArrayList<>();
        Collection<IMFriend> friends = SOSApplication.getInstance().getAllFriends().values();
        List<String> excludes = Arrays.asList(mLaunchApplyCode.split(","));
        for (IMFriend friend : friends) {
            if (!friend.getLoginId().equals(myDeviceId) && !excludes.contains(friend.getLoginId())) {
                list.add(friend);
            }
        }
        return list;
    }

    /**
     * Friends who are not already members of the group and are not the logged-in user. The group
     * id must be present in the groups map.
     */
    private List<IMFriend> getMembersToAdd(String groupId) {
        String myDeviceId = UserSession.getLoginId();
        IMGroup group = SOSApplication.getInstance().getGroups().get(groupId);
        Set<String> memberIds = group.getMemberIdsSet();
        List<IMFriend> list = new ArrayList<>();
        Collection<IMFriend> friends = SOSApplication.getInstance().getAllFriends().values();
        for (IMFriend friend : friends) {
            if (!friend.getLoginId().equals(myDeviceId)
                    && memberIds.contains(friend.getLoginId()) == false) {
                list.add(friend);
            }
        }
        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in initVariables, so no further CreateGroupMessage
        // reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the joined checked ids under "newmembers" with result code RESULT_CANCELED even when
     * people were chosen, so the ids travel in the extra, not in the code.
     */
    public void save() {
        setResult(RESULT_CANCELED, new Intent().putExtra("newmembers", mAdapter.getToBeAddMembers()));
        finish();
    }

    /**
     * list holds the rows currently shown and is swapped by updateListView.
     * checkArrayListForPersons holds the checked login ids, which are kept by id, so a selection
     * survives filtering and row reuse.
     */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer {
        private List<IMFriend> list = null;
        private Context mContext;
        private boolean isMultiple = true;
        /**
         * Keeps the order in which people were checked; getFirstMember and getToBeAddMembers
         * depend on that order.
         */
        private List<String> checkArrayListForPersons;

        public ContactAdapter(Context mContext, List<IMFriend> list) {
            this.mContext = mContext;
            this.list = list;
            this.checkArrayListForPersons = new ArrayList<String>(0);
        }

        /**
         * 是否为多选
         */
        public boolean isMultiple() {
            return isMultiple;
        }

        public void setIsMultiple(boolean isMultiple) {
            this.isMultiple = isMultiple;
        }

        /**
         * 将初始人员设置为选中的状态
         *
         * @param metaOfCheckVals 人员uids
         */
        public void setCheckedMap(String metaOfCheckVals) {

            // The preset ids are added without removing duplicates, so a repeated id in the extra
            // is counted twice on the submit button.
            if (!TextUtils.isEmpty(metaOfCheckVals)) {
                String[] valArray = metaOfCheckVals.split(",");
                Collections.addAll(this.checkArrayListForPersons, valArray);
            }
        }

        /**
         * 设置选中arraylist
         *
         * @param key           人员id
         * @param isInsertToMap 是否选中
         */
        private void setArrayListChecked(String key, boolean isInsertToMap) {
            // Adds the key only when it is absent and checked, and in single mode it first clears
            // the list, so at most one id stays. Unchecking removes one occurrence. In jsapi mode
            // the list is redrawn so that rows cleared by single selection also show as unchecked.
            if (null != this.checkArrayListForPersons) {
                if (!this.checkArrayListForPersons.contains(key) && isInsertToMap) {
                    if (!isMultiple) {
                        this.checkArrayListForPersons.clear();
                    }
                    this.checkArrayListForPersons.add(key);
                }

                if (!isInsertToMap && this.checkArrayListForPersons.contains(key)) {
                    this.checkArrayListForPersons.remove(key);
                }
            }
            if (mIsJsApi) {
                notifyDataSetChanged();
            }
        }

        /**
         * 当ListView数据发生变化时，调用此方法来更新ListView
         */
        public void updateListView(List<IMFriend> list) {
            // Keeps the given list reference instead of copying it.
            this.list = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            final IMFriend friend = list.get(position);
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.group_contact_selector, parent, false);
                viewHolder.tvTitle = (TextView) view.findViewById(R.id.name_of_friend);
                viewHolder.tvLetter = (TextView) view.findViewById(R.id.header_of_group_pick);
                viewHolder.ivHeadImg = (ImageView) view.findViewById(R.id.avatar_of_friend);
                viewHolder.cbState = (CheckBox) view.findViewById(R.id.checkbox_of_group_pick);
                viewHolder.item = (RelativeLayout) view.findViewById(R.id.friend_item);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The letter header is shown only on the first row of its section. The section is
            // taken from the sort letter, and the row is found by comparing getFirstChar.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                viewHolder.tvLetter.setVisibility(View.VISIBLE);
                viewHolder.tvLetter.setText(friend.getSortLetter());
            } else {
                viewHolder.tvLetter.setVisibility(View.GONE);
            }

            if (mIsFromApprove) {
                viewHolder.cbState.setVisibility(View.GONE);
            }
            viewHolder.cbState.setButtonDrawable(R.drawable.checkbox);
            if (null != viewHolder.cbState) {
                // The listener is attached again on each bind because rows are reused, and the
                // final position ties it to this row. Since it is attached before the setChecked
                // call below, restoring a reused row's state can fire it. setArrayListChecked then
                // finds the selection already matching, but the button text is refreshed and a
                // tracking event is logged.
                viewHolder.cbState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ContactAdapter.this.setArrayListChecked(list.get(position).getLoginId(), isChecked);

                        // Submit is enabled only when at least one person is checked; for example,
                        // two checked people give "确定(2)".
                        int checkedSize = checkArrayListForPersons.size();
                        if (checkedSize <= 0) {
                            mSubmit.setEnabled(false);
                        } else {
                            mSubmit.setEnabled(true);
                        }
                        mSubmit.setText(String.format("确定(%d)", checkedSize));

                        UserTrackLogger.logItemClick("lb", position + 1);
                    }
                });

                if (!mIsFromApprove) {
                    viewHolder.item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Updates the selection with the inverted state and then flips the
                            // checkbox. The checkbox listener then calls setArrayListChecked with
                            // the same state, which changes nothing more.
                            CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox_of_group_pick);
                            ContactAdapter.this.setArrayListChecked(list.get(position).getLoginId(), !cb.isChecked());
                            cb.setChecked(!cb.isChecked());
                        }
                    });
                }
                // Restores the checked state from the id list, because a reused row still shows
                // the state of its previous person.
                viewHolder.cbState.setChecked(this.checkArrayListForPersons.contains(list.get(position).getLoginId()));
            }
            viewHolder.tvTitle.setText(list.get(position).getName());

            // Loads the avatar at 48dp, with a fallback icon chosen by the friend's login id.
            SOSApplication.getGlobalImageLoader().displayImage(
                    ImageUrlHelper.getFullUrl(friend.getHeadUrl()),
                    viewHolder.ivHeadImg,
                    ImageOptionsUtil.getAvatarOptions(
                            DensityUtil.dp2px(mContext, 48.0F),
                            IMHelper.getChatHeadIcon(friend.getLoginId()))
            );
            return view;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the char code of the sort letter, for example 90 for "Z".
            return list.get(position).getSortLetter().charAt(0);
        }

        @Override
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                if (list.get(i).getFirstChar() == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return null;
        }


        public int getMembersCount() {
            return checkArrayListForPersons.size();
        }

        /**
         * Requires at least one checked person; createChat calls it only when the count is 1.
         */
        public String getFirstMember() {
            return checkArrayListForPersons.get(0);
        }

        /**
         * Every id is followed by a comma, and the result is "" when nothing is checked, which is
         * the case createGroup tests for.
         */
        private String getToBeAddMembers() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < checkArrayListForPersons.size(); i++) {
                sb.append(checkArrayListForPersons.get(i)).append(",");
            }
            return sb.toString();
        }

        /**
         * Returns the adapter's live list, so changes made by the caller change the selection.
         */
        public List<String> getCheckArrayListForPersons() {
            return checkArrayListForPersons;
        }

        /**
         * Caches the row's child views so a reused row skips findViewById.
         */
        final class ViewHolder {
            TextView tvTitle;
            TextView tvLetter;
            ImageView ivHeadImg;
            CheckBox cbState;
            RelativeLayout item;
        }
    }

    /**
     * Hides the soft keyboard during a mostly vertical drag over the list. Each move event counts
     * as vertical when it moves less than 2 px sideways and more than 2 px up or down. For
     * example, dx 1 and dy 5 hide the keyboard, while dx 3 does not.
     */
    private class HideInputOntouchListener implements View.OnTouchListener {
        float lastY;
        float lastX;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastY = y;
                    lastX = x;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaY = Math.abs(y - lastY);
                    float deltaX = Math.abs(x - lastX);
                    // Deltas are measured between successive move events, not from the first
                    // touch.
                    lastY = y;
                    lastX = x;
                    if (deltaX < 2 && deltaY > 2) {
                        try {
                            if (imManager.isActive()) {
                                View view = getCurrentFocus();
                                //如果有焦点，则关闭键盘，也可以隐藏光标
                                if (view != null) {
                                    imManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    view.clearFocus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }


            return false; // 为了让这个点击同时还能被传递给ListView

        }

    }

    @Override
    public String getUserTrackPageName() {
        return mUserTrackPageName;
    }
}
