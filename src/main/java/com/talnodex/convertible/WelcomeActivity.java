/*
 * Shows three full-screen guide images from assets in a ViewPager and ends with result code 999
 * when the user swipes left on the last page. The page-change listener keeps currentPage current,
 * and the pager's touch listener reads it to act only on that page. The adapter inflates one image
 * layout per page and loads its picture asynchronously through the application's shared
 * ImageLoader, with a fallback drawable. onResume and onPause report the screen to PageTracker.
 */
package com.talnodex.convertible;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talnodex.application.PageTracker;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class WelcomeActivity extends Activity
{
	private ViewPager guidePager;
	private int touchDownX;
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features and flags are set before setContentView, as requestWindowFeature has no
		// effect once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

		LayoutInflater inflater = this.getLayoutInflater();
		this.setContentView(R.layout.welcome);
		ImageLoader globalImageLoader = SOSApplication.getGlobalImageLoader();

		ArrayList<String> pages = new ArrayList<String>();
		pages.add("assets://start_01.png");
		pages.add("assets://start_02.png");
		pages.add("assets://start_03.png");

		guidePager = (ViewPager) findViewById(R.id.guidePages);
		guidePager.setAdapter(new GuidePagerAdapter(pages, inflater, globalImageLoader));
		guidePager.setOnPageChangeListener(new GuidePageChangeListener());
		guidePager.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent evt)
			{
				// On the last guide page, a swipe ends the welcome screen
				if(currentPage == 2)
				{
					switch (evt.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							// The down position is recorded only while on the last page, and each
							// later move is compared with it.
							touchDownX = (int)evt.getX();
							break;
						case MotionEvent.ACTION_MOVE:
							float diff = evt.getX() - touchDownX;
							// This finishes on any move that ends more than 20 px left of the
							// down point, that is a leftward swipe. For example,
							// down at 300 and move at 250 gives -50.
							if(diff < -20)
							{
								WelcomeActivity.this.setResult(999);
								WelcomeActivity.this.finish();
							}
							break;
						default:
							break;
					}
				}
				// Returning false lets the ViewPager keep handling the gesture, so paging still
				// works.
				return false;
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PageTracker.onActivityResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PageTracker.onActivityPause(this);
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state){}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2){}

		@Override
		public void onPageSelected(int position)
		{
			// Updated on each page change, which enables or disables the swipe-to-finish check.
			currentPage = position;
		}
	}

	class GuidePagerAdapter extends PagerAdapter
	{
		private ArrayList<String> pages;
		LayoutInflater inflater;
		ImageLoader imageLoader;
		DisplayImageOptions displayOptions;

		/**
		 * Images use RGB_565, two bytes per pixel, are stretched to the view, fade in over 300 ms
		 * and are cached on disc; an empty URI or a failed load shows R.drawable.bg instead.
		 */
		public GuidePagerAdapter(ArrayList<String> dmsList, LayoutInflater inflater, ImageLoader imageLoader)
		{
			this.pages = dmsList;
			this.inflater = inflater;
			this.imageLoader = imageLoader;
			displayOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.bg)
					.showImageOnFail(R.drawable.bg)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.cacheOnDisc(true)
					.build();
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Removes the view that instantiateItem added, so pages the pager releases leave the
			// container.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// A fresh layout is inflated per call, and resetViewBeforeLoading clears the image
			// before the asset loads.
			View imageLayout = inflater.inflate(R.layout.display_item, null);
			ImageView ivItem = (ImageView) imageLayout.findViewById(R.id.ivItem);
			String imageUrl = pages.get(position);

			// The listener callbacks are empty, so loading progress and failures only show through
			// the display options.
			imageLoader.displayImage(imageUrl, ivItem, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				}
			});

			container.addView(imageLayout);
			return imageLayout;
		}
	}
}
