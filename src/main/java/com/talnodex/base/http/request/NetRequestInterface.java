/*
 * A fluent contract for one network request: set the param, the URL and an optional method type,
 * then execute to get a RequestHandle that can be cancelled, with raw JSON parsed into the entity
 * type.
 */
package com.talnodex.base.http.request;

import com.talnodex.http.RequestHandle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 发起网络请求接口
 */
public interface NetRequestInterface<Param, Entity> {

    /**构造请求参数*/
    NetRequestInterface<Param, Entity> setParam(Param param);

    /**构造请求url*/
    NetRequestInterface<Param, Entity> setUrl(String url);


    /**设置请求方法，可选
     * @see RequestType */
    NetRequestInterface<Param, Entity> setRequestType(@RequestType int requestType);

    /**执行请求*/
    RequestHandle execute();

    void cancel();

    /**请求方法类型*/
    @Retention(RetentionPolicy.SOURCE)
    @interface RequestType {
    }

    /**解析Json数据*/
    Entity parseRawJsonData(String rawJsonData);
}
