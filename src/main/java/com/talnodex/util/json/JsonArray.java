/*
 * Wraps an org.json array and exposes it through alias methods (length/size/getCount,
 * getJsonObject/getJSONObject/getItem, put/add) that all act on the one held array. Nested objects
 * and arrays are returned through the overridable wrap methods, so a subclass decides their type.
 * org.json's checked exceptions are rethrown as the unchecked JSONException, keeping org.json's
 * message.
 */
package com.talnodex.util.json;

import java.util.Collection;

/**
 * A JSON array, kept in an org.json array. Nested values come back wrapped like those of
 * {@link JsonObject2}; failures are thrown as {@link JSONException}.
 */
public class JsonArray {

    /**
     * Held by reference, so wrappers returned for nested values and the org.json data they came
     * from change together.
     */
    protected final org.json.JSONArray json;

    public JsonArray() {
        this(new org.json.JSONArray());
    }

    public JsonArray(String text) {
        this(parse(text));
    }

    /** An array of the given values. */
    public JsonArray(Collection<?> values) {
        this(new org.json.JSONArray(values));
    }

    protected JsonArray(org.json.JSONArray json) {
        this.json = json;
    }

    private static org.json.JSONArray parse(String text) {
        if (text == null) {
            // Null text fails here with its own message before org.json is reached; bad text fails
            // with org.json's message through JSONException(Throwable).
            throw new JSONException("no JSON text");
        }
        try {
            return new org.json.JSONArray(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** Wraps a nested object; subclasses keep their own type. */
    protected JsonObject2 wrap(org.json.JSONObject o) {
        return new JsonObject2(o);
    }

    /** Wraps a nested array; subclasses keep their own type. */
    protected JsonArray wrap(org.json.JSONArray a) {
        return new JsonArray(a);
    }

    public int length() {
        return json.length();
    }

    public int size() {
        return json.length();
    }

    public int getCount() {
        return json.length();
    }

    public Object get(int index) {
        try {
            // An index outside 0..length()-1 makes org.json throw, which surfaces as
            // JSONException; strings, numbers and booleans come back as they are.
            Object value = json.get(index);
            if (value instanceof org.json.JSONObject) {
                return wrap((org.json.JSONObject) value);
            }
            if (value instanceof org.json.JSONArray) {
                return wrap((org.json.JSONArray) value);
            }
            return value;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonObject2 getJsonObject(int index) {
        try {
            return wrap(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonObject2 getJSONObject(int index) {
        return getJsonObject(index);
    }

    public JsonObject2 getItem(int index) {
        return getJsonObject(index);
    }

    public JsonArray put(Object value) {
        // A JsonObject2 or JsonArray is stored as the org.json value it holds, so the array keeps
        // org.json data only; other values are stored as given.
        json.put(JsonObject2.unwrap(value));
        return this;
    }

    public JsonArray add(Object value) {
        return put(value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
