/*
 * Receives a request's outcome: success, failure with a message, or cancellation.
 */
package com.talnodex.base.http.callback;

/**
 * 请求回调定义
 */
public interface RequestCallback<Entity> {
    void onSuccess(int code, Entity entity);
    void onFailure(int code, String errMsg);
    void onCancel();
}
