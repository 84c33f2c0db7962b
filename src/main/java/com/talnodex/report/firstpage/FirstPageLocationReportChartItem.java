/*
 * A chart item that inflates the location report layout and fills it from a
 * FirstPageLocationReportChartData. refreshView and setViewData do nothing until initViews has
 * created the view. setData must come before any refresh, because setViewData reads mData without
 * a null check. The bar chart gets one bar per person, with the shortened name below and the
 * whole-number percentage above. Four text views show the red, blue and gray counts and the
 * per-capita gray percentage.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.talnodex.report.view.ChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class FirstPageLocationReportChartItem extends ChartItem{
	
	private FirstPageLocationReportChartData mData;
	
	public FirstPageLocationReportChartData getData() {
		return mData;
	}

	public void setData(FirstPageLocationReportChartData data) {
		this.mData = data;
	}

	@Override
	public int getItemType() {
		return TYPE_FIRSTPAGE_LOCATION_REPORT;
	}

	@Override
	public void refreshView() {
		setViewData();
	}

	@Override
	public void initViews(Context context) {
		mView = LayoutInflater.from(context).inflate(R.layout.firstpage_location_report, 
				null);
		chartView = (ChartHorizontalScrollView) mView.findViewById(R.id.csv_report_barview);
	}
	
	@Override
	public void setViewData() {
		if (null == mView) {
			return;
		}
		
		List<GrayPointPercentage> grayPercentList = mData.getGrayPointPercentageList();
		// An empty percentage list returns before the text views are set, so the counts keep their
		// previous text.
		if (null == grayPercentList || grayPercentList.size() == 0) {
			return;
		}
		if (null != grayPercentList && grayPercentList.size() > 0) {
			ChartData data = new ChartData(false);
			ArrayList<String> bottomLabels = new ArrayList<String>();
			ArrayList<String> topLabels = new ArrayList<String>();
			ArrayList<Integer> datasList = new ArrayList<Integer>();
			for (int i = 0; i < grayPercentList.size(); i++) {
				GrayPointPercentage grayPercent = grayPercentList.get(i);
				bottomLabels.add(grayPercent.getName());
				// The cast truncates, so 45.8 shows as "45%" and gives a bar of height 45.
				topLabels.add(new StringBuilder().append((int)grayPercent.getPercent()).append("%").toString());
				datasList.add((int)grayPercent.getPercent());
			}
			data.setBottomLabels(bottomLabels);
			data.setTopLabels(topLabels);
			data.setMainDatas(datasList);
			chartView.setMainData(data, 0);
		}
		
		TextView tv = (TextView) mView.findViewById(R.id.redpoint_num);
		// Called before the blue and gray getters because it triggers the count that those two
		// read.
		tv.setText(String.valueOf(mData.getRedPointNum()));
		
		TextView tv1 = (TextView) mView.findViewById(R.id.bluepoint_num);
		tv1.setText(String.valueOf(mData.getBluePointNum()));
		
		TextView tv2 = (TextView) mView.findViewById(R.id.greypoint_num);
		tv2.setText(String.valueOf(mData.getGrayPointNum()));
		
		TextView tv3 = (TextView) mView.findViewById(R.id.greypoint_per_capita);
		// The per-capita value gets a "%" suffix even when it is "---".
		tv3.setText(new StringBuilder().append(mData.getGrayPointPerCapita()).append("%").toString());
	}
}
