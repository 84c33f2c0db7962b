/*
 * Adds three dealer values to the inherited FarmCustomer data: isUniqueSale, amountFarmer and
 * fundAbility. Each is kept as a String exactly as set, with no parsing or validation.
 */
package com.talnodex.dao;

/**
 * A dealer (agency) customer as listed on the dealer list.
 */
public class Agency extends FarmCustomer {

    private String isUniqueSale;
    private String amountFarmer;
    private String fundAbility;

    public String getIsUniqueSale() {
        return isUniqueSale;
    }

    public void setIsUniqueSale(String isUniqueSale) {
        this.isUniqueSale = isUniqueSale;
    }

    public String getAmountFarmer() {
        return amountFarmer;
    }

    public void setAmountFarmer(String amountFarmer) {
        this.amountFarmer = amountFarmer;
    }

    public String getFundAbility() {
        return fundAbility;
    }

    public void setFundAbility(String fundAbility) {
        this.fundAbility = fundAbility;
    }
}
