package com.talnodex.DataCenter.DataModel;

import com.google.gson.Gson;

/**
 * One card of the secretary's remind list. Its sub type is the simple name of the concrete class,
 * date is the start of its day in millis, and data holds the JSON of the whole card, from which
 * DataCenter rebuilds the concrete class.
 */
public class RemindData {

    private static final Gson GSON = new Gson();

    private transient long id;
    private String subType;
    private long date;
    private long time;
    private int isRead;
    private int isShow = 1;
    private boolean alarmConsumed;
    private String desc;
    private String expand1;
    private transient String data;

    public RemindData() {
        subType = getClass().getSimpleName();
    }

    public String toJson(Object object) {
        return GSON.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public void putJsonData(String json) {
        this.data = json;
    }

    public String getData() {
        return data;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public boolean isAlarmConsumed() {
        return alarmConsumed;
    }

    public void setAlarmConsumed(boolean alarmConsumed) {
        this.alarmConsumed = alarmConsumed;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExpand1() {
        return expand1;
    }

    public void setExpand1(String expand1) {
        this.expand1 = expand1;
    }
}
