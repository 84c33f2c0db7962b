/*
 * Supplies customer cards for a scrolling gallery. There is one card per customer, repeated
 * endlessly when there are two or more. Each card shows name, level and type text, and its visit
 * button opens VisitListActivity for that customer. Views are recycled through a holder, and card
 * width comes from the shorter screen side, measured once.
 */
package com.talnodex.customer.view;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customer.dao.BriefCustomerInfo;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;

import java.util.List;

/**
 * 客户卡片适配器，多于一个客户时循环显示
 */
public class CustomerGalleryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Shorter screen dimension in pixels, cached at the first view creation. 0 means not yet
     * measured.
     */
    private int screenSide;
    private List<BriefCustomerInfo> customers;

    public CustomerGalleryAdapter(LayoutInflater inflater, Context context) {
        this.inflater =  inflater;
        this.context = context;
    }

    /**
     * Replaces the list and refreshes the gallery. The list is used as given.
     */
    public void setCustomers(List<BriefCustomerInfo> customers) {
        this.customers = customers;
        notifyDataSetChanged();
    }

    class CustomerGalleryViewHolder{
        TextView titleView;
        TextView subtitleView;
        TextView visitView;
    }

    @Override
    public int getCount() {
        if(customers == null) {
            return 0;
        } else if(customers.size() == 0 || customers.size() == 1) {
            return customers.size();
        } else {
            // Reporting Integer.MAX_VALUE lets the gallery scroll without end. getView maps each
            // position back to a customer with modulo.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the customer, so callers must map it to a customer themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CustomerGalleryViewHolder holder;
        if (convertView == null) {
            holder = new CustomerGalleryViewHolder();
            convertView = inflater.inflate(R.layout.customer_gallery_item, null);
            LinearLayout itemlayout = (LinearLayout)convertView.findViewById(R.id.gallery_item);
            if(screenSide == 0) {
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                // A 1080 by 1920 display gives 1080, so cards are 972 px wide and 60 dp high.
                screenSide = Math.min(dm.widthPixels, dm.heightPixels);
            }
            itemlayout.setLayoutParams(new LinearLayout.LayoutParams((int)(screenSide * 0.9), DensityUtil.dip2px(context, 60.0F)));
            holder.titleView = (TextView)convertView.findViewById(R.id.textview_title);
            holder.subtitleView = (TextView)convertView.findViewById(R.id.textview_subtitle);
            holder.visitView = (TextView)convertView.findViewById(R.id.imageview_visit);
            convertView.setTag(holder);
        } else {
            holder = (CustomerGalleryViewHolder)convertView.getTag();
        }

        // With three customers, position 7 shows customers.get(1).
        final BriefCustomerInfo customer = customers.get(position%customers.size());
        holder.titleView.setText(customer.name);
        holder.subtitleView.setText("等级：" +customer.levelText+"  "+ "类型：" + customer.typeText);
        // Re-set on every bind, so a recycled view opens the customer of its current position.
        holder.visitView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                BriefCustomerInfo info = customers.get(position%customers.size());
                Intent intent = new Intent(context, VisitListActivity.class);
                // VisitListActivity reads these same keys, and it shows the name, level and type
                // text exactly as passed.
                intent.putExtra("CUSTOMER_NAME", info.name);
                intent.putExtra("CUSTOMER_LEVEL_TEXT", info.levelText);
                intent.putExtra("CUSTOMER_TYPE_TEXT", info.typeText);
                intent.putExtra("CUSTOMER_CODE", info.code);
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
