/*
 * Declares a lookup that returns a JsBridge callback for a given position.
 */
package com.talnodex.plugin.photo;

/**
 * @desc  按位置提供Item数据的接口类
 */
public interface ItemProvider {
    JsBridge.JsBridgeCallback getItem(int position);
}
