/*
 * A form widget that shows a label, a seek bar and a text with the current progress followed by a
 * unit. In the editable view, addToLayout reads the label, the unit ("quantify") and the maximum
 * ("max_value") from JSON in the "value" attribute. valueListener then keeps the progress text in
 * step with the bar. The detail view has no seek bar: it shows a text row built from "original"
 * JSON plus "infoValue" or "text". toElement, getValueForColumn, getDisplayValue and loadOriginal
 * read seekBar, so they need addToLayout to have run first.
 */
package com.talnodex.customwidget.numeric;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.dom4j.Element;

public class SeekBarControl extends WidgetItem {

    private TextView labelView;
    private SeekBar seekBar;
    /**
     * Not assigned in this class, so getDisplayValue always starts with "".
     */
    private String value = "";
    /**
     * Appended after every number shown. It stays "" when the JSON gives no "quantify".
     */
    private String unit = "";
    private TextView valueView;

    public SeekBarControl(Element element) {
        super(element);
        modeEnabled = true;
    }

    /**
     * All three callbacks rewrite valueView as progress plus unit. onProgressChanged also fires on
     * setProgress calls, so reset and loadOriginal update the text too. valueView must be assigned
     * before any of these callbacks fire.
     */
    private SeekBar.OnSeekBarChangeListener valueListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        @Instrumented
        public void onStopTrackingTouch(SeekBar arg0) {
            VdsAgent.onStopTrackingTouch(this, arg0);
            valueView.setText(arg0.getProgress() + unit);
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            valueView.setText(arg0.getProgress() + unit);
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            valueView.setText(arg0.getProgress() + unit);
        }
    };

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        LinearLayout container = (LinearLayout) View.inflate(context, R.layout.tsctrl_tsseekbar, null);
        labelView = (TextView) container.findViewById(R.id.tsseekbar_textview);
        seekBar = (SeekBar) container.findViewById(R.id.tsseekbar_seekbar);
        valueView = (TextView) container.findViewById(R.id.tsseekbar_tvquantify);
        // The listener is attached only after valueView is looked up, because every callback
        // dereferences it.
        seekBar.setOnSeekBarChangeListener(valueListener);
        String valuestr = element.attributeValue("value");
        String text = "";
        try {
            JsonObject2 json = new JsonObject2(valuestr);
            text = json.getString("text");
            // These keys are optional. When isNull reports one, the unit or the bar's maximum
            // keeps its current value.
            if (!json.isNull("quantify")) {
                unit = json.getString("quantify");
            }
            if (!json.isNull("max_value")) {
                seekBar.setMax(json.getInt("max_value"));
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        labelView.setText(text);
        // Shows zero with the unit, for example "0kg", until the bar moves.
        valueView.setText("0" + unit);
        layout.addView(container);
    }

    @Override
    public String getDisplayValue() {
        // With value empty, progress 5 and unit "kg", this gives "  5kg".
        return value + "  " + seekBar.getProgress() + unit;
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
        // Returns the integer progress as text for the matching column and null for any other
        // code.
        return metadataCode.equals(metadataColumnCode) ? String.valueOf(seekBar.getProgress()) : null;
    }

    @Override
    public boolean isEmpty2() {
        return true;
    }

    @Override
    public void reset() {
        // The null check lets reset run before addToLayout.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
    }

    @Override
    public String getErrorMessage(Context context) {
        return null;
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        // Uses a plain text layout with no seek bar, so the seekBar field is not set here.
        LinearLayout container = (LinearLayout) View.inflate(context, R.layout.detail_tstextview, null);
        labelView = (TextView) container.findViewById(R.id.tstextview_title);
        valueView = (TextView) container.findViewById(R.id.tstextview_content);

        String valuestr = element.attributeValue("original");
        String text = "";
        try {
            JsonObject2 json = new JsonObject2(valuestr);
            text = json.getString("text");
            if (!json.isNull("quantify")) {
                unit = json.getString("quantify");
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
        labelView.setText(text);
        valueView.setText("0" + unit);

        // "infoValue" wins over "text" whenever that attribute exists, even if it is empty. For
        // example, infoValue "7" with unit "km" shows "7km".
        String infoValue = "";
        if (element.attribute("infoValue") != null) {
            infoValue = element.attributeValue("infoValue");
            if (infoValue != null && !infoValue.equals("")) {
                valueView.setText(infoValue + unit);
            }
        } else if (element.attribute("text") != null) {
            infoValue = element.attributeValue("text");
            if (infoValue != null && !infoValue.equals("")) {
                valueView.setText(infoValue + unit);
            }
        }

        // The row is added, and true returned, only when a non-empty stored value was found.
        // Otherwise nothing is added and the method returns false.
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
        if (infoValue != null && !infoValue.equals("")) {
            // "original" must be an integer string. A value such as "3.5" makes Integer.parseInt
            // throw NumberFormatException.
            seekBar.setProgress(Integer.parseInt(infoValue));
        }
    }

    @Override
    public Element toElement() {

        Element result = element.createCopy();
        swapOriginalValue(result);
        // Both attributes get the integer progress, for example "12".
        result.setAttributeValue("value", String.valueOf(seekBar.getProgress()));
        result.addAttribute("infoValue", String.valueOf(seekBar.getProgress()));
        return result;
    }
}
