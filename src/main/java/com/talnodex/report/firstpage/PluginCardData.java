package com.talnodex.report.firstpage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A plugin report card. The plugin's report text (as its server sent it, cached by
 * PluginLoadThread) is a JSON object whose "data" (or whose own keys) give label/value pairs, or
 * an array of {"name","value"} rows; any other text is shown as it is.
 */
public class PluginCardData implements CardData {

	private final List<String[]> figures = new ArrayList<String[]>();
	private String detail;

	public PluginCardData(String report) {
		if (report == null || report.trim().length() == 0) {
			detail = "暂无数据";
			return;
		}
		try {
			String text = report.trim();
			if (text.startsWith("[")) {
				addRows(new JSONArray(text));
			} else if (text.startsWith("{")) {
				JSONObject json = new JSONObject(text);
				Object data = json.opt("data");
				if (data instanceof JSONArray) {
					addRows((JSONArray) data);
				} else {
					JSONObject source = data instanceof JSONObject ? (JSONObject) data : json;
					for (Iterator<String> keys = source.keys(); keys.hasNext();) {
						String key = keys.next();
						figures.add(new String[] { key, source.optString(key) });
					}
				}
			} else {
				detail = text;
			}
		} catch (Exception e) {
			detail = report;
		}
	}

	private void addRows(JSONArray rows) {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			if (row != null) {
				figures.add(new String[] { row.optString("name"), row.optString("value") });
			}
		}
	}

	@Override
	public List<String[]> getFigures() {
		return figures;
	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public List<String[]> getRows() {
		return Collections.emptyList();
	}
}
