/*
 * Serializable pair of codes that ties one employee to one customer, with plain getters and
 * setters and no checks on either value.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * Link of one employee to one customer they serve.
 */
public class RefEmplCustomer implements Serializable {

    /**
     * Both codes are plain strings and stay null until they are set.
     */
    private String employeeCode;
    private String customerCode;

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }
}
