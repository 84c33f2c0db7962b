/*
 * Shows a prompt that counts the records added through an "add event" button and gathers the codes
 * those additions return. Clicking the button makes event() start a DynamicIncreasedActivity form,
 * chosen by the numeric event attribute. Each result passed to updateView appends to two parallel
 * lists and redraws a numbered summary. getInfoValue turns the collected codes into a ";"-joined
 * value. detailAdd and getDetailItem use the stored codes for read-only display, looking up
 * display names through ControlParams with the table and column taken from
 * source_metadata_column_code.
 */
package com.talnodex.customwidget.func;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.util.Tools;
import com.talnodex.sales.R;
import com.talnodex.util.db.ControlParams;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**新增事件
 */
public class TsEvent extends AbstractWidget implements View.OnClickListener {

	/**提示
	 * mText 
	 */
	public String mText = "";
	private TextView mTextView;
	private Button mButton;

	/**
	 * Grows by one entry per updateView call, in step with metadata_column_code_list, so index i
	 * of both lists describes the same submission.
	 */
	public List<String> source_metadata_column_code_list = new ArrayList<String>();

	/**
	 * The submitted codes. Its size is the count shown in the prompt and the test used by isNull.
	 */
	public List<String> metadata_column_code_list = new ArrayList<String>();

	private LinearLayout showLayout;
	private Activity m_act;
	
	/**
	 * Set in add from the "event" attribute. Any value other than the two constants below makes
	 * event() do nothing.
	 */
	private int event; //事件标识（1 农户，2 经销商/个体户......）
	private final int EVENT_ADD_FARMERS = 1;//农户
	private final int EVENT_ADD_AGENCY = 2;//经销商/个体户
	
	/**
	 * Filled by the constructor from a "table.column" attribute. If there is no dot, both stay "".
	 */
	private String m_db_table = "";
	private String m_db_col = "";
	
	public String constraintCondition = "";

	public TsEvent(Element item) {
		super(item);
		// The dot is escaped because split takes a regex. For example, "t.c" gives table "t" and
		// column "c".
		String[] temp = m_item.attributeValue("source_metadata_column_code").split("\\.");

		if (temp.length > 1) {
			m_db_table = temp[0];
			m_db_col = temp[1];
		}
		if( m_item.attribute("constraintCondition") != null ) {
			constraintCondition = m_item.attributeValue("constraintCondition");
		}
	}

	/**
	 * Only the form settings differ between the two cases. Both pass the current
	 * source_metadata_column_code and constraintCondition to the form.
	 */
	public void event() {
		switch (event) {
		case EVENT_ADD_FARMERS:							// 新增农户
				Intent intent = new Intent(m_act, DynamicIncreasedActivity.class);
				intent.putExtra("moduleid", "10");
				intent.putExtra("modulesid", "5");
				intent.putExtra("titleName", "新增养殖户");
				intent.putExtra("btnName", "提交");
				intent.putExtra("source_metadata_column_code",source_metadata_column_code);
				intent.putExtra("constraintCondition", constraintCondition);
				// The result comes back to m_act's onActivityResult under this request code.
				m_act.startActivityForResult(intent, 1048610);
				break;
		case EVENT_ADD_AGENCY:							//新增经销商/个体户
				Intent intentAgency = new Intent(m_act, DynamicIncreasedActivity.class);
				intentAgency.putExtra("moduleid", "11");
				intentAgency.putExtra("modulesid", "6");
				intentAgency.putExtra("titleName", "新增经销商");
				intentAgency.putExtra("btnName", "提交");
				intentAgency.putExtra("source_metadata_column_code",source_metadata_column_code);
				intentAgency.putExtra("constraintCondition", constraintCondition);
				m_act.startActivityForResult(intentAgency, 1048610);
				break;
		default:
				break;
		}
	}

	public void add(Activity act, LinearLayout layout) {
		m_act = act;
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_event, null);
		showLayout = (LinearLayout) ctrl.findViewById(R.id.layout);
    	
		mTextView = (TextView) ctrl.findViewById(R.id.textview);
		mButton = (Button) ctrl.findViewById(R.id.button);
		
		// 提示信息
		String value = m_item.attributeValue("value");
		// 事件标志
		event = Integer.parseInt(m_item.attributeValue("event"));
		// Replaces the inherited source code for the agency case, so that only the name column is
		// sent to the form.
		if (event == EVENT_ADD_AGENCY){//新增经销商/个体户 ， 控制条件只取《名称：name》
			source_metadata_column_code = "v30_md_distributor.name";
		}

		// If the JSON is invalid, mText keeps its previous value (initially ""), and that is used
		// as the label.
		try {
			mText = new JSONObject(value).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Starts the prompt with a count of "0" before anything has been added.
		mTextView.setText(replaceValue(mText, "0"));

		mButton.setOnClickListener(this);
		
		layout.addView(ctrl);
	}

	/**更新视图数据
	 * @method updateView 
	 */
	public void updateView(Intent intent) {
		
		// The result Intent must carry the "submitCode" and "source_metadata_column_code" extras.
		// A missing extra adds null to the list.
		metadata_column_code_list.add(intent.getStringExtra("submitCode"));
		source_metadata_column_code_list.add(intent.getStringExtra("source_metadata_column_code"));

		// 清空布局中的所有view
		showLayout.removeAllViews();
		for (int i = 0; i < source_metadata_column_code_list.size(); i++) {
			String text = "";
			// Rows are numbered from 1. Every row except the last ends in a newline; with three
			// entries the last row is "3 c".
			text = (i + 1) +  " "+ source_metadata_column_code_list.get(i);

			if (i + 1 < source_metadata_column_code_list.size()) {
				text += "\n";
			}
			drawLinearLayout(text);
		}
		
		// Shows the new count. For example, after two submissions the prompt is formatted with
		// "2".
		mTextView.setText(replaceValue(mText, String.valueOf(metadata_column_code_list.size())));
	}

	/** 绘制一行
	 * @method drawLinearLayout
	 * @param text  信息
	 */
	private void drawLinearLayout(String text) {
		LinearLayout ctrl = (LinearLayout) View.inflate(m_act, R.layout.tsctrl_event_summary, null);
		TextView item_textview = (TextView) ctrl.findViewById(R.id.info_summary_text);
		item_textview.setText(text);

		showLayout.addView(ctrl);
		// Each row is followed by a spacer row, so the summary alternates entry and blank.
		addBlankLine();
	}
	
	/**增加一行空行
	 * @method addBlankLine 
	 */
	private void addBlankLine() {
		LinearLayout ll = new LinearLayout(m_act);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView tv = new TextView(m_act);
		// The spacer TextView holds only spaces, so its text size sets the height of the gap.
		tv.setText("  ");
		tv.setTextSize(Tools.dip2px(m_act, 5));
		ll.addView(tv);
		
		showLayout.addView(ll);
	}
	
	/**替换格式
	 * @method replaceValue   
	 * @return String 
	 */
	private String replaceValue(String text, String number) {
		// The string resource receives the count as its first format argument and the label as its
		// second.
		String tips = m_act.getResources().getString(R.string.tsctrl_event);
		return String.format(tips, number, text);
	}

	@Override
	public Element getValue() {
		return null;
	}

	@Override
	public Element getInfoValue() {
		// Works on a copy, so m_item's own "value" attribute is left unchanged.
		Element ele = m_item.createCopy();
		changeOriginal(ele);
		String value = "";
		for (int i = 0; i < metadata_column_code_list.size(); i++) {
			value += metadata_column_code_list.get(i) + ";";
		}
		// Removes the trailing ";". For example, codes A and B give "A;B", and no codes give "".
		if (value.length() > 0) {
			ele.setAttributeValue("value", value.substring(0, value.length() - 1));

		} else {
			ele.setAttributeValue("value", "");
		}
		// Stores the prompt text currently shown, including the count, so detailAdd can show it
		// as-is.
		ele.addAttribute("infoValue", mTextView.getText().toString());
		return ele;
	}

	@Override
	public String getErrorInfo() {
		return "";
	}

	@Override
	public String getShowInfo() {
		return "";
	}

	@Override
	public String getCalcValue(String code) {
		return "";
	}

	@Override
	public void clearWidgetValue() {
		// Resets the rows, both lists and the count together, which keeps the lists parallel.
		showLayout.removeAllViews();
		metadata_column_code_list.clear();
		source_metadata_column_code_list.clear();
		mTextView.setText(replaceValue(mText, "0"));
	}

	@Override
	public String check(Context context) {
		return null;
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
		layout.addView(ctrl);

		// The title comes from the "original" attribute's JSON "text". The body prefers the stored
		// infoValue and otherwise resolves the codes in "text".
		String original = m_item.attributeValue("original");
		try {
			mText = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		TextView title = (TextView) ctrl.findViewById(R.id.tstextview_title);
		title.setText(mText);

		if (m_item.attribute("infoValue") != null) {
			String text = m_item.attributeValue("infoValue");
			// An empty stored value leaves the content view unset and shows the title alone.
			if (text == null || "".equals(text)) {
				return;
			}
			TextView item_textview = (TextView) ctrl.findViewById(R.id.tstextview_content);
			item_textview.setText(text);
		}else if (m_item.attribute("text") != null) {
			String text = m_item.attributeValue("text");
			if (text == null || "".equals(text)) {
				return;
			}
			ControlParams cp = new ControlParams(act);
			String value = "";
			String[] codes = text.split(";");
			// Overwrites m_db_table on this instance, so later lookups by getDetailItem also use
			// the customer table.
			if (mText.equals("经销商")){		//经销商取客户表
				m_db_table = "v30_md_customer";
			}
			for (int i = 0; i < codes.length; i++){
				String name = cp.getSelName(m_db_table, m_db_col, codes[i]);
				// A code with no matching name still gets a numbered line, showing a fixed error
				// text.
				if(TextUtils.isEmpty(name)) {
					name = "数据上传异常" ;
				}
				value += (i + 1) + " " + name + "\n";
			}

			TextView item_textview = (TextView) ctrl.findViewById(R.id.tstextview_content);
			item_textview.setText(value);
		}
	}

	@Override
	public String getDetailItem(Context context) {
		// Builds a plain-text summary: the label, then one numbered line per ";"-separated code
		// from "value". It returns "" when the label is empty.
		String original = m_item.attributeValue("original");
		try {
			 this.mText = new JSONObject(original).getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.mText != null && !this.mText.equals("")) {
			String text = m_item.attributeValue("value");
			if (text != null) {
				ControlParams cp = new ControlParams(context);

				String value = "";
				String[] codes = text.split(";");

				for (int i = 0; i < codes.length; i++)
					value += (i + 1) + cp.getSelName(m_db_table, m_db_col, codes[i]) + "\n";

				return this.mText  + "\n" + value;
			}
			return this.mText;
		}
		return "";
	}

	@Override
	public void setValue() {

	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public void onClick(View v) {
		event();
	}

	@Override
	public boolean isNull() {
		// A widget counts as empty until at least one submission has been recorded through
		// updateView.
		if ( metadata_column_code_list == null || metadata_column_code_list.size() <= 0) {
			return true;
		}
		return false;
	}
}
