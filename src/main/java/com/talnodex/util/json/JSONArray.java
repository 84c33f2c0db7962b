package com.talnodex.util.json;

/**
 * The JSON array under the org.json-style name; nested values come back as {@link JSONObject}
 * and {@link JSONArray}.
 */
public class JSONArray extends JsonArray {

    public JSONArray() {
        super();
    }

    public JSONArray(String text) {
        super(text);
    }

    JSONArray(org.json.JSONArray json) {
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
    public JSONObject getJSONObject(int index) {
        return (JSONObject) getJsonObject(index);
    }
}
