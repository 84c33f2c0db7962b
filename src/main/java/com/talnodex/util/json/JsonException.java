package com.talnodex.util.json;

/**
 * Error in reading or building JSON with the classes of this package. Unchecked, so callers catch
 * it where they handle bad server data. The JSON classes always throw {@link JSONException}, which
 * is a subclass of every JSON exception type the app catches.
 */
public class JsonException extends RuntimeException {

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
