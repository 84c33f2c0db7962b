/*
 * Wraps a dom4j element as a widget whose add appends nothing to the layout. The value getters
 * return the element itself, and the display, detail and check methods return empty strings or
 * null.
 */
package com.talnodex.customwidget.line;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.customwidget.AbstractWidget;

import org.dom4j.Element;

/**
 * @ClassName: TsLine
 * @Description: 一条线
 * 
 */
public class TsLine extends AbstractWidget
{
	private LinearLayout.LayoutParams m_lp;
	private View m_lineview;
	
	public TsLine(Element item)
	{
		super(item);
		
		m_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public void add(Activity act, LinearLayout layout)
	{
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
		// Always reports itself empty, since it holds no user input.
		return true;
	}

	public String getCalcValue(String item)
	{
		// Matches only the widget's own column code, answering with an empty string; other codes
		// get null.
		if (item.equals(metadata_column_code))
			return "";
		else
			return null;
	}

	public void clearWidgetValue()
	{
		
	}
}
