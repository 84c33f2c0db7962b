package com.talnodex.im.dao;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.talnodex.DataCenter.DataModel.WorkEventData;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DaoConfigFactory;

import java.util.List;

/**
 * One record of a followed customer's conversation: a work event about the customer (type "1"
 * to "10", text holding the card data) or a memo (type "9", text or a voice file). Gson reads the
 * server's records by these field names; isRead and continuous are kept only here. continuous
 * marks page bounds of the stored history: 1 first row of a fetched page, 2 last row of a full
 * page, 4 oldest row there is, 3 a row that came on its own.
 */
@Table(name = "im_customer_conversation")
public class IMCustomerConversation {

    @Id
    @NoAutoIncrement
    private String id;
    private String loginId;
    private String customerCode;
    private String type;
    private String text;
    private String files;
    private String soundLength;
    private long createon;
    private int contentType;
    /** 1 for a memo, as the server sends it. */
    private int isMemo;
    private boolean isRead;
    private int continuous;

    /** The name of a work type ("1" to "10"), "" for the plain posts "0" and "7". */
    public static String getTypeName(String type) {
        if ("1".equals(type)) {
            return "客户拜访";
        } else if ("2".equals(type)) {
            return "考勤";
        } else if ("3".equals(type)) {
            return "订单";
        } else if ("4".equals(type)) {
            return "促销";
        } else if ("5".equals(type)) {
            return "新增客户";
        } else if ("6".equals(type)) {
            return "客户拍照";
        } else if ("8".equals(type)) {
            return "自定义模块";
        } else if ("10".equals(type)) {
            return "任务";
        }
        return "";
    }

    /** A record from its JSON text, or null when the text is empty or no such JSON. */
    public static IMCustomerConversation fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, IMCustomerConversation.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void save() {
        new Dao(SOSApplication.getAppContext()).saveOrUpdate(this);
    }

    public boolean isSelf() {
        return loginId != null && loginId.equals(UserSession.getLoginId());
    }

    /** The line shown for the record in the conversation list. */
    public String getDigest() {
        if (isMemo()) {
            return TextUtils.isEmpty(files) ? text : "[语音]";
        }
        String name = getTypeName(type);
        return "[" + (TextUtils.isEmpty(name) ? "工作" : name) + "]";
    }

    public WorkEventData toWorkEventData() {
        WorkEventData event = new WorkEventData();
        event.setImWorkId(id);
        event.setUserId(loginId);
        event.setTime(createon);
        event.setSubType(type);
        event.setData(text);
        return event;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getSoundLength() {
        return soundLength;
    }

    public void setSoundLength(String soundLength) {
        this.soundLength = soundLength;
    }

    public long getCreateon() {
        return createon;
    }

    public void setCreateon(long createon) {
        this.createon = createon;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public boolean isMemo() {
        return isMemo == 1;
    }

    public void setIsMemo(boolean memo) {
        this.isMemo = memo ? 1 : 0;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public int getContinuous() {
        return continuous;
    }

    public void setContinuous(int continuous) {
        this.continuous = continuous;
    }

    /** The stored records, one table for all customers, keyed by record id. */
    public static class Dao {
        private DbUtils dbUtils;

        public Dao(Context context) {
            DbUtils.DaoConfig daoConfig = DaoConfigFactory.createConfig(context, AppConfig.getDbName(context));
            dbUtils = DbUtils.create(daoConfig);
        }

        /** Writes the record, replacing the stored one with the same id. */
        public boolean saveOrUpdate(IMCustomerConversation c) {
            try {
                dbUtils.saveOrUpdate(c);
                return true;
            } catch (DbException e) {
                e.printStackTrace();
                return false;
            }
        }

        /** The newest record of the customer, or null. */
        public IMCustomerConversation getLastMsg(String customerCode) {
            try {
                return dbUtils.findFirst(Selector.from(IMCustomerConversation.class)
                        .where("customerCode", "=", customerCode).orderBy("createon", true));
            } catch (DbException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** A page of the customer's records, newest first; null when the query fails. */
        public List<IMCustomerConversation> getListByCustomer(String customerCode, int offset, int limit) {
            try {
                return dbUtils.findAll(Selector.from(IMCustomerConversation.class)
                        .where("customerCode", "=", customerCode).orderBy("createon", true)
                        .limit(limit).offset(offset));
            } catch (DbException e) {
                e.printStackTrace();
                return null;
            }
        }

        public long getUnReadCount(String customerCode) {
            try {
                return dbUtils.count(Selector.from(IMCustomerConversation.class)
                        .where("customerCode", "=", customerCode).and("isRead", "=", 0));
            } catch (DbException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public void setAllMsgRead(String customerCode) {
            IMCustomerConversation read = new IMCustomerConversation();
            read.setIsRead(true);
            try {
                dbUtils.update(read, WhereBuilder.b("customerCode", "=", customerCode), "isRead");
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        /** Deletes every stored record of the customer. */
        public void clear(String customerCode) {
            try {
                dbUtils.delete(IMCustomerConversation.class, WhereBuilder.b("customerCode", "=", customerCode));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
