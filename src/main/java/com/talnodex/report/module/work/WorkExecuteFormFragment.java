/*
 * Shows work execution statistics as a table with one row per WorkStatData: a name cell on the
 * left, then one cell per column title. loadData stores the filter, rebuilds the titles from the
 * first record, replaces the row list and refreshes the table. When the time filter is "今日", the
 * columns are the keys of the first record's stat map and each cell looks up its own title in that
 * row's map. Otherwise there are two fixed columns: execution rate and finished item count.
 */
package com.talnodex.report.module.work;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.entity.WorkStatData;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.WorkExecuteChartActivity;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.excelView.CHTableView;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 工作执行分析表格
@NickName(value = "工作执行分析统计表")
public class WorkExecuteFormFragment extends BaseReportFragment{
	private CHTableView table;
	private TextView secondTitleView;
	/**
	 * Starts as a raw 100 and is replaced in onCreate by 100dp in pixels; every title and cell
	 * uses this width so the columns line up.
	 */
	private int titleWidth = 100;
	private ArrayList<String> titleNames = new ArrayList<String>();
	private ArrayList<WorkStatData> dataList;
	private LayoutInflater inflater;
	private WorkExecuteAdapter adapter;
	private WorkExecuteChartActivity activity;
	private ReportSift sift;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a WorkExecuteChartActivity, otherwise the cast throws
		// ClassCastException.
		activity = (WorkExecuteChartActivity)getActivity();
		inflater = LayoutInflater.from(activity);
		titleWidth = DensityUtil.dip2px(activity, 100.0F);
	}

	@Override
	public View onCreateView(LayoutInflater inflaterfa, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflaterfa.inflate(
				R.layout.visitsum_form, container, false);
		table = (CHTableView) view.findViewById(R.id.myTable);
		// 设定标题行布局
		table.setTitleLayout(R.layout.table_title_report_customer);

		view.setBackgroundDrawable(new SolidColorDrawable(0xffffffff));
		return view;
	}
	
	public void updateTitles(WorkStatData data){
		// Reads sift, so sift must be assigned before this runs; loadData assigns it first.
		if("今日".equals(sift.time)){
			LinkedHashMap<String, Integer> statList = data.getStatMap();
			// When the first record has no stat map, titleNames keeps its previous columns.
			if(statList != null){
				titleNames = new ArrayList<String>();
				// LinkedHashMap iterates in insertion order, so the columns follow the key order
				// of the first record.
				for(Map.Entry<String, Integer> entry : statList.entrySet()){
					titleNames.add(entry.getKey());
				}
			}
		}
		else{
			titleNames = new ArrayList<String>();
			titleNames.add("工作执行率");
			titleNames.add("完成工作项数");
		}
		
		LinearLayout titleLayout = table.getTitleLinerView();
		titleLayout.removeAllViews();
		for(int i=0;i<titleNames.size();i++){
			TextView tvTitle = (TextView) inflater.inflate(
					R.layout.table_textview_title, null);
			
			titleLayout.addView(tvTitle, new LinearLayout.LayoutParams(
					titleWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			tvTitle.setText(titleNames.get(i));
			// Only the second title view is remembered; with fewer than two columns this field
			// keeps its earlier value.
			if (i == 1) {
				secondTitleView = tvTitle;
			}
		}
		// The row list is created here on first use, which is why loadData calls updateTitles
		// before clearing the list.
		if(dataList == null)
			dataList = new ArrayList<WorkStatData>();
		// A new adapter is set each time the titles are rebuilt, so rows are built against the
		// current column list.
		adapter = new WorkExecuteAdapter();
		table.setAdapter(adapter);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void loadData(HashMap<String,Object> data,ReportSift sift){
		List<WorkStatData> dataz = (List<WorkStatData>)data.get("MAINDATAS");
		this.sift = sift;
		// With no records under the "今日" filter, the table is left as it was. Under any other
		// filter the fixed titles are set and the rows are emptied. Passing null is fine there
		// because that branch never reads the record.
		if( dataz != null && dataz.size() > 0){
			updateTitles(dataz.get(0));
			dataList.clear();
			dataList.addAll(dataz);
			table.refresh();
		}
		else{
			if(!"今日".equals(sift.time)){
				updateTitles(null);
				dataList.clear();
				table.refresh();
			}
		}
	}
	
	private class WorkExecuteAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getItemData(position);
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		public WorkStatData getItemData(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout scrolllayout;
			// Collects this row's value cells in column order, so cell i lines up with
			// titleNames.get(i).
			ArrayList<TextView> cellView = new ArrayList<TextView>();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.table_row_item_report_customer, null);
				scrolllayout = (LinearLayout) convertView
						.findViewById(R.id.ll_scroll);
				for(int i=0;i<titleNames.size();i++){
					TextView tvContent = (TextView) inflater.inflate(
							R.layout.table_textview_content, null);
					scrolllayout.addView(
							tvContent,
							new LinearLayout.LayoutParams(
									titleWidth,
									LinearLayout.LayoutParams.MATCH_PARENT));
					cellView.add(tvContent);
				}
			}
			else{
				scrolllayout = (LinearLayout)convertView.findViewById(R.id.ll_scroll);
				// A reused row supplies its existing cells; their count was fixed when that row
				// was first inflated.
				int collectionSize = scrolllayout.getChildCount(); 
				for(int collectionIndex = 0; collectionIndex < collectionSize;collectionIndex++){
					TextView tvCollectionView = (TextView)scrolllayout.getChildAt(collectionIndex);
					cellView.add(tvCollectionView);
				}
			}
			
			TextView textLeft = (TextView) convertView.findViewById(R.id.item_title);
			
			// 设置当前行的数据
			final WorkStatData data = dataList.get(position);
			
			// 奇数偶数不同的背景色
			if (position % 2 == 0) {
				// Rows alternate backgrounds: even positions get bg_0 and odd positions bg_1, so
				// row 3 gets bg_1.
				scrolllayout.setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_0));
			} else {
				scrolllayout.setBackgroundColor(getContext().getResources().getColor(R.color.report_form_bg_1));
			}
			
			// 设置Title
			if("0".equals(data.getType())){
				// Type "0" rows append their count, for example name "A" with count 5 shows
				// "A(5)".
				textLeft.setText(data.getName() + "(" + data.getCount() + ")");
			}
			else{
				textLeft.setText(data.getName());
			}
			if("今日".equals(sift.time)){
				LinkedHashMap<String, Integer> statList = data.getStatMap();
				for (int i = 0; i < cellView.size(); i++) {
					if(statList != null ){
						// A title missing from this row's map, or a row with no map at all, shows
						// "0".
						Integer count = statList.get(titleNames.get(i));
						if( count == null){
							cellView.get(i).setText("0");
						}
						else{
							cellView.get(i).setText(""+count);
						}
					}
					else{
						cellView.get(i).setText("0");
					}
				}
			}
			else{
				// A rate of "85" is shown as "85%", and an empty or null rate as "0%". The size
				// checks skip any column the row does not have.
				String rate = data.getExecuteRate();
				int size = cellView.size();
				if(size > 1){
					cellView.get(1).setText("" + data.getFinishedCount());
				}
				
				if(size > 0){
					if(TextUtils.isEmpty(rate)){
						cellView.get(0).setText("0%");
					}
					else{
						cellView.get(0).setText(rate + "%");
					}
				}
			}
			table.bindRow(convertView);
			
			return convertView;
		}
	}
}
