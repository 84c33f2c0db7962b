/*
 * Shows a two-tab list of work dailies, one for the user's own and one for subordinates, and keeps
 * both lists in the shared WorkDailyCache singleton. onCreate builds one or two list fragments
 * depending on the session role; the first onResume then fetches the first page of each list. Each
 * fetch goes through requestDailyList, which runs on its own thread, cancels the earlier request
 * of the same type, and answers either from a fresh disk cache entry or by an HTTP post.
 * MineLoadCallback and SubordinateLoadCallback parse the reply with Gson and merge it into the
 * cache on the UI thread before pushing it to the fragment. The subordinate filter lives in two
 * static strings that tab switches reset, and the isStopped flag keeps late callbacks from
 * touching the UI once the screen has stopped.
 */
package com.talnodex.userdefined.workdaily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.adapter.FragmentListPagerAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.Organization;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.DailyEntry;
import com.talnodex.entity.DailyListResponse;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.cache.DiskCache;
import com.talnodex.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for pager swipes, header clicks, tab changes, employee-loader
 * results and list fragment events. Every data load is funneled into requestDailyList, with type
 * "1" for the user's own dailies and "0" for subordinates.
 */
@NickName(value = "pz_53")
public class WorkDailyActivity extends UserTrackActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, BaseHandler.HandlerListener, WorkDailyListFragment.WorkDailyListListener {
    /**
     * Because these fields are static, the filter outlives the instance until onDestroy clears it.
     * An empty or null value means no filter, since requestDailyList leaves empty values out of
     * the request body.
     */
    public static String deptCodes;//用于筛选查询
    /**
     * This holds a comma-joined list of the employee codes picked in the filter screen. For
     * example, picks "E1" and "E2" give "E1,E2".
     */
    public static String deptEmployeeCodes;//用于筛选查询

    private TextView topLeftText;
    private ImageView topRightIcon;
    private RadioGroup tabGroup;
    private RadioButton mineRadio, subordinateRadio;
    private ViewPager viewPager;
    private FragmentListPagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private WorkDailyListFragment mineFragment, subordinateFragment;

    private CustomerListManager dataLoader;

    /**
     * Set in onStop and onDestroy and cleared in onStart. Every callback checks it before changing
     * the cache or the fragments.
     */
    private boolean isStopped;//页面是否已停止
    /**
     * Keyed by request type ("1" or "0"), so at most one live handle is kept per list. The map is
     * created lazily and set to null by cancelPendingRequests, and all access is synchronized on
     * the activity.
     */
    private HashMap<String, RequestHandle> pendingRequests;//保存未完成的request
    private boolean hasSubordinate;//是否有下属
    /**
     * This field stores the hash of the request body, not the body itself. Each new own-list
     * request overwrites it, so a reset callback writes its file under the key of the latest
     * request of its type.
     */
    private String mineRequestBody;//本人查询的缓存key，写缓存文件时使用
    private String subordinateRequestBody;//下属查询的缓存key，写缓存文件时使用

    /**
     * Set in setupPages and cleared after the first onResume fetch, so coming back from the edit
     * or detail screens does not reload the lists automatically.
     */
    private boolean needsLoad;//首次进入页面的时候需要加载数据

    /**
     * This stays null until the employee loader delivers an organization through the handler.
     * Until then, the filter button only starts that load.
     */
    public Organization currentOrg = null;

    /**
     * Created during construction on the main thread, so messages are handled on the main looper.
     * Only this one message code is acted on; it carries the loaded Organization, which is stored
     * and then handed to the filter screen as its root. Any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2097172:
                    currentOrg = (Organization) msg.obj;
                    openOrgFilter();
                    break;
            }
        }
    };

    /**
     * This only sets the filter screen's root. The screen itself is launched from
     * onAddOrFilterClick, so when the organization arrives after a tap, the user has to tap again
     * to open the filter.
     */
    private void openOrgFilter() {
        FilterOrgFragmentListActivity.setRootOrg(currentOrg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_daily_new);

        // The call order matters: setupPages uses the radios, pager and icon found here, and
        // bindListeners runs last. As a result, the selectTab call inside setupPages checks a
        // radio before any change listener can react.
        bindViews();
        setupPages();
        bindListeners();
    }

    private void bindViews() {
        topLeftText = (TextView) findViewById(R.id.top_left_text);
        topRightIcon = (ImageView) findViewById(R.id.iv_top_right);
        tabGroup = (RadioGroup) findViewById(R.id.rg_work_daily);
        mineRadio = (RadioButton) findViewById(R.id.rb_work_daily_mine);
        subordinateRadio = (RadioButton) findViewById(R.id.rb_work_daily_subordinate);
        viewPager = (ViewPager) findViewById(R.id.vp_work_daily);
    }

    private void setupPages() {
        // 先显示页面，首次进入页面的时候再加载数据
        needsLoad = true;

        // 创建fragment
        if ("1".equals(UserSession.getRoleType())) {
            hasSubordinate = true;
            // At this point the tab listener is not yet attached, so checking the radio neither
            // moves the pager nor runs the filter reset. Position 0 also skips the subordinate
            // branch in selectTab.
            selectTab(0);

            mineFragment = WorkDailyListFragment.newInstance("MINE");
            subordinateFragment = WorkDailyListFragment.newInstance("SUBORDINATE");
            fragments.add(mineFragment);
            fragments.add(subordinateFragment);
        } else {
            hasSubordinate = false;

            mineFragment = WorkDailyListFragment.newInstance("MINE");
            fragments.add(mineFragment);

            // With a single page, the own-list radio is disabled and the subordinate radio is
            // hidden. onAddOrFilterClick then sees an adapter count of 1 and always opens the
            // editor.
            mineRadio.setEnabled(false);
            subordinateRadio.setVisibility(View.GONE);
        }

        // setup adapter
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is torn down while its callbacks may
        // still call it.
        viewPager.setOffscreenPageLimit(2);//保证fragment不会被destroy掉

        // The loader reports back through onResult2, which forwards the message to the handler.
        dataLoader = new CustomerListManager(getApplicationContext());
        dataLoader.setHandlerListener(this);
    }

    private void bindListeners() {
        topLeftText.setOnClickListener(this);
        topRightIcon.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Added here and removed in onPause, so swipes only sync the tab while the screen is in
        // the foreground.
        viewPager.addOnPageChangeListener(this);

        // 默认显示本人
        if (needsLoad) {
            // 首次进入页面的时候从后台查询数据
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataLoader.loadEmployeesAsync(false);
                }
            }, 500);

            showLoading("正在获取数据");
            // 查看日报默认查看本人日报
            requestDailyList("1", null, null, 0, 0, new MineLoadCallback(true, true, true), true);

            if (hasSubordinate) {
                // 如果存在下属，则初始化下属日报
                requestDailyList("0", null, null, 0, 0, new SubordinateLoadCallback(true, true), true);
            }

            needsLoad = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session's daily page state is reset to 0 every time the screen leaves the
        // foreground.
        UserSession.setDailyPageState(0);
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        // The flag is set before cancelling so that any callback still arriving drops its result.
        // Requests cancelled here are not reissued on onStart, because needsLoad is already false;
        // the lists refresh only on a user action.
        isStopped = true;
        cancelPendingRequests();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        isStopped = true;
        // The static filter is cleared so that a later instance starts unfiltered.
        deptCodes = null;
        deptEmployeeCodes = null;
        super.onDestroy();
    }

    /**
     * Keeps the radio and the top-right icon in step with the pager position. Position 0 shows the
     * add icon and position 1 the filter icon. The radio is checked only when it differs, which
     * stops the radio listener and the page listener from calling each other in a loop.
     */
    private void selectTab(int position) {
        int radioId;
        if (position == 0) {
            radioId = mineRadio.getId();
            topRightIcon.setImageResource(R.drawable.work_daily);
        } else {
            radioId = subordinateRadio.getId();
            topRightIcon.setImageResource(R.drawable.work_screening);
        }

        if (tabGroup.getCheckedRadioButtonId() != radioId) {
            // 选中当前项
            tabGroup.check(radioId);
            // Once the listener is attached, tabGroup.check has already run onCheckedChanged,
            // which cleared the filter and reloaded. The strings are then empty and this branch is
            // skipped, so the reload is not issued twice.
            if ((radioId == subordinateRadio.getId()) && (!TextUtils.isEmpty(deptCodes) || !TextUtils.isEmpty(deptEmployeeCodes))) {
                deptCodes = "";
                deptEmployeeCodes = "";

                requestDailyList("0", null, null, 0, 0, new SubordinateLoadCallback(true, true), true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fires on swipes and also after onCheckedChanged calls setCurrentItem. In the second case
        // selectTab finds the radio already checked and returns.
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is forwarded to the instrumentation agent first, then handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.iv_top_right:
                // The same icon means add on the own tab and filter on the subordinate tab;
                // onAddOrFilterClick decides which.
                onAddOrFilterClick(v);
                break;
            case R.id.top_left_text:
                UserTrackLogger.recordTitleClick("fh");
                exitPage();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that leaving by back also clears the shared cache.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exitPage() {
        // The cache singleton is shared with the edit and detail screens. Clearing it means the
        // next visit starts with empty lists.
        WorkDailyCache.clear();
        finish();
    }

    private void onAddOrFilterClick(View v) {
        // A single page, or the own tab being selected, opens the editor for a new daily. Only the
        // subordinate tab opens the filter.
        if (pagerAdapter.getCount() == 1) {
            UserTrackLogger.recordTitleClick("tj");

            // 如果没有下属页面，就新增日报
            Intent intent = new Intent(this, WorkDailyEditActivity.class);
            startActivity(intent);
        } else if (tabGroup.getCheckedRadioButtonId() == mineRadio.getId()) {
            UserTrackLogger.recordTitleClick("tj");

            // 如果当前页面为本人的，就是新增日报
            // 如果当前页面为下属的，需要先筛选下属
            Intent intent = new Intent(this, WorkDailyEditActivity.class);
            startActivity(intent);
        } else {
            UserTrackLogger.recordTitleClick("sx");

            // Without an organization, this tap only starts the employee load. The handler stores
            // the result but does not open the screen, so the filter opens on the next tap.
            if (currentOrg == null) {
                dataLoader.loadEmployeesAsync(false);//获取人员信息
            } else {
                openOrgFilter();
                Intent intent = new Intent();
                intent.setClass(this, FilterOrgFragmentListActivity.class);
                intent.putExtra("selfController", false);
                // The result comes back to onActivityResult under request code 18.
                startActivityForResult(intent, 18);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Data is null when the filter screen returns without a result, and then the current
        // filter is kept.
        if (requestCode == 18 && data != null) {//筛选
            List<String> resultList = data.getStringArrayListExtra("result");

            deptCodes = "";
            deptEmployeeCodes = "";

            // With no picks, the filter falls back to the session's default code list, and the
            // department codes stay empty.
            if (resultList == null || resultList.size() == 0) {
                // 没有选中则使用默认的人员范围
                deptEmployeeCodes = UserSession.getDefaultDeptCodes();
            } else {
                // Each non-empty code gets a trailing comma and is then trimmed once. For example,
                // ["E1", "", "E2"] becomes "E1,E2,", which is trimmed to "E1,E2".
                for (String personCode : resultList) {
                    if (!personCode.isEmpty()) {
                        deptEmployeeCodes = deptEmployeeCodes + personCode + ",";
                    }
                }
                // 去掉末尾的逗号
                if (deptEmployeeCodes.endsWith(",")) {
                    deptEmployeeCodes = deptEmployeeCodes.substring(0, deptEmployeeCodes.length() - 1);
                }
            }

            // The filtered fetch resets the list and asks for entries up to now. Here the static
            // fields are passed as arguments, so the request uses the values just built.
            requestDailyList("0", deptCodes, deptEmployeeCodes, 0, DensityUtil.getCurrentTime(),
                    new SubordinateLoadCallback(false, true), true);
        } else if (requestCode == 111) {
            // The detail screen returns the index of the entry last viewed, and -1 means no index.
            // The matching list is shown again from the shared cache and scrolled to that index.
            int position = data.getIntExtra("INDEX_RESULT", -1);
            if (position >= 0) {
                boolean isSubordinate = data.getBooleanExtra("isSub_RESULT", false);
                if (isSubordinate) {
                    subordinateFragment.showList(WorkDailyCache.getInstance().subordinateEntries);
                    subordinateFragment.scrollToPosition(position);
                } else {
                    mineFragment.showList(WorkDailyCache.getInstance().mineEntries);
                    mineFragment.scrollToPosition(position);
                }
            }
        }
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        VdsAgent.onCheckedChanged(this, group, checkedId);
        // Fires from a tab tap and also from tabGroup.check inside selectTab. The animated
        // setCurrentItem then triggers onPageSelected, which finds the radio already checked.
        switch (checkedId) {
            case R.id.rb_work_daily_mine:
                UserTrackLogger.recordTitleClick("wdrb");
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.rb_work_daily_subordinate:
                UserTrackLogger.recordTitleClick("xsrb");
                viewPager.setCurrentItem(1, true);

                // 清空筛选，重新加载下属日报
                if (!TextUtils.isEmpty(deptCodes) || !TextUtils.isEmpty(deptEmployeeCodes)) {
                    deptCodes = "";
                    deptEmployeeCodes = "";

                    requestDailyList("0", null, null, 0, 0, new SubordinateLoadCallback(true, true), true);
                }
                break;
        }
    }

    /**
     * The position indexes the shared cache list that the fragment shows. For the own list, index
     * 0 may be the local entry added by MineLoadCallback.
     */
    @Override
    public void onListItemClicked(View view, int position,  String type) {
        if ("MINE".equals(type)) {
            UserTrackLogger.recordListItemClick("lb", position);

            // 点击本人日报
            if (WorkDailyCache.getInstance().mineEntries.get(position).isLocal()) {
                // 点击本地未同步日报
                Intent intent = new Intent(WorkDailyActivity.this, WorkDailyEditActivity.class);
                intent.putExtra("isNew", false);//不是新建，是从日报列表点击进入
                startActivity(intent);
            } else {
                // 点击同步到服务器的日报
                Intent intent = new Intent(WorkDailyActivity.this, WorkDailyDetailFromListActivity.class);
                intent.putExtra("isSub", false);
                intent.putExtra("position", position);
                // The detail screen's result arrives under request code 111 and scrolls the list
                // back.
                startActivityForResult(intent, 111);
            }
        } else if ("SUBORDINATE".equals(type)) {
            UserTrackLogger.recordListItemClick("xslb", position);

            // 点击下属日报，跳转日报详情页
            Intent intent = new Intent(this, WorkDailyDetailFromListActivity.class);
            intent.putExtra("isSub", true);
            intent.putExtra("position", position);
            // The current filter is passed along, so the detail screen gets the same subordinate
            // filter as this list.
            intent.putExtra("deptCodes", deptCodes);
            intent.putExtra("deptEmployeeCodes", deptEmployeeCodes);
            startActivity(intent);
        }
    }

    @Override
    public void onListRefresh(String type) {
        // 加载本人日报
        if ("MINE".equals(type)) {
            // 点击事件或者手动下拉事件
            if (WorkDailyCache.getInstance().mineEntries != null && WorkDailyCache.getInstance().mineEntries.size() > 0) {
                // beginTime is taken from the first entry that is not local, skipping the local
                // entry. For example, [local, 1700, 1600] gives beginTime 1700. If every entry is
                // local, it stays 0 and is left out of the body. All flags are false, so the newer
                // entries are prepended.
                long beginTime = 0;
                for (DailyEntry entry : WorkDailyCache.getInstance().mineEntries) {
                    if (!entry.isLocal()) {
                        beginTime = entry.getTime();
                        break;
                    }
                }
                requestDailyList("1", null, null, beginTime, 0, new MineLoadCallback(false, false, false), false);
            } else {
                // With an empty list, a refresh behaves like a first load: it asks for entries up
                // to now and appends them.
                requestDailyList("1", null, null, 0L, DensityUtil.getCurrentTime(),
                        new MineLoadCallback(true, false, false), false);
            }
        } else {
            if (WorkDailyCache.getInstance().subordinateEntries != null && WorkDailyCache.getInstance().subordinateEntries.size() > 0) {
                // The subordinate list has no local entry, so index 0 carries the newest server
                // time.
                long beginTime = WorkDailyCache.getInstance().subordinateEntries.get(0).getTime();
                requestDailyList("0", deptCodes, deptEmployeeCodes, beginTime, 0,
                        new SubordinateLoadCallback(false, false), false);
            } else {
                long nowTime = DensityUtil.getCurrentTime();
                // With an empty list, the refresh loads the first page in reset mode, using the
                // current filter.
                requestDailyList("0", deptCodes, deptEmployeeCodes, 0, nowTime,
                        new SubordinateLoadCallback(true, true), false);
            }
        }
    }

    @Override
    public void onListLoadMore(String type) {
        if ("MINE".equals(type)) {
            if (WorkDailyCache.getInstance().mineEntries != null && WorkDailyCache.getInstance().mineEntries.size() > 0) {
                // Paging goes backwards from the oldest entry shown. If the last entry has time
                // 1500, the body sends endTime 1500 and the reply is appended. A reply shorter
                // than 20 turns load more off.
                long endTime = WorkDailyCache.getInstance().mineEntries.get(WorkDailyCache.getInstance().mineEntries.size() - 1).getTime();
                requestDailyList("1", null, null, 0, endTime, new MineLoadCallback(true, false, false), false);
            } else {
                requestDailyList("1", null, null, 0, DensityUtil.getCurrentTime(),
                        new MineLoadCallback(true, false, false), false);
            }
        } else {
            if (WorkDailyCache.getInstance().subordinateEntries != null && WorkDailyCache.getInstance().subordinateEntries.size() > 0) {
                // Same as for the own list: the time of the oldest entry becomes the endTime of
                // the next page.
                long endTime = WorkDailyCache.getInstance().subordinateEntries.get(WorkDailyCache.getInstance().subordinateEntries.size() - 1).getTime();
                // 加载更多
                requestDailyList("0", deptCodes, deptEmployeeCodes, 0, endTime,
                        new SubordinateLoadCallback(true, false), false);
            } else {
                long nowTime = DensityUtil.getCurrentTime();
                requestDailyList("0", deptCodes, deptEmployeeCodes, 0, nowTime,
                        new SubordinateLoadCallback(true, true), false);
            }
        }
    }

    /**
     * The parameters shadow the static filter fields, and callers pass null for an unfiltered
     * query. load=true shows the dialog and lets the disk cache answer. Refresh and load more pass
     * false, so they always go to the network.
     */
    private void requestDailyList(final String type, final String deptCodes, final String deptEmployeeCodes, long beginTime,
                                  long endTime, final ResponseHandler2 responseHandler, boolean load) {
        if (load) {
            showLoading("正在获取数据");
        }

        // A new thread per call runs at background priority. The response handler is invoked
        // directly on this thread for cache hits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // 取消之前的查询
                synchronized (WorkDailyActivity.this) {
                    if (pendingRequests != null && pendingRequests.size() > 0) {
                        RequestHandle pendingRequest = pendingRequests.get(type);
                        if (pendingRequest != null) {
                            pendingRequest.cancel(true);
                            pendingRequests.remove(type);
                        }
                    }
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("type", "syncDaily");
                    body.put("deviceId", UserSession.getDeviceId());
                    body.put("selfDaily", type);
                    if (!TextUtils.isEmpty(deptCodes)) {
                        body.put("deptCodes", deptCodes);
                    }
                    if (!TextUtils.isEmpty(deptEmployeeCodes)) {
                        body.put("deptEmployeeCodes", deptEmployeeCodes);
                    }
                    // Times of zero or less are left out, so 0 leaves that bound open. For
                    // example, beginTime 1700 with endTime 0 sends only beginTime.
                    if (beginTime > 0) {
                        body.put("beginTime", beginTime);
                    }
                    if (endTime > 0) {
                        body.put("endTime", endTime);
                    }
                    // The callbacks treat a reply of exactly this size as a full page when
                    // deciding whether to show more.
                    body.put("pageSize", 20);//默认20
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String requestBody = body.toString();
                // The key hashes the whole body, so any change in type, filter or time bounds
                // reads and writes a different cache entry.
                String key = DiskCache.hashKey(requestBody);//缓存key
                // 保存缓存key，在onSuccess中写缓存时使用
                if ("0".equals(type)) {
                    subordinateRequestBody = key;
                } else {
                    mineRequestBody = key;
                }

                String cachedData = null;
                // The disk cache is read only for loading requests, and only when the entry is
                // still within the expiry configured for syncDaily.
                if (load) {
                    cachedData = (String) DiskCache.loadIfFresh(key, DiskCache.getExpiry("syncDaily"), "syncDaily");
                }
                if (cachedData != null) {
                    // On a cache hit, onSuccess is called here on the worker thread with status -1
                    // and no headers; the callbacks move to the UI thread themselves. No handle is
                    // stored, so nothing is left to cancel.
                    responseHandler.onSuccess(-1, null, cachedData);
                } else {
                    String url = AppConfig.getSyncUrl();
                    HttpClient client = SOSApplication.getAppDataHolder();
                    RequestParams params = new RequestParams();

                    params.put("downlinkReqStr", requestBody);

                    RequestHandle requestHandle = client.post(WorkDailyActivity.this, url, params, responseHandler);
                    synchronized (WorkDailyActivity.this) {
                        if (pendingRequests == null) {
                            pendingRequests = new HashMap<String, RequestHandle>();
                        }
                        // This replaces any handle of the same type, so the map always holds the
                        // latest request per list.
                        pendingRequests.put(type, requestHandle);//保存请求handle，可以用来取消正在进行的请求
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the local, unsynced daily from the session: the saved JSON becomes the content and
     * the saved id, parsed as a long, becomes the time. An empty JSON returns null. Any exception,
     * such as an id that is not numeric, also returns null, so no local entry is shown.
     */
    private DailyEntry buildLocalDaily() {
        try {
            String localJson = UserSession.getLastDailyJson();
            if (!TextUtils.isEmpty(localJson)) {
                DailyEntry entry = new DailyEntry();
                entry.setContent(localJson);
                entry.setTime(Long.parseLong(UserSession.getLastDailyId()));
                entry.setLocal(true);
                return entry;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * appendMode adds the page at the end and recomputes hasMore. resetMode replaces the list and
     * writes the reply to disk. When neither flag is set, the page is prepended as a refresh.
     * fetchLocalHeader puts the local unsynced entry at index 0.
     */
    private class MineLoadCallback extends ResponseHandler2 {
        private boolean appendMode;
        private boolean fetchLocalHeader;
        private boolean resetMode;

        /**
         * 不一定是网络链接请求
         * 包括加载缓存数据
         */
        public MineLoadCallback(boolean isLoadMore, boolean showLocal, boolean reset) {
            appendMode = isLoadMore;
            fetchLocalHeader = showLocal;
            resetMode = reset;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isStopped) {
                        if (resetMode) {
                            if (WorkDailyCache.getInstance().mineEntries != null) {
                                WorkDailyCache.getInstance().mineEntries.clear();
                            }
                        }
                        mineFragment.setHasMore(false);
                        mineFragment.refreshComplete();
                        mineFragment.showList(WorkDailyCache.getInstance().mineEntries);
                        hideLoading();
                    }
                }
            });
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            // Replies that arrive after stopping, or that have an empty body, are dropped without
            // any UI work.
            if (isStopped || TextUtils.isEmpty(responseBody)) return;
            Gson gson = new Gson();
            DailyListResponse result = gson.fromJson(responseBody, DailyListResponse.class);//解析
            if ("0".equals(result.getCode())) {
                final List<DailyEntry> entries = result.getDailyList();
                if (entries != null && entries.size() > 0) {
                    if (resetMode) {
                        // Only reset requests with a non-empty page write to disk, so a cache file
                        // always holds a first page.
                        DiskCache.writeFileAsync(responseBody, mineRequestBody);
                    }

                    // Must match pageSize in the request body. A prepended local header is not
                    // counted, so a full page of 20 entries still reports more.
                    final int pageSize = 20;
                    DailyEntry localEntry = null;
                    if (fetchLocalHeader) {
                        // buildLocalDaily runs on the callback thread before the result is posted
                        // to the UI thread.
                        localEntry = buildLocalDaily();
                    }

                    final DailyEntry header = localEntry;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStopped) {
                                if (WorkDailyCache.getInstance().mineEntries == null) {
                                    WorkDailyCache.getInstance().mineEntries = new ArrayList<>();
                                }

                                if (resetMode) {
                                    // A reset swaps in a new list object instead of clearing the
                                    // old one. Code elsewhere that kept a reference to the old
                                    // list keeps the old contents.
                                    WorkDailyCache.getInstance().mineEntries = new ArrayList<>();
                                    WorkDailyCache.getInstance().mineEntries.addAll(entries);
                                } else if (appendMode) {
                                    WorkDailyCache.getInstance().mineEntries.addAll(entries);
                                } else {
                                    WorkDailyCache.getInstance().mineEntries.addAll(0, entries);
                                }

                                if (header != null) {
                                    // The local entry is inserted after the merge, so it always
                                    // ends up at index 0.
                                    WorkDailyCache.getInstance().mineEntries.add(0, header);
                                }

                                // For example, a page of 20 sets hasMore to true and a page of 13
                                // sets it to false. Refresh and reset calls leave the flag
                                // unchanged.
                                if (appendMode) {//加载更多的时候，判断是否更多
                                    if (entries.size() < pageSize) {
                                        mineFragment.setHasMore(false);
                                    } else {
                                        mineFragment.setHasMore(true);
                                    }
                                }

                                mineFragment.refreshComplete();
                                mineFragment.showList(WorkDailyCache.getInstance().mineEntries);

                                hideLoading();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStopped) {
                                // An empty successful page clears the list only in reset mode, and
                                // it always turns load more off.
                                if (resetMode) {
                                    if (WorkDailyCache.getInstance().mineEntries != null) {
                                        WorkDailyCache.getInstance().mineEntries.clear();
                                    }
                                }

                                mineFragment.setHasMore(false);
                                mineFragment.refreshComplete();
                                hideLoading();
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped) {
                            // A non-zero code shows the server's error text and leaves the cached
                            // list as it was.
                            ToastUtil.showToast(WorkDailyActivity.this, result.getErrorMessage());
                            mineFragment.setHasMore(false);
                            mineFragment.refreshComplete();
                            hideLoading();
                        }
                    }
                });
            }
        }
    }

    /**
     * Works like MineLoadCallback without the local entry, and also fills each entry's name and
     * avatar from the IM friend map before merging.
     */
    private class SubordinateLoadCallback extends ResponseHandler2 {
        private boolean appendMode;
        private boolean resetMode;

        public SubordinateLoadCallback(boolean isLoadMore, boolean reset) {
            appendMode = isLoadMore;
            resetMode = reset;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isStopped) {
                        if (resetMode) {
                            if (WorkDailyCache.getInstance().subordinateEntries != null) {
                                WorkDailyCache.getInstance().subordinateEntries.clear();
                            }
                        }

                        subordinateFragment.setHasMore(false);
                        subordinateFragment.refreshComplete();
                        subordinateFragment.showList(WorkDailyCache.getInstance().subordinateEntries);
                        hideLoading();
                    }
                }
            });
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            if (isStopped || TextUtils.isEmpty(responseBody)) return;
            Gson gson = new Gson();
            DailyListResponse result = gson.fromJson(responseBody, DailyListResponse.class);
            if ("0".equals(result.getCode())) {
                final List<DailyEntry> subEntries = result.getDailyList();
                if (subEntries != null && subEntries.size() > 0) {
                    if (resetMode) {
                        DiskCache.writeFileAsync(responseBody, subordinateRequestBody);
                    }

                    // 补充下属的头像和姓名
                    for (DailyEntry entry : subEntries) {
                        // Entries are matched to friends by employee code. A match supplies the
                        // head URL and name; otherwise the entry is marked missing and named from
                        // the IM name cache. This runs on the callback thread.
                        String personCode = entry.getEmployeeCode();
                        IMFriend friend = (IMFriend) SOSApplication.getInstance().getFriendMap().get(personCode);
                        if (friend != null) {
                            entry.setHeadUrl(friend.getHeadUrl());
                            entry.setName(friend.getName());
                        } else {
                            entry.setMissing(true);
                            entry.setName(IMHelper.lookupCachedName(personCode));
                        }
                    }

                    if (resetMode) {
                        DiskCache.writeFileAsync(responseBody, subordinateRequestBody);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStopped) {
                                if (WorkDailyCache.getInstance().subordinateEntries == null) {
                                    WorkDailyCache.getInstance().subordinateEntries = new ArrayList<>();
                                }

                                if (resetMode) {
                                    WorkDailyCache.getInstance().subordinateEntries = new ArrayList<>();
                                    WorkDailyCache.getInstance().subordinateEntries.addAll(subEntries);
                                } else if (appendMode) {
                                    WorkDailyCache.getInstance().subordinateEntries.addAll(subEntries);
                                } else {
                                    WorkDailyCache.getInstance().subordinateEntries.addAll(0, subEntries);
                                }

                                if (appendMode) {
                                    // The literal 20 is the same pageSize that requestDailyList
                                    // puts in the body.
                                    if (subEntries.size() < 20) {
                                        subordinateFragment.setHasMore(false);
                                    } else {
                                        subordinateFragment.setHasMore(true);
                                    }
                                }

                                subordinateFragment.refreshComplete();
                                subordinateFragment.showList(WorkDailyCache.getInstance().subordinateEntries);

                                hideLoading();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isStopped) {
                                // An empty page in reset mode leaves an empty list, which is then
                                // shown so the old entries disappear.
                                if (resetMode) {
                                    if (WorkDailyCache.getInstance().subordinateEntries != null) {
                                        WorkDailyCache.getInstance().subordinateEntries.clear();
                                    }
                                }

                                subordinateFragment.setHasMore(false);
                                subordinateFragment.refreshComplete();
                                subordinateFragment.showList(WorkDailyCache.getInstance().subordinateEntries);
                                hideLoading();
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped) {
                            // A non-zero code shows the server's message and leaves the
                            // subordinate list unchanged.
                            ToastUtil.showToast(WorkDailyActivity.this, result.getErrorMessage());
                            subordinateFragment.setHasMore(false);
                            subordinateFragment.refreshComplete();
                            hideLoading();
                        }
                    }
                });
            }
        }
    }

    // 取消未完成的请求
    private synchronized void cancelPendingRequests() {
        // This holds the same lock as the worker threads' map access. After cancelling the
        // unfinished handles it drops the map, so the next request starts a new one.
        if (pendingRequests != null && pendingRequests.size() > 0) {
            for (Map.Entry<String, RequestHandle> entry : pendingRequests.entrySet()) {
                RequestHandle requestHandle = entry.getValue();
                if (requestHandle != null && !requestHandle.isFinished()) {
                    requestHandle.cancel(true);
                }
            }
            pendingRequests = null;
        }
    }


    /**
     * Dismissing the loading dialog by hand cancels the pending requests of both lists.
     */
    private DialogHelper.DialogCancelListener loadingCancelListener = new DialogHelper.DialogCancelListener() {
        @Override
        public void onCancel() {
            cancelPendingRequests();
        }
    };

    public void showLoading(String message) {
        // When this activity is hosted inside a parent activity, the dialog belongs to the
        // parent's window.
        Activity activity = (this.getParent() != null) ? this.getParent() : this;
        DialogHelper.with(activity).show("请稍候...", message, loadingCancelListener);
        // 允许用户取消加载框
        DialogHelper.with(activity).setCancelable(true);
    }

    public void hideLoading() {
        Activity activity = this;
        // The isShowing check makes repeated calls harmless: the own and subordinate loads share
        // one dialog, and the first callback to finish hides it.
        if (isLoading()) {
            if (this.getParent() != null) activity = this.getParent();
            DialogHelper.with(activity).dismiss();
        }
    }

    public boolean isLoading() {
        Activity activity = this;
        if (this.getParent() != null) activity = this.getParent();
        return DialogHelper.with(activity).isShowing();
    }

    @Override
    public <T> void onResult2(T msg) {
        handler.sendMessage((Message) msg);
    }
}
