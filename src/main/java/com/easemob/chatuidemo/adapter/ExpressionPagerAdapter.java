/*
 * Hands a fixed list of prebuilt views to a ViewPager. Each page is attached to the container when
 * it is instantiated and detached when it is destroyed. The view itself serves as the page's key
 * object.
 */
package com.easemob.chatuidemo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pages made of ready views (e.g. grids of items), shown in their order. */
public class ExpressionPagerAdapter extends PagerAdapter {

    private final List<View> views;

    public ExpressionPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
