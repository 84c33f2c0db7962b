/*
 * Collects a list of records entered through one set of child input widgets built from the item's
 * XML children, and shows a numbered summary with a running total. The JSON in the item's value
 * attribute sets the total label, the unit, the two codes read from children, the operator and
 * whether the total is hidden. The add button validates the children, snapshots their elements,
 * display text and two calc values into four index-aligned lists, then clears the children for the
 * next entry; the delete dialog removes one index from all four. getValue and getInfoValue flatten
 * the records into flagged XML, which add() splits into groups again to restore saved records.
 */
package com.talnodex.customwidget.func;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.customwidget.CustomerWidgetFactory;
import com.talnodex.customwidget.line.TsLine;
import com.talnodex.util.Tools;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

@SuppressLint("NewApi")
public class TsInfoManager extends AbstractWidget {

	/**
	 * Child elements of the item in document order; each record is built from these, and when
	 * restored with flags they hold several records back to back.
	 */
	private ArrayList<Element> m_subitems = new ArrayList<Element>();
	
	private String m_text = "";
	private String m_quantify = "";
	/**
	 * Codes passed to each child's getCalcValue; within one record the last non-null answer is
	 * kept as that record's var1 or var2.
	 */
	private String m_var1 = null;
	private String m_var2 = null;
	/**
	 * Expected to be add, sub, mul or div; any other value makes calc return null.
	 */
	private String m_operator = null;
	/**
	 * A value of "1" hides the total view in add().
	 */
	private String m_display = "";
	
	/**
	 * Per-record calc values, kept index-aligned with m_showStr and m_arrEle; an entry is null
	 * when no child answered for that code.
	 */
	private ArrayList<String> m_arrvar1 = new ArrayList<String>();
	private ArrayList<String> m_arrvar2 = new ArrayList<String>();
	   
	private TextView m_totalView = null;
	private LinearLayout m_summaryView = null;
	private Paint paint_summ;
	private Paint paint_total;
	/**
	 * Screen width in pixels minus 20dp, measured in add() and used by initDot.
	 */
	private int width;
	private String summ_dot;
	private String total_dot;
	private TextView m_btn_delete = null;
	private TextView m_btn_add = null;
	private Activity m_act = null;
	private LinearLayout m_ctrl = null;
	/**
	 * Child widgets for one record's input; rebuilt by add(), detailAdd() and getDetailItem(), and
	 * read by most other methods, so one of those must run first.
	 */
	public AbstractWidget[] m_ctrls;
	
	private RelativeLayout top_layout = null;
	/**
	 * Number of child widgets per record; equals m_subitems.size() only on the unflagged path in
	 * add().
	 */
	private int subModelSize;
	
	public TsInfoManager(Element item) {
		super(item);

		Iterator<?> subitems = item.elementIterator();
		while (subitems.hasNext()) {
			Element subitem = (Element) subitems.next();
			m_subitems.add(subitem);
		}
		
		// Missing keys keep their defaults; a parse failure is only printed, leaving every setting
		// at its default.
		String value = m_item.attributeValue("value");
		try {
			JSONObject json = new JSONObject(value);
			if (!json.isNull("text")) {
				m_text = json.getString("text");
			}
			if (!json.isNull("quantify")) {
				m_quantify = json.getString("quantify");
			}
			if (!json.isNull("var1")) {
				m_var1 = json.getString("var1");
			}
			if (!json.isNull("var2")) {
				m_var2 = json.getString("var2");
			}
			if (!json.isNull("operator")) {
				m_operator = json.getString("operator");
			}
			if (!json.isNull("display")) {
				m_display = json.getString("display");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * One entry per recorded row: a copy of the item holding copies of the children's info
	 * elements; its display text and calc values sit at the same index in m_showStr, m_arrvar1 and
	 * m_arrvar2.
	 */
	private ArrayList<Element> m_arrEle = new ArrayList<Element>();
	private ArrayList<String> m_showStr = new ArrayList<String>();
	/**
	 * Set by getInfoValue when it had to capture the current inputs as a temporary record, so that
	 * record is dropped again after use.
	 */
	private boolean isNeedClean = false;

	@Override
	public void add(Activity act, LinearLayout layout) {
		m_act = act;
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_infomanager, null);
		
		top_layout = (RelativeLayout) ctrl.findViewById(R.id.inf_top);
		m_summaryView = (LinearLayout) ctrl.findViewById(R.id.info_summary);
		m_totalView = (TextView) ctrl.findViewById(R.id.info_total);
		if(m_display.equals("1")) {
			m_totalView.setVisibility(View.INVISIBLE);
		} else {
			m_totalView.setVisibility(View.VISIBLE);
		}
		
		m_btn_delete = (TextView) ctrl.findViewById(R.id.info_delete_btn);
		m_btn_delete.setOnClickListener(new BtnDeleteClickListener());
		m_ctrl = (LinearLayout) ctrl.findViewById(R.id.info_ctrl);
		m_ctrls = new AbstractWidget[m_subitems.size()];
		Map<String,String> map = new HashMap<String,String>();
		// Each distinct flag counts as one saved record; the scan stops at the first child without
		// a flag, so unflagged items take the plain path below.
		for (int i = 0; i < m_subitems.size(); i++) {
			Element subItem = m_subitems.get(i);
			String flag = subItem.attributeValue("flag");
			if(flag == null) {
				break;
			} else {
				map.put(flag,"flag");
			}
		}
		if(map.size() > 0) {
			// Example: six children flagged 0,0,0,1,1,1 give two records and subModelSize 3, so
			// group 0 is children 0-2 and group 1 is children 3-5.
			subModelSize = m_subitems.size() / map.size();
			m_ctrls = new AbstractWidget[subModelSize];
			for (int j = 0; j < map.size(); j++) {
				int num = 0;
				// m_item is refilled with just this group's elements before its children are
				// created and their setValue runs.
				m_item.clearContent();
				for (int i = j*subModelSize; i < subModelSize*(j+1); i++) {
					m_ctrls[num] = CustomerWidgetFactory.create(m_subitems.get(i));
					m_item.add(m_subitems.get(i));
					// A null child ends add() before the layout is attached or the add button is
					// wired.
					if (m_ctrls[num] == null)
						return;
					m_ctrls[num].add(act, m_ctrl);
					m_ctrls[num].setValue();
					num++;
				}
				// Captures the restored group as a record; views are removed between groups so
				// only the last group's widgets stay, and those are then cleared for new input.
				perforAddClick();
				if(j < map.size()-1)
					m_ctrl.removeAllViews();
				else {
					clearChildWidget();
					showStringInfo();
				}
			}
		} else {
			subModelSize = m_subitems.size();
			for (int i = 0; i < m_ctrls.length; i++) {
				m_ctrls[i] = CustomerWidgetFactory.create(m_subitems.get(i));
				if (m_ctrls[i] == null)
					return;
				m_ctrls[i].add(act, m_ctrl);
				// Separator lines go between children, skipping after TsLine children and after
				// the last one.
				if (!(m_ctrls[i] instanceof TsLine) && (i + 1) < m_ctrls.length)
					m_ctrl.addView(m_ctrls[i].drawLine(m_act));
			}
		}
		
		// 添加
		m_btn_add = (TextView) ctrl.findViewById(R.id.info_add_btn);
		m_btn_add.setOnClickListener(new BtnAddClickListener());
		
		layout.addView(ctrl);
		
		paint_summ = new Paint();
		paint_summ.setTextSize(sp2px(m_act,18));
		
		paint_total = new Paint();
		paint_total.setTextSize(sp2px(m_act,20));
		
		WindowManager wm = (WindowManager) m_act.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		// Leaves 20dp out of the screen width before initDot sizes the dash lines.
		width = width- dip2px(m_act,20);
		initDot();
	}
	
	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
		m_act = act;
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_infomanager_detail, null);
		
		m_ctrl = (LinearLayout) ctrl.findViewById(R.id.info_ctrl);
		m_ctrls = new AbstractWidget[m_subitems.size()];
		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i] = CustomerWidgetFactory.create(m_subitems.get(i));
			if (m_ctrls[i] == null)
				return;
			m_ctrls[i].detailAdd(act, m_ctrl);
		}
		
		layout.addView(ctrl);
	}
	
	public void setAddVisibility() {
		m_btn_add.setVisibility(View.GONE);
	}
	
	/** 
     * Builds dash separator lines as wide as the usable screen width
     * for the summary and total text sizes.
     */  
    private void initDot() {
    	summ_dot = "-";  
    	// The loop stops at the first string whose measured width reaches width, so the line is
    	// never narrower than the usable width.
    	while(paint_summ.measureText(summ_dot) < width){
    		summ_dot = summ_dot + "-";
    	}
    	summ_dot = summ_dot + "\n";
    	
    	
    	total_dot = "-";  
    	while(paint_total.measureText(total_dot) < width){
    		total_dot = total_dot + "-";
    	}
    	total_dot = total_dot + "\n";
    }
	
    /** 
     * According to the resolution of mobile phones from sp units become px  
     * @param context context 
     * @param spValue size 
     * @return 
     */  
    public static int sp2px(Context context, float spValue) {  
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;  
        // Adding 0.5 before the int cast rounds to nearest for positive values: 18sp at
        // scaledDensity 2.0 gives 36.5, stored as 36.
        return (int) (spValue * fontScale + 0.5f);  
    }
	
	/** 
     * According to the resolution of mobile phones from dp units become px  
     * @param context context 
     * @param dpValue size 
     * @return 
     */  
	public static int dip2px(Context context, float dpValue) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        // Example: 20dp at density 3.0 gives 60.5, truncated to 60.
        return (int) (dpValue * scale + 0.5f);  
    }
	
	class BtnDeleteClickListener implements View.OnClickListener, AlertDialogWidget.OnSelectListener {
		private int mSelectedItem = 0;
		List strList = new ArrayList();
		
		@Override
		public void onClick(View v) {
			mSelectedItem = 0;
			Activity activity;
			// The dialog is shown on the parent activity when this one is hosted inside another.
			if(m_act.getParent() != null)
				activity = m_act.getParent();
			else
				activity = m_act;
			
			if(strList.size() > 0)
				strList.clear();
			// Each option is the record's 1-based number and its first display line, matching the
			// numbering in the summary.
			for(int i = 0; i < m_showStr.size(); i++){
				String[] strarr  = m_showStr.get(i).split("\n");
				strList.add((i+1) + "."+ strarr[0]);
			}
			AlertDialogWidget.getInstance(activity).showSingleAlert("请选择：", mSelectedItem, strList, this);
		}
		
		@Override
		public void onSelect(int position) {
			mSelectedItem = position;
			// The same index is removed from all four parallel lists so they stay aligned; the
			// size check ignores a position past the end.
			if(m_showStr.size() > mSelectedItem) {
				m_showStr.remove(mSelectedItem);
				m_arrEle.remove(mSelectedItem);
				m_arrvar1.remove(mSelectedItem);
				m_arrvar2.remove(mSelectedItem);
				showStringInfo();
			}
		}
	}

	class BtnAddClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 验证控件
			// Each tap checks the inputs, also once records exist, where check() passes them.
			String message = null;
			for (int i = 0; i < m_ctrls.length && message == null; i++) {
				message = m_ctrls[i].check(m_act);
			}
			if (message != null) {
				AlertDialogWidget.getInstance(m_act).createAlertDialog("", message.toString());
				return;
			}
			// perforAddClick appends nothing when a child reports an error, so an unchanged size
			// leaves the inputs as they are.
			int before = m_arrEle.size();
			perforAddClick();
			if (m_arrEle.size() == before)
				return;
			showStringInfo();
			clearChildWidget();
		}
	}
	
	/**
	 * Snapshots the current child widgets as one record, appending to all four lists together; if
	 * any child's getInfoValue returns null it shows that child's error and appends nothing.
	 */
	private void perforAddClick() {
		String tmp = "";
		Element eleTmp = m_item.createCopy();
		eleTmp.clearContent();
		String var1 = null;
		String var2 = null;

		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] == null)
				continue;

			tmp += "    " + m_ctrls[i].getShowInfo() + "\n";

			if (m_var1 != null) {
				String vartmp = m_ctrls[i].getCalcValue(m_var1);
				if (vartmp != null)
					var1 = vartmp;
			}
			if (m_var2 != null) {
				String vartmp = m_ctrls[i].getCalcValue(m_var2);
				if (vartmp != null)
					var2 = vartmp;
			}
			Element ele = m_ctrls[i].getInfoValue();

			if (ele == null) {
				m_errorinfo = m_ctrls[i].getErrorInfo();
				ToastUtil.showToast(m_act, m_errorinfo);
				return;
			}
			eleTmp.add(ele.createCopy());
		}
		if(tmp.length() > 0) {
			// Drops the trailing newline and the first indent: children showing A and B give "
			// A\n    B\n", stored as "A\n    B".
			tmp = tmp.substring(0,tmp.length()-1);
			tmp = tmp.substring(4);
		}
		m_arrvar1.add(var1);
		m_arrvar2.add(var2);
		m_showStr.add(tmp);
		m_arrEle.add(eleTmp);
	}

	private void drawLinearLayout(String text) {
		LinearLayout ctrl = (LinearLayout) View.inflate(m_act, R.layout.tsctrl_info_summary, null);
		TextView m_info_summary_text = (TextView) ctrl.findViewById(R.id.info_summary_text);	
		m_info_summary_text.setText(text);
		m_summaryView.addView(ctrl);
		addBlankLine();
	}
	
	private void addBlankLine() {
		LinearLayout ll = new LinearLayout(m_act);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv = new TextView(m_act);
		tv.setText("  ");
		tv.setTextSize(Tools.dip2px(m_act, 5));
		ll.addView(tv);
		m_summaryView.addView(ll);
	}
	
	private void showStringInfo() {
		// Rebuilds the whole summary from m_showStr, so it must be called after any change to the
		// lists.
		m_summaryView.removeAllViews();
		for (int i = 0; i < m_showStr.size(); i++) {
			drawLinearLayout((i + 1) + " " + m_showStr.get(i) + "\n");
		}
		
		String calcrs = getCalcValue();
		if (calcrs == null) {
			String totleText =  total_dot;
			totleText += m_text + " 0.00" + m_quantify;
			m_totalView.setText(totleText);
		} else {
			String totleText =  m_text + " " + getCalcValue() + m_quantify;
			m_totalView.setText(totleText);
		}
		
		// The top section is shown only while at least one record exists.
		if(m_showStr.size() > 0) {
			top_layout.setVisibility(View.VISIBLE);
		} else {
			top_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sums var1 for each record, or var1 combined with var2 through the operator when both are
	 * set. Falls back to var1 alone if calc gives null. Records whose var1 is null or not a number
	 * add nothing. "0.00" formats 12.5 as "12.50" and 0 as "0.00".
	 */
	private String getCalcValue() {
		double sum = 0;
		for (int i = 0; i < m_arrvar1.size(); i++) {
			if (m_arrvar1.get(i) == null)
				continue;

			// Example: records ("3","4") with operator mul and ("5", null) add 12 and 5, returning
			// "17.00".
			if (m_arrvar2.get(i) != null && m_operator != null) {

				Double tmp = calc(m_arrvar1.get(i), m_arrvar2.get(i), m_operator);
				if (tmp == null) {
					try {
						sum += Double.parseDouble(m_arrvar1.get(i));
					} catch (Exception e) { }
				} else
					sum += tmp;
			} else {
				try {
					sum += Double.parseDouble(m_arrvar1.get(i));
				} catch (Exception e) { }
			}
		}
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(sum);
	}

	/**
	 * Any parse failure or an operator other than add, sub, mul or div gives null, which
	 * getCalcValue treats as var1 alone.
	 */
	private Double calc(String v1, String v2, String oper) {
		try {
			if (oper.equals("add"))
				return Double.parseDouble(v1) + Double.parseDouble(v2);
			else if (oper.equals("sub"))
				return Double.parseDouble(v1) - Double.parseDouble(v2);
			else if (oper.equals("mul"))
				return Double.parseDouble(v1) * Double.parseDouble(v2);
			else if (oper.equals("div"))
				return Double.parseDouble(v1) / Double.parseDouble(v2);
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	@Override
	public Element getValue() {

		// With no records, the current inputs are captured as one record, and it stays in the
		// lists.
		if (m_arrEle.size() == 0)
			perforAddClick();

		m_item.clearContent();
		for (int i = 0; i < m_arrEle.size(); i++) {
			Iterator<?> subitems = m_arrEle.get(i).elementIterator();
			while (subitems.hasNext()) {
				Element subitem = (Element) subitems.next();
				// The flag is the record index, which add() later uses to split restored children
				// into groups; the attribute is also set on the stored element itself.
				subitem.addAttribute("flag", i + "");
				m_item.add(subitem.createCopy());
			}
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

	@Override
	public String getCalcValue(String code) {
		// Only this widget's own code is answered, with an empty string; children's calc values
		// are not passed through.
		if (code.equals(metadata_column_code))
			return "";

		return null;
	}

	public void clearChildWidget() {
		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i].clearWidgetValue();
		}
	}

	@Override
	public void clearWidgetValue() {

		clearChildWidget();

		if (m_arrEle != null)
			m_arrEle.clear();
		if (m_showStr != null)
			m_showStr.clear();

		if (m_arrvar1 != null)
			m_arrvar1.clear();
		if (m_arrvar2 != null)
			m_arrvar2.clear();

		top_layout.setVisibility(View.GONE);;
	}

	@Override
	public String check(Context context) {

		// Child inputs are only validated while no record exists; once one record is stored the
		// widget passes.
		if (m_arrEle.size() <= 0) {
			String check = null;
			for (int i = 0; i < m_ctrls.length; i++) {
				check = m_ctrls[i].check(context);
				if (check != null)
					return check;
			}
			return check;
		} else
			return null;
	}

	@Override
	public String getDetailItem(Context context) {

		String item = "";
		// Creates fresh children from m_subitems, replacing any built by add(); null ones are
		// skipped.
		m_ctrls = new AbstractWidget[m_subitems.size()];
		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i] = CustomerWidgetFactory.create(m_subitems.get(i));
			if (m_ctrls[i] != null)
				item += m_ctrls[i].getDetailItem(context) + "\n";
		}

		return item;
	}

	@Override
	public void setValue() {
		// Runs only on the unflagged path; restored records were already filled in by add(). Stops
		// at the first null child.
		if(subModelSize == m_subitems.size()) {
			for (int i = 0; i < m_ctrls.length; i++) {
				if(m_ctrls[i] == null) {
					break;
				}
				m_ctrls[i].setValue();
			}
		} else {
			return;
		}
	}
	
	public void updateValue() {
		for (int i = 0; i < m_ctrls.length; i++) {
			// Only TsCamera children are refreshed.
			if(m_ctrls[i] instanceof TsCamera){
				((TsCamera)m_ctrls[i]).updateValue();
			}
		}
	}

	@Override
	public Element getInfoValue() {

		Element ele = m_item.createCopy();

		// Like getValue, but a record captured here from the current inputs is temporary:
		// isNeedClean makes it and the lists be cleared once the copy is built.
		if (m_arrEle.size() == 0) {
			perforAddClick();
			isNeedClean = true;
		}

		ele.clearContent();
		for (int i = 0; i < m_arrEle.size(); i++) {
			Iterator<?> subitems = m_arrEle.get(i).elementIterator();
			while (subitems.hasNext()) {
				Element subitem = (Element) subitems.next();
				subitem.addAttribute("flag", i + "");
				ele.add(subitem.createCopy());
			}
		}

		if(isNeedClean){
			if (m_arrEle != null)
				m_arrEle.clear();
			if (m_showStr != null)
				m_showStr.clear();
			if (m_arrvar1 != null)
				m_arrvar1.clear();
			if (m_arrvar2 != null)
				m_arrvar2.clear();
			top_layout.setVisibility(View.GONE);;
			isNeedClean = false;
		}
		return ele;
	}

	@Override
	public void setValue(String value) {
		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i].setValue(value);
		}
	}

	@Override
	public boolean isNull() {
		// Empty only when there are no records and every child reports empty.
		if (m_arrEle.size() <= 0) {
			for (int i = 0; i < m_ctrls.length; i++) {
				if (!m_ctrls[i].isNull())
					return false;
			}
			return true;
		} else
			return false;
	}

}
