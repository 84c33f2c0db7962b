package com.talnodex.customwidget.cascade;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.text.TsList;

import org.dom4j.Element;

/**
 * The single-choice list of the forms (type "tsList"), shown by TsList.
 */
public class ListWidget extends WidgetAdapter {

    public ListWidget(Element ele) {
        super(ele, new TsList(ele));
    }
}
