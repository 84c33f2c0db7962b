package com.talnodex.customwidget;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import org.dom4j.Element;

/**
 * Lets a form that works with WidgetItem use one of the AbstractWidget controls built on the same
 * element: each WidgetItem call is handed to the matching call of that control.
 */
public class WidgetAdapter extends WidgetItem {

    protected final AbstractWidget widget;

    public WidgetAdapter(Element ele, AbstractWidget widget) {
        super(ele);
        this.widget = widget;
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        widget.detailAdd(context, layout);
        return true;
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        widget.add(context, layout);
    }

    @Override
    public String getDisplayValue() {
        return widget.getShowInfo();
    }

    /** The "text" of the JSON held in the element's "original" value, else "". */
    @Override
    public String getLabel() {
        try {
            return new com.talnodex.util.json.JSONObject(element.attributeValue("original")).getString("text");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getValueForColumn(String key) {
        return widget.getCalcValue(key);
    }

    @Override
    public void reset() {
        widget.clearWidgetValue();
    }

    /** Null when the control passes its check. */
    @Override
    public String getErrorMessage(Context context) {
        String error = widget.check(context);
        return (error == null || error.length() == 0) ? null : error;
    }

    @Override
    public void loadOriginal() {
        widget.setValue();
    }

    @Override
    public void setValue(String val) {
        widget.setValue(val);
    }

    @Override
    public Element toElement() {
        return widget.getInfoValue();
    }

    @Override
    public boolean isEmpty2() {
        return widget.isNull();
    }
}
