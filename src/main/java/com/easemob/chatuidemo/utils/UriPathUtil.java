package com.easemob.chatuidemo.utils;

import android.text.TextUtils;

/**
 * Url helpers for chat attachments.
 */
public class UriPathUtil {

	/**
	 * The file name at the end of a url (after the last '/', without query or fragment); "" for
	 * an empty url.
	 */
	public static String getRawNameFromUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String name = url;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
