package com.talnodex.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An input field that checks its own value against the rules of its form element: required,
 * maximum length, a regular expression, and for numbers the decimal places and the range.
 */
public class EditTextEx extends EditText {

    /** What check(String) answers for a value that passes. */
    public static final String FORMAT_OK = "正确格式";

    private String title = "";
    private boolean notNull;
    private int length;
    private String regex;
    private boolean isNum;
    private int floatLen = -1;
    private Double min;
    private Double max;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setisNull(boolean notNull) {
        this.notNull = notNull;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** The maximum length; 0 when none is set. */
    public int getLength() {
        return length;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setIsNum(boolean isNum) {
        this.isNum = isNum;
    }

    public void setfloatlen(int floatLen) {
        this.floatLen = floatLen;
    }

    public void setmin(double min) {
        this.min = min;
    }

    public void setmax(double max) {
        this.max = max;
    }

    /** Applies the rules to the input: the maximum length, and a number keyboard for numbers. */
    public void limit() {
        if (length > 0) {
            setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
        }
        if (isNum) {
            int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            if (floatLen != 0) {
                type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            }
            setInputType(type);
        }
    }

    /** Checks the current input: null when it passes, else the message to show. */
    public String check(Context context) {
        String value = getText() == null ? "" : getText().toString().trim();
        if (value.length() == 0) {
            return notNull ? title + " 不允许为空" : null;
        }
        String result = check(value);
        return FORMAT_OK.equals(result) ? null : result;
    }

    /** Checks a value (e.g. a scanned one): FORMAT_OK when it passes, else the message. */
    public String check(String value) {
        if (value == null) {
            value = "";
        }
        if (length > 0 && value.length() > length) {
            return title + " 长度不能超过" + length;
        }
        if (regex != null && regex.length() > 0 && !value.matches(regex)) {
            return title + " 格式不正确";
        }
        if (isNum && value.length() > 0) {
            double number;
            try {
                number = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                return title + " 必须是数字";
            }
            int dot = value.indexOf('.');
            if (floatLen >= 0 && dot >= 0 && value.length() - dot - 1 > floatLen) {
                return title + " 小数位不能超过" + floatLen + "位";
            }
            if (min != null && number < min) {
                return title + " 不能小于" + min;
            }
            if (max != null && number > max) {
                return title + " 不能大于" + max;
            }
        }
        return FORMAT_OK;
    }
}
