/*
 * Wraps an org.json object behind getters, setters and alias names that all act on one held
 * object. Reads go through wrapValue or the overridable wrap methods, so nested data comes back as
 * this package's types, or as JSONObject and JSONArray in those subclasses. Writes go through
 * unwrap, so only org.json data is stored. Checked org.json exceptions from the throwing getters
 * and put are rethrown as the unchecked JSONException, while optString, has, isNull and remove
 * raise none here.
 */
package com.talnodex.util.json;

import java.util.Iterator;

/**
 * A JSON object, kept in an org.json object. Nested objects and arrays come back wrapped in this
 * package's types and share their data with this object. Every failure (bad text, missing name,
 * wrong type) is thrown as {@link JSONException}.
 */
public class JsonObject2 {

    protected final org.json.JSONObject json;

    public JsonObject2() {
        this(new org.json.JSONObject());
    }

    public JsonObject2(String text) {
        this(parse(text));
    }

    /** A copy of other. */
    public JsonObject2(JsonObject2 other) {
        // Copies by printing other and parsing the text back, so the copy shares no data with
        // other; a null other fails with NullPointerException.
        this(other.toString());
    }

    protected JsonObject2(org.json.JSONObject json) {
        this.json = json;
    }

    private static org.json.JSONObject parse(String text) {
        if (text == null) {
            throw new JSONException("no JSON text");
        }
        try {
            return new org.json.JSONObject(text);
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

    /**
     * Turns org.json containers into wrappers through wrap and leaves strings, numbers, booleans,
     * JSONObject.NULL and null as they are; get and remove use it.
     */
    Object wrapValue(Object value) {
        if (value instanceof org.json.JSONObject) {
            return wrap((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return wrap((org.json.JSONArray) value);
        }
        return value;
    }

    /**
     * The reverse of wrapValue, used for writes: a wrapper is replaced by the org.json value it
     * holds, and anything else passes unchanged.
     */
    static Object unwrap(Object value) {
        if (value instanceof JsonObject2) {
            return ((JsonObject2) value).json;
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).json;
        }
        return value;
    }

    public Object get(String name) {
        try {
            // A missing name throws JSONException; a JSON null comes back as org.json's
            // JSONObject.NULL, not as Java null.
            return wrapValue(json.get(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Object getField(String name) {
        return get(name);
    }

    public Object getValue(String name) {
        return get(name);
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int getInt(String name) {
        try {
            return json.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public long getLong(String name) {
        try {
            return json.getLong(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public double getDouble(String name) {
        try {
            return json.getDouble(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public float getFloat(String name) {
        // Read as a double and then narrowed, so precision is lost and magnitudes past the float
        // range become infinite; for example, 1e40 gives Infinity.
        return (float) getDouble(name);
    }

    public boolean getBoolean(String name) {
        try {
            return json.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonObject2 getJsonObject(String name) {
        try {
            return wrap(json.getJSONObject(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonObject2 getJSONObject(String name) {
        return getJsonObject(name);
    }

    public JsonObject2 getObject(String name) {
        return getJsonObject(name);
    }

    public JsonArray getJsonArray(String name) {
        try {
            return wrap(json.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JsonArray getJSONArray(String name) {
        return getJsonArray(name);
    }

    /** The array under name, read as a list of objects. */
    public JsonObjectArray getArray(String name) {
        try {
            // Built directly rather than through wrap, so the result is a JsonObjectArray whatever
            // the subclass, and its items come back as plain JsonObject2.
            return new JsonObjectArray(json.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /**
     * A missing name gives "" here, and fallback in the overload below, instead of throwing.
     */
    public String optString(String name) {
        return json.optString(name);
    }

    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public boolean hasField(String name) {
        return json.has(name);
    }

    /**
     * True both when the name is absent and when its value is JSON null.
     */
    public boolean isNull(String name) {
        return json.isNull(name);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public int length() {
        return json.length();
    }

    public JsonObject2 put(String name, Object value) {
        try {
            // The value is unwrapped first. In org.json a null value removes the name, while a
            // null name or a NaN or infinite number is rejected and rethrown as JSONException.
            json.put(name, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public JsonObject2 put(String name, int value) {
        return put(name, Integer.valueOf(value));
    }

    public JsonObject2 put(String name, long value) {
        return put(name, Long.valueOf(value));
    }

    public JsonObject2 put(String name, double value) {
        return put(name, Double.valueOf(value));
    }

    public JsonObject2 put(String name, boolean value) {
        return put(name, Boolean.valueOf(value));
    }

    public Object remove(String name) {
        // Returns the removed value wrapped as a read would, or null when the name was absent,
        // since wrapValue passes null through.
        return wrapValue(json.remove(name));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
