/*
 * Groups permission name strings as constants in a nested permission class, so other code can
 * refer to them without repeating the literals.
 */
package com.talnodex.sales;

public final class Manifest { 
    public static final class permission { 
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String PushMessageBaseReceiver = "ixnofen.push.PushMessageBaseReceiver"; 
        public static final String PushService = "ixnofen.push.PushService";  
    } 
}
