/*
 * Feeds a RecyclerView with one row per MenuItem. Each row shows the item's name, a checkbox, a
 * drill-in arrow and two dividers whose visibility depends on the neighbouring rows. The adapter
 * keeps the list it was given, so getItems hands callers the same objects the rows display, and
 * updateItems swaps that list wholesale. Row clicks and checkbox toggles go to optional listeners,
 * using the holder's current adapter position. With no check listener set, a toggle is written
 * straight into the item's checked flag.
 */
package com.talnodex.widget.popMenu;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;

public class MenuItemAdapter extends RecyclerView.Adapter {
    // suppresses check callbacks while a row is being bound
    private boolean binding;
    private ArrayList<MenuItem> items;
    private OnItemClickListener itemClickListener;
    private OnItemCheckedListener itemCheckListener;

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((MenuItemViewHolder) holder, position);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent,viewType);
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position, MenuItem clickedItem);
    }

    public static interface OnItemCheckedListener {
        public void onItemChecked(View root, int position, MenuItem checkedItem, boolean isChecked);
    }

    public static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout itemContainer;
        private final TextView nameText;
        private final CheckBox checkBox;
        private final ImageView arrowIcon;
        private final RelativeLayout topDivider;
        private final View bottomDivider;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            topDivider = (RelativeLayout) itemView.findViewById(R.id.rl_sift_fuuuck_divider);
            itemContainer = (RelativeLayout) itemView.findViewById(R.id.rl_sift_org_item);
            nameText = (TextView) itemView.findViewById(R.id.tv_sift_org_item);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_sift_org_select);
            arrowIcon = (ImageView) itemView.findViewById(R.id.iv_sift_org_to);
            bottomDivider = itemView.findViewById(R.id.fuck_divider);
        }
    }

    public void setOnItemCheckListener(OnItemCheckedListener listener) {
        itemCheckListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public MenuItemAdapter(ArrayList<MenuItem> items) {
        this.items = items;
    }

    public MenuItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sift_org_item, parent, false);
        return new MenuItemViewHolder(v);
    }

    public void bindItemViewHolder(final MenuItemViewHolder holder, final int position) {
        // Raised before any setChecked call below. A recycled holder still carries the
        // checked-change listener from its previous binding, and setChecked would fire it with
        // this row's state unless the flag tells it to ignore the change.
        binding = true;
        MenuItem item = items.get(position);
        holder.nameText.setText(item.getName());
        // A half-checked item is drawn as an unchecked box in the activated state. Any other item
        // clears activated, so a recycled row does not keep the partial look.
        if (item.isHalfChecked()) {
            holder.checkBox.setChecked(false);
            holder.checkBox.setActivated(true);
        }
        else {
            holder.checkBox.setActivated(false);
            holder.checkBox.setChecked(item.isChecked());
        }
        ArrayList<MenuItem> list = item.getChildren();
        // The arrow appears only for an org with at least one child, the rows the owning views
        // drill into on click. Childless orgs and non-org rows hide it.
        if (item.isOrg() && (list == null || list.size() <= 0)) {
            holder.arrowIcon.setVisibility(View.GONE);
        }
        else if (item.isOrg()) {
            holder.arrowIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.arrowIcon.setVisibility(View.GONE);
        }
        // The bottom divider is hidden on the last row and on an org row directly followed by a
        // non-org row. For items [org, org, emp], row 0 shows it, row 1 hides it, and row 2 hides
        // it as the last row.
        if (position == getItemCount() - 1 || (position < getItemCount() - 1 && items.get(position).isOrg() && !items.get(position + 1).isOrg()))
            holder.bottomDivider.setVisibility(View.GONE);
        else
            holder.bottomDivider.setVisibility(View.VISIBLE);

        // The top divider marks the first non-org row after an org. With [org, org, emp] only row
        // 2 shows it, in place of the bottom divider row 1 dropped.
        if (position > 0 && items.get(position - 1).isOrg() && !items.get(position).isOrg()) {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        else {
            holder.topDivider.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (itemClickListener != null) {
                    // Reads the holder's position at click time rather than the bound position,
                    // which can be stale after the list changes without a rebind.
                    int page = holder.getAdapterPosition();
                    itemClickListener.onItemClick(holder.itemView, page, items.get(page));
                }
            }
        });
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                if (!binding) {
                    // A user toggle always leaves the half-checked look, whatever the listener
                    // then does with the item.
                    holder.checkBox.setActivated(false);
                    int page = holder.getAdapterPosition();
                    if (itemCheckListener != null)
                        itemCheckListener.onItemChecked(holder.itemView, page, items.get(page), isChecked);
                    else {
                        // Used when no check listener is set: the checkbox state becomes the
                        // item's checked flag directly.
                        items.get(page).setChecked(isChecked);
                    }
                }
            }
        });
        binding = false;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the passed list itself, so later edits to it by the caller appear after the next
     * refresh.
     */
    public void updateItems(ArrayList<MenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ArrayList<MenuItem> getItems() {
        return items;
    }
}
