/*
 * Provides the detail screen opened from the gallery's info area, built on the hooks of
 * BusinessInfoDetailBaseActivity. getLayoutId supplies layout_pic_detail, and bindViews looks up
 * its icon, name and time views, while initData loads nothing and createCardView returns null.
 */
package com.talnodex.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.sales.R;

public class PicCusInfoDetailActivity extends BusinessInfoDetailBaseActivity {

    private TextView nameView;
    private ImageView iconView;
    private TextView timeView;

    @Override
    public void bindViews(View bodyView, View headerView) {
        iconView = (ImageView)bodyView.findViewById(R.id.iv_icon);
        nameView = (TextView) bodyView.findViewById(R.id.tv_name);
        timeView = (TextView) bodyView.findViewById(R.id.tv_time);
    }


    @Override
    public void initData() {
    }

    @Override
    public View createCardView() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_pic_detail;
    }
}
