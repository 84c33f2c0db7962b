/*
 * Builds one field map per column code. "v30_bd_work_plan.category" gets the item id, and every
 * other column gets a "userId_millis" code. The list is sent synchronously with false and a count
 * of 0, and the last code generated is passed along with it.
 */
package com.talnodex.convertible.extra;

import android.content.Context;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作计划转换额外字段
 */
public class ExtraWorkPlanFunc implements ExtraFunc {
    public List<String> columCodes;
    public String itemId;
    public Context context;


    public ExtraWorkPlanFunc(List<String> columCodes, Context context, String itemId) {
        this.columCodes = columCodes;
        this.context = context;
        this.itemId = itemId;
    }

    @Override
    public void addExtraElement(ExtraRespon extraRespon) {
        List<Map> lists = new ArrayList<Map>();
        // Stays empty when no column other than the category one is present, so the last argument
        // to onExtraResponse is then "".
        String extraValue = "";
        for (int i = 0; i < columCodes.size(); i++) {
            Map map = new HashMap();
            map.put("metadata_column_code", columCodes.get(i));
            map.put("source_metadata_column_code", "");
            map.put("type", "tsEditText");
            if (columCodes.get(i).equals("v30_bd_work_plan.category")) {
                map.put("value", itemId);
            } else {
                // Regenerated for each non-category column, so codes can differ between columns if
                // the millisecond changes. Only the final one is passed back; for example, with
                // user 7 and a last call at 1005 it is "7_1005".
                extraValue = PersistentSharedConfig.getUserId(context) + "" + "_" + new Date().getTime();
                map.put("value", extraValue);
            }
            lists.add(map);
        }
        extraRespon.onExtraResponse(lists, false, 0, extraValue);
    }

}
