/*
 * Shows Organization entries with name, value text, an arrow when the entry has children, and a
 * three-state checkbox image. The checkbox shows full when the organization is checked, partial
 * when it is not but some descendant at any depth is, and empty otherwise. Checkbox taps are
 * passed by position to the OnCheckListener set through setItemAdapter, and only while
 * checkEnabled is true. The adapter never changes check state itself; the listener must update the
 * entries and refresh the list. The last row hides its divider.
 */
package com.talnodex.filter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.Organization;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class OrganizationAdapter extends BaseAdapter {

    public interface OnCheckListener {
        void onCheck(int position);
    }

    private List<Organization> organizations;

    private LayoutInflater inflater;

    /**
     * Starts false, so checkbox taps are ignored until setCheckEnabled(true) is called.
     */
    private boolean checkEnabled;

    private boolean multiSelect;

    public OrganizationAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        organizations = new ArrayList<>();
    }

    public void setCheckEnabled(boolean enable) {
        this.checkEnabled = enable;
    }

    private OnCheckListener itemAdapter;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<Organization> getOrganizations() {
        // The empty fallback list is returned but not stored.
        return null == organizations ? new ArrayList<>() : organizations;
    }

    public void setOrganizations(List<Organization> organizations) {
        // A null argument is ignored and the previous list stays in place.
        if (null != organizations)
            this.organizations = organizations;
    }

    public void setItemAdapter(OnCheckListener itemAdapter) {
        this.itemAdapter = itemAdapter;
    }

    @Override
    public int getCount() {
        return null == organizations ? 0 : organizations.size();
    }

    public Organization getOrganizationAt(int position) {
        return organizations.get(position);
    }

    @Override
    public Object getItem(int i) {
        return getOrganizationAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        OrgItemHolder holder;
        // With no recycled view, inflate the row and cache its five views in a holder kept as the
        // view's tag.
        if (null == view) {
            holder = new OrgItemHolder();
            view = inflater.inflate(R.layout.filter_org_item, null);
            holder.nameText = (TextView) view.findViewById(R.id.tv_sift_org_item);
            holder.checkImage = (ImageView) view.findViewById(R.id.cb_sift_org_select);
            holder.arrowImage = (ImageView) view.findViewById(R.id.iv_sift_org_to);
            holder.valueText = (TextView) view.findViewById(R.id.tv_sift_org_value);
            holder.divider = view.findViewById(R.id.fuck_divider);
            view.setTag(holder);
        } else {
            holder = (OrgItemHolder) view.getTag();
        }

        holder.nameText.setText(organizations.get(position).getName());

        // The drawable is chosen by getCheckDrawable from the entry's own flag and its
        // descendants.
        holder.checkImage.setImageResource(getCheckDrawable(organizations.get(position)));

        if(organizations.get(position).isHasChild()) {
            holder.arrowImage.setVisibility(View.VISIBLE);
        } else {
            holder.arrowImage.setVisibility(View.GONE);
        }
        holder.valueText.setText(organizations.get(position).getValue());

        // Only the last row hides the divider; with 5 rows, position 4 hides it and positions 0 to
        // 3 show it.
        if(position == getCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind so the captured position matches the row's current
        // entry even after recycling.
        holder.checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // With checking disabled the tap is consumed without notifying anyone.
                if(!checkEnabled) {
                    return;
                }

                if(null != itemAdapter) {
                    itemAdapter.onCheck(position);
                }
            }
        });

        return view;
    }

    /**
     * Checked wins over everything; an unchecked entry with children is shown as partly checked
     * only when hasCheckedChild finds a checked descendant.
     */
    private int getCheckDrawable(Organization organization) {
        if (organization.isHasChecked()) {
            return R.drawable.checkbox_org;
        } else {
            if(organization.isHasChild() && hasCheckedChild(organization)) {
                return R.drawable.checkbox_org_noall;
            } else {
                return R.drawable.checkbox__org_hl;
            }
        }
    }

    /**
     * Depth-first search that stops at the first checked child, recursing only into children that
     * have their own children. Example: A unchecked, its child B unchecked, B's child C checked; B
     * is not checked but has a child, so the search recurses, finds C and returns true.
     */
    private boolean hasCheckedChild(Organization organization) {
        boolean result = false;
        for(Organization child : organization.getChildOrgItems()) {
            if(child.isHasChecked()) {
                result = true;
                break;
            } else {
                if(child.isHasChild() && hasCheckedChild(child)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    class OrgItemHolder {

        TextView nameText;
        ImageView checkImage;
        TextView valueText;
        ImageView arrowImage;
        View divider;
    }
}
