/*
 * Template base for detail screens whose onCreate builds a fixed layout and then calls the
 * subclass in a set order. It first adds the inflated content layout to the information area, then
 * adds the card view to the card area, then calls bindViews and then initData. The lifecycle
 * overrides only call super.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talnodex.sales.R;

public  abstract  class BusinessInfoDetailBaseActivity extends Activity{
	/**
	 * Looked up in onCreate from activity_business_info_detail before any subclass hook runs.
	 */
	private RelativeLayout informationLayout,titleLayout;
	private LinearLayout cardLayout;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_info_detail);
		informationLayout = (RelativeLayout)findViewById(R.id.rl_information);
		cardLayout = (LinearLayout)findViewById(R.id.ll_card);
		titleLayout = (RelativeLayout)findViewById(R.id.title);
		// A layout id of -1 skips inflation, so contentView stays null and bindViews receives
		// null.
		final int resLayoutId = getLayoutId();
		if(resLayoutId != -1){
			// Inflated with no parent, so the layout parameters on the inflated layout's root
			// element are not used when it is added below.
			contentView = LayoutInflater.from(this).inflate(resLayoutId, null);
			this.informationLayout.addView(contentView);
		}
		// A null card view leaves the card area empty.
		final View temp = this.createCardView();		
		if(temp != null){
			cardLayout.addView(temp);
		}
		// Called after both areas are filled, so a subclass can find its views in contentView and
		// the title bar.
		this.bindViews(this.contentView, this.titleLayout);
		// Runs last, after every view has been added and bound.
		initData();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public abstract void initData();
	/**
	 * 绑定内容视图与标题栏
	 * @param contentView 内容视图，未提供布局时为null
	 * @param titleView 标题栏
	 */
	public abstract void bindViews(View contentView,View titleView);
	/**
	 * 内容布局ID，-1表示无内容布局
	 * @return
	 */
	public abstract int getLayoutId();
	/**
	 * 卡片区域的视图，可为null
	 * @return
	 */
	public abstract View createCardView();
}
