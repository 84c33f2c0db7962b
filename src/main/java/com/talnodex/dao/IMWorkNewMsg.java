/*
 * Keeps likes and comments on work posts, received as push messages, in their own table with a 0/1
 * read flag. The nested IMWorkNewMsgDao first turns push JSON into an entity with json2NewMsg, and
 * the caller then persists it with save. Other Dao calls page the rows newest action first, update
 * chosen columns, count or fetch the newest unread row, mark everything read, or delete all rows.
 * The transient message count is neither stored nor parcelled.
 */
package com.talnodex.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.storage.DaoConfigFactory;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * IM工作体验，新消息实体，来自推送消息
 */

@Table(name = "im_work_new_msg")
public class IMWorkNewMsg implements Parcelable {

    /**
     * 点赞
     */
    public static final int ACTION_ADD_FABULOUS = 1;
    /**
     * 评论
     */
    public static final int ACTION_ADD_COMMENT  = 2;

    /**
     * Primary key generated by the database; save writes it back onto the entity, and update
     * relies on it to find the row.
     */
    @Id
    private int _id;
    @Column
    String user_id;
    @Column
    String user_name;
    @Column
    private String head_thumbnail_url;
    /**
     * Holds ACTION_ADD_FABULOUS or ACTION_ADD_COMMENT, parsed from the push field comment_type.
     */
    @Column
    int action;
    /**
     * Sort key for getMsgs and getLastMsg; json2NewMsg fills it from server_time.
     */
    @Column
    @NoAutoIncrement
    long action_time;//动作时间，毫秒
    @Column
    String content;
    //工作体验信息ID
    @Column
    String im_work_id;
    //工作体验文本内容
    @Column
    String im_work_text;
    //工作体验图片内容
    @Column
    String im_work_img;

    @Column
    int bus_type;//业务类型
    /**
     * getUnReadCount and getLastMsg select the value 0, and setAllMsgReaded writes 1 to every row.
     */
    @Column
    int is_read;//是否已读 已读1 未读0

    /**
     * Not a column and not written to the parcel, so it is 0 after a database load or unparcelling
     * until a caller sets it.
     */
    @Transient
    private long newMsgCount;//条目提示的消息数
    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getAction_time() {
        return action_time;
    }

    public void setAction_time(long action_time) {
        this.action_time = action_time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIm_work_id() {
        return im_work_id;
    }

    public void setIm_work_id(String im_work_id) {
        this.im_work_id = im_work_id;
    }

    public String getIm_work_img() {
        return im_work_img;
    }

    public void setIm_work_img(String im_work_img) {
        this.im_work_img = im_work_img;
    }

    public String getIm_work_text() {
        return im_work_text;
    }

    public void setIm_work_text(String im_work_text) {
        this.im_work_text = im_work_text;
    }

    public int getBus_type() {
        return bus_type;
    }

    public void setBus_type(int bus_type) {
        this.bus_type = bus_type;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public String getHead_thumbnail_url() {
        return head_thumbnail_url;
    }

    public void setHead_thumbnail_url(String head_thumbnail_url) {
        this.head_thumbnail_url = head_thumbnail_url;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public long getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(long newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match IMWorkNewMsg(Parcel) exactly; newMsgCount is left out on both
        // sides.
        dest.writeInt(this._id);
        dest.writeString(this.user_id);
        dest.writeString(this.user_name);
        dest.writeString(this.head_thumbnail_url);
        dest.writeInt(this.action);
        dest.writeLong(this.action_time);
        dest.writeString(this.content);
        dest.writeString(this.im_work_id);
        dest.writeString(this.im_work_text);
        dest.writeString(this.im_work_img);
        dest.writeInt(this.bus_type);
        dest.writeInt(this.is_read);
    }

    public IMWorkNewMsg() {
    }

    private IMWorkNewMsg(Parcel in) {
        this._id = in.readInt();
        this.user_id = in.readString();
        this.user_name = in.readString();
        this.head_thumbnail_url = in.readString();
        this.action = in.readInt();
        this.action_time = in.readLong();
        this.content = in.readString();
        this.im_work_id = in.readString();
        this.im_work_text = in.readString();
        this.im_work_img = in.readString();
        this.bus_type = in.readInt();
        this.is_read = in.readInt();
    }

    public static final Creator<IMWorkNewMsg> CREATOR = new Creator<IMWorkNewMsg>() {
        @Override
        public IMWorkNewMsg createFromParcel(Parcel source) {
            return new IMWorkNewMsg(source);
        }

        @Override
        public IMWorkNewMsg[] newArray(int size) {
            return new IMWorkNewMsg[size];
        }
    };

    public static class IMWorkNewMsgDao {
        private static final String TAG = "IMWorkNewMsgDao";
        private DbUtils mDbUtils;
        private Context mContext;

        /**
         * Only the application context is kept, so the Context passed in is not held by the Dao.
         */
        public IMWorkNewMsgDao(Context context) {
            mContext = context.getApplicationContext();
            DbUtils.DaoConfig daoConfig = DaoConfigFactory.createConfig(mContext, AppConfig.getDbName(context));
            mDbUtils = DbUtils.create(daoConfig);
        }

        /**
         * saveBindingId inserts a row and sets the generated _id on msg, so the same object can
         * then go to update. There is no duplicate check, so saving the same push twice gives two
         * rows. Returns false on DbException after logging it.
         */
        public boolean save(IMWorkNewMsg msg) {
            boolean r;
            try {
                r = mDbUtils.saveBindingId(msg);
            } catch (DbException e) {
                r = false;
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return r;
        }

        /**
         * Writes the named columns of the row whose _id matches msg, so msg needs an id from save
         * or a query; errors are logged and dropped.
         */
        public void update(IMWorkNewMsg msg, String... columns) {
            try {
                mDbUtils.update(msg, columns);
            } catch (DbException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * 按动作时间倒序分页获取新消息
         *
         * @param offset 偏移量
         * @param limit  条数
         */
        public List<IMWorkNewMsg> getMsgs(int offset, int limit) {
            // Newest action first: offset 0 with limit 20 gives the 20 latest rows. Returns null
            // if the query fails.
            List<IMWorkNewMsg> list = null;
            Selector selector = Selector.from(IMWorkNewMsg.class).limit(limit).offset(offset)
                    .orderBy("action_time", true);
            try {
                list = mDbUtils.findAll(selector);
            } catch (DbException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return list;
        }

        /**
         * 清空
         */
        public boolean deleteAll() {
            boolean r = true;
            try {
                // A null WhereBuilder means no condition, so every row is removed.
                mDbUtils.delete(IMWorkNewMsg.class, null);
            } catch (DbException e) {
                r = false;
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return r;
        }

        /**
         * 获取未读信息数
         */
        public long getUnReadCount() {
            long r = 0;
            Selector where = Selector.from(IMWorkNewMsg.class).where("is_read", "=", 0);
            try {
                r = mDbUtils.count(where);
            } catch (DbException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return r;
        }

        public IMWorkNewMsg getLastMsg() {
            // Only unread rows qualify, so after setAllMsgReaded this returns null until a new
            // unread message is saved.
            IMWorkNewMsg newMsg = null;
            Selector selector = Selector.from(IMWorkNewMsg.class)
                    .where("is_read", "=", 0)
                    .orderBy("action_time", true);
            try {
                newMsg = mDbUtils.findFirst(selector);
            } catch (DbException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return newMsg;
        }

        /**
         * 设置为已读
         */
        public void setAllMsgReaded() {
            try {
                // Raw SQL that marks every row read; the table and column names must follow any
                // rename of the entity.
                mDbUtils.execNonQuery("update im_work_new_msg set is_read=1");
            } catch (DbException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * 将推送消息转换为新消息，operate_type不为1时返回null
         *
         * @param json 消息体Json
         */
        public IMWorkNewMsg json2NewMsg(String json) {
            // Only builds the entity; the caller still has to call save. bus_type and comment_type
            // go through Integer.parseInt, so a missing or non-numeric value throws
            // NumberFormatException, and a null user_obj causes a NullPointerException. Example:
            // comment_type "2" becomes action ACTION_ADD_COMMENT.
            IMWorkNewMsg newMsg = null;

            NewMsgJsonObj newMsgJsonObj = new Gson().fromJson(json, NewMsgJsonObj.class);

            if(newMsgJsonObj!=null&&(newMsgJsonObj.operate_type==1)) {
                //数据生成
                newMsg = new IMWorkNewMsg();
                // Every converted push starts unread.
                newMsg.setIs_read(0);
                newMsg.setBus_type(Integer.parseInt(newMsgJsonObj.bus_type));
                newMsg.setAction(Integer.parseInt(newMsgJsonObj.comment_type));
                newMsg.setAction_time(newMsgJsonObj.server_time);
                newMsg.setContent(newMsgJsonObj.text);
                newMsg.setIm_work_id(newMsgJsonObj.id);
                newMsg.setIm_work_text(newMsgJsonObj.circle_text);
                newMsg.setIm_work_img(newMsgJsonObj.circle_img);
                newMsg.setUser_id(newMsgJsonObj.user_obj.login_id);
                newMsg.setUser_name(newMsgJsonObj.user_obj.name);
                newMsg.setHead_thumbnail_url(newMsgJsonObj.user_obj.user_image);
            }
            return newMsg;
        }

        /**
         * 推送消息的Json结构
         */
        static class NewMsgJsonObj {
            public int operate_type;//使用这个判断消息有效性
            /**
             * Arrive as numeric strings; json2NewMsg parses both to int.
             */
            public String comment_type;
            public String bus_type;
            /**
             * Copied straight into action_time, so it is taken as epoch milliseconds.
             */
            public long server_time;
            public String text;
            public String id;//工作体验信息ID
            public String circle_text;
            public String circle_img;
            /**
             * Nested object that supplies login id, name and image URL; json2NewMsg reads it
             * without a null check.
             */
            public NewMsgUserJsonObj user_obj;
        }

        static class NewMsgUserJsonObj {
            public String name;
            public String login_id;
            public String user_image;
        }

    }
}
