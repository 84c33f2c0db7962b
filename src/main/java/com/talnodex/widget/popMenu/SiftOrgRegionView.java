/*
 * Lets the user browse an org tree level by level and tick any number of entries on the shown
 * level. It has a breadcrumb row, a select-all box, and confirm and reset buttons. The list always
 * opens at the root's children, and defaultSelectList is only reported back on confirm. No check
 * listener is set on the list adapter, so MenuItemAdapter writes row toggles straight into the
 * items. Leaving a level, confirming or resetting clears the shown entries and the select-all box
 * through uncheckAll, which uses ignoreCheckChange so that clearing the box programmatically skips
 * the select-all handler.
 */
package com.talnodex.widget.popMenu;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.widget.popMenu.PopMenu.PopMenuListener;
import com.talnodex.widget.popMenu.PopMenu.PopMenuViewCallback;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;

/**
 * 筛选单位选择目录
 */
public class SiftOrgRegionView extends RelativeLayout implements PopMenuViewCallback {
    private static final String TAG = SiftOrgRegionView.class.getSimpleName();
    private ListView listView;
    private PopMenuListener selectListener;
    private RecyclerView horizontalList;
    private RecyclerView verticalList;
    private CheckBox allCheckBox;
    private Button confirmButton;
    private Button resetButton;
    private ArrayList<MenuItem> pathItems;
    private ArrayList<MenuItem> currentItems;
    private SparseArray<Integer> defaultSelectMap;
    private ArrayList<Integer> defaultSelectList;
    private ArrayList<MenuItem> rootItems;
    private String title;
    private int type;
    protected MenuItemAdapter orgAdapter;
    protected PathAdapter pathAdapter;
    /**
     * Set by uncheckAll just before it unchecks a checked select-all box. The select-all handler
     * consumes it once to skip its own pass over the items.
     */
    boolean ignoreCheckChange;

    public SiftOrgRegionView(Context context, ArrayList<MenuItem> rootItems, SparseArray<Integer> defaultSelectMap, ArrayList<Integer> defaultSelectList, String title, int type) {
        super(context);
        this.rootItems = rootItems;
        this.defaultSelectMap = defaultSelectMap;
        this.defaultSelectList = defaultSelectList;
        this.title = title;
        this.type = type;
        initViews(context);
    }

    private void initViews(Context context) {
        MenuItem rootItem = rootItems.get(0);
        if (rootItem == null || rootItem.getChildren() == null || rootItem.getChildren().isEmpty()) {
            return;
        }
        pathItems = new ArrayList<>();
        pathItems.add(rootItem);
        currentItems = rootItem.getChildren();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sift_org_region, this, true);
        allCheckBox  = (CheckBox) findViewById(R.id.cb_sift_all);
        confirmButton = (Button) findViewById(R.id.btn_sift_confirm);
        resetButton = (Button) findViewById(R.id.btn_sift_reset);
        horizontalList = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        verticalList = (RecyclerView) findViewById(R.id.id_recyclerview_vertical);
        horizontalList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        pathAdapter = new PathAdapter(context, pathItems);
        horizontalList.setAdapter(pathAdapter);
        pathAdapter.setOnPathClickListener(new PathAdapter.OnPathClickListener() {
            @Override
            public void onPathClick(View itemView, int position, MenuItem clickedItem) {
                // A tap on the last crumb does nothing. Otherwise crumbs are dropped from the end
                // down to the tapped one, and the root crumb is always kept.
                if (position == pathItems.size() - 1) return;
                for (int i = pathItems.size() - 1; i > 0; i--) {
                    if (!clickedItem.equals(pathItems.get(i))) {
                        pathAdapter.removeItemAt(i);
                    } else {
                        break;
                    }
                }
                ArrayList<MenuItem> currentList = orgAdapter.getItems();
                uncheckAll(currentList);
                orgAdapter.updateItems(clickedItem.getChildren());
            }
        });
        verticalList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        orgAdapter = new MenuItemAdapter(currentItems);
        verticalList.setAdapter(orgAdapter);
        orgAdapter.setOnItemClickListener(new MenuItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, MenuItem clickedItem) {
                // 点击的item是一个机构，且该机构有子机构，就展示该机构下的子机构列表
                if (clickedItem.isOrg() && clickedItem.getChildren() != null && clickedItem.getChildren().size() > 0) {
                    ArrayList<MenuItem> currentList = orgAdapter.getItems();
                    // 把当前的checkbox全uncheck
                    uncheckAll(currentList);
                    orgAdapter.updateItems(clickedItem.getChildren());
                    pathAdapter.addItem(clickedItem);
                    horizontalList.smoothScrollToPosition(pathAdapter.getItemCount() - 1);
                }
            }
        });
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                // The flag is cleared on this first event, so the next user tap on the box is
                // handled normally.
                if (ignoreCheckChange) {
                    ignoreCheckChange = false;
                    return;
                }

                // Select-all applies only to the shown level and redraws every row. The adapter's
                // binding guard keeps those redraws from writing back into the items.
                ArrayList<MenuItem> currentItems = orgAdapter.getItems();
                for (MenuItem item : currentItems) {
                    item.setChecked(isChecked);
                }
                orgAdapter.notifyDataSetChanged();
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ArrayList<MenuItem> list = orgAdapter.getItems();
                ArrayList<String> orgNames = new ArrayList<String>();
                ArrayList<String> empNames = new ArrayList<String>();
                // Each checked entry goes by its code into one of two lists, orgs in the first and
                // all others in the second. Checked [org X, emp Y, org Z] gives [[X, Z], [Y]] of
                // their codes.
                for (MenuItem item : list) {
                    if (!item.isChecked())
                        continue;
                    if (item.isOrg()) {// org
                        orgNames.add(item.getCode());
                    }
                    else {// emp
                        empNames.add(item.getCode());
                    }
                }
                uncheckAll(list);
                orgAdapter.notifyDataSetChanged();
                // The outer list keeps this fixed order, with org codes at index 0 and the rest at
                // index 1, even when either list is empty.
                ArrayList<ArrayList<String>> nameCollections = new ArrayList<ArrayList<String>>();
                nameCollections.add(orgNames);
                nameCollections.add(empNames);
                if (selectListener != null) {
                    // The path sent is the constructor's defaultSelectList, unchanged, whichever
                    // level was shown.
                    selectListener.onPathSelect(defaultSelectList, type);
                    selectListener.onSelect(nameCollections, title, type);
                }
            }
        });
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Reset returns to the root's children with the root as the only crumb, guarded
                // the same way as construction.
                MenuItem rootItem = rootItems.get(0);
                if (rootItem == null || rootItem.getChildren() == null || rootItem.getChildren().isEmpty()) {
                    return;
                }
                // Only the level on screen is cleared before the swap. A fresh crumb list is
                // handed to the path adapter rather than trimming the old one.
                uncheckAll(orgAdapter.getItems());
                pathItems = new ArrayList<>();
                pathItems.add(rootItem);
                currentItems = rootItem.getChildren();
                pathAdapter.setItems(pathItems);
                orgAdapter.updateItems(currentItems);
            }
        });
    }

    private void uncheckAll(ArrayList<MenuItem> currentList) {
        for (MenuItem item : currentList) {
            item.setChecked(false);
        }
        // CompoundButton notifies only on an actual state change, so the flag is raised only when
        // the box is checked. Raising it for an unchecked box would leave it set and swallow the
        // user's next toggle.
        if (allCheckBox.isChecked()) {
            ignoreCheckChange = true;
        }
        allCheckBox.setChecked(false);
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
