/*
 * A Serializable record of one map point: a type, longitude and latitude, then a group of a_
 * fields for a dealer and a group of f_ fields for a farmer. All values are Strings kept as set.
 * Coordinates are not parsed here, so callers that turn them into numbers must handle null or
 * malformed text.
 */
package com.talnodex.dao;

import java.io.Serializable;

/**
 * A customer's map coordinates with its dealer (a_) or farmer (f_) details.
 */
public class CustomerCoorVO implements Serializable {

    /**
     * Stored as given; nothing in this class links type to whether the a_ or f_ group is filled.
     */
    private String type;
    private String longitude;
    private String latitude;
    /**
     * The dealer group holds code, name, amountFarmer, amountStock, fundAbility and isUniqueSale,
     * mirroring the dealer values Agency holds.
     */
    private String a_code;
    private String a_name;
    private String a_amountFarmer;
    private String a_amountStock;
    private String a_fundAbility;
    private String a_isUniqueSale;
    /**
     * The farmer group holds code, name, amountStock and stageCode; these stay null unless set.
     */
    private String f_code;
    private String f_name;
    private String f_amountStock;
    private String f_stageCode;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getA_code() {
        return a_code;
    }

    public void setA_code(String a_code) {
        this.a_code = a_code;
    }

    public String getA_name() {
        return a_name;
    }

    public void setA_name(String a_name) {
        this.a_name = a_name;
    }

    public String getA_amountFarmer() {
        return a_amountFarmer;
    }

    public void setA_amountFarmer(String a_amountFarmer) {
        this.a_amountFarmer = a_amountFarmer;
    }

    public String getA_amountStock() {
        return a_amountStock;
    }

    public void setA_amountStock(String a_amountStock) {
        this.a_amountStock = a_amountStock;
    }

    public String getA_fundAbility() {
        return a_fundAbility;
    }

    public void setA_fundAbility(String a_fundAbility) {
        this.a_fundAbility = a_fundAbility;
    }

    public String getA_isUniqueSale() {
        return a_isUniqueSale;
    }

    public void setA_isUniqueSale(String a_isUniqueSale) {
        this.a_isUniqueSale = a_isUniqueSale;
    }

    public String getF_code() {
        return f_code;
    }

    public void setF_code(String f_code) {
        this.f_code = f_code;
    }

    public String getF_name() {
        return f_name;
    }

    public void setF_name(String f_name) {
        this.f_name = f_name;
    }

    public String getF_amountStock() {
        return f_amountStock;
    }

    public void setF_amountStock(String f_amountStock) {
        this.f_amountStock = f_amountStock;
    }

    public String getF_stageCode() {
        return f_stageCode;
    }

    public void setF_stageCode(String f_stageCode) {
        this.f_stageCode = f_stageCode;
    }
}
