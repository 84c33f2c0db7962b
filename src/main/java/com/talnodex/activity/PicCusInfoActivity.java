/*
 * Shows a swipeable gallery of the image paths passed in the launching Intent, lets the user
 * delete the current image, and reports the deletions back to the caller. onCreate copies the
 * "image_urls" extra into imageUrls, and the inner pager adapter holds that same list object, so
 * after delete() removes an entry, setImages rebuilds every page. Each deletion appends the pager
 * position and the path to two parallel lists, and returnResult packs them into int and String
 * arrays on the launching Intent with result code 2. The back button, the hardware back key and
 * deleting the last image all run returnResult before finish, and onSaveInstanceState keeps the
 * lists and the position when the activity is recreated.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.widget.HackyViewPager;
import com.talnodex.widget.ImageDetailFragment;

import java.util.ArrayList;
import java.util.List;

public class PicCusInfoActivity extends FragmentActivity implements View.OnClickListener {

    private HackyViewPager viewPager;
    /**
     * Working list of paths; the adapter holds this same object, so removals here show in the
     * pager once setImages notifies it.
     */
    private ArrayList<String> imageUrls;
    /**
     * Comes from the "isCancel" extra (false when absent) and is passed to each
     * ImageDetailFragment.
     */
    private boolean cancelable;
    private ImagePagerAdapter adapter;
    /**
     * Page to open on: the "image_index" extra, or the saved position when the activity is
     * recreated.
     */
    private int currentIndex;
    private ImageView  backButton;
    private TextView indicatorView;
    /**
     * Index last reported by onPageSelected; starts at 0, and delete() removes the entry at this
     * index.
     */
    private int currentPosition;
    private String customerId;
    private String customerName;
    private LinearLayout infoLayout;
    /**
     * Each index is relative to the list as it stood at that deletion, so later entries can refer
     * to shifted positions: deleting position 1 twice from [a,b,c] records [1,1] with paths [b,c].
     */
    private List<Integer> deletedIndexes = new ArrayList<Integer>();
    private List<String> deletedPaths = new ArrayList<String>();

    /**
     * 当您的应用被杀死或销毁后重新打开时，重新位置为此状态。如果您的应用已经在运行，此状态将没有作用
     */
    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * These keys are written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IMAGE_URLS = "STATE_IMAGE_URLS";
    private static final String STATE_DELETED_INDEXES = "STATE_DELETED_INDEXES";
    private static final String STATE_DELETED_PATHS = "STATE_DELETED_PATHS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_cus_info);

        // A missing extra defaults to page 0.
        currentIndex = getIntent().getIntExtra("image_index",0);
        // Must be present, because the loop below dereferences urls.
        String[] urls = getIntent().getStringArrayExtra("image_urls");
        cancelable =  getIntent().getBooleanExtra("isCancel",false);
        customerId = getIntent().getStringExtra("customer_id");
        customerName = getIntent().getStringExtra("customer_name");

        imageUrls = new ArrayList<String>();
        for (int i=0;i<urls.length;i++) {
            imageUrls.add(urls[i]);
        }
        // On recreation the saved list replaces the Intent's list, so images that were already
        // deleted stay gone.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DELETED_PATHS)) {
            imageUrls = savedInstanceState.getStringArrayList(STATE_IMAGE_URLS);
            deletedIndexes = savedInstanceState.getIntegerArrayList(STATE_DELETED_INDEXES);
            deletedPaths = savedInstanceState.getStringArrayList(STATE_DELETED_PATHS);
        }

        backButton = (ImageView) findViewById(R.id.btn_image_detail_back);
        backButton.setOnClickListener(this);


        viewPager = (HackyViewPager) findViewById(R.id.pager);
        // The adapter keeps a reference to imageUrls rather than its own copy.
        adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls,cancelable);
        viewPager.setAdapter(adapter);

        indicatorView = (TextView) findViewById(R.id.indicator);
        CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
        indicatorView.setText(text);

        infoLayout = (LinearLayout)findViewById(R.id.ll_info);
        infoLayout.setOnClickListener(this);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Positions are 0-based, so arg0 + 1 is the displayed page number; the count is
                // read again because deletions shrink it.
                CharSequence text = getString(R.string.viewpager_indicator, arg0 + 1, viewPager.getAdapter().getCount());
                indicatorView.setText(text);
                currentPosition = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The saved position takes precedence over the "image_index" extra.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(STATE_POSITION);
        }

        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes the pager's live position rather than currentPosition, so the restore lands on the
        // page that was shown.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
        outState.putStringArrayList(STATE_IMAGE_URLS, imageUrls);
        // Copied into fresh ArrayLists because the Bundle methods take ArrayList while the fields
        // are typed as List.
        outState.putIntegerArrayList(STATE_DELETED_INDEXES, new ArrayList<Integer>(deletedIndexes));
        outState.putStringArrayList(STATE_DELETED_PATHS, new ArrayList<String>(deletedPaths));
    }

    /**
     * Builds one ImageDetailFragment per path, giving each the same cancelable flag.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<String> images;
        public boolean cancelable = false;
        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> images,boolean cancelable) {
            super(fm);
            this.images = images;
            this.cancelable = cancelable;
        }

        public void setImages(ArrayList<String> images){
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list, which delete() sets when it finds the list already empty, gives zero
            // pages.
            return images == null ? 0 : images.size();
        }

        @Override
        public Fragment getItem(int position) {
            String url = images.get(position);
            return ImageDetailFragment.newInstance(url,cancelable);
        }
        @Override
        public int getItemPosition(Object object) {
            // Reporting every fragment as gone makes the pager recreate all pages after
            // notifyDataSetChanged, so a removed path no longer keeps its old fragment in place.
            return POSITION_NONE;
        }

    }

    /**
     * 返回结果
     */
    private void returnResult() {
        // Reuses the launching Intent, so its original extras go back along with "index" and
        // "path".
        Intent intent = getIntent();

        int[] indexes = new int[deletedIndexes.size()];
        String[] paths = new String[deletedPaths.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = deletedIndexes.get(i).intValue();
        }

        for (int i = 0; i < paths.length; i++) {
            paths[i] = deletedPaths.get(i);
        }

        intent.putExtra("index", indexes);
        intent.putExtra("path", paths);
        setResult(2, intent);
    }



    private void delete() {
        // When nothing is left, the list is set to null so getCount reports zero and the check
        // below finishes the activity.
        if (imageUrls.size()==0) {
            imageUrls = null;
        } else {
            // Records the index and path before removal, while the index still points at the
            // image. For example, with [a,b,c] at position 2 it records 2 and c, and the list
            // becomes [a,b].
            deletedIndexes.add(currentPosition);
            deletedPaths.add(imageUrls.get(currentPosition));
            DensityUtil.deleteFile(imageUrls.get(currentPosition));
            imageUrls.remove(currentPosition);
        }
        adapter.setImages(imageUrls);
        // With no pages left, both numbers show 0; otherwise the text keeps currentPosition + 1
        // against the reduced count.
        final CharSequence text = getString(R.string.viewpager_indicator, viewPager.getAdapter().getCount() == 0 ? 0 : currentPosition + 1, viewPager.getAdapter().getCount());
        indicatorView.setText(text);


        // Deleting the final image closes the viewer and returns every deletion.
        if(viewPager.getAdapter().getCount() == 0){
            returnResult();
            finish();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Passes the click to VdsAgent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.btn_image_detail_delete) {
            delete();
        } else if (id == R.id.btn_image_detail_back) {
            returnResult();
            finish();
        } else if (id == R.id.ll_info) {
            // Opens the detail screen without any extras.
            Intent intent = new Intent(this,PicCusInfoDetailActivity.class);
            this.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so that the deletion result is set before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnResult();
            finish();
        }

        return false;
    }
}
