/*
 * Offers two tabs in a popup filter and reports the tapped one at once, with no confirm step. Each
 * tap sends defaultSelectList unchanged through onPathSelect, then a one-element list holding that
 * tab's label through onSelect. The first index of defaultSelectList decides which tab starts
 * highlighted.
 */
package com.talnodex.widget.popMenu;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.widget.popMenu.PopMenu.PopMenuListener;
import com.talnodex.widget.popMenu.PopMenu.PopMenuViewCallback;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;

/**
 * 筛选 统计图/统计表
 */
public class SiftReportTypeView extends RelativeLayout implements PopMenuViewCallback {
    private static final String TAG = SiftReportTypeView.class.getSimpleName();
    private ListView listView;
    private PopMenuListener selectListener;
    private ArrayList<MenuItem> items;
    private SparseArray<Integer> selectedMap;
    private ArrayList<Integer> defaultSelectList;
    private TextView chartTab;
    private TextView formTab;
    private String title;
    private int type;

    public SiftReportTypeView(Context context, ArrayList<MenuItem> rootItems, SparseArray<Integer> defaultSelectMap, ArrayList<Integer> defaultSelectList, String title, int type) {
        super(context);
        this.items = rootItems;
        this.selectedMap = defaultSelectMap;
        this.defaultSelectList = defaultSelectList;
        this.title = title;
        this.type = type;
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sift_report_type, this, true);
        chartTab = (TextView) findViewById(R.id.tv_sift_chart);
        formTab = (TextView) findViewById(R.id.tv_sift_form);
        chartTab.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ArrayList<String> list = new ArrayList<String>();
                // The label string itself is the selection value, so listeners tell the tabs apart
                // by this text.
                list.add("统计图");
                if (selectListener != null) {
                    // onPathSelect always comes before onSelect. Tapping does not change which tab
                    // is highlighted, and the path sent is the constructor's list whichever tab
                    // was tapped.
                    selectListener.onPathSelect(defaultSelectList, type);
                    selectListener.onSelect(list, title, type);
                }
            }
        });
        formTab.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ArrayList<String> list = new ArrayList<String>();
                list.add("统计表");
                if (selectListener != null) {
                    selectListener.onPathSelect(defaultSelectList, type);
                    selectListener.onSelect(list, title, type);
                }
            }
        });
        // Index 1 highlights chartTab, 2 highlights formTab, and any other value clears both. A
        // null or empty list skips this block and leaves the tabs as the layout sets them.
        if (defaultSelectList != null && defaultSelectList.size() > 0) {
            int position = defaultSelectList.get(0);
            if (position == 1) {
                // Each branch sets both tabs explicitly, so at most one appears selected.
                chartTab.setSelected(true);
                formTab.setSelected(false);
            }
            else if (position == 2) {
                chartTab.setSelected(false);
                formTab.setSelected(true);
            }
            else {
                chartTab.setSelected(false);
                formTab.setSelected(false);
            }
        }

    }



    public void setDefaultSelect(ArrayList<Integer> defaultSelectList) {
        if (listView != null) {
            listView.setSelection(defaultSelectList.get(0));
        }
    }

    @Override
    public void setPopMenuViewOnSelectListener(PopMenuListener listener) {
        this.selectListener = listener;
    }
}
