/*
 * Builds a JSON test payload of eight random customer rows and wraps it in a fixed envelope. Each
 * row has a level of 1 or 2, one of two fixed range labels and a count from 1 to 12. wrapResult
 * places the array under "data" next to constant result, desc and lastUpdateTime values.
 */
package com.talnodex.userdefined.test;

import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.Random;

/**
 * 硬编码,生成测试用的客户数据
 */

public class CustomerDataProvider {

    public JsonObject2 generateCustomerData() {
        JsonArray array = new JsonArray();
        // Post-decrement runs the body for i = 7 down to 0, which is eight rows.
        for (int i = 8; i-- > 0; ) {
            JsonObject2 innerJson = new JsonObject2();
            try {
                innerJson.put("custLevels", String.valueOf(new Random().nextInt(2) + 1));
                int x = new Random().nextInt(5) + 1;
                // x is 1 to 5, so 1, 3 and 5 pick the first label and 2 and 4 pick the second.
                innerJson.put("custLevelsText", x % 2 == 1 ? "10-30万" : "30-50万");
                int y = new Random().nextInt(12) + 1;
                innerJson.put("count",  String.valueOf(y));
                array.put(innerJson);
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }

        return wrapResult(array);
    }


    private JsonObject2 wrapResult(JsonArray array) {
        JsonObject2 json = new JsonObject2();
        try {
            json.put("result", "0");
            json.put("desc", "操作正常");
            json.put("lastUpdateTime", "1412930111499");
            json.put("data", array);
        } catch (JsonException e) {
            // A JsonException here makes the whole result null rather than a partly filled
            // envelope.
            json = null;
            e.printStackTrace();
        }
        return json;
    }

}
