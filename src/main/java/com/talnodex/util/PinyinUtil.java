package com.talnodex.util;

/** The pinyin helper under the name some screens use. */
public class PinyinUtil extends PinyinHelper {

    private static PinyinUtil instance;

    public static synchronized PinyinUtil getInstance() {
        if (instance == null) {
            instance = new PinyinUtil();
        }
        return instance;
    }
}
