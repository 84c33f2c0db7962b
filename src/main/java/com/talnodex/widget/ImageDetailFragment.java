/*
 * Builds a fragment from its arguments. newInstance packs the address and the cancelable flag into
 * a Bundle, and onCreateView reads them back to make a fit-centre ImageView loaded through
 * Universal Image Loader. Keeping the values in arguments lets them survive the fragment being
 * recreated by the system.
 */
package com.talnodex.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One picture of a picture pager, loaded from its address (a file path or a web address). When
 * cancelable, a tap on it closes the pager.
 */
public class ImageDetailFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_CANCELABLE = "cancelable";

    public static ImageDetailFragment newInstance(String url, boolean cancelable) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String url = getArguments() == null ? null : getArguments().getString(ARG_URL);
        if (url != null && !url.contains("://")) {
            url = "file://" + url;
        }
        // If ImageLoader has not been initialized, the view stays empty.
        if (url != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, image);
        }
        if (getArguments() != null && getArguments().getBoolean(ARG_CANCELABLE)) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity() returns null once the fragment is detached.
                    if (getActivity() != null) {
                        // Closes the whole hosting activity, not just this page.
                        getActivity().finish();
                    }
                }
            });
        }
        return image;
    }
}
