package com.talnodex.customwidget.cascade;

import org.dom4j.Element;

/**
 * The read-only text field with an icon on its right (type "tsRightIconTextView"); it shows and
 * submits its value as the plain text field does.
 */
public class RightIconTextView extends EditableControl {

    public RightIconTextView(Element ele) {
        super(ele);
    }
}
