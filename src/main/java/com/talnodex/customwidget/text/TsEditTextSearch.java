/*
 * A form field that picks one row of a database table, either from typed-text suggestions or from
 * a search dialog, and keeps that row's ID in m_selkey. The constructor reads the table, the
 * column and the cascade field lists from the form node. add() builds the editable view and wires
 * its touch, text and item listeners. Each selection path sets m_selkey and then calls
 * updateShowItem, which fills the cascade rows shown beneath. Typing text that no longer matches
 * the selected row's name clears m_selkey. getValue and getInfoValue write m_selkey back into the
 * node; m_edit and m_act exist only after add() has run.
 */
package com.talnodex.customwidget.text;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.customwidget.widget.MyArrayAdapter;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.util.db.ControlParams;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class TsEditTextSearch extends AbstractWidget implements AlertDialogWidget.OnSelectListener {

	private TextView m_textview;	//显示名称
	private AutoCompleteTextView m_edit;	//显示信息加查询
	private Activity m_act;
	private String m_text = ""; //控件名
	private int mSelectedItem = 0;;
	/**
	 * Its key order is the order shown in the dialog, so a dialog position maps to an ID through
	 * strList.
	 */
	LinkedHashMap<String, String> m_search_result = new LinkedHashMap<String, String>();	// key=值，value=ID
	/**
	 * autoList holds these keys in the same order, so a dropdown position maps to an ID through
	 * autoList.
	 */
	LinkedHashMap<String, String> m_auto_result = new LinkedHashMap<String, String>();	// key=值，value=ID
	/**
	 * Titles of the cascade rows; tvMsg gets one text view per title in add().
	 */
	private String[] name;
	private TextView[] tvMsg;
	/**
	 * Entries of the form "table.column"; set only when the titles are also present, so tvMsg
	 * exists whenever this array does.
	 */
	private String[] msgTablecol;
	private String[] autoList = null;

	private String m_db_table = "";		// 表名
	private String m_db_col = "";		// 字段
	private String m_selkey = "";//选中的ID

	/**
	 * 
	 * 构建此TsEditTextSearch实例
	 * @param item 表单节点
	 */
	public TsEditTextSearch(Element item) {
		super(item);
		m_isRowCtrl = true;
		// For example, "v30_md_customer.name" gives table v30_md_customer and column name; a value
		// with no dot leaves both empty.
		String[] temp = m_item.attributeValue("source_metadata_column_code").split("\\.");
		if(temp.length>1){
			m_db_table = temp[0];
			m_db_col = temp[1];
		}  
		
		String strName = m_item.attributeValue("casCadeShowFieldDisplayNames");
		if (!TextUtils.isEmpty(strName)) {
			name = strName.split("\\,");
		}
		String strMsg = m_item.attributeValue("casCadeShowFields");
		if (!TextUtils.isEmpty(strName) && !TextUtils.isEmpty(strMsg)) {
			msgTablecol = strMsg.split("\\,");
		}
		
		// 配送商使用客户表
		if (m_db_table.equals("v30_md_distributor")) {
			m_db_table = "v30_md_customer";
		}
		if (m_item.attribute("constraintCondition") != null) {
			constraintCondition = m_item.attributeValue("constraintCondition");
		}
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
		layout.addView(ctrl);
		String original = m_item.attributeValue("original");
		// On a parse failure m_text keeps its previous value.
		try {
			m_text = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(m_text);
		// A stored infoValue is shown as is; otherwise the ID in "text" is turned into its name
		// through getSelName.
		if (m_item.attribute("infoValue") != null) {
			String text = m_item.attributeValue("infoValue");
			if (text != null) {
				((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(text);
			}
		} else if (m_item.attribute("text") != null) {
			String text = m_item.attributeValue("text");
			ControlParams cp = new ControlParams(act);
			if (text != null) {
				((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(cp.getSelName(m_db_table, m_db_col, text));
			}
			cp.finish();
		}
	}

	@Override
	public void add(final Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tsedittextsearch, null);
		layout.addView(ctrl);
		m_act = act;
		m_edit = (AutoCompleteTextView) ctrl.findViewById(R.id.tsets_edit);
		// Suggestions start after one typed character.
		m_edit.setThreshold(1);
		m_edit.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean touchable = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap counts only on release inside the right padding area. For example,
					// with width 400, total right padding 60 and right padding 10, x between 330
					// and 400 opens the dialog. Any other touch is not consumed, so normal editing
					// goes on.
					if ((event.getX() > m_edit.getWidth() - m_edit.getTotalPaddingRight() - m_edit.getPaddingRight())
							&& (event.getX() < m_edit.getWidth())) {
						touchable = true;
					}
					if (touchable) {
						showList();
					}
				}
				return touchable;
			}
		});

		m_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// While a dropdown choice is being inserted, only the cascade rows are refreshed;
				// the re-query and the key reset in showAutoComplext are skipped.
				if(m_edit.isPerformingCompletion()){
					updateShowItem();
				}else{
					showAutoComplext(s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		m_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is mapped to an ID through autoList, which is ordered like
				// m_auto_result.
				if (m_auto_result.size() > position) {
					m_selkey = m_auto_result.get(autoList[position]);
					
					updateShowItem();
				}
			}
		});
		String value = m_item.attributeValue("value");
		try {
			m_text = new JSONObject(value).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		m_textview = (TextView) ctrl.findViewById(R.id.tsets_textview);
		m_textview.setText(m_text);
		// One empty cascade row per title.
		if(name!=null){
			tvMsg = new TextView[name.length];
			for (int i = 0; i < tvMsg.length; i++) {
				addItem(act, ctrl, name[i], "", i);
			}
		}
	}

	private void addItem(Activity act, LinearLayout parentView, String name, String msg, int index) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.echo_tstextview, null);
		((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(name);
		// index must lie within tvMsg, which add() sizes to the title count.
		tvMsg[index] = (TextView) ctrl.findViewById(R.id.tstextview_content);
		tvMsg[index].setText(msg);
		parentView.addView(ctrl);
	}

	// 自动补全
	private void showAutoComplext(String string) {
		// The constraint filters the suggestions; the current ID's name is fetched to compare it
		// with the typed text.
		ControlParams cp = new ControlParams(m_act);
		m_auto_result = cp.getAutoSearch(m_db_table, m_db_col, string, constraintCondition);
		String selName = cp.getSelName(m_db_table, m_db_col, m_selkey);
		cp.finish();
		Set<String> keys = m_auto_result.keySet();
		// autoList is rebuilt on every change, in the map's iteration order.
		autoList = new String[m_auto_result.size()];
		int i=0;
		for (String key : keys) {
			autoList[i++] = key;
		}
		if ( (autoList != null) && (autoList.length >= 0)) {
			MyArrayAdapter<String> arrayAdapter = new MyArrayAdapter<String>(m_act, R.layout.autoedittext_item_layout,
				autoList);
			m_edit.setAdapter(arrayAdapter);
		}
		// Emptying the text, or typing anything other than the selected row's name, drops the
		// selection and blanks the cascade rows. For example, after "Acme" is chosen, deleting one
		// letter to "Acm" clears m_selkey.
		if ("".equals(string) || !string.equals(selName)) {
			m_selkey = "";
			updateShowItem();
		}

	}

	/**
	 * Keys of m_search_result in order; dialog positions index into this list.
	 */
	List strList = new ArrayList();

	private AlertDialog mDialog = null;
	// 显示查询
	@SuppressLint("NewApi")
	private void showList() {
		// No second dialog is opened while one is showing.
		if (mDialog == null || !mDialog.isShowing()) {
		ControlParams cp = new ControlParams(m_act);
			// The current text serves as the search filter.
			m_search_result = cp.getSearchResult(m_db_table, m_db_col, m_edit.getText().toString(), constraintCondition);
			cp.finish();
			Set<String> keys = m_search_result.keySet();
			if (strList.size() > 0) {
				strList.clear();
			}
			for (String key : keys) {
				strList.add(key);
			}
			mSelectedItem = 0;
			// The dialog is anchored to the parent activity when this one is nested.
			AlertDialogWidget.getInstance(
					(m_act.getParent() == null) ? m_act : m_act.getParent()).showSingleAlert("请选择：", mSelectedItem,
					strList, this);
		}
	}
	/**
	 * An extra query filter used by both searches; it stays empty unless the node has this
	 * attribute.
	 */
	private String constraintCondition = "";
	
	@Override
	public void onSelect(int position) {
		mSelectedItem = position;
		if (m_search_result.size() > mSelectedItem) {
			m_selkey = m_search_result.get(strList.get(mSelectedItem));
			// This setText also fires onTextChanged, which re-queries suggestions for the chosen
			// text. m_selkey stays because the text is the chosen row's name.
			m_edit.setText(strList.get(mSelectedItem).toString());
			updateShowItem();
		}
	}

	/**
	 * Each "table.column" entry is cut to its column, e.g. "v30_md_customer.phone" becomes
	 * "phone", and all columns are read for m_selkey in one call. tvMsg[i] gets msg[i], so titles
	 * and fields pair by position.
	 */
	private void updateShowItem(){
		ControlParams cp = new ControlParams(m_act);
		System.out.println(msgTablecol);
		if(msgTablecol!=null){
			String[] col = new String[msgTablecol.length];
			for (int i = 0; i < msgTablecol.length; i++) {
				col[i] = msgTablecol[i].split("\\.")[1];
			}
			String[] msg = cp.getSelName(m_db_table, col,m_selkey);
			for (int i = 0; i < tvMsg.length; i++) {
				tvMsg[i].setText(msg[i]);
			}
			cp.finish();
		}
	}
	@Override
	public Element getValue() {
		changeOriginal(m_item);
		// Writes the ID, which is empty when nothing is selected.
		m_item.setAttributeValue("value", m_selkey);
		return m_item;
	}

	@Override
	public String getShowInfo() {
		return m_text + "  " + m_edit.getText().toString();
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
		// Returns the visible text, not the ID, and only for this field's own code.
		return code.equals(metadata_column_code) ? m_edit.getText().toString() : null;
	}

	@Override
	public void clearWidgetValue() {
		m_selkey = "";
		// This setText fires showAutoComplext, which also blanks the cascade rows.
		m_edit.setText("");
	}

	@Override
	public boolean isNull() {
		// Judged by the ID, so typed text without a chosen row counts as empty.
		return "".equals(m_selkey);
	}

	@Override
	public String check(Context context) {
		// null means valid. Only a non-null "notnull" key in the validation JSON is checked;
		// malformed JSON also yields null.
		String res = null;
		String validation = m_item.attributeValue("validation");
		if (validation == null || "".equals(validation)) {
			return res;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(validation);
			if (!obj.isNull("notnull")) { // not null
				if ("".equals(m_selkey)) {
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
		String item = "";
		try {
			m_text = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String text = m_item.attributeValue("value");
		ControlParams cp = new ControlParams(context);
		if (text != null) {
			// Avoids doubling the full-width colon after the label.
			if (m_text.contains("：") == true) {
				item = m_text + cp.getSelName(m_db_table, m_db_col, text) + "\n";
			} else {
				item = m_text + "：" + cp.getSelName(m_db_table, m_db_col, text) + "\n";
			}
		}
		return item;
	}

	@Override
	public void setValue() {
		String value = m_item.attributeValue("original");
		if ((value == null) || value.equals("")) {
			return;
		}
		ControlParams cp = new ControlParams(m_act);
		// The key is set before setText, so the showAutoComplext call that setText fires sees
		// matching text and keeps it.
		m_selkey = value;
		m_edit.setText(cp.getSelName(m_db_table, m_db_col, value));
		cp.finish();
		updateShowItem();
	}

	@Override
	public Element getInfoValue() {
		// Works on a copy so m_item is untouched; the infoValue added here is what detailAdd shows
		// first.
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		ele.setAttributeValue("value", m_selkey);
		ele.addAttribute("infoValue", m_edit.getText().toString());
		return ele;
	}
}
