/*
 * A date-only form widget: tapping a text field opens a platform date picker, and the chosen day
 * is stored in the XML element as "yyyy-MM-dd". add builds the editable row and its dialog, and
 * detailAdd builds a read-only row that passes numeric stored values through DeviceTools.format.
 * getValue and getInfoValue convert the displayed "yyyy/MM/dd" text to dashes. Before the dialog
 * opens, the click listener parses the current text so the picker starts on the day already shown.
 * Every method that touches m_txtdate needs add to have run first.
 */
package com.talnodex.customwidget.datetime;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.customwidget.AbstractWidget;
import com.talnodex.sales.R;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.dom4j.Element;

/**
 * 日期控件(选择年月日)
 *
 */
public class TsCalendarView extends AbstractWidget {
    private TextView m_txtdate;
    private DatePickerDialog dpd = null; // 选择日期
    private TextView m_textview; // 显示的文本
    private String m_text = ""; // 原始信息的文本值

    public TsCalendarView(Element item) {
        super(item);
        // Sets the inherited m_isRowCtrl flag, which TsCalendarTimeView leaves alone.
        m_isRowCtrl = true;
    }

    @Override
    public void add(Activity act, LinearLayout layout) {
        LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.tsctrl_tscalendarview, null);
        layout.addView(ctrl);
        m_txtdate = (TextView) ctrl.findViewById(R.id.tscal_edit);
        // The dialog has to exist before the listener fires, because onClick calls updateDate and
        // show on it.
        setDate(act);
        m_txtdate.setOnClickListener(new setdateListener());

        String value = m_item.attributeValue("value");
        try {
            // On a JSON error the exception is printed and m_text keeps its previous value.
            m_text = new JSONObject(value).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_textview = (TextView) ctrl.findViewById(R.id.tscalendarview_textview);
        m_textview.setText(m_text);
    }

    @Override
    public void detailAdd(Activity act, LinearLayout layout) {
        LinearLayout ctrl = (LinearLayout) View.inflate(act, R.layout.detail_tstextview, null);
        layout.addView(ctrl);
        String original = m_item.attributeValue("original");
        try {
            m_text = new JSONObject(original).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) ctrl.findViewById(R.id.tstextview_title)).setText(m_text);
        if (m_item.attribute("infoValue") != null) {
            String infoValue = m_item.attributeValue("infoValue");
            // A non-empty value that DeviceTools.isNum accepts goes through DeviceTools.format
            // with "yyyy-MM-dd". If that throws, the raw string is shown instead, and any other
            // value is shown unchanged.
            if (!TextUtils.isEmpty(infoValue) && DeviceTools.isNum(infoValue)) {
                if (infoValue != null) {
                    try {
                        ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(
                                DeviceTools.format(infoValue, "yyyy-MM-dd"));
                    } catch (Exception e) {
                        if (infoValue != null) {
                            ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(infoValue);
                        }
                    }
                }
            } else if (infoValue != null) {
                ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(infoValue);
            }
        } else if (m_item.attribute("text") != null) {
            String text = m_item.attributeValue("text");
            // Same display rule for "text", which is used only when the element has no "infoValue"
            // attribute.
            if (!TextUtils.isEmpty(text) && DeviceTools.isNum(text)) {
                if (text != null) {
                    try {
                        ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(DeviceTools.format(text,
                                "yyyy-MM-dd"));
                    } catch (Exception e) {
                        if (text != null) {
                            ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(text);
                        }
                    }
                }
            } else if (text != null) {
                ((TextView) ctrl.findViewById(R.id.tstextview_content)).setText(text);
            }

        }
    }

    private void setDate(Activity act) {
        DatePickerDialog.OnDateSetListener odslt = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String date;
                String strMonth;
                String strDay;
                // Picker months are zero-based; adding 1 and padding gives the "MM" part.
                int month = monthOfYear + 1;

                strMonth = String.valueOf(month);
                strDay = String.valueOf(dayOfMonth);
                if (month < 10) {
                    strMonth = "0" + strMonth;
                }
                if (dayOfMonth < 10) {
                    strDay = "0" + strDay;
                }

                date = year + "/" + strMonth + "/" + strDay;
                m_txtdate.setText(date);
                dpd.dismiss();
            }
        };
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog is attached to the parent activity when this one is embedded as a child.
        dpd = new DatePickerDialog(act.getParent() == null ? act : act.getParent(), DatePickerDialog.THEME_HOLO_LIGHT, odslt, mYear, mMonth, mDay);
    }

    /**
     * 获取日期控件的值，写入节点的 value 属性
     */
    @Override
    public Element getValue() {
        String date = m_txtdate.getText().toString();
        // A placeholder or other text without '/' is stored as an empty date.
        if (!date.contains("/")) {
            date = "";
        } else {
            date = date.replace('/', '-');
        }

        changeOriginal(m_item);
        // Stores "" when nothing was picked, with no trailing space, unlike the date-time widget.
        m_item.setAttributeValue("value", date);
        return m_item;
    }

    @Override
    public String getShowInfo() {
        // Uses the raw field text, including the placeholder.
        return m_text + "  " + m_txtdate.getText().toString();
    }

    @Override
    public String getErrorInfo() {
        return m_errorinfo;
    }

    @Override
    public String getCalcValue(String code) {
        String rs = null;
        if (code.equals(metadata_column_code)) {
            // Returns the slash form as displayed, not the dash form stored by getValue.
            rs = m_txtdate.getText().toString();
        }
        return rs;
    }

    @Override
    public void clearWidgetValue() {
        // isNull looks for exactly this string.
        m_txtdate.setText("年月日");
    }

    class setdateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String dateString = m_txtdate.getText().toString();//年月日
                // Placeholder text or anything not in "yyyy/MM/dd" form throws ParseException, and
                // the dialog then keeps its previous date. Parsing is lenient by default, so an
                // out-of-range month or day rolls over instead of failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                Date date = sdf.parse(dateString);
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(date);
                int mYear = calendar.get(Calendar.YEAR);
                int mMonth = calendar.get(Calendar.MONTH);
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, which is what updateDate expects, so no adjustment
                // is needed.
                dpd.updateDate(mYear, mMonth, mDay);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Runs whether or not parsing succeeded.
            dpd.show();
        }
    }

    @Override
    public String check(Context context) {
        String errminfo = null;
        String validation = m_item.attributeValue("validation");
        if (validation != null && !"".equals(validation)) {
            try {
                JSONObject validationObject = new JSONObject(validation);
                // Any non-null "notnull" entry makes the date required, whatever its value.
                if (!validationObject.isNull("notnull")) {
                    if (!m_txtdate.getText().toString().contains("/")) {
                        errminfo = m_text + " 不允许为空";
                    }
                }
            } catch (JSONException e) {
                // If the validation JSON is malformed, no error is reported.
                e.printStackTrace();
            }
        }
        return errminfo;
    }

    @Override
    public String getDetailItem(Context context) {
        String item = "";
        String original = m_item.attributeValue("original");
        try {
            m_text = new JSONObject(original).getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String text = m_item.attributeValue("value");
        // Returns "" when the "value" attribute is missing, so that field is left out of the
        // detail text.
        if (text != null) {
            item = m_text + ":" + text + "\n";
        }
        return item;
    }

    @Override
    public void setValue() {
        String value = m_item.attributeValue("original");
        if (value != null && !value.equals("")) {
            // Turns stored dashes into the slashes that getValue, check and the click listener
            // look for. A missing or empty "original" leaves the field as it is.
            value = value.replace('-', '/');
            m_txtdate.setText(value);
        }
    }

    @Override
    public Element getInfoValue() {
        // Works on a copy, so m_item is not modified.
        Element ele = m_item.createCopy();
        changeOriginal(ele);
        String date = m_txtdate.getText().toString();
        if (!date.contains("/")) {
            date = "";
        } else {
            date = date.replace('/', '-');
        }
        ele.setAttributeValue("value", date);
        // The same date goes into "infoValue", which detailAdd prefers.
        ele.addAttribute("infoValue", date);
        return ele;
    }

    @Override
    public void setValue(String date) {
        // The text is shown unchanged; getValue, check and getInfoValue recognise it as a date
        // only if it contains '/'.
        m_txtdate.setText(date);
    }

    @Override
    public boolean isNull() {
        String date = m_txtdate.getText().toString();
        // Only the exact placeholder counts as empty. Any other text, even text without '/',
        // returns false.
        return date == null || "年月日".equals(date);
    }

}
