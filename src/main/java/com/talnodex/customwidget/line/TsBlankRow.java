/*
 * Turns a dom4j element into an empty spacer row. add reads an optional pixel height from the
 * element's JSON "value" attribute. It then appends a horizontal LinearLayout holding one blank
 * View sized to that height and to a share of the screen width. The other widget methods return
 * the element unchanged or fixed empty results, so the row carries no input.
 */
package com.talnodex.customwidget.line;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

/**
 * @ClassName: TsBlankRow
 * @Description: 空白行控件
 * 
 */
public class TsBlankRow extends AbstractWidget
{
	/**
	 * Created once in the constructor; add overwrites its width and height each time it runs.
	 */
	private LinearLayout.LayoutParams m_lp;
	private View m_lineview;
	
	public TsBlankRow(Element item)
	{
		super(item);
		
		m_isRowCtrl = true;
		m_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public void add(Activity act, LinearLayout layout)
	{
		String m_value = m_item.attributeValue("value");
		JSONObject jo;
		// Spacer height in pixels; it stays 10 when the attribute is absent, has no "high" key, or
		// is not valid JSON. A non-numeric "high" throws NumberFormatException, which this catch
		// does not cover.
		int m_high = 10;
		if(m_value != null)
		{
			try
			{
				jo = new JSONObject(m_value);
				if(!jo.isNull("high"))
					m_high = Integer.parseInt(jo.getString("high"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		
		int width = DeviceInfo.getWidthPixels(act);
		// Screen width divided by m_zone with integer division, e.g. 1080 pixels and m_zone 3 give
		// 360.
		m_lp.width = width / m_zone;
		m_lp.height = m_high;
		LinearLayout ll = new LinearLayout(act);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		m_lineview = new View(act);
		ll.addView(m_lineview, m_lp);
		layout.addView(ll);
	}
	
	public Element getValue()
	{
		return m_item;
	}
	
	public String getShowInfo()
	{
		return ("");
	}
	
	public String getErrorInfo()
	{
		return m_errorinfo;
	}
	
	public String check(Context context)
	{
		return null;
	}
	
	public void detailAdd(Activity act, LinearLayout layout)
	{
	}

	public String getDetailItem(Context context)
	{
		return "";
	}

	public void setValue()
	{
			
	}

	public Element getInfoValue()
	{
		return m_item;
	}

	public void setValue(String value)
	{
		
	}

	public boolean isNull()
	{
		return true;
	}

	public String getCalcValue(String item)
	{
		// Only the widget's own column code yields a value, the empty string; any other code gets
		// null.
		if (item.equals(metadata_column_code))
			return "";
		else
			return null;
	}

	public void clearWidgetValue()
	{
		
	}
}
