/*
 * Shows one warning item handed over by the list screen: address, date, receiver counts and the
 * names of unread, unreplied and replied receivers. populateViews rebuilds the screen on every
 * onResume, and collectNames both builds each name string and appends the matching receiver codes
 * to the shared receiverCodes list. Clicks open the reply-check screen, or a receiver screen fed
 * with freshly collected codes. When a screen started for a result closes, onActivityResult
 * reloads the item from RefreshTimeHelper's stored list, and the onResume that follows redraws it.
 */
package com.talnodex.userdefined.warings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.widget.GuideHelper;

import java.util.ArrayList;

public class WaringLocationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Item on screen: set from the intent in initView and replaced from stored items in
     * onActivityResult.
     */
    private WaringItem warning;
    /**
     * handleMessage is empty, so anything the loader sends to this handler is dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Badge view for the item's badge count; a local variable in populateViews has the same name,
     * hence the this. prefix there.
     */
    private TextView unreadCountView;
    /**
     * The item's index in the loader's list, used to reload it and passed on to the reply-check
     * screen.
     */
    private int position;
    /**
     * Filled by collectNames. Each call appends, so callers that need a single category clear it
     * first.
     */
    private ArrayList<String> receiverCodes;

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        unreadCountView = (TextView) findViewById(R.id.waring_location_unread_count);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("ItemListBundle");
        // Defaults to 0 if no position was sent.
        position = intent.getIntExtra("position", 0);
        // Relies on the bundle being present under ItemListBundle, as the list screen sends it.
        warning = (WaringItem) bundle.getSerializable("ItemList");
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the views are rebuilt on every return, including after
        // onActivityResult has swapped in a reloaded item.
        populateViews();
        super.onResume();
    }

    public void populateViews() {
        // A fresh list on each pass; after the three collectNames calls below it holds unread,
        // unreplied and replied codes mixed together.
        receiverCodes = new ArrayList<>();
        TextView addressView = (TextView) findViewById(R.id.waring_location_tv);
        TextView dateView = (TextView) findViewById(R.id.waring_location_date_tv);
        TextView personCountView = (TextView) findViewById(R.id.waring_location_person_count_tv);
        TextView unreadCountView = (TextView) findViewById(R.id.waring_location_unread_count_receiver);
        TextView unreadNamesView = (TextView) findViewById(R.id.waring_location_unread_receiver_name_tv);
        TextView unreplyCountView = (TextView) findViewById(R.id.waring_location_unreply_count);
        TextView unreplyNamesView = (TextView) findViewById(R.id.waring_location_unreply_name_tv);
        TextView unreadReplyView = (TextView) findViewById(R.id.waring_location_unread_reply);
        TextView replyNamesView = (TextView) findViewById(R.id.waring_location_reply_name_tv);
        LinearLayout checkItemlayout = (LinearLayout) findViewById(R.id.waring_location_check_item_ll);
        LinearLayout unreadlayout = (LinearLayout) findViewById(R.id.waring_location_unread_ll);
        LinearLayout unreplylayout = (LinearLayout) findViewById(R.id.waring_location_unreply_ll);

        TextView leftbutton = (TextView) findViewById(R.id.top_left_text);
        leftbutton.setText("警告");
        TextView footContentView = (TextView) findViewById(R.id.top_activity_name);
        TextView rightText = (TextView) findViewById(R.id.top_right_text);
        rightText.setVisibility(View.GONE);
        footContentView.setText(warning.getTypeName());
        leftbutton.setOnClickListener(this);
        // Location warnings get guide 16, and every other type gets guide 13.
        if (!TextUtils.isEmpty(warning.getTypeName()) && warning.getTypeName().equals("定位警告")) {
            new GuideHelper().show(this, "guide16", 16, 0);
        } else {
            new GuideHelper().show(this, "guide13", 13, 0);
        }
        // A null or empty needReply is treated like "0": the reply sections are hidden and the
        // unreply row gets no click listener.
        if ("0".equals(warning.getNeedReply()) || TextUtils.isEmpty(warning.getNeedReply())) {
            checkItemlayout.setVisibility(View.GONE);
            unreplylayout.setVisibility(View.GONE);
        } else {
            checkItemlayout.setVisibility(View.VISIBLE);
            unreplylayout.setVisibility(View.VISIBLE);
            unreplylayout.setOnClickListener(this);
        }

        unreadlayout.setOnClickListener(this);


        addressView.setText(warning.getAddress());
        if (!TextUtils.isEmpty(warning.getDate()) && NetworkUtil2.isDateTime(warning.getDate())) {
            dateView.setText(NetworkUtil2.formatDate(warning.getDate(), "MM-dd HH:mm"));
        } else {
            dateView.setText(warning.getDate());
        }
        personCountView.setText(warning.getPersonCount());
        unreadCountView.setText("未读(" + warning.getUnreadCount() + ")");
        unreplyCountView.setText("未回复(" + warning.getUnreplyCount() + ")");
        unreadReplyView.setText("回复(" + warning.getReplyCount() + ")");
        unreadNamesView.setText(collectNames(warning, "unread"));
        unreadNamesView.setOnClickListener(this);
        unreplyNamesView.setText(collectNames(warning, "unreply"));
        unreplyNamesView.setOnClickListener(this);
        replyNamesView.setText(collectNames(warning, "reply"));
        // The badge is hidden only for exactly "0".
        if ("0".equals(warning.getBadgeCount())) {
            this.unreadCountView.setVisibility(View.GONE);
        } else {
            this.unreadCountView.setVisibility(View.VISIBLE);
            this.unreadCountView.setText(warning.getBadgeCount());
        }


        checkItemlayout.setOnClickListener(this);
    }

    // Joins the names of the matching receivers with spaces and records their codes in receiverCodes.
    private String collectNames(WaringItem item, String type) {
        String result = "";
        // Null or empty reply lists give an empty string and add no codes.
        if (item.getReplies() != null && item.getReplies().size() > 0) {
            for (WaringReply warningReply : item.getReplies()) {
                // Categories by state strings: unread means readState "0"; unreply means read
                // ("1") but replyState "0"; reply means replyState "1" whatever the read state.
                // Any other type matches nothing.
                if ("unread".equals(type) && "0".equals(warningReply.getReadState())) {
                    String names = warningReply.getName();
                    receiverCodes.add(warningReply.getCode());
                    result += names + " ";
                }

                if ("unreply".equals(type) && "1".equals(warningReply.getReadState()) && "0".equals(warningReply.getReplyState())) {
                    String names = warningReply.getName();
                    receiverCodes.add(warningReply.getCode());
                    result += names + " ";
                }

                if ("reply".equals(type) && "1".equals(warningReply.getReplyState())) {
                    String names = warningReply.getName();
                    receiverCodes.add(warningReply.getCode());
                    result += names + " ";
                }
            }
            if (!TextUtils.isEmpty(result)) {
                // Drops the trailing space, e.g. "A " + "B " becomes "A B".
                result = result.substring(0, result.length() - 1);
            }
        }

        return result;
    }

    @Override
    public int getLayout() {
        return R.layout.waring_location_activity;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                finish();
                break;
            case R.id.waring_location_check_item_ll:
                // Passes the whole reply list and this item's position. It is started for a
                // result, so onActivityResult reloads the item when it closes.
                Intent intentLight = new Intent(this, WaringCheckReplyActivity.class);
                ArrayList<WaringReply> replyResults = warning.getReplies();
                Bundle bundleReply = new Bundle();
                bundleReply.putSerializable("itemReplys", replyResults);
                bundleReply.putInt("checkPosition", position);
                intentLight.putExtra("itemBundleReply", bundleReply);
                startActivityForResult(intentLight, 2011);
                break;
            case R.id.waring_location_unread_ll:
            case R.id.waring_location_unread_receiver_name_tv:
                // Cleared and refilled so that only unread codes are sent, not the mix left by
                // populateViews.
                receiverCodes.clear();
                collectNames(warning, "unread");
                Intent intentUnread = new Intent(this, ReceiveActivity.class);
                intentUnread.putExtra("greyTime", 2);
                intentUnread.putExtra("CODES", receiverCodes);
                intentUnread.putExtra("jumpType", 3);
                startActivity(intentUnread);
                break;
            case R.id.waring_location_unreply_ll:
            case R.id.waring_location_unreply_name_tv:
                // Repeats the needReply check because the names view stays clickable even when the
                // unreply section is hidden.
                if (!"0".equals(warning.getNeedReply()) && !TextUtils.isEmpty(warning.getNeedReply())) {
                    receiverCodes.clear();
                    collectNames(warning, "unreply");
                    Intent intentUnreply = new Intent(this, ReceiveActivity.class);
                    intentUnreply.putExtra("greyTime", 2);
                    intentUnreply.putExtra("CODES", receiverCodes);
                    intentUnreply.putExtra("jumpType", 4);
                    startActivity(intentUnreply);
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This local copy shadows the field, so the field keeps the original position for later
        // reloads.
        int position = this.position;
        if (data != null) {
            // Without result data the current item is reloaded.
            position = data.getIntExtra("toPosition", 0);
        }
        // Any request code triggers this reload. The item is read from the loader's stored list,
        // so position must fall within it.
        RefreshTimeHelper loader = new RefreshTimeHelper(this, handler);
        warning = null;
        warning = (WaringItem) loader.getItems().get(position);
    }

}
