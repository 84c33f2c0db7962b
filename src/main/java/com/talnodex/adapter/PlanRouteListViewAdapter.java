/*
 * Backs a list of routes in which each row shows the route name, a customer count taken from the
 * route's comma-separated customer codes, and an add button. The list is held by reference, so
 * clear() and setData() change what the next getView() pass draws. Clicks on any row's button
 * reach one AdapterCallback, and the callback finds the row from the position stored in the
 * button's tag.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.Route;
import com.talnodex.sales.R;

import java.util.List;

/**
 * 方案列表适配器
 */
public class PlanRouteListViewAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private List<Route> mData;
    private AdapterCallback mCallback;

    public PlanRouteListViewAdapter(Context context, List<Route> data,AdapterCallback callback){
        this.mContext = context;
        this.mData = data;
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing rather than failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Route getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the caller's own list in place, so the caller sees the change as well.
     */
    public void clear(){
        if(mData != null) {
            this.mData.clear();
        }
    }

    /**
     * Only swaps the reference; the rows change on the next redraw.
     */
    public void setData(List<Route> data){
        this.mData = data;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView == null){
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_plan_route, null);
            vh.tvName = (TextView)convertView.findViewById(R.id.tv_name);
            vh.tvCon = (TextView)convertView.findViewById(R.id.tv_con);
            vh.btnAddPlan = (TextView)convertView.findViewById(R.id.btn_addplan);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder)convertView.getTag();
        }
        // One shared listener serves every row, so the position goes into the button's tag for the
        // callback to read back.
        vh.btnAddPlan.setOnClickListener(this);
        vh.btnAddPlan.setTag(position);
        Route route = mData.get(position);
        vh.tvName.setText(route.getName());
        // An empty string would still split into one element, so it is handled first and shows
        // zero; "A01,A02,A03" splits into 3 and shows 共3家客户.
        if(route.getCustomeCode().equals("")){
            vh.tvCon.setText("共0家客户");
        }else{
            String[] routeList = route.getCustomeCode().split(",");
            vh.tvCon.setText("共"+ routeList.length + "家客户");
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is passed unchanged, and its tag holds the row position set in
        // getView().
        mCallback.click(v);
    }


    private class ViewHolder{
        TextView tvName;
        TextView tvCon;
        TextView btnAddPlan;
    }

    public interface AdapterCallback{
        public void click(View v);
    }

}
