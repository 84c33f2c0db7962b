/*
 * Shows one level of an organization tree as a filter list, so the user can check leaf units or
 * whole branches, drill into child levels and search every leaf by name. Opening a branch adds a
 * new instance of this fragment with the same root and that branch, linked back through an
 * OrgCallbackImpl, so a child's confirmation refreshes its parent's list. Checks live on the
 * shared Organization objects: toggles set flags down the subtree, and updateParentState rebuilds
 * a node's flag and display value from its children. Confirming reads codes from the whole tree
 * and a value path from the current node into the host's result.
 */
package com.talnodex.filter.filteritem;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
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
import com.talnodex.dao.Organization;
import com.talnodex.filter.FilterHost;
import com.talnodex.filter.adapter.OrganizationAdapter;
import com.talnodex.sales.R;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class FilterOrgFragment extends FilterFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, OrganizationAdapter.OnCheckListener {

    /**
     * Layout inflated once in onCreateView and used by initViews; the fields below are only valid
     * after onActivityCreated has run.
     */
    private View rootView;
    private View headerView;
    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private TextView searchCancel;
    private ClearEditText searchEdit;
    private TextView resetText;
    private ClassicLoadMoreListView listView;
    private RelativeLayout allLayout;
    private ImageView allCheck;
    private OrganizationAdapter adapter;
    private FilterCallback parentCallback;
    private Organization currentOrg;
    /**
     * Root of the whole tree, used for searching and for collecting checked codes; currentOrg is
     * the level this fragment lists.
     */
    private Organization allOrg;
    // 257: search text changed, 258: search cancelled
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257:
                    removeListHeader();
                    adapter.setOrganizations(searchOrgs((String) msg.obj, allOrg));
                    updateCheckIcon();
                    break;
                case 258:
                    addListHeader();
                    adapter.setOrganizations(currentOrg.getChildOrgItems());
                    updateCheckIcon();
                    break;
            }
        }
    };

    /**
     * Refreshes the rows, then picks one of three header icons: fully checked when currentOrg is
     * flagged, partial when it has a non-empty value but no flag, and plain otherwise.
     */
    private void updateCheckIcon() {
        adapter.notifyDataSetChanged();
        if (currentOrg.isHasChecked()) {
            allCheck.setImageResource(R.drawable.checkbox_org);
        } else {
            if (currentOrg.getValue() != null && !currentOrg.getValue().isEmpty()) {
                allCheck.setImageResource(R.drawable.checkbox_org_noall);
            } else {
                allCheck.setImageResource(R.drawable.checkbox__org_hl);
            }
        }
    }

    public void setCallback(FilterCallback c) {
        this.parentCallback = c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filter_org_fragment, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadArguments();
        initAdapter();
        initHeaderView();
        initViews();
        bindListeners();
    }

    private void initAdapter() {
        adapter = new OrganizationAdapter(activity.getApplicationContext());
        adapter.setOrganizations(currentOrg.getChildOrgItems());
        adapter.setItemAdapter(this);
    }

    private void loadArguments() {
        Bundle b = getArguments();
        allOrg = b.getParcelable("allOrg");
        currentOrg = b.getParcelable("orgItem");
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_org_item_head, null);
        allLayout = (RelativeLayout) headerView.findViewById(R.id.rl_all_layout);
        allLayout.setOnClickListener(this);
        allCheck = (ImageView) headerView.findViewById(R.id.iv_check);
    }

    /**
     * While the header is attached the adapter is single-select, and that mode is what onItemClick
     * and the search-cancel branch check to know the header is present.
     */
    private void addListHeader() {
        listView.addHeaderView(headerView);
        adapter.setMultiSelect(false);
        if (currentOrg.isHasChecked()) {
            allCheck.setImageResource(R.drawable.checkbox_org);
        } else {
            if (currentOrg.getValue() != null && !currentOrg.getValue().isEmpty()) {
                allCheck.setImageResource(R.drawable.checkbox_org_noall);
            } else {
                allCheck.setImageResource(R.drawable.checkbox__org_hl);
            }
        }
    }

    private void removeListHeader() {
        listView.removeHeaderView(headerView);
        adapter.setMultiSelect(true);
    }

    private void initViews() {
        leftText = (TextView) rootView.findViewById(R.id.top_left_text);
        rightText = (TextView) rootView.findViewById(R.id.top_right_text);
        titleText = (TextView) rootView.findViewById(R.id.top_activity_name);
        searchCancel = (TextView) rootView.findViewById(R.id.search_cancel);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.cet_search);
        resetText = (TextView) rootView.findViewById(R.id.tv_reset);
        listView = (ClassicLoadMoreListView) rootView.findViewById(R.id.listview);
        // The list is not paged, so load-more is turned off.
        listView.setPullLoadEnable(false);
        addListHeader();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        leftText.setText("");
        leftText.setOnClickListener(this);
        rightText.setText("确定");
        rightText.setOnClickListener(this);
        titleText.setText(currentOrg.getName());
        searchCancel.setOnClickListener(this);
        searchEdit.addTextChangedListener(this);
        resetText.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Asks the parent fragment to remove this fragment, pops it from the host's stack, then
     * reports currentOrg so the parent can recompute its own state. Nothing happens when no parent
     * callback was set.
     */
    public void confirmSelection() {
        if (parentCallback != null) {
            parentCallback.onRemoveFragment(((FilterHost) callback).getCurrentFragment());
            ((FilterHost) callback).popFragment();
            parentCallback.onOrgChanged(currentOrg);
        }
    }

    /**
     * On the root level, ends the filter without applying it, passing the host's organization at
     * index 0. On deeper levels it returns to the parent just as confirming does.
     */
    public void onCancel() {
        if (allOrg.getCode().equals(currentOrg.getCode())) {
            Organization rItem = ((FilterHost) callback).getOrganization(0);
            callback.onFilterFinished(false, rItem);
        } else {
            confirmSelection();
        }

    }

    /**
     * Recomputes each node's state from itself up to the topmost ancestor below a parent with code
     * "-1" (or below none), and returns that ancestor's value. For example, with path root(-1) > A
     * > B and B current, it updates B and A and returns A's value.
     */
    private String buildValuePath(Organization currentOrg) {
        updateParentState(currentOrg);
        String v = "";
        Organization parent = currentOrg.getParentOrg();
        if (parent == null) {
            v = currentOrg.getValue();
        } else {
            if (parent.getCode().equals("-1")) {
                v = currentOrg.getValue();
            } else {
                updateParentState(parent);
                v = buildValuePath(parent);
            }
        }

        return v;
    }

    /**
     * Only leaves add codes; a branch adds its children's joined codes. For example, leaves 11
     * (checked), 12 (unchecked) and 13 (checked) under one branch give "11,13". Trimming at the
     * last comma drops the trailing separator.
     */
    private String joinCheckedCodes(Organization option) {
        String codePath = "";
        if (option.isHasChild()) {
            List<Organization> childItems = option.getChildOrgItems();
            for (Organization item : childItems) {
                String childCodes = joinCheckedCodes(item);
                if (!childCodes.isEmpty()) {
                    codePath += childCodes + ",";
                }
            }
        } else {
            if (option.isHasChecked()) {
                codePath = option.getCode() + ",";
            }
        }
        if (!codePath.isEmpty()) {
            codePath = codePath.substring(0, codePath.lastIndexOf(","));
        }
        return codePath;
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.rl_all_layout:
                // The "all" row toggles currentOrg and every node below it to the opposite of
                // currentOrg's flag.
                setOrgChecked(!currentOrg.getHasChecked(), currentOrg);
                if (currentOrg.getHasChecked()) {
                    allCheck.setImageResource(R.drawable.checkbox_org);
                } else {
                    allCheck.setImageResource(R.drawable.checkbox_normal);
                }
                adapter.setOrganizations(currentOrg.getChildOrgItems());
                updateCheckIcon();
                break;
            case R.id.top_left_text:
                onCancel();
                break;
            case R.id.top_right_text:
                // Checked codes come from the whole tree through allOrg, and the display value
                // from the path above the current level.
                if (callback != null) {
                    ((FilterHost) callback).result.setCodes(joinCheckedCodes(allOrg));
                    ((FilterHost) callback).result.setValue(buildValuePath(currentOrg));
                    Organization rItem = ((FilterHost) callback).getOrganization(0);
                    callback.onFilterFinished(true, rItem);
                }
                break;
            case R.id.search_cancel:
                if (searchEdit.getText().length() != 0) {
                    // Detaching the watcher while clearing stops the empty text from posting a new
                    // search, and any pending search is dropped. 258 is sent only in search mode,
                    // which is when the adapter is multi-select.
                    searchEdit.removeTextChangedListener(this);
                    searchEdit.setText("");
                    searchEdit.addTextChangedListener(this);
                    handler.removeMessages(257);
                    if (adapter.isMultiSelect()) {
                        handler.sendEmptyMessage(258);
                    }
                }
                break;
            case R.id.tv_reset:
                clearChecked(currentOrg);
                adapter.setOrganizations(currentOrg.getChildOrgItems());
                updateCheckIcon();
                break;
        }
    }

    /**
     * Resets the node and its whole subtree, unchecked and with an empty value.
     */
    private void clearChecked(Organization item) {
        item.setHasChecked(false);
        item.setValue("");
        if (item.isHasChild()) {
            List<Organization> items = item.getChildOrgItems();
            for (Organization org : items) {
                clearChecked(org);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence c, int idx, int before, int count) {
        if (handler.hasMessages(257)) {
            handler.removeMessages(257);
        }
        Message msg = new Message();
        msg.what = 257;
        msg.obj = c.toString();
        handler.sendMessageDelayed(msg, 200);
    }


    /**
     * Depth-first, returns the leaves under c whose name or pinyin name contains the keyword;
     * branches are never returned. The match is case-sensitive, and an empty keyword matches every
     * leaf.
     */
    public List<Organization> searchOrgs(String keyword, Organization c) {
        List<Organization> result = new ArrayList<Organization>();
        if (!c.isHasChild()) {
            if (c.getName().contains(keyword) || c.getName_py().contains(keyword)) {
                result.add(c);
            }
        } else {
            for (Organization n : c.getChildOrgItems()) {
                result.addAll(searchOrgs(keyword, n));
            }
        }
        return result;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // the header row shifts positions by one when it is shown
        int truePosition = position;
        // In single-select mode the header is row 0, so adapter index = position - 1; in search
        // mode the header is removed and positions map directly.
        if (!adapter.isMultiSelect()) {
            truePosition = position - 1;
        }
        Organization item = adapter.getOrganizations().get(truePosition);
        // Branches open a child level. Leaves toggle in place, and the row's icon is updated
        // directly before currentOrg's state is recomputed.
        if (item.isHasChild()) {
            openChildFragment(item);
        } else {
            item.setHasChecked(!item.getHasChecked());
            ImageView iv = (ImageView) view.findViewById(R.id.cb_sift_org_select);
            if (item.getHasChecked()) {
                iv.setImageResource(R.drawable.checkbox_select);
            } else {
                iv.setImageResource(R.drawable.checkbox_normal);
            }
            updateParentState(currentOrg);
            updateCheckIcon();
        }
    }

    /**
     * The child gets its own OrgCallbackImpl, so its close and confirm act on this fragment's
     * child fragment manager and list. It is registered with the host before being added, which
     * keeps the host's current fragment correct for back().
     */
    private void openChildFragment(Organization item) {
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.push_right_in_1, R.anim.push_right_out_1, R.anim.push_right_in_1, R.anim.push_right_out_1);
        FilterOrgFragment f = new FilterOrgFragment();
        f.setCallback(new OrgCallbackImpl());
        ((FilterHost) callback).addFragment(f);
        f.setHostCallback(callback);
        Bundle b = new Bundle();
        b.putParcelable("allOrg", allOrg);
        b.putParcelable("orgItem", item);
        f.setArguments(b);
        t.add(R.id.fragment, f);
        t.commit();
    }

    /**
     * Callback given to a child-level fragment, bound to the parent fragment that opened it.
     */
    class OrgCallbackImpl implements FilterCallback {
        @Override
        public void onRemoveFragment(Fragment toBeRemoved) {
            if (toBeRemoved != null) {
                FragmentTransaction t = getChildFragmentManager().beginTransaction();
                t.setCustomAnimations(R.anim.push_right_in_1, R.anim.push_right_out_1, R.anim.push_right_in_1, R.anim.push_right_out_1);
                t.remove(toBeRemoved);
                t.commit();
            }
        }

        @Override
        public void onOrgChanged(Organization item) {
            // Finds the returning node among this level's children by code. A checked node gets
            // the literal "全部" as its value, and an unchecked one has its value rebuilt from its
            // children. Afterwards this level's own state is recomputed.
            List<Organization> orgItems = currentOrg.getChildOrgItems();
            for (Organization org : orgItems) {
                if (org.getCode().equals(item.getCode())) {
                    if (item.isHasChecked()) {
                        item.setValue("全部");
                        item.setHasChecked(true);
                    } else {
                        updateParentState(item);
                    }
                    break;
                }
            }
            adapter.setOrganizations(currentOrg.getChildOrgItems());
            updateParentState(currentOrg);
            updateCheckIcon();
        }
    }

    public interface FilterCallback {
        void onRemoveFragment(Fragment fragment);

        void onOrgChanged(Organization item);
    }

    @Override
    public void onCheck(int position) {
        setOrgChecked(!adapter.getOrganizations().get(position).getHasChecked(), adapter.getOrganizations().get(position));
        updateParentState(currentOrg);
        updateCheckIcon();
    }


    /**
     * Branch nodes also get a value: "全部" when checked, empty when not. Leaves change only their
     * flag.
     */
    private void setOrgChecked(boolean value, Organization item) {
        item.setHasChecked(value);
        if (item.isHasChild()) {
            if (value) {
                item.setValue("全部");
            } else {
                item.setValue("");
            }
            for (Organization child : item.getChildOrgItems()) {
                setOrgChecked(value, child);
            }
        }
    }

    /**
     * Sets the node's value to its checked children's names, plus the values of unchecked branches
     * that have a partial selection. It is flagged only when every child is checked. For example,
     * X checked, branch Y unchecked with value "Y1,Y2" and leaf Z unchecked give "X,Y1,Y2" and
     * false. A node with no children ends up flagged, with an empty value.
     */
    private void updateParentState(Organization item) {
        String valuePath = "";
        boolean isAll = true;
        for (Organization child : item.getChildOrgItems()) {
            if (child.isHasChecked()) {
                valuePath += child.getName() + ",";
            } else {
                if (child.isHasChild() && child.getValue() != null && !child.getValue().isEmpty()) {
                    valuePath += child.getValue() + ",";
                }
            }
            isAll = child.isHasChecked() && isAll;
        }
        if (valuePath.length() > 0) {
            valuePath = valuePath.substring(0, valuePath.lastIndexOf(","));
        }
        item.setHasChecked(isAll);
        item.setValue(valuePath);
    }

    @Override
    public void back() {
        ((FilterOrgFragment) ((FilterHost) callback).getCurrentFragment()).onCancel();

    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        clearChecked(currentOrg);
        updateCheckIcon();
    }

}
