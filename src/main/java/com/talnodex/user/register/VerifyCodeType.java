/*
 * Maps each verification-code delivery channel to its request code: SMS "0", voice "1".
 */
package com.talnodex.user.register;

public enum VerifyCodeType {
    SMS("0"),
    VOICE("1");

    private final String type;

    private VerifyCodeType(String s) {
        type = s;
    }

    public String getType() {
        return type;
    }
}
