package com.talnodex.base.http.param;

import com.talnodex.http.RequestParams;

/**
 * RequestParam 构造
 */
public interface ParamBuilder<Param> {
    /**设置参数*/
    ParamBuilder setParam(Param eParam);
    /**构造参数*/
    RequestParams buildParams();
}
