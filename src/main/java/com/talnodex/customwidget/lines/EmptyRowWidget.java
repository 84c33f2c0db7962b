package com.talnodex.customwidget.lines;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.line.TsBlankRow;

import org.dom4j.Element;

/**
 * The blank row or column of the forms (types "tsEmpty", "tsBlankRow"), shown by TsBlankRow.
 */
public class EmptyRowWidget extends WidgetAdapter {

    public EmptyRowWidget(Element ele) {
        super(ele, new TsBlankRow(ele));
    }
}
