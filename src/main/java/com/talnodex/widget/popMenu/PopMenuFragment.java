/*
 * Builds the content view of a filter-bar drop-down from values pushed in before the view is
 * created: setMenuData or setMenus stores items, kind, selected map, key and mode, the checked
 * setters store an index path, and the listener setters store the receiver. onCreateView reads
 * those fields and picks a department tree view, a report-type view or a built-in single-choice
 * ListView, giving each the same listener. getInstance keeps one shared fragment until
 * releaseInstance, resetMenu or reset clears it, while newInstance returns a fresh one.
 */
package com.talnodex.widget.popMenu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;

/**
 * The drop-down menu under a screen's filter bar. Kind 11 shows the department tree
 * (SiftOrgDeptView), kind 12 the chart/table switch (SiftReportTypeView), any other kind a
 * single-choice list of the menu items. A pick goes to the listener as onPathSelect([index], mode)
 * and onSelect([name, code], key, mode), where key and mode are the values the screen gave.
 */
public class PopMenuFragment extends Fragment {

    public static final int KIND_DEPARTMENT = 11;
    public static final int KIND_REPORT_TYPE = 12;

    /**
     * Shared by every getInstance caller, so data set by one caller stays for the next until it is
     * overwritten or the instance is released.
     */
    private static PopMenuFragment instance;

    private ArrayList<MenuItem> menus;
    private int kind;
    private SparseArray<Integer> selectedMap;
    private String key;
    private int mode;
    /**
     * Only its first entry is used by the plain list, and a click replaces it, so a view rebuilt
     * later shows the last pick.
     */
    private ArrayList<Integer> checked;
    private PopMenu.PopMenuListener listener;

    public static synchronized PopMenuFragment getInstance() {
        if (instance == null) {
            instance = new PopMenuFragment();
        }
        return instance;
    }

    public static PopMenuFragment newInstance() {
        return new PopMenuFragment();
    }

    /** Forgets the shared menu, so the next getInstance() builds a new one. */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    public static void resetMenu() {
        releaseInstance();
    }

    public static void reset() {
        releaseInstance();
    }

    /**
     * Only stores the values; onCreateView reads them, so calling this after the view exists
     * changes nothing on screen until the view is created again.
     */
    public void setMenuData(ArrayList<MenuItem> menus, int kind, SparseArray<Integer> selectedMap, String key, int mode) {
        this.menus = menus;
        this.kind = kind;
        this.selectedMap = selectedMap;
        this.key = key;
        this.mode = mode;
    }

    /**
     * The title argument becomes the key, so it is what getKey returns and what onSelect receives
     * as its title.
     */
    public void setMenus(ArrayList<MenuItem> menus, int kind, SparseArray<Integer> selectedMap, String title, int mode) {
        setMenuData(menus, kind, selectedMap, title, mode);
    }

    public void setSelections(ArrayList<Integer> checked) {
        this.checked = checked;
    }

    public void setSelection(ArrayList<Integer> checked) {
        this.checked = checked;
    }

    public void setSelectedItems(ArrayList<Integer> checked) {
        this.checked = checked;
    }

    public void setCheckedIndexes(ArrayList<Integer> checked) {
        this.checked = checked;
    }

    public void setListener(PopMenu.PopMenuListener listener) {
        this.listener = listener;
    }

    public void setPopMenuListener(PopMenu.PopMenuListener listener) {
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    public String getFlag() {
        return key;
    }

    public String getMenuTag() {
        return key;
    }

    /**
     * Null or empty checked gives a fresh [0], so the tree and report views get at least one
     * index; e.g. null becomes [0], while [2, 1] is returned as is.
     */
    private ArrayList<Integer> checkedOrFirst() {
        if (checked != null && !checked.isEmpty()) {
            return checked;
        }
        ArrayList<Integer> first = new ArrayList<Integer>();
        first.add(0);
        return first;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A department kind with null or empty menus falls through to the plain list, which then
        // shows no rows; the report-type view is built even when menus is null.
        if (kind == KIND_DEPARTMENT && menus != null && !menus.isEmpty()) {
            SiftOrgDeptView view = new SiftOrgDeptView(getActivity(), menus, selectedMap, checkedOrFirst(), key, mode);
            view.setPopMenuViewOnSelectListener(listener);
            return view;
        }
        if (kind == KIND_REPORT_TYPE) {
            SiftReportTypeView view = new SiftReportTypeView(getActivity(), menus, selectedMap, checkedOrFirst(), key, mode);
            view.setPopMenuViewOnSelectListener(listener);
            return view;
        }
        return createList();
    }

    private View createList() {
        final ArrayList<MenuItem> items = menus == null ? new ArrayList<MenuItem>() : menus;
        ArrayList<String> names = new ArrayList<String>();
        for (MenuItem item : items) {
            names.add(item.getName());
        }
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        // Only an in-range first index is checked: with three names, [5] or [-1] leaves every row
        // unchecked instead of throwing.
        if (checked != null && !checked.isEmpty() && checked.get(0) != null
                && checked.get(0) >= 0 && checked.get(0) < names.size()) {
            list.setItemChecked(checked.get(0), true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem item = items.get(position);
                // The path holds just the clicked row, e.g. tapping the third row gives [2]; it is
                // also kept as checked for a rebuilt view.
                ArrayList<Integer> path = new ArrayList<Integer>();
                path.add(position);
                checked = path;
                // Picked is [name, code]; the code is null for items built with the three-argument
                // constructor.
                ArrayList<String> picked = new ArrayList<String>();
                picked.add(item.getName());
                picked.add(item.getCode());
                if (listener != null) {
                    // onPathSelect runs before onSelect, and neither runs without a listener,
                    // though checked has already changed.
                    listener.onPathSelect(path, mode);
                    listener.onSelect(picked, key, mode);
                }
            }
        });
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return list;
    }
}
