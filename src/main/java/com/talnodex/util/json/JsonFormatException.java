package com.talnodex.util.json;

/**
 * Text that is not valid JSON, or a value of the wrong type.
 */
public class JsonFormatException extends JsonException {

    public JsonFormatException(String message) {
        super(message);
    }

    public JsonFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
