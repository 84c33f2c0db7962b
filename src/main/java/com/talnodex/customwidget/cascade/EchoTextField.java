/*
 * Shows the dictionary text for a chosen code, plus one labelled editor per cascaded field filled
 * from the same dictionary row. The constructor takes table and column from "table.column" and
 * splits three comma lists: the cascaded source fields, the field names to save, and the display
 * labels. addToLayout builds editors only when all three lists exist with equal length. setValue
 * stores the code, shows its text and fills the editors from the matching columns; fillEditors
 * fills them by save-field name instead. toElement saves the code and editor values, and
 * addDetailView splits the saved infoValue back into labelled views.
 */
package com.talnodex.customwidget.cascade;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.WidgetItem;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.util.storage.DictionaryQueryHelper;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoTextField extends WidgetItem {
	/**
	 * Set only through setValue or reset, and null until then.
	 */
	public String selectedCode;
	private String tableName = "";
	private String columnName = "";
	private Activity activity;
	private TextView echoView;
	private TextView titleView;
	private EditText[] editors;
	private TextView[] valueViews;
	/**
	 * cascadeFields, saveFieldList, displayNames and editors run in parallel: index i of each
	 * describes the same field.
	 */
	private String[] cascadeFields;
	private String[] saveFieldList;
	private String[] displayNames;
	public String saveFields = null;
	private LinearLayout echoLayout;

	/**
	 * Attached only to editors whose save field equals watchFieldA or watchFieldB, so setWatcher
	 * has to be called before addToLayout.
	 */
	private TextWatcher watcher;
	private String watchFieldA;
	private String watchFieldB;

	public EchoTextField(Element element) {
		super(element);
		this.modeEnabled = true;
		String sourceMetaDataColumnCode = this.element
				.attributeValue("source_metadata_column_code");
		String[] metaDataCodeArray = sourceMetaDataColumnCode.split("\\.");
		if (metaDataCodeArray.length > 1) {
			this.tableName = metaDataCodeArray[0];
			this.columnName = metaDataCodeArray[1];
		}
		String cascadeFieldsStr = this.element.attributeValue("casCadeShowFields");
		if (cascadeFieldsStr != null
				&& !TextUtils.isEmpty(cascadeFieldsStr)) {
			cascadeFields = cascadeFieldsStr.split("\\,");
		}

		saveFields = this.element.attributeValue("saveCasCadeShowFields");
		if (saveFields != null && !TextUtils.isEmpty(saveFields)) {
			saveFieldList = saveFields.split("\\,");
		}

		String displayNameStr = this.element
				.attributeValue("casCadeShowFieldDisplayNames");
		if (displayNameStr != null
				&& !TextUtils.isEmpty(displayNameStr)) {
			displayNames = displayNameStr.split("\\,");
		}
	}

	@Override
	public void addToLayout(Activity activity, LinearLayout layout) {
		this.activity = activity;
		LinearLayout group = (LinearLayout) View.inflate(activity,
				R.layout.tsctrl_echotextview, null);
		layout.addView(group);
		echoView = (TextView) group.findViewById(R.id.tstextview_content);
		echoLayout = (LinearLayout) group.findViewById(R.id.ll_echo);
		String value = element.attributeValue("value");
		try {
			JsonObject2 json = new JsonObject2(value);
			if (json.has("text")) {
				json.getString("text").isEmpty();
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
		// If any list is missing or the lengths differ, no editors are built and editors stays
		// null.
		if (displayNames == null
				|| saveFieldList == null
				|| cascadeFields == null
				|| !(displayNames.length == saveFieldList.length && displayNames.length == cascadeFields.length))
			return;
		editors = new EditText[displayNames.length];
		for (int i = 0; i < editors.length; i++) {
			addEditor(this.activity, echoLayout, displayNames[i], "", i);
			if (watcher != null
					&& (saveFieldList[i].equals(watchFieldA) || saveFieldList[i]
							.equals(watchFieldB)))
				editors[i].addTextChangedListener(watcher);
		}
	}

	/**
	 * 设置文本修改监听
	 */
	public void setWatcher(TextWatcher watcher, String watchFieldA,
			String watchFieldB) {
		this.watcher = watcher;
		this.watchFieldA = watchFieldA;
		this.watchFieldB = watchFieldB;
	}

	/**
	 * 添加回显输入框，供货价字段限制为2位小数
	 */
	private void addEditor(Activity activity, LinearLayout layout, String name,
			String columnName, int index) {
		LinearLayout editorContainer = (LinearLayout) View
				.inflate(activity, R.layout.echo_tstextview_new, null);
		TextView label = (TextView) editorContainer
				.findViewById(R.id.tstextview_title);
		label.setText(name);
		editors[index] = (EditText) editorContainer
				.findViewById(R.id.tstextview_content);
		// Supply price fields accept at most two decimals.
		if (cascadeFields[index].contains("v30_md_product.supply_price")) {
			applyDecimalFilter(editors[index]);
		}
		// The columnName argument serves as the editor's initial text.
		editors[index].setText(columnName);
		layout.addView(editorContainer);
	}

	/**
	 * 设置经销价数字格式
	 */
	private void applyDecimalFilter(EditText editText) {
		editText.setFilters(new InputFilter[] { new InputFilter() {
			// 小数位数
			private static final int DECIMAL_DIGITS = 2;

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// 删除等特殊字符，直接返回
				if ("".equals(source.toString())) {
					return null;
				}
				// The limit is judged from the current text. For "12.3", dotValue is "3" and diff
				// = 1+1-2 = 0, so a typed "4" is kept; for "12.34", diff is 1 and one inserted
				// character is dropped. "12." splits to one part, so it is not limited.
				String dValue = dest.toString();
				String[] splitArray = dValue.split("\\.");
				if (splitArray.length > 1) {
					String dotValue = splitArray[1];
					int diff = dotValue.length() + 1 - DECIMAL_DIGITS;
					if (diff > 0) {
						return source.subSequence(start, end - diff);
					}
				}
				return null;
			}
		} });
		int inputType = InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		// Gives a numeric keyboard with a decimal point.
		editText.setRawInputType(inputType);
	}

	/**
	 * Builds a read-only label and value pair for the detail view; valueViews has to be allocated
	 * beforehand.
	 */
	private void addValueView(Activity activity, LinearLayout layout,
			String name, String columnName, int index) {
		LinearLayout editorContainer = (LinearLayout) View
				.inflate(activity, R.layout.echo_tstextview, null);
		TextView label = (TextView) editorContainer
				.findViewById(R.id.tv_title);
		label.setText(name);
		valueViews[index] = (TextView) editorContainer
				.findViewById(R.id.tv_content);
		valueViews[index].setText(columnName);
		layout.addView(editorContainer);
	}

	/**
	 * Only the first editor's text is included, with the trailing comma trimmed, so an editor
	 * holding "5" gives "5".
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("code", this.selectedCode);
			json.put("field", this.saveFields);
			String value = "";
			if (editors.length > 0) {
				value += editors[0].getText().toString() + ",";
			}
			value = value.substring(0, value.length() - 1);
			json.put("value", value);
		} catch (JSONException ex) {
			Logger.error("TsEchoTextView", ex.toString());
		}
		return json;
	}

	@Override
	public Element toElement() {
		Element newE = element.createCopy();
		swapOriginalValue(newE);
		String value = "";
		// With code "P1", echo text "Apple" and editors "3" and "", value becomes "P1,3,0" and
		// infoValue "Apple,3,0".
		value += selectedCode + ",";
		String infoValue = "";
		infoValue += echoView.getText().toString() + ",";
		String editValue = "";
		// 空输入框按 "0" 保存
		for (EditText editText : editors) {
			String editStr = editText.getText().toString();
			if (editStr == null || editStr.isEmpty())
				editStr = "0";
			editValue += editStr + ",";
		}
		value += editValue;
		// Drops the final comma.
		value = value.substring(0, value.length() - 1);
		newE.addAttribute("value", value);
		infoValue += editValue;
		infoValue = infoValue.substring(0, infoValue.length() - 1);
		newE.addAttribute("infoValue", infoValue);
		return newE;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getDisplayValue() {
		return this.titleView.getText() + "  "
				+ this.echoView.getText().toString();
	}

	@Override
	public String getValueForColumn(String column) {
		if (column.equals(metadataColumnCode)) {
			return echoView.getText().toString();
		} else {
			// Any other column is answered by the editor at the index of the matching save field.
			for (int i = 0; i < saveFieldList.length; i++) {
				if (saveFieldList[i].equals(column)) {
					return editors[i].getText().toString();
				}
			}
			return null;
		}
	}

	@Override
	public void reset() {
		selectedCode = "";
		echoView.setText("");
		for (EditText editText : editors) {
			editText.setText("");
		}
	}

	@Override
	public String getErrorMessage(Context c) {
		String validation = element.attributeValue("validation");
		if (validation == null || "".equals(validation)) {
			return null;
		} else {
			JsonObject2 json;
			try {
				json = new JsonObject2(validation);
				if ((!json.isNull("notnull")) && "".equals(selectedCode)) {
					// The message uses titleView's text as the label.
					return titleView.getText() + " 不允许为空";
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean addDetailView(Activity activity, LinearLayout layout) {
		LinearLayout detail = (LinearLayout) View.inflate(activity,
				R.layout.detail_tsechotextview, null);
		this.activity = activity;
		String title = "";
		String content = "";
		String o = element.attributeValue("original");
		try {
			JsonObject2 oe = new JsonObject2(o);
			title = oe.getString("text");
		} catch (JsonException e) {
			e.printStackTrace();
		}

		((TextView) detail.findViewById(R.id.echo_detail_title))
				.setText(title);
		
		LinearLayout llEchoDetail = (LinearLayout) detail.findViewById(R.id.ll_echo_detail);
		if (displayNames != null) {
			valueViews = new TextView[displayNames.length];
			for (int i = 0; i < displayNames.length; i++) {
				addValueView(activity, llEchoDetail, displayNames[i], "", i);
			}
		}


		// infoValue 第一段为回显内容，其余依次为各字段值
		if (null != element.attribute("infoValue")) {
			content = element.attributeValue("infoValue");
			if (content != null && !content.isEmpty()) {
				// Index 0 fills the main content; entry i after it goes to valueViews[i-1].
				String[] splitArray = content.split("\\,");
				if (splitArray.length > 1) {
					((TextView) detail.findViewById(R.id.echo_detail_content))
							.setText(splitArray[0]);
					for (int i = 1; i < splitArray.length; i++) {
						valueViews[i - 1].setText(splitArray[i]);
					}
				} else if (splitArray.length == 1) {
					((TextView) detail.findViewById(R.id.echo_detail_content))
							.setText(splitArray[0]);
				}
			}
		}
		// The detail row is added only when infoValue was non-empty.
		if (!TextUtils.isEmpty(content)) {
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
	public void setValue(String code) {
		selectedCode = code;
		// Uses the activity stored by addToLayout or addDetailView.
		DictionaryQueryHelper m = new DictionaryQueryHelper(activity);
		String value = "";
		value = m.queryFieldByCode(tableName, columnName, selectedCode);
		echoView.setText(value);
		m.release();
		// The dictionary values overwrite whatever the editors held.
		fillFromDictionary(code);
	}
	
	/**
	 * 按字段名将对应的值填入输入框
	 */
	public void fillEditors(String fields,String values) {
		if (fields == null || values == null) {
			return;
		}
		String[] fieldsIndex = fields.split("\\,");
		String[] valueIndex = values.split("\\,");
		// Nothing is filled when the two lists differ in length. k tracks the position in values,
		// and empty values leave the editor unchanged. With saveFieldList [a,b], fields "b,a" and
		// values "2,1" set editors[0] to "1" and editors[1] to "2".
		if (fieldsIndex.length == valueIndex.length) {
			for (int i = 0; i < saveFieldList.length; i++) {
				String saveField = saveFieldList[i];
				int k = 0;
				for (String field : fieldsIndex) {
					if (saveField.equals(field) && !valueIndex[k].isEmpty()) {
						editors[i].setText(valueIndex[k]);
					}
					k++;
				}
			}
		}
	}

	// 按编码查询级联字段的值并填入输入框
	private void fillFromDictionary(String code) {
		DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);
		if (cascadeFields == null || cascadeFields.length == 0) {
			return;
		}

		// Each "table.column" entry contributes its column name, so values[i] lines up with
		// editors[i].
		String[] argArray = new String[cascadeFields.length];
		for (int i = 0; i < cascadeFields.length; i++) {
			String field = cascadeFields[i];
			String[] tempArray = field.split("\\.");
			argArray[i] = tempArray[1];
		}

		String[] values = helper.queryColumns(tableName, argArray, code);
		for (int i = 0; i < editors.length; i++) {
			editors[i].setText(values[i]);
		}
		helper.release();
	}

	@Override
	public boolean isEmpty2() {
		// Empty means no code has been set.
		if (selectedCode.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

}
