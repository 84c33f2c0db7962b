/*
 * Renders one read-only labelled text row from a dom4j form element and writes its shown content
 * back into that element. detailAdd and add inflate the row and fill its title and content, either
 * from the "original" JSON plus the infoValue or text attributes, or from the "value" JSON plus a
 * per-id cache entry. Both also store the application context, which getValue, setValue() and
 * getInfoValue need, so one of them must run first. For the customer-name column, raw text is
 * passed through ControlParams.getSelName with the parsed table and column before display.
 * getInfoValue's infoValue attribute is what detailAdd shows on a later render.
 */
package com.talnodex.customwidget.text;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.db.ControlParams;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

/**
 * 标准的textview
 * 
 */
public class TsTextView extends AbstractWidget {
	// 标题
	private TextView m_tv_title;
	// 内容
	private TextView m_tv_content;
	// 外部传入的变量
	private String key_Var;
	/**
	 * Set only by setValue(), from a non-empty "original" attribute; when non-empty, getInfoValue
	 * sends it as the value instead of doing any cache lookup.
	 */
	private String key_Value = "";
	private Context context;
	/**
	 * Table and column parsed from source_metadata_column_code, e.g. "v30_md_customer.name" gives
	 * table "v30_md_customer" and column "name"; both stay empty when the code has no dot.
	 */
	private String m_db_table = "";
	private String m_db_col = "";

	public TsTextView(Element item) {
		super(item);

		m_isRowCtrl = true;

		// Only the first two dot-separated parts are kept, so "a.b.c" yields table "a" and column
		// "b".
		String[] temp = item.attributeValue("source_metadata_column_code").split(
				"\\.");
		if (temp.length > 1) {
			m_db_table = temp[0];
			m_db_col = temp[1];
		}
	}

	public String getKey_Var() {
		return key_Var;
	}

	public void setKey_Var(String key_Var) {
		this.key_Var = key_Var;
	}

	public TextView getM_tv_content() {
		return m_tv_content;
	}

	public void setM_tv_content(TextView m_tv_content) {
		this.m_tv_content = m_tv_content;
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview,
				null);
		context = act.getApplicationContext();
		m_tv_title = (TextView) ctrl.findViewById(R.id.tstextview_title);
		m_tv_content = (TextView) ctrl.findViewById(R.id.tstextview_content);

		// Nothing is added to the layout when the element has no "original" attribute; a JSON
		// parse failure leaves the title empty but the row is still added.
		String str = m_item.attributeValue("original");
		if (str != null) {
			JSONObject obj;
			String text = "";
			try {
				obj = new JSONObject(str);
				text = obj.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			m_tv_title.setText(text);
			layout.addView(ctrl);
			// 获取m_item中info_value的值显示到界面上
			if (m_item.attribute("infoValue") != null) {
				String infovalue = m_item.attributeValue("infoValue");
				if (infovalue != null) {
					m_tv_content.setText(infovalue);
				}
			} else {
				if (m_item.attribute("text") != null){
					String strText = m_item.attributeValue("text");
					if (strText != null) {
						if ("v30_md_customer.name".equals(m_item
								.attributeValue("source_metadata_column_code"))) {
							ControlParams ctrlparams = new ControlParams(act);
							strText = ctrlparams.getSelName(m_db_table, m_db_col, strText);
						}
						// Checked again because the getSelName result replaces strText; when it is
						// null the content keeps its inflated default.
						if (strText != null) {
							m_tv_content.setText(strText);
						}
					}
				}
			}
		}
	}

	/**
	 * Edit-mode counterpart of detailAdd: "value" is JSON holding the title text and a var name,
	 * and the content comes from the shared-preference cache under cache("id") + "_" + var, e.g.
	 * id "42" and var "amount" look up "42_amount".
	 */
	@Override
	public void add(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act,
				R.layout.tsctrl_tstextview, null);
		context = act.getApplicationContext();
		m_tv_title = (TextView) ctrl.findViewById(R.id.tstextview_title);
		m_tv_content = (TextView) ctrl.findViewById(R.id.tstextview_content);

		String str = m_item.attributeValue("value");
		JSONObject obj;
		String text = "";
		String var = "";
		// Any parse failure leaves var empty, so the content is cleared and key_Var is set to an
		// empty string.
		try {
			obj = new JSONObject(str);
			text = obj.getString("text");
			var = obj.getString("var");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		m_tv_title.setText(text);

		if (var.equals("")) {
			m_tv_content.setText("");
		} else {
			SharedPreferenceTools sharedPreference = SharedPreferenceTools
					.getInstance(context);
			m_tv_content.setText(sharedPreference.getCache(sharedPreference
					.getCache("id") + "_" + var));
		}
		setKey_Var(var);
		layout.addView(ctrl);

	}

	/**
	 * Writes into m_item itself, not a copy, after changeOriginal. The customer-name column sends
	 * the cached customer code, an element whose metadata_column_code is the promotion code column
	 * sends the cached promotion code, and anything else sends the text currently shown. The
	 * customer check runs first, so an element matching both gets the customer code.
	 */
	@Override
	public Element getValue() {
		changeOriginal(m_item);
		// 获取客户的name，设置客户的Code
		if ("v30_md_customer.name".equals(m_item
				.attributeValue("source_metadata_column_code"))) {
			SharedPreferenceTools sharedPreference = SharedPreferenceTools
					.getInstance(context);
			String strVaue = sharedPreference.getCache(sharedPreference.getCache("id")
					+ "_" + "v30_md_customer_code");
			m_item.setAttributeValue("value", strVaue);
		} 
		//获取商品促销的code
		else if("v30_bd_promotion.code".equals(m_item
                .attributeValue("metadata_column_code"))){
		    SharedPreferenceTools sharedPreference = SharedPreferenceTools.getInstance(context);
	        String strVaue = sharedPreference.getCache(sharedPreference.getCache("id")
                    + "_" + "v30_bd_promotion_code");
	        m_item.setAttributeValue("value", strVaue);
		}
		// 其他情况，设置value
		else {
			m_item.setAttributeValue("value", m_tv_content.getText().toString());
		}
		return m_item;
	}

	@Override
	public String getShowInfo() {
		return "";
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
	}

	/**
	 * Returns an empty string when asked for this widget's own metadata_column_code and null for
	 * any other code.
	 */
	@Override
	public String getCalcValue(String source_metadata_column_code) {
		String ret = null;
		if (source_metadata_column_code.equals(metadata_column_code))
			ret = "";
		return ret;
	}

	@Override
	public void clearWidgetValue() {
		m_tv_content.setText("");
	}

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public void setValue(String str) {

	}

	@Override
	public String check(Context ctx) {
		return null;
	}

	/**
	 * Builds one summary line as title + value + newline, e.g. title "Customer:" and value "Shop
	 * A" give "Customer:Shop A\n". It returns an empty string when there is no "original"
	 * attribute or when the value, after mapping, is null or empty. Unlike detailAdd it reads the
	 * "value" attribute, and it builds ControlParams from the passed context.
	 */
	@Override
	public String getDetailItem(Context context) {
		String strItem = "";
		String str = m_item.attributeValue("original");
		if (str != null) {
			String text = "";
			JSONObject obj;
			try {
				obj = new JSONObject(str);
				text = obj.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String strText = m_item.attributeValue("value");

			if ("v30_md_customer.name".equals(m_item
					.attributeValue("source_metadata_column_code"))) {
				ControlParams ctrlparams = new ControlParams(context);
				strText = ctrlparams.getSelName(m_db_table, m_db_col, strText);
			}
			if (strText != null && !strText.equals("")) {
				strItem = text + strText + "\n";
			} else {
				strItem = "";
			}

		}
		return strItem;
	}

	/**
	 * Shows the "original" attribute as content and keeps it in key_Value when non-empty. For the
	 * customer-name column the shown text goes through getSelName, while key_Value keeps the
	 * unmapped original. It uses the stored context, so detailAdd or add must have run first.
	 */
	@Override
	public void setValue() {
		// 获取现在的value
		String _value = m_item.attributeValue("original");
		if (_value != null && !"".equals(_value)) {
			key_Value = _value;
		}
		String strText = _value;

		if ("v30_md_customer.name".equals(m_item
				.attributeValue("source_metadata_column_code"))) {
			ControlParams ctrlparams = new ControlParams(context);
			strText = ctrlparams.getSelName(m_db_table, m_db_col, strText);
		}
		if (strText != null) {
			// 给框里添值
			m_tv_content.setText(strText);
		}
	}

	/**
	 * Unlike getValue, works on a copy and leaves m_item untouched. The value is key_Value when
	 * setValue() stored one; otherwise it makes the same customer, promotion or shown-text choice
	 * as getValue.
	 */
	@Override
	public Element getInfoValue() {
		// 获取现在的value
		Element element = m_item.createCopy();
		changeOriginal(element);
		// 传出去一个key_value
		String _value = key_Value;
		if (_value != null && !"".equals(_value)) {
			element.setAttributeValue("value", _value);
		} 
		// 如果没有就传一个customer_code
		else {
			if ("v30_md_customer.name".equals(m_item
					.attributeValue("source_metadata_column_code"))) {
				SharedPreferenceTools sharedPreference = SharedPreferenceTools
						.getInstance(context);
				String strVaue = sharedPreference.getCache(sharedPreference.getCache("id")
						+ "_" + "v30_md_customer_code");
				element.setAttributeValue("value", strVaue);
			} 
			//获取商品促销的code
	        else if("v30_bd_promotion.code".equals(m_item
	                .attributeValue("metadata_column_code"))){
	            SharedPreferenceTools sharedPreference = SharedPreferenceTools.getInstance(context);
	            String strVaue = sharedPreference.getCache(sharedPreference.getCache("id")
	                    + "_" + "v30_bd_promotion_code");
	            element.setAttributeValue("value", strVaue);
	        }
	        // 其他情况，设置value
			else {
				element.setAttributeValue("value", m_tv_content.getText().toString());
			}
		}
		
		// The shown text is attached as infoValue on every call; detailAdd displays it when this
		// element is rendered again.
		element.addAttribute("infoValue", m_tv_content.getText().toString());

		return element;
	}

}
