/*
 * Provides a text field that opens a multi-choice dialog of dictionary options, showing the ticked
 * keys and saving their mapped values. The constructor takes the table and column from
 * "table.column", falling back to a default dictionary table, and reads an optional constraint for
 * the option query. The click listener loads the option map and opens the dialog with a shared
 * checked array; onConfirm joins the ticked keys into the text view and their mapped values into
 * selectedValue, both separated by ";". toElement writes these on a copy of the element, and
 * addDetailView shows the saved infoValue or resolves the codes in the "text" attribute.
 */
package com.talnodex.customwidget.cascade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.WidgetItem;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DictionaryQueryHelper;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

@SuppressLint("NewApi")
public class CheckListField extends WidgetItem {
	private TextView editView;
	private Activity activity;
	/**
	 * One flag per entry in options; it is passed to the dialog and read back in onConfirm, so
	 * ticks persist between openings.
	 */
	private boolean[] checked;
	private String labelText = "";
	/**
	 * Option key to saved value, in query order; it is reloaded every time the dialog opens.
	 */
	LinkedHashMap<String, String> optionMap = new LinkedHashMap<String, String>();
	private String constraintCondition;
	private TextView labelView;
	private String tableName = "";
	private String columnName = "";
	/**
	 * The ";"-joined mapped values of the ticked options, empty when none are ticked; isEmpty2 and
	 * the notnull check read it.
	 */
	private String selectedValue = "";

	public CheckListField(Element element) {
		super(element);
		this.modeEnabled = true;
		constraintCondition = "";
		String sourceMetaDataColumnCode = this.element
				.attributeValue("source_metadata_column_code");
		// Without a dot, the default dictionary table and its "text" column are used.
		String[] metaDataCodeArray = sourceMetaDataColumnCode.split("\\.");
		if (metaDataCodeArray.length > 1) {
			this.tableName = metaDataCodeArray[0];
			this.columnName = metaDataCodeArray[1];
		}else {
			this.tableName = "v30_md_ent_dictionary";
			this.columnName = "text";
		}
		
		// Passed to the option query; empty when the attribute is absent.
		if (null != this.element.attribute("constraintCondition")) {
			constraintCondition = this.element.attributeValue("constraintCondition");
		}
	}
	
	@Override
	public void addToLayout(Activity activity, LinearLayout layout) {
		LinearLayout group = (LinearLayout) View.inflate(activity,
				R.layout.tsctrl_tschecklist_text, null);
		layout.addView(group);
		this.activity = activity;
		editView = (TextView) group.findViewById(R.id.tsets_edit);
		editView.setOnClickListener(new MultiChoiceDialog());
		String value = element.attributeValue("value");
		try {
			JsonObject2 json = new JsonObject2(value);
			// On a parse failure the label stays empty.
			labelText = json.getString("text");
		} catch (JsonException e) {
			e.printStackTrace();
		}
		labelView = (TextView) group.findViewById(R.id.tsets_textview);
		labelView.setText(labelText);

		String validation = element.attributeValue("validation");
		if (validation != null && !"".equals(validation)) {
			try {
				new JsonObject2(validation).isNull("notnull");
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getDisplayValue() {
		return labelText + "  " + editView.getText().toString();
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getValueForColumn(String column) {
		if (column.equals(metadataColumnCode)) {
			// Returns the displayed keys, not selectedValue.
			return editView.getText().toString();
		} else {
			return null;
		}
	}

	@Override
	public void reset() {
		// The checked flags are kept, so the dialog reopens with the earlier ticks.
		selectedValue = "";
		editView.setText("");
	}
	
	class MultiChoiceDialog implements View.OnClickListener,
			DialogHelper.OnMultiChoiceListener {

		/**
		 * Keys in map order, filled on the first opening only; options[i] pairs with checked[i].
		 */
		List options = new ArrayList();

		@Override
		public void onClick(View v) {
			showOptionDialog();
		}
		
		private void showOptionDialog() {
			
			DictionaryQueryHelper dqh = new DictionaryQueryHelper(activity);
			optionMap = dqh.searchCodeNameMap(tableName, columnName, "", constraintCondition);
			dqh.release();
			Set<String> set = optionMap.keySet();
			// i counts keys only during the first fill, which is also when checked is first sized.
			int i = 0;
			// 选项只在第一次打开时加载
			if (options.size() == 0) {
				for (String key : set) {
					options.add(key);
					i++;
				}				
			}
			
			// Created once, so later openings keep previous ticks.
			if (checked == null) {
				checked = new boolean[i];
			}
			DialogHelper.getInstance(activity).showMultiChoiceDialog("请选择：", checked, options, this);
		}
		
		@Override
		public void onCancel() {
			
		}

		@Override
		public void onConfirm() {

			StringBuilder sb = new StringBuilder();
			StringBuilder sb2 = new StringBuilder();
			// For options "a","b","c" mapped to "1","2","3" with ticks {true,false,true}, the text
			// becomes "a;c" and the value "1;3".
			for (int i = 0; i < checked.length; i++) {
				if (checked[i]) {
					sb.append(options.get(i)+";");
					sb2.append(optionMap.get(options.get(i))+";");
				}
			}
			String sr = sb.toString();
			// Drops the trailing ";", so "a;" gives "a"; a lone ";" from one empty key becomes "".
			if (sr.length()>1) {
				sr = sr.substring(0, sr.length()-1);
			}else {
				sr = "";
			}
			String sr2 = sb2.toString();
			if (sr2.length()>1) {
				sr2 = sr2.substring(0, sr2.length()-1);
			}else {
				sr2 = "";
			}
			editView.setText(sr);
			selectedValue = sr2;
		}

	}

	@Override
	public String getErrorMessage(Context c) {
		String validation = element.attributeValue("validation");
		if (validation == null || "".equals(validation)) {
			return null;
		}
		JsonObject2 json;
		try {
			json = new JsonObject2(validation);
			// The field is required only when the validation JSON has a non-null "notnull" key.
			if (!json.isNull("notnull")) {
				if ("".equals(selectedValue)) {
					return labelText + " 不允许为空";			
				}
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean addDetailView(Activity activity, LinearLayout layout) {
		LinearLayout detail = (LinearLayout) View.inflate(activity,
				R.layout.detail_tstextview, null);
		String o = element.attributeValue("original");
		try {
			JsonObject2 oe = new JsonObject2(o);
			labelText = oe.getString("text");
		} catch (JsonException e) {
			e.printStackTrace();
		}
		((TextView) detail.findViewById(R.id.tstextview_title))
				.setText(labelText);
		String value = "";
		// Prefers the saved display text; otherwise splits the ";"-separated codes in "text" and
		// looks each one up, joining the results with ",".
		if (null != element.attribute("infoValue")) {
			value = element.attributeValue("infoValue");
			((TextView) detail.findViewById(R.id.tstextview_content))
					.setText(value);
		} else if (null != element.attribute("text")) {
			value = element.attributeValue("text");
			DictionaryQueryHelper helper = new DictionaryQueryHelper(
					activity);
			if (value != null) {
				String[] ss = value.split("\\;");
				String strs = "";
				for (String s : ss) {
					strs += helper.queryFieldByCode(tableName, columnName, s);
					strs += ",";
				}

				// The loop always leaves a trailing comma, which is cut in the else branch.
				if (strs.equals("")) {
					((TextView) detail.findViewById(R.id.tstextview_content))
							.setText(strs);
				} else {
					((TextView) detail.findViewById(R.id.tstextview_content))
							.setText(strs.substring(0, strs.length() - 1));
				}
			}
			helper.release();
		}
		// The detail row is added only when some value was found.
		if (!TextUtils.isEmpty(value)) {
			layout.addView(detail);
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void loadOriginal() {
	}

	@Override
	public Element toElement() {
		// Works on a copy so the widget's element keeps its values; swapOriginalValue runs before
		// the new values are set.
		Element newE = element.createCopy();
		swapOriginalValue(newE);
		newE.setAttributeValue("value", selectedValue);
		newE.addAttribute("infoValue", editView.getText().toString());
		return newE;
	}

	@Override
	public void setValue(String code) {
	}

	@Override
	public boolean isEmpty2() {
		if ("".equals(selectedValue)) {
			return true;
		} else {
			return false;
		}
	}

}
