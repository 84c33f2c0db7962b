package com.talnodex.customwidget.cascade;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.text.TsTextView;

import org.dom4j.Element;

/**
 * The read-only text field of the forms (type "tsTextView"), shown by TsTextView.
 */
public class EditableControl extends WidgetAdapter {

    public EditableControl(Element ele) {
        super(ele, new TsTextView(ele));
    }

    /** The key of the value that a child form stores for this field. */
    public String getChildId() {
        return ((TsTextView) widget).getKey_Var();
    }

    /** The view that shows the value (null before the field is laid out). */
    public android.widget.TextView getValueView() {
        return ((TsTextView) widget).getM_tv_content();
    }
}
