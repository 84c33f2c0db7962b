/*
 * Shows one level of the organization tree as a checkable list under an "all" header row, with a
 * search box over the whole tree and an optional self row. Checks are written straight into the
 * shared Organization objects: ticking an inner node cascades down through setOrgChecked, and
 * updateParentState then recomputes the current level's own flag and summary value from its direct
 * children. Navigation and confirmation are handed to the OrgSelectListener, which must be set
 * before the fragment is shown. Views are bound in onCreateView, while data waits for
 * onActivityCreated, which reads the "allOrg", "orgItem" and "selfController" arguments.
 */
package com.talnodex.filterorg;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.Organization;
import com.talnodex.filter.adapter.OrganizationAdapter;
import com.talnodex.fragment.BaseFragment;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

@NickName("rylb")
public class OrgFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnTouchListener, OrganizationAdapter.OnCheckListener {

    /**
     * The level being shown; public because the activity reads it when back is pressed.
     */
    public Organization currentOrg;
    /**
     * Top of the tree; search always starts here, whatever level is shown.
     */
    public Organization rootOrg;
    private boolean selfController;

    private LinearLayout resetLayout;

    private TextView topLeftText;
    private TextView topRightText;
    private TextView titleText;
    private RelativeLayout searchLayout;
    private TextView searchCancelText;
    private ClearEditText searchEditText;
    private RelativeLayout searchListLayout;
    private ListView searchListView;
    private LinearLayout selectListLayout;
    private RelativeLayout selfLayout;
    private CheckBox selfCheckBox;
    private ListView listView;
    private TextView resetText;

    private RelativeLayout allLayout;
    private ImageView checkIcon;

    private OrganizationAdapter listAdapter;
    private OrganizationAdapter searchAdapter;
    /**
     * Added to listView as a header, which shifts every main-list click position up by one.
     */
    private View headerView;
    private OrgSelectListener listener;

    public void setListener(final OrgSelectListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the layout's root element are not
        // applied by the inflater.
        View view = inflater.inflate(R.layout.org_fragment_layout, null);
        initViews(view);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onTouch returns true, so touches that reach the root view itself are consumed there.
        view.setOnTouchListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        Bundle b = getArguments();
        rootOrg = b.getParcelable("allOrg");
        currentOrg = b.getParcelable("orgItem");
        // Needs currentOrg from the arguments, and runs before listView.setAdapter below, which
        // older platform versions require when adding header views.
        setupListHeader();

        selfController = b.getBoolean("selfController");

        // Starts empty; onTextChanged fills it with matches.
        searchAdapter = new OrganizationAdapter(activity.getApplicationContext());
        searchAdapter.setItemAdapter(this);
        searchAdapter.setCheckEnabled(true);
        searchListView.setAdapter(searchAdapter);

        listAdapter = new OrganizationAdapter(activity.getApplicationContext());
        listAdapter.setItemAdapter(this);
        listAdapter.setCheckEnabled(true);
        // The main list holds the direct children of the current level.
        listAdapter.setOrganizations(currentOrg.getChildOrgItems());
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        if (selfController) {
            selfLayout.setVisibility(View.VISIBLE);
            // Restores the shared flag; when this turns the box on, the listener from
            // bindListeners fires and reapplies the disabled state.
            selfCheckBox.setChecked(FilterOrgFragmentListActivity.getSelfControlled());
        } else {
            selfLayout.setVisibility(View.GONE);
        }
        // A level without a parent gets a fixed title; any other level is titled with its org
        // name.
        if (currentOrg.getParentOrg() == null) {
            titleText.setText("人员");
        } else {
            titleText.setText(currentOrg.getName());
        }
        topLeftText.setText("");
        topRightText.setText("确定");

    }

    private void initViews(View view) {
        initHeaderView();
        topLeftText = (TextView) view.findViewById(R.id.top_left_text);
        topRightText = (TextView) view.findViewById(R.id.top_right_text);
        titleText = (TextView) view.findViewById(R.id.top_activity_name);
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        searchCancelText = (TextView) view.findViewById(R.id.search_cancel);
        searchEditText = (ClearEditText) view.findViewById(R.id.cet_search);
        searchListLayout = (RelativeLayout) view.findViewById(R.id.ll_search_list);
        searchListView = (ListView) view.findViewById(R.id.listview_search);
        selectListLayout = (LinearLayout) view.findViewById(R.id.ll_select_list);
        selfLayout = (RelativeLayout) view.findViewById(R.id.rl_self);
        selfCheckBox = (CheckBox) view.findViewById(R.id.rb_status);
        listView = (ListView) view.findViewById(R.id.listview);
        resetText = (TextView) view.findViewById(R.id.tv_reset);
        resetLayout = (LinearLayout) view.findViewById(R.id.ll_reset);

        bindListeners();
    }

    private void setupListHeader() {

        listView.addHeaderView(headerView);

        // Icon mapping used throughout: checkbox_org means fully checked, checkbox__org_hl means
        // not.
        if (currentOrg.isHasChecked()) {
            checkIcon.setImageResource(R.drawable.checkbox_org);
        } else {
            checkIcon.setImageResource(R.drawable.checkbox__org_hl);
        }
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_org_item_head, null);
        allLayout = (RelativeLayout) headerView.findViewById(R.id.rl_all_layout);
        allLayout.setOnClickListener(this);
        checkIcon = (ImageView) headerView.findViewById(R.id.iv_check);
    }

    private void bindListeners() {
        // 向上移动一级
        topLeftText.setOnClickListener(this);
        topRightText.setOnClickListener(this);
        searchCancelText.setOnClickListener(this);
        searchEditText.addTextChangedListener(this);

        resetText.setOnClickListener(this);

        selfCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                // Choosing self hides search and disables the list, the header and row checks, so
                // the tree selection cannot change while self is chosen.
                if (isChecked) {
                    searchLayout.setVisibility(View.GONE);
                    listView.setEnabled(false);
                    allLayout.setEnabled(false);
                    listAdapter.setCheckEnabled(false);
                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    listView.setEnabled(true);
                    allLayout.setEnabled(true);
                    listAdapter.setCheckEnabled(true);
                }

                // Kept statically so later fragments and the activity see the same choice.
                FilterOrgFragmentListActivity.setSelfControlled(isChecked);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                VdsAgent.onItemClick(this, parent, view, position, id);

                UserTrackLogger.recordTitleClick("lb");

                // The header occupies position 0, so list positions are one ahead of the adapter's
                // items.
                Organization item = listAdapter.getOrganizations().get(position - 1);
                // Inner nodes open as a new level through the listener; leaves toggle in place.
                if (item.isHasChild()) {
                    listener.openOrg(item);
                } else {
                    // The row icon is updated directly so the tap shows at once, before
                    // refreshList redraws.
                    item.setHasChecked(!item.getHasChecked());
                    ImageView checkView = (ImageView) view.findViewById(R.id.cb_sift_org_select);
                    if (item.getHasChecked()) {
                        checkView.setImageResource(R.drawable.checkbox_org);
                    } else {
                        checkView.setImageResource(R.drawable.checkbox__org_hl);
                    }
                    // Recomputes the current level's flag and summary after the toggle.
                    updateParentState(currentOrg);
                    refreshList();
                }
            }
        });


        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);

                UserTrackLogger.recordTitleClick("lb");

                // The search list has no header, so the position indexes matches directly.
                Organization item = searchAdapter.getOrganizations().get(position);
                if (item.isHasChild()) {
                    listener.openOrg(item);
                } else {
                    item.setHasChecked(!item.getHasChecked());
                    ImageView checkView = (ImageView) view.findViewById(R.id.cb_sift_org_select);
                    if (item.getHasChecked()) {
                        checkView.setImageResource(R.drawable.checkbox_org);
                    } else {
                        checkView.setImageResource(R.drawable.checkbox__org_hl);
                    }
                    // Only currentOrg is recomputed, even when the found leaf sits in another
                    // branch.
                    updateParentState(currentOrg);
                    refreshList();
                }
            }
        });
    }

    /**
     * Redraws the rows and brings the header icon in line with the current level's flag.
     */
    private void refreshList() {

        listAdapter.notifyDataSetChanged();
        if (currentOrg.isHasChecked()) {
            checkIcon.setImageResource(R.drawable.checkbox_org);
        } else {
            checkIcon.setImageResource(R.drawable.checkbox__org_hl);
        }
    }


    /**
     * Sets the flag on org and every descendant; inner nodes also get the value "全部" when checked
     * or an empty value when not, which updateParentState later reads as that child's summary.
     */
    private void setOrgChecked(boolean check, Organization org) {
        org.setHasChecked(check);
        if (org.isHasChild()) {
            if (check) {
                org.setValue("全部");
            } else {
                org.setValue("");
            }
            List<Organization> childs = org.getChildOrgItems();
            for (Organization child : childs) {
                setOrgChecked(check, child);
            }
        }
    }

    /**
     * Builds item's summary from its direct children: a checked child adds its name, an unchecked
     * inner child adds its non-empty value, and item counts as fully checked only if every child
     * is. Example: A checked, inner B unchecked with value x, leaf C unchecked gives value A,x and
     * flag false. With no children the value is empty and the flag true.
     */
    private void updateParentState(Organization item) {

        String childsValue = "";
        boolean checkAll = true;
        for (Organization child : item.getChildOrgItems()) {
            if (child.isHasChecked()) {
                childsValue += child.getName() + ",";
            } else if (child.isHasChild()
                    && child.getValue() != null
                    && !child.getValue().isEmpty()) {
                childsValue += child.getValue() + ",";
            }

            checkAll = child.isHasChecked() && checkAll;
        }
        if (childsValue.length() > 0) {
            // Drops the trailing comma left by the loop.
            childsValue = childsValue.substring(0, childsValue.lastIndexOf(","));
        }
        item.setHasChecked(checkAll);
        item.setValue(childsValue);
    }

    /**
     * Unlike setOrgChecked with false, this also clears the value of leaves.
     */
    private void clearOrgChecked(Organization org) {
        org.setHasChecked(false);
        org.setValue("");
        if (org.isHasChild()) {
            List<Organization> childs = org.getChildOrgItems();
            for (Organization child : childs) {
                clearOrgChecked(child);
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_text:
                listener.goBackToParent(currentOrg);
                break;
            case R.id.top_right_text:
                listener.confirmSelection(selfCheckBox.isChecked());
                break;
            case R.id.search_cancel:
                UserTrackLogger.recordTitleClick("qx");
                // Detaching the watcher keeps setText from firing afterTextChanged, which would
                // switch back to the search list.
                searchEditText.removeTextChangedListener(this);
                searchEditText.setText("");
                searchEditText.addTextChangedListener(this);
                searchListLayout.setVisibility(View.GONE);
                selectListLayout.setVisibility(View.VISIBLE);
                resetLayout.setVisibility(View.VISIBLE);

                break;
            case R.id.tv_reset:
                UserTrackLogger.recordTitleClick("cz");
                checkIcon.setImageResource(R.drawable.checkbox__org_hl);
                clearOrgChecked(currentOrg);
                listAdapter.setOrganizations(currentOrg.getChildOrgItems());
                refreshList();
                break;
            case R.id.rl_all_layout:
                // Toggles the whole level and everything under it, based on the level's current
                // flag.
                setOrgChecked(!currentOrg.getHasChecked(), currentOrg);
                if (currentOrg.getHasChecked()) {
                    checkIcon.setImageResource(R.drawable.checkbox_org);
                } else {
                    checkIcon.setImageResource(R.drawable.checkbox__org_hl);
                }
                listAdapter.setOrganizations(currentOrg.getChildOrgItems());
                refreshList();
                break;

            default:
                break;
        }
    }

    /**
     * Depth-first; only leaves can match, by name containing the keyword or by getName_py
     * containing the upper-cased keyword. An empty keyword matches every leaf, since contains with
     * an empty string is true.
     */
    public List<Organization> searchOrgs(String keyword, Organization org) {
        List<Organization> result = new ArrayList<>();
        if (!org.isHasChild()) {
            if (org.getName().contains(keyword) || org.getName_py().contains(keyword.toUpperCase())) {
                result.add(org);
            }
        } else {
            for (Organization child : org.getChildOrgItems()) {
                result.addAll(searchOrgs(keyword, child));
            }
        }

        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke searches the whole tree again from rootOrg.
        searchAdapter.setOrganizations(searchOrgs(s.toString(), rootOrg));
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any text change, even clearing the box by hand, shows the search list; only the cancel
        // button brings back the main list.
        searchListLayout.setVisibility(View.VISIBLE);
        selectListLayout.setVisibility(View.GONE);
        resetLayout.setVisibility(View.GONE);
    }


    @Override
    public void onCheck(int position) {
        if (searchListLayout.getVisibility() == View.GONE) {
            setOrgChecked(!listAdapter.getOrganizations().get(position).getHasChecked(), listAdapter.getOrganizations().get(position));
        } else {
            setOrgChecked(!searchAdapter.getOrganizations().get(position).getHasChecked(), searchAdapter.getOrganizations().get(position));
        }
        updateParentState(currentOrg);


        if (searchListLayout.getVisibility() == View.GONE) {
            refreshList();
        } else {
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch it receives.
        return true;
    }

}
