/*
 * Stores three kinds of work message (notices, daily work posts and approvals) in one SQLite table
 * through xUtils DbUtils, with a type column telling them apart and a read flag. Static helpers
 * turn notice and daily-post JSON into entities and hand them to the nested Dao, whose
 * saveOrUpdate treats type plus time as the identity of a row. The Dao also pages rows newest
 * first, counts and marks unread rows, and finds notices by their messageCode. initDemoData seeds
 * seven daily posts once per process when the table is empty, and the class is Parcelable so rows
 * can pass between components.
 */
package com.talnodex.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.util.DateUtil;
import com.talnodex.util.storage.DaoConfigFactory;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Table(name = "im_work_message")
public class IMWorkMessage implements Parcelable {
    //载体只有类型、是否已读不一样，数据和结构都是一样的,直接存。

    /**
     * 通知，公告
     */
    public static final int TYPE_NOTICE = 1;
    /**
     * 工作和微语
     */
    public static final int TYPE_WORK_DAILY = 2;
    /**
     * 审批
     */
    public static final int TYPE_TASK = 3;

    /**
     * Primary key assigned by the database; Dao.saveOrUpdate copies a stored row's _id onto a new
     * entity so that the write lands on that row.
     */
    @Id
    private int _id;
    //类型只有3个状态，1:通知公告；2:IM工作体验；3:审批
    private int type;
    private String title;
    private String content;
    private String userCode;
    /**
     * Epoch milliseconds; together with type it decides which row Dao.saveOrUpdate writes to, and
     * every list query sorts on it, newest first.
     */
    private long time;
    private String messageCode;//单号，用来查询对应的信息

    /**
     * Stored as 0 or 1, as the raw SQL in setAllMsgRead shows; getUnReadCount counts rows where it
     * is 0, across every type.
     */
    private boolean isRead;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String usercode) {
        this.userCode = usercode;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }


    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public IMWorkMessage() {

    }

    public void save() {
        Dao dao = new Dao();
        dao.saveOrUpdate(this);
    }

    /**
     * The JSON carries noticeSendTime as "yyyy-MM-dd HH:mm:ss", the form the notice list reads.
     * Empty JSON makes Gson return null,
     * which then fails on the first field read.
     */
    public static void saveFromNoticeJson(String json) {
        Gson gson = new Gson();
        Notice notice = gson.fromJson(json, Notice.class);
        IMWorkMessage msg = new IMWorkMessage();
        msg.setType(TYPE_NOTICE);
        msg.setTitle(notice.noticeTitle);
        msg.setContent(notice.noticeContent);
        // messageCode is the key setNoticeIsReadByCode uses to find this row again later.
        msg.setMessageCode(notice.code);
        msg.setTime(DateUtil.parse(notice.noticeSendTime, DateUtil.FULL));
        // Saved unread and with no userCode; the row is matched on TYPE_NOTICE plus the parsed
        // send time.
        msg.save();
    }

    /**
     * sendTime must be epoch milliseconds written as a decimal string: a null or non-numeric value
     * makes Long.parseLong throw NumberFormatException, and empty JSON leaves cmd null, so the
     * first field read fails.
     */
    public static void saveFromDailyJson(String json) {
        Gson gson = new Gson();
        DailyCmd cmd = gson.fromJson(json, DailyCmd.class);
        IMWorkMessage msg = new IMWorkMessage();
        msg.setType(TYPE_WORK_DAILY);
        msg.setContent(cmd.content);
        // imLoginId becomes userCode; no title is set for this type.
        msg.setUserCode(cmd.imLoginId);
        msg.setTime(Long.parseLong(cmd.sendTime));
        msg.save();
    }

    /**
     * Marks the first notice whose messageCode equals code as read; an unknown code changes
     * nothing. The save finds the row again by its unchanged type and time.
     */
    public static void setNoticeIsReadByCode(String code) {
        IMWorkMessage.Dao dao = new IMWorkMessage.Dao();
        IMWorkMessage imWorkMessage = dao.getMsgByCode(TYPE_NOTICE, code);
        if (imWorkMessage != null) {
            imWorkMessage.setIsRead(true);
            dao.saveOrUpdate(imWorkMessage);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in IMWorkMessage(Parcel); a new field has to
        // go in at the same position in both, and isRead travels as one byte.
        dest.writeInt(this._id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.userCode);
        dest.writeLong(this.time);
        dest.writeString(this.messageCode);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
    }

    protected IMWorkMessage(Parcel in) {
        this._id = in.readInt();
        this.type = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.userCode = in.readString();
        this.time = in.readLong();
        this.messageCode = in.readString();
        this.isRead = in.readByte() != 0;
    }

    public static final Creator<IMWorkMessage> CREATOR = new Creator<IMWorkMessage>() {
        @Override
        public IMWorkMessage createFromParcel(Parcel source) {
            return new IMWorkMessage(source);
        }

        @Override
        public IMWorkMessage[] newArray(int size) {
            return new IMWorkMessage[size];
        }
    };

    /**
     * Gson fills these fields by name, so they must match the daily-post JSON keys exactly.
     */
    public static class DailyCmd {
        public String content;
        public String imLoginId;
        public String sendTime;
    }

    public static class Notice {
        String code;
        String noticeContent;
        String noticeSendTime;
        String noticeTitle;
    }

    public static class Dao {
        private Context context;
        private DbUtils dbUtils;

        /**
         * Builds DbUtils on the database named by AppConfig, using the application context, so a
         * Dao can be created without a caller's Context.
         */
        public Dao() {
            context = SOSApplication.getAppContext();
            DbUtils.DaoConfig daoConfig = DaoConfigFactory.createConfig(context, AppConfig.getDbName(context));
            dbUtils = DbUtils.create(daoConfig);

        }

        /**
         * Upserts keyed on type plus time rather than _id. saveIfNotExist gets a selector on those
         * two columns; when it returns a non-null message, that message's _id is copied onto the
         * argument and saveOrUpdate writes to that id. Returns false only on DbException, so true
         * does not prove a row changed.
         */
        public boolean saveOrUpdate(IMWorkMessage imWorkMessage) {
            boolean r = true;
            try {
                Selector selector = Selector.from(IMWorkMessage.class).where("type", "=", imWorkMessage.getType()).and("time", "=", imWorkMessage.getTime());
                IMWorkMessage message = (IMWorkMessage) dbUtils.saveIfNotExist(imWorkMessage, selector);
                if (message != null) {
                    imWorkMessage.set_id(message.get_id());
                    dbUtils.saveOrUpdate(imWorkMessage);
                }
            } catch (DbException e) {
                r = false;
                e.printStackTrace();
            }
            return r;
        }

        /**
         * 根据偏移量获取数据，按时间倒序
         *
         * @param offset 偏移量
         * @param limit  条数
         */
        public List<IMWorkMessage> getList(int offset, int limit) {
            List<IMWorkMessage> list = null;
            Selector selector = Selector.from(IMWorkMessage.class).orderBy("time", true).limit(limit).offset(offset);
            try {
                list = dbUtils.findAll(selector);
            } catch (DbException e) {
            }
            return list;
        }

        public List<IMWorkMessage> getListByType(int offset, int limit, int type) {
            List<IMWorkMessage> list = null;
            Selector selector = Selector.from(IMWorkMessage.class).where("type", "=", type).orderBy("time", true).limit(limit).offset(offset);
            try {
                list = dbUtils.findAll(selector);
            } catch (DbException e) {
            }
            return list;
        }

        /**
         * Returns the first match or null; no order is set, so if two rows share type and code,
         * SQLite decides which one comes back.
         */
        public IMWorkMessage getMsgByCode(int type, String code) {
            IMWorkMessage message = null;
            Selector selector = Selector.from(IMWorkMessage.class).where("type", "=", type).and("messageCode", "=", code);
            try {
                message = dbUtils.findFirst(selector);
            } catch (DbException e) {
                e.printStackTrace();
            }
            return message;
        }

        //获取未读信息数
        public long getUnReadCount() {
            long r = 0;
            // Notices are counted too, so unread notices keep this above zero after setAllMsgRead,
            // which leaves them untouched.
            Selector where = Selector.from(IMWorkMessage.class).where("isRead", "=", 0);
            try {
                r = dbUtils.count(where);
            } catch (DbException e) {
                e.printStackTrace();
            }
            return r;
        }

        //获取最新的一条信息
        public IMWorkMessage getLastMessage() {
            IMWorkMessage msg = null;
            try {
                // Newest row of any type; null when the table is empty or the query fails.
                msg = dbUtils.findFirst(Selector.from(IMWorkMessage.class).orderBy("time", true));
            } catch (DbException e) {
                e.printStackTrace();
            }
            return msg;
        }

        /**
         * 设置除通知外的所有信息为已读
         */
        public void setAllMsgRead() {
            try {
                // Raw SQL: the table and column names here must follow any rename of the @Table
                // name or of the fields.
                dbUtils.execNonQuery("update im_work_message set isRead=1 where type <> " + TYPE_NOTICE);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set on the first initDemoData call before any check, so seeding is tried at most once per
     * process, even when that first try finds existing data or no friends.
     */
    private static boolean isInitDemoData = false;

    /**
     * 如果没有数据，则显示demo数据
     */
    public static void initDemoData() {
        if (isInitDemoData) {
            return;
        }
        isInitDemoData = true;
        Logger.info("IMWorkMessage", "初始化工作体验数据");
        IMWorkMessage.Dao dao = new IMWorkMessage.Dao();
        // Only the ten newest rows are looked at. When any exist they are kept as they are and no
        // demo data is added.
        List<IMWorkMessage> list = dao.getList(0, 10);
        if (list != null && list.size() > 0) {
            return;
        }
        if (list == null || list.size() == 0) {
            // Every demo post is credited to the first friend in the iteration order of
            // getAllFriends().values(); with no friends nothing is seeded.
            Object[] objects = SOSApplication.getInstance().getAllFriends().values().toArray();

            if (objects.length == 0) {
                Logger.info("IMWorkMessage", "体验版，体验数据，通讯录为空");
                return;
            }

            list = new ArrayList<>();
            String[] details = {"今天拜访了4家客户，其中2家下单，其余2家效果不太好，主要针对送货速度。"
                    , "今天拜访了5家客户，客户都很满意"
                    , "今天去开发新客户，有5家意向客户"
                    , "今天拜访了两家客户，车撞了，一直在处理"
                    , "今天生病请假了"
                    , "今天拜访了三家客户"
                    , "今天维护客情"};
            for (String content : details) {
                IMWorkMessage message = new IMWorkMessage();
                message.setIsRead(true);
                message.setContent(content);
                // Overwritten by the dating loop below.
                message.setTime(DateUtil.getCurrentTimeMillis());
                message.setType(IMWorkMessage.TYPE_WORK_DAILY);
                message.setUserCode(((IMFriend) objects[0]).getLoginId());
                list.add(message);
            }
        }

        // Dates the posts one day apart, newest first: the first gets the current time and the
        // seventh the current time minus six days. The times must differ because saveOrUpdate
        // treats posts with the same type and time as one row.
        Calendar calendar = Calendar.getInstance();
        for (IMWorkMessage message : list) {
            message.setTime(calendar.getTimeInMillis());
            dao.saveOrUpdate(message);
            calendar.add(Calendar.DATE, -1);
        }
    }

}
