/*
 * A form widget that lets the user pick a date and a 24-hour time by tapping two text fields, each
 * of which opens a platform picker dialog, and writes the result back into its XML element. add
 * builds the editable row, creates both dialogs through setDate and setTime, and reads the caption
 * from the JSON in the "value" attribute. detailAdd instead builds a read-only row from
 * "original", "infoValue" or "text". getValue and getInfoValue turn the displayed "yyyy/MM/dd" and
 * "HH:mm" text into one "yyyy-MM-dd HH:mm" string, and check, isNull and getCalcValue inspect the
 * same two fields. Every method that reads m_txtdate or m_txttime needs add to have run first.
 */
package com.talnodex.customwidget.datetime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

import org.dom4j.Element;

/**
 * 时间控件(年月日,时分)
 *
 */
public class TsCalendarTimeView extends AbstractWidget {
    /**
     * Holds the picked date as "yyyy/MM/dd"; getValue, check and getInfoValue treat a '/' in this
     * text as the sign that a date was chosen.
     */
    private TextView m_txtdate;
    /**
     * Holds the picked time as "HH:mm"; a ':' in this text marks a chosen time.
     */
    private TextView m_txttime;

    /**
     * Created once in add, preset to the clock time at that moment; each tap reuses this same
     * instance.
     */
    private TimePickerDialog tpd = null; // 选择时间
    private DatePickerDialog dpd = null; // 选择日期

    private TextView m_textview; // 显示的文本
    /**
     * Caption shown beside the fields. add takes it from the JSON in "value", while detailAdd and
     * getDetailItem take it from "original".
     */
    private String m_text = ""; // 原始信息的文本值


    public TsCalendarTimeView(Element item) {
        super(item);
    }

    @Override
    public void detailAdd(Activity act, LinearLayout layout) {
        // Read-only layout that shows a title and a content line, with no pickers.
        LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
        layout.addView(ctrl);
        String original = m_item.attributeValue("original");
        try {
            // If "original" is not valid JSON or has no "text" key, the exception is only printed
            // and m_text keeps its previous value, which starts as "".
            m_text = new JSONObject(original).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(m_text);
        // "infoValue" wins over "text"; "text" is used only when the element has no "infoValue"
        // attribute at all.
        if (m_item.attribute("infoValue") != null) {
            String infoValue = m_item.attributeValue("infoValue");
            if (infoValue != null) {
                ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(infoValue);
            }
        } else if (m_item.attribute("text") != null) {
            String text = m_item.attributeValue("text");
            if (text != null) {
                ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(text);
            }
        }
    }

    @Override
    public void add(Activity act, LinearLayout layout) {
        LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tscalendartimeview, null);
        layout.addView(ctrl);
        m_txtdate = (TextView) ctrl.findViewById(R.id.tscaltimeview_txtdate);
        m_txttime = (TextView) ctrl.findViewById(R.id.tscaltimeview_txttime);

        // The dialogs have to exist before the click listeners can fire, because those listeners
        // only call show() on them.
        setDate(act);
        m_txtdate.setOnClickListener(new setdateListener());
        setTime(act);
        m_txttime.setOnClickListener(new settimeListener());

        String value = m_item.attributeValue("value");
        try {
            // Reads the caption from "value" here, not from "original" as detailAdd does.
            m_text = new JSONObject(value).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_textview = (TextView) ctrl.findViewById(R.id.tscalendartimeview_textview);
        m_textview.setText(m_text);
    }

    // 设置日期
    private void setDate(Activity act) {
        DatePickerDialog.OnDateSetListener odslt = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String date;
                String strMonth;
                String strDay;
                // DatePicker months are zero-based, so an index of 2 is shown as "03".
                int month = monthOfYear + 1;

                strMonth = String.valueOf(month);
                strDay = String.valueOf(dayOfMonth);
                if (month < 10) {
                    strMonth = "0" + strMonth;
                }
                if (dayOfMonth < 10) {
                    strDay = "0" + strDay;
                }

                // Zero-padding keeps the format fixed at "yyyy/MM/dd", e.g. month index 2 and day
                // 5 give ".../03/05".
                date = year + "/" + strMonth + "/" + strDay;
                m_txtdate.setText(date);
                dpd.dismiss();
            }
        };
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // When this activity is embedded as a child of another activity, the dialog is attached to
        // the parent.
        dpd = new DatePickerDialog(act.getParent() == null ? act : act.getParent(), DatePickerDialog.THEME_HOLO_LIGHT, odslt, mYear, mMonth, mDay);
    }

    // 设置时间
    private void setTime(Activity act) {
        TimePickerDialog.OnTimeSetListener otslt = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String time;
                String strHour;
                String strMin;
                strHour = String.valueOf(hourOfDay);
                strMin = String.valueOf(minute);
                // Pads both parts to two digits, so hour 9 and minute 5 become "09:05".
                if (hourOfDay < 10) {
                    strHour = "0" + strHour;
                }
                if (minute < 10) {
                    strMin = "0" + strMin;
                }

                time = strHour + ":" + strMin;
                m_txttime.setText(time);
                tpd.dismiss();
            }
        };
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        // The final true puts the time picker in 24-hour mode.
        tpd = new TimePickerDialog(act.getParent() == null ? act : act.getParent(), DatePickerDialog.THEME_HOLO_LIGHT, otslt, mHour, mMinute, true);     //24小时制
    }

    /**
     * 获取日期控件的值，写入节点的 value 属性
     */
    @Override
    public Element getValue() {
        String date = m_txtdate.getText().toString();
        // The placeholder from clearWidgetValue has no '/', so an untouched field produces an
        // empty date.
        if (!date.contains("/")) {
            date = "";
        } else {
            // Only the separators change, so "yyyy/MM/dd" becomes "yyyy-MM-dd".
            date = date.replace('/', '-');//转换为 yyyy-MM-dd
        }
        String time = m_txttime.getText().toString();
        if (!time.contains(":")) {
            time = "";
        }

        changeOriginal(m_item);
        // The space is always written, so with nothing picked the value is " ", and with only a
        // date it ends in a trailing space.
        m_item.setAttributeValue("value", date + " " + time);

        return m_item;
    }

    @Override
    public String getShowInfo() {
        // Uses the raw field text, placeholders included, unlike getValue.
        return m_text + "  " + m_txtdate.getText().toString() + " " + m_txttime.getText().toString();
    }

    @Override
    public String getErrorInfo() {
        return m_errorinfo;
    }

    @Override
    public String getCalcValue(String code) {
        String rs = null;
        // Answers only for this widget's own column code; any other code returns null.
        if (code.equals(metadata_column_code)) {
            // Keeps the slash form of the date, not the dash form that getValue stores.
            rs = m_txtdate.getText().toString() + " " + m_txttime.getText().toString();
        }
        return rs;
    }

    @Override
    public void clearWidgetValue() {
        // isNull compares against these exact strings, and because they contain no '/' or ':',
        // getValue and check treat them as empty.
        m_txtdate.setText("年月日");
        m_txttime.setText("时分");
    }

    class setdateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dpd.show();
        }
    }

    class settimeListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            tpd.show();
        }
    }

    @Override
    public String check(Context context) {
        String errminfo = null;
        String validation = m_item.attributeValue("validation");
        if (validation != null && !"".equals(validation)) {
            try {
                JSONObject validationObject = new JSONObject(validation);
                // Any non-null "notnull" entry turns on the requirement, whatever its value. The
                // date is checked first, so only one message is returned.
                if (!validationObject.isNull("notnull")) {
                    if (!m_txtdate.getText().toString().contains("/")) {
                        errminfo = m_text + " 日期不允许为空";
                    } else if (!m_txttime.getText().toString().contains(":")) {
                        errminfo = m_text + " 时间不允许为空";
                    }
                }
            } catch (JSONException e) {
                // If the validation JSON is malformed, check reports no error.
                e.printStackTrace();
            }
        }
        return errminfo;
    }

    @Override
    public String getDetailItem(Context context) {
        String original = m_item.attributeValue("original");
        try {
            m_text = new JSONObject(original).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String text = m_item.attributeValue("value");
        // Reads the stored "value" attribute rather than the fields, so it works without add. A
        // missing attribute is printed as "null".
        return m_text + ":" + text + "\n";
    }

    @Override
    public void setValue(String arg) {
    }

    @Override
    public void setValue() {
        String value = m_item.attributeValue("original");
        if (value != null) {
            // Splits on a literal dot. The first part becomes the date and the second the time,
            // with '-' turned into '/' in both. If there are fewer than two parts, both fields are
            // left unchanged.
            String[] temp = value.split("\\.");
            if (temp.length > 1) {
                temp[0] = temp[0].replace('-', '/');
                temp[1] = temp[1].replace('-', '/');
                m_txtdate.setText(temp[0]);//日期
                m_txttime.setText(temp[1]);//时间
            }
        }
    }

    @Override
    public Element getInfoValue() {
        // Works on a copy, so m_item stays unchanged, unlike in getValue.
        Element ele = m_item.createCopy();
        changeOriginal(ele);
        String date = m_txtdate.getText().toString();
        if (!date.contains("/")) {
            date = "";
        } else {
            date = date.replace('/', '-');
        }
        String time = m_txttime.getText().toString();
        if (!time.contains(":")) {
            time = "";
        }
        ele.setAttributeValue("value", date + " " + time);
        // Stores the same string as "infoValue", which detailAdd prefers when it shows the row.
        ele.addAttribute("infoValue", date + " " + time);
        return ele;
    }

    @Override
    public boolean isNull() {
        String date = m_txtdate.getText().toString();
        String time = m_txttime.getText().toString();
        // && binds tighter than ||, so this is true only if the date shows its placeholder and the
        // time does too. A picked time with an untouched date gives false.
        return date == null || "年月日".equals(date) && (time == null || "时分".equals(time));
    }

}
