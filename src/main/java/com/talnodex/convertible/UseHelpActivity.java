/*
 * Shows a swipeable pager of images bundled as app assets, with a row of dots marking the current
 * page. The "usehelp" extra picks the set: true shows use1 to use9 in landscape, and false shows
 * help_01 to help_12 in portrait. initImageUrls fills both lists, initPager builds one dot per
 * image, and the page listener moves the selected dot.
 */
package com.talnodex.convertible;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.ImagePagerAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;

import java.util.ArrayList;

// 用户帮助
public class UseHelpActivity extends PagerBizActivity implements View.OnClickListener {
    /**
     * Holds one dot per page, in page order, so a page position indexes its dot directly.
     */
    private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();// 存放点的容器集合
    private ViewPager pager;
    private LinearLayout pointContainer;
    private ArrayList<String> useHelpImageUrls;
    private ArrayList<String> helpImageUrls;
    private boolean showUseHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_usehelp);
        // Defaults to false when the extra is missing, which selects the help images.
        showUseHelp = getIntent().getBooleanExtra("usehelp", false);
        imageLoader = SOSApplication.getGlobalImageLoader();
        initImageUrls();
        if (showUseHelp) {
            initPager(useHelpImageUrls);
        } else {
            initPager(helpImageUrls);
        }
    }

    private void initImageUrls() {
        useHelpImageUrls = new ArrayList<String>();
        helpImageUrls = new ArrayList<String>();
        // The help names are zero-padded. The loop gives help_01 to help_09, and 10 to 12 are
        // added separately, since "help_0" + 10 would give help_010. That makes 9 use images and
        // 12 help images.
        for (int i = 1; i < 10; i++) {
            useHelpImageUrls.add("assets://use" + i + ".jpg");
        }
        for (int i = 1; i < 10; i++) {
            helpImageUrls.add("assets://help_0" + i + ".jpg");
        }
        helpImageUrls.add("assets://help_10.jpg");
        helpImageUrls.add("assets://help_11.jpg");
        helpImageUrls.add("assets://help_12.jpg");
    }

    @Override
    protected void onResume() {
        // The orientation is requested on every resume: landscape for the use images and portrait
        // for the help images.
        if (showUseHelp) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    private void initPager(ArrayList<String> imageUrls) {
        pointContainer = (LinearLayout) findViewById(R.id.llContentPoint);
        pager = (ViewPager) findViewById(R.id.vp);
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < imageUrls.size(); i++) {
            // 生成一个点
            ImageView point = new ImageView(this);
            point.setImageResource(R.drawable.point_normal);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 10 on the left and right of each dot.
            params.setMargins(10, 0, 10, 0);
            point.setLayoutParams(params);

            pointContainer.addView(point);
            pointViews.add(point);// 通过此集合可以访问到容器内的点
        }

        // 初始化，设置第一个点为选中状态
        pointViews.get(0).setImageResource(R.drawable.point_select);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Resets every dot, then selects the one at the new position.
                for (ImageView img : pointViews) {
                    img.setImageResource(R.drawable.point_normal);
                }
                pointViews.get(position).setImageResource(R.drawable.point_select);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ImagePagerAdapter pg = new ImagePagerAdapter(imageUrls, inflater, imageLoader);
        pager.setAdapter(pg);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the back button id closes the screen; other ids do nothing.
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

}
