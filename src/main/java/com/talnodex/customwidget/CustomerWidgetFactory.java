/*
 * Builds the concrete widget for an XML element by matching its "type" attribute against a fixed
 * set of names. For two of the types, the "isMultiple" attribute also picks between a
 * single-choice and a multi-choice class. An unrecognised type gives null.
 */
package com.talnodex.customwidget;

import com.talnodex.customwidget.datetime.TsCalendarTimeView;
import com.talnodex.customwidget.datetime.TsCalendarView;
import com.talnodex.customwidget.func.TsCamera;
import com.talnodex.customwidget.func.TsEvent;
import com.talnodex.customwidget.func.TsExpandManager;
import com.talnodex.customwidget.func.TsInfoManager;
import com.talnodex.customwidget.func.TsRowComp;
import com.talnodex.customwidget.line.TsBlankRow;
import com.talnodex.customwidget.line.TsLine;
import com.talnodex.customwidget.rating.TsRatingBar;
import com.talnodex.customwidget.rating.TsSeekBar;
import com.talnodex.customwidget.select.TsSelectBox;
import com.talnodex.customwidget.text.TsCasCade;
import com.talnodex.customwidget.text.TsCasList;
import com.talnodex.customwidget.text.TsCheckList;
import com.talnodex.customwidget.text.TsEditText;
import com.talnodex.customwidget.text.TsEditTextSearch;
import com.talnodex.customwidget.text.TsList;
import com.talnodex.customwidget.text.TsTextView;

import org.dom4j.Element;

/**
 * 
 * 控件创建工厂类
 *
 */
public class CustomerWidgetFactory {
	public static AbstractWidget create(Element item) {
		AbstractWidget tw = null;
		// The element must carry a type attribute, because equals is called on it directly.
		String type = item.attributeValue("type");
		if (type.equals("tsEditText")) {
			tw = new TsEditText(item);
		} else if (type.equals("tsCasList")) {
			tw = new TsCasList(item);
		} else if (type.equals("tsLine")) {
			tw = new TsLine(item);
		} else if (type.equals("tsRatingBar")) {
			tw = new TsRatingBar(item);
		} else if (type.equals("tsCamera")) {
			tw = new TsCamera(item);
		} else if (type.equals("tsProcessBar")) {
			// The type name tsProcessBar is served by TsSeekBar.
			tw = new TsSeekBar(item);
		} else if (type.equals("tsCalendarTimeView")) {
			tw = new TsCalendarTimeView(item);
		} else if (type.equals("tsCalendarView")) {
			tw = new TsCalendarView(item);
		} else if (type.equals("tsList")) {
			// An isMultiple of "1" gives a TsCheckList. A value of "0", a missing attribute or any
			// other value gives a TsList.
			String ty = item.attributeValue("isMultiple");
			if ("1".equals(ty)) {
				tw = new TsCheckList(item);
			} else if ("0".equals(ty)) {
				tw = new TsList(item);
			} else {
				tw = new TsList(item);
			}
		} else if (type.equals("tsSelectBox")) {
			tw = new TsSelectBox(item);
		} else if(type.equals("tsEmpty") || type.equals("tsBlankRow")){   //空白行和空白列控件
			tw = new TsBlankRow(item);
		} else if (type.equals("tsEditTextSearch") || type.equals("tsSearchMultipleEcho")) {
			// For both search types, an isMultiple of "1" gives a TsCheckList and any other value
			// gives a TsEditTextSearch.
			String ty = item.attributeValue("isMultiple");
			if ("1".equals(ty)) {
				tw = new TsCheckList(item);
			} else if ("0".equals(ty)) {
				tw = new TsEditTextSearch(item);
			} else {
				tw = new TsEditTextSearch(item);
			}
		}  else if(type.equals("tsTextView")){
			tw = new TsTextView(item);
		} else if (type.equals("tsRowComp")) {
			tw = new TsRowComp(item);
		} else if (type.equals("tsInfoManager")) {
			tw = new TsInfoManager(item);
		} else if (type.equals("tsEvent")) {
			tw =  new TsEvent(item);
		} else if (type.equals("tsExpandManager")) {
			tw = new TsExpandManager(item);
		} else if (type.equals("tsCasCadeAAH")) {
			tw = new TsCasCade(item);
		}
		
		// Callers must handle null for any type not matched above.
		return tw;
	}
}
