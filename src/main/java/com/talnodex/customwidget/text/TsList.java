/*
 * A form field that picks one entry from the dictionary named by source_metadata_column_code,
 * through a single-choice dialog opened by tapping the field. add() loads the dictionary as
 * display name → stored value, builds the name list and wires the tap. onSelect keeps the chosen
 * name in m_selKey. getValue and getInfoValue turn that name back into the stored value.
 * setValue() goes the other way, turning the stored value into a name and selecting the matching
 * list position. add() must run before onSelect or setValue().
 */
package com.talnodex.customwidget.text;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.util.db.ControlParams;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class TsList extends AbstractWidget implements AlertDialogWidget.OnSelectListener{
	
	private Activity m_act;	
	private LinkedHashMap<String, String> m_keyvalue = new LinkedHashMap<String, String>();
	
	private TextView m_list = null;//信息选择框
	private TextView tv;
	/**
	 * The position preselected when the dialog reopens.
	 */
	private int selectIndex = 0;
	
	private String m_text = "";//控件名
	
	private String m_selKey = "";//选中的ID
	
	/**
	 * Display name → stored value; getValue looks up the selected name here.
	 */
	LinkedHashMap<String, String> m_params = new LinkedHashMap<String, String>();
	/**
	 * Null until add() runs; onSelect and clearWidgetValue check for this.
	 */
	private List<String> list = null;
	
	/**
	 * 
	 * 构建此TsList实例
	 * @param item 表单节点
	 */
	public TsList(Element item) {
		super(item);
		m_isRowCtrl = true;
	}
	
	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
		layout.addView(ctrl);
		String original = m_item.attributeValue("original");
		try {
			m_text = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(m_text);
		if (m_item.attribute("infoValue") != null) {
			String text = m_item.attributeValue("infoValue");
			if (text != null) {
				((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(text);
			}
		} else if (m_item.attribute("text") != null) {
			String text = m_item.attributeValue("text");
			ControlParams cp = new ControlParams(act);
			String classname = m_item.attributeValue("source_metadata_column_code");
			if (text != null) {
				((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(cp.getDictResult(classname, text));
			}
			cp.finish();
		}
	}

	@Override
	public void add(final Activity act, LinearLayout layout) {
		// Inflates with the parent activity when this one is nested.
		LinearLayout ctrl = (LinearLayout) View.inflate((act.getParent() == null) ? act : act.getParent(), R.layout.tsctrl_tslist, null);
		m_act = act;		
		tv = (TextView)ctrl.findViewById(R.id.spinner_textview);
		m_list = (TextView)ctrl.findViewById(R.id.ts_spinner);
		
		String value = m_item.attributeValue("value");
		try {
			m_text = new JSONObject(value).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tv.setText(m_text);
		
		String classname = m_item.attributeValue("source_metadata_column_code");
		ControlParams cp = new ControlParams(act);
		m_params = cp.getDictResult(classname);	
		cp.finish();
		
		// Only the keys of this copy are used, and they give the dialog order.
		Set<String> keys = m_params.keySet();						
		for(String key : keys){
			m_keyvalue.put(key, m_params.get(key));
		}
		
		addList(act);
		layout.addView(ctrl);
	}
	
	private void addList(final Activity act){
		list = new ArrayList<String>();
		m_list.requestFocus();
		Set<String> keys = m_keyvalue.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String name = (iterator.next());
			list.add(name);
		}
		m_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				AlertDialogWidget.getInstance((act.getParent() == null) ? act : act.getParent()).showSingleAlert("请选择", selectIndex, list, TsList.this);
			}
		});
		// Starts blank, so nothing is selected until the user picks.
		m_list.setText("");
		
	}
	@Override
	public void onSelect(int position) {
		if (list != null) {
			// m_selKey holds the display name, not the stored value.
			m_selKey = list.get(position);
			selectIndex = position;
			m_list.setText(list.get(selectIndex));
		}
	}
	
	@Override
	public Element getValue() {
		changeOriginal(m_item);
		// Turns the name into its stored value; empty if nothing is chosen or the name is not in
		// the dictionary.
		m_item.setAttributeValue("value", (m_params.get(m_selKey) != null) ? m_params.get(m_selKey) : "");
		return m_item;
	}

	@Override
	public String getShowInfo() {
		return m_text + "  " + m_selKey;
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
	}

	@Override
	public void setValue(String value) {
		
	}

	@Override
	public String getCalcValue(String code) {
		// Returns the chosen name, only for this field's own code.
		return code.equals(metadata_column_code) ? m_selKey : null;
	}

	@Override
	public void clearWidgetValue() {
		if (list != null) {
			m_selKey = "";
			selectIndex = 0;
			m_list.setText("");
		}
	}

	@Override
	public boolean isNull() {
		return "".equals(m_selKey);
	}

	@Override
	public String check(Context context) {
		String res = null;
		String validation = m_item.attributeValue("validation");
		if (validation == null || "".equals(validation)) {
			return res;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(validation);
			if (!obj.isNull("notnull")) { // not null
				if ("".equals(m_selKey)) {
					if (null == res) {
						res = "";
					} else {
						res += ", ";
					}
					res += m_text + " 不允许为空";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	@Override
	public String getDetailItem(Context context) {
		String original = m_item.attributeValue("original");
		try {
			m_text = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String text = m_item.attributeValue("value");
		ControlParams cp = new ControlParams(context);
		String classname = m_item.attributeValue("source_metadata_column_code");
		// Adds a full-width colon only when the label lacks one; the stored value is shown as its
		// dictionary name.
		String res = (text != null) ? ((m_text.contains("：") == true) ? m_text + cp.getDictResult(classname, text) + "\n" 
				: m_text + "：" + cp.getDictResult(classname, text) + "\n") : "";
		cp.finish();
		return res;
	}

	@Override
	public void setValue() {				
		String text = m_item.attributeValue("original");
		if ((text == null) || text.equals("")) {
			return;
		}
		ControlParams cp = new ControlParams(m_act);
		String classname = m_item.attributeValue("source_metadata_column_code");
		String name = cp.getDictResult(classname, text);
		cp.finish();
		// A linear search by name; if no entry matches, the selection is left as it was.
		for(int i = 0; i < list.size(); i++){
			if (list.get(i).equals(name)) {
				onSelect(i);			
				m_selKey = name;
				break;
			}
		}
	}

	@Override
	public Element getInfoValue() {
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		// Works on a copy; infoValue is the visible text, which detailAdd shows first.
		ele.setAttributeValue("value", (m_params.get(m_selKey) != null) ? m_params.get(m_selKey) : "");
		ele.addAttribute("infoValue", m_list.getText().toString());
		return ele;
	}
}
