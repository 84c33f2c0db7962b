/*
 * Fills a first-page line-chart card from a FirstPageReportLineItemData. initViews must run first:
 * it inflates the layout chosen by lineType and finds the chart view. setData must supply data
 * before getItemType or setViewData, since both read it. setViewData writes the five texts and
 * builds ChartData, and skips everything when the view is missing or the point list is empty.
 */
package com.talnodex.report.firstpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.report.view.ChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.ValueFormatter;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirstPageReportLineItem extends ChartItem {

	private String lineType;
	private FirstPageReportLineItemData mData;

	public FirstPageReportLineItem(String lineType) {
		this.lineType = lineType;
	}

	public FirstPageReportLineItemData getData() {
		return mData;
	}

	public void setData(FirstPageReportLineItemData data) {
		mData = data;
	}

	@Override
	public int getItemType() {
		return mData.getItemType();
	}

	@Override
	public void refreshView() {
		setViewData();
	}

	@Override
	public void setViewData() {
		if (mView != null && mData.getXYList() != null
				&& mData.getXYList().size() != 0) {
			TextView tv = (TextView) mView
					.findViewById(R.id.firstpage_line_chart_title);
			tv.setText(mData.getTitle());
			tv = (TextView) mView
					.findViewById(R.id.firstpage_line_chart_leftText1);
			tv.setText(mData.getLeftText1());
			tv = (TextView) mView
					.findViewById(R.id.firstpage_line_chart_leftText2);
			tv.setText(mData.getLeftText2());

			tv = (TextView) mView
					.findViewById(R.id.firstpage_line_chart_rightnumber);
			tv.setText(mData.getRightNumber());
			tv = (TextView) mView
					.findViewById(R.id.firstpage_line_chart_righttext);
			tv.setText(mData.getRightText());

			chartView.setMainData(generateData(), 0);
		}
	}

	/**
	 * Turns the points into chart data. The x strings become bottom labels, the formatted y values
	 * become top labels, and the raw y values are scaled to 0..1000 against the largest one.
	 */
	private ChartData generateData() {
		List<FirstPageReportLineItemData.XY> xyList = mData.getXYList();
		ChartData mainData = new ChartData(true);
		mainData.setLineColor(mData.getColor());
		mainData.setMiddleDownBackground(mData.isFill());
		ArrayList<String> xList = new ArrayList<String>();
		ArrayList<String> yList = new ArrayList<String>();
		ValueFormatter formatter = mData.getValueFormatter();
		if (formatter != null) {
			mainData.setValueFormatter(formatter);
		}
		ArrayList<Boolean> flagList = new ArrayList<Boolean>();
		ArrayList<Float> dataFloatList = new ArrayList<Float>();
		for (int i = 0, x = xyList.size(); i < x; i++) {
			FirstPageReportLineItemData.XY xy = xyList.get(i);
			xList.add(xy.x);
			// Uses the chart data's formatter, which is the item's own when it supplies one.
			yList.add(mainData.getmValueFormatter().getFormattedValue(xy.y));
			dataFloatList.add(xy.y);
			// An uncertain point marks the segment leading into it as dotted by flagging the
			// previous index: if point 3 is uncertain, flag 2 becomes true. An uncertain first
			// point has no segment before it and is ignored.
			if (xy.isUncertainData && i > 0) {
				flagList.set(i - 1, true);
				flagList.add(false);
			} else {
				flagList.add(false);
			}
		}
		mainData.setBottomLabels(xList);
		mainData.setTopLabels(yList);
		mainData.setIsDotteds(flagList);
		if (dataFloatList.size() > 0) {
			ArrayList<Integer> dataList = new ArrayList<Integer>();
			Float maxFloat = Collections.max(dataFloatList);
			for (Float f : dataFloatList) {
				// Values 5, 10 and 20 become 250, 500 and 1000. If every value is 0, 0/0 is NaN
				// and the int cast yields 0.
				dataList.add((int) ((double) f.floatValue() / maxFloat.floatValue() * 1000.0));
			}
			mainData.setMainDatas(dataList);
			return mainData;
		} else {
			return mainData;
		}

	}

	@Override
	public void initViews(final Context context) {
		if(SubscriptionItem.TYPE_CUSTOMER_VISIT.equals(this.lineType)){
			mView = LayoutInflater.from(context).inflate(
					R.layout.firstpage_line_chart_report, null);
		}else if(SubscriptionItem.TYPE_NEW_CUSTOMER.equals(this.lineType)){
			mView = LayoutInflater.from(context).inflate(
					R.layout.firstpage_line_chart_report, null);
		}else if(SubscriptionItem.TYPE_TOTAL_CUSTOMER.equals(this.lineType)){
			mView = LayoutInflater.from(context).inflate(
					R.layout.firstpage_line_allcustomers_chart_report, null);
		}else{
			mView = LayoutInflater.from(context).inflate(
					R.layout.firstpage_line_chart_report, null);
		}
		chartView = (ChartHorizontalScrollView) mView
				.findViewById(R.id.firstpage_line_chart);
		chartView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(context, "axasd", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
