package com.talnodex.customwidget.extras;

import com.talnodex.customwidget.WidgetAdapter;
import com.talnodex.customwidget.func.TsEvent;

import org.dom4j.Element;

/**
 * The field filled from another screen (type "tsEvent"), shown by TsEvent.
 */
public class EventWidget extends WidgetAdapter {

    public EventWidget(Element ele) {
        super(ele, new TsEvent(ele));
        constraintCondition = ((TsEvent) widget).constraintCondition;
    }

    /** The constraint of the screen that fills it; a result for another constraint is not its. */
    public String constraintCondition = "";

    /** The other screen returned its value. */
    public void onResult(android.content.Intent data) {
        ((TsEvent) widget).updateView(data);
    }
}
