/*
 * Renders the chart view for new customers: a summary with the new count and a per-day average, a
 * daily trend card, a per-person bar chart card for department queries, and a pie chart with a
 * legend list. onCreateView caches the views and binds the listeners. loadData then fills the
 * views from the MAIN, LEVEL, DAYSTREND, PERDAYRANKING and PIEDATA map entries according to the
 * sift, and posts a scroll to the top and a pie redraw. PieAdapter reads the pieSeries field live,
 * so replacing or clearing that list changes the legend on its next redraw.
 */
package com.talnodex.report.module.customer;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.entity.CustomerStat;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.report.BaseReportFragment;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.report.view.ListViewForScrollView;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.SolidColorDrawable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Desc: 新增客户总量统计图
 * 
 */
@NickName("新增客户统计图")
public class CustomerLevelBarNewFragment extends BaseReportFragment {

	/**
	 * Root scroll container, scrolled back to the top after every loadData call.
	 */
	private ScrollView scrollView;

	private RelativeLayout card1;

	/**
	 * Holds the per-day average; it is hidden together with the trend card when the range is 昨日.
	 */
	private LinearLayout newNumLayout;
	private TextView newSumText;
	private TextView newPerNumText;

	private RelativeLayout card2;

	private ChartHorizontalScrollView lineScroll;

	private RelativeLayout card3;
	private ChartHorizontalScrollView barScroll;

	private RelativeLayout card4;
	private PieView pieView;
	private ListViewForScrollView pieList;

	private TextView tipText;

	/**
	 * Legend rows for the pie list. The field is null until PIEDATA arrives and is assigned just
	 * before each adapter is created.
	 */
	private ArrayList<PieSerie> pieSeries;
	/**
	 * Non-null only after pieSeries has been set, which the empty-data branch of loadData relies
	 * on before it clears the list.
	 */
	private PieAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.customerlevel_pie_new, container, false);

		scrollView = (ScrollView) root.findViewById(R.id.sv_main);

		card1 = (RelativeLayout) root.findViewById(R.id.rl_card_1);
		newNumLayout = (LinearLayout) root.findViewById(R.id.ll_customer_new_num);
		newSumText = (TextView) root.findViewById(R.id.tv_customer_new_sum);
		newPerNumText = (TextView) root.findViewById(R.id.tv_customer_new_per_num);

		card2 = (RelativeLayout) root.findViewById(R.id.rl_card_2);
		lineScroll = (ChartHorizontalScrollView) root.findViewById(R.id.lineview_card_2);

		card3 = (RelativeLayout) root.findViewById(R.id.rl_card_3);
		barScroll = (ChartHorizontalScrollView) root.findViewById(R.id.barview_card_3);

		card4 = (RelativeLayout) root.findViewById(R.id.rl_card_4);
		pieView = (PieView) root.findViewById(R.id.pieview_card_4);
		pieList = (ListViewForScrollView) root.findViewById(R.id.pielist_card_4);
		tipText = (TextView) root.findViewById(R.id.tv_report_tip_1);

		root.setBackgroundDrawable(new SolidColorDrawable(Color.WHITE));

		bindListeners();

		return root;
	}

	private void bindListeners() {
		pieList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				PieSerie serie = pieSeries.get(position);
				if (serie == null) {
					return;
				}
			}
		});
		// Visibility comes from the flag stored in UserSession, so a tip closed once stays hidden
		// each time this view is created again.
		tipText.setVisibility(UserSession.isReportTipClosed() ? View.GONE : View.VISIBLE);
		tipText.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserSession.setReportTipClosed(true);
				tipText.setVisibility(View.GONE);
			}
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadData(HashMap<String, Object> map, ReportSift sift) {
		if (sift != null) {
			ArrayList<CustomerStat> stats = (ArrayList<CustomerStat>) map.get("MAIN");
			// A missing or empty MAIN clears both figures.
			if (stats != null && stats.size() > 0) {
				// Unlike the totals chart, LEVEL is read here as a list, and its first element is
				// used.
				CustomerStat newCustomerstat;
				// 全部
				if ("全部".equals(sift.customerlevel)) {
					// 取第一个元素
					newCustomerstat = stats.get(0);
				} else { // 选中某个等级
					// 取等级元素
					newCustomerstat = ((ArrayList<CustomerStat>) (map.get("LEVEL"))).get(0);
				}
				// Concatenating with "" makes the argument a String, so the text overload of
				// setText is chosen rather than an int resource id.
				newSumText.setText("" + newCustomerstat.getNewCount());
				// The divisor for the per-day average. It defaults to 30, which covers 上月 and
				// 历史数据. 本周 uses DateUtil.getDayOfWeek() - 1 and 本月 uses DateUtil.getDayOfMonth() -
				// 1, each replacing 0 with 7 or 30. 昨日 and any other time value use 1. For
				// example, 本月 with getDayOfMonth() returning 11 gives days = 10.
				int days = 30;
				if ("昨日".equals(sift.time)) {
					days = 1;
				} else if ("本周".equals(sift.time)) {
					days = DateUtil.getDayOfWeek() - 1;
					if (days == 0) {
						days = 7;
					}
				} else if ("本月".equals(sift.time)) {
					days = DateUtil.getDayOfMonth() - 1;
					if (days == 0) {
						days = 30;
					}
				} else if (!"历史数据".equals(sift.time) && !"上月".equals(sift.time)) {
					days = 1;
				}
				// Ensures no zero divisor reaches NumberUtil.divide.
				if (days == 0) {
					days = 1;
				}
				// Both operands are passed to NumberUtil.divide as strings. With 25 new customers
				// and days = 10, the strings "25" and "10" are passed.
				newPerNumText.setText("" + NumberUtil.divide(String.valueOf(newCustomerstat.getNewCount()), String.valueOf(days)));
			} else {
				newSumText.setText("");
				newPerNumText.setText("");
			}


			// 如果不是昨日 显示新增客户趋势图
			if (!"昨日".equals(sift.time)) {
				BarChartData dayData = (BarChartData) map.get("DAYSTREND");
				if (dayData != null) {
					lineScroll.setChartData(dayData, 0);
				} else {
					lineScroll.clearChart();
				}
				// For 昨日 the divisor is 1, so the average would equal the new count, and the
				// average is hidden together with the trend card.
				newNumLayout.setVisibility(View.VISIBLE);
				card2.setVisibility(View.VISIBLE);
			} else {
				newNumLayout.setVisibility(View.GONE);
				card2.setVisibility(View.GONE);
			}

			// 如果是部门查询 显示人均新增
			if (sift.isDept) {
				// When PERDAYRANKING is absent the bar chart is cleared, so an earlier query's
				// ranking is not left on screen.
				BarChartData perData = (BarChartData) map.get("PERDAYRANKING");
				if (perData != null) {
					barScroll.setChartData(perData, 0);
				} else {
					barScroll.clearChart();
				}
				card3.setVisibility(View.VISIBLE);
			} else {
				card3.setVisibility(View.GONE);
			}

			// PIEDATA holds two raw lists: index 0 holds the PieSerie legend rows, and index 1
			// holds the series for the pie view.
			ArrayList<ArrayList> pieDatas = (ArrayList<ArrayList>) map.get("PIEDATA");
			if (pieDatas != null && pieDatas.size() > 0) {
				pieSeries = pieDatas.get(0);
				adapter = new PieAdapter();
				pieList.setAdapter(adapter);
				// Asks for a new layout pass so the list is measured again for the new rows.
				pieList.requestLayout();

				ArrayList series = pieDatas.get(1);
				if (series != null && series.size() > 0) {
					pieView.setMainDate(series);
				} else {
					pieView.showEmptyState();
				}
			} else {
				// If a legend was bound earlier, its backing list is emptied in place and the
				// adapter is notified, which clears the rows.
				pieView.showEmptyState();
				if (adapter != null) {
					pieSeries.clear();
					adapter.notifyDataSetChanged();
				}
			}
		}
		// Deferred until after the layout pass triggered by the new data. This runs even when the
		// sift is null.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.smoothScrollTo(0, 0);
				pieView.refresh();
			}
		});
	}

	/**
	 * Caches a legend row's subviews in the row view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class PieItemHolder {
		PieListPoint point;
		TextView nameText;
		TextView sumText;
		TextView percentText;
	}

	/**
	 * Holds no copy of the data: every call reads the enclosing pieSeries field.
	 */
	private class PieAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getSerie(position);
		}

		@Override
		public int getCount() {
			return pieSeries.size();
		}

		public PieSerie getSerie(int position) {
			return pieSeries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PieItemHolder holder = null;
			if (convertView == null) {
				holder = new PieItemHolder();
				convertView = View.inflate(getActivity(), R.layout.report_pie_list_item, null);
				holder.point = (PieListPoint) convertView.findViewById(R.id.pie_item_point);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_name);
				holder.sumText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_sum);
				holder.percentText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_percent);
				convertView.setTag(holder);
			} else {
				holder = (PieItemHolder) convertView.getTag();
			}

			PieSerie serie = pieSeries.get(position);
			// A null entry skips binding, so a recycled row keeps the values it last showed.
			if (serie != null) {
				holder.point.setColor(serie.getColor());
				holder.nameText.setText(serie.getName());
				// Truncates the count to an int before 家 is appended, so 12.0 shows as "12家".
				holder.sumText.setText((int) serie.getNum() + "家");
				holder.percentText.setText(serie.getPercent() + "%");
			}
			return convertView;
		}
	}

}
