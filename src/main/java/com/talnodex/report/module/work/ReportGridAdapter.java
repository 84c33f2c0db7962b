/*
 * Binds a list of WorkItem entries into grid cells, each showing a head image loaded through the
 * global image loader and the item's name, and reports taps to an optional listener along with the
 * tapped item. The adapter holds the list it is given rather than a copy. setItems swaps that
 * reference and clear empties it in place, and both redraw every cell afterwards.
 */
package com.talnodex.report.module.work;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.entity.WorkItem;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.DensityUtil;

import java.util.List;

/**
 * 工作执行的Grid Adapter
 */
public class ReportGridAdapter extends RecyclerView.Adapter<ReportGridAdapter.GridViewHolder> {
	private Context context;
	private List<WorkItem> items;
	public interface OnGridItemClickListener{
		void onItemClick(View parent, int position, WorkItem itemData);
	}
	private OnGridItemClickListener itemClickListener;
	public void setItemClickListener(OnGridItemClickListener listener) {
		this.itemClickListener = listener;
	}
	
	
	public ReportGridAdapter(Context context, List<WorkItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with attachToRoot false leaves it to RecyclerView to attach the cell, while
		// the parent still supplies the layout params.
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_report_grid_adapter, parent, false);
		return new GridViewHolder(root);
	}



	@Override
	public void onBindViewHolder(final GridViewHolder holder, int position) {
		WorkItem item = items.get(position);
		// A null entry leaves the icon and title untouched, so a recycled holder keeps whatever it
		// last displayed.
		if (item != null) {
			// The display options are built from a 40dp size converted to pixels and a default
			// head chosen by the item's code.
			SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(item.getHeadImage()), holder.icon, ImageOptionsUtil.getOptions(DensityUtil.dip2px(context, 40.0F), IMHelper.getDefaultHead(item.getCode())));
			holder.title.setText(item.getName());
		}

		// The position is read when the click happens rather than captured at bind time, so a row
		// that has shifted since binding still reports its current index and item.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				if(itemClickListener != null){
                    int position = holder.getAdapterPosition();
                    // A holder with no adapter position does not report a click.
                    if (position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(holder.itemView, position, items.get(position));
                    }
				}
			}
		});
		
	}

	@Override
	public int getItemCount() {
		return items.size();
	}


    static class GridViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        public GridViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_work_execute_head_icon);
            title = (TextView) itemView.findViewById(R.id.tv_iv_work_execute_head);
        }
    }

    /**
     * The new list is held by reference, so later changes made by the caller only show after
     * another notify call.
     */
    public void setItems(List<WorkItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }


	public void clear() {
		// Because the list is shared, this also empties the caller's list.
		items.clear();
		notifyDataSetChanged();
	}
}
