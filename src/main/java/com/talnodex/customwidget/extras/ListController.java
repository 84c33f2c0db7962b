/*
 * Keeps the products chosen for a form field as a list. addToLayout draws a title, an add link and
 * a box for the rows. onResult appends each product returned by the product screen, and showRows
 * redraws the box from the products list after every change. The code set through setCode or
 * setValue is kept beside the list. toElement turns both into the submitted element, and
 * validation, display text and emptiness are all read from the products list.
 */
package com.talnodex.customwidget.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.convertible.CarameCallBack;
import com.talnodex.customwidget.WidgetItem;
import com.talnodex.customwidget.product.ProductListWidget;
import com.talnodex.dao.Product;
import com.talnodex.util.json.JSONObject;

import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The product list of the forms (type "tsProductInfoManager"). "Add" opens the product list
 * through the host form; each product chosen there becomes a row. The element is submitted with
 * one "product" child (code, name, supply_price) per row and the code the form handed it.
 */
public class ListController extends WidgetItem implements ProductListWidget {

    /** From the element's "autoCodeType": 1 or 2 when the form numbers it automatically. */
    public int autoCodeType;

    /**
     * Kept in the order the products were chosen; the same product can be added twice, and it then
     * shows and is submitted twice.
     */
    protected final List<Product> products = new ArrayList<Product>();
    protected String code = "";
    /**
     * Set by addToLayout and used by showRows as the context for each row view.
     */
    protected Activity activity;
    /**
     * Null until addToLayout runs; showRows does nothing while it is null.
     */
    private LinearLayout rows;
    private boolean notNull;

    public ListController(Element ele) {
        super(ele);
        try {
            // A missing attribute reaches parseInt as null, which throws NumberFormatException, so
            // it ends as 0 like any non-number.
            autoCodeType = Integer.parseInt(ele.attributeValue("autoCodeType"));
        } catch (NumberFormatException e) {
            autoCodeType = 0;
        }
        try {
            // The label is the "text" entry of the JSON held under valueKey; missing or malformed
            // JSON gives an empty label.
            JSONObject json = new JSONObject(ele.attributeValue(valueKey));
            label = json.getString("text");
        } catch (Exception e) {
            label = "";
        }
        try {
            String validation = ele.attributeValue(validationKey);
            // The field is required only when the validation JSON holds the string "1" under
            // notNullKey; absent, empty or unreadable validation leaves it optional.
            notNull = validation != null && validation.length() > 0
                    && "1".equals(new JSONObject(validation).optString(notNullKey));
        } catch (Exception e) {
            notNull = false;
        }
    }

    @Override
    public void setCode(String code) {
        // Null becomes "", so toElement never writes a null code.
        this.code = code == null ? "" : code;
    }

    /** A product came back from the product list ("key"). */
    public void onResult(Intent data) {
        // A null intent or an extra that is not a Product is ignored; otherwise the product is
        // appended and the rows are redrawn.
        Object item = data == null ? null : data.getSerializableExtra("key");
        if (item instanceof Product) {
            products.add((Product) item);
            showRows();
        }
    }

    @Override
    public void addToLayout(final Activity context, LinearLayout layout) {
        // Kept for showRows, which builds rows later as results arrive.
        activity = context;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextColor(Color.DKGRAY);
        title.setPadding(30, 20, 30, 20);
        // Zero width with weight 1 lets the title take the space the add link leaves.
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView add = new TextView(context);
        add.setText("添加");
        add.setTextColor(Color.BLUE);
        add.setPadding(30, 20, 30, 20);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a host activity that implements CarameCallBack can open the product list;
                // in any other activity the link does nothing.
                if (context instanceof CarameCallBack) {
                    ((CarameCallBack) context).openProductList(ListController.this);
                }
            }
        });
        head.addView(add);
        box.addView(head);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        box.addView(rows);
        layout.addView(box);
        // Shows products that were added before the field was laid out.
        showRows();
    }

    private void showRows() {
        if (rows == null) {
            return;
        }
        // Rows are rebuilt from scratch each time, so the views always match the products list.
        rows.removeAllViews();
        for (int i = 0; i < products.size(); i++) {
            final Product p = products.get(i);
            TextView row = new TextView(activity);
            // Shows the name, two spaces and then the supply price; a null price leaves only the
            // name and the spaces, for example "Tea  ".
            row.setText(p.getName() + "  " + (p.getSupply_price() == null ? "" : p.getSupply_price()));
            row.setPadding(30, 12, 30, 12);
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press removes the first entry equal to this product and redraws the
                    // rows.
                    products.remove(p);
                    showRows();
                    return true;
                }
            });
            rows.addView(row);
        }
    }

    @Override
    public boolean addDetailView(Activity context, LinearLayout layout) {
        // The detail view is the same editable box, add link included.
        addToLayout(context, layout);
        return true;
    }

    @Override
    public String getDisplayValue() {
        StringBuilder sb = new StringBuilder();
        for (Product p : products) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            // Names are joined by ";", so products A and B give "A;B", and no products give "".
            sb.append(p.getName());
        }
        return sb.toString();
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getValueForColumn(String key) {
        // Only the field's own metadata column gets a value, the joined names; any other key, or
        // null, gives null.
        return key != null && key.equals(metadataColumnCode) ? getDisplayValue() : null;
    }

    @Override
    public void reset() {
        products.clear();
        showRows();
    }

    @Override
    public String getErrorMessage(Context context) {
        // Fails only when the field is required and no product is chosen; the message is the label
        // followed by " 不允许为空".
        return notNull && products.isEmpty() ? label + " 不允许为空" : null;
    }

    /** Products are not kept in the element between visits; the list starts empty. */
    @Override
    public void loadOriginal() {
        showRows();
    }

    @Override
    public void setValue(String val) {
        // A value string sets only the code; it adds no products.
        setCode(val);
    }

    @Override
    public Element toElement() {
        // Works on a copy so the held element is left as it was; clearContent then drops the
        // copied children, so only the current products are written.
        Element ele = element.createCopy();
        swapOriginalValue(ele);
        ele.clearContent();
        ele.addAttribute("code", code);
        for (Product p : products) {
            Element product = ele.addElement("product");
            product.addAttribute("code", p.getCode());
            product.addAttribute("name", p.getName());
            // Each product becomes a product child with code, name and supply_price attributes, in
            // list order.
            product.addAttribute("supply_price", p.getSupply_price());
        }
        return ele;
    }

    @Override
    public boolean isEmpty2() {
        // Empty means no products, whatever the code is.
        return products.isEmpty();
    }
}
