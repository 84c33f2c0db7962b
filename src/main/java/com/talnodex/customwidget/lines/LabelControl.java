package com.talnodex.customwidget.lines;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.line.TsLine;

import org.dom4j.Element;

/**
 * The separator line of the forms (type "tsLine"), shown by TsLine.
 */
public class LabelControl extends WidgetAdapter {

    public LabelControl(Element ele) {
        super(ele, new TsLine(ele));
    }
}
