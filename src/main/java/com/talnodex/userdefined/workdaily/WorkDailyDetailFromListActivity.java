/*
 * Shows work daily reports one per page in a ViewPager, taking the list from WorkDailyCache and
 * opening at the passed position; the isSub extra chooses subordinate or own entries. When a drag
 * ends against the last page, loadMore asks the server for the next ten entries up to the last
 * entry's sync time. The callback appends them to the shared list and moves forward one page, or
 * on an empty result adds one end page. Requests are posted from a background thread under the
 * activity lock. Leaving returns the current index and isSub with result code 111.
 */
package com.talnodex.userdefined.workdaily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.DailyEntry;
import com.talnodex.entity.DailyListResponse;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.cache.DiskCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日报详细
 *
 */
@NickName("rbxq")
public class WorkDailyDetailFromListActivity extends UserTrackActivity {
    private static final String TAG = WorkDailyDetailFromListActivity.class.getSimpleName();

    private ViewGroup retryFloat;
    private ViewPager viewPager;
    private TextView topLeftText;
    private TextView topTitleText;
    private TextView topRightText;

    /**
     * Replaced in readIntentExtras by the cache's own list object, so entries appended here are
     * also added to WorkDailyCache.
     */
    private List<DailyEntry> dailyList = new ArrayList<DailyEntry>();
    /**
     * Page index the pager opens at, from the position extra; 0 if the extra is absent.
     */
    private int startPosition = 0;
    private boolean isSub ;// 从子listActivity跳转过来显示

    /**
     * Set once by onNoMoreData and never cleared here; it adds one end page to the adapter count
     * and makes loadMore return at once.
     */
    private boolean noMoreData = false;
    /**
     * Set first in onDestroy; each UI runnable posted by the response handlers checks it and skips
     * view work once it is true.
     */
    private boolean destroyed;

    /**
     * One shared end-of-list page, returned for any position at or past dailyList.size().
     */
    private View noMoreView;
    /**
     * Handle of the post in flight; read and written only under the activity lock, by the worker
     * thread and by cancelRequest.
     */
    private RequestHandle syncRequest;
    /**
     * Reset by requestDaily and set by cancelRequest; the worker checks it under the lock just
     * before posting, so a cancel that lands first stops the post from being sent.
     */
    private boolean requestCancelled;
    /**
     * Department filters from the launching intent; only sent with subordinate requests.
     */
    private String deptCodes;
    private String deptEmployeeCodes;

    /**
     * Extras are read before initViews because the adapter and the start page depend on dailyList
     * and startPosition.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_daily_detail_from_list);
        readIntentExtras();
        initViews();
        bindBackClick();
    }

    /**
     * destroyed is set before the request is cancelled, so a response already queued to the UI
     * thread finds it true and leaves the views alone.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;

        cancelRequest();

        super.onDestroy();
    }

    /**
     * 获取启动页面传递来的参数
     */
    private void readIntentExtras() {
        isSub = getIntent().getBooleanExtra("isSub",false);
        // The cache list object itself is kept, not a copy; a missing isSub extra falls back to
        // the own-reports list.
        if (isSub) {
            dailyList = WorkDailyCache.getInstance().subordinateEntries;
        } else {
            dailyList = WorkDailyCache.getInstance().mineEntries;
        }
        startPosition = getIntent().getIntExtra("position", 0);
        deptCodes = getIntent().getStringExtra("deptCodes");
        deptEmployeeCodes = getIntent().getStringExtra("deptEmployeeCodes");

    }

    /**
     * 初始化viewpager的view
     */
    private void initViews() {
        // Inflated once with no parent; the adapter adds and removes this same view as the end
        // page comes and goes.
        noMoreView = LayoutInflater.from(this).inflate(R.layout.daily_no_more,
                null);
        retryFloat = (ViewGroup) findViewById(R.id.float_not_connected);
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topRightText = (TextView) findViewById(R.id.top_right_text);
        topRightText.setVisibility(View.GONE);
        topTitleText = (TextView) findViewById(R.id.top_activity_name);
        topTitleText.setText("日报详情");
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The adapter is set before setCurrentItem so the start position falls within its page
        // count; a start position past the list is clamped by ViewPager to the last page.
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(startPosition);

        PreferenceUtil.markGuideShown(this, "guide_trace_from_daily");
    }

    /**
     * 自动加载下一页数据
     */
    private void loadMore() {
        // Once the server has returned an empty page, a later drag at the end page calls this
        // again and it returns here without a request.
        if (noMoreData) {
            return;
        }
        // Needs at least one entry: the last entry's syncTime becomes endTime, while start 0
        // leaves beginTime out of the body.
        long timestamp = dailyList.get(dailyList.size() - 1).getSyncTime();
        // Own reports send selfDaily "1" with no filters; subordinate reports send "0" with the
        // intent's codes and use the handler that fills in names and heads.
        if (!isSub){
            requestDaily("1", null,null, 0, timestamp,
                    new DailyCallback(true, false, false));
        }else{
            requestDaily("0", deptCodes, deptEmployeeCodes, 0, timestamp,
                    new SubDailyCallback(true, false));
        }

    }

    /**
     * Reached on an empty result page; only the first time does it turn on the end page and move
     * onto it, e.g. with 12 entries on page 11 the count becomes 13 and page 12 is the end view.
     */
    private void onNoMoreData() {
        hideLoading();
        if (!noMoreData) {
            noMoreData = true;
            // show the end view
            showPage(viewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Shown when a request fails with status 0; tapping hides it and repeats loadMore with the
     * same last-entry timestamp.
     */
    private void showRetryButton() {
        retryFloat.setVisibility(View.VISIBLE);
        retryFloat.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this,v);
                retryFloat.setVisibility(View.GONE);
                loadMore();
            }

        });
    }

    /**
     * Hash of the latest request body, written on the worker thread.
     */
    private String requestSign;


    /**
     * Shows the cancelable loading dialog, then builds and posts the sync request on a background
     * thread, handing the response to handler. Optional fields are left out when empty or not
     * positive.
     */
    private void requestDaily(final String selfDaily, final String deptCodes ,final String deptEmployeeCode, final long start_timestamp,
                              final long end_timestamp, final ResponseHandler2 handler) {
        showLoading("正在获取数据");
        // Clears an earlier cancel so this request may post; done under the lock that
        // cancelRequest and the worker share.
        synchronized (this) {
            requestCancelled = false;
        }
        new Thread(new Runnable() {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // Cancels a previous request still in flight so only the newest one can deliver
                // results.
                synchronized (WorkDailyDetailFromListActivity.this) {
                    if (syncRequest != null) {
                        syncRequest.cancel(true);
                        syncRequest = null;
                    }
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("type", "syncDaily");
                    json.put("deviceId", UserSession.getDeviceId());
                    json.put("selfDaily", selfDaily);
                    if (!TextUtils.isEmpty(deptCodes)) {
                        json.put("deptCodes",deptCodes);
                    }
                    if (!TextUtils.isEmpty(deptEmployeeCode)) {
                        json.put("deptEmployeeCodes",deptEmployeeCode);
                    }
                    if (start_timestamp > 0) {
                        json.put("beginTime", start_timestamp);
                    }
                    if (end_timestamp > 0) {
                        json.put("endTime", end_timestamp);
                    }
                    // Page size is fixed at ten entries per request.
                    json.put("pageSize", 10);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String postData = json.toString();

                requestSign = DiskCache.hashKey(postData);

                boolean cached = false;
                if (!cached) {
                    String url = AppConfig.getDailySyncUrl();
                    HttpClient client = SOSApplication.getAppDataHolder();
                    RequestParams params = new RequestParams();
                    params.put("downlinkReqStr", postData);
                    // Checking the cancel flag and storing the handle in one locked step means
                    // cancelRequest either blocks the post or finds the handle and cancels it.
                    synchronized (WorkDailyDetailFromListActivity.this) {
                        if (!requestCancelled) {
                            syncRequest = client.post(WorkDailyDetailFromListActivity.this, url, params, handler);
                        }
                    }
                } else {
                    handler.onSuccess(-1, null, (String) null);
                }
            }

        }).start();
    }

    /**
     * Handles pages of own reports, moving all view work onto the UI thread.
     */
    private class DailyCallback extends ResponseHandler2 {
        private boolean firstLoad;

        public DailyCallback(boolean firstLoad, boolean isNewServer,
                             boolean isCached) {
            this.firstLoad = firstLoad;
        }

        public void onFailure(final int statusCode, final Header[] headers, final String content, Throwable e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    hideLoading();
                    // Only status 0 shows the retry button; other failures just close the dialog.
                    if (statusCode == 0) {
                        showRetryButton();
                    }
                }
            });
        }

        public void onSuccess(int statusCode, Header[] headers, String content) {
            if (!TextUtils.isEmpty(content)) {
                final DailyListResponse response = new Gson().fromJson(content, DailyListResponse.class);
                // A result of "0" means success; any other result shows the server's desc text as
                // a toast.
                if ("0".equals(response.getResult())) {

                    final List<DailyEntry> moreDaily = response.getDailyList();
                    if ((moreDaily != null) && (moreDaily.size() > 0)) {
                        // Entries are appended before the destroyed check, so they reach the
                        // shared cache list even after the activity has gone; then the count grows
                        // and the pager moves onto the first new entry.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // append more
                                dailyList.addAll(moreDaily);
                                if (destroyed) {
                                    return;
                                }
                                hideLoading();
                                // show next page
                                showPage(viewPager.getCurrentItem() + 1);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(destroyed){
                                    return;
                                }

                                onNoMoreData();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            ToastUtil.show(WorkDailyDetailFromListActivity.this, response.getDesc());
                            hideLoading();
                        }
                    });

                }
            }
        }
    }

    /**
     * Same flow as DailyCallback for subordinate reports, but first fills each entry's name and
     * head from the application's friends map keyed by user code.
     */
    private class SubDailyCallback extends ResponseHandler2 {
        private boolean firstLoad;

        public SubDailyCallback(boolean firstLoad, boolean isCached) {
            this.firstLoad = firstLoad;
        }

        public void onFailure(final int statusCode, final Header[] headers, final String content, Throwable e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    hideLoading();
                    if (statusCode == 0) {
                        showRetryButton();
                    }
                }
            });
        }

        public void onSuccess(int statusCode, Header[] headers, String content) {
            if (!TextUtils.isEmpty(content)) {
                final DailyListResponse response = new Gson().fromJson(content, DailyListResponse.class);
                if ("0".equals(response.getResult())) {

                    final List<DailyEntry> moreDaily = response.getDailyList();
                    if ((moreDaily != null) && (moreDaily.size() > 0)) {
                        for (DailyEntry daily : moreDaily) {
                            String userCode = daily.getUserCode();
                            IMFriend user = SOSApplication.getInstance().getUserCodeFriends().get(userCode);
                            // A user code missing from the friends map marks the entry deleted and
                            // takes its name from IMHelper's cached lookup; buildPageView then
                            // shows the deleted-user head image.
                            if (user != null) {
                                daily.setHeadUrl(user.getHeadUrl());
                                daily.setName(user.getName());
                            } else {
                                daily.setDeleted(true);
                                daily.setName(IMHelper.lookupCachedName(userCode));
                            }
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // append more
                                dailyList.addAll(moreDaily);
                                if (destroyed) {
                                    return;
                                }
                                hideLoading();
                                // show next page
                                showPage(viewPager.getCurrentItem() + 1);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(destroyed){
                                    return;
                                }

                                onNoMoreData();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            ToastUtil.show(WorkDailyDetailFromListActivity.this, response.getDesc());
                            hideLoading();
                        }
                    });
                }
            }
        }
    }

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        // Page count is dailyList.size() plus one end page once noMoreData is set; e.g. 10 entries
        // give 10 pages, then 11.
        public int getCount() {
            int count = dailyList.size();
            if (noMoreData) {
                count++;
            }
            return count;
        }

        // instantiateItem returns the page view itself as the key, so key and view are compared
        // directly.
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        // Removes the view passed as the key, including the shared end view when it scrolls away.
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        // Positions inside the list build a fresh page for that entry; any position past it gets
        // the shared end view.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position < dailyList.size()) {
                view = buildPageView(dailyList.get(position));
            } else {
                view = noMoreView;
            }
            ((ViewPager) container).addView(view, 0);
            return view;
        }
    };

    /**
     * Tracks whether the current gesture is a drag that ended without the pager moving, which is
     * how the first and last pages detect an edge swipe.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts true; onPageScrolled clears it as soon as the pager is off the current item or
         * has a scroll offset.
         */
        private boolean userDragging = true;

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            Log.d(TAG, "onPageScrolled.. position=" + position
                    + ",positionOffset=" + positionOffset
                    + ",positionOffsetPixels=" + positionOffsetPixels);

            // 首次启动设置为true,滑动过程中setCurrentItem会触发一次这个回调
            int currentItem = viewPager.getCurrentItem();
            // A scroll away from the current item, or any non-zero pixel offset, means the pager
            // is moving, so the gesture no longer counts as an edge drag.
            if (userDragging
                    && (currentItem != position || positionOffsetPixels != 0)) {
                userDragging = false;
            }

        }

        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected.. position=" + position);
            userDragging = false;
        }

        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged.. state=" + state);
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Still true at idle only when a drag ended with no settle, selection or
                    // offset, as when dragging against either end. At page 0 it leaves with the
                    // result; at the last page, e.g. page 9 of 10, it asks for more entries.
                    if (userDragging) {
                        if (viewPager.getCurrentItem() == 0) {
                            finishWithResult();
                        }
                        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                            loadMore();
                        }
                    }
                    // not dragging
                    break;
                // A new drag sets the flag and a settle after release clears it, so swipes that
                // change page never trigger the edge actions.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // start dragging
                    userDragging = true;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    // Now animating to position
                    userDragging = false;
                    break;
            }
        }
    }

    /**
     * notifyDataSetChanged comes first so the grown count is known; otherwise setCurrentItem would
     * clamp the target to the old last page.
     */
    private void showPage(int position) {
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(position);
    }

    /**
     * 构造详情页面View
     *
     * @return view
     */
    private View buildPageView(DailyEntry daily) {
        // Builds one detail page and hides the other mode's header: own reports show day and time,
        // subordinate reports add name and head image. A null entry leaves the texts as inflated.
        View view = LayoutInflater.from(WorkDailyDetailFromListActivity.this).inflate(R.layout.daily_detail_item, null);

        // 我的日报
        RelativeLayout titleLayoutMine = (RelativeLayout) view.findViewById(R.id.rl_title_mine);
        TextView timeMineText = (TextView) view.findViewById(R.id.tv_time_mine);
        TextView dayMineText = (TextView) view.findViewById(R.id.tv_day_mine);

        // 下属的日报
        RelativeLayout titleLayoutSub = (RelativeLayout) view.findViewById(R.id.rl_title_sub);
        ImageView headImage = (ImageView) view.findViewById(R.id.iv_img);
        TextView nameText = (TextView) view.findViewById(R.id.tv_name_sub);
        TextView timeSubText = (TextView) view.findViewById(R.id.tv_time_sub);
        TextView daySubText = (TextView) view.findViewById(R.id.tv_day_sub);

        // 日报内容
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);


        if (isSub) {
            titleLayoutMine.setVisibility(View.GONE);
        } else {
            titleLayoutSub.setVisibility(View.GONE);
        }

        if (null != daily) {
            if (isSub) {
                contentText.setText(daily.getContent());
                daySubText.setText(DensityUtil.formatDay(daily.getTime()));
                timeSubText.setText(DensityUtil.formatTime(Long.valueOf(daily.getTime())));
                nameText.setText(daily.getName());
                // Deleted users get a fixed head image; others load the head URL through the
                // global image loader with options built from 40dp in pixels and an icon picked by
                // user code.
                if (daily.isDeleted()) {
                    headImage.setImageResource(R.drawable.delete_user_head);
                } else {
                    String imageURL = ImageUrlHelper.buildImageUrl(daily.getHeadUrl());
                    SOSApplication.getGlobalImageLoader().displayImage(
						imageURL, headImage, ImageOptionsUtil.createOptions(DensityUtil.dip2px(this, 40.0F), IMHelper.getChatHeadIcon(daily.getUserCode())));
                }
            } else {
                contentText.setText(daily.getContent());
                dayMineText.setText(DensityUtil.formatDay(daily.getTime()));
                timeMineText.setText(DensityUtil.formatTime(Long.valueOf(daily.getTime())));
            }

        }
        return view;
    }

    /**
     * The top-left text acts as a back button: it logs the click and leaves through
     * finishWithResult, like the back key.
     */
    private void bindBackClick() {
        topLeftText.setOnClickListener(new View.OnClickListener() {
            @Instrumented
            @Override
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);
                UserTrackLogger.trackClick("fh");
                finishWithResult();
            }
        });

    }

    /**
     * The back key is consumed so it ends through finishWithResult with the result intent; other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Returns the current page index and isSub with result code 111; when the end page is showing,
     * the index equals dailyList.size(), one past the last entry.
     */
    private void finishWithResult() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("INDEX_RESULT", viewPager.getCurrentItem());
        resultIntent.putExtra("isSub_RESULT",isSub);
        setResult(111, resultIntent);
        finish();
    }

    /**
     * Synchronized with the worker thread; setting requestCancelled stops a post not yet sent, and
     * a stored handle is cancelled unless already finished.
     */
    private synchronized void cancelRequest() {
        requestCancelled = true;
        if (syncRequest != null) {
            if (!syncRequest.isFinished()) {
                syncRequest.cancel(true);
            }
        }
        syncRequest = null;
    }

    /**
     * Cancelling the loading dialog cancels the current request.
     */
    private final DialogHelper.DialogCancelListener loadingCancelListener = new DialogHelper.DialogCancelListener() {
        @Override
        public void onCancel() {
            cancelRequest();
        }
    };

    /**
     * The dialog is cancelable, so the user can abort a sync; loadingCancelListener then cancels
     * the request.
     */
    public void showLoading(String message) {
        DialogHelper.getInstance(this).showProgress(
                "请稍候...", message, loadingCancelListener);
        DialogHelper.getInstance(this).setCancelable(true);
    }

    /**
     * Dismisses only when the dialog is showing, so every response path can call it.
     */
    public void hideLoading() {
        if (isLoading()) {
            DialogHelper.getInstance(this).dismiss();
        }
    }

    public boolean isLoading() {
        return DialogHelper.getInstance(this).isShowing();
    }

}
