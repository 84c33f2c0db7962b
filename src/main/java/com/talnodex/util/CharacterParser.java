package com.talnodex.util;

/** The pinyin helper under the name the contact lists use: full spelling and initials. */
public class CharacterParser extends PinyinHelper {

    private static CharacterParser instance;

    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    public String getSelling(String text) {
        return getPinyin(text);
    }

    public String getInitials(String text) {
        return getPinyinInitials(text);
    }
}
