/*
 * Holds four record counts for one customer as ints that are set one at a time. Because it is
 * Serializable, the whole object can be written and read back with Java serialization.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * Counts of the records tied to one customer.
 */
public class CustomerRelated implements Serializable {

    /**
     * Each count is an int, so an unset count reads as 0, the same as a customer with no such
     * records.
     */
    private int vpSum;
    private int contactsSum;
    private int orderSum;
    private int proSum;

    public int getVpSum() {
        return vpSum;
    }

    public void setVpSum(int vpSum) {
        this.vpSum = vpSum;
    }

    public int getContactsSum() {
        return contactsSum;
    }

    public void setContactsSum(int contactsSum) {
        this.contactsSum = contactsSum;
    }

    public int getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(int orderSum) {
        this.orderSum = orderSum;
    }

    public int getProSum() {
        return proSum;
    }

    public void setProSum(int proSum) {
        this.proSum = proSum;
    }
}
