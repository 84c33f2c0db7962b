/*
 * Shows a multi-level cascade of dropdowns over one dictionary table, where each level lists the
 * children of the item chosen one level up. addToLayout reads the level count and the source,
 * builds one DropdownList and one CasListAdapter per level, and loads the top level with parent
 * code "-1". Selecting an item records its code and name in values[level], clears the deeper
 * levels and loads the next level from that code. refreshSpinners enables the levels that have
 * data up to the current one and disables and empties the rest. toElement joins the chosen names
 * with "-", and loadOriginal matches such a string back level by level.
 */
package com.talnodex.customwidget.cascade;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CasListAdapter;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.dao.CasListItem;
import com.talnodex.sales.R;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DictionaryQueryHelper;
import com.talnodex.widget.DropdownList;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 级联下拉菜单(多级)
 */
public class CascadeSpinnerField extends WidgetItem {

    private DropdownList[] spinners = null;            // 下拉列表
    private CasListAdapter[] adapters = null;        // 下拉列表的适配器
    /**
     * One row per level: [0] is the item code and [1] its name. Unselected levels hold null.
     */
    private String[][] values;                        // 选中项的具体值
    private String metadataTable = "";                // 元数据表名
    private String metadataColumn = "";                // 元数据列名
    private String selectedCode = "";                // 选中项的代码
    private Activity activity = null;
    private String labelText = "";
    private String selectedName = "";
    /**
     * Sizes spinners, adapters and values. It stays 0 when neither the "value" JSON nor
     * "input_cas_cade_level" gives a count, and then no dropdowns are built.
     */
    private int levels = 0;                            // 级联级数

    /**
     * With fewer than two dot-separated parts, the table and column stay "". addToLayout can still
     * override them.
     */
    public CascadeSpinnerField(Element element) {
        super(element);
        String s = element.attributeValue("source_metadata_column_code");
        String[] strArr = s.split("\\.");
        if (strArr.length > 1) {
            metadataTable = strArr[0];
            metadataColumn = strArr[1];
        }
    }

    @Override
    public void addToLayout(Activity activity, LinearLayout container) {
        // Dropdowns and dictionary queries use the parent activity when there is one.
        this.activity = activity.getParent() != null ? activity.getParent() : activity;

        String value = element.attributeValue("value");
        try {
            JsonObject2 obj = new JsonObject2(value);
            if (!obj.isNull("levels")) {
                levels = Integer.parseInt(obj.getString("levels"));
            }
            if (!obj.isNull("text")) {
                labelText = obj.getString("text");
            }
            if (!obj.isNull("cas_cade_show_field")) {
                String[] strArr = obj.getString("cas_cade_show_field").split("\\.");
                if (strArr.length > 1) {
                    metadataTable = strArr[0];
                    metadataColumn = strArr[1];
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        // This element attribute is applied after the JSON, so it wins over "cas_cade_show_field"
        // inside "value". The same holds for "input_cas_cade_level" over "levels".
        String s = element.attributeValue("cas_cade_show_field");
        if (s != null) {
            String[] strArr = s.split("\\.");
            if (strArr.length > 1) {
                metadataTable = strArr[0];
                metadataColumn = strArr[1];
            }
        }
        s = element.attributeValue("input_cas_cade_level");
        if (s != null) {
            // Unlike the JSON block above, a non-numeric attribute here is not caught.
            levels = Integer.parseInt(s);
        }
        // The arrays must exist before addSpinners, which fills them and stops early if spinners
        // is null.
        spinners = new DropdownList[levels];
        adapters = new CasListAdapter[levels];
        values = new String[levels][2];

        LinearLayout linearLayout = (LinearLayout) View.inflate(this.activity, R.layout.tsctrl_caslist_tsspinner, null);
        TextView t = (TextView) linearLayout.findViewById(R.id.spinner_textview);
        t.setText(labelText);
        LinearLayout spinners = (LinearLayout) linearLayout.findViewById(R.id.spinner_layout);
        addSpinners(spinners, levels);
        container.addView(linearLayout);

        resetAdapters();
        // 加载第一级的数据
        loadLevel(0, "-1");
    }

    /**
     * 重置适配器
     */
    private void resetAdapters() {
        // Level 0 keeps its items. Deeper levels are emptied, and the loop stops at the first
        // adapter not yet created.
        for (int i = 0; i < levels; i++) {
            if (adapters == null) {
                return;
            }
            if (adapters[i] == null) {
                break;
            }
            if (i != 0) {
                adapters[i].clear();
                adapters[i].notifyDataSetChanged();
            }
        }
        refreshSpinners(0);
    }

    /**
     * 当前级及之前的级有数据时可点击,之后的级禁用并清空
     */
    private void refreshSpinners(int textViewPosition) {
        // A position at or past levels changes nothing. With 3 levels and position 1, levels 0 and
        // 1 become clickable only if they hold items, and level 2 is disabled and emptied.
        if (textViewPosition < levels) {
            for (int i = 0; i <= textViewPosition; i++) {
                if (adapters[i].getCount() < 1) {
                    spinners[i].setClickable(false);
                    spinners[i].setBackgroundResource(R.drawable.spinner_disable_bg);
                } else {
                    spinners[i].setClickable(true);
                    spinners[i].setBackgroundResource(R.drawable.spinner_normal_bg);
                }
            }
            for (int i = textViewPosition + 1; i < levels; i++) {
                spinners[i].setClickable(false);
                spinners[i].setBackgroundResource(R.drawable.spinner_disable_bg);
                adapters[i].clear();
                adapters[i].notifyDataSetChanged();
            }

        }
    }

    /**
     * 生成各级下拉列表
     */
    private void addSpinners(LinearLayout ll, int levels) {
        for (int i = 0; i < levels; i++) {
            if (spinners == null) {
                return;
            }
            final LinearLayout l = (LinearLayout) View.inflate(activity,
                    R.layout.tsctrl_spinner, null);
            spinners[i] = (DropdownList) l.findViewById(R.id.dropdownList);
            // The handler below reads this index back through parent.getTag() to learn which level
            // fired.
            spinners[i].setListTag(i);
            ArrayList<CasListItem> data = new ArrayList<CasListItem>();
            adapters[i] = new CasListAdapter(activity.getLayoutInflater(), data);
            spinners[i].setAdapter(adapters[i]);
            ll.addView(l);
            spinners[i].setListener(new DropdownList.OnItemSelectListener() {
                @Override
                @Instrumented
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemSelected(this, parent, view, position, id);
                    int level = (Integer) parent.getTag();
                    CasListItem item = adapters[level].getCasItem(position);
                    String selkey = item.getCode();        // 选中项的代码
                    String selValue = item.getName();
                    // selectedCode and selectedName always follow the most recent pick, whatever
                    // its level.
                    selectedCode = selkey;
                    selectedName = selValue;
                    // 为选中项设置值
                    values[level][0] = selkey;
                    values[level][1] = selValue;
                    System.out.println("tag = " + level);
                    System.out.println("mSelkey = " + selectedCode);
                    System.out.println("mSelValue = " + selectedName);
                    // 清空本级之后所有级的值
                    for (int i = level + 1; i < levels; i++) {
                        spinners[i].clearText();
                        values[i][0] = null;
                        values[i][1] = null;
                    }
                    if (level < levels - 1) {
                        // An item with an empty code loads no children. The deeper levels stay
                        // disabled.
                        if (!values[level][0].equals("")) {
                            loadLevel(level + 1, item.getCode());
                        } else {
                            refreshSpinners(level);
                        }
                    }
                }
            });
        }
    }

    /**
     * 加载指定级的数据
     *
     * @param childLevel 加载的级数
     * @param id         父级的值
     */
    private void loadLevel(int childLevel, String id) {
        DictionaryQueryHelper helper = new DictionaryQueryHelper(activity);
        // Children are the rows whose "parent_code" equals id. The top level uses "-1".
        List<CasListItem> childData = helper.queryAreaList(metadataTable,
                metadataColumn, "parent_code", id);
        // The adapter is cleared even when nothing is found, and refreshSpinners then disables
        // this level because its count is 0.
        adapters[childLevel].clear();
        if (childData.size() > 0) {
            adapters[childLevel].setItems(childData);
            adapters[childLevel].notifyDataSetChanged();
        }

        refreshSpinners(childLevel);
    }

    @Override
    public String getDisplayValue() {
        // For example, label "Region" and selection "City" give "Region  City", with two spaces
        // between.
        return this.labelText + "  " + selectedName;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValueForColumn(String column) {
        // 如果元数据字段等于控件选择的字段代码，那么找到控件的值
        if (column.equals(metadataColumnCode)) {
            return selectedName;
        }
        return null;
    }

    @Override
    public void setValue(String value) {
    }

    @Override
    public void reset() {
        selectedCode = "";
        selectedName = "";
        // A fresh array puts null in every level. refreshSpinners(0) then empties every level
        // below the first.
        values = new String[levels][2];
        if (spinners != null) {
            for (int i = 0; i < spinners.length; i++) {
                spinners[i].clearText();
            }
        }
        refreshSpinners(0);
    }

    @Override
    public String getErrorMessage(Context context) {
        String validation = element.attributeValue("validation");
        if (null != validation && !"".equals(validation)) {
            try {
                JsonObject2 validationJson = new JsonObject2(validation);
                if (!validationJson.isNull("notnull")) {
                    // selectedCode starts as "", so a field with no pick fails validation when
                    // "notnull" is present.
                    if ("".equals(selectedCode)) {
                        return labelText + " 不允许为空";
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
        // The label comes from "text" in the original JSON. On a parse error the current labelText is
        // kept. An empty label hides the detail view.
        String original = element.attributeValue("original");
        try {
            JsonObject2 originalJson = new JsonObject2(original);
            labelText = originalJson.getString("text");
        } catch (JsonException e1) {
            e1.printStackTrace();
        }
        if (labelText == null || labelText.equals("")) {
            return false;
        }
        LinearLayout linearLayout = (LinearLayout) View.inflate(activity, R.layout.detail_tstextview, null);
        ((TextView) linearLayout.findViewById(R.id.tstextview_title)).setText(labelText);
        // "infoValue" is used when present, otherwise the "text" attribute. With neither, or with
        // an empty value, nothing is added.
        String tv = "";
        if (element.attribute("infoValue") != null) {
            tv = element.attributeValue("infoValue");
            if (tv != null) {
                TextView t = (TextView) linearLayout.findViewById(R.id.tstextview_content);
                t.setText(tv);
            }
        } else if (element.attribute("text") != null) {
            tv = element.attributeValue("text");
            if (tv != null) {
                TextView t = (TextView) linearLayout.findViewById(R.id.tstextview_content);
                t.setText(tv);
            }
        }
        if (TextUtils.isEmpty(tv)) {
            return false;
        } else {
            container.addView(linearLayout);
            return true;
        }
    }

    @Override
    public void loadOriginal() {
        // Expects names in level order separated by "-", such as "Prov-City-". Each matched name
        // sets that level and loads the next one, so the next pass of the outer loop searches the
        // children just loaded.
        String original = element.attributeValue("original");
        if (original != null && !original.equals("")) {
            String[] strArr = original.split("-");
            System.out.println("length = " + strArr.length);
            for (int i = 0; i < levels; i++) {
                for (int j = 0; j < adapters[i].getCount(); j++) {
                    // Levels beyond the given names are skipped. Trailing empty parts are already
                    // dropped by split.
                    if (strArr.length > i) {
                        if (adapters[i].getCasItem(j).getName().equals(strArr[i])) {
                            System.out.println("i = " + strArr[i]);
                            System.out.println("j = " + j);
                            values[i][0] = adapters[i].getCasItem(j).getCode();
                            values[i][1] = strArr[i];
                            selectedCode = values[i][0];
                            selectedName = strArr[i];
                            spinners[i].setText(strArr[i]);
                            if (i < levels - 1 && !strArr[i].equals(""))
                                loadLevel(i + 1, adapters[i].getCasItem(j).getCode());
                            break;
                        }
                    } else
                        break;
                }
            }
        }
    }

    @Override
    public Element toElement() {
        // Every level adds a trailing "-". Names "Prov" and "City" with a third level unset give
        // "Prov-City--".
        String concatValues = "";
        for (int i = 0; i < values.length; i++) {
            if (values[i][1] == null) {
                concatValues += "-";
            } else {
                concatValues += values[i][1] + "-";
            }
        }
        // Writes onto the widget's own element and returns that same element instead of a copy.
        element.setAttributeValue("value", concatValues);
        element.addAttribute("infoValue", concatValues);
        System.out.println("value = " + concatValues);
        return element;
    }

    @Override
    public boolean isEmpty2() {
        // This depends only on the level count. A field with levels but no selection reports
        // false.
        return values == null || values.length <= 0;
    }
}
