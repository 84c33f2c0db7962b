/*
 * Builds a dictionary-backed lookup field. The user either types into an AutoCompleteTextView that
 * fuzzy-searches a code/name dictionary table, or taps the right-hand arrow to pick from a
 * single-choice dialog. Either path stores the chosen entry's code in selectedValue and fills
 * extra read-only rows with that entry's cascade columns. The constructor parses the source table,
 * column and cascade settings from the element. addToLayout must run before the value methods,
 * because it binds inputField and callback, the host activity that serves as the query context and
 * receives onValueSelected.
 */
package com.talnodex.customwidget.cascade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.convertible.CarameCallBack;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.widget.AutoCompleteAdapter;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DictionaryQueryHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * Implements the dialog's select listener, so the single-choice dialog reports the picked index
 * through onSelect.
 */
public class TsEditTextSearch extends WidgetItem implements
        DialogHelper.OnItemSelectListener {
    public AutoCompleteTextView inputField;
    private TextView valueView;
    private CarameCallBack callback;
    private String text = "";
    private int selectedIndex = 0;
    LinkedHashMap<String, String> selectionMap = new LinkedHashMap<String, String>();// 返回的搜索结果，选择时给出
    LinkedHashMap<String, String> suggestionMap = new LinkedHashMap<String, String>();// 返回的搜索结果，自动补全时给出
    /**
     * Keys of suggestionMap in iteration order. The adapter is built from this array, so a
     * dropdown position maps back to a code through it.
     */
    private String suggestionKeys[] = null;
    private String sourceTable = "";
    private String sourceColumn = "";
    private String selectedValue = "";// 点中该条结果时选中对象的ID
    private AlertDialog dialog = null;
    /**
     * Names listed in the dialog, in selectionMap key order, so an index from onSelect maps back
     * to a key.
     */
    List selectedNames = new ArrayList();

    /**
     * displayNames gives the cascade row titles, fieldCodes the table.column codes queried for
     * them, and contentViews the value views of those rows; all three are used index by index.
     */
    private String[] displayNames;
    private String[] fieldCodes;
    private TextView[] contentViews;

    // 约束条件，限定动态控件的数据范围
    private String constraintCondition = "";

    /**
     * source_metadata_column_code is split on dots into table and column; "tbl.name" gives table
     * "tbl" and column "name", and without a dot both stay empty. fieldCodes is only set when
     * display names are set too, so cascade filling needs titles.
     */
    public TsEditTextSearch(Element element) {
        super(element);
        modeEnabled = true;
        String columnCode = element.attributeValue("source_metadata_column_code");
        String[] parts = columnCode.split("\\.");
        if (parts.length > 1) {
            this.sourceTable = parts[0];
            this.sourceColumn = parts[1];
        }
        String displayNameString = element.attributeValue("casCadeShowFieldDisplayNames");
        if (!TextUtils.isEmpty(displayNameString))
            this.displayNames = displayNameString.split("\\,");

        String fieldString = element.attributeValue("casCadeShowFields");
        if (!TextUtils.isEmpty(displayNameString) && !TextUtils.isEmpty(fieldString))
            this.fieldCodes = fieldString.split("\\,");

        if (this.sourceTable.equals("v30_md_distributor")) // 客户选择对应的字典 v30_md_distributor 需替换为 v30_md_customer
            this.sourceTable = "v30_md_customer";

        if (element.attribute("constraintCondition") != null)
            this.constraintCondition = element
                    .attributeValue("constraintCondition");
    }

    /**
     * original is parsed without the '{' pre-check used in TsEditText. The infoValue attribute is
     * shown as-is, while the text attribute holds a code that is looked up in the dictionary
     * before display. The row is added whenever either value is non-empty.
     */
    @Override
    public boolean addDetailView(Activity activity, LinearLayout container) {
        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.detail_tstextview, null);
        boolean hasValue = false;
        String original = element.attributeValue("original");// 获取原始数据
        try {
            JsonObject2 jsonObject2 = new JsonObject2(original);
            this.text = jsonObject2.getString("text");
        } catch (JsonException e2) {
            e2.printStackTrace();
        }

        ((TextView) layout.findViewById(R.id.tstextview_title))
                .setText(this.text);// 设置该项的文本值

        // 读取value值
        String infoValue = "";
        if (element.attribute("infoValue") != null) {
            infoValue = element.attributeValue("infoValue");
            if (infoValue != null) {
                ((TextView) layout.findViewById(R.id.tstextview_content))
                        .setText(infoValue);// 设置info值
            }
        } else if (element.attribute("text") != null) {
            infoValue = element.attributeValue("text");
            DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);

            if (infoValue != null) {
                ((TextView) layout.findViewById(R.id.tstextview_content))
                        .setText(helper.queryFieldByCode(this.sourceTable,
                                this.sourceColumn, infoValue));// 将编号码转换为文本值
            }
        }

        if (!TextUtils.isEmpty(infoValue)) {
            container.addView(layout);
            hasValue = true;
        }

        return hasValue;
    }

    @Override
    public void addToLayout(Activity activity, LinearLayout layout) {
        LinearLayout newLayout = (LinearLayout) View.inflate(activity,
                R.layout.tsctrl_tsedittextsearch, null);
        layout.addView(newLayout);
        // The host activity must implement CarameCallBack, or this cast throws ClassCastException.
        this.callback = (CarameCallBack) activity;

        inputField = (AutoCompleteTextView) newLayout
                .findViewById(R.id.tsets_edit);
        // With a threshold of 1, suggestions appear after a single typed character.
        inputField.setThreshold(1);
        // 点击右侧箭头时，显示所有条目
        inputField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean tag = false;
                UserTrackLogger.warnDeprecatedClick(v, "列表");
                if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起
                    // The arrow zone runs from width minus total right padding minus right padding
                    // up to the width. For example, width 400, total right padding 60 and padding
                    // 10 give 330 < x < 400. Returning true there consumes the up event.
                    if (event.getX() > inputField.getWidth()
                            - inputField.getTotalPaddingRight()
                            - inputField.getPaddingRight()
                            && event.getX() < inputField.getWidth()) { // 向右箭头
                        tag = true;
                    }
                    if (tag) {
                        showSelectDialog();
                    }
                }
                return tag;
            }
        });

        this.inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // isPerformingCompletion is true while the view swaps in a picked suggestion, so
                // only the cascade rows refresh; onItemClick then sets selectedValue and fills
                // them again. Ordinary edits run a new query instead.
                if (inputField.isPerformingCompletion()) {
                    fillCascadeFields();
                } else {
                    querySuggestions(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // position indexes suggestionKeys, the same array the adapter was built from. The
                // size check skips positions that the current map does not cover.
                if (suggestionMap.size() > position) {
                    selectedValue = suggestionMap
                            .get(suggestionKeys[position]);
                    fillCascadeFields();
                }
            }

        });

        // The value JSON supplies the title. On a parse failure, text keeps its earlier value.
        String value = element.attributeValue("value");
        try {
            JsonObject2 jsonObject2 = new JsonObject2(value);
            this.text = jsonObject2.getString("text");
        } catch (JsonException e) {
            e.printStackTrace();
        }

        valueView = (TextView) newLayout.findViewById(R.id.tsets_textview);
        valueView.setText(text);

        // One cascade row per display name is appended below the input, starting with empty
        // content.
        if (displayNames != null) {
            contentViews = new TextView[displayNames.length];
            for (int i = 0; i < contentViews.length; i++) {
                addCascadeView(activity, newLayout, displayNames[i], "", i);
            }
        }

    }

    private void addCascadeView(Activity activity,
                                LinearLayout container, String title, String content, int index) {
        LinearLayout newLayout = (LinearLayout) View.inflate(activity,
                R.layout.echo_tstextview, null);
        ((TextView) newLayout.findViewById(R.id.tstextview_title))
                .setText(title);// 动态添加的级联选择字段名
        // The row's value view is stored at its index, so fillCascadeFields can later write the
        // query result for the same position.
        contentViews[index] = (TextView) newLayout
                .findViewById(R.id.tstextview_content);
        contentViews[index].setText(content);// 动态添加的级联选择的数值
        container.addView(newLayout);
    }

    /**
     * 根据文本框中已有数据，查询相似数据作为自动补全的候选项
     */
    private void querySuggestions(String roughValue) {
        DictionaryQueryHelper helper = new DictionaryQueryHelper(this.callback);
        // Every keystroke runs a fuzzy query and replaces the adapter. Clearing the text, or
        // editing it away from the chosen entry's name, also clears selectedValue and the cascade
        // fields.
        suggestionMap = helper.searchCodeNameMapFuzzy(
                this.sourceTable, this.sourceColumn, roughValue, this.constraintCondition);
        // Name of the current selection, compared with the typed text below to decide whether the
        // selection still holds.
        String selectedName = helper.queryFieldByCode(this.sourceTable, this.sourceColumn, this.selectedValue);

        // The helper is released before the adapter is built; only the returned map is used
        // afterwards.
        helper.release();
        Set<String> keys = suggestionMap.keySet();
        suggestionKeys = new String[suggestionMap.size()];
        int i = 0;
        for (String key : keys) {
            suggestionKeys[i++] = key;
        }
        if (suggestionKeys != null && suggestionKeys.length >= 0) {
            AutoCompleteAdapter adapter = new AutoCompleteAdapter(this.callback,
                    R.layout.autoedittext_item_layout, suggestionKeys);
            inputField.setAdapter(adapter);
        }
        if ("".equals(roughValue) || !roughValue.equals(selectedName)) {
            this.selectedValue = "";
            fillCascadeFields();
        }
    }

    /**
     * 显示选择对话框，通过匹配该栏输入文本去查询
     */
    @SuppressLint("NewApi")
    private void showSelectDialog() {
        // Each opening queries searchCodeNameMap again with the current input text and the
        // constraint, so the list follows what has been typed.
        if (dialog == null || !dialog.isShowing()) {
            DictionaryQueryHelper helper = new DictionaryQueryHelper(
                    this.callback);
            selectionMap = helper.searchCodeNameMap(this.sourceTable,
                    this.sourceColumn, this.inputField.getText().toString(), this.constraintCondition);

            helper.release();

            Set<String> keys = selectionMap.keySet();
            // The names are rebuilt in selectionMap key order, so a dialog index maps straight
            // back to a key.
            if (selectedNames.size() > 0) {
                selectedNames.clear();
            }
            for (String key : keys) {
                selectedNames.add(key);
            }

            // The dialog opens with the first entry preselected, and a child activity's parent
            // hosts it.
            selectedIndex = 0;
            if (this.callback.getParent() != null) {
                DialogHelper.getInstance(this.callback.getParent()).showSingleChoiceDialog("请选择：",
                        selectedIndex, selectedNames, this);
            } else
                DialogHelper.getInstance(this.callback).showSingleChoiceDialog("请选择：",
                        selectedIndex, selectedNames, this);
        }
    }

    @Override
    public void onSelect(int index) {
        // setText below fires the watcher, which runs querySuggestions. selectedValue has already
        // been set, so it survives as long as the dictionary returns the same name for that code.
        this.selectedIndex = index;
        if (selectionMap.size() > this.selectedIndex) {
            this.selectedValue = selectionMap.get(selectedNames
                    .get(this.selectedIndex));
            this.inputField.setText(selectedNames.get(this.selectedIndex)
                    .toString());
            fillCascadeFields();
            this.callback.onValueSelected(this.selectedValue);
        }
    }

    /**
     * 按 fieldCodes 中的字段查询选中项的级联字段值，查询结果的顺序与所指定的查询列顺序对应，
     * 之后将对应的值设置进动态View的显示值中。
     */
    private void fillCascadeFields() {
        // Each fieldCodes entry is split at dots and its second part is the column queried;
        // "tbl.city" asks for "city". Results are written to contentViews by index. An empty
        // selectedValue still runs the query, and its results overwrite the rows.
        DictionaryQueryHelper helper = new DictionaryQueryHelper(this.callback);
        System.out.println(this.fieldCodes);
        if (this.fieldCodes != null) {
            String[] cascadeFields = new String[this.fieldCodes.length];
            for (int i = 0; i < this.fieldCodes.length; i++) {
                cascadeFields[i] = this.fieldCodes[i].split("\\.")[1];
            }

            String[] contentStrings = helper.queryColumns(this.sourceTable,
                    cascadeFields, this.selectedValue);
            for (int i = 0; i < contentViews.length; i++) {
                contentViews[i].setText(contentStrings[i]);
            }
            helper.release();
        }
    }


    /**
     * Title, two spaces, then the shown name rather than the stored code.
     */
    @Override
    public String getDisplayValue() {
        return this.text + "  " + inputField.getText().toString();
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public String getValueForColumn(String columnName) {
        // The matching column gets the visible name, while toElement stores the code under value.
        if (columnName.equals(this.metadataColumnCode)) {
            return inputField.getText().toString();
        }
        return null;
    }

    @Override
    public void reset() {
        // Setting empty text fires the watcher, whose empty-text branch also clears the cascade
        // rows.
        this.selectedValue = "";
        this.inputField.setText("");
    }

    @Override
    public String getErrorMessage(Context context) {
        // 列表是否可为空由validation决定，如其为空不做验证
        String validation = element.attributeValue("validation");
        // Only a validation JSON with a non-null notnull key can raise an error. Text typed
        // without picking an entry leaves selectedValue empty and therefore still fails.
        if (validation != null && !"".equals(validation)) {
            JsonObject2 validationJson;
            try {
                validationJson = new JsonObject2(validation);
                String notNull = "notnull";
                if (!validationJson.isNull(notNull)) {
                    if ("".equals(this.selectedValue))
                        return this.text + " 不允许为空";
                }
            } catch (JsonException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    @Override
    public void loadOriginal() {

        String originalValue = element.attributeValue("original"); // 读取原始值
        // original holds a code. It becomes selectedValue and its name is shown; the watcher's
        // query then keeps the selection because the shown name matches.
        if (originalValue != null && !originalValue.equals("")) {
            DictionaryQueryHelper helper = new DictionaryQueryHelper(this.callback);
            this.selectedValue = originalValue;
            originalValue = helper.queryFieldByCode(this.sourceTable, this.sourceColumn, originalValue);
            inputField.setText(originalValue);
            fillCascadeFields();
        }
    }

    @Override
    public Element toElement() {
        Element returnElement = this.element.createCopy();
        this.swapOriginalValue(returnElement);
        // value receives the selected code and infoValue the shown name, which addDetailView
        // prefers when displaying the saved field.
        returnElement.setAttributeValue("value", selectedValue);
        returnElement.addAttribute("infoValue", inputField.getText().toString());
        return returnElement;
    }

    @Override
    public void setValue(String value) {
        if (value == null || value.equals(""))
            return;
        DictionaryQueryHelper helper = new DictionaryQueryHelper(this.callback);
        this.selectedValue = value;
        // A threshold of 200 keeps the dropdown from opening while the name is set
        // programmatically, for names under 200 characters. The threshold then returns to 1, with
        // the caret placed at the end.
        inputField.setThreshold(200);
        value = helper.queryFieldByCode(this.sourceTable, this.sourceColumn, value);
        inputField.setText(value);

        inputField.setSelection(value.length());
        inputField.setThreshold(1);

        fillCascadeFields();
    }

    @Override
    public boolean isEmpty2() {
        // Empty means no code is selected, even when the field shows text.
        return "".equals(selectedValue);
    }
}
