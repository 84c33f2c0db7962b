/*
 * Holds one customer record, set field by field, and serializes it into a flat JSONObject with one
 * key per field under the field's own name.
 */
package com.talnodex.plugin.contact;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfo {

    private String name;// 客户名称
    private String code;// 客户id
    private String customerCode;
    private String headUrl;//头像
    private String level;// 重要级别
    private String address;// 客户地址
    private String locDesc;// 描述
    /**
     * Kept as a raw string, so toJson writes the contact list as a JSON string value rather than
     * as a nested array.
     */
    private String contactJsonContent;//联系人列表
    private String createBy;

    public void setName(String name) { this.name = name;   }

    public void setCode(String code) { this.code = code; }

    public void setHeadUrl(String headUrl) {this.headUrl = headUrl;}
    public void setLevel(String level) { this.level = level;}
    public void setAddress(String address) {this.address = address;}

    public void setLocDesc(String locDesc) {this.locDesc = locDesc;}
    public void setContactJsonContent(String contactJsonContent) {this.contactJsonContent = contactJsonContent;}
    public void setCustomerCode(String customerCode) {this.customerCode = customerCode;}

    public void setCreateBy(String createBy) {this.createBy = createBy;}

    /**
     * Writes nine keys in total. Null fields are dropped because JSONObject.put with a null value
     * removes the key, and a JSONException only prints its trace before the partly filled object
     * is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("name", name);
            jsonObject.put("customerCode", customerCode);
            jsonObject.put("headUrl", headUrl);
            jsonObject.put("level", level);
            jsonObject.put("address", address);
            jsonObject.put("locDesc", locDesc);
            jsonObject.put("contactJsonContent", contactJsonContent);
            jsonObject.put("createBy", createBy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
