/*
 * Shows a labelled star rating bar and moves its value to and from a dom4j element. add builds the
 * editable form, with the label taken from the JSON "value" attribute. detailAdd builds a
 * disabled, read-only form whose label comes from the JSON "original" attribute and whose stars
 * come from "infoValue". getValue writes the whole-star count into the shared element and
 * getInfoValue into a copy. Every method that reads m_ratingbar needs add or detailAdd to have run
 * first.
 */
package com.talnodex.customwidget.rating;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

/**
 * @ClassName: TsRatingBar
 * @Description: 星级
 * 
 */
public class TsRatingBar extends AbstractWidget
{
	private RatingBar m_ratingbar;
	private TextView m_tv;
	private LinearLayout.LayoutParams m_lp_textview;
	private String m_text = "";
	
	public TsRatingBar(Element item)
	{
		super(item);
		
		m_isRowCtrl = true;
	}

	public void add(Activity act, LinearLayout layout)
	{
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsratingbar, null);
		layout.addView(ctrl);
		
		m_tv = (TextView) ctrl.findViewById(R.id.tsratingbar_textview);
		m_ratingbar = (RatingBar) ctrl.findViewById(R.id.tsratingbar_ratingbar);
		
		m_lp_textview = (LinearLayout.LayoutParams) m_tv.getLayoutParams();
		int width = DeviceInfo.getWidthPixels(act);
		// The label takes a quarter of the screen width divided by m_zone, e.g. 1080 / 4 / 2 = 270
		// pixels.
		m_lp_textview.width = width / 4 / m_zone;
		m_tv.setLayoutParams(m_lp_textview);
		
		String m_value = m_item.attributeValue("value");
		JSONObject jo;
		try
		{
			jo = new JSONObject(m_value);
			// On a JSONException the label keeps its previous text, which is empty for a new
			// widget.
			m_text = jo.getString("text");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		m_tv.setText(m_text);
		m_ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
			}
		});
	}
	
	public Element getValue()
	{
		String result = String.valueOf(m_ratingbar.getRating());
		changeOriginal(m_item);
		// The float's text, such as "3.5", is cut at its dot, keeping only whole stars: "3".
		m_item.setAttributeValue("value", result.substring(0, result.indexOf('.')));
		return m_item;
	}
	
	public String getShowInfo()
	{
		String result = String.valueOf(m_ratingbar.getRating());
		result = result.substring(0, result.indexOf('.'));
		// Shown as label, two spaces, whole stars, e.g. a label with rating 4.5 shows its text
		// followed by "  4".
		return m_text + "  " + result;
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
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsratingbar_detail, null);
		layout.addView(ctrl);
		
		m_tv = (TextView) ctrl.findViewById(R.id.tsratingbar_textview);
		m_ratingbar = (RatingBar) ctrl.findViewById(R.id.tsratingbar_ratingbar);
		
		String m_original = m_item.attributeValue("original");
		JSONObject jo;
		
		try
		{
			jo = new JSONObject(m_original);
			m_text = jo.getString("text");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		m_tv.setText(m_text);
		
		m_ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
			}
		});
		
		String m_value = m_item.attributeValue("infoValue");
		
		if(m_value != null && !m_value.equals(""))
			m_ratingbar.setRating(Float.parseFloat(m_value));
		
		// Disabled so the detail form only displays the stored rating.
		m_ratingbar.setEnabled(false);
	}

	public String getDetailItem(Context context)
	{
		return "";
	}

	public void setValue()
	{
		String m_original = m_item.attributeValue("original");
		// Here "original" is parsed as a plain float; a non-numeric value throws
		// NumberFormatException.
		if(m_original != null && !m_original.equals(""))
			m_ratingbar.setRating(Float.parseFloat(m_original));
	}

	public Element getInfoValue()
	{
		// Works on a copy so m_item keeps its attributes. "infoValue" gets the same whole-star
		// number that detailAdd later reads back into the stars.
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		String result = String.valueOf(m_ratingbar.getRating());
		ele.setAttributeValue("value", result.substring(0, result.indexOf('.')));
		ele.addAttribute("infoValue", result.substring(0, result.indexOf('.')));
		return ele;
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
		if (item.equals(metadata_column_code))
			return String.valueOf(m_ratingbar.getRating());
		else
			return null;
	}

	public void clearWidgetValue()
	{
		// The null check lets this run before any view was built.
		if(m_ratingbar != null)
			m_ratingbar.setRating(0);
	}
}
