/*
 * Converts text to pinyin through an ICU transliterator chain that reads Han characters as names,
 * strips the accents to ASCII and lower-cases the result. words splits the text into one word per
 * Han character, plus runs of other characters. getPinyin joins these words, and getPinyinInitials
 * keeps each word's first letter. A single lazily created instance holds the transliterator.
 */
package com.talnodex.util;

import android.icu.text.Transliterator;

/** Chinese text to lower-case pinyin (no tones, no spaces) and to pinyin initials; other characters stay. */
public class PinyinHelper {

    private static PinyinHelper instance;
    /**
     * Built on the first conversion and then reused. syllables is synchronized, so only one thread
     * creates or uses it at a time.
     */
    private Transliterator transliterator;

    protected PinyinHelper() {
    }

    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    private synchronized String syllables(String text) {
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower");
        }
        return transliterator.transliterate(text);
    }

    /** The syllables of each character, separated by single spaces. */
    private String[] words(String text) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each Han character is transliterated alone and padded with spaces so it becomes its
            // own word, while other characters stay together as one word. For example, "张a三"
            // builds " zhang a san ", which gives "zhangasan" and the initials "zas".
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                sb.append(' ').append(syllables(String.valueOf(c)).trim()).append(' ');
            } else if (Character.isWhitespace(c)) {
                sb.append(' ');
            } else {
                sb.append(Character.toLowerCase(c));
            }
        }
        // Trimming first stops a leading empty word. An all-whitespace text still splits into one
        // empty string.
        return sb.toString().trim().split("\\s+");
    }

    /** "张三" gives "zhangsan". */
    public String getPinyin(String text) {
        StringBuilder sb = new StringBuilder();
        for (String w : words(text)) {
            sb.append(w);
        }
        return sb.toString();
    }

    /** "张三" gives "zs". */
    public String getPinyinInitials(String text) {
        StringBuilder sb = new StringBuilder();
        for (String w : words(text)) {
            // Skips the empty word that an all-whitespace text produces, since charAt(0) would
            // throw on it.
            if (w.length() > 0) {
                sb.append(w.charAt(0));
            }
        }
        return sb.toString();
    }

    public String toPinyin(String text) {
        return getPinyin(text);
    }

    public String toFullPinyin(String text) {
        return getPinyin(text);
    }

    public String toPinyinInitials(String text) {
        return getPinyinInitials(text);
    }

    public String getPinyinAbbr(String text) {
        return getPinyinInitials(text);
    }
}
