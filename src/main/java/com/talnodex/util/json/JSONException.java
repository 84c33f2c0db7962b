package com.talnodex.util.json;

import com.talnodex.util.SyncTypeUtil;

/**
 * The exception that the JSON classes throw. It extends the other JSON exception types, so a
 * caller catching any of them catches it.
 */
public class JSONException extends SyncTypeUtil.JsonException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
