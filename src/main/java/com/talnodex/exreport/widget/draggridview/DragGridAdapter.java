package com.talnodex.exreport.widget.draggridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.report.firstpage.SubscriptionItem;
import com.talnodex.sales.R;

import java.util.List;

/**
 * The grid of the reports subscribed on the first page (FirstPageHelper's items), in their order.
 * A tap on a cell goes to the listener with the cell's ReportItem as the view's tag; dragging a
 * cell stores the new order.
 */
public class DragGridAdapter extends BaseAdapter implements DragGridBaseAdapter {

	private final LayoutInflater inflater;
	private final View.OnClickListener listener;
	private List<ReportItem> items;
	/** The cell being dragged, kept in place but not shown; -1 for none. */
	private int hidePosition = -1;

	public DragGridAdapter(Context context, View.OnClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.items = FirstPageHelper.getItems();
	}

	@Override
	public void notifyDataSetChanged() {
		items = FirstPageHelper.getItems();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.subscribed_report_item, parent, false);
		ReportItem item = items.get(position);
		TextView text = (TextView) view.findViewById(R.id.text);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		String title = ReportItem.getTitle(item.getType());
		text.setText(title.length() == 0 ? item.getName() : new SubscriptionItem(item).getText());
		text.setTag(item);
		text.setOnClickListener(listener);
		icon.setTag(item);
		icon.setOnClickListener(listener);
		if (position == hidePosition) {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		FirstPageHelper helper = FirstPageHelper.getInstance(inflater.getContext());
		// Neighbours are swapped one step at a time, so the items in between shift by one.
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				helper.swapItems(i, i + 1);
			}
		} else {
			for (int i = oldPosition; i > newPosition; i--) {
				helper.swapItems(i, i - 1);
			}
		}
		items = FirstPageHelper.getItems();
	}

	@Override
	public void setHideItem(int hidePosition) {
		this.hidePosition = hidePosition;
		notifyDataSetChanged();
	}
}
