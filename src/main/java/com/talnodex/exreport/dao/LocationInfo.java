/*
 * Holds one employee's last reported location as plain strings, plus a looked-up address and an
 * int lookup state, with a getter and setter per field. Every field is a String or an int, so the
 * object works with default Java serialization. getEmployeeCode and getTime are second names that
 * read the code and locationTime fields, so each setter changes both of its readers.
 */
package com.talnodex.exreport.dao;

import java.io.Serializable;

/**
 * The last reported location of an employee (a row of ixnofen_report_location_tb).
 */
public class LocationInfo implements Serializable {

    private String id;
    private String coordinate;
    private String name;
    private String code;
    private String phone;
    private String locationTime;
    private String geo;
    private String receiveTime;
    private String status;
    private String parentsCode;
    /**
     * Filled in apart from the row fields; no constructor sets any field, so this stays null until
     * setAddress is called.
     */
    private String address;
    /** 0 while the address is being looked up; no lookup marks a failure yet. */
    private int addressState;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(String coordinate) {
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(String locationTime) {
        this.locationTime = locationTime;
    }

    public String getGeo() {
        return geo;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The employee's code. */
    public String getEmployeeCode() {
        // Reads the same field as getCode, so a later setCode changes what this returns.
        return code;
    }

    /** The location time. */
    public String getTime() {
        // Reads locationTime, the same value getLocationTime returns; there is no separate time
        // field.
        return locationTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getAddressState() {
        // A new object starts at 0, so it reads as an address still being looked up until
        // setAddressState is called.
        return addressState;
    }

    public void setAddressState(int addressState) {
        this.addressState = addressState;
    }

    public String getParentsCode() {
        return parentsCode;
    }

    public void setParentsCode(String parentsCode) {
        this.parentsCode = parentsCode;
    }
}
