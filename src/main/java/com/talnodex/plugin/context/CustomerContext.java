package com.talnodex.plugin.context;

import com.talnodex.dao.PointInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The customer the user is working on (visiting or performing work for) and where the user is,
 * handed to plugins as URL query parameters.
 */
public class CustomerContext {

    public static String customerCode;
    public static String customerName;
    private static PointInfo pointInfo;

    public static void setPointInfo(PointInfo info) {
        pointInfo = info;
    }

    /** Replaces the location; null clears it. */
    public static void refresh(PointInfo info) {
        pointInfo = info;
    }

    /** e.g. customerCode=C1&customerName=...&latitude=30.1&longitude=120.2&address=... */
    public static String toQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("customerCode=").append(encode(customerCode));
        sb.append("&customerName=").append(encode(customerName));
        if (pointInfo != null) {
            sb.append("&latitude=").append(pointInfo.getLatitude());
            sb.append("&longitude=").append(pointInfo.getLongitude());
            sb.append("&address=").append(encode(pointInfo.getAddress()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
