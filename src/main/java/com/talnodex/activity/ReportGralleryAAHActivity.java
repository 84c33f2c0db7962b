/*
 * Reports landing screen that shows three report icons in a horizontally scrolling gallery, with a
 * row of dots below it. Each dot matches one icon and turns blue when its icon is selected.
 * Tapping an icon opens the report screen for its position, and the back icon calls doBack.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.chart.EmployeesActivity;
import com.talnodex.chart.LocationCustomerActivity;
import com.talnodex.chart.MarketActivity;
import com.talnodex.customwidget.widget.GalleryView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;

public class ReportGralleryAAHActivity extends BaseActivity {

	public ImageView backButton;
	private GalleryView gallery = null;
	private LinearLayout pointContainer = null;
	private GalleryAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {
		backButton = (ImageView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				doBack();
			}
		});

		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("报表");

		topRightBtn = (Button) findViewById(R.id.top_right_btn);
		topRightBtn.setText("刷新");
		topRightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
			}
		});

		gallery = (GalleryView) findViewById(R.id.report_gallery);
		pointContainer = (LinearLayout) findViewById(R.id.bottom_point);
		adapter = new GalleryAdapter(context);
		gallery.setAdapter(adapter);

		// Starts on the middle of the three icons.
		gallery.setSelection(1);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			@Instrumented
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemSelected(this, parent, view, position, id);
				// Keeps the dots in step with the centred icon.
				selectPointView(adapter.getIconCount(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);

				Intent intent;
				// Positions follow the order of iconIds: 0 opens employees, 1 opens location
				// customers, and 2 opens market.
				switch (position) {

				case 0:
					intent = new Intent();
					intent.setClass(ReportGralleryAAHActivity.this, EmployeesActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent();
					intent.setClass(ReportGralleryAAHActivity.this, LocationCustomerActivity.class);
					startActivity(intent);
					break;

				case 2:
					intent = new Intent();
					intent.setClass(ReportGralleryAAHActivity.this, MarketActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}

			}

		});

		// One dot for each icon, so a dot's child index equals the gallery position passed to
		// selectPointView.
		addPointViews(adapter.getIconCount());

	}

	private void addPointViews(int pointNum) {

		for (int i = 0; i < pointNum; i++) {

			// Dots start with the green background until the first selection recolours them.
			LinearLayout pointView = new LinearLayout(context);
			pointView.setBackgroundResource(R.drawable.green);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(5, 5, 5, 10);
			pointView.setLayoutParams(lp);
			pointContainer.addView(pointView);
		}
	}

	private void selectPointView(int pointNum, int pos) {
		// All dots are reset to grey, and only the dot at pos is then set to blue. pos must be a
		// valid child index, which holds because there are as many dots as icons.
		for (int i = 0; i < pointNum; i++) {
			View pointView = pointContainer.getChildAt(i);
			pointView.setBackgroundResource(R.drawable.report_gallery_bottom_grey);

		}
		View pointViews = pointContainer.getChildAt(pos);

		pointViews.setBackgroundResource(R.drawable.report_gallery_bottom_blue);

	}

	@Override
	public int getLayout() {
		return R.layout.report_grallery_layout;
	}

	class GalleryAdapter extends BaseAdapter {

		/**
		 * The order of these icons sets which report each gallery position opens.
		 */
		public Integer[] iconIds = { R.drawable.report_location_new,
				R.drawable.report_customer, R.drawable.report_visit_new };

		private Context context;

		public GalleryAdapter(Context context) {
			this.context = context;
		}

		public int getIconCount() {
			return iconIds.length;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// A new ImageView is built for every position and sized at 250 by 182 dp, converted to
			// pixels.
			ImageView iconView = new ImageView(context);
			iconView.setImageResource(iconIds[pos]);
			iconView.setScaleType(ImageView.ScaleType.FIT_XY);
			iconView.setLayoutParams(new Gallery.LayoutParams(NetworkUtil2.dpToPx(context, 250.0F),
					NetworkUtil2.dpToPx(context, 182.0F)));
			return iconView;

		}

		@Override
		public int getCount() {

			return iconIds.length;
		}

		@Override
		public Object getItem(int pos) {

			// No item object is provided; clicks and selections use the position alone.
			return null;
		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}
	}

}
