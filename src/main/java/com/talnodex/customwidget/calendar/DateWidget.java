/*
 * Single-date form widget: tapping the date view opens a picker preset to the date already shown,
 * and a pick writes "yyyy/MM/dd" back into the view, whose text is the state the other methods
 * read. Unlike CalendarTimeWidget, it sets modeEnabled, so setMode takes effect, and setValue
 * writes straight into the view. addToLayout must run before the click listener,
 * getValueForColumn, toElement or isEmpty2 are used, since it creates the view and the dialog. In
 * addDetailView, a stored value that NetworkUtil2 recognises as a timestamp is shown formatted as
 * "yyyy-MM-dd".
 */
package com.talnodex.customwidget.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.dom4j.Element;

public class DateWidget extends WidgetItem {
    private TextView dateView;
    private TextView valueView;
    private DatePickerDialog datePickerDialog = null;
    private String title = "";

    public DateWidget(Element ele) {
        super(ele);
        // Lets the setMode calls inherited from WidgetItem change mode for this widget.
        modeEnabled = true;
    }

    class DateClickListener implements View.OnClickListener {

        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserTrackLogger.warnDeprecatedClick(v, "弹出日期");
            // The shown text is parsed as "yyyy/MM/dd" so the dialog opens on it. For placeholder
            // text, the ParseException is printed and the dialog keeps its last date, which is
            // today or the previous pick.
            String date = dateView.getText().toString();

            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                java.util.Date da = formatter.parse(date);
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(da);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);//月份默认从0开始计算。
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                datePickerDialog.updateDate(year, month, day);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Once setupDatePicker has run, the field is a DatePickerDialog, so the
            // VdsAgent.showDialog branch displays it.
            if (!(datePickerDialog instanceof DatePickerDialog)) {
                datePickerDialog.show();
            } else {
                VdsAgent.showDialog((DatePickerDialog) datePickerDialog);
            }
        }
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        LinearLayout llayout = (LinearLayout) LinearLayout.inflate(context,
                R.layout.tsctrl_tscalendarview, null);
        layout.addView(llayout);
        dateView = (TextView) llayout.findViewById(R.id.tscal_edit);
        // The dialog must exist before the listener is attached, since a click updates and shows
        // it.
        setupDatePicker(context);
        dateView.setOnClickListener(new DateClickListener());
        String value = element.attributeValue(valueKey);

        try {
            JsonObject2 o = new JsonObject2(value);
            title = o.getString("text");
        } catch (JsonException e1) {
            e1.printStackTrace();
        }
        valueView = (TextView) llayout.findViewById(R.id.tscalendarview_textview);
        valueView.setText(title);
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        boolean hasValue = false;

        LinearLayout detailView = (LinearLayout) LinearLayout.inflate(context,
                R.layout.detail_tstextview, null);
        // The title is taken from the "original" snapshot's JSON "text" entry; addToLayout reads
        // the same key from "value".
        String original = element.attributeValue("original");

        try {
            JsonObject2 o = new JsonObject2(original);
            title = o.getString("text");
        } catch (JsonException e1) {
            e1.printStackTrace();
        }
        TextView tvTitle = (TextView) detailView
                .findViewById(R.id.tstextview_title);
        tvTitle.setText(title);
        String value = "";
        // "infoValue", written by toElement, takes precedence over "text". A non-empty value that
        // isTimestamp accepts is formatted with "yyyy-MM-dd", falling back to the raw value if
        // formatting throws; any other value is shown as it is.
        if (element.attribute("infoValue") != null) {
            value = element.attributeValue("infoValue");
            if ((!TextUtils.isEmpty(value)) && NetworkUtil2.isTimestamp(value)) {
                if (value != null) {
                    TextView textView = (TextView) detailView
                            .findViewById(R.id.tstextview_content);
                    try {
                        String date = NetworkUtil2.formatDate(value, "yyyy-MM-dd");
                        textView.setText(date);
                    } catch (Exception e) {
                        if (value != null) {
                            textView.setText(value);
                        }
                    }
                }
            } else {
                if (value != null) {
                    TextView textView = (TextView) detailView
                            .findViewById(R.id.tstextview_content);
                    textView.setText(value);
                }
            }
        } else if (element.attribute("text") != null) {
            value = element.attributeValue("text");
            if ((!TextUtils.isEmpty(value)) && NetworkUtil2.isTimestamp(value)) {
                if (value != null) {
                    TextView textView = (TextView) detailView
                            .findViewById(R.id.tstextview_content);
                    try {
                        String date = NetworkUtil2.formatDate(value, "yyyy-MM-dd");
                        textView.setText(date);
                    } catch (Exception e) {
                        if (value != null) {
                            textView.setText(value);
                        }
                    }
                }
            } else {
                if (value != null) {
                    TextView textView = (TextView) detailView
                            .findViewById(R.id.tstextview_content);
                    textView.setText(value);
                }
            }
        }
        // The row is added only for a non-empty value, and the return value tells the caller
        // whether it was.
        if (!TextUtils.isEmpty(value)) {
            hasValue = true;
            layout.addView(detailView);
        }
        return hasValue;
    }

    private void setupDatePicker(Activity context) {
        DatePickerDialog.OnDateSetListener ldate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Months arrive 0-based: index 8 with day 5 becomes "/09/05" after the year, so
                // the text matches the "yyyy/MM/dd" pattern the click listener parses.
                monthOfYear++;
                String month = String.valueOf(monthOfYear);
                String day = String.valueOf(dayOfMonth);
                if (monthOfYear < 10) {
                    month = "0" + month;
                }
                if (dayOfMonth < 10) {
                    day = "0" + day;
                }

                String dd = year + "/" + month + "/" + day;
                dateView.setText(dd);
                datePickerDialog.dismiss();

            }
        };

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);//月份默认从0开始计算。
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The initial date is today in the default time zone. In a child activity, the dialog is
        // attached to the parent activity.
        datePickerDialog = new DatePickerDialog(context.getParent() == null ? context : context.getParent(), AlertDialog.THEME_HOLO_LIGHT, ldate, year, month, day);
    }

    @Override
    public String getDisplayValue() {
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        sb.append("  ");
        sb.append(dateView.getText().toString());
        return sb.toString();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValueForColumn(String columnCode) {
        String value = null;
        // Returns the view text unchanged, slashes included, and even the placeholder when no date
        // is set; toElement is the path that converts to dashes and blanks unset values. Other
        // column codes give null.
        if (columnCode.equals(metadataColumnCode)) {
            StringBuilder sb = new StringBuilder();
            sb.append(dateView.getText().toString());
            value = sb.toString();
        }
        return value;
    }

    @Override
    public void reset() {
        dateView.setText("年月日");
    }

    @Override
    public String getErrorMessage(Context context) {
        String ret = null;

        String strValidation = element.attributeValue(validationKey);
        if (strValidation != null && !"".equals(strValidation)) {
            JsonObject2 val;
            try {
                val = new JsonObject2(strValidation);
                // A non-null "notnull" entry makes the date required, judged only by whether the
                // text contains '/'.
                if (!val.isNull(notNullKey)) {
                    if (!dateView.getText().toString().contains("/")) {
                        ret = title + " 不允许为空";
                    }

                }

            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public void loadOriginal() {
        String originalValue = element.attributeValue("original");
        // A stored "yyyy-MM-dd" becomes "yyyy/MM/dd", the form the click listener can parse. A
        // null or empty snapshot leaves the view as it is.
        if (originalValue != null && !originalValue.equals("")) {
            originalValue = originalValue.replace('-', '/');
            dateView.setText(originalValue);
        }
    }

    @Override
    public Element toElement() {
        // The copy keeps the live element untouched. After the swap, "value" and "infoValue" get
        // the date with '/' turned into '-', or "" when no date has been picked.
        Element retEle = this.element.createCopy();

        swapOriginalValue(retEle);
        String value = dateView.getText().toString();
        if (!value.contains("/")) {
            value = "";
        } else {
            value = value.replace('/', '-');
        }
        retEle.setAttributeValue("value", value);
        retEle.addAttribute("infoValue", value);
        return retEle;
    }

    @Override
    public void setValue(String val) {
        // Text is stored as given; text without '/' counts as unset for toElement and
        // getErrorMessage.
        dateView.setText(val);
    }

    @Override
    public boolean isEmpty2() {
        String date = dateView.getText().toString();
        // Only the reset placeholder counts as empty; any other text, even one without '/', is
        // not.
        if (date == null || "年月日".equals(date)) {
            return true;
        } else {
            return false;
        }
    }
}
