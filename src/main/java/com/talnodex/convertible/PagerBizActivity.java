package com.talnodex.convertible;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnodex.activity.UserTrackActivity;

/** Base of the screens that page through pictures; imageLoader loads them. */
public abstract class PagerBizActivity extends UserTrackActivity {

    protected ImageLoader imageLoader;
}
