package com.talnodex.report.firstpage;

import java.util.HashMap;
import java.util.Map;

/**
 * Customer totals and this month's increase, per level or organisation code. Codes without a row
 * count 0; an empty or null code, or 全部 (the subscribe dialog's code for all levels), sums every row.
 */
public class CustomerStatsProvider {

	private final Map<String, Integer> totals = new HashMap<String, Integer>();
	private final Map<String, Integer> increases = new HashMap<String, Integer>();

	public void putTotal(String code, int total) {
		add(totals, code, total);
	}

	public void putIncrease(String code, int increase) {
		add(increases, code, increase);
	}

	private static void add(Map<String, Integer> map, String code, int value) {
		Integer old = map.get(code);
		map.put(code, (old == null ? 0 : old) + value);
	}

	public int getTotal(String code) {
		return get(totals, code);
	}

	public int getIncrease(String code) {
		return get(increases, code);
	}

	private static int get(Map<String, Integer> map, String code) {
		if (code == null || code.length() == 0 || "全部".equals(code)) {
			int sum = 0;
			for (Integer value : map.values()) {
				sum += value;
			}
			return sum;
		}
		Integer value = map.get(code);
		return value == null ? 0 : value;
	}
}
