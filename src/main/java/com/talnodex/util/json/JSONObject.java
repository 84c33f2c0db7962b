package com.talnodex.util.json;

/**
 * The JSON object under the org.json-style name; nested values come back as {@link JSONObject}
 * and {@link JSONArray}.
 */
public class JSONObject extends JsonObject2 {

    public JSONObject() {
        super();
    }

    public JSONObject(String text) {
        super(text);
    }

    /** A copy of other. */
    public JSONObject(JsonObject2 other) {
        super(other);
    }

    JSONObject(org.json.JSONObject json) {
        super(json);
    }

    @Override
    protected JsonObject2 wrap(org.json.JSONObject o) {
        return new JSONObject(o);
    }

    @Override
    protected JsonArray wrap(org.json.JSONArray a) {
        return new JSONArray(a);
    }

    @Override
    public JSONObject getJSONObject(String name) {
        return (JSONObject) getJsonObject(name);
    }

    @Override
    public JSONArray getJSONArray(String name) {
        return (JSONArray) getJsonArray(name);
    }
}
