package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoticon codes in chat text ("[name]") into images: a code shows the drawable
 * "smiley_&lt;name&gt;" when the app's resources hold one, and stays text otherwise.
 */
public class SmileUtils {

	private static final Pattern CODE = Pattern.compile("\\[([a-z0-9_]+)\\]");

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable span = new SpannableString(text == null ? "" : text);
		Matcher m = CODE.matcher(span);
		while (m.find()) {
			int res = context.getResources().getIdentifier("smiley_" + m.group(1), "drawable",
					context.getPackageName());
			if (res != 0) {
				span.setSpan(new ImageSpan(context, res), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}
}
