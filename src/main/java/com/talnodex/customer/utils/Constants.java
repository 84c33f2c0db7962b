/*
 * Integer codes set in Message.what so that a handler can tell result messages apart. CloudThread
 * sends CLOUD_MSG and VisitThread sends the two VISIT codes. All ten values differ.
 */
package com.talnodex.customer.utils;

public class Constants {

    public static final int CLOUD_MSG = 563;
    public static final int CUSTOMER_MSG = 561;
    public static final int LOCATION_MSG = 562;
    public static final int VISIT_SUCCESS_MSG = 564;
    public static final int VISIT_ERR_MSG = 565;
    public static final int SYNC_CUST_SUCCESS_MSG = 566;
    public static final int SYNC_CUST_ERR_MSG = 567;
    public static final int QEQUEST_CLOUD = 568;
    public static final int LOCATION_ALL = 569;
    public static final int LOCATION_NEW = 576;
}
