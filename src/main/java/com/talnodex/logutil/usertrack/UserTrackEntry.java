/*
 * A mutable record of one user-track event, serialized by hand into a JSON object line.
 */
package com.talnodex.logutil.usertrack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user-track record; toString gives the JSON line written to the log.
 */
public class UserTrackEntry {

    public String type;
    public String code;
    public String name;
    public String target;
    public String value;
    /**
     * A value of -1 means no row, and the key is then omitted.
     */
    public int row = -1;
    public long time;
    public String channel;
    public String platform;
    public String versionCode;
    public String versionName;

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so unset string fields are
            // absent from the line, not written as null.
            json.put("type", type == null ? null : type.toString());
            json.put("code", code);
            json.put("name", name);
            json.put("target", target);
            json.put("value", value);
            if (row >= 0) {
                json.put("row", row);
            }
            json.put("time", time);
            json.put("channel", channel);
            json.put("platform", platform);
            json.put("versionCode", versionCode);
            json.put("versionName", versionName);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that toString keeps its
            // signature.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
