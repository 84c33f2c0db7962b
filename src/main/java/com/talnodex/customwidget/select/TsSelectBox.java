/*
 * Shows one labelled checkbox on its own row and stores its state as "1" or "0". add inflates an
 * editable layout and takes the label from the "text" key of the JSON in the item's "value"
 * attribute. detailAdd inflates a read-only variant that reads the label from "original" and the
 * checked state from the item's attributes. The value methods read m_chkbox, so add or detailAdd
 * has to run before setValue, getCalcValue, getInfoValue, getShowInfo or getValue. getValue writes
 * the state into the item itself, while getInfoValue writes it into a copy with an extra
 * "infoValue" attribute.
 */
package com.talnodex.customwidget.select;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

/**
 * 
 * @description 选择框 -- 另占一行
 */
public class TsSelectBox extends AbstractWidget {

	private LinearLayout m_ll_ctrl = null;
	private TextView m_tv;
	private CheckBox m_chkbox;
	private String m_text = "";

	public TsSelectBox(Element item) {
		super(item);
        // No JSON is parsed here, unlike the other select widgets; the label is read each time a
        // layout is built.
        m_isRowCtrl = true;
	}

	@Override
	public void add(Activity act, LinearLayout layout) {
		m_ll_ctrl = (LinearLayout) View.inflate(act,
				R.layout.tsctrl_tsselectbox, null);
		m_tv = (TextView) m_ll_ctrl.findViewById(R.id.tsselectbox_textview);
		m_chkbox = (CheckBox) m_ll_ctrl.findViewById(R.id.tsselectbox_chkbox);	
    	// On a JSONException the trace is printed and m_text keeps its previous value, "" on first
    	// use.
    	String value = m_item.attributeValue("value");
		try {
			JSONObject json = new JSONObject(value);
			m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		m_tv.setText(m_text);
		m_chkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			}
		});
		// Tapping the label toggles the checkbox too, so the whole row responds; detailAdd sets no
		// such listener.
		m_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_chkbox.setChecked(!m_chkbox.isChecked());				
			}
		});
		layout.addView(m_ll_ctrl);
	}

	public void setLayoutBackgroudColor(boolean chked) {
	}
	
	@Override
	public void setValue() { 
		// "1" checks the box, any other non-empty value unchecks it, and null or "" leaves the
		// current state as it is.
		String value = m_item.attributeValue("original");
		if (value != null && !value.equals("")) {
			if (value.equals("1")) {
				m_chkbox.setChecked(true);
			} else {
				m_chkbox.setChecked(false);
			}
		}
	}

	@Override
	public void setValue(String value) {

	}

	@Override
	public String getCalcValue(String code) {
		if (code.equals(metadata_column_code)) {
			// A checked box gives "1" and an unchecked one "0" for this widget's column; any other
			// code gives null.
			return m_chkbox.isChecked() ? "1" : "0";
		}
		return null;
	}

	@Override
	public Element getInfoValue() {
		// Works on a copy so m_item keeps its attributes; "value" and "infoValue" both get the
		// same "0" or "1".
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		String chked = "0";
		if (m_chkbox.isChecked()) {
			chked = "1";
		}
		ele.setAttributeValue("value", chked);
		ele.addAttribute("infoValue", chked);
		return ele;
	}

	@Override
	public String getShowInfo() {
		// Contributes the label only when checked, so an unchecked box adds nothing to the
		// summary.
		return m_chkbox.isChecked() ? m_text : "";
	}

	@Override
	public Element getValue() {
		String chked = "0";
		if (m_chkbox.isChecked()) {
			chked = "1";
		}
		// Unlike getInfoValue, this changes m_item in place, so each call overwrites its "value".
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
		// The null check lets this run before add or detailAdd has created the checkbox.
		if (m_chkbox != null) {
			m_chkbox.setChecked(false);
		}
	}

	class LayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (m_chkbox.isChecked()) {
				m_chkbox.setChecked(false);

				setLayoutBackgroudColor(false);
			} else {
				m_chkbox.setChecked(true);

				setLayoutBackgroudColor(true);
			}
		}

	}

	@Override
	public String check(Context context) {
		return null;
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		m_ll_ctrl = (LinearLayout) View.inflate(act,
				R.layout.tsctrl_tsselectbox_detail, null);
		m_tv = (TextView) m_ll_ctrl.findViewById(R.id.tsselectbox_textview);
		m_chkbox = (CheckBox) m_ll_ctrl.findViewById(R.id.tsselectbox_chkbox);	
    	// The detail view takes its label JSON from "original" rather than "value".
    	String original = m_item.attributeValue("original");
		try {
			JSONObject json = new JSONObject(original);
			m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		m_tv.setText(m_text);
		m_chkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
			}
		});

		
		layout.addView(m_ll_ctrl);
		// 优先使用 infoValue，其次使用 text 属性决定勾选状态
    	if(null != m_item.attribute("infoValue")) {
    		String value = m_item.attributeValue("infoValue");
    		// Only exactly "1" checks the box; "0", any other text or null unchecks it.
    		if (value != null && value.equals("1")) {
    			m_chkbox.setChecked(true);
    		} else {
    			m_chkbox.setChecked(false);
    		}
    	} else if(null != m_item.attribute("text")) {
    		String value = m_item.attributeValue("text"); 
    		if (value != null && value.equals("1")) {
    			m_chkbox.setChecked(true);
    		} else {
    			m_chkbox.setChecked(false);
    		}
    	}
		// Disabled after its state is set, so the detail view shows the state but the user cannot
		// change it.
		m_chkbox.setEnabled(false);
	}

	@Override
	public String getDetailItem(Context context) {
		return "";
	}

}
