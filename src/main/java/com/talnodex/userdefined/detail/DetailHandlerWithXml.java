/*
 * Turns XML describing form fields into rows for a detail screen. getItemList flattens the root's
 * child elements, plus one level of their children, into maps of the type, value, text and
 * source_metadata_column_code attributes. getShowDetail then maps each entry to a
 * "lable"/"content" pair. getName resolves stored codes to display names through the shared
 * DbOperator database.
 */
package com.talnodex.userdefined.detail;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.talnodex.util.db.DbOperator;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DetailHandlerWithXml
{

	private Handler dHandler = null;
	private com.talnodex.util.db.DbOperator operator;
	private Context context = null;

	public final static int GET_STR_RESULT = 0x00030010;
	public final static String PRODUCT_NAME = "v30_md_product";
	public final static String CUSTOMER_NAME = "v30_md_customer";

	public DetailHandlerWithXml(Handler handler, Context c)
	{
		operator = com.talnodex.util.db.DbOperator.getInstance(c);
		dHandler = handler;
		context = c;
	}

	/**
	 * @description 根据xml数据返回期望数据的Item的ArrayList
	 */
	public ArrayList<HashMap<String, String>> getItemList(String xmldata)
	{
		Document m_doc;
		ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>();
		try
		{
			// On malformed XML the DocumentException is printed and an empty list is returned.
			m_doc = DocumentHelper.parseText(xmldata);
			Element ele = m_doc.getRootElement();
			for (Iterator<Element> iter = ele.elementIterator(); iter.hasNext();)
			{
				Element item = iter.next();
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", item.attributeValue("type"));
				map.put("value", item.attributeValue("value"));
				map.put("text", item.attributeValue("text"));
				// 检测基础档案/编辑框类型的数据需要传递code
				map.put("source_metadata_column_code",
						item.attributeValue("source_metadata_column_code"));
				// Only direct children of each item are read; deeper descendants are ignored.
				for (Iterator<Element> iterator = item.elementIterator(); iterator
						.hasNext();)
				{// 如果存在子节点则添加进去
					Element child = iterator.next();
					HashMap<String, String> childMap = new HashMap<String, String>();
					childMap.put("type", child.attributeValue("type"));
					childMap.put("value", child.attributeValue("value"));
					childMap.put("text", child.attributeValue("text"));
					childMap.put("source_metadata_column_code",
							child.attributeValue("source_metadata_column_code"));
					// Child maps are appended before their parent's map, so <item><sub/></item>
					// yields the order sub, item.
					arr.add(childMap);
				}
				arr.add(map);
			}
		} catch (DocumentException e)
		{
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * @description 获得显示在界面上的数据:key为lable和content
	 */
	public ArrayList<HashMap<String, String>> getShowDetail(ArrayList<HashMap<String, String>> lists)
	{
		ArrayList<HashMap<String, String>> array = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < lists.size(); i++)
		{
			try
			{
				HashMap<String, String> map = new HashMap<String, String>();
				HashMap<String, String> hashMap = lists.get(i);
				// For this type, "value" holds JSON whose "text" key is the label, and the "text"
				// attribute holds a code to look up in the table named by
				// source_metadata_column_code.
				if ("tsEditTextSearch".equals(hashMap.get("type")))
				{
					JSONObject jsonObject = new JSONObject(hashMap.get("value"));
					if (jsonObject.has("text"))
					{
						String labName = jsonObject.get("text").toString();
						map.put("lable", labName);
					}
					String content = getName(
							hashMap.get("source_metadata_column_code"),
							hashMap.get("text"));
					// A missing table name or code, or a code with no matching row, gives a null
					// name, so the placeholder text is shown instead.
					if (TextUtils.isEmpty(content))
					{
						content = "暂无详细内容";
					}
					map.put("content", content);
				} else if ("tsList".equals(hashMap.get("type")))
				{
					JSONObject jsonObject = new JSONObject(hashMap.get("value"));
					if (jsonObject.has("text"))
					{
						String labName = jsonObject.get("text").toString();
						map.put("lable", labName);
					}
					// List fields always resolve their code against the dictionary table, where
					// getName reads the "text" column.
					String contentName = getName("v30_md_ent_dictionary",
							hashMap.get("text"));
					if (TextUtils.isEmpty(contentName))
					{
						contentName = "暂无详细内容";
					}
					map.put("content", contentName);
				} else if ("tsInfoManager".equals(hashMap.get("type")))
				{
					// Entries of this type produce no display row at all.
					continue;
				} else
				{
					JSONObject jsonObject = new JSONObject(hashMap.get("value"));
					if (jsonObject.has("text"))
					{
						String labName = jsonObject.get("text").toString();
						map.put("lable", labName);
					}
					map.put(
							"content",
							TextUtils.isEmpty(hashMap.get("text")) ? "暂无详细内容"
									: hashMap.get("text"));
				}
				array.add(map);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * @description 获得对应tabName表中,对应code键值的数据
	 * @return String
	 */
	private String getName(String tabName, String code)
	{
		String name = null;
		if (!TextUtils.isEmpty(tabName) && !TextUtils.isEmpty(code))
		{
			// The table name may carry a dotted suffix, and only the part before the first dot is
			// queried, e.g. "v30_md_customer.code" queries v30_md_customer.
			String[] split = tabName.split("\\.");
			String nameContent = "name";
			// 字典表的显示列为text,其他表为name
			if ("v30_md_ent_dictionary".equals(split[0]))
			{
				nameContent = "text";
			}
			Cursor cursor = operator.query(split[0], new String[]
			{ nameContent }, "code=?", new String[]
			{ code }, null, null, null);
			// Only the first row matching the code is used, and the cursor is closed on both the
			// found and not-found paths.
			if (cursor != null && cursor.moveToFirst())
			{
				name = cursor.getString(cursor.getColumnIndex(nameContent));
				cursor.close();
			} else if (cursor != null)
			{
				cursor.close();
			}
		}
		return name;
	}

}
