/*
 * Builds random sample JSON data. Most methods fill a JSONArray with a fixed number of objects
 * whose codes and counts come from fresh Random instances, then wrap it with getCommonJson in an
 * envelope of result, desc, lastUpdateTime and data. The four trend methods instead return the
 * bare array of per-day objects, with values from getRandomNum. Results differ on every call, and
 * a JSONException on one item only drops that item.
 */
package com.talnodex.userdefined.test;

import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.Random;

public class BuilderTempJson {

	// 获取代理商以及农户总数
	public JSONObject getAgencyAndFarmersJson() {
		// Thirty items. code runs from "1" to "30" and matches the number in text.
		// findProblemCount is put as an int from 1 to 1000, not as a string like the other counts.
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 30; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("text", "问题(" + (i + 1) + ")");
				temp.put("findProblemCount", new Random().nextInt(1000) + 1);
				temp.put("code", String.valueOf(i + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 市场
	public JSONObject getMarketJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 5; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("text", "市场" + (i + 1));
				// count is a string from "1" to "12", since nextInt(12) yields 0 to 11.
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 合作度
	public JSONObject getCooperationJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 5; i++) {
			JSONObject temp = new JSONObject();
			try {
				// The code and the label are drawn separately, so they need not agree.
				// nextInt(3)+1 gives 1 to 3, which is odd for 1 and 3, so the first label comes up
				// about two times in three.
				temp.put("usingStatus", String.valueOf(new Random().nextInt(3) + 1));
				temp.put("usingStatusText",
						(new Random().nextInt(3) + 1) % 2 == 1 ? "潜在" : "停用");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 学历
	public JSONObject getEducationJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 5; i++) {
			JSONObject temp = new JSONObject();
			try {
				// The label uses another 1-to-5 draw. The values 1, 3 and 5 give the first label,
				// about three times in five.
				temp.put("academic", String.valueOf(new Random().nextInt(5) + 1));
				temp.put("academicText",
						(new Random().nextInt(5) + 1) % 2 == 1 ? "本科" : "博士");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 年龄
	public JSONObject getAgeJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 5; i++) {
			JSONObject temp = new JSONObject();
			try {
				// ageType is only 1 or 2, while its label comes from a separate 1-to-5 draw.
				temp.put("ageType", String.valueOf(new Random().nextInt(2) + 1));
				temp.put("ageTypeText",
						(new Random().nextInt(5) + 1) % 2 == 1 ? "20岁以下" : "20-30岁");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 农户结构发展趋势7
	public JSONArray getFarmerStructureTrendJsonFor7() {
		JSONArray tempArry = new JSONArray();
		// i runs from 23 to 29, giving seven entries whose day part is i+1, that is days 24
		// through 30 after the fixed prefix.
		for (int i = 23; i < 30; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("historyDate", "2014-10-" + (i + 1));
				temp.put("growValue", getRandomNum());
				temp.put("reduceValue", getRandomNum());
				temp.put("netGrowthValue", getRandomNum());
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tempArry;
	}

	// 农户结构发展趋势30
	public JSONArray getFarmerStructTrendJsonFor30() {
		JSONArray tempArry = new JSONArray();
		// Thirty entries for days 1 through 30. Day numbers below 10 get no leading zero, so i=4
		// gives a date ending in "-5".
		for (int i = 0; i < 30; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("historyDate", "2014-10-" + (i + 1));
				temp.put("growValue", getRandomNum());
				temp.put("reduceValue", getRandomNum());
				temp.put("netGrowthValue", getRandomNum());
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tempArry;
	}

	// 农户客户存货7
	public JSONArray getFarmerStockTrendJsonFor7() {
		JSONArray tempArry = new JSONArray();
		// Same seven-day window as getFarmerStructureTrendJsonFor7, with valueStop, valueIng and
		// valuePotential in place of the grow, reduce and net values.
		for (int i = 23; i < 30; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("historyDate", "2014-10-" + (i + 1));
				temp.put("valueStop", getRandomNum());
				temp.put("valueIng", getRandomNum());
				temp.put("valuePotential", getRandomNum());
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tempArry;
	}

	// 农户客户存货30
	public JSONArray getFarmerStockTrendJsonFor30() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 30; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("historyDate", "2014-10-" + (i + 1));
				temp.put("valueStop", getRandomNum());
				temp.put("valueIng", getRandomNum());
				temp.put("valuePotential", getRandomNum());
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tempArry;
	}

	// 代理商 合作时间段
	public JSONObject getAgencyTimeJson() {
		JSONArray tempArry = new JSONArray();
		// Seven items but only two codes, so codes repeat across items.
		for (int i = 0; i < 7; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("cooperateTimeType", String.valueOf(new Random().nextInt(2) + 1));
				temp.put("cooperateTimeTypeText",
						(new Random().nextInt(5) + 1) % 2 == 1 ? "3个月以内" : "3-6个月");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 代理商 合作度
	public JSONObject getAgencyCoomperatrionJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 3; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("cooperation", String.valueOf(new Random().nextInt(2) + 1));
				temp.put("cooperationText",
						(new Random().nextInt(5) + 1) % 2 == 1 ? "专营" : "私营");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 代理商 货款级别
	public JSONObject getAgencyMoneyJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 8; i++) {
			JSONObject temp = new JSONObject();
			try {
				temp.put("custLevels", String.valueOf(new Random().nextInt(2) + 1));
				temp.put("custLevelsText",
						(new Random().nextInt(5) + 1) % 2 == 1 ? "10-30万" : "30-50万");
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 农户客户状态
	public JSONObject getFarmersCustomerStatusJson() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 3; i++) {
			JSONObject temp = new JSONObject();
			try {
				// Only a label and a count, with no code field; across three items the same label
				// can repeat.
				temp.put("text", String.valueOf(((new Random().nextInt(5) + 1) % 2 == 1 ? "潜在客户" : "使用客户")));
				temp.put("count", String.valueOf(new Random().nextInt(12) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 农户属性
	public JSONObject getSowCount() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 6; i++) {
			JSONObject temp = new JSONObject();
			try {
				// tempStart is 0 to 100 and tempEnd adds 0 to 19, so tempEnd is never below
				// tempStart.
				int tempStart = new Random().nextInt(101);
				int tempEnd = tempStart + new Random().nextInt(20);
				// A start below 30 collapses into one fixed label. Otherwise start 45 and end 52
				// give "45~52". textStart and textEnd keep the raw numbers either way.
				temp.put("text", tempStart < 30 ? "30以下" : (tempStart + "~" + tempEnd));
				temp.put("textStart", String.valueOf(tempStart));
				temp.put("textEnd", String.valueOf(tempEnd));
				temp.put("textOrder",String.valueOf(new Random().nextInt(3)));
				temp.put("count", String.valueOf(new Random().nextInt(1000) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 养殖习惯
	public JSONObject getHabit() {
		JSONArray tempArry = new JSONArray();
		for (int i = 0; i < 2; i++) {
			JSONObject temp = new JSONObject();
			try {
				// Math.random()*5 truncated gives 0 to 4, plus 1 gives 1 to 5. The values 1 and 2
				// pick the first label, two chances in five.
				temp.put("text", ((int) (Math.random() * 5) + 1) < 3 ? "浓缩饲料" : "全价料");
				temp.put("count", String.valueOf(new Random().nextInt(1000) + 1));
				tempArry.put(temp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return getCommonJson(tempArry);
	}

	// 统一头部
	private JSONObject getCommonJson(JSONArray tempArry) {
		// Every object-returning method here shares this envelope. lastUpdateTime is a constant
		// string, not the current time.
		JSONObject json = null;
		json = new JSONObject();
		try {
			json.put("result", "0");
			json.put("desc", "操作正常");
			json.put("lastUpdateTime", "1412930111499");
			json.put("data", tempArry);
		} catch (JSONException e) {
			// On a JSONException the envelope is dropped and null is returned, so callers get
			// either a full envelope or null.
			json = null;
			e.printStackTrace();
		}
		return json;
	}

	// 随机数
	private int getRandomNum() {
		// Math.random()*500 truncates to 0 to 499, so the result lies from 100 to 599.
		return (int) (Math.random() * 500) + 100;
	}
}
