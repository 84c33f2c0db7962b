/*
 * Holds the list fields that dealer and farmer entries share. Because the class is abstract, it is
 * only built through a subclass such as Farmers, which adds its own fields. Every value is kept as
 * a String, counts included, so sow and fattening-pig numbers need parsing before any arithmetic
 * and may be null when unset.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * What the dealer and farmer lists show of a customer alike: code, name, sows and fattening pigs
 * kept, visits made and the customer's status.
 */
public abstract class FarmCustomer implements Serializable {

    private String code;
    private String name;
    private String sow;
    private String fatteningPig;
    /**
     * visitHistory is stored exactly as given, as text rather than a count or a list.
     */
    private String visitHistory;
    private String customerStatus;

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
