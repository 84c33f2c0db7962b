package com.talnodex.util;

/**
 * Reads the customer's description out of the customer info that the server returns.
 */
public class CustomerInfoUtil {

    /** The remarks of the info (the customer's card form, XML); "" when the text is empty or has none. */
    public static String toDescription(String info) {
        if (info == null || info.trim().isEmpty()) {
            return "";
        }
        return CardTextUtil.getRemarks(info);
    }
}
