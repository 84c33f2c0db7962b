package com.talnodex.util.json;

/**
 * A JSON array read as a list of objects ({@link #getItem(int)}, {@link #size()}).
 */
public class JsonObjectArray extends JsonArray {

    JsonObjectArray(org.json.JSONArray json) {
        super(json);
    }
}
