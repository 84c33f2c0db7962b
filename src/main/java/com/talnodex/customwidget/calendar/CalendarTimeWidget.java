/*
 * Form widget with two tappable text views, one for a date and one for a time, each opening its
 * own picker dialog that writes "yyyy/MM/dd" or "HH:mm" back into the view. The text of those
 * views is the only state. getValueForColumn, getErrorMessage, toElement and isEmpty2 all read it,
 * and treat text without '/' or ':' (such as the placeholders set by reset) as unset. addToLayout
 * must run first, since it creates the views and dialogs that those methods and the click
 * listeners dereference. addDetailView is a separate read-only path that shows the stored value.
 */
package com.talnodex.customwidget.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.Calendar;
import java.util.TimeZone;

import org.dom4j.Element;

public class CalendarTimeWidget extends WidgetItem {
    private TextView dateView;
    private TextView timeView;
    private TextView valueView;
    private TimePickerDialog timePickerDialog = null;
    private DatePickerDialog datePickerDialog = null;
    private String title = "";

    public CalendarTimeWidget(Element ele) {
        super(ele);
    }

    class DatePickerClickListener implements View.OnClickListener {

        @Instrumented
        @Override
        public void onClick(View v) {
            // Reports the click to the VdsAgent tracking hook before the dialog opens.
            VdsAgent.onClick(this, v);
            UserTrackLogger.warnDeprecatedClick(v, "弹出日期");
            // After setupDatePicker has run, the field holds a DatePickerDialog, so the
            // VdsAgent.showDialog branch is the one that displays it.
            if (!(datePickerDialog instanceof DatePickerDialog)) {
                datePickerDialog.show();
            } else {
                VdsAgent.showDialog((DatePickerDialog) datePickerDialog);
            }
        }
    }

    class TimePickerClickListener implements View.OnClickListener {

        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            UserTrackLogger.warnDeprecatedClick(v, "弹出时间");
            if (!(timePickerDialog instanceof TimePickerDialog)) {
                timePickerDialog.show();
            } else {
                VdsAgent.showDialog((TimePickerDialog) timePickerDialog);
            }
        }

    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        boolean hasValue = false;

        LinearLayout detailView = (LinearLayout) LinearLayout.inflate(context,
                R.layout.detail_tstextview, null);
        // Here the title comes from the "original" snapshot, while addToLayout reads it from
        // "value". Both write the shared title field used by getDisplayValue and getErrorMessage.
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
        // An "infoValue" attribute, written by toElement, takes precedence over "text". The row is
        // added to the layout only when the chosen value is non-empty, and the return value says
        // whether it was.
        if (element.attribute("infoValue") != null) {
            value = element.attributeValue("infoValue");
            if (value != null) {
                TextView textView = (TextView) detailView
                        .findViewById(R.id.tstextview_content);
                textView.setText(value);
            }
        } else if (element.attribute("text") != null) {
            value = element.attributeValue("text");
            if (value != null) {
                TextView textView = (TextView) detailView
                        .findViewById(R.id.tstextview_content);
                textView.setText(value);
            }
        }
        if (!TextUtils.isEmpty(value)) {
            hasValue = true;
            layout.addView(detailView);
        }
        return hasValue;
    }

    @Override
    public void addToLayout(Activity context, LinearLayout layout) {
        LinearLayout llayout = (LinearLayout) LinearLayout.inflate(context,
                R.layout.tsctrl_tscalendartimeview, null);
        layout.addView(llayout);

        dateView = (TextView) llayout.findViewById(R.id.tscaltimeview_txtdate);
        timeView = (TextView) llayout.findViewById(R.id.tscaltimeview_txttime);
        // Each dialog is created before its listener is attached, because the listeners show the
        // dialog held in the field.
        setupDatePicker(context);
        dateView.setOnClickListener(new DatePickerClickListener());
        setupTimePicker(context);
        timeView.setOnClickListener(new TimePickerClickListener());
        String value = element.attributeValue(valueKey);

        try {
            JsonObject2 o = new JsonObject2(value);
            title = o.getString("text");
        } catch (JsonException e1) {
            e1.printStackTrace();
        }
        valueView = (TextView) llayout.findViewById(R.id.tscalendartimeview_textview);
        valueView.setText(title);
    }

    private void setupDatePicker(Activity context) {
        DatePickerDialog.OnDateSetListener ldate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // The picker reports months from 0, so the index is incremented and single digits
                // are zero-padded: month index 8 and day 5 become "/09/05" after the year.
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
        // Inside a child activity, getParent is non-null and the dialog is attached to the parent
        // instead. The picker starts at today's date in the default time zone.
        datePickerDialog = new DatePickerDialog(context.getParent() == null ? context : context.getParent(), AlertDialog.THEME_HOLO_LIGHT, ldate, year, month, day);
    }

    private void setupTimePicker(Activity context) {

        TimePickerDialog.OnTimeSetListener ltime = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // With hour 9 and minute 5 the text becomes "09:05". The final true argument below
                // makes the dialog use the 24-hour clock, so hours run from 0 to 23.
                String hourText = String.valueOf(hourOfDay);
                String minuteText = String.valueOf(minute);
                if (hourOfDay < 10) {
                    hourText = "0" + hourText;
                }
                if (minute < 10) {
                    minuteText = "0" + minuteText;
                }
                String value = hourText + ":" + minuteText;
                timeView.setText(value);
                timePickerDialog.dismiss();
            }
        };

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);//获取系统小时和分钟
        timePickerDialog = new TimePickerDialog(context.getParent() == null ? context : context.getParent(), AlertDialog.THEME_HOLO_LIGHT, ltime, hour, minute, true);
    }

    @Override
    public String getDisplayValue() {
        // Unset views contribute their placeholder text, so after reset the result is the title
        // followed by "  年月日 时分".
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        sb.append("  ");
        sb.append(dateView.getText().toString());
        sb.append(" ");
        sb.append(timeView.getText().toString());
        return sb.toString();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValueForColumn(String columnCode) {
        String value = null;
        // Any other column code gives null. A pick of "yyyy/MM/dd" and "HH:mm" gives "yyyy-MM-dd
        // HH:mm". An unset part becomes empty, so with neither part set the result is a single
        // space.
        if (columnCode.equals(metadataColumnCode)) {
            StringBuilder sb = new StringBuilder();
            String date = dateView.getText().toString();
            String time = timeView.getText().toString();
            sb.append(date.contains("/") ? date.replace('/', '-') : "");
            sb.append(" ");
            sb.append(time.contains(":") ? time : "");
            value = sb.toString();
        }
        return value;
    }

    @Override
    public void reset() {
        dateView.setText("年月日");
        timeView.setText("时分");
    }

    @Override
    public String getErrorMessage(Context context) {
        String ret = null;

        String strValidation = element.attributeValue(validationKey);
        if (strValidation != null && !"".equals(strValidation)) {

            JsonObject2 val;
            try {
                val = new JsonObject2(strValidation);
                // Any non-null "notnull" entry makes both parts required. The date is checked
                // first, so a missing date hides a missing time. A null result means no error,
                // which is also what an unparsable validation JSON produces.
                if (!val.isNull(notNullKey)) {
                    if (!dateView.getText().toString().contains("/")) {
                        ret = title + " 日期不允许为空";
                    } else {
                        if (!timeView.getText().toString().contains(":")) {
                            ret = title + " 时间不允许为空";
                        }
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
        if (originalValue != null) {
            // Expects the snapshot to split on '.' into at least two pieces. The first piece, with
            // '-' turned into '/', goes to the date view, and the second to the time view. With
            // fewer pieces both views keep their current text.
            String[] ovs = originalValue.split("\\.");
            if (ovs.length > 1) {
                String dateStr = ovs[0].replace('-', '/');
                String time = ovs[1].replace('-', '/');
                dateView.setText(dateStr);
                timeView.setText(time);
            }
        }
    }

    @Override
    public Element toElement() {
        // Works on a copy so the live element keeps its "original" snapshot. After the swap, the
        // copy's "value" and "infoValue" both receive the same "date time" string, built as in
        // getValueForColumn.
        Element retEle = this.element.createCopy();

        swapOriginalValue(retEle);
        String value = dateView.getText().toString();

        if (!value.contains("/")) {
            value = "";
        } else {
            value = value.replace('/', '-');
        }
        String value2 = timeView.getText().toString();
        if (!value2.contains(":")) {
            value2 = "";
        }
        retEle.setAttributeValue("value", value + " " + value2);
        retEle.addAttribute("infoValue", value + " " + value2);

        return retEle;
    }

    @Override
    public void setValue(String val) {

    }

    @Override
    public boolean isEmpty2() {
        String date = dateView.getText().toString();
        String time = timeView.getText().toString();
        // Reports empty only while both views still show the reset placeholders; a picked date
        // with an untouched time is not empty.
        if ((date == null || "年月日".equals(date)) && (time == null || "时分".equals(time))) {
            return true;
        } else {
            return false;
        }
    }
}
