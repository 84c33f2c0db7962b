/*
 * Takes the first run of consecutive digits in an SMS text as the verification code.
 */
package com.talnodex.user.register;

import android.app.Activity;
import android.os.Handler;

import com.talnodex.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据短信内容获取验证码
 */

public class VerifyCodeParser {

    private Activity activity;

    private Handler handler;

    public VerifyCodeParser(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * Returns the first digit run found, e.g. "Code 4821, valid 5 min" yields "4821"; text with no
     * digits returns null.
     */
    public String extractVerifyCode(String content) {
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(content);
        String[] numbers = new String[1024];
        int count = 0;
        while (matcher.find()) {
            numbers[count] = matcher.group();
            count++;
        }
        Logger.info("Test", "根据短信内容,获取验证码信息..." + content);

        return numbers[0];
    }

}
