package com.talnodex.util;

import android.content.Context;

import com.talnodex.im.dao.CustomerConversation;

import java.util.Map;

/** The customer conversations by customer code, as CustomerConversationMap loads them. */
public class CustomerConversationUtil {

    public static Map<String, CustomerConversation> loadAll(Context context) {
        return CustomerConversationMap.loadCustomerConversations(context);
    }
}
