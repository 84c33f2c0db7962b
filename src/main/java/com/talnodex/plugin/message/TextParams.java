/*
 * Holds one text value, valid only when it is neither null nor empty.
 */
package com.talnodex.plugin.message;

import android.text.TextUtils;

/**
 * 文本参数
 */
public class TextParams extends PluginParam{

    //文本
    private String text;

    public String getText() {
        return text;
    }

    @Override
    public boolean isValid() {
        if(TextUtils.isEmpty(text)){
            return false;
        }
        return true;
    }
}
