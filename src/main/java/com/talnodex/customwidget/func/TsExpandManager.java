/*
 * Groups child widgets under a titled header that can be clicked to collapse or expand them. The
 * constructor keeps the child XML elements in order. add or detailAdd builds one widget per
 * element through CustomerWidgetFactory into the inner info layout, and getDetailItem builds a
 * fresh set. m_ctrls is only allocated by those three methods, so the value, check and clear
 * methods need one of them called first. The visibility flag, set before add, hides camera
 * children and makes them report their default value instead.
 */
package com.talnodex.customwidget.func;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.customwidget.CustomerWidgetFactory;
import com.talnodex.customwidget.line.TsLine;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/**可扩展布局，用于显示和隐藏部分控件
 */
public class TsExpandManager extends AbstractWidget {

	private Activity m_act = null;
	private ImageView expandImg = null;
	private String m_text = "";
	/**
	 * Must be set through setVisibility before add to change how cameras are shown. getValue and
	 * getInfoValue read it when they are called.
	 */
	private boolean visibility = true;
	private ArrayList<Element> m_items = new ArrayList<Element>();
	/**
	 * One slot per child element, in document order. A slot can be null if building stopped early.
	 */
	public AbstractWidget[] m_ctrls;
	private ArrayList<String> m_showStr = new ArrayList<String>();
	private LinearLayout info = null;

	public TsExpandManager(Element item) {
		super(item);
		// Only direct child elements are collected, and nested groups are left to each child's own
		// widget.
		Iterator<Element> items = item.elementIterator();
		while (items.hasNext()) {
			Element subitem = items.next();
			m_items.add(subitem);
		}
	}

	public void setVisibility(boolean visibility) {
		this.visibility = visibility;
	}

	public void add(Activity act, LinearLayout layout) {
		m_act = act;
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_expandmanager, null);

		String value = m_item.attributeValue("value");
		JSONObject json;
		try {
			json = new JSONObject(value);
			if (!json.isNull("text")) {
				m_text = json.getString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		expandImg = (ImageView) ctrl.findViewById(R.id.ts_expand_img);
		ctrl.findViewById(R.id.expand_layout).setOnClickListener(new ExpandListener());
		
		TextView textview = (TextView) ctrl.findViewById(R.id.expand_lable);
		
		textview.setText(m_text);

		info = (LinearLayout) ctrl.findViewById(R.id.info_ctrl);
		// Recreated on each add, so calling add again replaces the earlier child widgets.
		m_ctrls = new AbstractWidget[m_items.size()];

		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i] = CustomerWidgetFactory.create(m_items.get(i));
			// A null widget stops the build. The group is then never attached to layout, and the
			// later slots stay null.
			if(m_ctrls[i] == null) {
				return;
			}
			if (!visibility){
				if (m_ctrls[i] instanceof TsCamera){
					((TsCamera)m_ctrls[i]).setVisibility(false);
				}
			}
			m_ctrls[i].add(act, info);
			// A separator is drawn after each child except a TsLine and the last child, so lines
			// never double up or trail.
			if (m_ctrls[i] instanceof TsLine){
				
			}else{
				if(i + 1 < m_ctrls.length) {
					info.addView(m_ctrls[i].drawLine(m_act));
				}
			}
		}
		layout.addView(ctrl);
	}

	public void detailAdd(Activity act, LinearLayout layout) {
		m_act = act;
		LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_expandmanager, null);
		
		String value = m_item.attributeValue("value");
		JSONObject json;
		try {
			json = new JSONObject(value);
			if (!json.isNull("text")) {
				m_text = json.getString("text");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		expandImg = (ImageView) ctrl.findViewById(R.id.ts_expand_img);
		ctrl.findViewById(R.id.expand_layout).setOnClickListener(new ExpandListener());
		
		TextView textview = (TextView) ctrl.findViewById(R.id.expand_lable);
		
		textview.setText(m_text);

		info = (LinearLayout) ctrl.findViewById(R.id.info_ctrl);
		m_ctrls = new AbstractWidget[m_items.size()];

		for (int i = 0; i < m_ctrls.length; i++) {
			// Same early stop as in add, but no separators are drawn in detail mode.
			m_ctrls[i] = CustomerWidgetFactory.create(m_items.get(i));
			if(m_ctrls[i] == null) {
				return;
			}
			m_ctrls[i].detailAdd(act, info);
		}
		layout.addView(ctrl);	
	}
	
	/**
	 * 更新相片显示状态
	 * @method updateValue 
	 */
	public void updateValue() {
		
		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] instanceof TsCamera){
				((TsCamera)m_ctrls[i]).updateValue();
			}
		}
	}
	
	/**
	 * Calls each child's getValue and ignores the results. It returns m_item itself, not a copy.
	 */
	public Element getValue() {
		for (int i = 0; i < m_ctrls.length; i++) {
			 if (m_ctrls[i] == null)
				 continue;
			 if (!visibility && m_ctrls[i] instanceof TsCamera){
				 ((TsCamera)m_ctrls[i]).getDefaultValue();
			 }else {
				 m_ctrls[i].getValue();
			 }
		}
		return m_item;
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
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
		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] != null)
				m_ctrls[i].clearWidgetValue();
		}
	}

	@Override
	public String check(Context context) {
		// Returns the first non-null message from a child in order, or null when every child
		// passes.
		String check = null;
		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] == null)
				continue;
			check = m_ctrls[i].check(context);
			if (check != null)
				break;
		}
		return check;
	}

	@Override
	public void setValue() {
		for (int i = 0; i < m_ctrls.length; i++) {
			// Unlike the other loops, this one stops at the first null slot instead of skipping
			// it.
			if (m_ctrls[i] == null)
				break;
			m_ctrls[i].setValue();
		}
	}
	
	/**
	 * 此处是监听Layout中的控件是显示还是隐藏的
	 */
	class ExpandListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			hideLayout();
		}
	}

	/**
	 * 此处实现Layout的收放 动作
	 * 
	 * @method hideLayout
	 */
	private void hideLayout() {
		// Toggles between GONE and VISIBLE and swaps the header arrow to match. GONE also removes
		// the children's space from the layout.
		if (info.getVisibility() == View.VISIBLE) {
			info.setVisibility(View.GONE);
			expandImg.setImageResource(R.drawable.ts_expand_rgith_1);
		} else {
			info.setVisibility(View.VISIBLE);
			expandImg.setImageResource(R.drawable.ts_expand_rgith_2);
		}
	}

	@Override
	public Element getInfoValue() {
		Element ele = m_item.createCopy();
		// The copied children are dropped, and the element is rebuilt from each live widget's
		// current info element in order.
		ele.clearContent();
		for (int i = 0; i < m_ctrls.length; i++){
			if (m_ctrls[i] == null)
				continue;
			if (!visibility && m_ctrls[i] instanceof TsCamera){
				ele.add(((TsCamera)m_ctrls[i]).getDefaultValue());
			}else{
				ele.add(m_ctrls[i].getInfoValue());
			}
		}
		return ele;
	}
	
	@Override
	public String getDetailItem(Context context) {
		String item = "";
		// Builds a new set of widgets from the stored elements, replacing any set up by add. Each
		// child's text is followed by a newline.
		m_ctrls = new AbstractWidget[m_items.size()];
		for (int i = 0; i < m_ctrls.length; i++) {
			m_ctrls[i] = CustomerWidgetFactory.create(m_items.get(i));
			if(m_ctrls[i] != null) 
				item += m_ctrls[i].getDetailItem(context) + "\n";
		}
		return item;
	}
	
	@Override
	public void setValue(String value) {
		for(int i=0;i<m_ctrls.length;i++){
			if (m_ctrls[i] != null)
				m_ctrls[i].setValue(value);
		}
	}

	@Override
	public boolean isNull() {
		// Returns true if any child is empty, not only when all of them are.
		for (int i = 0; i < m_ctrls.length; i++) { 
			if ( m_ctrls[i] != null && m_ctrls[i].isNull()) {
				return true;
			}
		}
		return false;
	}
	
}
