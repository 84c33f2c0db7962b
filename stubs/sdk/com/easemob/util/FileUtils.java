// Stand-in for the Easemob chat SDK (com.easemob.util.FileUtils): the MIME type of a file name.
package com.easemob.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileUtils {
    /** The type registered for the name's extension, or "*\/*" when none is known. */
    public static String getMIMEType(String path) {
        String type = null;
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0) {
            String ext = path.substring(dot + 1).toLowerCase(Locale.US);
            int query = ext.indexOf('?');
            if (query >= 0) {
                ext = ext.substring(0, query);
            }
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type == null ? "*/*" : type;
    }
}
