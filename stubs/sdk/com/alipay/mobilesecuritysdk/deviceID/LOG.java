// Stand-in for the Alipay mobile security SDK's LOG helper: a throwable's stack trace as text.
package com.alipay.mobilesecuritysdk.deviceID;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LOG {
    public static String getStackString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
