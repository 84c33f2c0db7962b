/*
 * Keeps one parameter object and builds request params from it by turning it into JSON with Gson
 * under the single key userStr.
 */
package com.talnodex.base.http.param;

import com.google.gson.Gson;
import com.talnodex.http.RequestParams;

/**
 * 直接把param以json的形式放入RequestParam的userStr中
 */
public class JsonParamHolder<Param> implements ParamBuilder<Param> {
    private Param param;

    @Override
    public ParamBuilder setParam(Param param) {
        this.param = param;
        return this;
    }

    @Override
    public RequestParams buildParams() {
        RequestParams requestParams = new RequestParams();
        Gson gson = new Gson();
        // setParam should come first; with no param set, Gson writes the JSON text null.
        requestParams.put("userStr", gson.toJson(param));
        return requestParams;
    }
}
