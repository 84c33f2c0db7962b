/*
 * Drives the customer list tab: a pull-to-refresh, load-more list of customers with sort and
 * organization filters, a separate search list with history and suggestions, a letter side bar, a
 * floating quick-action button and a periodic customer count. Work is started on a
 * CustomerListManager and a LocationHelper, which report back through onResult2 with a Message
 * that mainHandler dispatches on its what code to update the adapters, paging flags and header
 * texts. State shared across these paths is the sort mode held by the manager, selectedCodes from
 * the filter screen, and the paging flags of the two lists. Setup must follow the order in
 * onActivityCreated: adapters and presenters first, then views, listeners and the first load.
 */
package com.talnodex.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.CustomerListAdapter;
import com.talnodex.adapter.SearchResultAdapter;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.QuickOperationActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.config.GuideDialog;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.convertible.DynamicNewCustomerActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.Organization;
import com.talnodex.dao.config.BDPointInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
import com.talnodex.handler.BaseHandler.HandlerListener;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.LocationHelper;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.GestureHelper;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;
import com.talnodex.widget.SideBar.OnTouchingLetterChangedListener;
import com.talnodex.widget.popMenu.PopMenuFragment;
import com.talnodex.widget.popMenu.listener.PopMenuListener;
import com.talnodex.widget.popMenu.entity.MenuItem;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView.OnLoadMoreListener;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout.OnRefreshListener;
import com.melnykov.fab.FloatingActionButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as handler listener on both presenters, as text watcher of the search box, as
 * listener of its own pop menu, and as refresh and load-more listener of the main list; the
 * user-track nickname "khlb" is attached to the class.
 */
@NickName("khlb")
public class CustomerFragment extends BaseMainFragment implements
        TextWatcher, View.OnClickListener,
        HandlerListener,
        PopMenuListener, OnLoadMoreListener, OnRefreshListener {

    // 元素
    private PtrClassicDefaultFrameLayout ptrFrameLayout;
    /**
     * Main customer list; a header row is added at position 0, so list positions run one ahead of
     * adapter positions.
     */
    private ClassicLoadMoreListView customerListView;
    /**
     * Search list, with no header, so its click positions index the search adapter directly.
     */
    private ClassicLoadMoreListView searchListView;
    /**
     * Scroll-to-top shortcut, shown by onScrollChanged once the first row has scrolled away.
     */
    private TextView quickTopText;
    private TextView searchCancelText;
    private RelativeLayout searchLayout;
    private LinearLayout searchCustomerLayout;
    private TextView searchTipsText;
    private TextView sortText;
    private TextView filterText;
    private LinearLayout filterLayout;
    private LinearLayout sortLayout;
    private RelativeLayout mainLayout;
    /**
     * Every text change here schedules a debounced search through mainHandler.
     */
    private ClearEditText searchEdit = null;
    /**
     * Letter index, hidden except in name sort and in level sort when every level is a single
     * letter.
     */
    private SideBar sideBar;
    private TextView topLeftText;
    private TextView topNameText;
    private ImageView topRightIcon;
    private LinearLayout controlLayout;
    /**
     * Non-null only while a pop menu is attached; dismissPopMenu sets it back to null.
     */
    private PopMenuFragment popMenuFragment;
    private FragmentTransaction fragmentTransaction;
    private TextView dialogText;
    private RelativeLayout searchBarLayout;
    /**
     * Header text for total or nearby counts, looked up in addHeaderView rather than initViews.
     */
    private TextView customerCountText;

    // 数据
    private CustomerListAdapter customerAdapter;
    /**
     * Loads, pages, sorts and searches customers and holds the current sort mode; its results come
     * back as a Message through onResult2.
     */
    private CustomerListManager customerPresenter;
    /**
     * Started only for distance sort; its result arrives through the same onResult2 path.
     */
    private LocationHelper locationPresenter;
    private SearchResultAdapter searchAdapter;
    private ArrayList<MenuItem> sortMenuItems;
    /**
     * One-element list holding the index of the checked item in sortMenuItems, passed to the pop
     * menu as its selection.
     */
    private ArrayList<Integer> sortSelection;
    /**
     * Mask shown behind an open pop menu; a tap on it dismisses the menu.
     */
    private View siftMaskView;

    private FloatingActionButton floatingActionButton = null;
    /**
     * Accelerometer listener registered only while the fragment is visible.
     */
    private GestureHelper shakeListener;
    private SensorManager sensorManager;
    /**
     * False until the first onFragmentVisible, which uses it to run the one-time guide and title
     * refresh.
     */
    private boolean menuShown;
    /**
     * Updated from countHandler by the periodic count task.
     */
    private TextView headerCountText;

    /**
     * Codes chosen on the filter screen and passed to every reload; starts empty, while the first
     * load in loadData passes null.
     */
    private ArrayList<String> selectedCodes =new ArrayList<String>();

    private View rootView;

    /**
     * Root organization for the filter screen, set from a presenter message.
     */
    public Organization currentOrganization = null;
    /**
     * Makes the pre-draw listener post the guide dialog only once, although the listener stays
     * registered.
     */
    private boolean guideDialogShown = false;
    /**
     * Timer for the count task; cancelled in onDestroy and replaced by startCountTimer.
     */
    private Timer countTimer;

    /**
     * Only hands the root organization to the filter activity's static setter; it does not start
     * the activity.
     */
    private void openFilterOrg() {
        FilterOrgFragmentListActivity.setRootOrg(currentOrganization);
    }

    public void showAlertDialog(String title, String content,
                                String sureBtnStr) {
        // Stops the pull-to-refresh indicator first so the list does not stay in its refreshing
        // state behind the alert; the button callback does nothing.
        ptrFrameLayout.refreshComplete();
        DialogHelper.getInstance(activity).showAlertDialog(title,
                content, sureBtnStr,
                new DialogHelper.DialogButtonListener() {

                    @Override
                    public void onDialogBottonButtonClick() {
                    }
                });
    }

    private void updateSearchMore(List<CustomerModle> data) {
        // A batch of fewer than 50 search results is treated as the last one: 49 results turn
        // load-more off, 50 keep it on.
        if (data.size() < 50) {
            searchListView.setHasMore(false);
        } else {
            searchListView.setHasMore(true);
        }
    }

    private void updateCustomerMore(List<CustomerModle> data) {
        // Ends any running pull refresh, then sets load-more by the same 50-entry rule as
        // updateSearchMore; a null list also counts as the last page.
        ptrFrameLayout.refreshComplete();
        if (data == null || data.size() < 50)
            customerListView.setHasMore(false);
        else
            customerListView.setHasMore(true);
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the thread that builds the
     * fragment; presenter results posted from any thread reach the views here, keyed by
     * Message.what.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2305:

                    // The message carries a BDPointInfo, stored on the manager before the reload
                    // so the reload runs with that point in place; distance sort reaches this
                    // after locationPresenter.startLocation.
                    customerPresenter.setPointInfo((BDPointInfo) msg.obj);
                    customerPresenter.loadCustomers(selectedCodes, customerPresenter.getSortMode());

                    break;

                case 2306:
                    // Closes the loading dialog opened by distance sort before showing a short
                    // toast through VdsAgent.
                    hideLoadingDialog();
                    Toast toast = Toast.makeText(activity, "定位失败，请稍候重试。", Toast.LENGTH_SHORT);
                    if (!(toast instanceof Toast)) {
                        toast.show();
                    } else {
                        VdsAgent.showToast((Toast) toast);
                    }
                    break;

                case 2097175:

                    // Posted by the debounce in onTextChanged; the text is read here, 200 ms after
                    // the last edit, so only the latest input is searched. A non-empty query
                    // resets search paging first; an empty box shows history instead.
                    if (!searchEdit.getText().toString().isEmpty()) {

                        customerPresenter.resetSearchPage();
                        customerPresenter.searchCustomers(searchEdit.getText().toString());

                    } else
                        customerPresenter.loadSearchHistory();

                    break;

                case 2097172:

                    // Stores the organization from the message; showFilterMenu opens the filter
                    // screen on a later tap once currentOrganization is set.
                    currentOrganization = (Organization) msg.obj;

                    openFilterOrg();
                    break;

                case 2097169:
                    // Re-enables both pull refresh and load-more, since onRefresh and onLoadMore
                    // each turn off the other gesture and a failed request would otherwise leave
                    // it off.
                    ptrFrameLayout.refreshComplete();
                    ptrFrameLayout.setPullRefreshEnable(true);
                    customerListView.setPullLoadEnable(true);
                    showAlertDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                case 2097171:
                    // Same recovery as the case above, with a different alert text.
                    ptrFrameLayout.refreshComplete();
                    ptrFrameLayout.setPullRefreshEnable(true);
                    customerListView.setPullLoadEnable(true);
                    showAlertDialog("提示", "网络信号差，请稍后再试", "确定");
                    break;

                case 65552:
                    // Full reload result: replaces the adapter data and re-enables the load-more
                    // that onRefresh turned off.
                    hideLoadingDialog();

                    customerListView.setPullLoadEnable(true);

                    final List<CustomerModle> list = (List<CustomerModle>) msg.obj;

                    customerAdapter.setData(list);
                    customerAdapter.notifyDataSetChanged();

                    updateCustomerMore(list);

                    break;

                case 65553:

                    // Next-page result: re-enables the pull refresh that onLoadMore turned off,
                    // then appends the page.
                    ptrFrameLayout.setPullRefreshEnable(true);

                    final List<CustomerModle> customers = (List<CustomerModle>) msg.obj;

                    customerAdapter.addData((List<CustomerModle>) msg.obj);
                    customerAdapter.notifyDataSetChanged();

                    updateCustomerMore(customers);

                    break;

                case 65555:

                    // Suggestions are shown under a tip label with load-more off, as they come in
                    // a single batch.
                    searchTipsText.setText("您可能想要搜索");
                    searchTipsText.setVisibility(View.VISIBLE);
                    searchAdapter.setSuggestionMode(true);
                    searchAdapter.setData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();
                    searchListView.setHasMore(false);

                    break;

                case 65556:

                    // First page of a search: replaces the results and sets load-more by the
                    // 50-entry rule.
                    searchTipsText.setVisibility(View.GONE);

                    searchAdapter.setSuggestionMode(false);
                    searchAdapter.setData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();

                    updateSearchMore((List<CustomerModle>) msg.obj);
                    break;

                case 65557:

                    // Further search page, requested by the search list's load-more; appended to
                    // the current results.
                    searchTipsText.setVisibility(View.GONE);
                    searchAdapter.setSuggestionMode(false);
                    searchAdapter.addData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();

                    updateSearchMore((List<CustomerModle>) msg.obj);
                    break;

                case 65554:

                    // Search history: a clear-history row is appended to the list from the message
                    // itself, so it sits last; tapping it is handled in the search list's item
                    // click.
                    searchTipsText.setText("搜索历史");
                    searchTipsText.setVisibility(View.VISIBLE);
                    searchAdapter.setSuggestionMode(false);

                    final List<CustomerModle> historyList = (List<CustomerModle>) msg.obj;

                    historyList.add(CustomerModle.getClearHistoryItem());

                    searchAdapter.setData(historyList);
                    searchAdapter.notifyDataSetChanged();

                    searchListView.setHasMore(false);
                    break;

                case 65558:

                    // Distance-sort result: the whole nearby set arrives at once, so load-more is
                    // turned off and the header shows how many rows were loaded, e.g. 12 rows give
                    // 12 in the 3000-meter text.
                    hideLoadingDialog();
                    customerAdapter.setData((List<CustomerModle>) msg.obj);
                    customerAdapter.notifyDataSetChanged();

                    ptrFrameLayout.refreshComplete();
                    customerListView.setHasMore(false);

                    customerCountText.setText("3000米内共"
                            + customerAdapter.getData().size() + "家客户");
                    break;

                case 65559:

                    // Total count from the manager, shown in the header; msg.obj must be an
                    // Integer.
                    customerCountText.setText("共" + ((Integer) msg.obj).intValue() + "家客户");

                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Main-thread receiver for CustomerCountTask, which runs on the Timer thread and may not touch
     * views itself; msg.obj is unboxed to int.
     */
    private Handler countHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            headerCountText.setText("已有" + (int) msg.obj + "家客户");
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates; views are looked up in initViews from onActivityCreated, when the host
        // activity is available.
        rootView = inflater.inflate(R.layout.customer_fragment_layout_new,
                container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prevent fragment from recreate
        setRetainInstance(true);

        // Registered for the fragment's whole life and unregistered in onDestroy;
        // onEventMainThread receives posted CustomerModle events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initViews attaches the adapters built here, bindListeners needs the
        // views, and loadData needs both the manager and the lists.
        initPresenters();
        initViews();
        bindListeners();
        loadData();

    }

    @Override
    public void onDestroy() {
        // Stops the count timer so its task no longer calls the manager after the fragment is
        // gone.
        if (countTimer != null) {
            countTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initPresenters() {

        // Adapters and presenters are built on the application context; both presenters report to
        // this fragment through onResult2.
        customerAdapter = new CustomerListAdapter(activity
                .getApplicationContext());

        customerPresenter = new CustomerListManager(activity
                .getApplicationContext());
        customerPresenter.setHandlerListener(this);

        searchAdapter = new SearchResultAdapter(activity.getApplicationContext());

        locationPresenter = new LocationHelper(activity.getApplicationContext());
        locationPresenter.setHandlerListener(this);
    }

    private void addHeaderView() {

        // The header takes list position 0, which is why item clicks subtract one and side bar
        // jumps add one.
        final View headView = LayoutInflater.from(activity.getApplicationContext()).inflate(
                R.layout.customer_list_head_layout, null);

        customerCountText = (TextView) headView.findViewById(R.id.tv_customer_count);
        headerCountText = (TextView) headView.findViewById(R.id.tv_customer_count_1);

        // The count row is shown under the same condition that starts the count timer in loadData.
        if (AppConfig.showCustomerCount
                && !UserSession.isTrialUser()) {
            headView.findViewById(R.id.ll_count).setVisibility(View.VISIBLE);
        }

        customerListView.addHeaderView(headView);
    }

    private void initViews() {

        topLeftText = (TextView) rootView.findViewById(R.id.tv_top_left);
        topNameText = (TextView) rootView.findViewById(R.id.tv_top_name);

        topNameText.setText("客户");

        initTitleDrawable();

        topRightIcon = (ImageView) rootView.findViewById(R.id.iv_top_right);
        topRightIcon.setVisibility(View.VISIBLE);

        mainLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_mainLayout);
        searchBarLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_searchLayout);
        controlLayout = (LinearLayout) rootView
                .findViewById(R.id.control_layout);
        searchLayout = (RelativeLayout) rootView
                .findViewById(R.id.search_layout);

        sortLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_sort_customer);
        sortText = (TextView) rootView.findViewById(R.id.tv_sort_customer);

        filterText = (TextView) rootView.findViewById(R.id.tv_filter);
        filterLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_filter_customer);

        searchCustomerLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_search_customer);
        searchCancelText = (TextView) rootView.findViewById(R.id.search_cancel);
        searchEdit = (ClearEditText) rootView.findViewById(R.id.customer_search);
        dialogText = (TextView) rootView.findViewById(R.id.dialog);
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        quickTopText = (TextView) rootView.findViewById(R.id.tv_quick_top);

        siftMaskView = rootView.findViewById(R.id.sift_zhezhao);


        // The side bar starts hidden; applySortOption shows it for name sort or letter levels.
        sideBar.setVisibility(View.GONE);

        // Letters touched on the side bar are shown in dialogText.
        sideBar.setTextView(dialogText);

        ptrFrameLayout = (PtrClassicDefaultFrameLayout) rootView.findViewById(R.id.listview_ptr);
        ptrFrameLayout.setOnRefreshListener(this);
        customerListView = (ClassicLoadMoreListView) rootView
                .findViewById(R.id.listview);

        addHeaderView();

        customerListView.setOnMoreRefreshListener(this);
        customerListView.setAdapter(customerAdapter);
        searchTipsText = (TextView) rootView.findViewById(R.id.tv_customer_search_tips);
        searchListView = (ClassicLoadMoreListView) rootView
                .findViewById(R.id.listview_search);
        searchListView.setAdapter(searchAdapter);
        // The search list only needs load-more; its finish and scroll callbacks are left empty.
        searchListView.setOnMoreRefreshListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                customerPresenter.loadMoreSearch();
            }

            @Override
            public void onLoadMoreFinish() {

            }

            @Override
            public void onScrollChanged() {

            }

        });

        floatingActionButton = (FloatingActionButton) rootView
                .findViewById(R.id.fab);
        // Ties the button's showing and hiding to scrolling of the customer list.
        floatingActionButton.attachToListView(customerListView, null, customerListView);
        floatingActionButton.setOnClickListener(this);

        // Shaking opens the quick-operation screen only while the floating button is visible;
        // openQuickOperation hides it 2 seconds later, which blocks repeated shakes until it is
        // shown again.
        shakeListener = new GestureHelper(getActivity()) {

            @Override
            public boolean canShake() {
                return floatingActionButton.isVisible();
            }

            @Override
            public void onShake() {
                openQuickOperation();
            }
        };

        // In the experience version the add-customer guide waits until the
        // "guide_dialog_from_is_exp" guide has been shown; returning here skips the pre-draw hook
        // for this creation.
        if (AppConfig.isExperienceVersion()
                && !GuideDialog.hasShown("guide_dialog_from_is_exp")) {
            return;
        }

        // The guide is anchored to topRightIcon, so it is posted from the first pre-draw, once the
        // icon is laid out, with a further 200 ms delay.
        rootView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {

                        if (!guideDialogShown) {

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    GuideDialog.show(
                                            activity, topRightIcon, 1,
                                            "在这里添加新客户",
                                            "guide_dialog_from_customer");

                                }
                            }, 200);

                            guideDialogShown = true;
                        }

                        // Returning true lets every frame draw.
                        return true;
                    }
                });
    }

    private void initTitleDrawable() {

        // Icon padding is 5 dp converted to pixels for the current screen.
        topNameText.setCompoundDrawablePadding(NetworkUtil2.dip2px(
                getActivity(), 5));

        // The preference picks the icon: 17x21 dp once the page opened by a title tap has been
        // visited, 35x21 dp before. setCompoundDrawables uses the bounds set here, so they are set
        // first.
        if (PreferenceUtil.getBoolean("experience_station_customer")) {
            Drawable afterDrawable = getResources().getDrawable(
                    R.drawable.question_explanation);

            afterDrawable.setBounds(0, 0, NetworkUtil2.dip2px(getActivity(), 17), NetworkUtil2.dip2px(getActivity(), 21));
            topNameText.setCompoundDrawables(null, null,
                    afterDrawable, null);
        } else {
            Drawable afterDrawable = getResources().getDrawable(
                    R.drawable.question_explanationnew);

            afterDrawable.setBounds(0, 0, NetworkUtil2.dip2px(getActivity(), 35), NetworkUtil2.dip2px(getActivity(), 21));
            topNameText.setCompoundDrawables(null, null,
                    afterDrawable, null);
        }

        topNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.trackClick("yd");
                Intent intent = new Intent(getActivity(),
                        PluginActivity.class);
                intent.putExtra("mode", "url");
                intent.putExtra("url",
                        "https://plugin.vendor.example/experience/admin.html?mod=khxq");

                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
                startActivity(intent);

                // Visiting the page sets the preference, so the next initTitleDrawable call shows
                // the smaller icon.
                if (!PreferenceUtil.getBoolean("experience_station_customer")) {
                    PreferenceUtil.putBoolean("experience_station_customer", true);
                }
            }
        });
    }

    private void setSideBarLetters(String[] letters) {

        // Null hides the side bar; otherwise the letters are set and a layout pass requested
        // before it is shown.
        if (letters == null) {
            sideBar.setVisibility(View.GONE);
        } else {
            sideBar.setB(letters);
            sideBar.requestLayout();
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {

        topLeftText.setOnClickListener(this);
        topRightIcon.setOnClickListener(this);
        sortLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        searchCustomerLayout.setOnClickListener(this);
        searchCancelText.setOnClickListener(this);
        siftMaskView.setOnClickListener(this);

        sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The up arrow scrolls to the top; other entries are looked up by first character
                // and shifted one for the header. Example: a section at adapter position 7 selects
                // list row 8; -1 means no such section and nothing moves.
                if (s.equals("↑")) {
                    Log.i("IM", "scroll to top");

                    customerListView.setSelection(0);
                } else {
                    int position = customerAdapter
                            .getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        customerListView.setSelection(position + 1);
                    }
                }
            }
        });

        quickTopText.setOnClickListener(this);

        searchEdit.addTextChangedListener(this);

        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Position 0 is the header row and is ignored; row 3 opens the customer at adapter
                // index 2.
                if (position != 0) {
                    UserTrackLogger.trackItemClick("lb", position - 1);
                    openCustomerDetail(customerAdapter.getCustomer(position - 1)
                            .getCode());

                }
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                CustomerModle searchResult = searchAdapter.getCustomer(position);

                // Clear-history row: history is cleared and then reloaded into the list.
                if (searchResult.isClearHistoryItem()) {

                    customerPresenter.clearSearchHistory();

                    customerPresenter.loadSearchHistory();

                } else {
                    // A real result is recorded in history before its detail screen opens.
                    customerPresenter
                            .addSearchHistory(searchResult.getCode());

                    openCustomerDetail(searchResult.getCode());

                    UserTrackLogger.trackItemClick("sslb", position);
                }
            }
        });
    }

    private void openCustomerDetail(String code) {
        Intent intent = new Intent();
        intent.setClass(activity, CustomerDetailActivity.class);
        intent.putExtra("code", code);
        // Request code 2449 lets onActivityResult reload the list when the detail screen reports a
        // change.
        startActivityForResult(intent, 2449);
    }

    @Override
    public void onFragmentVisible() {
        // Later calls cancel any pending FAB hide and show the button again; the first call shows
        // the explanation guide and refreshes the title icon instead.
        if (menuShown) {
            floatingActionButton.removeCallbacks(hideFabRunnable);
            floatingActionButton.show(false);
        } else {

            PreferenceUtil.showGuide(activity, "guide_explain_from_customer_detail");

            initTitleDrawable();

            menuShown = true;
        }

        // 注册摇一摇
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Registered on each visible call, paired with unregistering in onFragmentInvisible.
        sensorManager.registerListener(shakeListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onFragmentInvisible() {
        super.onFragmentInvisible();

        sensorManager.unregisterListener(shakeListener);
    }

    private void loadData() {

        initSortMenu();

        // Filter entry and adapter filter state follow the permission value "1".
        if ("1".equals(UserSession.getFilterPermission())) {
            filterLayout.setVisibility(View.VISIBLE);
            customerAdapter.setFilterEnabled(true);
        } else {
            filterLayout.setVisibility(View.GONE);
            customerAdapter.setFilterEnabled(false);
        }

        // Load-more stays off until the first result arrives; the first load passes null codes
        // with the manager's current sort mode.
        customerListView.setHasMore(false);
        customerPresenter.loadCustomers(null,
                customerPresenter.getSortMode());

        // The same call is repeated by showFilterMenu while currentOrganization is still null.
        customerPresenter.loadEmployeesAsync(true);

        if (!UserSession.isTrialUser()
                && AppConfig.showCustomerCount) {
            startCountTimer();
        }

    }

    private void startCountTimer() {

        // Cancelling an existing timer first keeps one count task running; the first count runs
        // after 5 seconds and then every 5 seconds.
        if (countTimer != null) {
            countTimer.cancel();
        }
        countTimer = new Timer();
        countTimer.schedule(new CustomerCountTask(), 5000, 5000);
    }

    private void initSortMenu() {

        // Menu order fixes the indices stored in sortSelection by onMenuItemSelected: 0 visit
        // time, 1 creation time, 2 name, 3 distance, 4 level; the initial selection is 0.
        sortMenuItems = new ArrayList<MenuItem>();
        sortMenuItems.add(new MenuItem(false, "按拜访时间排序", "sort_visit_time",
                null));

        sortMenuItems.add(new MenuItem(false, "按创建时间排序", "sort_visit_createon",
                null));

        sortMenuItems.add(new MenuItem(false, "按名称排序", "sort_pinyin", null));
        sortMenuItems
                .add(new MenuItem(false, "按距离排序", "sort_distance", null));
        sortMenuItems.add(new MenuItem(false, "按级别排序", "sort_level", null));

        sortSelection = new ArrayList<Integer>();
        sortSelection.add(0);
    }


    class CustomerCountTask extends TimerTask {

        @Override
        public void run() {

            // Runs on the Timer thread, so the manager's count call happens off the main thread
            // and the result is passed to countHandler.
            Message msg = new Message();
            msg.obj = customerPresenter
                    .countAllCustomers();

            countHandler.sendMessage(msg);
        }

    }

    @Instrumented
    @Override
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Each branch logs its click nickname first; the search entry closes any open pop menu
        // before switching to search mode.
        switch (view.getId()) {
            case R.id.tv_top_left:
                UserTrackLogger.trackClick("grzx");
                startActivity(new Intent(getActivity(), PersonalCenterActivity.class));
                break;
            case R.id.tv_quick_top:
                UserTrackLogger.trackClick("zd");
                customerListView.setSelection(0);
                quickTopText.setVisibility(View.GONE);
                break;
            case R.id.fab:
                UserTrackLogger.trackClick("kjj");
                openQuickOperation();
                break;
            case R.id.ll_sort_customer:
                UserTrackLogger.trackClick("px");
                showSortMenu();
                break;

            case R.id.iv_top_right:

                UserTrackLogger.trackClick("tj");
                onAdd(view);

                break;

            case R.id.ll_filter_customer:
                UserTrackLogger.trackClick("sx");
                showFilterMenu();

                break;

            case R.id.ll_search_customer:
                UserTrackLogger.trackClick("search");
                dismissPopMenu();
                showSearchMode();

                break;

            case R.id.search_cancel:
                UserTrackLogger.trackClick("ssqx");
                hideSearchMode();
                break;
            case R.id.sift_zhezhao:
                UserTrackLogger.trackClick("sxqx");
                dismissPopMenu();
                break;
        }
    }

    /**
     * Posted by openQuickOperation and removed in onFragmentVisible, so coming back within 2
     * seconds keeps the button shown.
     */
    private Runnable hideFabRunnable = new Runnable() {
        @Override
        public void run() {
            floatingActionButton.hide(false);
        }
    };

    private void openQuickOperation() {
        Intent intent = new Intent(getActivity(), QuickOperationActivity.class);
        startActivity(intent);
        // The button hides 2 seconds after the quick-operation screen starts.
        floatingActionButton.postDelayed(hideFabRunnable, 2000);
    }

    private void showSortMenu() {

        // Turns the sort arrow up before showing; dismissPopMenu turns both arrows back down.
        setSortArrow(sortText, true);
        showPopMenu(sortMenuItems, 1, null, "sort", sortSelection, 1);
    }

    private void showFilterMenu() {
        // Without an organization nothing opens yet; the employee load is run again so a later tap
        // can open the filter screen with request code 18.
        if (currentOrganization != null) {

            openFilterOrg();

            Intent intent = new Intent();
            intent.setClass(activity, FilterOrgFragmentListActivity.class);
            intent.putExtra("selfController", true);
            startActivityForResult(intent, 18);
        } else {
            customerPresenter.loadEmployeesAsync(true);
        }

    }

    private void showPopMenu(ArrayList<MenuItem> menuItems,
                             int initSelectedIndex, SparseArray<Integer> childSelectedArray,
                             String tag, ArrayList<Integer> selection, int selectionMode) {

        // 如果已显示且是当前菜单，则隐藏
        if (popMenuFragment != null && tag.equals(popMenuFragment.getMenuTag())) {
            // Works as a toggle by tag: tapping the same entry again closes its menu, another
            // entry replaces it.
            dismissPopMenu();
        } else {
            if (popMenuFragment != null)
                dismissPopMenu();

            fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_in,
                    R.anim.short_menu_pop_out);
            if (popMenuFragment != null) {
                fragmentTransaction.remove(popMenuFragment);
                popMenuFragment = null;
            }

            popMenuFragment = PopMenuFragment.newInstance();
            popMenuFragment.setMenuData(menuItems, initSelectedIndex, childSelectedArray,
                    tag, selectionMode);

            // The cast picks the ArrayList overload of setSelectedItems for a null argument.
            if (selection == null)
                popMenuFragment.setSelectedItems((ArrayList<Integer>) null);
            else
                popMenuFragment.setSelectedItems((selection));

            popMenuFragment.setPopMenuListener(this);

            // Committed with state loss allowed, so a tap after the activity saved its state does
            // not throw.
            fragmentTransaction.replace(R.id.popFragment, popMenuFragment)
                    .commitAllowingStateLoss();

            siftMaskView.setVisibility(View.VISIBLE);
        }

    }


    public void applyFilter(List<String> selectedCodes) {
        // Called with the filter screen's result; the codes are kept for later refreshes, pages
        // and sort changes, and must be an ArrayList for the cast.
        showLoadingDialog("正在筛选客户");
        this.selectedCodes = (ArrayList<String>) selectedCodes;
        customerPresenter.loadCustomers(this.selectedCodes, customerPresenter.getSortMode());
    }

    @Override
    public void onMultiSelected(ArrayList<Integer> selected, int tagId) {
    }

    @Override
    public void onMenuItemSelected(ArrayList obj, String tag, int selectionMode) {
        dismissPopMenu();

        // Sort choices arrive as a two-element list whose second element is the item's value; the
        // checked index is stored before the sort is applied, and any unknown value is treated as
        // level, index 4.
        if (tag.equals("sort") && obj.size() == 2) {
            String value = (String) obj.get(1);

            if (value.equals("sort_visit_time")) {
                sortSelection.set(0, 0);
            } else if (value.equals("sort_visit_createon")) {
                sortSelection.set(0, 1);
            } else if (value.equals("sort_pinyin")) {
                sortSelection.set(0, 2);
            } else if (value.equals("sort_distance")) {
                sortSelection.set(0, 3);
            } else {
                sortSelection.set(0, 4);
            }

            applySortOption(value);
        }

    }

    private void applySortOption(String value) {
        // Keeps manager and adapter sort modes equal and reloads with the current filter codes.
        // Visit time toggles modes 1 and 0, creation time 6 and 7, level 5 and 4; name sets 2 and
        // does nothing if already 2.
        switch (value) {
            case "sort_pinyin":
                UserTrackLogger.trackClick("mcpx");
                if (2 != customerPresenter
                        .getSortMode()) {
                    customerPresenter
                            .setSortMode(2);
                    customerAdapter.setSortType(2);
                    sortText.setText("按名称排序");

                    customerPresenter.loadCustomers(selectedCodes, customerPresenter.getSortMode());
                    setSideBarLetters(CustomerListManager.LETTERS);
                    showLoadingDialog("正在按照名称排序");
                }
                break;
            case "sort_visit_time":
                UserTrackLogger.trackClick("sjpx");

                if (customerPresenter.getSortMode() == 1) {
                    customerPresenter
                            .setSortMode(0);
                    customerAdapter.setSortType(0);
                } else {
                    customerPresenter
                            .setSortMode(1);
                    customerAdapter.setSortType(1);
                }

                sortText.setText("按拜访时间排序");
                customerPresenter.loadCustomers(selectedCodes, customerPresenter.getSortMode());

                setSideBarLetters(null);
                showLoadingDialog("正在按照拜访排序");
                break;

            case "sort_visit_createon":
                UserTrackLogger.trackClick("cjsjpx");

                if (customerPresenter.getSortMode() == 6) {
                    customerPresenter
                            .setSortMode(7);
                    customerAdapter.setSortType(7);
                } else {
                    customerPresenter
                            .setSortMode(6);
                    customerAdapter.setSortType(6);
                }

                sortText.setText("按创建时间排序");
                customerPresenter.loadCustomers(selectedCodes, customerPresenter.getSortMode());

                setSideBarLetters(null);
                showLoadingDialog("正在按照创建时间排序");
                break;

            case "sort_distance":
                UserTrackLogger.trackClick("jlpx");

                // Distance sort does not load directly; the reload runs when the location result
                // reaches mainHandler.
                customerPresenter
                        .setSortMode(3);

                customerAdapter.setSortType(3);

                sortText.setText("按距离排序");
                locationPresenter.startLocation();

                setSideBarLetters(null);
                showLoadingDialog("正在搜索附近的客户");

                break;

            case "sort_level":
                UserTrackLogger.trackClick("jbpx");
                List<String> data = null;

                // Mode 4 puts "#" before the levels, mode 5 after them.
                if (customerPresenter.getSortMode() == 5) {
                    customerPresenter
                            .setSortMode(4);
                    customerAdapter.setSortType(4);

                    data = customerPresenter.getLevels(4);
                    data.add(0, "#");
                } else {
                    customerPresenter
                            .setSortMode(5);
                    customerAdapter.setSortType(5);

                    data = customerPresenter.getLevels(5);
                    data.add("#");
                }

                sortText.setText("按级别排序");
                customerPresenter.loadCustomers(selectedCodes, customerPresenter.getSortMode());

                // A list holding only "#" hides the side bar; otherwise it shows only if every
                // entry is one capital letter, "未分级" or "#", e.g. [A, B, #] shows it and [VIP, #]
                // hides it.
                if (data.size() == 1) {
                    setSideBarLetters(null);
                } else {
                    boolean isLetterMode = true;
                    for (String letter : data) {
                        if (!letter.matches("[A-Z]|未分级|#")) {
                            isLetterMode = false;
                            break;
                        }
                    }

                    if (isLetterMode) {
                        setSideBarLetters(data.toArray(new String[data.size()]));
                    } else {
                        setSideBarLetters(null);
                    }
                }

                showLoadingDialog("正在按照级别排序");

                break;
        }
    }

    private boolean dismissPopMenu() {
        // With no menu open it only resets the arrows and returns false; otherwise it removes the
        // menu, hides the mask, calls PopMenuFragment.resetMenu and returns true.
        boolean isShow = false;
        setSortArrow(sortText, false);
        setSortArrow(filterText, false);
        if (popMenuFragment != null) {
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(popMenuFragment)
                    .commitAllowingStateLoss();

            siftMaskView.setVisibility(View.GONE);

            PopMenuFragment.resetMenu();
            popMenuFragment = null;

            isShow = true;
        }

        return isShow;
    }

    private void setSortArrow(TextView textView, boolean isExpand) {
        Drawable drawable = null;

        // Expanded shows the red up arrow with red text, collapsed the down arrow with normal tab
        // text.
        if (isExpand) {
            drawable = getResources().getDrawable(
                    R.drawable.public_icon_redup);
            textView.setTextColor(getActivity().getResources().getColor(
                    R.color.main_red));
        } else {
            drawable = getResources().getDrawable(R.drawable.temp_down);
            textView.setTextColor(getActivity().getResources().getColor(
                    R.color.tabbar_text_normal));
        }

        if (drawable != null) {
            // Bounds use the drawable's minimum size because setCompoundDrawables draws with the
            // bounds already set.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
        }

    }

    private void showSearchMode() {
        // control 左边滑动消失

        TranslateAnimation animationControl = new TranslateAnimation(0, -controlLayout.getWidth(), 0, 0);
        // Both slides take 300 ms; the search bar starts offset by the control bar's width, read
        // before that bar is hidden.
        animationControl.setDuration(300);
        controlLayout.startAnimation(animationControl);
        controlLayout.setVisibility(View.GONE);

        // search 从右边滑动进来
        TranslateAnimation animationSearch = new TranslateAnimation(controlLayout.getWidth(), 0, 0, 0);
        animationSearch.setDuration(300);
        searchLayout.startAnimation(animationSearch);
        searchLayout.setVisibility(View.VISIBLE);

        searchBarLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        // Search mode opens on the history list.
        customerPresenter.loadSearchHistory();

    }

    private void hideSearchMode() {

        // 隐藏键盘
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the control bar's window token before the bars swap.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(controlLayout.getWindowToken(), 0);
        }

        // The watcher is removed while the box is cleared so clearing schedules no search or
        // history reload, then added back for the next search session.
        searchEdit.removeTextChangedListener(this);
        searchEdit.setText("");
        searchEdit.addTextChangedListener(this);

        // search 滑动出去
        TranslateAnimation animationSearch = new TranslateAnimation(0, searchLayout.getWidth(), 0, 0);
        animationSearch.setDuration(300);
        searchLayout.startAnimation(animationSearch);
        searchLayout.setVisibility(View.GONE);

        // control 从左边滑动进来
        TranslateAnimation animationControl = new TranslateAnimation(-searchLayout.getWidth(), 0, 0, 0);
        animationControl.setDuration(300);
        controlLayout.startAnimation(animationControl);
        controlLayout.setVisibility(View.VISIBLE);

        searchBarLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    private void onAdd(View v) {
        // Pops up the add menu under the tapped view with two choices: card scan through
        // CardScanHelper, or manual entry with request code 913 so onActivityResult can reload.
        ModuleUtils.init(null);
        View parent = activity.getLayoutInflater().inflate(R.layout.contact_menu, null);
        final PopupWindow popup = new PopupWindow(parent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setOutsideTouchable(true);

        parent.findViewById(R.id.scan_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                UserTrackLogger.trackClick("mpsm");
                CardScanHelper.startCardScan(activity);
                popup.dismiss();
            }
        });

        parent.findViewById(R.id.handputin_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                UserTrackLogger.trackClick("sdsr");
                Intent intent = new Intent();
                intent.setClass(activity, DynamicNewCustomerActivity.class);
                startActivityForResult(intent, 913);
                popup.dismiss();
            }
        });

        //获取当前界面的密度
        DisplayMetrics dm = new DisplayMetrics();
        // Screen metrics give the density for converting 130 dp into pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        //设置一个合适的水平位移量
        int yoff = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, dm) * 3 / 4;

        // The offset is passed as the horizontal shift: 130 dp at density 2 is 260 px, and -260 *
        // 3 / 4 gives -195, moving the popup left; the cast applies before the multiplication.
        if (!(popup instanceof PopupWindow)) {
            popup.showAsDropDown(v, yoff, -3);
        } else {
            VdsAgent.showAsDropDown((PopupWindow) popup, v, yoff, -3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A card-scan result is consumed by CardScanHelper and ends here.
        super.onActivityResult(requestCode, resultCode, data);

        // 扫描跳转结果处理
        if (CardScanHelper.handleActivityResult(activity, requestCode, resultCode, data,
                CardScanHelper.TYPE_TS_TAB, 0)) {
            return;
        }

        // From the detail screen: reload when it reports an update or a visit change, clearing the
        // manager's caches first.
        if (requestCode == 2449 && data != null) {
            boolean isCustomerUpdate = data.getBooleanExtra("update", false);
            boolean isVisitChange = data.getBooleanExtra("isVisitChange", false);

            if (isCustomerUpdate || isVisitChange) {
                customerPresenter.clearCaches();
                customerPresenter
                        .loadCustomers(selectedCodes, customerPresenter.getSortMode());
            }

        } else if (requestCode == 913 && data != null) {

            // From manual entry: reload on "update", or on "addCus" unless sorted by distance,
            // mode 3.
            boolean isCustomerAdd = data.getBooleanExtra("update", false);

            boolean isCustomerHasAdd = data.getBooleanExtra("addCus", false);

            if (isCustomerAdd) {
                customerPresenter.clearCaches();
                customerPresenter
                        .loadCustomers(selectedCodes, customerPresenter.getSortMode());
            } else if (isCustomerHasAdd
                    && customerPresenter.getSortMode() != 3) {
                customerPresenter.clearCaches();
                customerPresenter
                        .loadCustomers(selectedCodes,
                                customerPresenter.getSortMode());
            }

        } else if (requestCode == 18 && data != null) {
            // From the filter screen: the chosen codes become the new filter.
            List<String> codes = data.getStringArrayListExtra("result");
            applyFilter(codes);
        }

    }

    @Override
    public <T> void onResult2(T result) {

        // Single callback for both presenters: the result must be a Message, handed to mainHandler
        // for dispatch on its thread.
        mainHandler.sendMessage((Message) result);
    }

    @Override
    public void onRefresh(PtrFrameLayout frame) {
        UserTrackLogger.trackRefresh("lb");
        // Stamps the refresh time, restarts paging and turns load-more off until the result or a
        // network error case turns it back on; syncAndLoad keeps the current filter and sort.
        ptrFrameLayout.setRefreshTime(NetworkUtil2.formatDate(new Date()
                .getTime(), "yyyy-MM-dd HH:mm:ss"));

        customerPresenter.resetPageNo();
        customerListView.setPullLoadEnable(false);

        customerPresenter.syncAndLoad(selectedCodes,
                customerPresenter.getSortMode());

    }

    @Override
    public void onLoadMore() {
        // 加载更多
        UserTrackLogger.trackLoadMore("lb");
        // Pull refresh is off while a page loads; the next-page case or a network error case
        // re-enables it.
        ptrFrameLayout.setPullRefreshEnable(false);

        customerPresenter.loadNextPage(selectedCodes, customerPresenter.getSortMode());
    }

    @Override
    public void onLoadMoreFinish() {
    }

    @Override
    public void onScrollChanged() {

        // Shows the top shortcut once the first row is scrolled off, except in name sort, mode 2.
        if (customerListView.getFirstVisiblePosition() > 0
                && 2 != customerPresenter
                .getSortMode()) {
            quickTopText.setVisibility(View.VISIBLE);
        } else {
            quickTopText.setVisibility(View.GONE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Debounce: any pending search message is dropped and a new one posted 200 ms later, so
        // typing "abc" quickly runs one search for "abc".
        if (mainHandler.hasMessages(
                2097175)) {
            mainHandler.removeMessages(
                    2097175);
        }

        mainHandler.sendEmptyMessageDelayed(2097175, 200);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 显示loading dialog
     *
     * @param text
     */
    public Dialog showLoadingDialog(String text) {
        // hideLoadingDialog asks the same DialogHelper instance to dismiss it.
        return DialogHelper.getInstance(activity).showLoadingDialog(text);
    }

    /**
     * 关闭loading dialog
     */
    public void hideLoadingDialog() {
        DialogHelper.getInstance(activity).dismissLoadingDialog();
    }

    /**
     * EventBus delivers this on the main thread for each posted CustomerModle; the event's content
     * is not read, it only clears the caches and reloads with the current filter and sort.
     */
    public void onEventMainThread(CustomerModle customerModle) {

        customerPresenter.clearCaches();
        customerPresenter.loadCustomers(selectedCodes,
                customerPresenter.getSortMode());
    }

    @Override
    public void onFragmentReady() {
        // Shows the add-customer guide anchored to the top-right icon when the host reports the
        // fragment ready.
        GuideDialog.show(activity, topRightIcon, 1, "在这里添加新客户", "guide_dialog_from_customer");
    }
}
