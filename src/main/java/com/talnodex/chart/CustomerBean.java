package com.talnodex.chart;

import java.io.Serializable;

/**
 * A customer point on the customer map: dealer (dis) or farmer (cus).
 */
public class CustomerBean implements Serializable {

    private String type;
    private String name;
    private double latitude;
    private double longitude;
    private String ability;
    private String isUnique;
    private String famersNum;
    private String sowNum;
    private String pigNum;
    private String levle;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAbility() {
        return ability;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    public String getIsUnique() {
        return isUnique;
    }

    public void setIsUnique(String isUnique) {
        this.isUnique = isUnique;
    }

    public String getFamersNum() {
        return famersNum;
    }

    public void setFamersNum(String famersNum) {
        this.famersNum = famersNum;
    }

    public String getSowNum() {
        return sowNum;
    }

    public void setSowNum(String sowNum) {
        this.sowNum = sowNum;
    }

    public String getPigNum() {
        return pigNum;
    }

    public void setPigNum(String pigNum) {
        this.pigNum = pigNum;
    }

    public String getLevle() {
        return levle;
    }

    public void setLevle(String levle) {
        this.levle = levle;
    }
}
