/*
 * Abstract base for form widgets backed by a dom4j element. The constructor records the element's
 * column codes and, once per element, copies its "value" attribute into "original" so later edits
 * can be compared with it or restored from it. Subclasses build their views in addToLayout or
 * addDetailView, then report values, errors and emptiness through the abstract methods. The
 * helpers here apply JSON validation rules to an EditTextEx, build thin divider lines, and swap
 * "original" and "value" on a copied element during toElement.
 */
package com.talnodex.customwidget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.EditTextEx;

import org.dom4j.Element;

public abstract class WidgetItem {
    /**
     * setMode changes this only after a subclass has set modeEnabled to true; otherwise it stays
     * 1.
     */
    protected int mode = 1;
    public boolean modeEnabled = false;
    protected String label = "";
    public String metadataColumnCode = "";
    public String sourceMetadataColumnCode = "";
    protected Element element;

    public  final String valueKey = "value";
    private  final String textKey = "text";
    public  final String validationKey = "validation";
    public  final String notNullKey = "notnull";
    public  final String lengthKey = "length";
    public  final String numberKey = "number";
    public  final String regexKey = "regex";
    public  final String floatLenKey = "floatlen";
    public  final String minKey = "min";
    public  final String maxKey = "max";

    public WidgetItem(Element ele) {
        element = ele;
        metadataColumnCode = element.attributeValue("metadata_column_code");
        sourceMetadataColumnCode = element.attributeValue("source_metadata_column_code");

        // Runs only when "original" is absent, so wrapping the same element again, or a copy that
        // already carries "original", keeps the first snapshot instead of overwriting it with the
        // current value.
        if (element.attributeValue("original") == null) {
            element.addAttribute("original", element.attributeValue(valueKey));
        }
    }

    public Element getElement() {
        return element;
    }

    public void setMode(int v) {
        if (modeEnabled) {
            mode = v;
        }
    }

    /**
     * 根据元素的校验设置来校验控件
     */
    public void applyValidation(EditTextEx editText) {
        String strValidation = element.attributeValue(validationKey);
        if (strValidation != null && !"".equals(strValidation)) {
            JsonObject2 jsonNum = null;
            // 获取title的数据
            String title = element.attributeValue(valueKey);

            // All steps share one try, so a parse failure part-way through stops the later
            // setters, while the ones already called stay applied.
            try {
                JsonObject2 v1 = new JsonObject2(title);
                editText.setTitle(v1.getString(textKey));
                JsonObject2 v2 = new JsonObject2(strValidation);

                if (!v2.isNull(notNullKey)) {
                    String isnull = v2.getString(notNullKey);
                    editText.setisNull(isnull.equals("1") ? true : false);
                }

                if (!v2.isNull(lengthKey)) {
                    String len = v2.getString(lengthKey);
                    editText.setLength(Integer.parseInt(len));
                }

                if (!v2.isNull(regexKey)) {
                    String regex = v2.getString(regexKey);
                    editText.setRegex(regex);
                }

                // For example, a validation of {"notnull":"1","number":{"min":"0","max":"100"}}
                // yields setisNull(true), setIsNum(true), setmin(0.0) and setmax(100.0), and
                // leaves length, regex and floatlen untouched.
                if (!v2.isNull(numberKey)) {
                    jsonNum = v2.getJsonObject(numberKey);
                    editText.setIsNum(true);
                } else {
                    editText.setIsNum(false);
                }

                if (jsonNum != null && !jsonNum.isNull(floatLenKey)) {
                    String floatlen = jsonNum.getString(floatLenKey);
                    editText.setfloatlen(Integer.parseInt(floatlen));
                }

                if (jsonNum != null && !jsonNum.isNull(minKey)) {
                    String min = jsonNum.getString(minKey);
                    editText.setmin(Double.parseDouble(min));
                }

                if (jsonNum != null && !jsonNum.isNull(maxKey)) {
                    String max = jsonNum.getString(maxKey);
                    editText.setmax(Double.parseDouble(max));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 产生分割线控件
     */
    public View createDivider(Activity context) {
        View view = new View(context);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context,
                0.5f));
        // The line is 0.5 dp tall and inset 15 dp on both sides.
        vlp.setMargins(NetworkUtil2.dpToPx(context, 15), 0,
                NetworkUtil2.dpToPx(context, 15), 0);
        view.setLayoutParams(vlp);
        view.setBackgroundColor(context.getResources().getColor(R.color.main_tabbar_line));
        return view;
    }

    public View createMarginDivider(Activity context, int l, int t, int r, int b) {
        View view = new View(context);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context,
                0.5f));
        // Unlike createDivider, these margins go to setMargins unchanged, so callers pass pixels,
        // not dp.
        vlp.setMargins(l, t, r, b);
        view.setLayoutParams(vlp);
        view.setBackgroundColor(context.getResources().getColor(R.color.main_tabbar_line));
        return view;
    }

    /**
     * 用于toElement将original和值交换
     */
    public void swapOriginalValue(Element ele) {
        // After the swap, "original" holds the widget's current value and "value" holds the old
        // snapshot; for example, original "a" and value "b" become original "b" and value "a". The
        // calendar widgets then overwrite "value" with the text from their views.
        String original = ele.attributeValue("original");
        ele.addAttribute("original", ele.attributeValue("value"));
        ele.addAttribute("value", original);
    }

    public abstract boolean addDetailView(Activity context, LinearLayout layout);

    public abstract void addToLayout(Activity context, LinearLayout layout);

    public abstract String getDisplayValue();

    public abstract String getLabel();

    public abstract String getValueForColumn(String key);

    public abstract void reset();

    public abstract String getErrorMessage(Context context);

    public abstract void loadOriginal();

    public abstract void setValue(String val);

    public abstract Element toElement();

    public abstract boolean isEmpty2();

    public static View createIndentedDivider(Context context, float dp) {
        View line = new View(context);
        LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 0.5f));
        // Only the left margin is set, converted from dp, so the line starts indented and runs to
        // the right edge. It uses ts_line_color rather than main_tabbar_line.
        lineLp.setMargins(NetworkUtil2.dpToPx(context, dp), 0, 0, 0);
        line.setLayoutParams(lineLp);
        line.setBackgroundColor(context.getResources().getColor(
                R.color.ts_line_color));
        return line;
    }
}
