/*
 * Feeds a ViewPager one full-size ImageView per address: the view is created in instantiateItem,
 * added to the container, returned as the page's key object, and removed again in destroyItem. A
 * picture loads only when the image loader is present and initialised; otherwise the page stays
 * empty.
 */
package com.talnodex.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/** Pages of pictures, one a page, loaded by the given image loader from their addresses. */
public class ImagePagerAdapter extends PagerAdapter {

    private final List<String> imageUrls;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public ImagePagerAdapter(List<String> imageUrls, LayoutInflater inflater, ImageLoader imageLoader) {
        this.imageUrls = imageUrls;
        this.inflater = inflater;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key object, so identity matches a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(inflater.getContext());
        // FIT_XY stretches the picture to fill the page, ignoring its aspect ratio.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.displayImage(imageUrls.get(position), image);
        }
        container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
