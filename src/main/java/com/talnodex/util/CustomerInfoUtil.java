package com.talnodex.util;

import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

/**
 * Reads the customer's description out of the customer info that the server returns.
 */
public class CustomerInfoUtil {

    /** The "description" of the info JSON; "" when the text is empty, not JSON or has none. */
    public static String toDescription(String info) {
        if (info == null || info.trim().isEmpty()) {
            return "";
        }
        try {
            JsonObject2 json = new JsonObject2(info);
            return json.has("description") ? json.optString("description", "") : "";
        } catch (JsonException e) {
            return "";
        }
    }
}
