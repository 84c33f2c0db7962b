/*
 * Reads the text of each dictionary row under one parent code from the local v30_md_ent_dictionary
 * table, through the inherited mDbOperator.
 */
package com.talnodex.handler;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 字典获取的代码
 *
 */
public class DictionaryDao extends BaseHandler {
    public DictionaryDao(Context context) {
        super(context);
    }

    /**
     * 获取字典的数据库接口
     *
     * @param parentCode 父字典的code
     * @param order      按text排序的方向
     * @return 返回字典所包含的数值
     */
    public List<String> getDictionaryTexts(String parentCode, String order) {
        List<String> dictionary = new ArrayList<String>();
        // order is appended raw after "text ", so pass ASC or DESC. A null cursor or no matching
        // row gives an empty list.
        Cursor c = mDbOperator.query("v30_md_ent_dictionary",
                null, "parentCode" + "=?", new String[]{
                        parentCode
                }, null, null, "text" + " " + order);
        if (c != null) {
            while (c.moveToNext()) {
                dictionary.add(c.getString(c.getColumnIndex("text")));
            }
            c.close();
        }
        return dictionary;
    }

}
