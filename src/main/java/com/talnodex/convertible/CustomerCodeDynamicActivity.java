package com.talnodex.convertible;

import android.os.Bundle;

import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.cascade.TsEditTextSearch;

/**
 * A new-record form opened from a customer: the customer search fields of the form start with the
 * customer of the "customerCode" extra.
 */
public class CustomerCodeDynamicActivity extends DynamicIncreasedActivity {

    public String customerCode = "";

    @Override
    public void onPrepareData() {
        super.onPrepareData();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("customerCode") != null) {
            customerCode = extras.getString("customerCode");
        }
    }

    @Override
    public void loadControllers() {
        super.loadControllers();
        if (widgets == null || customerCode.length() == 0) {
            return;
        }
        for (WidgetItem widget : widgets) {
            if (widget instanceof TsEditTextSearch) {
                widget.setValue(customerCode);
            }
        }
    }
}
