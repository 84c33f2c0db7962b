/*
 * A form widget that shows a label beside a rating bar and records the rating as a whole number.
 * The label text comes from the "text" key of JSON in the element's "value" attribute in the
 * editable view, or of its "original" attribute in the read-only detail view. The detail view also
 * restores a rating from "infoValue" and disables the bar. Methods that read ratingBar need
 * addToLayout or addDetailView to have run first, because those are the only places it is
 * assigned. reset is the exception, since it checks for null.
 */
package com.talnodex.customwidget.numeric;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import org.dom4j.Element;

public class RatingControl extends WidgetItem {

    /**
     * Holds the label text parsed from JSON, not the rating. It stays "" when parsing fails.
     */
    private String value = "";
    private TextView valueView;
    private RatingBar ratingBar;
    private LinearLayout.LayoutParams layoutParams;

    public RatingControl(Element element) {
        super(element);
        modeEnabled = true;
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        LinearLayout container = (LinearLayout) View.inflate(context, R.layout.tsctrl_tsratingbar, null);
        layout.addView(container);

        valueView = (TextView) container.findViewById(R.id.tsratingbar_textview);
        ratingBar = (RatingBar) container.findViewById(R.id.tsratingbar_ratingbar);
        // The TextView's own layout params are changed in place, so the label gets a quarter of
        // the screen width divided by mode. For example, 1080 px with mode 2 gives 1080 / 4 / 2 =
        // 135 px. Integer division drops remainders, and a mode of zero would throw
        // ArithmeticException.
        layoutParams = (LinearLayout.LayoutParams) valueView.getLayoutParams();
        int totalWidth = DeviceInfo.getScreenWidth(context);
        layoutParams.width = totalWidth / 4 / mode;
        valueView.setLayoutParams(layoutParams);
        String valuestr = element.attributeValue("value");
        // On JsonException the stack trace is printed and value keeps its earlier content, so the
        // label can end up empty.
        try {
            JsonObject2 json = new JsonObject2(valuestr);
            value = json.getString("text");
        } catch (JsonException e) {
            e.printStackTrace();
        }

        valueView.setText(value);
        // The listener only forwards the event to VdsAgent and leaves the widget's state
        // unchanged.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            @Instrumented
            public void onRatingChanged(RatingBar ratingBar, float arg1, boolean arg2) {
                VdsAgent.onRatingChanged(this, ratingBar, arg1, arg2);
            }
        });
    }

    @Override
    public String getDisplayValue() {
        // getRating gives a float string such as "3.5". Cutting at the '.' drops the fraction, so
        // a label of "Service" gives "Service  3".
        String num = String.valueOf(ratingBar.getRating());
        num = num.substring(0, num.indexOf('.'));
        return value + "  " + num;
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
        // Returns the full float text, for example "4.0", for the matching column and null for any
        // other code.
        return metadataCode.equals(metadataColumnCode) ? String.valueOf(ratingBar.getRating()) : null;
    }

    @Override
    public boolean isEmpty2() {
        return true;
    }

    @Override
    public void reset() {
        // The null check lets reset run before any view has been built.
        if (ratingBar != null) {
            ratingBar.setRating(0);
        }
    }

    @Override
    public String getErrorMessage(Context context) {
        return null;
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        LinearLayout container = (LinearLayout) View.inflate(context, R.layout.tsctrl_tsratingbar_detail, null);
        layout.addView(container);

        valueView = (TextView) container.findViewById(R.id.tsratingbar_textview);
        ratingBar = (RatingBar) container.findViewById(R.id.tsratingbar_ratingbar);

        // The detail view takes its label from "original" instead of "value".
        String valuestr = element.attributeValue("original");
        try {
            JsonObject2 json = new JsonObject2(valuestr);
            value = json.getString("text");
        } catch (JsonException e) {
            e.printStackTrace();
        }

        valueView.setText(value);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            @Instrumented
            public void onRatingChanged(RatingBar ratingBar, float arg1, boolean arg2) {
                VdsAgent.onRatingChanged(this, ratingBar, arg1, arg2);
            }
        });
        // A missing or empty "infoValue" leaves the rating from the layout. Text that is not
        // numeric makes Float.parseFloat throw NumberFormatException.
        String infoValue = element.attributeValue("infoValue");
        if (infoValue != null && !infoValue.equals("")) {
            ratingBar.setRating(Float.parseFloat(infoValue));
        }

        // Disabling the bar makes the detail view read-only.
        ratingBar.setEnabled(false);

        // Returns false even though the container has already been added to layout.
        return false;
    }

    @Override
    public void loadOriginal() {
        // In this method "original" is read as a plain number, not as JSON.
        String infoValue = element.attributeValue("original");
        if (infoValue != null && !infoValue.equals("")) {
            ratingBar.setRating(Float.parseFloat(infoValue));
        }
    }

    @Override
    public Element toElement() {

        // swapOriginalValue runs before "value" is overwritten, so it sees the copied element's
        // old attributes.
        Element result = element.createCopy();
        swapOriginalValue(result);
        String num = String.valueOf(ratingBar.getRating());
        num = num.substring(0, num.indexOf('.'));
        result.setAttributeValue("value", num);
        // Both attributes get the same truncated number, so a rating of 4.0 stores "4".
        result.addAttribute("infoValue", num);
        return result;
    }
}
