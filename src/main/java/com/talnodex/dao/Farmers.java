package com.talnodex.dao;

/**
 * A farmer customer as listed on the farmer list.
 */
public class Farmers extends FarmCustomer {

    private long id;
    private boolean benchMarking;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isBenchMarking() {
        return benchMarking;
    }

    public void setBenchMarking(boolean benchMarking) {
        this.benchMarking = benchMarking;
    }
}
