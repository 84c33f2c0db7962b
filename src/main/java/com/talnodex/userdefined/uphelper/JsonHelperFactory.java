package com.talnodex.userdefined.uphelper;

import com.talnodex.userdefined.upload.UploadDataManager;
import com.talnodex.util.json.JSONObject;

import java.util.Map;

/**
 * Makes the helper that turns a stored row into an uplink message:
 * {"type": the table's sync type, "data": the row's columns}.
 */
public class JsonHelperFactory {

    public static UpHelper create(final String table, final long id) {
        return new UpHelper() {
            @Override
            public String makeJson(UploadDataManager dataManager) {
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                Map<String, String> row = dataManager.getRow(table, id);
                for (Map.Entry<String, String> column : row.entrySet()) {
                    data.put(column.getKey(), column.getValue() == null ? "" : column.getValue());
                }
                json.put("type", dataManager.getType(table));
                json.put("data", data);
                return json.toString();
            }
        };
    }
}
