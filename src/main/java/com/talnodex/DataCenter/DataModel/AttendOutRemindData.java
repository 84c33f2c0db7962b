/*
 * Carries the sign-out card's own fields on top of RemindData's, with a getter and setter for
 * each. None is transient, so Gson writes all four into the card's JSON when toJson runs.
 * DataCenterReporter's reuse of an existing card changes only base fields, never these.
 */
package com.talnodex.DataCenter.DataModel;

/** The sign-out card of a day: whether and when the user signed, where, and the photo. */
public class AttendOutRemindData extends RemindData {

    private boolean hasAttended;
    /**
     * Java's default of 0 stands until setAttendTime is called.
     */
    private long attendTime;
    private String address;
    private String thumbnailPath;

    public boolean isHasAttended() {
        return hasAttended;
    }

    public void setHasAttended(boolean hasAttended) {
        this.hasAttended = hasAttended;
    }

    public long getAttendTime() {
        return attendTime;
    }

    public void setAttendTime(long attendTime) {
        this.attendTime = attendTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
