/*
 * Reads customer level and customer type options from the local dictionary table, filtered by
 * parentCode and ordered by code descending. The level list gets two extra entries whose code
 * equals their text: "全部" first and "未分级" last. The type list holds only database rows.
 */
package com.talnodex.customer.dict;

import android.content.Context;
import android.database.Cursor;

import com.talnodex.customer.dao.DictInfo;
import com.talnodex.exreport.data.BaseDataLoader;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;

/**
 * 从本地字典表加载客户等级和客户类型
 */
public class CustomerDictLoader extends BaseDataLoader {

    private DbHelper dbHelper;
    private Context context;

    public CustomerDictLoader(Context context) {
        super();
        this.context = context;
        dbHelper = DbHelper.getInstance(context);
    }

    /**
     * Dictionary rows with codes A and B give 全部, B, A, 未分级. A null cursor or an empty result
     * leaves only the two extra entries.
     */
    public ArrayList<DictInfo> loadCustomerLevels() {
        ArrayList<DictInfo> dictInfos = new ArrayList<DictInfo>();
        DictInfo dictInfo = new DictInfo();
        String text = "全部";
        dictInfo.setText(text);
        dictInfo.setCode(text);
        dictInfos.add(dictInfo);

        Cursor cursor = dbHelper.query("v30_md_ent_dictionary",
                null, "parentCode=?", new String[]{"cust_levels"}, null, null, "code desc");
        // The getCount check skips empty results, but close below still runs for any non-null
        // cursor, so the cursor is released in both cases.
        if(cursor!=null&&cursor.getCount()>=1){
            while(cursor.moveToNext()){
                DictInfo di = new DictInfo();
                di.setCode(cursor.getString(cursor.getColumnIndex("code")));
                di.setText(cursor.getString(cursor.getColumnIndex("text")));
                di.setparentCode(cursor.getString(cursor.getColumnIndex(
                        "parentCode")));
                dictInfos.add(di);
            }
        }
        if(cursor!=null){
            cursor.close();
        }
        dictInfo = new DictInfo();
        text = "未分级";
        dictInfo.setText(text);
        dictInfo.setCode(text);
        dictInfos.add(dictInfo);
        return dictInfos;
    }

    /**
     * Returns an empty list when the query yields no cursor or no rows.
     */
    public ArrayList<DictInfo> loadCustomerTypes() {
        ArrayList<DictInfo> dictInfos = new ArrayList<DictInfo>();
        Cursor cursor = dbHelper.query("v30_md_ent_dictionary",
                null, "parentCode=?", new String[]{"cust_type"}, null, null, "code desc");
        if(cursor!=null&&cursor.getCount()>=1){
            while(cursor.moveToNext()){
                DictInfo di = new DictInfo();
                di.setCode(cursor.getString(cursor.getColumnIndex("code")));
                di.setText(cursor.getString(cursor.getColumnIndex("text")));
                di.setparentCode(cursor.getString(cursor.getColumnIndex(
                        "parentCode")));
                dictInfos.add(di);
            }
        }
        if(cursor!=null){
            cursor.close();
        }
        return dictInfos;
    }

}
