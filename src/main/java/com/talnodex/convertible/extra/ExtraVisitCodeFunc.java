/*
 * Fills one column with the string cached under "httpId" in SharedPreferenceTools and sends it at
 * once as a single-map list. The response passes false, a count of 0 and an empty string, and the
 * work is synchronous on the caller's thread.
 */
package com.talnodex.convertible.extra;

import android.content.Context;

import com.talnodex.util.db.SharedPreferenceTools;
import com.ixnofen.logapi.tools.log.LogApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：获取访店编码
 */
public class ExtraVisitCodeFunc implements ExtraFunc {
    public Context context;
    public String columCode = "";

    public ExtraVisitCodeFunc(String columCode, Context context) {
        this.columCode = columCode;
        this.context = context;
    }

    @Override
    public void addExtraElement(ExtraRespon extraRespon) {
        LogApi.getInstance("talnodex/log/").debug("ExtraFunc", "ExtraVisitCodeFunc addExtraElement begin");
        // The cached value goes into the map unchecked, so whatever getCache yields for this key
        // is sent as the field value.
        String value = SharedPreferenceTools.getInstance(context).getCache("httpId");
        List<Map> lists = new ArrayList<Map>();
        Map map = new HashMap();
        map.put("metadata_column_code", columCode);
        map.put("source_metadata_column_code", "");
        map.put("type", "tsEditText");
        map.put("value", value);
        lists.add(map);
        extraRespon.onExtraResponse(lists, false, 0, "");
        LogApi.getInstance("talnodex/log/").debug("ExtraFunc", "ExtraVisitCodeFunc addExtraElement end");
    }

}
