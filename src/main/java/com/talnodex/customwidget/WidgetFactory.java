/*
 * Turns one form-definition XML element into the matching WidgetItem subclass, chosen by the
 * element's "type" attribute and constructed from that same element. Two type pairs share a class.
 * The "tsList" and search types further branch on "isMultiple", where only "1" yields the
 * multi-select CheckListField. An unknown type, a missing "type" attribute or any exception thrown
 * by a widget constructor ends with a null result, so callers must check for null before using the
 * widget.
 */
package com.talnodex.customwidget;

import com.talnodex.customwidget.calendar.CalendarTimeWidget;
import com.talnodex.customwidget.calendar.DateWidget;
import com.talnodex.customwidget.cascade.CascadeEchoField;
import com.talnodex.customwidget.cascade.CascadeSpinner;
import com.talnodex.customwidget.cascade.CascadeSpinnerField;
import com.talnodex.customwidget.cascade.CheckListField;
import com.talnodex.customwidget.cascade.EchoTextField;
import com.talnodex.customwidget.cascade.EditableControl;
import com.talnodex.customwidget.cascade.ListWidget;
import com.talnodex.customwidget.cascade.RightIconTextView;
import com.talnodex.customwidget.cascade.TsEditText;
import com.talnodex.customwidget.cascade.TsEditTextSearch;
import com.talnodex.customwidget.extras.CameraWidget;
import com.talnodex.customwidget.extras.CustomerWidget;
import com.talnodex.customwidget.extras.EventWidget;
import com.talnodex.customwidget.extras.ExpandCtrl;
import com.talnodex.customwidget.extras.InfoCtrl;
import com.talnodex.customwidget.extras.ListController;
import com.talnodex.customwidget.extras.OrderConsigneeInfoManager;
import com.talnodex.customwidget.extras.RowComponent;
import com.talnodex.customwidget.lines.EmptyRowWidget;
import com.talnodex.customwidget.lines.LabelControl;
import com.talnodex.customwidget.numeric.RatingControl;
import com.talnodex.customwidget.numeric.SeekBarControl;
import com.talnodex.customwidget.selectbox.CheckBoxControl;

import org.dom4j.Element;

public class WidgetFactory {

    /**
     * Comparison is exact and case-sensitive, so a type such as "tseditText" matches nothing and
     * falls through to null.
     */
    public static WidgetItem createWidget(Element ele) {
        try {
            // When the attribute is absent, type is null and the first equals call throws a
            // NullPointerException, which the catch below turns into a null return.
            String type = ele.attributeValue("type");
            if (type.equals("tsEditText")) {
                return new TsEditText(ele);
            } else if (type.equals("tsCasList")) {
                return new CascadeSpinner(ele);
            } else if (type.equals("tsLine")) {
                return new LabelControl(ele);
            } else if (type.equals("tsRatingBar")) {
                return new RatingControl(ele);
            } else if (type.equals("tsCamera")) {
                return new CameraWidget(ele);
            } else if (type.equals("tsProcessBar")) {
                return new SeekBarControl(ele);
            } else if (type.equals("tsCalendarTimeView")) {
                return new CalendarTimeWidget(ele);
            } else if (type.equals("tsCalendarView")) {
                return new DateWidget(ele);
            } else if (type.equals("tsList")) {
                // "1" selects the multi-select list. "0", a missing attribute or any other value
                // gives the single-select ListWidget, so the two else branches produce the same
                // widget.
                String isMulti = ele.attributeValue("isMultiple");
                if ("1".equals(isMulti)) {
                    return new CheckListField(ele);
                } else if ("0".equals(isMulti)) {
                    return new ListWidget(ele);
                } else {
                    return new ListWidget(ele);
                }

            } else if (type.equals("tsSelectBox")) {
                return new CheckBoxControl(ele);
            } else if (type.equals("tsEmpty") || type.equals("tsBlankRow")) {
                return new EmptyRowWidget(ele);
            } else if (type.equals("tsEditTextSearch") || type.equals("tsSearchMultipleEcho")) {
                // Same rule as for "tsList": only "1" gives CheckListField, so a
                // "tsSearchMultipleEcho" element without isMultiple="1" still becomes the
                // single-value TsEditTextSearch.
                String isMulti = ele.attributeValue("isMultiple");
                if ("1".equals(isMulti)) {
                    return new CheckListField(ele);
                } else if ("0".equals(isMulti)) {
                    return new TsEditTextSearch(ele);
                } else {
                    return new TsEditTextSearch(ele);
                }
            } else if (type.equals("tsTextView")) {
                return new EditableControl(ele);
            } else if (type.equals("tsRightIconTextView")) {
                return new RightIconTextView(ele);
            } else if (type.equals("tsRowComp")) {
                return new RowComponent(ele);
            } else if (type.equals("tsInfoManager")) {
                return new InfoCtrl(ele);
            } else if (type.equals("tsCustomer")) {
                return new CustomerWidget(ele);
            } else if (type.equals("tsEvent")) {
                return new EventWidget(ele);
            } else if (type.equals("tsExpandManager")) {
                return new ExpandCtrl(ele);
            } else if (type.equals("tsCasCadeAAH")) {
                return new CascadeSpinnerField(ele);
            } else if (type.equals("tsProductSearchMultipleEcho")) {
                return new EchoTextField(ele);
            } else if (type.equals("tsProductCasCadeMultipleEcho")) {
                return new CascadeEchoField(ele);
            } else if (type.equals("tsProductInfoManager")) {
                return new ListController(ele);
            } else if (type.equals("tsOrderConsigneeInfoManager")) {
                return new OrderConsigneeInfoManager(ele);
            }
        } catch (Exception e) {
            // The exception is only printed, and the caller sees the same null as for an
            // unrecognised type.
            e.printStackTrace();
        }
        // Reached for every type string not listed above.
        return null;
    }
}
