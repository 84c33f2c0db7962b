/*
 * Carries a date pattern and a default value, both preset, and counts as valid whenever the
 * pattern is non-empty.
 */
package com.talnodex.plugin.message;

import android.text.TextUtils;

/**
 * 日期参数
 */
public class DateParams extends PluginParam{

    //格式化表达式，如yyyy-MM-dd
    private String format = "yyyy-MM-dd";
    //默认值，如2015-04-17
    private String value = "2015-04-17";

    public String getFormat() {
        return format;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean isValid() {
        // Only the pattern is checked; the value is never inspected.
        if(TextUtils.isEmpty(format)){
            return false;
        }
        return true;
    }
}
