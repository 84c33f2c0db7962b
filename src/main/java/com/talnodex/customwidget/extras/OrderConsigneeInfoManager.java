/*
 * Adds three consignee inputs below the product list. KEYS, HINTS and inputs share indexes.
 * addToLayout builds the inputs and fills them from the element's saved attributes, and their
 * trimmed text is checked and then written back as attributes of the element built by the parent.
 */
package com.talnodex.customwidget.extras;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.dom4j.Element;

/**
 * The order's products and its consignee (type "tsOrderConsigneeInfoManager"): the product rows
 * of ListController plus the consignee's name, phone and address, submitted as the attributes
 * consignee, consignee_phone and consignee_address.
 */
public class OrderConsigneeInfoManager extends ListController {

    private static final String[] KEYS = {"consignee", "consignee_phone", "consignee_address"};
    private static final String[] HINTS = {"收货人", "联系电话", "收货地址"};

    /**
     * Null until addToLayout runs; index 0 is the consignee name.
     */
    private final EditText[] inputs = new EditText[KEYS.length];

    public OrderConsigneeInfoManager(Element ele) {
        super(ele);
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        super.addToLayout(context, layout);
        for (int i = 0; i < KEYS.length; i++) {
            inputs[i] = new EditText(context);
            inputs[i].setHint(HINTS[i]);
            String old = element.attributeValue(KEYS[i]);
            inputs[i].setText(old == null ? "" : old);
            // The inputs go into the outer layout after the product box, not inside it.
            layout.addView(inputs[i]);
        }
    }

    private String input(int i) {
        // Before layout, each input reads as "".
        return inputs[i] == null ? "" : inputs[i].getText().toString().trim();
    }

    @Override
    public String getErrorMessage(Context context) {
        String error = super.getErrorMessage(context);
        // The consignee name is required only once a product is chosen, and only after the product
        // check passes; phone and address are never checked.
        if (error == null && !isEmpty2() && input(0).length() == 0) {
            error = HINTS[0] + " 不允许为空";
        }
        return error;
    }

    @Override
    public void reset() {
        super.reset();
        for (EditText input : inputs) {
            if (input != null) {
                input.setText("");
            }
        }
    }

    @Override
    public Element toElement() {
        Element ele = super.toElement();
        for (int i = 0; i < KEYS.length; i++) {
            // Written even when empty, as "" for any input that is blank or not yet laid out.
            ele.addAttribute(KEYS[i], input(i));
        }
        return ele;
    }
}
