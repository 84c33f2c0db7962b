package com.easemob.chatuidemo.net.entity;

/**
 * The server's standard reply: result ("0" is success), an optional message and the payload.
 */
public class BaseStandartResult<T> {
    private String result;
    private String msg;
    private T data;

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return "0".equals(result);
    }
}
