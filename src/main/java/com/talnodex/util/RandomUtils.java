/*
 * Builds a token by drawing each character independently from 62 letters and digits with
 * SecureRandom; a length of 0 gives an empty string.
 */
package com.talnodex.util;

import java.security.SecureRandom;

/** Random tokens of letters and digits. */
public class RandomUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
