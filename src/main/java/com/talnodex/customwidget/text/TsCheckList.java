/*
 * Renders a multi-select dictionary field: the label comes from the "value" JSON, and tapping the
 * edit box opens a checkbox dialog filled from a ControlParams search over the configured table
 * and column. The dialog listener keeps one checked flag per option in mSelectedItem. On confirm,
 * the chosen display names are written to the edit box and their codes to m_selkey, both joined
 * with ";". getValue, getInfoValue, check and isNull all read m_selkey, so they reflect only what
 * was confirmed in the dialog. detailAdd instead turns stored codes back into names for read-only
 * display.
 */
package com.talnodex.customwidget.text;

import android.annotation.SuppressLint;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * 多选文本控件
 */
@SuppressLint("NewApi")
public class TsCheckList extends AbstractWidget {
	// 文本
	private TextView m_textview;
	private String m_text = "";
	private TextView m_edit;
	private Activity m_act;
	// 搜索结果集
	LinkedHashMap<String, String> m_search_result = new LinkedHashMap<String, String>();
	// 数据库中的表名字，列名字
	private String m_db_table = "";
	private String m_db_col = "";
	// 多选时的keys
	private String m_selkey = "";
	// 字典跟随条件
	private String constraintCondition = "";

	// 多选数组
	private boolean[] mSelectedItem;

	/**
	 * Splits "source_metadata_column_code" on the first dot level, so "tbl.col" gives table tbl
	 * and column col; a value with no dot falls back to the dictionary table and its text column.
	 */
	public TsCheckList(Element item) {
		super(item);
		m_isRowCtrl = true;
		String[] temp = m_item.attributeValue("source_metadata_column_code")
				.split("\\.");
		if (temp.length > 1) {
			this.m_db_table = temp[0];
			this.m_db_col = temp[1];
		} else {
			this.m_db_table = "v30_md_ent_dictionary";
			this.m_db_col = "text";
		}
		if (m_item.attribute("constraintCondition") != null) {
			constraintCondition = m_item.attributeValue("constraintCondition"); // 数据库的condition
		}

	}

	/**
	 * A JSON parse failure only prints the stack trace, leaving m_text at its previous value,
	 * which is empty on first use.
	 */
	public void add(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tschecklist_text, null);
		layout.addView(ctrl);
		this.m_act = act;

		this.m_edit = (TextView) ctrl.findViewById(R.id.tsets_edit);
		m_edit.setOnClickListener(new searchListener());

		// 原始数据
		String value = m_item.attributeValue("value");
		JSONObject json;
		try {
			json = new JSONObject(value);
			this.m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.m_textview = (TextView) ctrl.findViewById(R.id.tsets_textview);
		m_textview.setText(this.m_text);

		String validation = this.m_item.attributeValue("validation");
		if (validation != null && !"".equals(validation)) {

			JSONObject jsonValidation;
			try {
				jsonValidation = new JSONObject(validation);
				if (!jsonValidation.isNull("notnull")) {
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the selected codes into the shared element itself rather than a copy, so an empty
	 * selection stores "".
	 */
	public Element getValue() {
		this.m_item.setAttributeValue("value", m_selkey);
		return this.m_item;
	}

	public String getShowInfo() {
		String s = "";
		// Joins the label and the displayed names with two spaces, for example "Color  Red;Blue".
		s = this.m_text + "  " + this.m_edit.getText().toString();
		return s;
	}

	public String getErrorInfo() {
		return m_errorinfo;
	}

	public String getCalcValue(String code) {
		if (code.equals(this.metadata_column_code)) {
			return this.m_edit.getText().toString();
		} else {
			return null;
		}
	}

	public void clearWidgetValue() {
		m_selkey = "";
		this.m_edit.setText("");
	}

	/**
	 * Returns a message only when the validation JSON has a non-null "notnull" key and no codes
	 * are selected; otherwise, including malformed validation JSON, it returns null.
	 */
	public String check(Context context) {
		String s = null;
		String validation = this.m_item.attributeValue("validation");
		if (validation != null && !"".equals(validation)) {

			JSONObject jsonValidation;
			try {
				jsonValidation = new JSONObject(validation);
				if (!jsonValidation.isNull("notnull")) {
					if ("".equals(m_selkey)) {
						s = this.m_text + " 不允许为空";
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * For a just-submitted item the stored "infoValue" names are shown directly; for pulled data
	 * the ";"-separated codes in "text" are looked up one by one and joined with commas.
	 */
	public void detailAdd(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
		layout.addView(ctrl);
		String original = m_item.attributeValue("original");
		JSONObject json;
		try {
			json = new JSONObject(original);
			this.m_text = json.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((TextView) ctrl.findViewById(R.id.tstextview_title))
				.setText(this.m_text);

		if (m_item.attribute("infoValue") != null) {// 如果infoValue属性不为空，说明是刚刚提交的，有infoValue
			String text = m_item.attributeValue("infoValue");
			((TextView) ctrl.findViewById(R.id.tstextview_content))
					.setText(text);
		} else {
			if (m_item.attribute("text") != null) {// 如果text属性不为空，说明是被拉取到该数据
				String text = m_item.attributeValue("text");

				ControlParams cp = new ControlParams(act);
				if (text != null) {
					// For example, "1;3" becomes "N1,N3," after the loop, and the trailing comma
					// is then cut to give "N1,N3".
					String[] codes = text.split("\\;");
					String name = "";
					for (String code : codes) {
						name = name + cp.getSelName(m_db_table, m_db_col, code)
								+ ",";
					}
					if (name.equals("")) {
						((TextView) ctrl.findViewById(R.id.tstextview_content))
								.setText(name);
					} else {
						((TextView) ctrl.findViewById(R.id.tstextview_content))
								.setText(name.substring(0, name.length() - 1));
					}
				}
				cp.finish();
			}
		}
	}

	public void setValue() {
	}

	/**
	 * Works on a copy so m_item keeps its attributes; "value" holds the codes and "infoValue"
	 * holds the names that detailAdd later shows without a database lookup.
	 */
	public Element getInfoValue() {
		Element ele = this.m_item.createCopy();
		changeOriginal(ele);

		ele.setAttributeValue("value", m_selkey);
		ele.addAttribute("infoValue", m_edit.getText().toString());

		return ele;
	}

	@Override
	public String getDetailItem(Context context) {
		return null;
	}

	@Override
	public void setValue(String vaule) {

	}

	public boolean isNull() {
		return "".equals(m_selkey);
	}

	/**
	 * Acts as both the click handler for the edit box and the callback for the multi-choice
	 * dialog, so one instance keeps the option list between openings.
	 */
	class searchListener implements View.OnClickListener, AlertDialogWidget.CheckBoxListener {
		List strList = new ArrayList();

		public void onClick(View v) {
			showList();
		}

		@Override
		public void checkBoxChanged(int which) {
			// Flips the flag at the clicked option index; the indexes line up with strList because
			// both are filled in key order.
			if (mSelectedItem[which]) {
				mSelectedItem[which] = false;
			} else {
				mSelectedItem[which] = true;
			}
		}

		@Override
		public void onPositiveClick() {
			StringBuilder sbName = new StringBuilder();
			StringBuilder sbCode = new StringBuilder();
			// Each checked name is looked up in m_search_result to get its code, so names and
			// codes end up in the same order.
			for (int i = 0; i < mSelectedItem.length; i++) {
				if (mSelectedItem[i]) { // 如果选择了，就拼接字符串
					sbName.append(strList.get(i) + ";");
					sbCode.append(m_search_result.get(strList.get(i)) + ";");
				}
			}

			String conName = sbName.toString();
			String newConName = "";
			String newConCode = "";
			// Drops the trailing ";": picking "A" and "C" with codes 1 and 3 gives "A;C;" and
			// "1;3;", which become "A;C" and "1;3"; no selection leaves both empty.
			if (conName.length() > 1) {
				newConName = conName.substring(0, conName.length() - 1);
			}

			String conCode = sbCode.toString();
			if (conCode.length() > 1) {
				newConCode = conCode.substring(0, conCode.length() - 1);
			}

			m_edit.setText(newConName);
			m_selkey = newConCode;
		}

		@Override
		public void onNegativeClick() {

		}
		
		private void showList() {

			ControlParams cp = new ControlParams(m_act);
			// The name-to-code map is fetched again on every opening, but strList and
			// mSelectedItem are built only on the first, so earlier checks survive reopening the
			// dialog.
			m_search_result = cp.getSearchResult(m_db_table, m_db_col, "",
					constraintCondition);
			cp.finish();
			Set<String> keys = m_search_result.keySet();

			// 选项列表只在第一次弹出时填充
			int i = 0;
			if (strList.size() == 0) {
				for (String key : keys) {
					strList.add(key);
					i++;
				}
			}

			// The array size i counts the keys added on this call, so it stays 0 on later calls;
			// the null check keeps the first-built array.
			if (mSelectedItem == null) {
				mSelectedItem = new boolean[i];
			}
			AlertDialogWidget.getInstance(m_act).createMultiChoiseDialog(
					"请选择：", mSelectedItem, strList, this);

		}
	}
}
