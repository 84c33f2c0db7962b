/*
 * Shows the user's contacts as a letter-indexed list and acts on a tap in one of three modes.
 * Before the fragment's activity is created, the caller sets the mode, the forward payload and the
 * org code. Next, initView wires up the list, side bar, header and filter box, and refreshContacts
 * loads items. That load repeats on each visibility callback and on each ImRefresh event received
 * while resumed. refreshContacts turns friends (and, in mode 1, groups) into Contact items,
 * assigns each a section letter, sorts them and hands them to the adapter. filterContacts narrows
 * that same list as the user types.
 */
package com.talnodex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alipay.mobilesecuritysdk.deviceID.LOG;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ContactAdapter;
import com.talnodex.adapter.ContactAdapter.Contact;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.IMSearchActivity;
import com.talnodex.activity.SelectGroupActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.OrgModle;
import com.talnodex.log.Logger;
import com.talnodex.handler.OrgDao;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ImRefresh;
import com.talnodex.sales.R;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.PinyinHelper;
import com.talnodex.widget.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContactFragment extends BasePageFragment implements SectionIndexer {

    /**
     * Read by initView, so it must be set before onActivityCreated; changing it afterwards does
     * not add or remove the header or toggle the filter box.
     */
    private int mode = 0; //0单纯浏览，1，转发模式,2 选人模式

    private ListView listView;

    private InputMethodManager inputMethodManager;

    private ContactAdapter contactAdapter;
    /**
     * Full, sorted list from the last refresh; filterContacts and the SectionIndexer methods read
     * it, and it is replaced rather than mutated on each refresh.
     */
    private List<Contact> contacts;
    private PinyinHelper pinyinHelper;
    private PinyinComparator contactComparator;

    /**
     * When both forward fields are set, only the id is passed on to the chat screen.
     */
    private String forwardMsgId;
    private EMMessage forwardMessage;
    private TextView noResultText;
    private View rootView;

    //ORGCODE
    private String orgCode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setForwardMsgId(String forwardMsgId) {
        this.forwardMsgId = forwardMsgId;
    }

    public void setForwardMessage(EMMessage forwardMessage) {
        this.forwardMessage = forwardMessage;
    }

    /**
     * Only used in mode 2; a non-empty code limits the list to friends whose user code matches an
     * org returned for it.
     */
    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    @Override
    protected String getNickName() {
        // A tag is returned only in browse mode; the other modes return null.
        if (mode == 0) {
            return "gttxl";
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first because refreshContacts uses the pinyin helper, the comparator
        // and the adapter created there.
        initView();
        refreshContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so ImRefresh events posted while paused do not trigger a
        // reload.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentVisible() {
        // Reloads each time the page becomes visible, so friend or group changes made elsewhere
        // show up without an event.
        refreshContacts();
    }


    /**
     * The whole setup sits in one try block, so any exception is logged and every step after the
     * failing one is skipped, leaving later views unwired.
     */
    private void initView() {
        try {
            TouchScrollListener listener;
            noResultText = (TextView) rootView.findViewById(R.id.no_result_text);

            pinyinHelper = PinyinHelper.getInstance();
            contactComparator = new PinyinComparator();

            TextView dialog = (TextView) rootView.findViewById(R.id.dialog);
            SideBar sidBar = (SideBar) rootView.findViewById(R.id.sidrbar);
            sidBar.setTextView(dialog);


            sidBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                @Override
                public void onTouchingLetterChanged(String s) {
                    // The arrow entry jumps to the very top, including the header; a letter jumps
                    // to its first contact, offset by the header count (1 in mode 0, 0 otherwise).
                    if (s.equals("↑")) {
                        listView.setSelection(0);
                    } else {
                        // This asks the adapter, not this fragment's SectionIndexer; -1 means no
                        // contact has that letter, and the selection is left unchanged.
                        int position = contactAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            listView.setSelection(position + listView.getHeaderViewsCount());
                        }
                    }
                }
            });


            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_list_header, listView, false);
            View headime = headerView.findViewById(R.id.im_search);
            headime.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent searchIntent = new Intent(getActivity(), IMSearchActivity.class);
                    searchIntent.putExtra("search_what", "search_contact");
                    startActivity(searchIntent);
                    UserTrackLogger.trackClick("search");
                }
            });

            ImageView contact_group_img = (ImageView) headerView.findViewById(R.id.contact_group_img);
            SOSApplication.getGlobalImageLoader().displayImage("drawable://" + IMHelper.getDefaultGroupImage(), contact_group_img, ImageOptionsUtil.createDisplayOptions(DensityUtil.dip2px(getContext().getApplicationContext(), 48.0F), IMHelper.getDefaultGroupImage()));

            RelativeLayout re_chatroom = (RelativeLayout) headerView.findViewById(R.id.re_chatroom);
            re_chatroom.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(getActivity(), SelectGroupActivity.class);
                    startActivity(intent);
                    UserTrackLogger.trackClick("ql");
                }
            });
            // Kept for TouchScrollListener, which hides the keyboard when the list is dragged
            // vertically.
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            listView = (ListView) rootView.findViewById(R.id.country_lvcountry);

            // The header (search entry and group row) exists only in browse mode, which is why
            // only the mode 0 click branch subtracts one from the position.
            if (mode == 0) {
                listView.addHeaderView(headerView);
            }

            listener = new TouchScrollListener();
            // Attached as a touch listener that returns false, so the list still scrolls and
            // receives clicks.
            listView.setOnTouchListener(listener);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    Contact contact;
                    Intent intent;
                    // Forward mode: opens a chat with the tapped user or group, carries the
                    // message to forward, and closes this screen.
                    if (mode == 1) {
                        intent = new Intent(getActivity(), ChatActivity.class);
                        contact = (Contact) contactAdapter.getItem(position);
                        // type 0: user, 1: group
                        if (contact.getType() == 0) {
                            intent.putExtra("userId", contact.getUid());
                            intent.putExtra("nick", contact.getName());
                            intent.putExtra("chatType", EMMessage.ChatType.Chat.ordinal());
                        } else if (contact.getType() == 1) {
                            intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                            intent.putExtra("groupId", contact.getUid());
                            intent.putExtra("chatType", EMMessage.ChatType.GroupChat.ordinal());
                        }

                        // The id takes precedence; the message object is sent only when no id was
                        // given.
                        if (forwardMsgId != null) {
                            intent.putExtra("forward_msg_id", forwardMsgId);
                        } else if (forwardMessage != null) {
                            intent.putExtra("forward_message", forwardMessage);
                        }

                        startActivity(intent);
                        getActivity().finish();
                    } else if (mode == 2) {
                        // Select mode: returns the tapped friend's name and user code to the
                        // calling activity as a two-element string array.
                        contact = (Contact) contactAdapter.getItem(position);
                        intent = new Intent();
                        // The friend is looked up again by uid in the application's friend map, so
                        // the result comes from that map rather than from the Contact item.
                        IMFriend friend = SOSApplication.getInstance().getFriendMap().get(contact.getUid());
                        intent.putExtra("result", new String[]{friend.getName(), friend.getUserCode()});
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        // Position 0 is the header row; for any other row the adapter index is
                        // position - 1, e.g. tapping position 3 opens the contact at adapter index
                        // 2.
                        if (position != 0 && position != contacts.size() + 1) {
                            intent = new Intent(getActivity(), ContactInfoActivity.class);
                            Contact contact2 = (Contact) contactAdapter.getItem(position - 1);
                            String uid = contact2.getUid();
                            intent.putExtra("im_contact_id", uid);
                            Logger.log("Enter ContactDetail", "id:" + uid);
                            startActivity(intent);
                            UserTrackLogger.trackItemClick("yhtx", position);
                        }
                    }
                }
            });

            // Starts empty; refreshContacts fills the adapter right after initView returns.
            contacts = new ArrayList<Contact>();
            contactAdapter = new ContactAdapter(getActivity(), contacts, mode);
            listView.setAdapter(contactAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            EditText filterEdit = (EditText) rootView.findViewById(R.id.filter_edit);
            filterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on each keystroke, using the full text of the box each time.
                    filterContacts(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Browse mode shows the header search entry, which opens a separate search screen; the
            // other modes show the inline filter box instead.
            if (mode == 0) {
                headime.setVisibility(View.VISIBLE);
                filterEdit.setVisibility(View.GONE);
            } else {
                headime.setVisibility(View.GONE);
                filterEdit.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // The stack trace is turned into a string so it can go through the app logger.
            Logger.log("testAt", "init contact view exception: " + LOG.getStackString(e));
        }
    }

    /**
     * Runs on the main thread because of the method name convention, so touching the adapter here
     * is allowed.
     */
    public void onEventMainThread(ImRefresh event) {
        refreshContacts();
    }

    private void refreshContacts() {
        List<Contact> items = new ArrayList<Contact>();
        // With an org code in select mode, orgs whose code has no matching friend are skipped, so
        // the list may be shorter than the org list.
        if (mode == 2 && !TextUtils.isEmpty(orgCode)) {
            OrgDao orgDao = new OrgDao(getActivity().getApplicationContext());
            List<OrgModle> orgs = orgDao.getOrgsByCode(orgCode);
            Map<String, IMFriend> friendsByCode = SOSApplication.getInstance().getUserCodeFriends();
            for (OrgModle org : orgs) {
                IMFriend friend = friendsByCode.get(org.getCode());
                if (friend != null) {
                    items.add(friendToItem(friend));
                }
            }
        } else {
            // With no org code, every friend is listed; groups are added only in forward mode.
            fillFriends(items);
            if (mode == 1) {
                fillGroups(items);
            }
        }
        // Replaces the field, so a filter typed before the refresh is not reapplied to the new
        // list.
        contacts = buildIndex(items);
        // Orders by the first character of the name, putting empty names last; e.g. "Li" vs
        // "Zhang" gives 'L' - 'Z' = -14, so "Li" comes first.
        Collections.sort(contacts, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                Contact contact1 = (Contact) arg0;
                Contact contact2 = (Contact) arg1;
                return compareContacts(contact1, contact2);
            }

            public int compareContacts(Contact contact1, Contact contact2) {
                String string1 = contact1.getName();
                String string2 = contact2.getName();
                if (TextUtils.isEmpty(string1) && TextUtils.isEmpty(string2)) {
                    return 0;
                } else if (TextUtils.isEmpty(string1)) {
                    return 1;
                } else if (TextUtils.isEmpty(string2)) {
                    return -1;
                } else {
                    return string1.charAt(0) - string2.charAt(0);
                }
            }
        });
        // Collections.sort is stable, so this second sort sets the final order and keeps ties in
        // the first-character order above.
        Collections.sort(contacts, contactComparator);
        // The adapter receives the same list object that filterContacts later reads and sorts.
        contactAdapter.updateContacts(contacts);
    }

    /**
     * Friends become type 0 items keyed by login id; the section and sort letter set here are
     * overwritten later by buildIndex.
     */
    private Contact friendToItem(IMFriend friend) {
        Contact contact = new Contact();
        contact.setUid(friend.getLoginId());
        contact.setDepartment(friend.getDepartment());
        contact.setSection(friend.getFirstChar());
        contact.setAvatarUrl(friend.getHeadUrl());
        contact.setName(friend.getName());
        contact.setPhone(friend.getTelephone());
        contact.setSortLetter(friend.getSortLetter());
        contact.setType(0);
        // Hidden is true only when the friend's flag is exactly "1"; null or any other value
        // leaves the phone shown.
        contact.setHidden("1".equals(friend.getIsHiddenPhoneNo()) ? true : false);
        // The 48dp size is converted to pixels for the avatar, and the fallback image depends on
        // the friend's login id.
        contact.setDisplayOptions(ImageOptionsUtil.createDisplayOptions(DensityUtil.dip2px(getContext().getApplicationContext(), 48.0F), IMHelper.getDefaultUserImage(friend.getLoginId())));
        return contact;
    }

    /**
     * Groups become type 1 items keyed by group id, with the description used as the department
     * and the phone never hidden.
     */
    private Contact groupToItem(IMGroup group) {
        Contact contact = new Contact();
        contact.setUid(group.getImGroupId());
        contact.setDepartment(group.getDesc());
        contact.setSection(group.getFirstChar());
        contact.setAvatarUrl(group.getGroupImage());
        contact.setName(group.getName());
        contact.setSortLetter(group.getSortLetter());
        contact.setType(1);
        contact.setHidden(false);
        // Groups always fall back to the shared default group image.
        contact.setDisplayOptions(ImageOptionsUtil.createDisplayOptions(DensityUtil.dip2px(getContext().getApplicationContext(), 48.0F), IMHelper.getDefaultGroupImage()));
        return contact;
    }

    private void fillFriends(List<Contact> items) {
        Collection<IMFriend> friends = SOSApplication.getInstance().getFriendMap().values();
        for (IMFriend friend : friends) {
            items.add(friendToItem(friend));
        }
    }

    private void fillGroups(List<Contact> items) {
        Collection<IMGroup> groups = SOSApplication.getInstance().getGroupMap().values();
        for (IMGroup group : groups) {
            items.add(groupToItem(group));
        }
    }

    /**
     * Assigns each item a section letter from the pinyin of its name and returns the items in
     * their input order; a null input gives an empty list.
     */
    private List<Contact> buildIndex(List<Contact> contacts) {
        String pinyin;
        List<Contact> resultList = new ArrayList<Contact>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (!TextUtils.isEmpty(contact.getName())) {
                    pinyin = pinyinHelper.toPinyin(contact.getName());
                    // Only users get a real letter; groups, and names whose pinyin is empty,
                    // always go under '#'.
                    if (!TextUtils.isEmpty(pinyin) && contact.getType() == 0) {
                        // The first pinyin character is upper-cased, e.g. a pinyin of "wang" gives
                        // sort letter "W" and section 'W'; a digit or symbol fails the A-Z check
                        // and becomes '#'.
                        String firstChar = pinyin.substring(0, 1).toUpperCase();
                        if (firstChar.matches("[A-Z]")) {// 如果不在A-Z中则默认为“#“
                            contact.setSortLetter(firstChar);
                            contact.setSection(firstChar.charAt(0));
                        } else {
                            contact.setSortLetter("#");
                            contact.setSection('#');
                        }
                    } else {
                        contact.setSortLetter("#");
                        contact.setSection('#');
                    }
                } else {
                    contact.setSortLetter("#");
                    contact.setSection('#');
                }
                resultList.add(contact);
            }
        }
        return resultList;
    }

    /**
     * An item matches when its lower-cased name contains the keyword, or when its pinyin or pinyin
     * abbreviation starts with it, e.g. "zs" matches a name whose abbreviation begins with "zs".
     */
    private void filterContacts(String keyword) {
        List<Contact> filteredList = new ArrayList<Contact>();
        if (TextUtils.isEmpty(keyword)) {
            // An empty keyword reuses the full list itself, so the sort below reorders the
            // contacts field in place.
            filteredList = contacts;
        } else {
            filteredList.clear();
            keyword = keyword.toLowerCase();
            for (Contact item : contacts) {
                if (TextUtils.isEmpty(item.getName())) {
                    // Items with no name can never match a non-empty keyword.
                    continue;
                }
                String name = item.getName().toLowerCase();
                if (name.contains(keyword) || pinyinHelper.toPinyin(name).startsWith(keyword) || pinyinHelper.getPinyinAbbr(name).startsWith(keyword)) {
                    filteredList.add(item);
                }
            }
        }
        // Re-sorted so the filtered rows keep the same order as the full list.
        Collections.sort(filteredList, contactComparator);
        contactAdapter.updateContacts(filteredList);

        // In browse mode an empty result hides the group row and shows the no-result text; any
        // match reverses both.
        if (filteredList.size() == 0) {
            if (mode == 0) {
                listView.findViewById(R.id.re_chatroom).setVisibility(View.GONE);
                noResultText.setVisibility(View.VISIBLE);
            }
        } else {
            if (mode == 0) {
                listView.findViewById(R.id.re_chatroom).setVisibility(View.VISIBLE);
                noResultText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard when the user drags the list mostly vertically, so the filter box
     * gives way to scrolling.
     */
    private class TouchScrollListener implements View.OnTouchListener {

        /**
         * Position of the previous touch event; reset on each ACTION_DOWN so the first move is
         * measured from the touch-down point.
         */
        float lastY, lastX;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Deltas are between consecutive events, e.g. moving from (100, 200) to (101,
                    // 210) gives dx 1 and dy 10, which counts as vertical.
                    float dy = Math.abs(y - lastY);
                    float dx = Math.abs(x - lastX);
                    lastY = y;
                    lastX = x;
                    // 横向滑动速度较小，说明在竖向滑动。收起键盘
                    if (dx < 2f && dy > 2f) {
                        try {
                            // Hides the keyboard only when there is a focused view, then clears
                            // its focus so the keyboard does not return at once.
                            if (inputMethodManager.isActive()) {
                                View v = getActivity().getCurrentFocus();
                                if (v != null) {
                                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                                    v.clearFocus();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Records the start point without acting, so a plain tap never hides the keyboard.
                case MotionEvent.ACTION_DOWN:
                    lastY = y;
                    lastX = x;
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            // Returning false lets the list handle the event as well, so scrolling and item clicks
            // still work.
            return false;
        }

    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        try {
            // Returns the section character of the item at that index in the full list, or 0 when
            // the list is empty or the index is out of range.
            return contacts.size() > 0 ? (char) contacts.get(position).getSection() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan of the full list, not the filtered one, returning the first index whose
        // section equals the given character.
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getSection() == section) {
                return i;
            }
        }
        // -1 means no contact is filed under that section.
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
