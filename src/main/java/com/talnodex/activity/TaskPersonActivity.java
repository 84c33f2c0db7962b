/*
 * Shows the people on a task, the creator and each executor, as a searchable contact list.
 * initView reads the creator id and a comma-separated executor id string from the launching
 * Intent. It looks each id up in the application's friend map and builds one role-tagged item per
 * known id into items, which the adapter shows above a footer that counts them. Each keystroke in
 * the search box reaches filterContacts through onTextChanged, which pushes a filtered view of
 * items to the adapter and updates the footer count or the no-result text. Tapping a row opens
 * ContactInfoActivity for that row's contact id.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ContactListAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.PinyinHelper;
import com.talnodex.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务人员列表
 */
@NickName("rylb")
public class TaskPersonActivity extends BaseActivity implements TextWatcher{

    private ListView listView;
    private TextView totalNumber;
    private View footer;
    private TextView noResultText;
    private ClearEditText searchEdit;
    private ContactListAdapter adapter;
    /**
     * Every person built by initView, creator first and then executors in the order of the id
     * string; filtering never changes this list, it only changes what the adapter shows.
     */
    private List<ContactListAdapter.ContactItem> items= new ArrayList<ContactListAdapter.ContactItem>();
    private PinyinHelper pinyin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pinyin = PinyinHelper.getInstance();
        // listView is assigned only in initView in this class, so it must already be bound when
        // this runs after super.onCreate.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is logged 1-based, so the first row is recorded as 1.
                VdsAgent.onItemClick(this, parent, view, position, id);
                /*用户行为轨迹记录*/
                UserTrackLogger.recordListItemClick("lb", position+1);
                Intent intent = new Intent(TaskPersonActivity.this, ContactInfoActivity.class);
                // The footer is added as non-selectable, so positions here fall only on contact
                // rows of the adapter's current, possibly filtered, list.
                intent.putExtra("im_contact_id", adapter.getContactItem(position).getContactId());
                startActivity(intent);
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        initTopBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        searchEdit = (ClearEditText)findViewById(R.id.search_group_name);
        listView = (ListView)findViewById(R.id.listview_select_group);
        adapter = new ContactListAdapter(this);
        listView.setAdapter(adapter);
        String createPerson = getIntent().getStringExtra("createLoginId");
        String taskPerson = getIntent().getStringExtra("executeLoginId");
        // Maps a login id to the friend record that supplies name, phone, department and avatar
        // for each row.
        Map<String, IMFriend> friends = SOSApplication.getInstance().getAllFriends();
        // The creator row is added only when the id is non-empty and present in the friend map; an
        // unknown id adds no row.
        if (!TextUtils.isEmpty(createPerson)) {
            IMFriend friend = friends.get(createPerson);
            if (friend != null) {
                ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                item.setContactId(createPerson);
                item.setRoleTag("创建者");//条目添加标识
                item.setName(friend.getName());
                item.setTelephone(friend.getTelephone());
                item.setDepartment(friend.getDepartment());
                item.setHeadUrl(friend.getHeadUrl());
                items.add(item);
            }
        }
        if (!TextUtils.isEmpty(taskPerson)) {
            // Splits on commas with no trimming, so "u1,u2" gives ids "u1" and "u2", and a space
            // after a comma stays part of the next id.
            String[] temp = taskPerson.split("\\,");
            // Skips the executors only when the list is exactly the creator's id. Example: creator
            // "u1" and executors "u1" give one row, but executors "u1,u2" give three rows, with u1
            // tagged both as creator and as executor.
            if (!isCreatorOnly(createPerson, temp)) {/*同一人即是创建者又是执行者*/
                for (String str : temp) {
                    if (friends != null) {
                        IMFriend friend = friends.get(str);
                        if (friend != null) {
                            ContactListAdapter.ContactItem item = new ContactListAdapter.ContactItem();
                            item.setContactId(str);
                            item.setRoleTag("执行人");//条目添加标识
                            item.setName(friend.getName());
                            item.setTelephone(friend.getTelephone());
                            item.setDepartment(friend.getDepartment());
                            item.setHeadUrl(friend.getHeadUrl());
                            items.add(item);
                        }
                    }
                }
            }
        }
        adapter.setContacts(items);
        footer = inflater.inflate(R.layout.taskperson_listview_footer, listView, false);
        // Added as non-selectable so tapping the count line does not trigger the item click
        // handler.
        listView.addFooterView(footer, null, false);
        totalNumber = (TextView)footer.findViewById(R.id.total_number);
        // Shows the size of the unfiltered list; filterContacts rewrites this text with the
        // filtered count.
        totalNumber.setText(String.format(context.getString(R.string.total_taskperson), items.size()));
        // Registered only after items is filled, so the first filter pass always sees the complete
        // list.
        searchEdit.addTextChangedListener(this);

        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                /*用户行为轨迹记录*/
                UserTrackLogger.recordTitleClick("search");
            }
        });
    }

    //判断是否只是创建者，创建者是否与执行者相同
    private boolean isCreatorOnly(String createrId, String[] taskerIds){
        // True only for a one-element array whose single id equals the creator id; a null creator
        // id makes it false.
        if(taskerIds!=null && taskerIds.length == 1 && taskerIds[0].equals(createrId)){
            return true;
        }
        return false;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_task_assign_person;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Refilters on every text change, including when the clear button empties the field.
        filterContacts(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 顶部栏的返回按钮与标题
     */
    private void initTopBar() {
        TextView goBack = (TextView) findViewById(R.id.top_left_text);
        TextView groupFormName = (TextView) findViewById(R.id.top_activity_name);
        // noResultText is bound here, and filterContacts relies on it being set before the first
        // keystroke.
        noResultText = (TextView) findViewById(R.id.no_result_text);
        goBack.setText("返回");
        groupFormName.setText("人员");
        findViewById(R.id.top_right_text).setVisibility(View.GONE);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                /*用户行为轨迹记录*/
                UserTrackLogger.recordTitleClick("fh");
                finish();
            }
        });
    }

    /**
     * Builds the subset of items matching the query and hands it to the adapter, toggling the
     * footer and no-result text. A name matches if it contains the lowercased query, or if its
     * pinyin or pinyin initials from PinyinHelper, lowercased, start with the query.
     */
    private void filterContacts(String condition) {
        List<ContactListAdapter.ContactItem> filterItems= new ArrayList<ContactListAdapter.ContactItem>();
        if (TextUtils.isEmpty(condition)) {
            // An empty query shows the complete list by passing the items list itself rather than
            // a copy.
            filterItems = items;
        } else {
            filterItems.clear();
            // Only the query is lowercased. The raw name check is therefore case-sensitive for
            // Latin letters, while the two pinyin checks compare lowercase to lowercase.
            condition=condition.toLowerCase();
            for (ContactListAdapter.ContactItem item : items) {
                String name = item.getName();
                if (name.contains(condition) || pinyin.getPinyin(name).toLowerCase().startsWith(condition) || pinyin.getPinyinInitials(name).toLowerCase().startsWith(condition))
                {filterItems.add(item);}
            }
        }
        if (filterItems != null) {
            // With no match, the footer is hidden so a count of 0 is never shown next to the
            // no-result text.
            if (filterItems.size() == 0) {
                noResultText.setVisibility(View.VISIBLE);
                footer.setVisibility(View.GONE);
            }else {
                noResultText.setVisibility(View.GONE);
                footer.setVisibility(View.VISIBLE);
                totalNumber.setText(String.format(context.getString(R.string.total_taskperson), filterItems.size()));
            }
            adapter.updateContacts(filterItems);
        }
    }
}
