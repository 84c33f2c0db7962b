/*
 * Builds one grid cell for each subscribed report item, taking the list from the
 * ReportSubscription singleton. Clicks on a cell's icon and text both go to one shared listener.
 * The cell at the hide position is drawn invisible. Drag reordering is done by swapping adjacent
 * entries in that singleton.
 */
package com.talnodex.exreport.widget.draggridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.report.firstpage.ReportSubscription;
import com.talnodex.report.firstpage.SubscriptionItem;
import com.talnodex.sales.R;

import java.util.List;

public class SubscribedItemsGridViewDragAdapter extends BaseAdapter implements DragGridBaseAdapter {

    private List<SubscriptionItem> mSubscriptedItems;
    private LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;
    /**
     * -1 hides no cell, since positions start at 0.
     */
    private int mHidePosition = -1;
    private Context mContext;

    public SubscribedItemsGridViewDragAdapter(Context context, View.OnClickListener listener) {
        mSubscriptedItems = ReportSubscription.getInstance(context).getSubscriptedItems();
        mOnClickListener = listener;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }
    
    @Override
    public int getCount() {
        return mSubscriptedItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubscriptedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new view is inflated on every call, so each cell starts visible and only the hidden
        // position needs its visibility set.
        View contentView = mInflater.inflate(R.layout.subscribed_report_item, null);
        
        
        ImageView icon = ((ImageView) contentView.findViewById(R.id.icon));
        
        SubscriptionItem item = (SubscriptionItem) getItem(position);
        
        TextView textView = (TextView) contentView.findViewById(R.id.text);
        
        textView.setText(item.getText());
        // The tag carries the item, so the shared listener can tell which item's text or icon was
        // clicked.
        textView.setTag(item);
        textView.setOnClickListener(mOnClickListener);
        icon.setTag(item);
        icon.setOnClickListener(mOnClickListener);
        if (position == mHidePosition) {
            contentView.setVisibility(View.INVISIBLE);
        }

        return contentView;
    }

    @Override
    public void reorderItems(int oldPosition, int newPosition) {
        ReportSubscription subscription = ReportSubscription.getInstance(mContext);
        // Moves one entry by swapping it with each neighbour in turn. For example, old 1 and new 4
        // gives exchange(1,2), (2,3), (3,4): the entry ends at 4 and entries 2 to 4 shift back by
        // one. Equal positions do nothing.
        if(oldPosition < newPosition) {
            for(int i=oldPosition; i<newPosition; i++) {
                subscription.exchange(i, i + 1);
            }
        } else if (oldPosition > newPosition){
            for(int i=oldPosition; i>newPosition; i--) {
                subscription.exchange(i, i - 1);
            }
        }
    }

    @Override
    public void setHideItem(int hidePosition) {
        this.mHidePosition = hidePosition;
        // Redraws the grid so the new hide position takes effect. Passing -1 shows every cell
        // again.
        notifyDataSetChanged();
    }
}
