package com.talnodex.util;

/**
 * Removes emoji (characters outside the basic plane, written as surrogate pairs) and other
 * characters that XML does not allow, so the text can be parsed.
 */
public class EmojiFilter {

    public static String filterEmoji(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD
                    || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
