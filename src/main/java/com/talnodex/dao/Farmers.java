package com.talnodex.dao;

import java.io.Serializable;

/**
 * A farmer customer as listed on the farmer list.
 */
public class Farmers implements Serializable {

    private long id;
    private String code;
    private String name;
    private boolean benchMarking;
    private String sow;
    private String fatteningPig;
    private String visitHistory;
    private String customerStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBenchMarking() {
        return benchMarking;
    }

    public void setBenchMarking(boolean benchMarking) {
        this.benchMarking = benchMarking;
    }

    public String getSow() {
        return sow;
    }

    public void setSow(String sow) {
        this.sow = sow;
    }

    public String getFatteningPig() {
        return fatteningPig;
    }

    public void setFatteningPig(String fatteningPig) {
        this.fatteningPig = fatteningPig;
    }

    public String getVisitHistory() {
        return visitHistory;
    }

    public void setVisitHistory(String visitHistory) {
        this.visitHistory = visitHistory;
    }

    public String getCustomerStatus() {
        return customerStatus;
    }

    public void setCustomerStatus(String customerStatus) {
        this.customerStatus = customerStatus;
    }
}
