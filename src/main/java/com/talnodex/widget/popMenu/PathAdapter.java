/*
 * An adapter for the crumbs of a path of MenuItem. Each item becomes a text view with its name.
 * Every crumb except the last is followed by " >" and drawn in blue; the last is drawn in dark
 * grey. A tap sends the view, the position and the item to the listener. The caller then changes
 * the path, for example with removeItemAt, addItem or setItems.
 */
package com.talnodex.widget.popMenu;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;

/** The crumbs of an organisation path ("A > B > C"); tapping one reports it. */
public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathHolder> {

    public interface OnPathClickListener {
        void onPathClick(View itemView, int position, MenuItem clickedItem);
    }

    static class PathHolder extends RecyclerView.ViewHolder {
        final TextView text;

        PathHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }

    private final Context context;
    private ArrayList<MenuItem> items;
    private OnPathClickListener listener;

    public PathAdapter(Context context, ArrayList<MenuItem> items) {
        this.context = context;
        // The given list is kept, not copied, so addItem and removeItemAt also change the caller's
        // list.
        this.items = items == null ? new ArrayList<MenuItem>() : items;
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items == null ? new ArrayList<MenuItem>() : items;
        // Every row is rebound, because which crumb is last can change, and with it the suffix and
        // colour.
        notifyDataSetChanged();
    }

    public void addItem(MenuItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void removeItemAt(int position) {
        // Positions outside the list are ignored and nothing is redrawn.
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public PathHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // 8 dp converted to pixels for this screen, e.g. 16 px at density 2; the right side gets
        // no padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        text.setPadding(pad, pad, 0, pad);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PathHolder(text);
    }

    @Override
    public void onBindViewHolder(final PathHolder holder, final int position) {
        final MenuItem item = items.get(position);
        // With three items, only position 2 counts as last and shows without the " >" suffix.
        boolean last = position == items.size() - 1;
        holder.text.setText(last ? item.getName() : item.getName() + "  >");
        holder.text.setTextColor(last ? Color.parseColor("#333333") : Color.parseColor("#2D8CF0"));
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position captured at bind time is reported; it stays current because
                    // every change to the list rebinds all rows.
                    listener.onPathClick(v, position, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
