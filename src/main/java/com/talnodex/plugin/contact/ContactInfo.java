/*
 * Carries one contact's details, filled through setters, and turns them into a JSONObject. It
 * extends ProductInfo but replaces both setDeviceId and toJson, so the product fields it inherits
 * never reach the JSON produced here.
 */
package com.talnodex.plugin.contact;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo extends ProductInfo {

    private String nickName; //姓名
    private String telPhone;
    private String headUrl;// 原始头像
    private String headThumbnailUrl;// 小头像
    private String headDefaultIndex;//头像默认下标
    private String department;
    private String position;
    private String email;
    private String deviceId;
    private String pinyin;

    /**
     * Writes this class's own deviceId field, which hides the parent's field of the same name. The
     * parent's deviceId stays unset, so ProductInfo.toJson would not see this value.
     */
    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public void setHeadThumbnailUrl(String headThumbnailUrl) {
        this.headThumbnailUrl = headThumbnailUrl;
    }

    public void setHeadDefaultIndex(String headDefaultIndex) {
        this.headDefaultIndex = headDefaultIndex;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * Emits only the ten contact keys. A field that is still null is left out, because
     * JSONObject.put with a null value removes the key. On a JSONException the stack trace is
     * printed and the object filled so far is returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("nickName", nickName);
            jsonObject.put("telPhone", telPhone);
            jsonObject.put("headUrl", headUrl);
            jsonObject.put("headThumbnailUrl", headThumbnailUrl);
            jsonObject.put("headDefaultIndex", headDefaultIndex);
            jsonObject.put("position", position);
            jsonObject.put("email", email);
            jsonObject.put("department", department);
            jsonObject.put("pinyin", pinyin);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
