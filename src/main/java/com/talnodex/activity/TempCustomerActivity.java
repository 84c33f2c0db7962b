/*
 * Shows a pageable, sortable customer list from which temporary visits are started, with a search
 * mode, a letter side bar and a popup for adding customers. User actions call CustomerListManager
 * and LocationHelper, which report back through onResult2 as Messages; the main-thread handler
 * switches on msg.what to fill the two adapters, update the count header and toggle paging. A
 * visit runs as a chain of screens: onVisitClick stores currentPosition, an optional label screen
 * and a location screen return through onActivityResult, and the location result is posted to the
 * handler, which submits the visit and opens the visit-in-progress screen. The chosen sort mode
 * and filterCodes are kept between calls and passed to every load, refresh and next-page request.
 */
package com.talnodex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.CustomerListAdapter;
import com.talnodex.adapter.SearchResultAdapter;
import com.talnodex.convertible.DynamicNewCustomerActivity;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.config.BDPointInfo;
import com.talnodex.entity.VisitEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.BaseHandler;
import com.talnodex.handler.CustomerHandler;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.LocationHelper;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.widget.ClearEditText;
import com.talnodex.widget.SideBar;
import com.talnodex.widget.popMenu.PopMenuFragment;
import com.talnodex.widget.popMenu.listener.PopMenuListener;
import com.talnodex.widget.popMenu.entity.MenuItem;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is itself the listener for the adapter's visit and detail buttons, for presenter
 * and location results, for the pop menu, and for pull-to-refresh and load-more on the main list;
 * the search list gets its own anonymous load-more listener instead.
 */
@NickName("lsbflb")
public class TempCustomerActivity extends UserTrackActivity implements View.OnClickListener, CustomerListAdapter.OnItemActionListener, BaseHandler.HandlerListener, PopMenuListener, LoadMoreListView.OnLoadMoreListener, PtrFrameLayout.OnRefreshListener {

    private TextView backView, titleView;
    private ImageView rightIcon;


    private RelativeLayout mainLayout, searchLayout, searchBarLayout;
    /**
     * Mask shown behind an open pop menu; tapping it closes the menu through onClick.
     */
    private View siftMask;
    private LinearLayout controlLayout, sortLayout, filterLayout, searchButtonLayout;
    /**
     * countText is first taken from the layout and then replaced in initViews by the view inside
     * the list header, so every count message writes to the header row.
     */
    private TextView sortText, filterText, searchCancel, countText, dialogText, quickTopText;



    private ClearEditText searchEdit;
    private SideBar sideBar;

    private PtrClassicDefaultFrameLayout refreshLayout;
    private ClassicLoadMoreListView customerList;
    private TextView searchTipsText;
    private ClassicLoadMoreListView searchList;

    private CustomerListAdapter customerAdapter;
    private SearchResultAdapter searchAdapter;
    private CustomerListManager presenter;
    private LocationHelper locationHelper;
    private VisitHandler visitHelper;
    /**
     * sortSelection holds one element, the index of the chosen sort item in sortMenuItems, which
     * is handed to the pop menu so it can mark the current choice when reopened.
     */
    private ArrayList<MenuItem> sortMenuItems, filterMenuItems;
    private ArrayList<Integer> sortSelection;
    /**
     * Branch codes from the last confirmed filter; the same list object is reused and cleared on
     * each new filter, and it is passed to every load, refresh and page request.
     */
    private ArrayList<String> filterCodes = new ArrayList<String>();
    private FragmentTransaction fragmentTransaction;
    /**
     * Non-null only while a menu is on screen; hidePopMenu sets it back to null, and showPopMenu
     * compares its flag to decide between closing and switching menus.
     */
    private PopMenuFragment popMenuFragment;
    private boolean isVisitSelf = false;

    // 正在进行中的位置
    private int currentPosition = 0;

    /**
     * Created on the main thread, so each message, whether sent by onResult2, by the search
     * debounce or by onActivityResult, updates views there; every case casts msg.obj to the type
     * its sender stores. currentPosition, declared above, is the adapter index of the customer
     * whose visit flow is under way, read again when later results arrive.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 65552:
                    // A full first page replaces the adapter data; load-more is re-enabled here
                    // because onRefresh turned it off while the refresh ran.
                    dismissLoading();
                    customerList.setPullLoadEnable(true);
                    List<CustomerModle> customers = (List<CustomerModle>) msg.obj;
                    customerAdapter.setData(customers);
                    customerAdapter.notifyDataSetChanged();
                    updateCustomerHasMore(customers);
                    break;
                case 65553:
                    // A further page is appended; pull-to-refresh is re-enabled because onLoadMore
                    // turned it off so the two requests cannot overlap.
                    refreshLayout.setPullRefreshEnable(true);
                    List<CustomerModle> customerModles = (List<CustomerModle>) msg.obj;
                    customerAdapter.addData((List<CustomerModle>) msg.obj);
                    customerAdapter.notifyDataSetChanged();
                    updateCustomerHasMore(customerModles);
                    break;
                // 搜索历史
                case 65554:
                    searchTipsText.setText("搜索历史");
                    searchTipsText.setVisibility(View.VISIBLE);
                    searchAdapter.setRecommend(false);
                    List<CustomerModle> list = (List<CustomerModle>) msg.obj;
                    // The clear-history entry is appended as the last row; the search list click
                    // handler detects it with isClearHistoryItem, clears history and reloads it.
                    // History and recommendations come as one list, so paging is switched off.
                    list.add(CustomerModle.getClearHistoryItem());
                    searchAdapter.setData(list);
                    searchAdapter.notifyDataSetChanged();
                    searchList.setHasMore(false);
                    break;
                // 搜索推荐
                case 65555:
                    searchTipsText.setText("您可能想要搜索");
                    searchTipsText.setVisibility(View.VISIBLE);
                    searchAdapter.setRecommend(true);
                    searchAdapter.setData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();
                    searchList.setHasMore(false);
                    break;
                // 搜索结果
                case 65556:
                    // A fresh result set replaces earlier rows; whether more pages follow is
                    // decided by the size of this batch.
                    searchTipsText.setVisibility(View.GONE);
                    searchAdapter.setRecommend(false);
                    searchAdapter.setData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();
                    updateSearchHasMore((List<CustomerModle>) msg.obj);
                    break;
                // 搜索结果加载更多
                case 65557:
                    searchTipsText.setVisibility(View.GONE);
                    searchAdapter.setRecommend(false);
                    searchAdapter.addData((List<CustomerModle>) msg.obj);
                    searchAdapter.notifyDataSetChanged();
                    updateSearchHasMore((List<CustomerModle>) msg.obj);
                    break;
                // 附近客户
                case 65558:
                    // Nearby customers arrive as a single list, so paging is turned off and the
                    // count comes from the adapter; with 12 customers the header reads
                    // "3000米内共12家客户".
                    dismissLoading();
                    customerAdapter.setData((List<CustomerModle>) msg.obj);
                    customerAdapter.notifyDataSetChanged();
                    refreshLayout.refreshComplete();
                    customerList.setHasMore(false);
                    countText.setText("3000米内共" + customerAdapter.getData().size() + "家客户");
                    break;
                // 定位成功
                case 2305:
                    // The location becomes the presenter's point, and only then are customers
                    // loaded with the current sort mode, which distance sorting has set to 3; the
                    // list arrives as a later message that also dismisses the loading dialog.
                    presenter.setPointInfo((BDPointInfo) msg.obj);
                    presenter.loadCustomers(filterCodes, presenter.getSortMode());
                    break;
                // 定位失败
                case 2306:
                    // Closes the loading dialog that distance sorting opened before starting
                    // location.
                    dismissLoading();
                    Toast.makeText(TempCustomerActivity.this, "定位失败，请稍候重试。", Toast.LENGTH_SHORT).show();
                    break;
                case 65559:
                    countText.setText("共" + ((Integer) msg.obj) + "家客户");
                    break;
                // 筛选菜单
                case 2097172:
                    // The item is only cached here; the menu is not opened, so showFilterMenu
                    // shows it on the next tap on the filter control.
                    MenuItem item = (MenuItem) msg.obj;
                    if (item != null) {
                        filterMenuItems = new ArrayList<MenuItem>();
                        filterMenuItems.add(item);
                    }
                    break;

                // 定位返回后提交拜访并进入拜访中页面
                case 1048595:
                    String validNDate = null;
                    // currentPosition is still the row chosen in onVisitClick; the customer is
                    // read from the adapter again, so the row must not have moved since the visit
                    // flow began.
                    boolean isInPlan = VisitDataManager.isCustomerInPlan(NetworkUtil2.getServerTime(), customerAdapter.getCustomer(currentPosition).getCode());
                    String isTemp = "1";
                    // A customer in today's plan gives isTemp "0" and a valid date equal to the
                    // server time; otherwise isTemp stays "1" and the valid date stays null.
                    if (isInPlan) {
                        validNDate = NetworkUtil2.getServerTime() + "";
                        isTemp = "0";
                    }
                    PointInfo pointInfo = (PointInfo) msg.obj;
                    String visitDate = NetworkUtil2.getServerTime() + "";// the visit screen ends the visit under this start time
                    // The same visitDate string goes to submitVisit and to the visit-in-progress
                    // screen, so both refer to one start time; the photo and its description come
                    // from the last location result.
                    visitHelper.submitVisit(pointInfo, customerAdapter.getCustomer(currentPosition).getCode(), customerAdapter.getCustomer(currentPosition)
                                    .getName(), visitDate, validNDate, null, isTemp, true, null, visitImage,
                            visitImageDesc);
                    startVisitIng(pointInfo, isTemp, visitDate, validNDate, customerAdapter.getCustomer(currentPosition).getCode(),
                            customerAdapter.getCustomer(currentPosition).getName());
                    break;
                // 开始搜索
                case 2097175:
                    // Fires 300 ms after the last keystroke; empty text shows search history,
                    // otherwise the search page is reset so the results replace earlier ones from
                    // the first page.
                    if (searchEdit.getText().toString().isEmpty()) {
                        presenter.loadSearchHistory();
                    } else {
                        presenter.resetSearchPage();
                        presenter.searchCustomers(searchEdit.getText().toString());
                    }
                    break;
                case 2097169:
                    // A failed request may have come from a refresh or a page load, so the refresh
                    // animation is stopped and both directions are re-enabled before the message
                    // is shown.
                    refreshLayout.refreshComplete();
                    refreshLayout.setPullRefreshEnable(true);
                    customerList.setPullLoadEnable(true);
                    showMessageDialog("提示", "网络未连接，请检查网络设置后重试", "确定");
                    break;
                case 2097171:
                    refreshLayout.refreshComplete();
                    refreshLayout.setPullRefreshEnable(true);
                    customerList.setPullLoadEnable(true);
                    showMessageDialog("提示", "网络信号差，请稍后再试", "确定");
                    break;
                default:
                    break;
            }
        }
    };
    private String visitImage = "";
    private String visitImageDesc = "";

    /**
     * Also stops the refresh animation; the single button's listener does nothing of its own.
     */
    public void showMessageDialog(String title, String message, String btnTxt) {
        refreshLayout.refreshComplete();
        DialogHelper.getInstance(this).showMessageDialog(title, message, btnTxt, new DialogHelper.DialogButtonListener() {
            @Override
            public void onDialogBottonButtonClick() {
            }
        });
    }

    /**
     * Pages hold 50 rows, so a batch of fewer means the last page: 49 rows turns paging off, while
     * exactly 50 keeps it on and the next request may come back empty. The list is read without a
     * null check.
     */
    private void updateSearchHasMore(List<CustomerModle> customers) {
        if (customers.size() < 50) {
            searchList.setHasMore(false);
        } else {
            searchList.setHasMore(true);
        }
    }

    private void updateCustomerHasMore(List<CustomerModle> customers) {
        // Stops the refresh animation for both first pages and appended pages; a null list is
        // treated as no further pages.
        refreshLayout.refreshComplete();
        if (customers == null || customers.size() < 50) {
            customerList.setHasMore(false);
        } else {
            customerList.setHasMore(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPresenters must run first because initViews reads isVisitSelf and attaches the
        // adapters it creates; listeners are bound only after all views exist, and the first load
        // follows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_fragment_layout_new);
        initPresenters();
        initViews();
        bindListeners();
        initUserData();

        // Callers that pass find_customer land directly in search mode with any menu closed.
        if (getIntent().getBooleanExtra("find_customer", false)) {
            hidePopMenu();
            showSearchMode();
        }
    }

    private void initPresenters() {
        customerAdapter = new CustomerListAdapter(getApplicationContext());
        // Puts the shared list adapter into its temporary-visit mode and routes its visit and
        // detail buttons to this activity.
        customerAdapter.setTempVisit(true);
        customerAdapter.setOnItemActionListener(this);

        presenter = new CustomerListManager(getApplicationContext());
        presenter.setHandlerListener(this);

        searchAdapter = new SearchResultAdapter(getApplicationContext());
        locationHelper = new LocationHelper(getApplicationContext());
        locationHelper.setHandlerListener(this);
        visitHelper = new VisitHandler(getApplicationContext());

        // True only when the extra holds exactly that string; a missing extra gives false.
        isVisitSelf = "VisitSelfFragment".equals(getIntent().getStringExtra("VisitSelfFragment"));
    }

    private void addCountHeader() {
        // The inflated header sits at list position 0, so list positions are one ahead of adapter
        // indexes in the click handler and the side bar.
        View header = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.customer_list_head_layout, null);
        countText = (TextView) header.findViewById(R.id.tv_customer_count);
        customerList.addHeaderView(header);
    }

    private void initViews() {

        backView = (TextView) findViewById(R.id.tv_top_left);
        backView.setText("返回");
        Drawable drawable = getResources().getDrawable(R.drawable.title_back);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        backView.setCompoundDrawables(drawable, null, null, null);
        titleView = (TextView) findViewById(R.id.tv_top_name);
        titleView.setText("临时拜访");
        if(isVisitSelf){
            titleView.setText("临时拜访");
        }
        rightIcon = (ImageView) findViewById(R.id.iv_top_right);
        // The add icon appears only when ModuleUtils returns a module for those two keys.
        if (ModuleUtils.getModule("32", "44") == null) {
            rightIcon.setVisibility(View.GONE);
        } else {
            rightIcon.setVisibility(View.VISIBLE);
        }

        mainLayout = (RelativeLayout) findViewById(R.id.rl_mainLayout);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_searchLayout);
        controlLayout = (LinearLayout) findViewById(R.id.control_layout);
        searchBarLayout = (RelativeLayout) findViewById(R.id.search_layout);
        sortLayout = (LinearLayout) findViewById(R.id.ll_sort_customer);
        sortText = (TextView) findViewById(R.id.tv_sort_customer);
        filterText = (TextView) findViewById(R.id.tv_filter);
        filterLayout = (LinearLayout) findViewById(R.id.ll_filter_customer);
        searchButtonLayout = (LinearLayout) findViewById(R.id.ll_search_customer);
        searchCancel = (TextView) findViewById(R.id.search_cancel);
        searchEdit = (ClearEditText) findViewById(R.id.customer_search);
        countText = (TextView) findViewById(R.id.tv_customer_count);
        dialogText = (TextView) findViewById(R.id.dialog);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        quickTopText = (TextView) findViewById(R.id.tv_quick_top);
        siftMask = findViewById(R.id.sift_zhezhao);

        // The side bar starts hidden and is shown only for name sorting or a level sort whose
        // levels are all single letters.
        sideBar.setVisibility(View.GONE);
        sideBar.setTextView(dialogText);

        refreshLayout = (PtrClassicDefaultFrameLayout) findViewById(R.id.listview_ptr);
        refreshLayout.setOnRefreshListener(this);

        customerList = (ClassicLoadMoreListView) findViewById(R.id.listview);
        // The header is added before setAdapter, which older ListView versions require.
        addCountHeader();
        customerList.setOnMoreRefreshListener(this);
        customerList.setAdapter(customerAdapter);

        searchTipsText = (TextView) findViewById(R.id.tv_customer_search_tips);

        searchList = (ClassicLoadMoreListView) findViewById(R.id.listview_search);
        searchList.setAdapter(searchAdapter);
        // Paging in the search list only asks the presenter for the next search page; its result
        // arrives as a message that appends rows.
        searchList.setOnMoreRefreshListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                presenter.loadMoreSearch();
            }

            @Override
            public void onLoadMoreFinish() {

            }

            @Override
            public void onScrollChanged() {
            }
        });
        // The floating button from the shared layout is not used on this screen.
        findViewById(R.id.fab).setVisibility(View.GONE);
    }



    private void setSideBarLetters(String[] letters) {
        // null hides the bar; any array replaces its letters and forces a relayout so the new set
        // is measured.
        if (letters == null) {
            sideBar.setVisibility(View.GONE);
        } else {
            sideBar.setB(letters);
            sideBar.requestLayout();
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    private void bindListeners() {
        backView.setOnClickListener(this);
        rightIcon.setOnClickListener(this);

        sortLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        searchButtonLayout.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
        siftMask.setOnClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The arrow entry jumps to the top; any other entry scrolls to the first customer
                // whose section key is that letter's first character.
                if (s.equals("↑")) {
                    Log.i("IM", "scroll to top");
                    customerList.setSelection(0);
                } else {
                    // -1 means no customer has that section; otherwise one is added for the header
                    // row, so adapter index 5 becomes list position 6.
                    int position = customerAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        customerList.setSelection(position + 1);
                    }
                }
            }
        });
        quickTopText.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Debounce: each change cancels the pending search message and posts a new one, so
                // typing "abc" quickly triggers one search 300 ms after the last letter.
                if (handler.hasMessages(2097175)) {
                    handler.removeMessages(2097175);
                }
                handler.sendEmptyMessageDelayed(2097175, 300);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the count header and is ignored; other rows are shifted by one to
                // reach adapter indexes.
                if (position != 0) {
                    UserTrackLogger.trackItemClick("lb", position - 1);
                    System.out.println("position ======= " + (position - 1));
                    if (customerAdapter != null && view != null) {
                        // At most one row shows its visit buttons: tapping the open row closes it,
                        // and tapping another row records it as expanded and invalidates the list
                        // so the previously open row is redrawn closed.
                        if (customerAdapter.getExpandedPosition() == -1) {
                            view.findViewById(R.id.ll_visit_layout).setVisibility(View.VISIBLE);
                            customerAdapter.setExpandedPosition(position - 1);
                        } else {
                            if (position - 1 == customerAdapter.getExpandedPosition()) {
                                view.findViewById(R.id.ll_visit_layout).setVisibility(View.GONE);
                                customerAdapter.setExpandedPosition(-1);
                            } else {
                                view.findViewById(R.id.ll_visit_layout).setVisibility(View.VISIBLE);
                                customerAdapter.setExpandedPosition(position - 1);
                                customerAdapter.notifyDataSetInvalidated();
                            }
                        }
                    }

                }
            }

        });
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The search list has no header, so its positions match adapter indexes directly.
                UserTrackLogger.trackItemClick("sslb", position);
                CustomerModle item = searchAdapter.getCustomer(position);
                if (item.isClearHistoryItem()) {
                    presenter.clearSearchHistory();
                    presenter.loadSearchHistory();
                } else {
                    // A chosen customer is recorded in search history before its detail screen
                    // opens.
                    presenter.addSearchHistory(item.getCode());
                    openCustomerDetail(item.getCode());
                }
            }

        });
    }

    /**
     * Request 2449 brings back flags in onActivityResult that decide whether the list is reloaded.
     */
    private void openCustomerDetail(String code) {
        Intent intent = new Intent();
        intent.setClass(this, CustomerDetailActivity.class);
        intent.putExtra("code", code);
        startActivityForResult(intent, 2449);
    }

    private void initUserData() {
        // The sort menu is built before the first load; the filter control is hidden, so filtering
        // is reached only through code paths that call showFilterMenu.
        initSortMenu();
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this).build(UserSession.getLoginId(this));
        filterLayout.setVisibility(View.GONE);
        // Only a user whose isOwner value is exactly "1" puts the adapter in owner mode; a null
        // user counts as not owner.
        if (userInfo != null && "1".equals(userInfo.getIsOwner())) {
            customerAdapter.setOwner(true);
        } else {
            customerAdapter.setOwner(false);
        }
        // Paging stays off until the first page arrives and its size decides; the first load
        // passes no filter codes.
        customerList.setHasMore(false);
        presenter.loadCustomers(null, presenter.getSortMode());
    }

    private void initSortMenu() {
        sortMenuItems = new ArrayList<MenuItem>();
        // The third argument of each item is the value string that onPopMenuConfirm matches to
        // pick a sort.
        sortMenuItems.add(new MenuItem(false, "按拜访排序", "sort_visit_time", null));
        sortMenuItems.add(new MenuItem(false, "按创建时间排序", "sort_visit_createon", null));
        sortMenuItems.add(new MenuItem(false, "按名称排序", "sort_pinyin", null));
        sortMenuItems.add(new MenuItem(false, "按距离排序", "sort_distance", null));
        sortMenuItems.add(new MenuItem(false, "按级别排序", "sort_level", null));
        sortSelection = new ArrayList<Integer>();
        sortSelection.add(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_left:
                UserTrackLogger.trackClick("fh");
                finish();
                break;

            case R.id.iv_top_right:
                UserTrackLogger.trackClick("xz");
                onAdd(v);
                break;
            case R.id.ll_sort_customer:
                UserTrackLogger.trackClick("px");
                showSortMenu();
                break;
            case R.id.ll_filter_customer:
                UserTrackLogger.trackClick("sx");
                showFilterMenu();
                break;
            case R.id.ll_search_customer:
                UserTrackLogger.trackClick("search");
                hidePopMenu();
                showSearchMode();
                break;
            case R.id.search_cancel:
                UserTrackLogger.trackClick("ssqx");
                hideSearchMode();
                break;
            case R.id.tv_quick_top:
                UserTrackLogger.trackClick("zd");
                // The quick-top label hides itself once used and reappears from onScrollChanged
                // when the list is scrolled again.
                customerList.setSelection(0);
                quickTopText.setVisibility(View.GONE);
                break;
            case R.id.sift_zhezhao:
                UserTrackLogger.trackClick("sxqx");
                hidePopMenu();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        hidePopMenu();
    }

    private void showSortMenu() {
        // The sort label turns red with an up arrow while its menu is open; hidePopMenu restores
        // both labels.
        setFilterTextState(sortText, true);
        showPopMenu(sortMenuItems, 1, null, "sort", sortSelection, 1);
    }

    private void showFilterMenu() {
        // The filter menu is shown only when exactly one menu item has been cached by the handler;
        // otherwise the presenter is asked to load it first.
        if (filterMenuItems != null && filterMenuItems.size() == 1) {
            setFilterTextState(filterText, true);
            showPopMenu(filterMenuItems, 10, null, "filter", null, 2);
        } else {
            presenter.loadFilterMenu(true);
        }
    }

    private void showPopMenu(ArrayList<MenuItem> menuItems, int requestCode, SparseArray<Integer> selectedItemMap,
                             String flag, ArrayList<Integer> selection, int layout) {
        // Tapping the control of the menu already open closes it; tapping a different control
        // closes the open menu and shows the new one.
        if (popMenuFragment != null && flag.equals(popMenuFragment.getFlag())) {
            hidePopMenu();
        } else {
            if (popMenuFragment != null) {
                hidePopMenu();
            }
            // A fresh fragment is created each time and put into the popFragment container, so no
            // selection state survives from an earlier menu apart from what is passed in.
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_in, R.anim.short_menu_pop_out);
            if (popMenuFragment != null) {
                fragmentTransaction.remove(popMenuFragment);
                popMenuFragment = null;
            }
            popMenuFragment = PopMenuFragment.newInstance();
            popMenuFragment.setMenuData(menuItems, requestCode, selectedItemMap, flag, layout);
            if (selection == null) {
                // The cast picks the list overload of setSelection for the null argument.
                popMenuFragment.setSelection((ArrayList<Integer>) null);
            } else {
                popMenuFragment.setSelection(selection);
            }
            popMenuFragment.setPopMenuListener(this);
            // commitAllowingStateLoss lets the menu open even after the activity's state has been
            // saved, without an exception.
            fragmentTransaction.replace(R.id.popFragment, popMenuFragment).commitAllowingStateLoss();
            siftMask.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPopMenuConfirm(ArrayList selections, String flag, int layout) {
        // The menu closes before the choice is applied. A sort choice needs exactly two entries,
        // with the value string at index 1; any value other than the first four maps to index 4,
        // the level sort.
        hidePopMenu();
        if (flag.equals("sort") && selections.size() == 2) {
            String value = (String) selections.get(1);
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

            handleSortSelection(value);
        } else if (flag.equals("filter")) {
            // Each selection entry is a list of branch codes, flattened in order: [[a, b], [c]]
            // becomes a, b, c. The toast shows before the reload begins.
            filterCodes.clear();
            Iterator it = selections.iterator();
            while (it.hasNext()) {
                ArrayList<String> branchCodes = (ArrayList<String>) it.next();
                for (String branchCode : branchCodes) {
                    filterCodes.add(branchCode);
                }
            }
            Toast.makeText(getApplicationContext(), "正在筛选客户……", Toast.LENGTH_SHORT).show();
            presenter.loadCustomers(filterCodes, presenter.getSortMode());
        }
    }

    @Override
    public void onPopMenuCancel(ArrayList<Integer> arg0, int type) {

    }

    private void handleSortSelection(String value) {
        // Choosing the same sort again flips its direction where one exists; the adapter's sort
        // mode is kept equal to the presenter's so rows are drawn for the active order.
        if (value.equals("sort_visit_time")) {
            UserTrackLogger.trackClick("sjpx");
            // Mode 1 goes to 0 and any other mode goes to 1, so the first choice from another sort
            // gives 1.
            if (presenter.getSortMode() == 1) {
                presenter.setSortMode(0);
                customerAdapter.setSortMode(0);
            } else {
                presenter.setSortMode(1);
                customerAdapter.setSortMode(1);
            }
            sortText.setText("按拜访时间排序");
            presenter.loadCustomers(filterCodes, presenter.getSortMode());
            setSideBarLetters(null);

        } else if (value.equals("sort_visit_createon")) {
            UserTrackLogger.trackClick("cjsjpx");
            // Mode 6 goes to 7 and any other mode to 6; a loading dialog is shown while the list
            // reloads.
            if (presenter.getSortMode() == 6) {
                presenter.setSortMode(7);
                customerAdapter.setSortMode(7);
            } else {
                presenter.setSortMode(6);
                customerAdapter.setSortMode(6);
            }
            sortText.setText("按创建时间排序");
            presenter.loadCustomers(filterCodes, presenter.getSortMode());
            setSideBarLetters(null);
            createDialog("正在按照创建时间排序");

        } else if (value.equals("sort_pinyin")) {
            UserTrackLogger.trackClick("mcpx");
            // Repeating name sort while it is active does nothing; switching to it shows the full
            // letter side bar.
            if (presenter.getSortMode() != 2) {
                presenter.setSortMode(2);
                customerAdapter.setSortMode(2);
                sortText.setText("按名称排序");
                presenter.loadCustomers(filterCodes, presenter.getSortMode());
                setSideBarLetters(CustomerListManager.LETTERS);
            }
        } else if (value.equals("sort_distance")) {
            UserTrackLogger.trackClick("jlpx");
            // No load starts here; customers are loaded when the location result reaches the
            // handler, and a failed location only closes the dialog.
            presenter.setSortMode(3);
            customerAdapter.setSortMode(3);
            sortText.setText("按距离排序");
            locationHelper.startLocation();
            setSideBarLetters(null);
            createDialog("正在搜索附近的客户");

        } else if (value.equals("sort_level")) {
            UserTrackLogger.trackClick("jbpx");
            List<String> letters;
            // Mode 4 goes to 5 and any other to 4; "#" is put first for 5 and last for 4, so the
            // side bar order follows the sort direction.
            if (presenter.getSortMode() == 4) {
                presenter.setSortMode(5);
                customerAdapter.setSortMode(5);
                letters = presenter.getLevels(5);
                letters.add(0, "#");
            } else {
                presenter.setSortMode(4);
                customerAdapter.setSortMode(4);
                letters = presenter.getLevels(4);
                letters.add("#");
            }
            sortText.setText("按级别排序");
            presenter.loadCustomers(filterCodes, presenter.getSortMode());

            // The bar shows only when there are at least two entries and each is one capital
            // letter or "#": levels A and B in mode 4 give A, B, #, while a level named "VIP" or
            // no levels at all hides the bar.
            if (letters == null || letters.size() == 1) {
                setSideBarLetters(null);
            } else {
                boolean isAllLetter = true;
                for (String letter : letters) {
                    if (!letter.matches("[A-Z#]")) {
                        isAllLetter = false;
                        break;
                    }
                }
                if (isAllLetter) {
                    setSideBarLetters(letters.toArray(new String[letters.size()]));
                } else {
                    setSideBarLetters(null);
                }
            }
        }
    }

    /**
     * Both labels are reset even when nothing is open; the return value is true only if a menu
     * fragment was actually removed, which onKeyDown uses.
     */
    private boolean hidePopMenu() {
        setFilterTextState(sortText, false);
        setFilterTextState(filterText, false);
        boolean isHide = false;
        if (popMenuFragment != null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(popMenuFragment).commitAllowingStateLoss();
            siftMask.setVisibility(View.GONE);
            popMenuFragment.reset();
            popMenuFragment = null;
            isHide = true;
        }
        return isHide;
    }


    private void setFilterTextState(TextView textView, boolean isOpen) {
        Drawable drawable;
        if (isOpen) {
            drawable = getResources().getDrawable(R.drawable.public_icon_redup);
            textView.setTextColor(getResources().getColor(R.color.main_red));
        } else {
            drawable = getResources().getDrawable(R.drawable.temp_down);
            textView.setTextColor(getResources().getColor(R.color.tabbar_text_normal));
        }
        // Bounds must be set for setCompoundDrawables to draw the icon at its natural size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, null, drawable, null);
    }

    private void showSearchMode() {
        // The control bar slides left by its own width while the search bar slides in from the
        // right over 200 ms; the list layout is swapped for the search layout without animation.
        TranslateAnimation animation = new TranslateAnimation(0, -controlLayout.getWidth(), 0, 0);
        animation.setDuration(200);
        controlLayout.startAnimation(animation);
        controlLayout.setVisibility(View.GONE);

        animation = new TranslateAnimation(controlLayout.getWidth(), 0, 0, 0);
        animation.setDuration(200);
        searchBarLayout.startAnimation(animation);
        searchBarLayout.setVisibility(View.VISIBLE);

        searchLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);

        // Search mode opens on the history list, delivered later as a message.
        presenter.loadSearchHistory();
    }

    private void hideSearchMode() {
        // Clearing the text also fires the text watcher, which posts a search message that loads
        // history 300 ms later.
        searchEdit.setText("");

        TranslateAnimation animation = new TranslateAnimation(0, searchBarLayout.getWidth(), 0, 0);
        animation.setDuration(200);
        searchBarLayout.startAnimation(animation);
        searchBarLayout.setVisibility(View.GONE);

        animation = new TranslateAnimation(-searchBarLayout.getWidth(), 0, 0, 0);
        animation.setDuration(200);
        controlLayout.startAnimation(animation);
        controlLayout.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(controlLayout.getWindowToken(), 0);
        }

        searchLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }


    private void onAdd(View arg0) {
        ModuleUtils.loadModules((Context) null);
        // The popup is focusable and has a background drawable so a touch outside it dismisses it.
        View v = getLayoutInflater().inflate(R.layout.contact_menu, null);
        final PopupWindow popupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        // 扫描名片
        v.findViewById(R.id.scan_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTrackLogger.trackClick("mpsm");
                CardScanHelper.startCardScan(TempCustomerActivity.this);
                popupWindow.dismiss();
            }
        });
        // 手动输入
        v.findViewById(R.id.handputin_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTrackLogger.trackClick("sdsr");
                Intent intent = new Intent();
                intent.setClass(TempCustomerActivity.this, DynamicNewCustomerActivity.class);
                // Request 913 returns update or addCus flags that trigger a list reload.
                startActivityForResult(intent, 913);
                popupWindow.dismiss();
            }
        });
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // 130 dp becomes pixels for the screen's density; at density 2 that is 260 px, and -260 *
        // 3 / 4 gives -195, so the popup sits three quarters of that width left of the anchor and
        // 3 px up.
        float output = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, outMetrics);
        int xoff = -(int) output * 3 / 4;
        popupWindow.showAsDropDown(arg0, xoff, -3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Card-scan results are handled first, and when the helper consumes one no other branch
        // runs.
        super.onActivityResult(requestCode, resultCode, data);

        if (CardScanHelper.handleActivityResult(this, requestCode, resultCode, data, CardScanHelper.TYPE_TS_TAB, 0)) {
            return;
        }

        // Result of the location screen. A null photo path becomes an empty string, while a
        // missing description stays null.
        if (102 == requestCode && data != null) {
            PointInfo info = data.getParcelableExtra("pointInfo");
            String code = data.getStringExtra("customerCode");

            visitImage = data.getStringExtra("intent_key_visit_img");
            visitImageDesc = data.getStringExtra("intent_key_visit_img_desc");

            if (visitImage == null) {
                visitImage = "";
            }

            // Only the location screen opened after the label screen sends customerLoc, and the
            // location is saved only when both coordinates are non-zero; longitude 120.1 and
            // latitude 30.2 are stored as "120.1,30.2".
            if (data.getBooleanExtra("customerLoc", false)) {

                if (info.getLatitude() != 0 && info.getLongitude() != 0) {
                    String address = info.getPoiName() + "(" + info.getAddress() + ")";
                    String locate = info.getLongitude() + "," + info.getLatitude();
                    new CustomerHandler(getApplicationContext()).saveLocation(code, locate, address);
                }
            }
            // The visit is submitted through the handler case rather than inline, so submission
            // and opening the visit screen share that path.
            Message msg = new Message();
            msg.what = 1048595;
            msg.obj = info;
            handler.sendMessage(msg);
        } else if (23 == requestCode && data != null) {
            // The label screen's loc flag leads to the location screen with customerLoc set, whose
            // result comes back on request 102.
            if (data.getBooleanExtra("loc", false)) {
                Intent intent = new Intent();
                intent.putExtra("customerLoc", true);
                intent.putExtra("titleName", "客户拜访");
                intent.putExtra("customerCode", customerAdapter.getCustomer(currentPosition).getCode());
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "khbfdw");
                intent.setClass(TempCustomerActivity.this, InitiativeLocationActivity.class);
                intent.putExtra("is_to_take_photo", true);
                startForResult(intent);
            }
        } else if (785 == requestCode && data != null) {
            // A finished visit updates the affected customer's state in the current list without
            // reloading it.
            if (data.getBooleanExtra("isComplete", false)) {
                String customerCode = data.getStringExtra("customerCode");
                String customerName = data.getStringExtra("customerName");
                updateVisitState(customerCode, customerName);
            }
        } else if (requestCode == 2449 && data != null) {
            boolean isUpdate = data.getBooleanExtra("update", false);
            boolean isVisitChange = data.getBooleanExtra("isVisitChange", false);
            // The list is reloaded only when the detail screen reports an edit or a change in
            // visit state.
            if (isUpdate || isVisitChange) {
                presenter.loadCustomers(filterCodes, presenter.getSortMode());
            }
        } else if (913 == requestCode && data != null) {
            if (data.getBooleanExtra("update", false) || data.getBooleanExtra("addCus", false)) {
                presenter.loadCustomers(filterCodes, presenter.getSortMode());
            }
        }

    }

    private void updateVisitState(String customerCode, String customerName) {
        // The presenter changes the adapter's own rows, so notifying the adapter is enough to
        // redraw them.
        presenter.updateVisitState(customerCode, customerName, customerAdapter.getData());
        customerAdapter.notifyDataSetChanged();
    }

    @Override
    public <T> void onResult2(T what) {
        handler.sendMessage((Message) what);
    }

    @Override
    public void onRefresh(final PtrFrameLayout frame) {
        UserTrackLogger.trackRefresh("lb");
        // The page number is reset before syncing so the reply replaces the list from its first
        // page; load-more stays off until that reply or an error message.
        refreshLayout.setRefreshTime(NetworkUtil2.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
        presenter.resetPageNo();
        customerList.setPullLoadEnable(false);
        presenter.syncAndLoad(filterCodes, presenter.getSortMode());
    }

    @Override
    public void onLoadMore() {
        UserTrackLogger.trackLoadMore("lb");
        // Pull-to-refresh stays off until the appended page or an error message arrives.
        refreshLayout.setPullRefreshEnable(false);
        presenter.loadNextPage(filterCodes, presenter.getSortMode());
    }

    @Override
    public void onLoadMoreFinish() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open menu and reports the key as unhandled; with no menu open it
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!hidePopMenu()) {
                finish();
                return true;
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScrollChanged() {
        // The quick-top label shows once the first row has scrolled away, except in name sort,
        // where the side bar's arrow already offers a jump to top.
        if (customerList.getFirstVisiblePosition() > 0 && 2 != presenter.getSortMode()) {
            quickTopText.setVisibility(View.VISIBLE);
        } else {
            quickTopText.setVisibility(View.GONE);
        }
    }

    public Dialog createDialog(String message) {
        // Returns the shared loading dialog; the handler closes it when results or a location
        // failure arrive.
        return DialogHelper.getInstance(this).showLoading(message);
    }

    public void dismissLoading() {
        DialogHelper.getInstance(this).dismissLoading();
    }

    @Override
    public void onVisitClick(int position) {
        // Stored so the label, location and visit results, which arrive later, can find the same
        // customer again.
        currentPosition = position;
        // 当前拜访中客户跟自己不同
        if (!TextUtils.isEmpty(customerAdapter.getCustomer(currentPosition).getVisitIngCode())
                && !customerAdapter.getCustomer(currentPosition).getCode().equals(customerAdapter.getCustomer(currentPosition).getVisitIngCode())) {
            // Another customer's visit is still open; the confirm button opens that customer's
            // visit screen so the visit can be ended there.
            DialogHelper.getInstance(this).showConfirmDialog(customerAdapter.getCustomer(currentPosition).getVisitIngName(), "此客户正在拜访中，请先结束拜访",
                    "去结束", new DialogHelper.DialogButtonListener() {

                        @Override
                        public void onDialogBottonButtonClick() {
                            VisitEntity entity = VisitDataManager.queryActiveVisitByCustomer(null,
                                    customerAdapter.getCustomer(currentPosition).getVisitIngCode(), false);
                            if (entity == null) {
                                // Without a stored active visit, the screen opens as a temporary
                                // visit with the device's current time as both visit and plan
                                // date.
                                startVisitIng(null, "1", "" + new Date().getTime(), "" + new Date().getTime(),
                                        customerAdapter.getCustomer(currentPosition).getVisitIngCode(),
                                        customerAdapter.getCustomer(currentPosition).getVisitIngName());
                            } else {
                                startVisitIng(null, entity.getIsTemp(), entity.getVisitDate(), entity.getPlanDate(),
                                        customerAdapter.getCustomer(currentPosition).getVisitIngCode(),
                                        customerAdapter.getCustomer(currentPosition).getVisitIngName());
                            }
                        }
                    }, "取消", new DialogHelper.DialogButtonListener() {

                        @Override
                        public void onDialogBottonButtonClick() {
                        }
                    });
            return;
        }
        // A visit state of 1 resumes this customer's own active visit with its stored dates, or
        // opens it as temporary with the current time when no active record is stored.
        if (customerAdapter.getCustomer(currentPosition).getVisitState() == 1) {

            UserTrackLogger.trackClick("wcbf");
            VisitEntity entity = VisitDataManager.queryActiveVisitByCustomer(null, customerAdapter.getCustomer(currentPosition).getCode(), false);
            if (entity == null) {
                startVisitIng(null, "1", "" + new Date().getTime(), "" + new Date().getTime(), customerAdapter.getCustomer(currentPosition).getCode(),
                        customerAdapter.getCustomer(currentPosition).getName());
            } else {
                startVisitIng(null, entity.getIsTemp(), entity.getVisitDate(), entity.getPlanDate(), customerAdapter.getCustomer(currentPosition).getCode(),
                        customerAdapter.getCustomer(currentPosition).getName());
            }
        } else {
            UserTrackLogger.trackClick("lsbf");

            // A customer with no label or label "0" goes to the label screen first (request 23);
            // otherwise the location screen opens directly without customerLoc, so no location is
            // saved for it.
            if (TextUtils.isEmpty(customerAdapter.getCustomer(currentPosition).getIsLabel()) || "0".equals(customerAdapter.getCustomer(currentPosition).getIsLabel())) {
                UserTrackLogger.trackClick("khbz");
                Intent intent = new Intent();
                intent.setClass(this, SelectUsedActivity.class);
                startActivityForResult(intent, 23);
            } else {

                Intent intent = new Intent();
                intent.putExtra("titleName", "客户拜访");
                intent.putExtra("customerCode", customerAdapter.getCustomer(currentPosition).getCode());
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "khbfdw");
                intent.setClass(TempCustomerActivity.this, InitiativeLocationActivity.class);
                intent.putExtra("is_to_take_photo", true);
                startForResult(intent);
            }
        }
    }

    @Override
    public void onDetailClick(int position) {
        // Detail opens with request 2449, like a search result, so its returned flags can reload
        // the list.
        UserTrackLogger.trackClick("ckxq");
        openCustomerDetail(customerAdapter.getCustomer(position).getCode());
    }

    private void startForResult(Intent intent) {
        // Request 102 marks location results that lead to submitting a visit.
        startActivityForResult(intent, 102);
    }

    /**
     * Opens the visit-in-progress screen with the photo from the last location result; pointInfo
     * is attached only when given, and request 785 returns the completion flag.
     */
    private void startVisitIng(PointInfo info, String isTemp, String visitDate, String planDate, String customerCode,
                               String customerName) {
        Intent intent = new Intent();
        intent.putExtra("customerCode", customerCode);
        intent.putExtra("customerName", customerName);
        intent.putExtra("visitDate", visitDate);
        intent.putExtra("planDate", planDate);
        intent.putExtra("isTemp", isTemp);

        intent.putExtra("intent_key_visit_img", visitImage);
        intent.putExtra("intent_key_visit_img_desc", visitImageDesc);

        intent.setClass(this, CustomerVisitIngActivity.class);
        if (info != null) {
            intent.putExtra("pointInfo", info);
        }
        startActivityForResult(intent, 785);
    }
}
