/*
 * Lays several row-capable child widgets side by side in one table row that stretches and shrinks
 * all columns, giving each the column count through setZone. Values, display text, calc values and
 * clearing are delegated to the children in order, while check, getDetailItem, setValue,
 * getInfoValue and isNull return fixed results or do nothing. Every delegating method reads
 * m_ctrls, which only add() builds, so add() must run first.
 */
package com.talnodex.customwidget.func;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.customwidget.CustomerWidgetFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Element;

/*
 * <item label="健康状况"> <item code="bodysing" label="身体特征" type="string"
 * rows="2"/> <item code="bodysing" label="测试" type="string" rows="2"/> <item
 * code="bodysing" label="身体特征" type="string" rows="2"/> </item>
 */
public class TsRowComp extends AbstractWidget {

	private ArrayList<Element> m_subitems = new ArrayList<Element>();
	private AbstractWidget[] m_ctrls;

	public TsRowComp(Element item) {
		super(item);

		Iterator<?> subitems = item.elementIterator();
		while (subitems.hasNext()) {
			Element subitem = (Element) subitems.next();
			m_subitems.add(subitem);
		}
	}

	@Override
	public void add(Activity act, LinearLayout layout) {
		TableLayout table = new TableLayout(act);
		TableRow row = new TableRow(act);

		int zone = m_subitems.size();
		m_ctrls = new AbstractWidget[zone];
		for (int i = 0; i < zone; i++) {
			m_ctrls[i] = CustomerWidgetFactory.create(m_subitems.get(i));
			// A null child or one whose m_isRowCtrl is false ends add() before the table is
			// attached.
			if (m_ctrls[i] == null)
				return;

			// 控件为单行控件
			if (!m_ctrls[i].m_isRowCtrl)
				return; // 不支持

			// Each child gets the total child count, for example 3 when there are three children.
			m_ctrls[i].setZone(zone);
			m_ctrls[i].add(act, row);
		}
		
		table.addView(row);
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);
		layout.addView(table);
	}

	@Override
	public void detailAdd(Activity act, LinearLayout layout) {
	}

	@Override
	public Element getValue() {

		m_item.clearContent();
		for (int i = 0; i < m_ctrls.length; i++) {
			// A null entry ends the loop and returns the elements gathered so far.
			if (m_ctrls[i] == null)
				return m_item;

			Element ele = m_ctrls[i].getValue();
			// A child without a value makes the whole result null and keeps that child's error for
			// getErrorInfo.
			if (ele == null) {
				m_errorinfo = m_ctrls[i].getErrorInfo();
				return null;
			}

			m_item.add(ele.createCopy());
		}

		return m_item;
	}

	@Override
	public String getShowInfo() {

		String rs = "";
		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] == null)
				return "";
			rs += m_ctrls[i].getShowInfo() + "    ";
		}

		// Children are joined with four spaces and the last separator is cut: A and B give "A
		// B".
		if (rs.length() > 0)
			rs = rs.substring(0, rs.length() - 4);

		return rs;
	}

	@Override
	public String getErrorInfo() {
		return m_errorinfo;
	}

	@Override
	public String getCalcValue(String code) {

		String temp;
		// Returns the first non-null answer among the children in order, or null if none answers.
		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] == null)
				return null;
			temp = m_ctrls[i].getCalcValue(code);
			if (temp != null)
				return temp;
		}

		return null;
	}

	@Override
	public void clearWidgetValue() {

		for (int i = 0; i < m_ctrls.length; i++) {
			if (m_ctrls[i] == null)
				return;
			m_ctrls[i].clearWidgetValue();
		}
	}

	@Override
	public String check(Context context) {
		return null;
	}

	@Override
	public String getDetailItem(Context context) {
		return "";
	}

	@Override
	public void setValue() {
	}

	@Override
	public Element getInfoValue() {
		return null;
	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public boolean isNull() {
		return true;
	}
}
