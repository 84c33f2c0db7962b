package com.talnodex.util;

/**
 * Card data arrives as xml text that may have been escaped for transport (&lt;...&gt;).
 */
public class XmlUtil {

	/**
	 * Returns the xml ready to parse: escaped markup is unescaped, plain xml is returned as it
	 * is, and null gives "" (which then fails to parse as a document).
	 */
	public static String decodeXml(String xml) {
		if (xml == null) {
			return "";
		}
		String text = xml.trim();
		if (text.startsWith("<") || !text.startsWith("&lt;")) {
			return text;
		}
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
