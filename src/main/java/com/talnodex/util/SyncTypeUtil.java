package com.talnodex.util;

import com.talnodex.util.json.JsonFormatException;

/**
 * The JSON types under the names some callers give them; they are those of
 * {@link com.talnodex.util.json}.
 */
public class SyncTypeUtil {

    public static class JsonException extends JsonFormatException {

        public JsonException(String message) {
            super(message);
        }

        public JsonException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class JsonObject2 extends com.talnodex.util.json.JsonObject2 {
    }

    public static class JsonObject extends com.talnodex.util.json.JsonObject2 {
    }
}
