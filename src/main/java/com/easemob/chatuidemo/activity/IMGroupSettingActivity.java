/*
 * Shows and edits the settings of one group chat: its member grid, its name, five on/off switches,
 * history search and clearing, and a bottom button to leave or dissolve the group. The group is
 * read from the application-wide map returned by SOSApplication.getInstance().getGroups(), keyed
 * by the id passed in INTENT_GROUP_ID, and the current user's role comes from the group's owner
 * list and its comma-separated non-fixed member string. Requests to add or remove members, rename
 * or dissolve go through GroupOperationHandler, and their progress and outcome arrive later as
 * EventBus events handled by the onEventMainThread overloads. Those handlers show or dismiss a
 * progress dialog and refresh the grid. The activity receives events only between onResume and
 * onPause, and onCreate must build the views and the adapter before onResume rebuilds the member
 * list.
 */
package com.easemob.chatuidemo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.GroupSettings;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.im.dao.IMGroupInfo;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.NewGroupMemberMessage;
import com.talnodex.messages.NewGroupNameMessage;
import com.talnodex.messages.RMGroupMemberMessage;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity that owns the member grid and the settings rows; it is also the click listener for
 * those rows, and onClick tells them apart by view id.
 */
public class IMGroupSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra holding the group id; onCreate looks the group up in the application cache by
     * this value.
     */
    public static final String INTENT_GROUP_ID = "intent_group_id";
    /**
     * Request code used when the add cell starts the member picker; onActivityResult acts only on
     * this code.
     */
    public static final int REQUEST_CODE_ADD_USER = 0;
    public static final int REQUEST_CODE_EXIT = 1;
    public static final int REQUEST_CODE_EXIT_DELETE = 2;
    public static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
    public static final int REQUEST_CODE_ADD_TO_BALCKLIST = 4;
    public static final int REQUEST_CODE_EDIT_GROUPNAME = 5;
    /**
     * bt_exit lets a removable member leave; bt_del lets a creator or manager of a type-0 group
     * dissolve it. initDataSource decides which one, if either, is visible.
     */
    private Button bt_exit, bt_del;

    private String mGroupId;
    private String PreferenceKey_rcvworkcondition;
    private TextView mGroupName;
    private LinearLayout mRlGroupName;

    // 组成员列表
    private List<GroupBean> mData;
    protected Context mContext;
    /**
     * Ids from owner-list entries of type 0; cleared and refilled on every initDataSource call.
     */
    protected List<String> mGroupCreates = new ArrayList<String>();
    /**
     * Ids from owner-list entries of type 1; only these users get the rename row, and these
     * members never get a delete badge.
     */
    protected List<String> mGroupManagers = new ArrayList<String>();
    /**
     * Ids parsed from the group's comma-separated non-fixed member string; only these members can
     * get a delete badge or see the exit button. It starts empty and keeps its last parsed value
     * when the string is empty.
     */
    protected List<String> mRemovableMembers = new ArrayList<String>();
    /**
     * True when the current user is in either owner list; it enables the remove cell in the grid
     * and, for type-0 groups, the dissolve button.
     */
    protected boolean isManager;
    protected boolean isNewer;// 当前用户是否属于可移除的成员

    /**
     * Copied from the group in initDataSource; a default group shows only member cells, with no
     * add or remove cell.
     */
    protected boolean isDefaultGroup;
    protected String mySelf_loginId;
    private IMGroup mGroup;
    private GridView mGridView;
    private GroupAdapter mAdapter;
    private TextView top_activity_name;
    /**
     * Set by the first move event of a gesture and cleared by its up event, so only a tap without
     * movement leaves delete mode.
     */
    private boolean isTouchMoving;
    DialogHelper.OnBottomButtonClickListener bottomButtonListener = new DialogHelper.OnBottomButtonClickListener() {
        @Override
        public void onDialogBottonButtonClick() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The group must be looked up before initView, which reads its settings to pick switch
        // icons; initData then creates the adapter that onResume refreshes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);
        mContext = this;
        mGroupId = getIntent().getStringExtra(INTENT_GROUP_ID);
        mGroup = SOSApplication.getInstance().getGroups().get(mGroupId);
        PreferenceKey_rcvworkcondition = "receiveWorkingCondition" + mGroupId;
        mySelf_loginId = UserSession.getLoginId();
        initView();
        initData();
    }

    @Override
    public String getUserTrackPageName() {
        // The tracking page name depends only on whether the group is a default group.
        return mGroup.isDefaultGroup() ? "qyqlsz" : "yhqlsz";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so events reach this screen only while it is
        // in front and each resume can register again without a duplicate registration.
        EventBus.getDefault().unregister(this);
    }

    private void initView() {

        mGridView = (GridView) findViewById(R.id.group_gridview);

        findViewById(R.id.top_left_text).setOnClickListener(this);
        mGroupName = (TextView) findViewById(R.id.change_group_name);
        mRlGroupName = (LinearLayout) findViewById(R.id.rl_group_name);

        // Each switch row has a pair of icons, one meaning off and one meaning on; exactly one of
        // each pair is made visible from the group's current settings.
        if (mGroup.getGroupSettings().isShowGroupMemuserName()) {
            findViewById(R.id.iv_hide_groupname).setVisibility(View.GONE);
            findViewById(R.id.iv_show_groupname).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_hide_groupname).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_show_groupname).setVisibility(View.GONE);

        }
        if (mGroup.getGroupSettings().isReceiveWorkState()) {
            findViewById(R.id.iv_hide_working_condition).setVisibility(View.GONE);
            findViewById(R.id.iv_show_working_condition).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.iv_hide_working_condition).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_show_working_condition).setVisibility(View.GONE);

        }
        if (mGroup.getGroupSettings().isSendWorkState()) {
            findViewById(R.id.iv_hide_send_working_condition).setVisibility(View.GONE);
            findViewById(R.id.iv_send_working_condition).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.iv_hide_send_working_condition).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_send_working_condition).setVisibility(View.GONE);

        }
        if (mGroup.getGroupSettings() != null && mGroup.getGroupSettings().isTop()) {
            findViewById(R.id.iv_hide_ahead).setVisibility(View.GONE);
            findViewById(R.id.iv_show_ahead).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.iv_hide_ahead).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_show_ahead).setVisibility(View.GONE);
        }
        if (mGroup.getGroupSettings() != null && mGroup.getGroupSettings().isNodisturbing()) {
            findViewById(R.id.iv_hide_block_groupmsg).setVisibility(View.GONE);
            findViewById(R.id.iv_show_block_groupmsg).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.iv_hide_block_groupmsg).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_show_block_groupmsg).setVisibility(View.GONE);

        }
        findViewById(R.id.group_search_records).setOnClickListener(this);
        findViewById(R.id.group_clear_records).setOnClickListener(this);
        bt_exit = (Button) findViewById(R.id.btn_exit_grp);
        bt_del = (Button) findViewById(R.id.btn_exitdel_grp);
        // In restricted mode both bottom buttons are hidden here.
        if (AppConfig.isRestrictedMode()) {
            bt_del.setVisibility(View.GONE);
            bt_exit.setVisibility(View.GONE);
        }
        top_activity_name = (TextView) findViewById(R.id.top_activity_name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds members and roles every time the screen returns, so changes made on other
        // screens show up; it also leaves delete mode and puts the member count in the title, e.g.
        // "聊天信息(5)" for five members.
        Log.i("IM", "imgroupsettig activity onResume");
        // Registration must be in place before this screen sends any request, or the status events
        // for that request would not be received here.
        EventBus.getDefault().register(this);
        initDataSource(mGroupId);
        // Delete mode is reset on every return so badges never survive a trip to another screen.
        mAdapter.isDeleteMode = false;
        mAdapter.notifyDataSetChanged();
        top_activity_name.setText("聊天信息(" + (mData != null ? mData.size() : 0) + ")");
    }

    private void initData() {
        mGroupId = getIntent().getStringExtra(INTENT_GROUP_ID);
        // mData is the very list handed to the adapter, so later code refills it in place and
        // calls notifyDataSetChanged instead of replacing it.
        mData = new ArrayList<GroupBean>();
        mAdapter = new GroupAdapter(this, mData);
        // The reserved name "群聊" is shown as "未命名", the same rule the rename event handler uses.
        if (mGroup != null && !"群聊".equals(mGroup.getGroupName())) {
            mGroupName.setText(mGroup.getGroupName());
        } else {
            mGroupName.setText("未命名");
        }
        mGridView.setAdapter(mAdapter);
        mGridView.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only an up event with no move before it counts as a tap; a tap on the grid while
                // in delete mode leaves delete mode and redraws all cells without badges.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    isTouchMoving = true;
                if (!isTouchMoving && event.getAction() == MotionEvent.ACTION_UP) {
                    if (mAdapter.isDeleteMode) {
                        mAdapter.isDeleteMode = false;
                        mAdapter.notifyDataSetChanged();
                        top_activity_name.setText("聊天信息(" + (mData != null ? mData.size() : 0) + ")");
                    }
                }
                // Reset for the next gesture; it comes after the tap check so that check still
                // sees whether this gesture moved.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isTouchMoving = false;
                }
                // Returning true consumes each event that reaches this listener, so the grid's own
                // touch handling does not run for it.
                return true;
            }
        });

        // The row containers take the clicks, and onClick dispatches on their ids.
        RelativeLayout rl_switch_groupname_mode = (RelativeLayout) findViewById(R.id.rl_switch_groupname_mode);
        RelativeLayout rl_switch_receive_working_condition = (RelativeLayout) findViewById(R.id.rl_switch_receive_working_condition);
        RelativeLayout rl_switch_send_working_condition = (RelativeLayout) findViewById(R.id.rl_switch_send_working_condition);
        RelativeLayout rl_switch_ahead_group = (RelativeLayout) findViewById(R.id.rl_switch_ahead_group);
        RelativeLayout rl_switch_block_groupmsg = (RelativeLayout) findViewById(R.id.rl_switch_block_groupmsg);

        TextView group_search_records = (TextView) findViewById(R.id.group_search_records);
        TextView group_clear_records = (TextView) findViewById(R.id.group_clear_records);

        rl_switch_groupname_mode.setOnClickListener(this);
        rl_switch_receive_working_condition.setOnClickListener(this);
        rl_switch_send_working_condition.setOnClickListener(this);
        rl_switch_ahead_group.setOnClickListener(this);
        rl_switch_block_groupmsg.setOnClickListener(this);

        group_search_records.setOnClickListener(this);
        group_clear_records.setOnClickListener(this);

    }

    /**
     * Reloads the group from the cache by the field mGroupId and refills mData with its members;
     * called after a member add or removal succeeds. Unlike initDataSource it does not recompute
     * roles or the bottom buttons.
     */
    private void initGroupDataAndRefreshList(final String groupId) {
        if (mGroup != null) {
            mGroup = SOSApplication.getInstance().getGroups().get(mGroupId);
            Set<IMFriend> mMembers = mGroup.getMemberSet();
            mData.clear();
            for (IMFriend f : mMembers) {
                GroupBean bean = new GroupBean();
                bean.setName(f.getName());
                bean.setUserId(f.getLoginId());
                bean.setUrl(f.getHeadUrl());
                Log.i("IM", "group member: " + f.getName());
                mData.add(bean);
            }
            // Re-parsed so delete badges follow the new non-fixed member list; e.g. "a,b," yields
            // a and b, since String.split drops trailing empty strings.
            if (!TextUtils.isEmpty(mGroup.getNonFixedMembers())) {
                mRemovableMembers = Arrays.asList(mGroup.getNonFixedMembers().split(
                        ","));
            }
            // 刷新列表
            mAdapter.notifyDataSetChanged();
            top_activity_name.setText("聊天信息(" + (mData != null ? mData.size() : 0) + ")");
        }
    }

    /**
     * Rebuilds members, roles and the bottom button from mGroup. The adapter's getCount and
     * getView depend on isDefaultGroup, isManager and mRemovableMembers, so these must be set
     * before the list is drawn.
     */
    private void initDataSource(final String groupId) {
        // Nothing is rebuilt when the group was not found in the cache.
        if (mGroup != null) {

            Set<IMFriend> mMembers = mGroup.getMemberSet();

            mData.clear();
            for (IMFriend f : mMembers) {
                GroupBean bean = new GroupBean();
                bean.setName(f.getName());
                bean.setUserId(f.getLoginId());
                bean.setUrl(f.getHeadUrl());
                mData.add(bean);
            }
            isDefaultGroup = mGroup.isDefaultGroup();

            mGroupManagers.clear();
            mGroupCreates.clear();
            // Type 1 entries go to the managers list, type 0 to the creators list, and any other
            // type is ignored; a group may list several of either.
            if (mGroup.getOwnerList() != null) {
                //群主可以有多个
                for (IMGroupInfo i : mGroup.getOwnerList()) {
                    if (i.getType() == 1) {
                        mGroupManagers.add(i.getOwnerId());
                    } else if (i.getType() == 0) {
                        mGroupCreates.add(i.getOwnerId());
                    }
                }
            }

            if (!TextUtils.isEmpty(mGroup.getNonFixedMembers())) {
                mRemovableMembers = Arrays.asList(mGroup.getNonFixedMembers().split(
                        ","));
            }

            // Only managers of a non-default group get the rename click and the arrow icon;
            // creators who are not also managers do not.
            if (!isDefaultGroup && mGroupManagers.contains(mySelf_loginId)) {
                mRlGroupName.setOnClickListener(this);
                Drawable drawable = getResources().getDrawable(R.drawable.right_arrow_icon);
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    mGroupName.setCompoundDrawables(null, null, drawable, null);
                }
            }
            isManager = mGroupCreates.contains(mySelf_loginId) || mGroupManagers.contains(mySelf_loginId);
            // Ids are compared exactly as split, with no trimming, so the login id must match a
            // part of the non-fixed string character for character.
            isNewer = mRemovableMembers.contains(mySelf_loginId);

            // Button choice, in order: a creator or manager of a type-0 group gets only dissolve;
            // otherwise a removable member gets only exit; anyone else gets neither. A manager of
            // a type-0 group sees dissolve even if also removable.
            if (isManager && mGroup.getType() == 0) {
                bt_exit.setVisibility(View.GONE);
                bt_del.setVisibility(View.VISIBLE);
                bt_del.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Log.d("yanchao", "exit from group " + groupId);

                        UserTrackLogger.recordTitleClick("jsql");
                        // Confirmation dialog; only its OK button sends the dissolve request,
                        // whose progress and result come back as DestroyGroupMessage events.
                        final Dialog mDialog = new Dialog(mContext, R.style.DialogNoTitle);

                        mDialog.setContentView(R.layout.single_messsage_with_two_button);
                        TextView msgContent = (TextView) mDialog.findViewById(R.id.group_settings_message);
                        msgContent.setText("确认要解散当前群吗？");

                        mDialog.getWindow().findViewById(R.id.group_setting_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                UserTrackLogger.recordTitleClick("qx");
                                mDialog.dismiss();

                            }
                        });
                        mDialog.getWindow().findViewById(R.id.group_setting_dialog_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                UserTrackLogger.recordTitleClick("qd");
                                mDialog.dismiss();
                                // The request is sent after the dialog is dismissed, so the
                                // progress dialog shown by the status-0 event is not hidden behind
                                // it.
                                GroupOperationHandler.delGroup(mContext, mGroupId);
                            }
                        });
                        if (!(mDialog instanceof Dialog)) {
                            mDialog.show();
                        } else {
                            VdsAgent.showDialog(mDialog);
                        }
                    }
                });
            } else if (isNewer) { //除管理员或创建者之外的群成员
                bt_exit.setVisibility(View.VISIBLE);
                bt_del.setVisibility(View.GONE);
                bt_exit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        Log.d("yanchao", "exit from group " + groupId);
                        // Same two-button dialog as for dissolving, with a leave message instead.
                        final Dialog mDialog = new Dialog(mContext, R.style.DialogNoTitle);

                        mDialog.setContentView(R.layout.single_messsage_with_two_button);
                        TextView msgContent = (TextView) mDialog.findViewById(R.id.group_settings_message);
                        msgContent.setText("确认要退出当前群吗？");

                        mDialog.getWindow().findViewById(R.id.group_setting_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                mDialog.dismiss();

                            }
                        });
                        mDialog.getWindow().findViewById(R.id.group_setting_dialog_ok).setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                mDialog.dismiss();
                                // Leaving removes the current user's own id, comma-terminated like
                                // other removals; this call passes true, where removal from the
                                // grid passes false.
                                GroupOperationHandler.delGroupMembers(mContext, mGroupId, UserSession.getLoginId() + ",", true);
                            }
                        });
                        if (!(mDialog instanceof Dialog)) {
                            mDialog.show();
                        } else {
                            VdsAgent.showDialog(mDialog);
                        }
                    }
                });
            } else {
                bt_exit.setVisibility(View.GONE);
                bt_del.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Handles add-member progress for this group only: status 0 shows a progress dialog, 1
     * refreshes the grid and closes the dialog, 2 or 3 closes it and shows a failure toast. Other
     * statuses are ignored.
     */
    public void onEventMainThread(NewGroupMemberMessage event) {
        Log.d("yanchao", "NewGroupMemberMessage=" + event.getGroupName() + "  " + event.getStatus());

        if (mGroupId.equals(event.getGroupId())) {

            if (event.getStatus() == 0) { // 正在处理
                Log.d("yanchao", "NewGroupMemberMessage:process");

                DialogHelper.getInstance(this).showProgressDialog(getString(R.string.common_please_later), "正在添加成员...");
            } else if (event.getStatus() == 1) { // 服务器处理成功，更新列表显示
                Log.d("yanchao", "NewGroupMemberMessage:SUCCESS");

                // The grid is refilled before the dialog is closed, so the new members are already
                // listed when it disappears.
                initGroupDataAndRefreshList(mGroupId);
                dismissProgressDialog();
            } else if (event.getStatus() == 2 || event.getStatus() == 3) {
                Log.d("yanchao", "NewGroupMemberMessage:fail");

                dismissProgressDialog();
                Toast toast = Toast.makeText(mContext, "添加成员失败，请检测网络状态", Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast(toast);
                }
            }
        }
    }

    /**
     * This handler does not compare group ids, so removal events for any group drive this screen's
     * dialog and refresh. Status 0 shows a cancelable progress dialog, 1 refreshes the grid, 2
     * closes the dialog with a toast and 3 closes it silently.
     */
    public void onEventMainThread(RMGroupMemberMessage event) {
        if (event.getStatus() == 0) { // 正在处理
            DialogHelper.getInstance(this).showProgressDialog(getString(R.string.common_please_later), "正在删除成员...");
            DialogHelper.getInstance(this).setCancelable(true);
        } else if (event.getStatus() == 1) { // 服务器处理成功，更新列表显示
            initGroupDataAndRefreshList(mGroupId);
            dismissProgressDialog();
        } else if (event.getStatus() == 2) {
            dismissProgressDialog();
            Toast toast = Toast.makeText(mContext, "删除成员失败，请检测网络状态", Toast.LENGTH_LONG);
            if (!(toast instanceof Toast)) {
                toast.show();
            } else {
                VdsAgent.showToast(toast);
            }
        } else if (event.getStatus() == 3) {
            dismissProgressDialog();
        }

    }

    /**
     * Only events for this group are handled. On status 2 the group is reloaded from the cache
     * before the label is redrawn; for any other status the label is redrawn from the current
     * mGroup, with the reserved name shown as "未命名".
     */
    public void onEventMainThread(NewGroupNameMessage event) {
        if (mGroupId.equals(event.getGroupId())) {
            Log.d("IM", "NewGroupNameMessage: " + mGroup.getGroupName());
            if (event.getStatus() == 2) {
                Toast toast = Toast.makeText(this, "网络不给力，修改群名称失败！", Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast(toast);
                }
                mGroup = SOSApplication.getInstance().getGroups().get(mGroupId);
            }
            if (mGroup != null && !"群聊".equals(mGroup.getGroupName())) {
                mGroupName.setText(mGroup.getGroupName());
            } else {
                mGroupName.setText("未命名");
            }
        }
    }

    /**
     * Handles dissolve progress for this group: status 1 closes the open chat screen, if any, and
     * this screen, since the group no longer exists; 0 shows a cancelable progress dialog; 2
     * closes it and shows a failure toast.
     */
    public void onEventMainThread(DestroyGroupMessage event) {
        if (mGroupId.equals(event.getGroupId())) {
            if (event.getStatus() == 1) { // 服务器处理成功

                dismissProgressDialog();
                // A static reference to the chat screen lets this handler close it directly
                // instead of returning a result to it.
                if (ChatActivity.activityInstance != null) {
                    ChatActivity.activityInstance.finish();
                }
                finish();

            } else if (event.getStatus() == 0) {
                Log.d("destroygroup", "onEventMainThread@IMGroupSettingActivity  HTTP_SEND_SEND");

                DialogHelper.getInstance(this).showProgressDialog(getString(R.string.common_please_later), "正在请求解散群组...");
                DialogHelper.getInstance(this).setCancelable(true);
            } else if (event.getStatus() == 2) {
                Log.d("destroygroup", "onEventMainThread@IMGroupSettingActivity HTTP_SEND_FAIL ");
                dismissProgressDialog();
                Toast toast = Toast.makeText(this, "解散群组失败，请检查网络", Toast.LENGTH_LONG);
                if (!(toast instanceof Toast)) {
                    toast.show();
                } else {
                    VdsAgent.showToast(toast);
                }
            }
        }
    }

    /**
     * Stamps the group with the current time, puts it back into the cache under mGroupId and
     * updates the stored row only if one already exists.
     */
    private void updateGroupTime() {
        if (mGroup != null) {
            long current = System.currentTimeMillis();
            mGroup.setUpdateon(current);
            SOSApplication.getInstance().getGroups().put(mGroupId, mGroup);
            new IMGroup.GroupDao(this).updateIfExist(mGroup);
            Log.i("IM", "------update group " + mGroupId + " time: " + current);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Only results from the member picker are handled. The result code is not checked, so only
        // a null intent or an empty "newmembers" string skips the request.
        switch (requestCode) {
            case REQUEST_CODE_ADD_USER:// 添加群成员
                if (data == null) {
                    break;
                }
                final String newmembers = data
                        .getStringExtra("newmembers");
                if (newmembers != null && newmembers.length() > 0) {
                    Log.d("yanchao", "NewGroupMemberMessage:process");

                    // The progress dialog appears at once; NewGroupMemberMessage events later
                    // replace or dismiss it, and the id string is passed on unchanged.
                    DialogHelper.getInstance(this).showProgressDialog(getString(R.string.common_please_later), "正在处理...");
                    GroupOperationHandler.addGroupMembers(this, mGroupId,
                            newmembers);
                }
                break;
            default:
                break;
        }
    }

    @Instrumented
    @Override
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Dispatches clicks from the rows wired in initView, initData and initDataSource.
        switch (v.getId()) {
            case R.id.rl_group_name:
                // The rename row has a listener only for managers; this check also blocks renaming
                // in restricted mode or when the group was not found.
                if (!AppConfig.isRestrictedMode() && mGroup != null) {
                    UserTrackLogger.recordTitleClick("qmc");

                    final Dialog mDialog = new Dialog(this, R.style.DialogNoTitle);
                    mDialog.setContentView(R.layout.single_messsage_with_two_button_and_edittext);
                    final EditText et_change_value = (EditText)
                            mDialog.getWindow().findViewById(R.id.group_change_value);
                    // For the reserved name the field starts empty; otherwise it is prefilled with
                    // the shown name and the cursor placed at its end.
                    if ("群聊".equals(mGroup.getGroupName())) {
                        et_change_value.setText("");
                    } else {
                        et_change_value.setText(mGroupName.getText());
                        et_change_value.setSelection(mGroupName.getText().length());
                    }

                    mDialog.getWindow().findViewById(R.id.group_setting_dialog_ok).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            // Rules for OK: a blank or whitespace-only name shows a toast and
                            // keeps the dialog open; an unchanged name just closes it; the
                            // reserved name shows a toast and keeps it open; any other name is
                            // shown at once, sent to the server and written into the cached group
                            // with a new update time before the dialog closes.
                            if (et_change_value.getText() != null) {
                                String newName = et_change_value.getText().toString().trim();
                                if (!TextUtils.isEmpty(newName)) {

                                    if (!mGroupName.getText().toString().equals(newName)) {
                                        if (!newName.equals("群聊")) {
                                            mGroupName.setText(newName);
                                            GroupOperationHandler.changeGroupName(mContext, mGroupId, newName);
                                            // The cache is updated before the server answers; a
                                            // failed answer later arrives as a NewGroupNameMessage
                                            // with status 2.
                                            Map<String, IMGroup> mp = SOSApplication.getInstance().getGroups();
                                            if (mp != null) {
                                                IMGroup imgroup = mp.get(mGroupId);
                                                imgroup.setGroupName(newName);
                                                imgroup.setUpdateon(System.currentTimeMillis());
                                                SOSApplication.getInstance().setGroups(mp);
                                            }
                                        } else {
                                            Toast toast = Toast.makeText(mContext, "群聊是保留名字，请设置其他群名称", Toast.LENGTH_SHORT);
                                            if (!(toast instanceof Toast)) {
                                                toast.show();
                                            } else {
                                                VdsAgent.showToast(toast);
                                            }
                                            return;
                                        }
                                    }
                                } else {
                                    Toast toast = Toast.makeText(mContext, "群名称不能为空", Toast.LENGTH_SHORT);
                                    if (!(toast instanceof Toast)) {
                                        toast.show();
                                    } else {
                                        VdsAgent.showToast(toast);
                                    }
                                    return;
                                }
                            }
                            mDialog.dismiss();
                        }
                    });
                    mDialog.getWindow().findViewById(R.id.group_setting_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            mDialog.dismiss();
                        }
                    });
                    if (!(mDialog instanceof Dialog)) {
                        mDialog.show();
                    } else {
                        VdsAgent.showDialog(mDialog);
                    }
                    // Focus and keyboard are delayed 300 ms so they run after the dialog is on
                    // screen; flag 1 is InputMethodManager.SHOW_IMPLICIT.
                    et_change_value.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            et_change_value.requestFocus();
                            InputMethodManager inputManager =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.showSoftInput(et_change_value, 1);
                        }
                    }, 300);
                }

                break;
            case R.id.top_left_text:
                finish();
                UserTrackLogger.recordTitleClick("fh");
                break;
            case R.id.rl_switch_groupname_mode:
                UserTrackLogger.recordTitleClick("xsqyxm");
                // Each switch case swaps the visible icon of its pair first, then passes the
                // opposite of the current value to the matching GroupSettings method; nothing
                // happens when the group or its settings are missing.
                if (mGroup != null && mGroup.getGroupSettings() != null) {
                    GroupSettings settings = mGroup.getGroupSettings();
                    if (mGroup.getGroupSettings().isShowGroupMemuserName()) {
                        findViewById(R.id.iv_hide_groupname).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_show_groupname).setVisibility(View.GONE);
                        settings.switchShowName(mContext, false);
                    } else {
                        findViewById(R.id.iv_hide_groupname).setVisibility(View.GONE);
                        findViewById(R.id.iv_show_groupname).setVisibility(View.VISIBLE);
                        settings.switchShowName(mContext, true);
                    }
                }
                break;
            case R.id.rl_switch_receive_working_condition:
                UserTrackLogger.recordTitleClick("jsgzdt");
                if (mGroup != null && mGroup.getGroupSettings() != null) {
                    GroupSettings settings = mGroup.getGroupSettings();
                    if (settings.isReceiveWorkState()) {
                        findViewById(R.id.iv_hide_working_condition).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_show_working_condition).setVisibility(View.GONE);
                        settings.switchReceiveWorkState(mContext, false);
                    } else {
                        findViewById(R.id.iv_hide_working_condition).setVisibility(View.GONE);
                        findViewById(R.id.iv_show_working_condition).setVisibility(View.VISIBLE);
                        settings.switchReceiveWorkState(mContext, true);
                    }
                }
                break;
            case R.id.rl_switch_send_working_condition:
                UserTrackLogger.recordTitleClick("fsgzdt");
                if (mGroup != null && mGroup.getGroupSettings() != null) {
                    GroupSettings settings = mGroup.getGroupSettings();
                    if (settings.isSendWorkState()) {
                        findViewById(R.id.iv_hide_send_working_condition).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_send_working_condition).setVisibility(View.GONE);
                        settings.switchSendWorkState(mContext, false);
                    } else {
                        findViewById(R.id.iv_hide_send_working_condition).setVisibility(View.GONE);
                        findViewById(R.id.iv_send_working_condition).setVisibility(View.VISIBLE);
                        settings.switchSendWorkState(mContext, true);
                    }
                }
                break;
            case R.id.rl_switch_ahead_group:
                UserTrackLogger.recordTitleClick("zdlt");
                if (mGroup != null && mGroup.getGroupSettings() != null) {
                    GroupSettings settings = mGroup.getGroupSettings();
                    if (settings.isTop()) {
                        findViewById(R.id.iv_hide_ahead).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_show_ahead).setVisibility(View.GONE);
                        settings.switchTop(this, false);
                    } else {
                        findViewById(R.id.iv_hide_ahead).setVisibility(View.GONE);
                        findViewById(R.id.iv_show_ahead).setVisibility(View.VISIBLE);
                        settings.switchTop(this, true);
                    }
                }
                break;
            case R.id.rl_switch_block_groupmsg:
                UserTrackLogger.recordTitleClick("xxmdr");
                if (mGroup != null && mGroup.getGroupSettings() != null) {
                    GroupSettings settings = mGroup.getGroupSettings();
                    if (settings.isNodisturbing()) {
                        findViewById(R.id.iv_hide_block_groupmsg).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv_show_block_groupmsg).setVisibility(View.GONE);
                        settings.switchNodisturb(this, false);
                    } else {
                        findViewById(R.id.iv_hide_block_groupmsg).setVisibility(View.GONE);
                        findViewById(R.id.iv_show_block_groupmsg).setVisibility(View.VISIBLE);
                        settings.switchNodisturb(this, true);
                    }

                }
                break;
            case R.id.group_search_records:
                UserTrackLogger.recordTitleClick("czltjl");
                // Opens the history search for this group, passing its id as the "id" extra.
                Intent i = new Intent(IMGroupSettingActivity.this, SearchRecordActivity.class);
                i.putExtra("id", mGroupId);
                startActivity(i);
                break;
            case R.id.group_clear_records:
                UserTrackLogger.recordTitleClick("qklsjl");
                // Confirming clears the conversation stored under this group id through
                // EMChatManager and closes this screen; cancel only closes the dialog.
                final Dialog mDialog = new Dialog(IMGroupSettingActivity.this, R.style.DialogNoTitle);
                mDialog.setContentView(R.layout.single_messsage_with_two_button);

                mDialog.getWindow().findViewById(R.id.group_setting_dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        mDialog.dismiss();

                    }
                });
                mDialog.getWindow().findViewById(R.id.group_setting_dialog_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        mDialog.dismiss();

                        EMChatManager.getInstance().clearConversation(mGroupId);
                        finish();
                    }
                });
                if (!(mDialog instanceof Dialog)) {
                    mDialog.show();
                } else {
                    VdsAgent.showDialog(mDialog);
                }
                break;
            default:
                break;
        }
    }


    // 群成员适配器
    class GroupAdapter extends BaseAdapter {
        /**
         * The activity passed in initData; used to inflate cells and to start removal requests.
         */
        private Context mContext;
        /**
         * The same list object as mData, so refills done by the activity show here after
         * notifyDataSetChanged.
         */
        public List<GroupBean> gbData;
        /**
         * Turned on and off by the remove cell, and turned off by onResume and by a tap on the
         * grid.
         */
        public boolean isDeleteMode;// 是否是删除模式，删除模式下头像上显示删除按钮

        public GroupAdapter(Context context, List<GroupBean> gbData) {
            this.mContext = context;
            this.gbData = gbData;
            isDeleteMode = false;
        }


        /**
         * Member cells plus extra cells: a default group has none; a manager with at least one
         * removable member gets an add and a remove cell; everyone else gets only the add cell.
         * For 5 members this gives 5, 7 or 6 cells.
         */
        @Override
        public int getCount() {

            if (isDefaultGroup) {
                return gbData != null ? gbData.size() : 0;
            } else if (isManager && mRemovableMembers.size() > 0) {
                return gbData != null ? gbData.size() + 2 : 2;
            } else {
                return gbData != null ? gbData.size() + 1 : 1;
            }
        }

        @Override
        public GroupBean getItem(int position) {
            return gbData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<GroupBean> getData() {
            return gbData;
        }

        public void clear() {
            if (gbData != null) {
                gbData.clear();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so every branch sets the avatar and delete badge visibility
            // itself instead of relying on a fresh layout.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.grid, parent, false);
                holder.ivPic = (ImageView) convertView
                        .findViewById(R.id.iv_avatar);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.button_avatar);

            // In a non-default group, the add cell comes right after the members.
            if (!isDefaultGroup && position == gbData.size()) {//显示添加按钮
                // With 5 members, position 5 is the add cell; it opens the member picker, whose
                // result comes back through onActivityResult with REQUEST_CODE_ADD_USER.
                Log.i("IM", "plus");
                holder.tvName.setText("");
                holder.ivPic.setImageResource(R.drawable.btn_add_group);
                // In restricted mode the add icon is hidden; the other branches set it visible
                // again, which matters when this recycled view is later reused for another cell.
                if (AppConfig.isRestrictedMode()) {
                    holder.ivPic.setVisibility(View.GONE);
                }

                convertView.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        Intent intent = new Intent(IMGroupSettingActivity.this, CreateChatActivity.class);
                        intent.putExtra("group_id", mGroupId);
                        intent.putExtra("action", "addGroupMember");
                        startActivityForResult(intent, REQUEST_CODE_ADD_USER);
                        UserTrackLogger.recordTitleClick("tjqcy");
                    }
                });
            } else if (!isDefaultGroup && isManager
                    && position == getCount() - 1) {//显示删除按钮
                // With 5 members and 7 cells, position 6 is this cell. When isManager is true but
                // no member is removable there are 6 cells and the last position, 5, is already
                // taken by the add branch, so no remove cell appears.
                Log.i("IM", "minus");
                holder.tvName.setText("");
                holder.ivPic.setImageResource(R.drawable.btn_reduce_group);
                holder.ivPic.setVisibility(View.VISIBLE);
                convertView.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);

                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        // Toggling redraws every cell so all badges appear or vanish together.
                        isDeleteMode = !isDeleteMode;
                        notifyDataSetChanged();
                        top_activity_name.setText("聊天信息(" + (mData != null ? mData.size() : 0) + ")");
                        UserTrackLogger.recordTitleClick("scqcy");
                    }
                });
            } else { // 普通成员
                // Member cell; userId is captured as final for the click handlers below.
                final GroupBean data = gbData.get(position);
                final String userId = data.getUserId();
                holder.ivPic.setVisibility(View.VISIBLE);
                String url = data.getUrl();
                url = ImageUrlHelper.getImageUrl(url);
                // The avatar options take 56 dp converted to pixels and a default head image
                // chosen from the user id.
                SOSApplication.getGlobalImageLoader().displayImage(url, holder.ivPic, ImageOptionsUtil.createAvatarOptions(DensityUtil.dpToPx(mContext, 56.0f), IMHelper.getDefaultHeadResId(userId)));
                holder.tvName.setText(data.getName());
                if (isDeleteMode) {
                    // 固定成员和管理者不能被删除
                    if ((mRemovableMembers != null && !mRemovableMembers
                            .contains(data.getUserId()))
                            || (mGroupManagers != null && mGroupManagers
                            .contains(data.getUserId()))) {
                        // The badge stays hidden for ids outside the removable list or inside the
                        // managers list.
                        convertView.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);
                    } else {
                        ImageView img = (ImageView) convertView.findViewById(R.id.badge_delete);
                        img.setVisibility(View.VISIBLE);
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View view) {
                                VdsAgent.onClick(this, view);
                                // Removal sends the single id with a trailing comma; progress
                                // returns as RMGroupMemberMessage events, and the grid is
                                // refreshed on success.
                                GroupOperationHandler.delGroupMembers(mContext, mGroupId, data.getUserId() + ",", false);
                            }
                        });
                    }
                } else {
                    convertView.findViewById(R.id.badge_delete).setVisibility(View.INVISIBLE);
                }
                convertView.setVisibility(View.VISIBLE);
                LinearLayout btnAvatar = (LinearLayout) convertView.findViewById(R.id.button_avatar);
                // Tapping a member's avatar opens that contact's info screen, in delete mode too.
                btnAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        UserTrackLogger.recordTitleClick("yhtx");
                        Intent btnAvatarIntent = new Intent(IMGroupSettingActivity.this, ContactInfoActivity.class);
                        btnAvatarIntent.putExtra("im_contact_id", userId);
                        IMGroupSettingActivity.this.startActivity(btnAvatarIntent);

                    }
                });

            }
            return convertView;
        }

        /**
         * Holds the avatar and name views so recycled cells skip the view lookups.
         */
        public class ViewHolder {
            ImageView ivPic;
            TextView tvName;
        }
    }

    /**
     * One cell's data: display name, login id and avatar URL, copied from an IMFriend.
     */
    private class GroupBean {
        private String name, userId, url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }

    /**
     * Builds cells from every stored friend rather than from the group's members; returns an empty
     * list when the friend query yields null.
     */
    private List<GroupBean> createUserList() {
        List<GroupBean> users = new ArrayList<GroupBean>();

        List<IMFriend> friends = new IMFriend.IMFriendDao(this).getAllFriends();

        if (friends == null) {
            return users;
        }
        for (int i = 0; i < friends.size(); i++) {
            GroupBean bean = new GroupBean();
            bean.setUserId(friends.get(i).getLoginId());
            bean.setName(friends.get(i).getName());
            bean.setUrl(friends.get(i).getHeadUrl());
            users.add(bean);
        }
        return users;
    }

    @Override
    protected void onDestroy() {
        // Any progress dialog still open is closed so it does not stay up after this screen goes
        // away.
        super.onDestroy();

        dismissProgressDialog();
    }


    private void dismissProgressDialog() {
        DialogHelper.getInstance(this).dismiss();
    }
}
