/*
 * Holds a product-like record whose string fields are filled through setters and written out by
 * toJson as one flat JSONObject. ContactInfo extends this class and replaces both the deviceId
 * setter and toJson, so a ContactInfo's JSON carries none of these fields.
 */
package com.talnodex.plugin.contact;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    private String code;
    private String name;
    private String category;
    private String leaf;
    private String price;
    private String deviceId;
    private String levels;
    private String string2;
    private String string3;
    private String string16;
    private String poiInfo;

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public void setString16(String string16) {
        this.string16 = string16;
    }

    public void setLevels(String levels) {
        this.levels = levels;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLeaf(String leaf) {
        this.leaf = leaf;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Sets the field that this class's toJson reads. ContactInfo's override stores the value in
     * its own field instead.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPoiInfo(String poiInfo) {
        this.poiInfo = poiInfo;
    }

    /**
     * Writes eleven keys, each named exactly as its field. Null fields are omitted because
     * JSONObject.put removes a key given null, and a JSONException is printed and the partial
     * object returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("name", name);
            jsonObject.put("category", category);
            jsonObject.put("leaf", leaf);
            jsonObject.put("price", price);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("levels", levels);
            jsonObject.put("string2", string2);
            jsonObject.put("string3", string3);
            jsonObject.put("string16", string16);
            jsonObject.put("poiInfo", poiInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
