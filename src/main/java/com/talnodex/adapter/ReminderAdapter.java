/*
 * Shows reminder cards built by RemindCardView from each RemindData, under a fixed icon.
 * updateReminders swaps in the list and calls onAttendanceDue once for each attendance or
 * outside-attendance reminder dated today that has no thumbnail yet. For approval reminders,
 * getView looks up the apply record by code and sets the card's button, progress and status text
 * from its flow state and the last approver's state. The listener must be set before
 * updateReminders for those callbacks to fire.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.DataCenter.DataModel.ApproveRemindData;
import com.talnodex.DataCenter.DataModel.AttendOutRemindData;
import com.talnodex.DataCenter.DataModel.AttendRemindData;
import com.talnodex.DataCenter.DataModel.RemindData;
import com.talnodex.DataCenter.card.RemindCardView;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.log.Logger;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApproveBean;
import com.talnodex.sales.R;
import com.talnodex.util.CollectionUtils;
import com.talnodex.util.DateUtil;
import com.talnodex.util.IMHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<RemindData> reminders;
    private ReminderListener listener;

    public ReminderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void updateReminders(List<RemindData> reminders) {
        // The list is stored without notifying the ListView. It must be non-null because it is
        // iterated right away.
        this.reminders = reminders;

        for (RemindData reminder : reminders) {
            if (reminder instanceof AttendRemindData) {
                if (TextUtils.isEmpty(((AttendRemindData) reminder).getThumbnailPath())) {
                    // The reminder date is compared with today's value from DateUtil.toDateMillis,
                    // so only reminders for the current day count.
                    if (reminder.getDate() == DateUtil.toDateMillis(Calendar.getInstance())) {
                        // Fires once per matching reminder, so two due reminders mean two calls.
                        if (listener != null) {
                            listener.onAttendanceDue();
                        }
                    }
                }
            }

            // A separate if rather than else-if, so the two reminder types are checked
            // independently.
            if (reminder instanceof AttendOutRemindData) {
                if (TextUtils.isEmpty(((AttendOutRemindData) reminder).getThumbnailPath())) {
                    if (reminder.getDate() == DateUtil.toDateMillis(Calendar.getInstance())) {
                            if (listener != null) {
                                listener.onAttendanceDue();
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return reminders == null ? 0 : reminders.size();
    }

    @Override
    public Object getItem(int position) {
        if (reminders == null || position >= reminders.size()) {
            return null;
        }

        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RemindData reminder = (RemindData) getItem(position);
        ReminderHolder reminderHolder;
        if (convertView == null) {
            reminderHolder = new ReminderHolder();
            convertView = inflater.inflate(R.layout.im_sec_message, parent, false);
            reminderHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_user_icon);
            reminderHolder.cardContainer = (ViewGroup) convertView.findViewById(R.id.im_card_container);
            convertView.setTag(reminderHolder);
        } else {
            reminderHolder = (ReminderHolder) convertView.getTag();
        }

        // The icon is reset and the container emptied on every bind because rows are recycled. A
        // new card view is built each time rather than reused.
        reminderHolder.iconView.setImageResource(R.drawable.communicate_hongquansec);
        reminderHolder.cardContainer.removeAllViews();
        reminderHolder.cardView = RemindCardView.getCardView(context, null, reminder);

        // Errors while reading the apply record or adjusting the card are logged and swallowed, so
        // the card is still added below.
        try {
            if (reminder != null) {
                if (reminder instanceof ApproveRemindData) {
                    ApproveRemindData remind = (ApproveRemindData) reminder;
                    ApplyDataCleaner applyDataCleaner = new ApplyDataCleaner(context);
                    // Looks up the apply locally by the reminder's code. If no record is found,
                    // the card stays as RemindCardView built it.
                    ApplyBean applybean = applyDataCleaner.getApplyByCode(remind.getCode());
                    if (applybean != null) {
                        // An applicant who is no longer in the user map gets the deleted-user
                        // head.
                        if (!IMHelper.isInUserMap(applybean.getEmployee_code())) {
                            reminderHolder.iconView.setImageResource(R.drawable.delete_user_head);
                        }
                        // An empty or "0" flow state counts as pending and keeps the action button
                        // (the else branch). Any other state replaces the button with a status
                        // text.
                        if (!TextUtils.isEmpty(applybean.getFlow_state()) && !"0".equals(applybean.getFlow_state())) {
                            String desc = "";

                            // "-2" maps to "已转交", "-1" to "已拒绝", "2" to "已作废", and "1" is settled
                            // by the last approver. Any other state leaves the text empty.
                            if ("-2".equals(applybean.getFlow_state())) {
                                desc = "已转交";
                            } else if ("1".equals(applybean.getFlow_state())) {
                                ArrayList<ApproveBean> transfers = applybean.getList();
                                if (!CollectionUtils.isEmpty(transfers)) {
                                    // Only the last entry of the approval list decides: "-1"
                                    // refused, "1" agreed, "2" transferred.
                                    ApproveBean approveBean = transfers.get(transfers.size() - 1);
                                    String status = approveBean.getState();
                                    if ("-1".equals(status)) {
                                        desc = "已拒绝";
                                    } else if ("1".equals(status)) {
                                        desc = "已同意";
                                    } else if ("2".equals(status)) {
                                        desc = "已转交";
                                    } else {
                                        reminderHolder.cardView.findViewById(R.id.approve_apply_btn).setVisibility(View.VISIBLE);
                                        reminderHolder.cardView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
                                        reminderHolder.cardView.findViewById(R.id.approve_desc).setVisibility(View.GONE);
                                        desc = "已同意";
                                    }
                                } else {
                                    desc = "已同意";
                                }
                            } else if ("-1".equals(applybean.getFlow_state())) {
                                desc = "已拒绝";
                            } else if ("2".equals(applybean.getFlow_state())) {
                                desc = "已作废";
                            }
                            // These settings run after every non-pending branch: the button and
                            // progress are hidden and the status text is shown.
                            reminderHolder.cardView.findViewById(R.id.approve_apply_btn).setVisibility(View.GONE);
                            reminderHolder.cardView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
                            reminderHolder.cardView.findViewById(R.id.approve_desc).setVisibility(View.VISIBLE);
                            ((TextView) reminderHolder.cardView.findViewById(R.id.approve_desc)).setText(desc);

                        } else {
                            reminderHolder.cardView.findViewById(R.id.approve_apply_btn).setVisibility(View.VISIBLE);
                            reminderHolder.cardView.findViewById(R.id.approve_progress).setVisibility(View.GONE);
                            reminderHolder.cardView.findViewById(R.id.approve_desc).setVisibility(View.GONE);

                        }

                    }
                }
            }
        } catch (Exception e) {

            Logger.error("sec_approve", Log.getStackTraceString(e));
        }

        // Only a non-null card is added; otherwise the row shows just the icon.
        if (reminderHolder.cardView != null) {
            reminderHolder.cardContainer.addView(reminderHolder.cardView);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Only attendance (0) and approval (1) subtypes get their own types. Other subtypes and
        // null items give -1, the ListView's ignore type, so those rows are not recycled.
        // getSubType must be non-null.
        RemindData remind = (RemindData) getItem(position);
        if (remind != null) {
            // 考勤
            if (remind.getSubType().equals("AttendRemindData")) {
                return 0;
            }

            if (remind.getSubType().equals("ApproveRemindData")) {
                return 1;
            }

        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Declares more types than the two in use; every type returned must stay below this count.
        return 5;
    }

    public void setListener(ReminderListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the screen that reacts when an attendance reminder for today still lacks its
     * photo.
     */
    public interface ReminderListener {
        void onAttendanceDue();
    }

    public static class ReminderHolder {
        ImageView iconView;
        ViewGroup cardContainer;
        View cardView;

    }

}
