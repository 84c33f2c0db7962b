/*
 * Renders a titled row of radio buttons from JSON in the item's "value" attribute, whose "text" is
 * the title and whose "values" maps keys to labels. The constructor parses the JSON into parallel
 * key and label arrays, and add builds a horizontal row holding the title and a RadioGroup. The
 * buttons sit in a nested LinearLayout, so a shared click listener keeps one of them checked by
 * walking the m_rbs array. getValue writes the checked button's key back into the item's "value"
 * attribute, while getCalcValue only yields "" for this widget's own column code.
 */
package com.talnodex.customwidget.select;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * 
 * @description 单选框
 * 
 */
public class TsRadioButton extends AbstractWidget {
	private String[] m_keys = new String[0];
	private String[] m_values = new String[0];
	private String m_title = "";

	private RadioButton[] m_rbs;
	private RadioGroup m_rgp;

	/**
	 * One listener instance serves every button; it tells them apart by comparing the clicked view
	 * against m_rbs.
	 */
	private RadioClickListener lradioclick = new RadioClickListener();
	
	private LayoutParams m_lp_textview = new LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private LayoutParams m_lp_rg;
	private LayoutParams m_lp_radio;
	
	public TsRadioButton(Element item) {
		super(item);
        // Raw pixel height of the title cell; its width is set from the screen width in add.
        m_lp_textview.height = 40;
        m_lp_rg = new LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
        m_lp_radio = new LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

    	
    	// Keys and labels stay paired by index, in the order the JSON key iterator yields them. A
    	// JSONException is only printed, so if parsing fails before the arrays are created they
    	// stay zero-length and add draws no buttons.
    	String value = m_item.attributeValue("value");
		try {
			JSONObject json = new JSONObject(value);
			m_title = json.getString("text");
	    	JSONObject jsonvalues = json.getJSONObject("values");
	    	int vallen = jsonvalues.length();
	    	m_keys = new String[vallen];
	    	m_values = new String[vallen];
	    	Iterator keys = jsonvalues.keys();
	    	int i = 0;
	    	while(keys.hasNext()) {
	    		m_keys[i] = (String) keys.next();
	    		m_values[i] = jsonvalues.getString(m_keys[i]);
	    		i ++;
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void add(Activity act, LinearLayout layout) {
		int width = DeviceInfo.getWidthPixels(act);
		// The title takes a quarter of the screen width with integer division, e.g. 1080 px gives
		// 270.
		m_lp_textview.width = width/4;
		
		LinearLayout ll = new LinearLayout(act);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.addView(addTextView(act, m_title), m_lp_textview);
		ll.addView(addRadioGroup(act), m_lp_rg);
		layout.addView(ll);
	}

	private RadioGroup addRadioGroup(Activity act) {
		m_rgp = new RadioGroup(act);
		// Rebuilt on each call, so getValue and the listener only see the buttons of the most
		// recent add.
		m_rbs = new RadioButton[m_keys.length];
		
		// 单选按钮放在同一个横向布局中，互斥由点击监听处理
		LinearLayout ll = new LinearLayout(act);
		for(int i=0; i<m_keys.length; i++) {
			m_rbs[i] = new RadioButton(act);
			// The tag carries the key that getValue stores; the label only appears as the button
			// text.
			m_rbs[i].setTag(m_keys[i]);
			m_rbs[i].setText(m_values[i]);
			m_rbs[i].setOnClickListener(lradioclick);
			ll.addView(m_rbs[i], m_lp_radio);
		}
		
		m_rgp.addView(ll);
		
		return m_rgp;
	}

	private TextView addTextView(Activity act, String text) {
		TextView tv = new TextView(act);
		tv.setText(text);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
	}

	@Override
	public void setValue() {
	}

	@Override
	public void setValue(String value) {

	}

	@Override
	public String getCalcValue(String code) {
		// Returns "" for this widget's own column and null for any other code; the selected key is
		// not reported here.
		if (code.equals(metadata_column_code)) {
			return "";
		}
		return null;
	}

	@Override
	public Element getInfoValue() {
		return m_item;
	}

	@Override
	public String getShowInfo() {
		return "";
	}

	@Override
	public Element getValue() {
		// Requires add to have run first, because m_rbs is null until then. Stores the checked
		// button's key as "value", or "" when none is checked.
		String chked = "";
		for (int i = 0; i < m_rbs.length; i++) {
			// The first checked button in array order wins; after a click the listener leaves
			// exactly one checked.
			if (m_rbs[i].isChecked()) {
				chked = m_rbs[i].getTag().toString();
				break;
			}
		}
		changeOriginal(m_item);
		m_item.setAttributeValue("value", chked);
		return m_item;
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
	}

	@Override
	public void clearWidgetValue() {

	}

	class RadioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Checks the clicked button and unchecks every other one, e.g. clicking the second of
			// three leaves false, true, false. It relies on add having filled m_rbs.
			for (int i = 0; i < m_rbs.length; i++) {
				if (v.equals(m_rbs[i])) {
					m_rbs[i].setChecked(true);
				} else {
					m_rbs[i].setChecked(false);
				}

			}
		}

	}

	@Override
	public String check(Context context) {
		return null;
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
	}

	@Override
	public String getDetailItem(Context context) {
		return "";
	}
}
