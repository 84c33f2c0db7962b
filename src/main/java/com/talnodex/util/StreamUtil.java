/*
 * Copies the stream into memory in 4 KB chunks until read returns -1, then decodes all the bytes
 * as UTF-8; the finally block closes the stream even when reading throws.
 */
package com.talnodex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a whole stream as UTF-8 text and closes it. */
public class StreamUtil {

    public static String readString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
