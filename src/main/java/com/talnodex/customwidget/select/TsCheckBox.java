/*
 * Renders a titled group of checkboxes from JSON in the item's "value" attribute, whose "text" is
 * the title and whose "values" maps each key to a label. The constructor parses that JSON into
 * parallel key and label arrays. add then lays out a title row followed by rows of up to three
 * checkboxes, each tagged with its key. The checked states are not read back: getValue and
 * getInfoValue return the item unchanged, getCalcValue yields "" for this widget's own column
 * code, and isNull always reports true.
 */
package com.talnodex.customwidget.select;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.Iterator;

import org.dom4j.Element;

/**
 *
 * @description 复选框 -- 下属多个checkbox，不计算列值
 *
 */
public class TsCheckBox extends AbstractWidget {

	private String[] m_keys = new String[0];
	private String[] m_values = new String[0];
	private CheckBox[] m_chkboxes;
	private String m_title = "";
	
	private LayoutParams m_lp_textview = new LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private LayoutParams m_lp_checkbox;
	
	public TsCheckBox(Element item) {
		super(item);
        // Raw pixel height for the title row; its width is set from the screen width in add.
        m_lp_textview.height = 32;
        m_lp_checkbox = new LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
    	// m_keys[i] and m_values[i] stay paired by index, in whatever order the JSON key iterator
    	// yields them. A JSONException is only printed, so if parsing fails before the arrays are
    	// created they keep their zero-length defaults and no checkboxes are drawn.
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
		// The title takes 30% of the screen width, multiplied before dividing so integer math
		// keeps precision, e.g. 1080 px gives 3240 / 10 = 324.
		m_lp_textview.width = width * 3/ 10;
		
		LinearLayout ll = new LinearLayout(act);
		ll.addView(addTextView(act, m_title), m_lp_textview);
		layout.addView(ll);
		addCheckBox(act, layout);
	}

	private void addCheckBox(Activity act, LinearLayout layout) {
		LinearLayout ll = new LinearLayout(act);
		LinearLayout llchk = new LinearLayout(act);
		llchk.setOrientation(LinearLayout.HORIZONTAL);
		// Rebuilt on each call, so the array only refers to the checkboxes from the latest add.
		m_chkboxes = new CheckBox[m_keys.length];
		int count = 0;
		for(int i=0; i<m_keys.length; i++) {
			m_chkboxes[i] = new CheckBox(act);
			m_chkboxes[i].setTag(m_keys[i]);
			m_chkboxes[i].setText(m_values[i] + "  ");
			m_chkboxes[i].setBackgroundResource(R.drawable.check_bg);
			// With no button drawable, the check_bg background alone has to show the checked
			// state.
			m_chkboxes[i].setButtonDrawable(null);
			// Every checkbox shares one LayoutParams object, so changing m_lp_checkbox affects all
			// of them.
			llchk.addView(m_chkboxes[i], m_lp_checkbox);
			count++;
			// 每行放三个复选框
			if(3 == count) {
				// After the third box the full row is attached and fresh containers start the next
				// row, e.g. seven keys give rows of 3, 3 and 1.
				ll.addView(llchk);
				layout.addView(ll);
				ll = new LinearLayout(act);
				llchk = new LinearLayout(act);
				llchk.setOrientation(LinearLayout.HORIZONTAL);
				count = 0;
			}
		}
		// Attaches a last partial row; when the key count is a multiple of three, count is 0 here
		// and no empty row is added.
		if(count > 0) {
			ll.addView(llchk);
			layout.addView(ll);
		}
	}
	
	private View addTextView(Activity act, String text) {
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
		// Returns "" for this widget's own column and null for any other code, whatever is
		// checked.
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
