/*
 * Shows an org tree one level at a time as a popup filter, with a horizontal breadcrumb row above
 * the list of the current level. The constructor's defaultSelectList is read as child indices from
 * the root: all but the last open levels, and the last marks the entry that starts checked.
 * Clicking an org with children drills in and adds a crumb, and tapping an earlier crumb trims
 * back to it; each level change unchecks the level being left. Confirm rebuilds the index path of
 * the checked entry from the crumbs and reports it, with the checked items, to the
 * PopMenuListener.
 */
package com.talnodex.widget.popMenu;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
 * 筛选单位仅选中部门目录
 */
public class SiftOrgDeptView extends RelativeLayout implements PopMenuViewCallback {
    private static final String TAG = SiftOrgDeptView.class.getSimpleName();
    private ListView listView;
    private PopMenuListener selectListener;
    private RecyclerView horizontalList;
    private RecyclerView verticalList;
    private Button confirmButton;
    private ArrayList<MenuItem> pathItems;
    private ArrayList<MenuItem> currentItems;
    private SparseArray<Integer> defaultSelectMap;
    private ArrayList<Integer> defaultSelectList;
    private ArrayList<MenuItem> rootItems;
    private String title;
    private int type;
    protected MenuItemAdapter orgAdapter;
    protected PathAdapter pathAdapter;

    public SiftOrgDeptView(Context context, ArrayList<MenuItem> rootItems, SparseArray<Integer> defaultSelectMap, ArrayList<Integer> defaultSelectList, String title, int type) {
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
        // With a null or childless root the method returns before inflating, so the view stays
        // empty and the adapters and buttons are never created.
        if (rootItem == null || rootItem.getChildren() == null || rootItem.getChildren().isEmpty()) {
            return;
        }
        pathItems = new ArrayList<>();
        pathItems.add(rootItem);

        // 把默认选中的上级展示
        MenuItem selectItem = rootItem;
        // Walks every index but the last down from the root, adding each node it reaches as a
        // crumb. For [2, 0, 3], root.children[2] and then its children[0] become crumbs, and that
        // node's children form the level shown. The list must hold at least one index, because the
        // last one is read below.
        for (int i = 0; i < defaultSelectList.size() - 1; i++) {
            selectItem = selectItem.getChildren().get(defaultSelectList.get(i));
            pathItems.add(selectItem);
        }
        currentItems = selectItem.getChildren();
        // With [2, 0, 3] this is index 2, so entry 3 of the shown level starts checked. With a
        // single index the loop is skipped and that index is checked among the root's children.
        int size = defaultSelectList.size() - 1;
        // 修改当前层的对应的item的checked = true;
        currentItems.get(defaultSelectList.get(size)).setChecked(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sift_org_only_dept_region, this, true);
        confirmButton = (Button) findViewById(R.id.btn_sift_confirm);
        horizontalList = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        verticalList = (RecyclerView) findViewById(R.id.id_recyclerview_vertical);
        horizontalList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        pathAdapter = new PathAdapter(context, pathItems);
        horizontalList.setAdapter(pathAdapter);
        pathAdapter.setOnPathClickListener(new PathAdapter.OnPathClickListener() {
            @Override
            public void onPathClick(View itemView, int position, MenuItem clickedItem) {
                // Tapping the crumb already at the end changes nothing. Otherwise crumbs are
                // dropped from the end until the tapped item is reached. Index 0 is never removed,
                // so tapping the root trims back to it alone.
                if (position == pathItems.size() - 1) return;
                for (int i = pathItems.size() - 1; i > 0; i--) {
                    if (!clickedItem.equals(pathItems.get(i))) {
                        pathAdapter.removeItemAt(i);
                    } else {
                        break;
                    }
                }
                // The level being left is cleared before the swap, so no entry stays checked on a
                // level that is no longer shown.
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
        orgAdapter.setOnItemCheckListener(new MenuItemAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(View checkButton, int position, MenuItem clickedItem, boolean isChecked) {
                // Clearing the whole level before applying the new state keeps at most one entry
                // checked. Unchecking the only checked entry leaves none.
                ArrayList<MenuItem> currentList = orgAdapter.getItems();
                uncheckAll(currentList);
                clickedItem.setChecked(isChecked);
                // The refresh is posted because this runs inside a row's checked-change handling,
                // where notifying the adapter could land while the RecyclerView is still binding
                // or laying out.
                verticalList.post(new Runnable() {
                    @Override
                    public void run() {
                        orgAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ArrayList<MenuItem> list = orgAdapter.getItems();
                ArrayList<MenuItem> items = new ArrayList<MenuItem>();
                // Only the shown level is scanned; checked entries on other levels are not
                // reported.
                for (MenuItem item : list) {
                    if (!item.isChecked())
                        continue;
                    else {
                        items.add(item);
                    }
                }
                // Path of the checked item from the root, built from the crumbs; with nothing
                // checked, defaultSelectList as given to the constructor is reported.
                ArrayList<Integer> selectPath = defaultSelectList;
                if (!items.isEmpty()) {
                    // Each crumb after the root becomes its index in its parent's children, and
                    // then the first checked entry's index in the shown level is appended. Crumbs
                    // [root, A, B], with A at root.children[2], B at A.children[0] and entry 3
                    // checked, give [2, 0, 3], the same form the constructor reads.
                    selectPath = new ArrayList<Integer>();
                    for (int i = 1; i < pathItems.size(); i++) {
                        selectPath.add(pathItems.get(i - 1).getChildren().indexOf(pathItems.get(i)));
                    }
                    selectPath.add(list.indexOf(items.get(0)));
                }
                // The items passed to onSelect are the same objects, so they arrive with isChecked
                // already false.
                uncheckAll(list);
                if (selectListener != null) {
                    selectListener.onPathSelect(selectPath, type);
                    selectListener.onSelect(items, title, type);
                }
            }
        });
    }

    private void uncheckAll(ArrayList<MenuItem> currentList) {
        for (MenuItem item : currentList) {
            item.setChecked(false);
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
