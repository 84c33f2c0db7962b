/*
 * Base screen for one filter item: a title bar, a search box, a select-all header and a checkable
 * list of ItemModle rows. Views are found in onCreateView; listeners, data and titles are then set
 * up in onActivityCreated, in that order. Confirming writes the checked codes and names into the
 * host header and reports onFilter(true, ...), while the left button reports onFilter(false, ...)
 * through back(). Subclasses supply search cancel, title text and select-all behaviour, and may
 * override loadData and the selection getters.
 */
package com.talnodex.filter.filteritem;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.filter.FilterHost;
import com.talnodex.filter.adapter.ItemAdapter;
import com.talnodex.filter.filterentity.ItemModle;
import com.talnodex.sales.R;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;

import java.util.List;

/**
 * 主要用于筛选项目的用户筛选界面
 */
public abstract class FilterItemFragment extends FilterFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

    public TextView leftText;

    public TextView rightText;

    public TextView titleText;

    public ClearEditText searchEdit;

    public RelativeLayout searchLayout;

    public TextView cancelText;

    public View headerView;

    public RelativeLayout allLayout;

    public ImageView allCheck;

    public ClassicLoadMoreListView listView;

    /**
     * Created in initViews and shared with subclasses, which read and change its rows directly.
     */
    public ItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.filter_item_fragment, null);
        // initViews must run before initHeader because initHeader adds the header to the list view
        // that initViews looks up.
        initViews(layout);
        initHeader();
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initTitles runs last so a subclass can undo defaults set here, such as re-enabling
        // load-more and removing the header.
        bindListeners();
        loadData();
        initTitles();
    }

    private void initHeader() {
        // Once added, the header takes list position 0, so item click positions are one past the
        // adapter index unless a subclass removes it.
        headerView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_normal_item_head, null);
        allLayout = (RelativeLayout) headerView.findViewById(R.id.rl_all_layout);
        allCheck = (ImageView) headerView.findViewById(R.id.iv_check);
        listView.addHeaderView(headerView);
    }

    private void initViews(View layout) {
        leftText = (TextView) layout.findViewById(R.id.top_left_text);
        rightText = (TextView) layout.findViewById(R.id.top_right_text);
        titleText = (TextView) layout.findViewById(R.id.top_activity_name);
        searchLayout = (RelativeLayout) layout.findViewById(R.id.search_layout);
        searchEdit = (ClearEditText) layout.findViewById(R.id.cet_search);
        cancelText = (TextView) layout.findViewById(R.id.search_cancel);
        listView = (ClassicLoadMoreListView) layout.findViewById(R.id.listview);
        adapter = new ItemAdapter(activity.getApplicationContext());
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        searchEdit.addTextChangedListener(this);
        cancelText.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Load-more is off by default.
        listView.setPullLoadEnable(false);
        allLayout.setOnClickListener(this);
    }

    public void loadData() {
        // The first element of the "itemModle" parcelable array list must itself be a list of
        // entries; the adapter holds that list object, so check changes apply to it.
        List<ItemModle> items = (List<ItemModle>) getArguments().getParcelableArrayList("itemModle").get(0);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void back() {
        // Leaving without confirming reports not applied along with the host's organization at
        // index 0.
        callback.onFilter(false, ((FilterHost) callback).getOrganizationAt(0));
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.top_left_text:
                back();
                break;
            case R.id.search_cancel:
                onSearchCancel();
                break;
            case R.id.top_right_text:
                // With no callback, confirming does nothing; otherwise the codes go to the header
                // title and the names to its left text.
                if(null != callback) {
                    ((FilterHost) callback).header.topTitleText(getSelectedCodes());
                    ((FilterHost) callback).header.topLeftText(getSelectedNames());
                    callback.onFilter(true, ((FilterHost) callback).getOrganizationAt(0));
                }
                break;
            case R.id.rl_all_layout:
                onSelectAll();
                break;
        }
    }

    /**
     * Joins the codes of checked adapter rows in list order; lastIndexOf cuts only the trailing
     * comma, so codes x and y give "x,y", and no checked rows give an empty string.
     */
    public String getSelectedCodes() {
        String items = "";
        for(ItemModle item : adapter.getItems()) {
            if(item.isChecked()) {
                items += item.getCode() + ",";
            }
        }

        if(!items.isEmpty()) {
            items = items.substring(0, items.lastIndexOf(","));
        }

        return items;
    }

    /**
     * Same as getSelectedCodes but joining names.
     */
    public String getSelectedNames() {
        String items = "";
        for(ItemModle item : adapter.getItems()) {
            if(item.isChecked()) {
                items += item.getName() + ",";
            }
        }

        if(!items.isEmpty()) {
            items = items.substring(0, items.lastIndexOf(","));
        }

        return items;
    }

    public abstract void onSearchCancel();

    public abstract void initTitles();

    public abstract void onSelectAll();
}
