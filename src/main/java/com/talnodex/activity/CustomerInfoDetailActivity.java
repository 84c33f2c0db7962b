/*
 * Shows one customer's detail screen with four switchable panels (base info, contacts, visit
 * history and news) and the button that starts or continues a visit. initView looks the customer
 * up by the "code" intent extra, and initData then binds its contacts, loads its icon and asks
 * VisitInfoHistoryHandler for local history, base info and contacts. Those results come back
 * through onHandlerListener as Messages, and the handler field applies them on the main thread.
 * Visit history refreshes on pull-down and pages on scroll-up, while NewsFetchTask fetches news
 * pages and appends them to one shared list. Results from the check-in, visit, add-contact and
 * icon pages update the screen and the isChange and isVisitStateChanged flags, which finishHandler
 * turns into an "update" result for the caller.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.adapter.CusContactsAdapter;
import com.talnodex.adapter.NewsAdapter;
import com.talnodex.adapter.VisitInfoHistoryAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.dao.CusContacts;
import com.talnodex.dao.News;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.dao.VisitHisRecords;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.CustomerVisitHandler;
import com.talnodex.server.VisitInfoHistoryHandler;
import com.talnodex.server.VisitingHandler;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.setting.SelectPhotoActivity;
import com.talnodex.util.CardDetailView;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.NewsFetchUtil;
import com.talnodex.util.Tools;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.widget.ptrListview.ClassicLoadMoreListView;
import com.talnodex.widget.ptrListview.LoadMoreListView;
import com.talnodex.widget.ptrListview.PtrClassicDefaultFrameLayout;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>the class(Customer information details page(客户信息详情页))</p>
 */
public class CustomerInfoDetailActivity extends BaseActivity implements
        View.OnClickListener, BaseHandler.IHandlerListener,
        PtrFrameLayout.OnPtrRefreshListener, LoadMoreListView.OnMoreRefreshListener {

    public static final String TAG = "CustomerInfoDetailActivity";
    /**
     * <p>Result code returned when the customer data was changed</p>
     */
    public static final int INTENT_KEY_REQUEST_CODE_INFO = 9437329;
    /**
     * Request code for the photo picker opened by skip2Icon; its result carries the cropped image
     * path under the cutPic extra.
     */
    public static final int INTENT_KEY_REQUEST_ICON = 9437330;

    /**
     * Result offset for the news search, sent as the pn parameter; it starts at 0, each news
     * load-more adds 10, and onPostExecute also uses it as the list index to scroll to.
     */
    public int currentNewsPage = 0;
    private TextView leftText;
    private TextView midText;
    private TextView rightText;

    private ImageView mIconImage;
    private TextView mNameText;
    private LinearLayout mTypeLayout;
    private LinearLayout mContactLayout;
    private TextView mContactCountText;
    private LinearLayout mVisitLayout;
    private TextView mVisitCountText;
    private LinearLayout mNewsLayout;

    private LinearLayout mContentLayout;
    private RelativeLayout mInfoDetailLayout;
    private RelativeLayout mContactsDetailLayout;
    private RelativeLayout mVisitsDetailLayout;
    private RelativeLayout mNewsDetailLayout;
    private LinearLayout mInfoLayout;
    private ListView contactListView;
    private ClassicLoadMoreListView mXListView;
    private PtrClassicDefaultFrameLayout visits_ptr;
    private ClassicLoadMoreListView mNewsXListView;

    private CustomerVisitHandler mCVhandler;
    /**
     * Customer loaded by code in initIntent and reloaded after the visit page returns; initView,
     * initData, the click handlers and the news task all read its getCustomer() fields, so it has
     * to be set before they run.
     */
    private VisitCustomer mVisitCustomer;
    private Button mVisitButton;
    /**
     * Runs the history, base info and contacts queries for this customer and reports each result
     * back through onHandlerListener.
     */
    private VisitInfoHistoryHandler mVisitInfoHistoryHandler;
    /**
     * Holds the visit records shown in mXListView; its last id and last pre id decide in
     * onMoreRefresh whether another page is requested.
     */
    private VisitInfoHistoryAdapter mVisitInfoHistoryAdapter;
    private CusContactsAdapter mContactAdapter;
    private NewsAdapter mNewsAdapter;
    private ImageView mBaseImage;
    private ImageView mInfoImage;
    private ImageView mDynaImage;

    private String picPath;
    private ImageLoader imageLoader;
    private VisitingHandler mVisitingHandler;
    /**
     * True when no visit was under way (status other than "1"); compared with the visit page's
     * isComplete result to detect a change of state.
     */
    private boolean isVisitComplete;
    /**
     * Set when a check-in starts a visit or the visit page returns a different completion state;
     * it drives the result sent back on finish.
     */
    private boolean isVisitStateChanged;

    /**
     * <p>Refresh parameters (数据修改标记)</p>
     */
    private boolean isChange = false;

    /**
     * Main-thread handler that applies the results posted by onHandlerListener and by this class;
     * the FAILD, REFRESH and DB cases also switch between the history list and the empty-state
     * image depending on whether the adapter holds any record.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted from onActivityResult after the check-in point is uploaded. The visit is
                // now in progress, so the button reads continue, the completion flag is cleared,
                // the change is recorded for finishHandler, and the visit page opens.
                case 1048595: // 签到完成，进入拜访
                    mVisitButton.setText("继续拜访");
                    isVisitComplete = false;
                    isVisitStateChanged = true;
                    skip2VisitIng();
                    break;
                case VisitInfoHistoryHandler.SYNC_VISITINFO_FAILD:
                    // On a failed sync, false is passed to updateView and the list data is left as
                    // it was; the empty-state check below runs on what the adapter already holds.
                    mVisitInfoHistoryAdapter.updateView(visits_ptr, mXListView, false);
                    if (mVisitInfoHistoryAdapter.getmVisitHistory().size() > 0) {
                        mDynaImage.setVisibility(View.GONE);
                        visits_ptr.setVisibility(View.VISIBLE);
                    } else {
                        mDynaImage.setImageResource(R.drawable.today_plan_null_icon);
                        mDynaImage.setVisibility(View.VISIBLE);
                        visits_ptr.setVisibility(View.GONE);
                    }
                    break;
                case VisitInfoHistoryHandler.SYNC_VISITINFO_REFRESH: {
                    @SuppressWarnings("unchecked")
                    List<VisitHisRecords> refreshList = (List<VisitHisRecords>) msg.obj;
                    // A refresh replaces the whole list and rebinds the adapter, unlike LOADMORE,
                    // which appends.
                    mVisitInfoHistoryAdapter.setmVisitHistory(refreshList);
                    mXListView.setAdapter(mVisitInfoHistoryAdapter);
                    mVisitInfoHistoryAdapter.updateView(visits_ptr, mXListView, true);
                    if (mVisitInfoHistoryAdapter.getmVisitHistory().size() > 0) {
                        mDynaImage.setVisibility(View.GONE);
                        visits_ptr.setVisibility(View.VISIBLE);
                    } else {
                        mDynaImage.setImageResource(R.drawable.today_plan_null_icon);
                        mDynaImage.setVisibility(View.VISIBLE);
                        visits_ptr.setVisibility(View.GONE);
                    }
                    break;
                }
                case VisitInfoHistoryHandler.SYNC_VISITINFO_NONET:
                    mVisitInfoHistoryAdapter.updateView(visits_ptr, mXListView, false);
                    break;
                case VisitInfoHistoryHandler.SYNC_VISITINFO_NOMORE: // 上拉加载到末尾
                    // Stops the footer from loading further; onMoreRefresh also posts this
                    // directly when there is no next page.
                    mXListView.stopNoMore();
                    break;
                case VisitInfoHistoryHandler.SYNC_CUSTOME_INFO: { // 客户基础资料
                    String jsonData = (String) msg.obj;
                    // Non-empty JSON is rendered by CardDetailView into a view that replaces
                    // whatever the info panel held, so repeated syncs do not stack views. Null or
                    // empty JSON shows the empty-state image instead.
                    if (jsonData != null && !TextUtils.isEmpty(jsonData)) {
                        mBaseImage.setVisibility(View.GONE);
                        View baseView = CardDetailView.drawXmlDetailView(context, CustomerInfoDetailActivity.this, jsonData);
                        mInfoLayout.removeAllViews();
                        mInfoLayout.addView(baseView);
                    } else {
                        mBaseImage.setImageResource(R.drawable.today_plan_null_icon);
                        mBaseImage.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case VisitInfoHistoryHandler.SYNC_VISITINFO_LOADMORE: { // 上拉加载更多
                    @SuppressWarnings("unchecked")
                    List<VisitHisRecords> list = (List<VisitHisRecords>) msg.obj;
                    // Appends the next page to the records already shown without rebinding the
                    // adapter or re-checking the empty state.
                    mVisitInfoHistoryAdapter.addVisitHistory(list);
                    mVisitInfoHistoryAdapter.updateView(visits_ptr, mXListView, true);
                    break;
                }
                case VisitInfoHistoryHandler.SYNC_VISITINFO_DB: {
                    @SuppressWarnings("unchecked")
                    List<VisitHisRecords> list = (List<VisitHisRecords>) msg.obj;
                    // Handled like REFRESH: the list is replaced, the adapter rebound and the
                    // empty state re-evaluated.
                    mVisitInfoHistoryAdapter.setmVisitHistory(list);
                    mXListView.setAdapter(mVisitInfoHistoryAdapter);
                    mVisitInfoHistoryAdapter.updateView(visits_ptr, mXListView, true);
                    if (mVisitInfoHistoryAdapter.getmVisitHistory().size() > 0) {
                        mDynaImage.setVisibility(View.GONE);
                        visits_ptr.setVisibility(View.VISIBLE);
                    } else {
                        mDynaImage.setImageResource(R.drawable.today_plan_null_icon);
                        mDynaImage.setVisibility(View.VISIBLE);
                        visits_ptr.setVisibility(View.GONE);
                    }
                    break;
                }
                case VisitInfoHistoryHandler.SYNC_CUSTOME_CONTACTS: { // 客户联系人资料
                    @SuppressWarnings("unchecked")
                    List<CusContacts> contacts = (List<CusContacts>) msg.obj;
                    // The synced contacts replace the customer's list, so contacts added later in
                    // onActivityResult append to this list; the tab count shows its size.
                    mVisitCustomer.getCustomer().setContactsList(contacts);
                    mContactCountText.setText("" + contacts.size());
                    mContactAdapter.setList(contacts);
                    contactListView.setAdapter(mContactAdapter);
                    mContactAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * News items accumulated across all fetched pages; NewsFetchTask appends to it and builds a
     * fresh adapter over it each time.
     */
    List<News> newses = new ArrayList<News>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化数据
        initData();
    }

    @Override
    public void initData() {
        // Reads contactListView and mVisitCustomer, which initView assigns, so this method works
        // only after initView has run.
        mContactAdapter = new CusContactsAdapter(context);
        mContactAdapter.setList(mVisitCustomer.getCustomer().getContactsList());
        contactListView.setAdapter(mContactAdapter);
        mContactAdapter.notifyDataSetChanged();

        // skip2VisitIng asks this handler whether any visit modules exist.
        mVisitingHandler = new VisitingHandler(context);

        imageLoader = SOSApplication.getInstance().getImageLoader();
        String imageUrl = mVisitCustomer.getCustomer().getIcon();
        // A null or empty icon leaves the layout's default image in place.
        if (imageUrl != null && !"".equals(imageUrl)) {
            DisplayImageOptions option = SOSApplication.getInstance().getCircleBitmapOption(Tools.dip2px(this, 90.0F), R.drawable.work_person_head);
            // A value containing "file:" is shown as it is. A server path gets the photo base URL
            // prepended and is drawn with a circular 90dp option, using the default head image as
            // placeholder.
            if (imageUrl.contains("file:")) {
                imageLoader.displayImage(imageUrl, mIconImage);
            } else {
                imageLoader.displayImage(Config.getPhotoUrl() + imageUrl, mIconImage, option);
            }
        }

        mVisitInfoHistoryAdapter = new VisitInfoHistoryAdapter(context, this);

        mVisitInfoHistoryHandler = new VisitInfoHistoryHandler(context);
        // History queries are scoped to this customer's code, so the code must be set before the
        // query and sync calls below.
        mVisitInfoHistoryHandler.setCustomerCode(mVisitCustomer.getCustomer().getCode());

        // Results of the three calls below return through onHandlerListener and are applied by the
        // handler.
        mVisitInfoHistoryHandler.setmHandlerListener(this);

        // 本地获取最新数据
        mVisitInfoHistoryHandler.queryInfoHistory();
        // 同步客户基础资料
        mVisitInfoHistoryHandler.syncCustomerBaseInfo();
        // 同步客户联系人资料
        mVisitInfoHistoryHandler.syncCustomerContacts();
        // Fetches the first news page while currentNewsPage is still 0.
        new NewsFetchTask().execute();
    }

    /**
     * Loads the customer by the "code" extra; with a missing or empty code, mVisitCustomer is not
     * assigned here.
     */
    private void initIntent() {
        mCVhandler = new CustomerVisitHandler(context);
        String code = getIntent().getStringExtra("code");
        if (code != null && !"".equals(code)) {
            mVisitCustomer = mCVhandler.queryVisitCustomerByCode(code);
        }
    }

    @Override
    public void initView() {

        // Has to run first, because the view setup below reads mVisitCustomer.
        initIntent();
        leftText = (TextView) findViewById(R.id.top_left_text);
        leftText.setOnClickListener(this);
        leftText.setText("拜访");
        midText = (TextView) findViewById(R.id.top_activity_name);
        midText.setText("客户");
        rightText = (TextView) findViewById(R.id.top_right_text);
        rightText.setVisibility(View.INVISIBLE);

        mIconImage = (ImageView) findViewById(R.id.customer_icon);
        mIconImage.setOnClickListener(this);
        mNameText = (TextView) findViewById(R.id.customer_name);
        mNameText.setText(mVisitCustomer.getCustomer().getName());
        mNameText.setOnClickListener(this);

        mTypeLayout = (LinearLayout) findViewById(R.id.customer_type_layout);
        mTypeLayout.setOnClickListener(this);
        mContactLayout = (LinearLayout) findViewById(R.id.contact_layout);
        mContactLayout.setOnClickListener(this);
        mContactCountText = (TextView) findViewById(R.id.contact_sum);
        mContactCountText.setText(mVisitCustomer.getCustomer().getContactsList().size() + "");
        mVisitLayout = (LinearLayout) findViewById(R.id.visit_layout);
        mVisitLayout.setOnClickListener(this);
        mVisitCountText = (TextView) findViewById(R.id.visit_sum);
        mVisitCountText.setText("0");
        mVisitButton = (Button) findViewById(R.id.visit_btn);
        mVisitButton.setOnClickListener(this);

        // 判断是否有拜访权限
        mVisitButton.setEnabled(mVisitCustomer.isVisit());

        // 1 正在拜访，其他为拜访完毕
        if (mVisitCustomer.getCustomer().getVisitStatus().equals("1")) {
            // 正在拜访
            mVisitButton.setText("继续拜访");
            isVisitComplete = false;
        } else {
            mVisitButton.setText("开始拜访");
            isVisitComplete = true;
        }

        mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
        mInfoDetailLayout = (RelativeLayout) findViewById(R.id.info_detail_layout);
        mInfoLayout = (LinearLayout) findViewById(R.id.ll_info_layout);
        mBaseImage = (ImageView) findViewById(R.id.iv_base_null);

        mContactsDetailLayout = (RelativeLayout) findViewById(R.id.contacts_detail_layout);
        mVisitsDetailLayout = (RelativeLayout) findViewById(R.id.visits_detail_layout);
        contactListView = (ListView) findViewById(R.id.contacts_listview);

        // The footer row opens the add-contact page; it is attached before any adapter is set on
        // the list.
        contactListView.addFooterView(contactFootView());

        visits_ptr = (PtrClassicDefaultFrameLayout) findViewById(R.id.visits_ptr);
        mXListView = (ClassicLoadMoreListView) findViewById(R.id.visits_listview);
        mDynaImage = (ImageView) findViewById(R.id.iv_dyna_null);

        // Pull-down on the history list triggers onRefreshBegin, and reaching the bottom triggers
        // onMoreRefresh.
        visits_ptr.setPullRefreshEnable(true);

        visits_ptr.setOnRefreshListener(this);
        mXListView.setOnMoreRefreshListener(this);
        mNewsLayout = (LinearLayout) findViewById(R.id.news_layout);
        mNewsXListView = (ClassicLoadMoreListView) findViewById(R.id.news_listview);
        mInfoImage = (ImageView) findViewById(R.id.iv_info_null);
        // News paging has its own listener, so its load-more never reaches the visit history's
        // onMoreRefresh.
        mNewsXListView.setOnMoreRefreshListener(new LoadMoreListener());
        mNewsDetailLayout = (RelativeLayout) findViewById(R.id.news_detail_layout);
        mNewsLayout.setOnClickListener(this);

    }

    /**
     * the method(add dataFootView layout(添加底部视图布局))
     *
     * @return the footer view that opens the add-contact page
     */
    public View contactFootView() {
        View view = LayoutInflater.from(context).inflate(R.layout.cuscontact_foot_layout, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                skip2AddContact();
            }
        });
        return view;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_customer_infodetail;
    }

    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event) {
        // Back goes through finishHandler so the result is set before the activity finishes; other
        // keys fall back to the default handling.
        boolean b = false;
        if (keyCoder == KeyEvent.KEYCODE_BACK) {
            finishHandler();
        } else {
            b = super.onKeyDown(keyCoder, event);
        }
        return b;
    }

    /**
     * <p>finish handle action</p>
     */
    private void finishHandler() {
        try {
            // Both flags produce the same "update" result. With neither set, no result is set and
            // the caller receives the default canceled result.
            if (isChange) {
                // 返回修改通知界面刷新UI
                Intent intent = new Intent();
                intent.putExtra("update", true);
                setResult(INTENT_KEY_REQUEST_CODE_INFO, intent);
            } else if (isVisitStateChanged) {
                Intent intent = new Intent();
                intent.putExtra("update", true);
                setResult(INTENT_KEY_REQUEST_CODE_INFO, intent);
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customer_type_layout:
            // The four tab headers all go to changeState, which picks the panel from the view id.
            case R.id.contact_layout:
            case R.id.visit_layout:
                changeState(v);
                break;
            case R.id.news_layout:
                changeState(v);
                break;
            case R.id.visit_btn:
                // The status comes from mVisitCustomer, which is reloaded after the visit page
                // returns, so a visit finished there leads to a new check-in here.
                if (mVisitCustomer.getCustomer().getVisitStatus().equals("1")) {
                    // 正在拜访
                    // 跳转到正在拜访的页面
                    skip2VisitIng();
                } else {
                    // 这里存入促销信息并且跳转到地图定位
                    setPromtionDate(mVisitCustomer);
                    Intent intent = new Intent();
                    intent.putExtra("titleName", "客户拜访");
                    skip2Location(this,intent);
                }
                break;
            case R.id.customer_icon:
                skip2Icon();
                break;
            case R.id.customer_name:
                skip2CustomerLocation();
                break;
            case R.id.top_left_text:
                finishHandler();
                break;
            default:
                break;

        }
    }

    /**
     * Caches the customer's name and code and the promotion number, start and end under keys
     * prefixed with the cached "id" value and an underscore. For example, an id of 42 gives the
     * key 42_v30_md_customer_name. Null values are stored as empty strings, so every key is
     * overwritten.
     */
    private void setPromtionDate(VisitCustomer visitCustomer) {

        String poiName = visitCustomer.getCustomer().getName();
        String code = visitCustomer.getCustomer().getCode();
        String promotionNum = visitCustomer.getPromotionNum();
        String startTime = visitCustomer.getStartTime();
        String endTime = visitCustomer.getEndTime();
        SharedPreferenceTools sharedPreferenceTools = SharedPreferenceTools.getInstance(context);
        sharedPreferenceTools.setCache(sharedPreferenceTools.getCache("id") + "_" + "v30_md_customer_name", poiName == null ? "" : poiName);
        sharedPreferenceTools.setCache(sharedPreferenceTools.getCache("id") + "_" + "v30_md_customer_code", code == null ? "" : code);
        sharedPreferenceTools.setCache(sharedPreferenceTools.getCache("id") + "_" + "v30_bd_promotion_code", promotionNum == null ? "" : promotionNum);
        sharedPreferenceTools.setCache(sharedPreferenceTools.getCache("id") + "_" + "v30_bd_promotion_starttime", startTime == null ? "" : startTime);
        sharedPreferenceTools.setCache(sharedPreferenceTools.getCache("id") + "_" + "v30_bd_promotion_endtime", endTime == null ? "" : endTime);
    }

    /**
     * <p>the method(Skip to set up the header portrait interface(跳转到设置头像界面))</p>
     */
    private void skip2Icon() {
        // The extras ask for a circular crop and a returned path; the result arrives with request
        // code INTENT_KEY_REQUEST_ICON.
        Intent intent = new Intent(this, SelectPhotoActivity.class);
        intent.putExtra("SETTING_HEADER", "HEADER_CIRCLE");
        intent.putExtra("HAS_RETURN_VALUE", true);
        startActivityForResult(intent, INTENT_KEY_REQUEST_ICON);
    }

    /**
     * <p>Jump to customer visit check in interface(跳转到客户拜访签到界面)</p>
     */
    private void skip2VisitIng() {
        // When visit modules exist, opens the visit page with this customer's code and today's
        // visit data and expects request code 3145745 back; otherwise it opens the check-in map
        // instead.
        if (mVisitingHandler.getVisitModule().size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("code", mVisitCustomer.getCustomer().getCode());
            intent.putExtras(CustomerVisitIngActivity.visitOfToday(mVisitCustomer));
            intent.setClass(this, CustomerVisitIngActivity.class);
            startActivityForResult(intent, 3145745);
        } else {
            // 跳转到地图定位
            Intent intent = new Intent();
            intent.putExtra("titleName", "客户拜访");
            skip2Location(this, intent);
        }
    }

    /**
     * <p>Skip to the add contact interface(跳转到新增联系人界面)</p>
     */
    private void skip2AddContact() {
        // The new contact comes back under the contact extra with request code 9437313.
        Intent intent = new Intent(this, CusContactAddActivity.class);
        intent.putExtra("customer", mVisitCustomer);
        startActivityForResult(intent, 9437313);
    }

    /**
     * <p>Skip to the customer remarks interface(跳转到备注信息界面)</p>
     */
    private void skip2CustomerRemarks() {
        Intent intent = new Intent(this, CustomerRemarksActivity.class);
        intent.putExtra("customer", mVisitCustomer);
        startActivityForResult(intent, 2097177);
    }

    /**
     * <p>Skip to the customer location map interface(跳转到地图定位界面)</p>
     */
    private void skip2CustomerLocation() {
        Intent intent = new Intent(this, MapLocationActivity.class);
        // The coordinate holds longitude then latitude: 120.15,30.28 gives longitude 120.15 and
        // latitude 30.28. Only the first two comma-separated parts are read, and an empty value
        // sends just the address.
        String coordinate = mVisitCustomer.getCustomer().getCoordinate();// "longitude,latitude"
        if (!TextUtils.isEmpty(coordinate)) {
            intent.putExtra("longitude", Double.parseDouble(coordinate.split(",")[0]));
            intent.putExtra("latitude", Double.parseDouble(coordinate.split(",")[1]));
        }
        intent.putExtra("address", mVisitCustomer.getCustomer().getAddress());
        startActivity(intent);
    }

    // 状态改变
    private void changeState(View view) {
        // One of the four detail panels is made visible and its tab gets the selected background,
        // while the other three panels are hidden and their tabs get the normal background.
        switch (view.getId()) {
            case R.id.customer_type_layout:// 切换客户信息Tab
                mInfoDetailLayout.setVisibility(View.VISIBLE);
                mContactsDetailLayout.setVisibility(View.GONE);
                mVisitsDetailLayout.setVisibility(View.GONE);
                mNewsDetailLayout.setVisibility(View.GONE);

                mTypeLayout.setBackgroundResource(R.drawable.work_customer_tab_bg);
                mContactLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mVisitLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mNewsLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                break;
            case R.id.contact_layout:// 切换联系人Tab
                mInfoDetailLayout.setVisibility(View.GONE);
                mContactsDetailLayout.setVisibility(View.VISIBLE);
                mVisitsDetailLayout.setVisibility(View.GONE);
                mNewsDetailLayout.setVisibility(View.GONE);

                mTypeLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mContactLayout.setBackgroundResource(R.drawable.work_customer_tab_bg);
                mVisitLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mNewsLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                break;
            case R.id.visit_layout: // 切换拜访Tab
                mInfoDetailLayout.setVisibility(View.GONE);
                mContactsDetailLayout.setVisibility(View.GONE);
                mVisitsDetailLayout.setVisibility(View.VISIBLE);
                mNewsDetailLayout.setVisibility(View.GONE);
                mTypeLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mContactLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mVisitLayout.setBackgroundResource(R.drawable.work_customer_tab_bg);
                mNewsLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                break;
            case R.id.news_layout: // 切换新闻Tab
                mInfoDetailLayout.setVisibility(View.GONE);
                mContactsDetailLayout.setVisibility(View.GONE);
                mVisitsDetailLayout.setVisibility(View.GONE);
                mNewsLayout.setVisibility(View.VISIBLE);
                mNewsDetailLayout.setVisibility(View.VISIBLE);

                mTypeLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mContactLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mVisitLayout.setBackgroundResource(R.drawable.work_customer_tab_bgnormal);
                mNewsLayout.setBackgroundResource(R.drawable.work_customer_tab_bg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The whole body sits in a try block, so an exception in any branch is printed instead
            // of propagating; results with null data match no branch.
            super.onActivityResult(requestCode, resultCode, data);
            // 新增联系人返回
            if (requestCode == 9437313 && data != null) {

                // Appends the returned contact to the customer's list, rebinds the list, updates
                // the count and marks the data changed so the caller is told to refresh.
                mVisitCustomer.getCustomer().getContactsList().add((CusContacts) data.getParcelableExtra("contact"));
                mContactAdapter.setList(mVisitCustomer.getCustomer().getContactsList());
                mContactCountText.setText("" + mVisitCustomer.getCustomer().getContactsList().size());
                contactListView.setAdapter(mContactAdapter);
                mContactAdapter.notifyDataSetChanged();
                isChange = true;
            } else if (4097 == requestCode && data != null) { // 拜访签到
                // Check-in result: uploads the returned point for this customer, then posts
                // 1048595 so the handler opens the visit page.
                mCVhandler.uploadVisit((PointInfo) data.getParcelableExtra("pointInfo"), mVisitCustomer, null);
                handler.sendEmptyMessage(1048595);
            } else if (3145745 == requestCode && data != null) {// 拜访页面返回

                boolean isComplete = data.getBooleanExtra("isComplete", false);
                // Reloads the customer so later visit_btn clicks see the status the visit page
                // stored.
                mVisitCustomer = mCVhandler.queryVisitCustomerByCode(mVisitCustomer.getCustomer().getCode());

                Log.i("Test", "complete: " + isComplete + " current: " + isVisitComplete);
                // Example: on entry a visit was under way, so isVisitComplete is false. The page
                // returns isComplete true, so the button goes back to start and
                // isVisitStateChanged makes finishHandler report an update. With equal values only
                // the start text may be set again.
                if (isComplete != isVisitComplete) {
                    if (isComplete) {
                        mVisitButton.setText("开始拜访");
                    } else {
                        mVisitButton.setText("继续拜访");
                    }
                    isVisitComplete = isComplete;
                    isVisitStateChanged = true;
                } else {
                    if (isComplete) {
                        mVisitButton.setText("开始拜访");
                    }
                }
            } else if (INTENT_KEY_REQUEST_ICON == requestCode && data != null) {
                picPath = data.getStringExtra("cutPic");

                // Shows the cropped file at once and marks the data changed; the path is kept only
                // in picPath.
                imageLoader.displayImage("file:///" + picPath, mIconImage);
                isChange = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> void onHandlerListener(T data) {
        // The listener data must be a Message; posting it to the handler moves the result onto the
        // main thread, where the view updates run.
        handler.sendMessage((Message) data);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Stamps the current time as the last refresh time, then syncs with an empty string in
        // place of a record id.
        visits_ptr.setRefreshTime(DeviceTools.format(String.valueOf(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
        mVisitInfoHistoryHandler.syncVisitInfoHistory("");
    }



    @Override
    public void onMoreRefresh() {
        // There is no next page when the last pre id is "0" or the last id is empty; then NOMORE
        // is posted and no request is made. Otherwise the page after the last id is loaded.
        if ("0".equals(mVisitInfoHistoryAdapter.getLastPreId()) || TextUtils.isEmpty(mVisitInfoHistoryAdapter.getLastId())) {
            handler.sendEmptyMessage(VisitInfoHistoryHandler.SYNC_VISITINFO_NOMORE);
        } else {
            mVisitInfoHistoryHandler.loadMoreInfoHistory(mVisitInfoHistoryAdapter.getLastId());
        }
    }

    @Override
    public void onListViewScrolled() {

    }

    class LoadMoreListener implements LoadMoreListView.OnMoreRefreshListener{

        @Override
        public void onMoreRefresh() {
            // Advances the offset by 10 before fetching, so the second page uses pn=10.
            currentNewsPage+=10;
            new NewsFetchTask().execute();
        }

        @Override
        public void onListViewScrolled() {

        }
    }
    class NewsFetchTask extends AsyncTask<Void, Void, Message> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Message msg) {
            // A failed fetch returns null; the adapter is still rebuilt over the items already
            // held, so the empty-state check still runs.
            if (msg != null) {
                @SuppressWarnings("unchecked")
                List<News> fetched = (List<News>) msg.obj;
                newses.addAll(fetched);
            }
        	// Each page gets a new adapter over the shared list, and the selection moves to index
        	// currentNewsPage, for example 10 after the first load-more.
        	mNewsAdapter = new NewsAdapter(CustomerInfoDetailActivity.this,newses);
			mNewsXListView.setAdapter(mNewsAdapter);
			mNewsXListView.setSelection(currentNewsPage);
			mNewsAdapter.notifyDataSetChanged();
			if (mNewsAdapter.getCount() > 0) {
                mInfoImage.setVisibility(View.GONE);
                mNewsXListView.setVisibility(View.VISIBLE);
            } else {
                mInfoImage.setImageResource(R.drawable.today_plan_null_icon);
                mInfoImage.setVisibility(View.VISIBLE);
                mNewsXListView.setVisibility(View.GONE);
            }
        }

		@Override
		protected Message doInBackground(Void... params) {
            try {
                // Runs off the main thread. The customer name is URL-encoded and sent with the
                // current offset to a search page, and the result of NewsFetchUtil becomes
                // msg.obj.
                String encodeString = URLEncoder.encode(mVisitCustomer.getCustomer().getName());

                Message msg = Message.obtain();
                msg.obj = NewsFetchUtil.getNewsBySite("http://www.baidu.com/s?wd=" + encodeString
                		+"&pn="+currentNewsPage +"&tn=baidulocal&ie=utf-8");
                return msg;

            } catch (Exception e) {
                e.printStackTrace();

            }
			// Reached only after an exception, which onPostExecute handles as a fetch with no new
			// items.
			return null;
		}

    }

}
