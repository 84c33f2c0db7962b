/*
 * Parses a card's decoded xml and walks the root's children once, adding up kinds, quantity and
 * total across every item list. Product lists only add to the kind count. Group lists gather each
 * group's values by column code, then feed the operands named in the item's JSON value into the
 * sums. A key appears in the result only when its sum was touched.
 */
package com.talnodex.DataCenter.DataModel;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.util.XmlUtil;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The summary of a card's item lists (a "tsInfoManager" group list or a "tsProductInfoManager"
 * product list): how many items, the sum of the quantity (the group list's first operand) and
 * the total (each group's operands combined by its operator, as the form shows it).
 */
public class CommonInfoManagerData {

	public static final String KEY_PRODUCT_NAME = "KEY_PRODUCT_NAME";
	public static final String KEY_NUM = "KEY_NUM";
	public static final String KEY_TOTAL = "KEY_TOTAL";

	/** The summary of the card xml; empty when the xml does not parse or has no item list. */
	public Map<String, String> getCommonCardMap(Context context, String xml) {
		Map<String, String> result = new HashMap<String, String>();
		Element root;
		try {
			// Any DocumentException returns the empty map before any counting.
			Document document = DocumentHelper.parseText(XmlUtil.decodeXml(xml));
			root = document.getRootElement();
		} catch (DocumentException e) {
			e.printStackTrace();
			return result;
		}
		int kinds = 0;
		double num = 0;
		double total = 0;
		boolean hasNum = false;
		boolean hasTotal = false;
		for (Iterator<?> it = root.elementIterator(); it.hasNext(); ) {
			Element item = (Element) it.next();
			String type = item.attributeValue("type");
			if ("tsProductInfoManager".equals(type)) {
				// Each product child counts as one kind, and its quantities are not read.
				kinds += item.elements("product").size();
			} else if ("tsInfoManager".equals(type)) {
				String var1 = null;
				String var2 = null;
				String operator = null;
				try {
					JsonObject2 json = new JsonObject2(item.attributeValue("value"));
					if (!json.isNull("var1")) var1 = json.getString("var1");
					if (!json.isNull("var2")) var2 = json.getString("var2");
					if (!json.isNull("operator")) operator = json.getString("operator");
				} catch (JsonException e) {
					e.printStackTrace();
				}
				// Children carry their group index in "flag".
				Map<String, Map<String, String>> groups = new LinkedHashMap<String, Map<String, String>>();
				for (Object o : item.elements()) {
					Element child = (Element) o;
					String flag = child.attributeValue("flag");
					Map<String, String> values = groups.get(flag);
					if (values == null) {
						values = new HashMap<String, String>();
						groups.put(flag, values);
					}
					String column = child.attributeValue("metadata_column_code");
					// A child with no column code still creates its group, so it adds a kind.
					if (column != null) {
						values.put(column, child.attributeValue("infoValue"));
					}
				}
				kinds += groups.size();
				for (Map<String, String> values : groups.values()) {
					Double v1 = var1 == null ? null : parse(values.get(var1));
					Double v2 = var2 == null ? null : parse(values.get(var2));
					// A group whose first operand is missing or not a number is left out of both
					// sums.
					if (v1 == null) {
						continue;
					}
					num += v1;
					hasNum = true;
					// Example: var1 qty, var2 price, operator mul and a group with qty 3 and price
					// 2.5 add 3 to num and 7.5 to total; with no price or an unknown operator, the
					// total gets 3.
					Double value = v2 == null ? null : calculate(v1, v2, operator);
					total += value == null ? v1 : value;
					hasTotal = true;
				}
			}
		}
		if (kinds > 0) {
			result.put(KEY_PRODUCT_NAME, String.valueOf(kinds));
		}
		if (hasNum) {
			// Up to two decimals, with trailing zeros dropped, so 3.0 shows as 3.
			result.put(KEY_NUM, new DecimalFormat("0.##").format(num));
		}
		if (hasTotal) {
			result.put(KEY_TOTAL, new DecimalFormat("0.00").format(total));
		}
		return result;
	}

	private static Double parse(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Double calculate(double v1, double v2, String operator) {
		if ("add".equals(operator)) return v1 + v2;
		if ("sub".equals(operator)) return v1 - v2;
		if ("mul".equals(operator)) return v1 * v2;
		if ("div".equals(operator)) return v1 / v2;
		return null;
	}
}
