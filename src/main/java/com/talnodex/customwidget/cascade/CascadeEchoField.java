/*
 * Shows one cascade dictionary field and its echo rows: the field's XML element names a
 * "table.column" source, comma lists of show fields, save fields and titles, and an optional
 * selector title. addToLayout builds the editable rows. setValue fills the selector's choice list
 * with the children of a code. onSelect or setSelection stores the chosen code, and loadEchoValues
 * copies that record's columns into the echo rows. toElement writes the code and the echo values
 * into comma-joined "value" and "infoValue" attributes, and addDetailView splits "infoValue" back
 * out by position for read-only display.
 */
package com.talnodex.customwidget.cascade;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.dao.CasListItem;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DictionaryQueryHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class CascadeEchoField extends WidgetItem implements DialogHelper.OnItemSelectListener {

    /**
     * Set by addToLayout or addDetailView. The dictionary queries and the selection dialog both
     * need it, so those methods must run before setValue, setSelection or onSelect.
     */
    private Activity activity;
    private LinearLayout cascadeContainer;
    private LinearLayout echoContainer;
    private TextView contentView;
    /**
     * Parallel to saveFieldNames, showFieldNames and displayNames, so index i means the same field
     * in all of them. It stays null when addToLayout finds the three arrays missing or of
     * different lengths.
     */
    private EditText[] echoEdits;
    private TextView[] echoViews;

    private String metadataTable = "";                // 级联字段的表名
    private String metadataColumn = "";                // 级联字段的列名
    private String[] showFieldNames;                // 显示的字段名数组
    /**
     * The raw comma list behind saveFieldNames, left public as read from the element.
     */
    public String saveFields = null;
    private String[] saveFieldNames;                // 保存的字段名数组
    private String[] displayNames;                    // 回显的中文名字
    private String echoDisplayNames;                    // 回显的中文名字

    private TextView selectorView;
    private TextView[] detailViews;
    /**
     * Stays null until a selection, setSelection or reset assigns it. toElement writes it as the
     * first item of "value".
     */
    public String selectedCode;
    private TextWatcher watcher;
    private String watchedCode;
    private String watchedName;

    /**
     * The source attribute is split on dots. With fewer than two parts, metadataTable and
     * metadataColumn stay "", and every later dictionary query runs against empty names.
     */
    public CascadeEchoField(Element element) {
        super(element);
        super.modeEnabled = true;
        String f = element.attributeValue("source_metadata_column_code");
        String[] arr = f.split("\\.");
        if (arr.length > 1) {
            metadataTable = arr[0];
            metadataColumn = arr[1];
        }
        String s = element.attributeValue("casCadeShowFields");
        if (s != null && !TextUtils.isEmpty(s)) {
            showFieldNames = s.split("\\,");
        }
        saveFields = element.attributeValue("saveCasCadeShowFields");
        if (saveFields != null && !TextUtils.isEmpty(saveFields)) {
            saveFieldNames = saveFields.split("\\,");
        }
        s = element.attributeValue("casCadeShowFieldDisplayNames");
        if (s != null && !TextUtils.isEmpty(s)) {
            displayNames = s.split("\\,");
        }
        s = element.attributeValue("echoDisplanNames");
        echoDisplayNames = s;
    }

    @Override
    public void addToLayout(Activity activity, LinearLayout container) {
        this.activity = activity;
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.tsctrl_cascade_echotextview, null);
        container.addView(root);
        contentView = (TextView) root.findViewById(R.id.tstextview_content);
        cascadeContainer = (LinearLayout) root.findViewById(R.id.ll_cascade);
        // The selector row appears only when a selector title is configured. Its inflated TextView
        // then replaces the one created here.
        if (echoDisplayNames != null && !echoDisplayNames.isEmpty()) {
            selectorView = new TextView(activity);
            addCascadeTitle(activity, cascadeContainer, echoDisplayNames);
        }
        echoContainer = (LinearLayout) root.findViewById(R.id.ll_echo);
        // Echo rows are built only when titles, save fields and show fields line up one to one,
        // because index i is used in all three arrays.
        if (displayNames != null && saveFieldNames != null && showFieldNames != null
                && displayNames.length == saveFieldNames.length
                && displayNames.length == showFieldNames.length) {
            echoEdits = new EditText[displayNames.length];
            echoViews = new TextView[displayNames.length];
            for (int i = 0; i < echoEdits.length; i++) {
                addEchoField(activity, echoContainer, displayNames[i], "", i);
                // The watcher is attached only to rows whose save field matches one of the watched
                // names, so setWatcher has to be called before addToLayout for it to take effect.
                if (watcher != null && (saveFieldNames[i].equals(watchedCode) || saveFieldNames[i].equals(watchedName))) {
                    echoEdits[i].addTextChangedListener(watcher);
                }
            }
        }

    }

    /**
     * Only stores the watcher and the two field names; addToLayout does the attaching.
     */
    public void setWatcher(TextWatcher watcher, String watchedCode, String watchedName) {
        this.watcher = watcher;
        this.watchedCode = watchedCode;
        this.watchedName = watchedName;
    }

    private void addCascadeTitle(Activity activity, LinearLayout container, String title) {
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.echo_cascade_tstextview, null);
        ((TextView) root.findViewById(R.id.tstextview_title)).setText(title);
        selectorView = (TextView) root.findViewById(R.id.ts_spinner);
        container.addView(root);
    }

    private void addEchoField(Activity activity, LinearLayout container, String title, String value, int i) {
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.echo_tstextview_new, null);
        ((TextView) root.findViewById(R.id.tstextview_title)).setText(title);
        echoEdits[i] = (EditText) root.findViewById(R.id.tstextview_content);
        echoViews[i] = (TextView) root.findViewById(R.id.tv_echo_content);
        // Only the supply price column gets the numeric keypad and the two-decimal limit; every
        // other echo row accepts free text.
        if (showFieldNames[i].contains("v30_md_product.supply_price")) {
            applyDecimalFilter(echoEdits[i]);
        }
        echoEdits[i].setText(value);
        echoViews[i].setText(value);
        container.addView(root);
    }

    private void applyDecimalFilter(EditText v) {
        //只允许数字键盘和第二位小数
        v.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        // Returning null keeps the typed text as is, and returning a shorter
                        // sequence drops its tail.
                        CharSequence str = null;
                        String price = source.toString();
                        if (price.equals("")) return str;
                        String leftDot = dest.toString();
                        String[] dotArray = leftDot.split("\\.");
                        if (dotArray.length > 1) {
                            int dotLength = dotArray[1].length();
                            // This equals the digits already after the dot minus one. For dest
                            // "1.23", dotIndex is 1, so a single typed digit is cut to an empty
                            // sequence and rejected. For dest "1.2", dotIndex is 0 and the second
                            // decimal is accepted. The check uses the whole existing text, not the
                            // cursor position.
                            int dotIndex = dotLength + 1 - 2;
                            if (dotIndex > 0) {
                                str = source.subSequence(start, end - dotIndex);
                            }
                        }
                        return str;
                    }
                }
        });
        v.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private void addDetailEcho(Activity activity, LinearLayout container, String title, String value, int i) {
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.echo_tstextview, null);
        ((TextView) root.findViewById(R.id.tv_title)).setText(title);
        detailViews[i] = (TextView) root.findViewById(R.id.tv_content);
        detailViews[i].setText(value);
        container.addView(root);
    }

    private void addDetailTitle(Activity activity, LinearLayout container, String title) {
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.echo_tstextview, null);
        ((TextView) root.findViewById(R.id.tv_title)).setText(title);
        selectorView = (TextView) root.findViewById(R.id.tv_content);
        container.addView(root);
    }

    @Override
    public Element toElement() {
        // Works on a copy, so the widget's own element keeps its attributes.
        Element ele = element.createCopy();
        swapOriginalValue(ele);

        // With code "A1" and echo texts "5" and "", the result is "A1,5,0". Empty echo rows are
        // written as "0", and the trailing comma is cut after the loop.
        String values = selectedCode + ",";
        String initialValues = "";
        for (EditText edit : echoEdits) {
            String content = edit.getText().toString();
            if (content == null || content.isEmpty()) {
                initialValues += "0,";
            } else {
                initialValues += content + ",";
            }
        }
        values += initialValues;
        values = values.substring(0, values.length() - 1);
        ele.addAttribute("value", values);
        // The layout is the parent text, the selector text, then the same echo values, for example
        // "Parent,Area,5,0". addDetailView reads these back by position, so a comma inside any
        // text moves every later item.
        values = contentView.getText().toString() + "," + selectorView.getText().toString() + ",";
        values += initialValues;
        values = values.substring(0, values.length() - 1);
        ele.addAttribute("infoValue", values);
        return ele;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getDisplayValue() {
        return contentView.getText().toString();
    }

    @Override
    public String getValueForColumn(String column) {
        // The widget's own column returns the parent text shown in contentView. Other columns go
        // to the echo row whose save field name matches.
        if (column.equals(metadataColumnCode)) {
            return contentView.getText().toString();
        } else {
            for (int i = 0; i < saveFieldNames.length; i++) {
                if (saveFieldNames[i].equals(column)) {
                    return echoEdits[i].getText().toString();
                }
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // Clears the code, the parent text and the echo inputs. The selector text and the
        // echoViews labels keep their current contents.
        selectedCode = "";
        contentView.setText("");
        for (EditText edit : echoEdits) {
            edit.setText("");
        }
    }

    @Override
    public String getErrorMessage(Context context) {
        String validation = element.attributeValue("validation");
        if (null != validation && !"".equals(validation)) {
            try {
                JsonObject2 validationJson = new JsonObject2(validation);
                if (!validationJson.isNull("notnull")) {
                    // Only an empty-string code counts as missing. A code that was never assigned
                    // is null and does not match here.
                    if ("".equals(selectedCode)) {
                        return "不允许为空";
                    }
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public boolean addDetailView(Activity activity, LinearLayout container) {
        LinearLayout root = (LinearLayout) View.inflate(activity, R.layout.detail_tsechocascadetextview, null);
        this.activity = activity;

        String original = element.attributeValue("original");
        String label = "";
        try {
            JsonObject2 originalJson = new JsonObject2(original);
            label = originalJson.getString("text");
        } catch (JsonException e1) {
            e1.printStackTrace();
        }
        ((TextView) root.findViewById(R.id.echo_detail_title)).setText(label);
        LinearLayout cascade = (LinearLayout) root.findViewById(R.id.ll_cascade_detail);
        // addDetailTitle points selectorView at the detail row, so a data[1] value can only be
        // shown when a selector title is configured.
        if (echoDisplayNames != null) {
            addDetailTitle(activity, cascade, echoDisplayNames);
        }
        LinearLayout echo = (LinearLayout) root.findViewById(R.id.ll_echo_detail);
        if (displayNames != null) {
            detailViews = new TextView[displayNames.length];
            for (int i = 0; i < displayNames.length; i++) {
                addDetailEcho(activity, echo, displayNames[i], "", i);
            }
        }
        String v = "";
        if (element.attribute("infoValue") != null) {
            v = element.attributeValue("infoValue");
            if (v != null && !v.isEmpty()) {
                // Splitting drops trailing empty items. With "P,A,5,0" the parent is "P", the
                // selector is "A" and the details are "5" and "0". Item i+2 goes to detail row i.
                String[] data = v.split("\\,");
                if (data.length > 2) {
                    ((TextView) root.findViewById(R.id.echo_detail_content)).setText(data[0]);
                    selectorView.setText(data[1]);
                    // 从第三项起为各回显字段的值
                    for (int i = 2; i < data.length; i++) {
                        detailViews[i - 2].setText(data[i]);
                    }
                } else if (data.length == 2) {
                    ((TextView) root.findViewById(R.id.echo_detail_content)).setText(data[0]);
                    selectorView.setText(data[1]);
                } else if (data.length == 1) {
                    ((TextView) root.findViewById(R.id.echo_detail_content)).setText(data[0]);
                }
            }
        }

        // With no "infoValue", or an empty one, the inflated view is never added and the caller is
        // told nothing was shown.
        if (TextUtils.isEmpty(v)) {
            return false;
        } else {
            container.addView(root);
            return true;
        }
    }


    @Override
    public void loadOriginal() {

    }

    /**
     * keys and values are parallel comma lists. Values "1," split to one item against two keys, so
     * nothing is restored. A matching key with an empty value leaves the row's current text.
     */
    public void restoreEcho(String keys, String values) {
        if (keys != null && values != null) {
            String[] echoField = keys.split("\\,");
            String[] echoValue = values.split("\\,");
            if (echoField.length == echoValue.length) {
                for (int i = 0; i < saveFieldNames.length; i++) {
                    String saveName = saveFieldNames[i];
                    int j = 0;
                    for (String echo : echoField) {
                        if (saveName.equals(echo)) {
                            if (!echoValue[j].isEmpty()) {
                                echoEdits[i].setText(echoValue[j]);
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    /**
     * With origin set, the selector shows the name looked up for the code and contentView shows
     * the helper's parent code. The echo rows are then reloaded for the same code.
     */
    public void setSelection(String id, boolean origin) {
        if (origin) {
            selectedCode = id;
            DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);
            String areaValue = helper.queryFieldByCode(metadataTable, metadataColumn, id);

            selectorView.setText(areaValue);
            String parentValue = helper.getParentCode(metadataTable, metadataColumn, id);
            contentView.setText(parentValue);

            loadEchoValues(id);
        } else {
            loadOriginal();
        }

    }

    /**
     * The items are those whose "parentCode" equals value. They are kept as the selector's tag so
     * onSelect can map a dialog position back to an item's code.
     */
    @Override
    public void setValue(String value) {
        DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);
        String areaValue = helper.queryFieldByCode(metadataTable, metadataColumn, value);
        contentView.setText(areaValue);
        List<com.talnodex.dao.CasListItem> items = helper.queryAreaList(metadataTable, metadataColumn, "parentCode", value);
        if (echoDisplayNames != null && !echoDisplayNames.isEmpty()) {
            List<String> data = new ArrayList<>();
            for (com.talnodex.dao.CasListItem item : items) {
                data.add(item.getName());
            }
            selectorView.setTag(items);
            final List<String> finalData = data;
            selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // The dialog is opened on the parent activity when there is one, otherwise on
                    // the activity itself.
                    DialogHelper.getInstance(activity.getParent() != null ? activity.getParent() : activity)
                            .showSelectDialog("请选择", 0, finalData, CascadeEchoField.this);
                }
            });
        }
        helper.release();
    }

    private void loadEchoValues(String id) {
        DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);
        if (showFieldNames == null || showFieldNames.length == 0) {
            return;
        }
        String[] endName = new String[showFieldNames.length];
        // Keeps the part after the first dot, so "v30_md_product.supply_price" becomes
        // "supply_price". Every show field must contain a dot.
        for (int i = 0; i < showFieldNames.length; i++) {
            endName[i] = showFieldNames[i].split("\\.")[1];
        }
        // The returned array is read by echo row index, so the query must return values in the
        // same order as endName.
        String[] columnValues = helper.queryColumns(metadataTable, endName, id);
        for (int i = 0; i < echoEdits.length; i++) {
            echoEdits[i].setText(columnValues[i]);
            echoViews[i].setText(columnValues[i]);
        }
        helper.release();
    }

    @Override
    public boolean isEmpty2() {
        // Empty means no code has been chosen; reset sets this state.
        return selectedCode.isEmpty();
    }

    @Override
    public void onSelect(int position) {
        // position indexes the list that setValue stored on the selector's tag, so setValue must
        // have run first.
        List<com.talnodex.dao.CasListItem> items = (List<com.talnodex.dao.CasListItem>) selectorView.getTag();
        selectedCode = items.get(position).getCode();
        loadEchoValues(selectedCode);
    }
}
