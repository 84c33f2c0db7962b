/*
 * Shows a gallery of images with a row of dot indicators under it, and opens a separate screen
 * when one of the first three items is tapped. All setup happens in initView: it builds the
 * GalleryAdapter, selects item 1, attaches the selection and click listeners, then adds one dot
 * per image through addPointViews. Each selection change repaints the dots through
 * setPointSelected, which relies on the dot row holding one child per adapter image. onCreate only
 * defers to the base class and initData is empty.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Button;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.GalleryAdapter;
import com.talnodex.customer.view.CustomerActivity;
import com.talnodex.customwidget.widget.GalleryView;
import com.talnodex.exreport.view.LocationActivityEx;
import com.talnodex.report.VisitCollectChartActivity;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

/**
 * 报表GralleryActivity类
 */
public class ReportGralleryActivity extends BaseActivity {
	// 左上角按钮
	public ImageView topLeftBtn;
	// GalleryView
	private GalleryView gallery = null;

	// 存储圆点视图
	private LinearLayout pointLayout = null;

	// 适配器
	private GalleryAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void initView() {

		topLeftBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
		topLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				doBack();
			}
		});
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("报表");
		// The right button is labelled "刷新", but its listener only reports the click to VdsAgent
		// and triggers no reload.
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
		pointLayout = (LinearLayout) findViewById(R.id.bottom_point);
		adapter = new GalleryAdapter(context);
		gallery.setAdapter(adapter);
		// The gallery starts on the second item (index 1), not the first.
		gallery.setSelection(1);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			@Instrumented
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemSelected(this, parent, view, position, id);
				// Passes the adapter's image count rather than the dot row's child count, so the
				// two must match. For example, with 3 images and position 2, dots 0 to 2 turn
				// grey, then dot 2 turns blue.
				setPointSelected(adapter.getImageCount(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Only positions 0, 1 and 2 map to screens; tapping any later image falls through
				// to default and does nothing.
				switch (position) {
				case 0:
					Intent intent0 = new Intent();
					intent0.setClass(ReportGralleryActivity.this,
							LocationActivityEx.class);
					startActivity(intent0);
					break;
				case 1:
					Intent intent1 = new Intent();
					intent1.setClass(ReportGralleryActivity.this,
							CustomerActivity.class);
					startActivity(intent1);
					break;
				case 2:
					Intent intent2 = new Intent();
					intent2.setClass(ReportGralleryActivity.this,
							VisitCollectChartActivity.class);
					startActivity(intent2);
					break;
				default:break;
				}
			}
		});
		// Must come after the adapter exists, because the number of dots is taken from it. Each
		// dot's child index then equals the gallery position that setPointSelected highlights.
		addPointViews(adapter.getImageCount());
	}

	/**
	 * @description 加入点视图
	 * @param count
	 */
	private void addPointViews(int count) {
		// Appends count empty LinearLayouts, each sized to its green drawable with margins of 5 on
		// the left, top and right and 10 below. A count of 0 adds nothing, and calling this twice
		// would double the row.
		for (int index = 0; index < count; index++) {
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundResource(R.drawable.green);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 10);
			layout.setLayoutParams(params);
			pointLayout.addView(layout);
		}
	}

	/**
	 * @description 更改点视图的状态
	 * @param count
	 * @param currentIndex
	 */
	private void setPointSelected(int count, int currentIndex) {
		// Every dot is reset to grey first, so exactly one blue dot remains afterwards.
		// currentIndex must be below the number of dots, or getChildAt returns null.
		for (int index = 0; index < count; index++) {
			pointLayout.getChildAt(index).setBackgroundResource(
					R.drawable.report_gallery_bottom_grey);
		}
		pointLayout.getChildAt(currentIndex).setBackgroundResource(
				R.drawable.report_gallery_bottom_blue);
	}

	@Override
	public int getLayout() {
		return R.layout.report_grallery_layout;
	}

	@Override
	public void initData() {
		
	}

}
