package com.talnodex.customwidget.extras;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.func.TsRowComp;

import org.dom4j.Element;

/**
 * A row of several controls of the forms (type "tsRowComp"), shown by TsRowComp.
 */
public class RowComponent extends WidgetAdapter {

    public RowComponent(Element ele) {
        super(ele, new TsRowComp(ele));
    }
}
