package com.talnodex.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talnodex.entity.QueryList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns server answers into objects (Gson), and speech-recognition results
 * ({"ws":[{"cw":[{"w":"..."}]}]}) into plain text.
 */
public class ResultFormatter {

    private static final Gson GSON = new Gson();

    /** The answer as one object of cls; null for an empty answer. The cache flag does not change parsing. */
    public static <T> T parseObject(String result, Class<T> cls, boolean getCache) throws JSONException {
        if (result == null || result.trim().length() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(result, cls);
        } catch (RuntimeException e) {
            throw new JSONException("cannot parse " + cls.getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * The values under keys[i] parsed as classes[i] (a JSON array becomes a list of them), in key
     * order; null for an empty answer.
     */
    public static QueryList parseQueryList(String result, Class[] classes, String[] keys, boolean getCache)
            throws JSONException {
        if (result == null || result.trim().length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject(result);
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < keys.length && i < classes.length; i++) {
            Object value = json.opt(keys[i]);
            if (value == null || value == JSONObject.NULL) {
                items.add(null);
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<Object>();
                JsonArray array = new JsonParser().parse(value.toString()).getAsJsonArray();
                for (JsonElement e : array) {
                    list.add(GSON.fromJson(e, classes[i]));
                }
                items.add(list);
            } else {
                items.add(GSON.fromJson(value.toString(), classes[i]));
            }
        }
        QueryList queryList = new QueryList();
        queryList.setItems(items);
        for (int i = 0; i < items.size(); i++) {
            queryList.getDataMap().put(keys[i], items.get(i));
        }
        return queryList;
    }

    /** A JSON array as a list of cls; empty for an empty or unreadable text. */
    public static <T> List<T> parseList(String json, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        if (json == null || json.trim().length() == 0) {
            return list;
        }
        try {
            JsonArray array = new JsonParser().parse(json).getAsJsonArray();
            for (JsonElement e : array) {
                list.add(GSON.fromJson(e, cls));
            }
        } catch (RuntimeException e) {
            // not an array of cls: nothing
        }
        return list;
    }

    /** The recognised words of one speech result, joined; "" when the text is no result. */
    public static String parseResult(String json) {
        StringBuilder sb = new StringBuilder();
        if (json == null) {
            return "";
        }
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
                if (candidates.length() > 0) {
                    sb.append(candidates.getJSONObject(0).optString("w"));
                }
            }
        } catch (JSONException e) {
            return "";
        }
        return sb.toString();
    }

    public static String format(String json) {
        return parseResult(json);
    }

    public static String formatResult(String json) {
        return parseResult(json);
    }
}
