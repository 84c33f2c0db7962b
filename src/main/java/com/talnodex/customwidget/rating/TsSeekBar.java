/*
 * Shows a labelled seek bar with a live value label and carries its integer progress to and from a
 * dom4j element. add reads the label text, a unit suffix and an optional maximum from the JSON
 * "value" attribute. The shared listener then rewrites the value label as progress plus suffix
 * while the user drags. detailAdd builds a read-only form with no seek bar, showing a stored
 * number from "infoValue" or "text". getValue writes the progress into the shared element and
 * getInfoValue into a copy; both, like getShowInfo and getCalcValue, need add to have set
 * m_seekbar.
 */
package com.talnodex.customwidget.rating;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

/**
 * @ClassName: TsSeekBar
 * @Description: 滑动条
 * 
 */
public class TsSeekBar extends AbstractWidget
{
	private SeekBar m_seekbar;
	private TextView m_tv;
	private TextView m_tv2;
	private LinearLayout.LayoutParams m_lp_textview;
	private LinearLayout.LayoutParams m_lp_seekbar;
	private String m_text = "";
	/**
	 * Unit suffix appended after every displayed number, e.g. progress 35 with suffix "%" shows
	 * "35%". It stays empty when the JSON has no "quantify" key.
	 */
	private String m_quantify = "";
	
	public TsSeekBar(Element item)
	{
		super(item);
		
		m_isRowCtrl = true;
	}

	public void add(Activity act, LinearLayout layout)
	{
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsseekbar, null);
		m_tv = (TextView)ctrl.findViewById(R.id.tsseekbar_textview);
		m_seekbar = (SeekBar)ctrl.findViewById(R.id.tsseekbar_seekbar);
		m_tv2 = (TextView)ctrl.findViewById(R.id.tsseekbar_tvquantify);
		m_seekbar.setOnSeekBarChangeListener(seekBarListener);
		
		String m_value = m_item.attributeValue("value");
		JSONObject jo;
		String text = "";
		try
		{
			jo = new JSONObject(m_value);
			text = jo.getString("text");
			if(!jo.isNull("quantify"))
				m_quantify = jo.getString("quantify");
			if(!jo.isNull("max_value"))
				m_seekbar.setMax(jo.getInt("max_value"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		m_text = text;
		m_tv.setText(text);
		// The label starts at zero because no stored progress is loaded here; setValue can move it
		// later.
		m_tv2.setText("0" + m_quantify);
		layout.addView(ctrl);
	}
	
	/**
	 * Created with the widget but fires only once add has attached it, by which time m_tv2 exists.
	 * Each of the three callbacks shows the current progress with the suffix.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onStopTrackingTouch(SeekBar seekBar) {
			m_tv2.setText(seekBar.getProgress() + m_quantify);
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
			m_tv2.setText(seekBar.getProgress() + m_quantify);
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			m_tv2.setText(seekBar.getProgress() + m_quantify);
		}
	};
	
	public Element getValue()
	{
		changeOriginal(m_item);
		m_item.setAttributeValue("value", String.valueOf(m_seekbar.getProgress()));
		return m_item;
	}
	
	public String getShowInfo()
	{
		// Label, two spaces, then progress with suffix, e.g. "Speed  35%" for label "Speed".
		return m_text + "  " + m_seekbar.getProgress() + m_quantify;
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
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsseekbar_detail, null);
		m_tv = (TextView)ctrl.findViewById(R.id.tsseekbar_textview);
		m_tv2 = (TextView)ctrl.findViewById(R.id.tsseekbar_tvquantify);
		
		String m_original = m_item.attributeValue("original");
		JSONObject jo;
		String text = "";
		try
		{
			jo = new JSONObject(m_original);
			text = jo.getString("text");
			if(!jo.isNull("quantify"))
				m_quantify = jo.getString("quantify");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		m_tv.setText(text);
		m_tv2.setText("0" + m_quantify);
		layout.addView(ctrl);
		
		// infoValue takes precedence. "text" is consulted only when that attribute is missing
		// entirely, and an empty value leaves the zero label in place.
		if(m_item.attribute("infoValue") != null)
		{
			String value = m_item.attributeValue("infoValue");
			if(value != null && !value.equals(""))
				m_tv2.setText(value + m_quantify);
		}
		else if(m_item.attribute("text") != null)
		{
			String value = m_item.attributeValue("text");
			if(value != null && !value.equals(""))
				m_tv2.setText(value + m_quantify);
		}
	}

	public String getDetailItem(Context context)
	{
		return "";
	}

	public void setValue()
	{
		String m_original = m_item.attributeValue("original");
		// Here "original" must be a plain integer; text such as JSON or "3.5" throws
		// NumberFormatException.
		if(m_original != null && !m_original.equals(""))
			m_seekbar.setProgress(Integer.parseInt(m_original));
	}

	public Element getInfoValue()
	{
		// The copy keeps m_item unchanged. Both value and infoValue get the progress, and
		// detailAdd later reads infoValue back.
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		ele.setAttributeValue("value", String.valueOf(m_seekbar.getProgress()));
		ele.addAttribute("infoValue", String.valueOf(m_seekbar.getProgress()));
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
			return String.valueOf(m_seekbar.getProgress());
		else
			return null;
	}

	public void clearWidgetValue()
	{
		// The null check covers a widget whose add never ran, including one shown only through
		// detailAdd.
		if(m_seekbar != null)
			m_seekbar.setProgress(0);
	}
}
