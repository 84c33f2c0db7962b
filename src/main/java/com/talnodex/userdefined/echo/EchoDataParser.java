/*
 * Turns an XML echo description into label and content rows for display. parseXml flattens the
 * root's children and their own children into attribute maps, each child listed before its parent.
 * buildDisplayList takes the label from each map's JSON value and picks the content by type: a
 * database lookup for search and list types, the raw text otherwise, with the two info-manager
 * types left out. queryValue does the lookup through DbHelper by code.
 */
package com.talnodex.userdefined.echo;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EchoDataParser {

    private DbHelper dbHelper;
    private Handler handler = null;
    private Context context = null;

    public EchoDataParser(Handler handler, Context context) {
        dbHelper = DbHelper.getInstance(context);
        this.handler = handler;
        this.context = context;
    }

    /**
     * @return
     * @Description 解析xml
     */
    public ArrayList<HashMap<String, String>> parseXml(String xml) {
        // Only two levels are read: each direct child of the root and that child's children;
        // deeper nesting is ignored. Children are added before their parent, so for <a><b/></a>
        // the list holds b then a. A missing attribute puts null in the map.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            try {
                // External general and parameter entities are turned off before reading; if the
                // parser rejects a feature, the error is printed and parsing goes on.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            Document doc = reader.read(new StringReader(xml));
            Element el = doc.getRootElement();
            Iterator<Element> elsIte = el.elementIterator();
            while (elsIte.hasNext()) {
                Element element = elsIte.next();
                HashMap<String, String> map = new HashMap<String, String>();
                // 获取属性名对应的属性值
                map.put("type", element.attributeValue("type"));
                map.put("value", element.attributeValue("value"));
                map.put("text", element.attributeValue("text"));
                map.put("source_metadata_column_code", element.attributeValue("source_metadata_column_code"));
                Iterator<Element> subElsIte = element.elementIterator();
                while (subElsIte.hasNext()) {
                    Element subElement = subElsIte.next();
                    HashMap<String, String> subMap = new HashMap<String, String>();
                    subMap.put("type", subElement.attributeValue("type"));
                    subMap.put("value", subElement.attributeValue("value"));
                    subMap.put("text", subElement.attributeValue("text"));
                    subMap.put("source_metadata_column_code", subElement.attributeValue("source_metadata_column_code"));
                    list.add(subMap);
                }
                list.add(map);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * @param list
     * @return
     * @Description 创建界面所需要的数据
     */
    public ArrayList<HashMap<String, String>> buildDisplayList(ArrayList<HashMap<String, String>> list) {

        ArrayList<HashMap<String, String>> displayList = new ArrayList<HashMap<String, String>>();

        // A map whose value is not valid JSON is skipped through the JsonException catch, so the
        // result can be shorter than the input.
        for (int i = 0; i < list.size(); i++) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                HashMap<String, String> val = list.get(i);
                JsonObject2 jsonObject = null;
                if ("tsEditTextSearch".equals(val.get("type"))
                        || "tsProductSearchMultipleEcho".equals(val.get("type"))) {
                    jsonObject = new JsonObject2(val.get("value"));
                    // The label is the "text" field of the JSON in value, stored under the key
                    // "lable", and left out when that field is absent.
                    if (jsonObject.has("text")) {
                        map.put("lable", jsonObject.get("text").toString());
                    }
                    String text = val.get("text");
                    if ("tsProductSearchMultipleEcho".equals(val.get("type"))) {
                        if (!TextUtils.isEmpty(val.get("text"))) {
                            // For the multiple product type only the first comma-separated code is
                            // looked up; e.g. "P1,P2" looks up "P1".
                            text = val.get("text").split(",")[0];
                        }
                    }
                    // source_metadata_column_code names the table to search; a null or empty
                    // result shows the placeholder text instead.
                    String value = this.queryValue(val.get("source_metadata_column_code"), text);
                    if (TextUtils.isEmpty(value)) {
                        value = "暂无详细内容";
                    }
                    map.put("content", value);
                    displayList.add(map);
                } else if ("tsList".equals(val.get("type"))) {
                    jsonObject = new JsonObject2(val.get("value"));
                    if (jsonObject.has("text")) {
                        map.put("lable", jsonObject.get("text").toString());
                    }
                    // List values are codes in v30_md_ent_dictionary, for which queryValue reads
                    // the text column.
                    String value = this.queryValue("v30_md_ent_dictionary", val.get("text"));
                    if (TextUtils.isEmpty(value)) {
                        value = "暂无详细内容";
                    }
                    map.put("content", value);
                    displayList.add(map);
                } else if ("tsInfoManager".equals(val.get("type"))) {

                } else if ("tsProductInfoManager".equals(val.get("type"))) {

                } else {
                    jsonObject = new JsonObject2(val.get("value"));
                    if (jsonObject.has("text")) {
                        map.put("lable", jsonObject.get("text").toString());
                    }
                    map.put("content", TextUtils.isEmpty(val.get("text")) ? "暂无详细内容" : val.get("text"));
                    displayList.add(map);

                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }

        return displayList;
    }

    /**
     * Returns null when either argument is empty or no row has the given code. Only the part of
     * tableName before the first dot is the table, e.g. "t_product.name" queries t_product; the
     * name column is read, except for v30_md_ent_dictionary, which uses text.
     */
    private String queryValue(String tableName, String code) {
        String value = null;
        Cursor cursor = null;
        String column = "name";
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(code)) {
            String[] split = tableName.split("\\.");
            if ("v30_md_ent_dictionary".equals(split[0])) {
                column = "text";

            }
            cursor = dbHelper
                    .query(split[0], new String[]{column}, "code=?", new String[]{code}, null, null, null);


            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(column));
                cursor.close();
            } else {
                cursor.close();
            }

        }
        return value;
    }


}
