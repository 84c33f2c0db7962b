/*
 * Hosts a two-tab screen without a title bar: the first tab embeds WaringReceiverActivity and the
 * second embeds WaringListActivity, both launched through TabActivity's TabHost. onCreate builds
 * both tabs, sets each tab indicator to a height of 50 dp converted to pixels, selects the first
 * tab and applies styleTabs. The same styling runs again on every tab change, so the selected
 * tab's text colour and background follow the selection. The resources field must be assigned
 * before styleTabs first runs, because styleTabs reads its colours and drawables from it.
 * PageTracker is told each time the screen resumes and pauses.
 */
package com.talnodex.userdefined.warings.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.talnodex.application.PageTracker;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.WaringListActivity;
import com.talnodex.userdefined.warings.WaringReceiverActivity;

@NickName("pz_1000")
public class WaringTabActivity extends TabActivity {

    private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载主布局
        setContentView(R.layout.waring_ts_tab);

        resources = getResources();
        // 取得TabHost对象
        tabHost = getTabHost();

        // 为TabHost添加标签

        // 新建一个newTabSpec(newTabSpec)
        // 设置其标签和图标(setIndicator)
        // 设置内容(setContent)
        Intent reciverIntent = new Intent(this, WaringReceiverActivity.class);
        // The tags "fill" and "list" identify the two tabs, and passing a null icon leaves each
        // indicator with only its text label.
        TabHost.TabSpec reciverSpec = tabHost.newTabSpec("fill").setIndicator("接收", null).setContent(reciverIntent);

        tabHost.addTab(reciverSpec);

        Intent sendIntent = new Intent(this, WaringListActivity.class);
        TabHost.TabSpec sendSpec = tabHost.newTabSpec("list").setIndicator("下发", null).setContent(sendIntent);
        tabHost.addTab(sendSpec);

        // Runs after both addTab calls so it reaches every indicator view; at a density of 2.0,
        // dpToPx(this, 50) gives (int)(100 + 0.5) = 100 px.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = dpToPx(this, 50);
        }

        // Selecting index 0 before the first styleTabs call makes that call mark the receiver tab
        // as selected.
        tabHost.setCurrentTab(0);

        styleTabs(tabHost);

        // 切换选项卡的改变事件监听
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String arg0)
            {

                // Restyles every tab, not only the newly chosen one, so the tab that lost
                // selection goes back to the unselected colour and background.
                styleTabs(tabHost);

            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PageTracker.onPageResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PageTracker.onPagePause(this);
    }

    Resources resources;

    private void styleTabs(TabHost tabHost)
    {

        // 为各个标签下面设置细线
        for (int i = 0; i < 2; i++)
        {

            // The bound of 2 matches the two tabs added in onCreate.
            View view = tabHost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            TextPaint tp = tv.getPaint();
            // The cast requires the title's parent to be a RelativeLayout; any other indicator
            // layout would throw ClassCastException here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            // Dropping bottom alignment and centring the title in its parent puts the label in the
            // middle of the 50 dp indicator.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            tp.setTypeface(Typeface.DEFAULT);
            tv.setTextSize(16);
            if (tabHost.getCurrentTab() == i)
            {
                tv.setTextColor(resources.getColor(R.color.tabbar_text_select));
                view.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_host_bottom_click));
            } else
            {

                // 标签选中前的标签颜色及样式
                tv.setTextColor(resources.getColor(R.color.tabbar_text_nor));
                view.setBackgroundDrawable(resources.getDrawable(R.drawable.tab_host_bottom_noraml));
            }

        }

    }

    @Override
    protected void onDestroy()
    {

        super.onDestroy();
    }

    // dp转换为px
    private int dpToPx(Context context, float valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 50 dp
        // at density 1.33 gives 66.5 + 0.5 = 67.0, so 67 px.
        return (int) (valueInDp * metrics.density + .5f);
    }

}
