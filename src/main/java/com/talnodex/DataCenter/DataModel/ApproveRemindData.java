package com.talnodex.DataCenter.DataModel;

/** A card asking the user to approve the application with this code. */
public class ApproveRemindData extends RemindData {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
