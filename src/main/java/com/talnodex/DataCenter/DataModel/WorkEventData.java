package com.talnodex.DataCenter.DataModel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * One event of the work circle: its id, the user who posted it, the time, its sub type (the
 * work type code) and data, the card's JSON text. getChildEventData turns such an event into the
 * class of its sub type, read from data.
 */
public class WorkEventData {

    private static final Gson GSON = new Gson();

    private String imWorkId;
    private String userId;
    private Long time;
    private String subType;
    private transient String data;

    public String getImWorkId() {
        return imWorkId;
    }

    public void setImWorkId(String imWorkId) {
        this.imWorkId = imWorkId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The simple name of the event class of a work type: 1 visit, 2 attendance, 3 order,
     * 4 promotion, 5 new customer and 8 custom form (xml cards), 6 customer photo, 10 task;
     * any other type is a default card.
     */
    private static String childClassName(String subType) {
        if ("1".equals(subType)) {
            return "VisitEventData";
        } else if ("2".equals(subType)) {
            return "AttendEventData";
        } else if ("3".equals(subType) || "4".equals(subType) || "5".equals(subType) || "8".equals(subType)) {
            return "XmlEventData";
        } else if ("6".equals(subType)) {
            return "PhotoEventData";
        } else if ("10".equals(subType)) {
            return "TaskEventData";
        }
        return "DefaultEventData";
    }

    /**
     * The event as its sub type's class, its fields read from data and the base fields copied.
     * An event that already is a child, or whose data does not parse, is returned as it is.
     */
    public static WorkEventData getChildEventData(WorkEventData event) {
        if (event == null || event.getClass() != WorkEventData.class) {
            return event;
        }
        String name = WorkEventData.class.getPackage().getName() + "." + childClassName(event.subType);
        try {
            Class<? extends WorkEventData> cls = Class.forName(name).asSubclass(WorkEventData.class);
            String json = event.data == null || event.data.trim().isEmpty() ? "{}" : event.data;
            WorkEventData child = GSON.fromJson(json, cls);
            if (child == null) {
                return event;
            }
            child.imWorkId = event.imWorkId;
            child.userId = event.userId;
            child.time = event.time;
            child.subType = event.subType;
            child.data = event.data;
            return child;
        } catch (ClassNotFoundException e) {
            return event;
        } catch (ClassCastException e) {
            return event;
        } catch (JsonParseException e) {
            return event;
        }
    }
}
