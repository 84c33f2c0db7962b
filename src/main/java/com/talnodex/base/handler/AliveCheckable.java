package com.talnodex.base.handler;

/**
 *  判断Activity、对象是否存在
 */
public interface AliveCheckable {
    /**是否存活*/
    boolean isActive();
}
