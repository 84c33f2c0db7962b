/*
 * Serializable holder of a customer's promotion record: its code, customer name, promotion number,
 * state and creation time. All of them are strings with plain accessors.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * A promotion (sales) record of a customer.
 */
public class SalesVo implements Serializable {

    private String code;
    private String customerName;
    /**
     * The promotion number, state and creation time are stored as text without parsing, so their
     * formats and allowed values are decided by whoever fills them.
     */
    private String promotionNum;
    private String state;
    private String createTime;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPromotionNum() {
        return promotionNum;
    }

    public void setPromotionNum(String promotionNum) {
        this.promotionNum = promotionNum;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
