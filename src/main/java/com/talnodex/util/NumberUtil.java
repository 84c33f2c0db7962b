package com.talnodex.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * Number parsing, formatting and chart colours of the report screens. Text that is no number
 * ("---", empty, null) counts as 0; "---" stands for a figure that cannot be computed.
 */
public class NumberUtil {

	private static final String NONE = "---";

	private static final int[] PALETTE = { Color.parseColor("#2A8CE6"), Color.parseColor("#E15151"),
			Color.parseColor("#6BB353"), Color.parseColor("#F5A623"), Color.parseColor("#B854B6"),
			Color.parseColor("#4FC1E9"), Color.parseColor("#B98442"), Color.parseColor("#8E8E93"),
			Color.parseColor("#FF7F50"), Color.parseColor("#20B2AA") };

	public static float toFloat(String value) {
		if (value == null) {
			return 0f;
		}
		try {
			return Float.parseFloat(value.trim().replace("%", ""));
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	public static int toInt(String value) {
		return (int) toFloat(value);
	}

	public static int parseInt(String value) {
		return toInt(value);
	}

	public static int parseNumber(String value) {
		return toInt(value);
	}

	public static long parseLong(String value) {
		if (value == null) {
			return 0L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return (long) toFloat(value);
		}
	}

	private static String oneDecimal(float value) {
		String text = String.format(Locale.US, "%.1f", value);
		return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
	}

	/** a / b with one decimal; "0" when b is 0 (nothing planned: none done). */
	public static String divide(String a, String b) {
		float divisor = toFloat(b);
		if (divisor == 0f) {
			return "0";
		}
		return oneDecimal(toFloat(a) / divisor);
	}

	public static String divide(int a, int b) {
		return divide(String.valueOf(a), String.valueOf(b));
	}

	/** total / (people × days) with one decimal; "---" when either is 0. */
	public static String average(String total, String people, String days) {
		float divisor = toFloat(people) * toFloat(days);
		if (divisor == 0f) {
			return NONE;
		}
		return oneDecimal(toFloat(total) / divisor);
	}

	/** A ratio ("0.833") as a percent number ("83.3"); "---" stays "---". */
	public static String ratioToPercent(String ratio) {
		if (ratio == null || NONE.equals(ratio)) {
			return NONE;
		}
		return oneDecimal(toFloat(ratio) * 100f);
	}

	/** "83.3" for 83.3, as a percent with its sign: "83.3%". */
	public static String formatPercent(float percent) {
		return oneDecimal(percent) + "%";
	}

	/** A figure for a table cell: a number with at most one decimal, else the text as it is. */
	public static String formatNumber(String value) {
		if (value == null || value.length() == 0) {
			return NONE;
		}
		try {
			return oneDecimal(Float.parseFloat(value.trim()));
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** a - b as a whole number. */
	public static String subtract(String a, String b) {
		return String.valueOf(toInt(a) - toInt(b));
	}

	/** a / b with one decimal; "0" when b is 0, so it always parses. */
	public static String getAverage(String a, String b) {
		String value = divide(a, b);
		return NONE.equals(value) ? "0" : value;
	}

	/** a / b as a ratio text; "0" when b is 0. */
	public static String getRatio(String a, String b) {
		float divisor = toFloat(b);
		return divisor == 0f ? "0" : String.valueOf(toFloat(a) / divisor);
	}

	/** value / max, 0 when max is 0. */
	public static float ratio(float value, float max) {
		return max == 0f ? 0f : value / max;
	}

	/** value scaled to the 0..100 range of max, 0 when max is 0. */
	public static float toScaledValue(float value, float max) {
		return max == 0f ? 0f : value * 100f / max;
	}

	/** count chart colours, repeating the palette. */
	public static int[] getColors(int count) {
		int[] colors = new int[Math.max(0, count)];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = PALETTE[i % PALETTE.length];
		}
		return colors;
	}

	public static int[] getPieColors(int count) {
		return getColors(count);
	}

	public static int[] buildColors(int count) {
		return getColors(count);
	}

	public static int[] generateColors(int count) {
		return getColors(count);
	}
}
