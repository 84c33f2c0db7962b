/*
 * Shows the user's level and the points needed for the next level, plus a row of five level
 * markers with the current level drawn as the avatar view. Below them, a pie chart and a matching
 * list split the user's points by type. The pie first shows a fixed 33/33/34 split. requestLevel
 * then asks the integral-type URL for per-type totals. The handler passes a successful reply to
 * parseLevel, which turns the totals into percentages and calls showPie to swap in the new series
 * and slices. The list adapter reads the series field directly, so showPie sets that field before
 * it installs a new adapter.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.LevelInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.view.ListViewForScrollView;
import com.talnodex.report.view.PieListPoint;
import com.talnodex.report.view.PieSlice;
import com.talnodex.report.view.PieView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.AvatarLoader;
import com.talnodex.util.UserSession;
import com.talnodex.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NickName("wddj")
@SuppressLint("ResourceAsColor")
public class MyLevelActivity extends UserTrackActivity implements View.OnClickListener {
	private TextView backButton;
	private TextView levelText;
	private TextView summaryText;
	private RoundedImageView avatar;
	private LinearLayout roundLayout;
	private RelativeLayout descLayout;

	/**
	 * List rows in the same order as the pie slices passed with them, so each row's dot color
	 * matches its slice.
	 */
	private ArrayList<PieSerie> series;

	private SeriesAdapter adapter;
	private PieView pieView;
	private ListViewForScrollView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_level);

		initViews();
		// initLevelView reassigns the avatar field to the view it inflates; onResume runs after
		// onCreate, so the avatar is loaded into that inflated view.
		initLevelView();

		requestLevel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogHelper.getInstance(this).dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AvatarLoader.loadAvatar(this, avatar);
	}

	private void initViews() {
		roundLayout = (LinearLayout) findViewById(R.id.my_level_round_layout);
		avatar = (RoundedImageView) findViewById(R.id.user_logo);
		summaryText = (TextView) findViewById(R.id.my_levle_sumary);
		levelText = (TextView) findViewById(R.id.my_levle_num);
		backButton = (TextView) findViewById(R.id.go_back);
		backButton.setOnClickListener(this);

		pieView = (PieView) findViewById(R.id.pie_view_ss);
		listView = (ListViewForScrollView) findViewById(R.id.pie_list);

		descLayout = (RelativeLayout) findViewById(R.id.my_level_desc);
		roundLayout.setOnClickListener(this);
		descLayout.setOnClickListener(this);
	}

	private void initLevelView() {

		LevelInfo levelInfo = IntegralHelper.loadOrInitIntegral(this);
		int level = levelInfo.getLevel();
		levelText.setText(level + "");
		// Renders the next level number and the points still needed, with the points wrapped in a
		// colored font tag.
		summaryText.setText(Html.fromHtml("距离LV" + (level + 1)
				+ " 还有<font color='#f94f2c' size='25'> " + levelInfo.getPointsToNextLevel() + " </font>分"));

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.my_level_round_imageview, null);

		// Replaces the avatar found in initViews with the inflated copy, which is added to the
		// marker row for the current level.
		avatar = (RoundedImageView) v.findViewById(R.id.user_logo);
		TextView textView = (TextView) v.findViewById(R.id.my_level_round);
		textView.setText("LV" + level);

		// show five levels, starting up to two below the current one
		int startLevel = 0;
		// Level 5 starts at 3 (markers 3 to 7), level 2 starts at 1 (1 to 5), and level 1 or less
		// starts at the level itself, so the current level always falls inside the five markers.
		if ((level - 2) > 0) {
			startLevel = level - 2;
		} else if ((level - 1) > 0) {
			startLevel = level - 1;
		} else {
			startLevel = level;
		}

		for (int i = startLevel; i < startLevel + 5; i++) {
			View view = new View(this);
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(64, 5);
			view.setLayoutParams(lp);
			view.setBackgroundColor(getResources().getColor(R.color.my_level_point));
			TextView textView2 = (TextView) inflater.inflate(R.layout.my_level_round_textview, null);
			textView2.setText("LV" + i);
			// The inflated avatar view is added exactly once, in place of the text marker for the
			// current level.
			if (i == level) {
				roundLayout.addView(v);
			} else {
				roundLayout.addView(textView2);
			}
			// Adds a 64 by 5 pixel separator after every marker but the fifth, so the row holds
			// four separators.
			if (i != startLevel + 4) {

				roundLayout.addView(view);
			}

		}
		ArrayList<PieSlice> listMainData = new ArrayList<PieSlice>();
		PieSerie serie = new PieSerie();
		// Default slices that sum to 100; they are shown until a successful reply replaces them.
		listMainData.add(new PieSlice(33f, Color.parseColor("#fc6a4c")));// 设置每一段饼图 数据和颜色
		listMainData.add(new PieSlice(33f, Color.parseColor("#4dcfff")));// 设置每一段饼图 数据和颜色
		listMainData.add(new PieSlice(34f, Color.parseColor("#7179cb")));// 设置每一段饼图 数据和颜色

		series = new ArrayList<PieSerie>();
		series.add(new PieSerie("积分任务", 33f, 33, Color.parseColor("#fc6a4c")));
		series.add(new PieSerie("我的成就", 33f, 33, Color.parseColor("#4dcfff")));
		series.add(new PieSerie("我的勋章", 34f, 34, Color.parseColor("#7179cb")));

		showPie(series, listMainData);

	}

	/**
	 * Replaces the series field and installs a new adapter before refreshing the pie, so the list
	 * and the chart always show the same data set.
	 */
	public void showPie(ArrayList<PieSerie> series, ArrayList<PieSlice> listMainData) {
		this.series = series;

		adapter = new SeriesAdapter();
		listView.setAdapter(adapter);

		// 为当前饼图设置数据
		pieView.setMainDate(listMainData);
		pieView.refresh();
	}

	/**
	 * getCount, getSerie and getView read the outer series field each time they are called, not a
	 * copy made when the adapter was created.
	 */
	private class SeriesAdapter extends BaseAdapter {
		@Override
		public Object getItem(int arg0) {
			return getSerie(arg0);
		}

		@Override
		public int getCount() {
			return series.size();
		}

		public PieSerie getSerie(int index) {
			return series.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row and caches its views in the tag only for new rows; recycled rows
			// reuse the cached holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = View.inflate(MyLevelActivity.this, R.layout.level_pie_list_item, null);
				viewHolder.point = (PieListPoint) convertView.findViewById(R.id.pie_item_point);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_name);
				viewHolder.sumText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_sum);
				viewHolder.percentText = (TextView) convertView.findViewById(R.id.tv_customer_item_level_percent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 根据位置得到对应数据 ,设置数据
			PieSerie serie = series.get(position);
			if (serie != null) {
				viewHolder.point.setColor(serie.getColor());
				viewHolder.nameText.setText(serie.getName());
				// getNum is truncated to int for display, while the percent is shown as stored.
				viewHolder.sumText.setText((int) serie.getNum() + "分");
				viewHolder.percentText.setText(serie.getPercent() + "%");

			}

			return convertView;
		}

	}

	static class ViewHolder {
		PieListPoint point;
		TextView nameText;
		TextView sumText;
		TextView percentText;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.go_back) {
			UserTrackLogger.recordTitleClick("fh");
			finish();

		} else if (id == R.id.my_level_desc || id == R.id.my_level_round_layout) {
			UserTrackLogger.recordTitleClick("djsm");
			startActivity(new Intent(this, LevelDescInfoActivity.class));

		}

	}

	private void requestLevel() {
		DialogHelper.getInstance(this).show(getResources().getString(R.string.log_in_show_progress_tips), "正在处理...");
		DialogHelper.getInstance(this).setCancelable(true);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", UserSession.getDeviceId(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reuses the application-wide client instead of creating one per request, so no timeouts
		// are set here.
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams("integralReqStr", jsonObject.toString());
		httpClient.post(this, AppConfig.getIntegralTypeUrl(), params, new ResponseHandler2() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				Logger.info("MyLevelActivity", "网络请求返回值:" + arg2);
				Message msg = handler.obtainMessage();
				msg.obj = arg2;
				msg.what = 417793;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				Logger.info("MyLevelActivity", "网络请求返回值:" + arg0);
				Message msg = handler.obtainMessage();
				msg.obj = arg2;
				msg.what = 417795;
				handler.sendMessage(msg);

			}

			@Override
			public boolean isDemo() {
				return false;
			}
		});

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the progress dialog before its code is checked.
			DialogHelper.getInstance(MyLevelActivity.this).dismiss();
			switch (msg.what) {
			case 417793:
				String result = (String) msg.obj;
				parseLevel(result);
				break;
			case 417796:

				showToast(getResources().getString(R.string.log_in_no_net));
				break;
			case 417794:
				showToast(getResources().getString(R.string.log_in_time_out));

				break;

			case 417795:

				showToast(getResources().getString(R.string.log_in_net_error));
				break;
			default:
				break;
			}
		}
	};

	private void parseLevel(String result) {
		Logger.info("MyLevelActivity", result);
		String code = "";
		String desc = "";

		try {
			JSONObject jsonRoot = new JSONObject(result);
			if (jsonRoot.has("result")) {
				code = jsonRoot.get("result").toString();
			}
			if (jsonRoot.has("desc")) {
				desc = jsonRoot.get("desc").toString();
			}
			// Only a result of "0" is parsed; any other value shows desc as a toast.
			if ("0".equals(code)) {
				JSONArray array = jsonRoot.getJSONArray("data");
				if (array != null && array.length() > 0) {
					float total = 0;

					for (int i = 0; i < array.length(); i++) {
						JSONObject json = new JSONObject(array.get(i).toString());
						// The first pass sums every entry, including types not drawn in the pie,
						// so those types lower the percentages of the drawn ones; a missing
						// INTEGRAL_SUM throws and ends the parse.
						total += json.getInt("INTEGRAL_SUM");
					}
					ArrayList<PieSlice> listMainData = new ArrayList<PieSlice>();
					ArrayList<PieSerie> seriesList = new ArrayList<PieSerie>();

					// The second pass adds a series and a slice together for each entry of type 1,
					// 2 or 3, keeping both lists in the same order and of the same length.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = new JSONObject(array.get(i).toString());

						int type = json.getInt("INTEGRAL_TYPE");
						int num = json.getInt("INTEGRAL_SUM");
						if (type == 1) {
							// num is an int divided by the float total, and the cast truncates; if
							// every sum is 0, the result is NaN, which casts to 0.
							int level = (int) (num / total * 100);
							seriesList.add(new PieSerie("我的勋章", num, level, Color.parseColor("#7179cb")));
							listMainData.add(new PieSlice(level, Color.parseColor("#7179cb")));
						}
						if (type == 3) {
							int level = (int) (num / total * 100);
							seriesList.add(new PieSerie("积分任务", num, level, Color.parseColor("#fc6a4c")));
							listMainData.add(new PieSlice(level, Color.parseColor("#fc6a4c")));
						}
						if (type == 2) {
							int level = (int) (num / total * 100);
							seriesList.add(new PieSerie("我的成就", num, level, Color.parseColor("#4dcfff")));
							listMainData.add(new PieSlice(level, Color.parseColor("#4dcfff")));
						}

					}
					// give the rounding remainder to the last entry so percentages sum to 100
					int count = 0;
					PieSerie lastSerie = null;
					for (Iterator<PieSerie> iterator = seriesList.iterator(); iterator.hasNext();) {
						lastSerie = (PieSerie) iterator.next();
						count += lastSerie.getPercent();
					}
					// Example: sums of 1, 1 and 1 give a total of 3 and 33% each, so count is 99
					// and the last entry becomes 100 - 99 + 33 = 34.
					if (count < 100 && lastSerie != null) {
						int percent = 100 - count + lastSerie.getPercent();

						lastSerie.setPercent(percent);
						// serie2 is the same object as lastSerie, the final element, so both
						// setPercent calls set one value.
						PieSerie serie2 = seriesList.get(seriesList.size() - 1);

						serie2.setPercent(percent);
						seriesList.set(seriesList.size() - 1, serie2);

						PieSlice slice = listMainData.get(listMainData.size() - 1);

						// The last slice is rebuilt with the new percent but keeps its color, so
						// it stays matched to the last list row.
						PieSlice pieSlice = new PieSlice(percent, slice.getColor());
						listMainData.set(listMainData.size() - 1, pieSlice);

					}

					// When no entry is of type 1, 2 or 3, both lists are empty and the default pie
					// is cleared.
					showPie(seriesList, listMainData);
				}

			} else {
				showToast(desc);
			}

		} catch (JSONException e) {
			// A parse error only prints the stack trace; unlike MyIntegralActivity, no toast is
			// shown.
			e.printStackTrace();
		}

	}

	private void showToast(String content) {
		// Any Toast from makeText passes the instanceof test, so the toast always goes through
		// VdsAgent.showToast.
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		if(!(toast instanceof Toast)){
			toast.show();
		}else{
			VdsAgent.showToast(toast); }	}
}
