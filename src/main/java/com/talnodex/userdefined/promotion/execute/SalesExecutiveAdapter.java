/*
 * Binds promotion-execution rows, maps keyed "promotionNum", "poiName" and "startTime", to list
 * items, and reuses inflated rows through a ViewHolder kept in each view's tag.
 */
package com.talnodex.userdefined.promotion.execute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.HashMap;

/** 
* @ClassName: SalesExecutiveAdapter 
* @Description: 促销执行列表Adpter
*/
public class SalesExecutiveAdapter extends BaseAdapter 
{
	private ArrayList<HashMap<String, Object>> data;
	private Context context;
	private LayoutInflater inflater;
	
	public SalesExecutiveAdapter(Context context, ArrayList<HashMap<String, Object>> data)
	{
		this.context = context;
		// A null list becomes an empty one, so getCount works before setData is called.
		this.data = data == null ? new ArrayList<HashMap<String, Object>>() : data;
		inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Stores the list reference as given; it must be non-null, and calling notifyDataSetChanged is
	 * left to the caller.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data)
	{
		this.data = data;
	}

	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so row ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		// Inflates the row and looks up the four TextViews only for a new row; a recycled row
		// reuses the holder from its tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.sales_executive_listview_layout, null);
			holder.idText=(TextView) convertView.findViewById(R.id.sales_listview_id);
			holder.nameText=(TextView) convertView.findViewById(R.id.sales_listview_name);
			holder.timeText=(TextView) convertView.findViewById(R.id.sales_listview_time);
			holder.stateText=(TextView) convertView.findViewById(R.id.sales_listview_state);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		//加入ListView每条数据
			holder.idText.setText("促销编号:"+(String) data.get(position).get("promotionNum"));
			holder.nameText.setText((String) data.get(position).get("poiName"));
			holder.timeText.setText((String) data.get(position).get("startTime"));
		return convertView;
	}
	
	class ViewHolder 
	{
		TextView idText;
		TextView nameText;
		TextView timeText;
		TextView stateText;
	}
}
