/*
 * Binds notice rows, held as maps keyed by noticeTitle, noticeContent, noticeState and
 * noticeSendTime, to list items. setNotices sorts the caller's list in place by send time, newest
 * first, and keeps that same object. Callers that index their own list therefore see the same
 * order. getView reuses row views through a holder and draws unread rows bold with the unread
 * icon. It strips all whitespace from the preview and turns the send time into a relative label
 * such as "刚刚", "昨天" or a date.
 */
package com.talnodex.userdefined.notice;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.ixnofen.push.api.PushTypes.MessageStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoticeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Parses stored send times. parse(String) stops after the seconds and ignores trailing text,
     * so the stored millisecond suffix is dropped.
     */
    private SimpleDateFormat dateTimeFormat;
    /**
     * The 00:00:00 part is literal text, so formatting now gives today's midnight string, which
     * dateTimeFormat parses back to the start of today.
     */
    private SimpleDateFormat dayFormat;
    private ArrayList<HashMap<String, Object>> notices;

    public NoticeAdapter(Context context, ArrayList<HashMap<String, Object>> notices) {
        super();
        // Guarantees notices is never null, so getCount works before the first setNotices.
        if (notices == null)
            notices = new ArrayList<HashMap<String, Object>>();
        this.context = context;
        this.notices = notices;
        this.inflater = LayoutInflater.from(context);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dayFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    }


    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; callers work by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeViewHolder holder;
        if (convertView == null) {
            holder = new NoticeViewHolder();
            convertView = inflater.inflate(R.layout.adapter_publize_list, null);


            holder.stateIcon = (ImageView) convertView.findViewById(R.id.notice_state_pic);
            holder.titleView = (TextView) convertView.findViewById(R.id.notice_title);
            holder.previewView = (TextView) convertView.findViewById(R.id.notice_preview);
            holder.timeView = (TextView) convertView.findViewById(R.id.notice_createTime);
            convertView.setTag(holder);
        } else {
            holder = (NoticeViewHolder) convertView.getTag();
        }
        // queryNotices stores the state as an Integer, so toString gives the text form compared
        // against the status value string below.
        String noticeState = notices.get(position).get("noticeState")
                .toString();

        String title = notices.get(position)
                .get("noticeTitle").toString();
        // Empty titles, or the literal text "null", get the placeholder title.
        if ("".equals(title) || "null".equals(title)) {
            title = "无公告标题";
        }
        holder.titleView.setText(title);

        String preview = notices.get(position).get("noticeContent").toString();
        preview = stripWhitespace(preview);
        holder.previewView.setText(preview);

        // 未读
        if (MessageStatus.RECEIVED.getValue().equals(noticeState)) {
            Logger.info("PublizeAdapter", "position:" + position + "/未读");
            holder.stateIcon.setImageResource(R.drawable.content_unread);
            // The fake-bold flag lives on the reused view's paint, so both branches must set it or
            // a recycled row keeps the previous row's style.
            holder.titleView.getPaint().setFakeBoldText(true);
            holder.titleView.setSelected(true);
        }

        // 已读
        else {
            Logger.info("PublizeAdapter", "position:" + position + "/已读");
            holder.stateIcon.setImageResource(R.drawable.content_read);
            holder.titleView.getPaint().setFakeBoldText(false);
            holder.titleView.setSelected(true);
        }

        String time = notices.get(position).get("noticeSendTime")
                .toString();
        holder.timeView.setText(Html.fromHtml(formatRelativeTime(time)));
        return convertView;
    }


    /**
     * Removes every whitespace character, including line breaks; for example, "a b\nc" becomes
     * "abc".
     */
    private String stripWhitespace(String souce) {
        Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
        Matcher matcher = pattern.matcher(souce);
        return matcher.replaceAll("");
    }

    /**
     * 将时间转换成 今天 前天 ，月日
     */
    private String formatRelativeTime(String pushTime) {
        // Compares the push time against midnight today. For example, a notice sent 90 minutes ago
        // today gives 5400000 ms, so hour = 1 and the label "1小时前". One sent at 22:00 yesterday is
        // 2 hours before midnight, which gives "昨天".
        String nowtime = dayFormat.format(new Date());
        Date pushDate = null;
        Date now = null;
        try {
            pushDate = dateTimeFormat.parse(pushTime);
            now = dateTimeFormat.parse(nowtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = Calendar.getInstance();
        long l_time;
        long l_pushTime;
        l_time = now.getTime();
        l_pushTime = pushDate.getTime();
        // Age relative to the current instant, used only for notices sent today.
        long timeMinusReadTime = System.currentTimeMillis() - pushDate.getTime();
        String time;
        if (l_pushTime > l_time) {
            if (timeMinusReadTime <= 60 * 5 * 1000) {
                time = "刚刚";
            } else if (timeMinusReadTime <= 60 * 60 * 1000) {
                int minute = (int) (timeMinusReadTime / 60000);
                String formatflag = formatUnit(String.valueOf(minute));
                time = formatflag + "分钟前";
            } else {
                int hour = (int) (timeMinusReadTime / (1000 * 3600));
                String formatflag = formatUnit(String.valueOf(hour));
                time = formatflag + "小时前";
            }
        } else if (l_time - l_pushTime < (1000 * 60 * 60 * 24)) {
            time = "昨天";
        } else if (l_time - l_pushTime < (1000 * 60 * 60 * 24 * 2)) {
            time = "前天";
        } else if (l_time - l_pushTime < (1000 * 60 * 60 * 24 * 30l)) {
            // Whole days before midnight plus one; for example, 2.5 days gives 3 and the label
            // "3天前".
            int day = (int) ((l_time - l_pushTime) / (1000 * 60 * 60 * 24l)) + 1;
            String formatflag = formatUnit(String.valueOf(day));
            time = formatflag + "天前";
        } else if (pushTime.substring(0, 4).equals(String.valueOf(c.get(Calendar.YEAR)))) {
            String month = pushTime.substring(5, 7);
            String day = pushTime.substring(8, 10);
            month = formatUnit(month);
            day = formatUnit(day);
            time = month + "月" + day + "日";
        } else {
            String year = pushTime.substring(0, 4);
            String month = pushTime.substring(5, 7);
            String day = pushTime.substring(8, 10);
            year = formatUnit(year);
            month = formatUnit(month);
            day = formatUnit(day);
            time = year + "年" + month + "月" + day + "日";
        }
        return time;
    }

    private String formatUnit(String in) {
        return in;
    }


    public final class NoticeViewHolder {
        public ImageView stateIcon;
        public TextView titleView;
        public TextView previewView;
        public TextView timeView;

    }


    public void setNotices(ArrayList<HashMap<String, Object>> list) {
        // Sorts the caller's list in place, so the list must be non-null. Rows with equal send
        // times compare as 0, and the sort is stable, so their prior order is kept.
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return compareMaps(((HashMap<String, Object>) a), ((HashMap<String, Object>) b));
            }

            public int compareMaps(HashMap<String, Object> a, HashMap<String, Object> b) {
                Date aDate = null, bDate = null;

                String aString = a.get("noticeSendTime").toString();
                String bString = b.get("noticeSendTime").toString();

                try {
                    aDate = dateTimeFormat.parse(aString);
                    bDate = dateTimeFormat.parse(bString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long aTime = aDate.getTime();
                long bTime = bDate.getTime();
                // 按发送时间降序
                return bTime > aTime ? 1 : (bTime < aTime ? -1 : 0);
            }
        });
        // Keeps the caller's reference, not a copy.
        this.notices = list;
    }
}
