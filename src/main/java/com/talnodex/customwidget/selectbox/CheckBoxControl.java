/*
 * A form widget that pairs option text with a checkbox and stores the state as "1" for checked and
 * "0" otherwise. addToLayout takes the text from the "text" key of JSON in the "value" attribute,
 * and it makes a tap on the text toggle the box. addDetailView builds a disabled copy from
 * "original" JSON. It sets the state from "infoValue" or, when that attribute is absent, from
 * "text". getDisplayValue, getValueForColumn, toElement and loadOriginal read checkBox, so one of
 * the two layout methods must have run first.
 */
package com.talnodex.customwidget.selectbox;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.dom4j.Element;

/**
 * CheckBox控件
 */
public class CheckBoxControl extends WidgetItem {

    /**
     * labelView shows the option text, while label comes from WidgetItem and is returned by getLabel.
     */
    private TextView labelView;
    private CheckBox checkBox;
    /**
     * The option text parsed from JSON. getDisplayValue also returns it when the box is checked.
     */
    private String value = "";
    /**
     * Each layout method reassigns this field with a newly inflated view.
     */
    private LinearLayout container = null;

    public CheckBoxControl(Element element) {
        super(element);
        modeEnabled = true;
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        container = (LinearLayout) View.inflate(context, R.layout.tsctrl_tsselectbox, null);
        labelView = (TextView) container.findViewById(R.id.tsselectbox_textview);
        checkBox = (CheckBox) container.findViewById(R.id.tsselectbox_chkbox);
        String valuestr = element.attributeValue("value");

        // On a parse failure, value keeps its earlier content, which is "" on first use.
        try {
            JsonObject2 json = new JsonObject2(valuestr);
            value = json.getString("text");
        } catch (JsonException e) {
            e.printStackTrace();
        }

        labelView.setText(value);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                VdsAgent.onCheckedChanged(this, arg0, arg1);
            }
        });

        // A tap on the text logs the click and then flips the box. setChecked fires the
        // checked-change listener, which forwards to VdsAgent.
        labelView.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.warnDeprecatedClick(v, "选中");
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        layout.addView(container);
    }

    @Override
    public String getDisplayValue() {
        // Returns the option text when checked and an empty string when not.
        return checkBox.isChecked() ? value : "";
    }

    @Override
    public void setValue(String value) {

    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValueForColumn(String metadataCode) {
        // The nested conditional gives "1" or "0" for the matching column and null for any other
        // code.
        return metadataCode.equals(metadataColumnCode) ? checkBox.isChecked() ? "1" : "0" : null;
    }

    @Override
    public boolean isEmpty2() {
        return true;
    }

    @Override
    public void reset() {
        // The null check lets reset run before a layout method has built the checkbox.
        if (checkBox != null) {
            checkBox.setChecked(false);
        }
    }

    @Override
    public String getErrorMessage(Context context) {
        return null;
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        container = (LinearLayout) View.inflate(context, R.layout.tsctrl_tsselectbox_detail, null);

        labelView = (TextView) container.findViewById(R.id.tsselectbox_textview);
        checkBox = (CheckBox) container.findViewById(R.id.tsselectbox_chkbox);
        String valuestr = element.attributeValue("original");

        try {
            JsonObject2 json = new JsonObject2(valuestr);
            value = json.getString("text");
        } catch (JsonException e) {
            e.printStackTrace();
        }

        labelView.setText(value);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                VdsAgent.onCheckedChanged(this, arg0, arg1);
            }
        });
        // "infoValue" takes precedence over "text". Only the exact string "1" checks the box;
        // anything else, such as "true" or "", unchecks it. If neither attribute exists, the box
        // keeps its layout default and infoValue stays "".
        String infoValue = "";
        if (element.attribute("infoValue") != null) {
            infoValue = element.attributeValue("infoValue");
            if (infoValue != null && infoValue.equals("1")) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else if (element.attribute("text") != null) {
            infoValue = element.attributeValue("text");
            if (infoValue != null && infoValue.equals("1")) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
        // Disabling the box makes the detail view read-only.
        checkBox.setEnabled(false);
        // "0" counts as non-empty, so a stored unchecked box is still shown. Only a missing or
        // empty value makes the method add nothing and return false.
        if (!TextUtils.isEmpty(infoValue)) {
            layout.addView(container);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loadOriginal() {
        String infoValue = element.attributeValue("original");
        // A missing or empty "original" leaves the state as it is. Any non-empty value other than
        // "1" unchecks the box.
        if (infoValue != null && !infoValue.equals("")) {
            if (infoValue.equals("1")) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }

    @Override
    public Element toElement() {
        // The element is copied and passed to swapOriginalValue before "value" and "infoValue" are
        // both overwritten with "1" or "0".
        Element result = element.createCopy();
        swapOriginalValue(result);
        String attributeValue;
        if (checkBox.isChecked()) {
            attributeValue = "1";
        } else {
            attributeValue = "0";
        }
        result.setAttributeValue("value", attributeValue);
        result.addAttribute("infoValue", attributeValue);
        return result;
    }
}
