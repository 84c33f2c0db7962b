/*
 * Shows one customer's details and is the starting point for visiting, planning and working with
 * that customer. onCreate binds the views, then initViews loads the customer named by the "code"
 * extra, fills the header and builds four fragments shown in a pager with matching tabs. The visit
 * button either resumes an active visit or sends the user through label selection and a location
 * screen. The location result is posted to the handler, which records the visit locally and opens
 * the visit-in-progress screen. Child screens report back through onActivityResult by request
 * code, and saveAndExit writes pending edits and returns the customer under result code 2449.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.FragmentListPagerAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.GuideDialog;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.customwidget.widget.PerformWorkView;
import com.talnodex.customwidget.widget.PerformWorkView.WorkViewListener;
import com.talnodex.dao.CustomerModle;
import com.talnodex.dao.PointInfo;
import com.talnodex.dao.PromotionModle;
import com.talnodex.entity.VisitEntity;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.exreport.widget.DialogHelper.DialogButtonListener;
import com.talnodex.log.Logger;
import com.talnodex.fragment.BaseFragment;
import com.talnodex.fragment.CustomerDataFragment;
import com.talnodex.fragment.CustomerMsgFragment;
import com.talnodex.fragment.CustomerPlanFragment;
import com.talnodex.handler.CustomerListManager;
import com.talnodex.handler.VisitDataManager;
import com.talnodex.handler.VisitHandler;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.BitmapHelper;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.CardScanHelper;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.CalendarDialog;
import com.talnodex.widget.GuideDialog2;
import com.talnodex.widget.IndexViewPager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles clicks on the header, the tabs and the bottom buttons in one onClick(View). As the
 * WorkViewListener, it lets the work popup close itself through onClick() and onClose().
 */
@NickName("khxq")
public class CustomerDetailActivity extends UserTrackActivity implements OnClickListener, WorkViewListener {

    /**
     * Holds the application context, used for the data managers, toasts, preferences and tab
     * inflation; calls that need an activity (dialogs, starting screens, density conversion) pass
     * this instead.
     */
    private Context context;
    /**
     * Shared with the pager adapter and searched by updatePoiInfo for the attached data fragment.
     */
    public FragmentManager fragmentManager;
    /**
     * Null whenever no work popup exists; showPopup creates it and every dismissal path sets it
     * back to null.
     */
    private PopupWindow workPopup;
    private TextView backText;
    private TextView titleText;
    private ImageView topRightIcon;
    private TextView visitText;
    private TextView workText;
    private TextView joinPlanText;

    private ImageView headBgIcon;

    private ImageView customerIcon;

    private TextView nameText;

    private TextView locationText;

    private IndexViewPager viewPager;

    private TabWidget tabWidget;

    /**
     * Reads customers by code and persists picture, pin and remark changes; created in initData.
     */
    private CustomerListManager customerDao;

    /**
     * Stores visit records; used only when the handler starts a visit.
     */
    private VisitHandler customerLocalStore;

    /**
     * Stays null when the intent carries no usable code; initViews then skips all setup, and the
     * visit, join-plan and popup paths check for null first.
     */
    private CustomerModle customer;

    /**
     * Visit state captured on entry; saveAndExit compares it with the current state to decide the
     * isVisitChange flag.
     */
    private int visitStateBefore = -1; // 进入前状态

    /**
     * Set once a visit screen or location screen returns data, forcing isVisitChange to true on
     * exit.
     */
    private boolean dataChanged = false;

    /**
     * Tab layouts in page order: index i of this array is the tab for fragment i, so both lists
     * must keep the same order.
     */
    private int[] pageLayoutIds = {R.layout.activity_customer_detail_data,
            R.layout.activity_customer_detail_msg,
            R.layout.activity_customer_detail_info, R.layout.activity_customer_detail_related}; // 页面

    private FragmentListPagerAdapter pagerAdapter;

    /**
     * Filled in initViews; onClick identifies tabs by comparing views against these entries, which
     * stay null when no customer was loaded.
     */
    private View[] tabViews = new View[pageLayoutIds.length];

    /**
     * Order is data, messages, plan, news; index 0 is cast to CustomerDataFragment and index 2 to
     * CustomerPlanFragment elsewhere.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Photo path returned by the location screen; sent both to submitVisit and to the visit
     * screen. It is reset to empty when the result omits it.
     */
    private String visitImage = "";

    /**
     * Photo description returned with visitImage and passed along the same two paths.
     */
    private String visitImageDesc = "";

    /**
     * Receives the message that onActivityResult posts after a location result. It runs on the
     * main thread after onActivityResult returns, then records the visit and opens the visit
     * screen.
     */
    private Handler handler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1048595:
                PointInfo poiInfo = (PointInfo) msg.obj;
                visitText.setText("完成拜访");
                // State 1 marks the customer as being visited; saveAndExit later compares this
                // with visitStateBefore.
                customer.setVisitState(1);
                // Defaults to "1" with no plan time. If VisitDataManager reports the customer is
                // in today's plan, the code becomes "0" and the plan start time is the current
                // time as a string.
                String planCode = "1";
                String planStartTime = null;
                if (VisitDataManager.isCustomerInPlan(NetworkUtil2.getCurrentTime(), customer.getCode())) {
                    planCode = "0";
                    planStartTime = NetworkUtil2.getCurrentTime() + "";
                }

                // The visit screen ends the visit under the same visit time that starts it here.
                String visitTime = NetworkUtil2.getCurrentTime() + "";
                customerLocalStore.submitVisit(poiInfo, customer.getCode(),
                        customer.getName(), visitTime, planStartTime, null,
                        planCode, true, null, visitImage, visitImageDesc);
                // Passes the same poiInfo and times to the visit screen; its result comes back
                // under request code 785.
                startVisitIng(poiInfo, planCode, visitTime, planStartTime, customer.getCode(), customer.getName());
                break;
            default:
                break;
            }
        };
    };

    /**
     * Makes the guide chain in onWindowFocusChanged run at most once per activity instance.
     */
    private boolean guideShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the platform rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_customer_detail);
        context = getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        // Views must be bound before initViews fills them with customer data.
        bindViews();
        initViews();
    }

    /**
     * Cropped picture path from the 4640 result; written to storage only in saveAndExit and only
     * when picChanged is set.
     */
    private String pendingPicPath;
    private boolean picChanged;

    /**
     * A null or empty "code" extra leaves customer null. Otherwise the customer is loaded and
     * fillEmployees adds its employee data before any view reads it.
     */
    private void initData() {
        customerDao = new CustomerListManager(context);
        customerLocalStore = new VisitHandler(context);
        String customerCode = getIntent().getStringExtra("code");
        if (customerCode != null && !"".equals(customerCode)) {
            customer = customerDao.getCustomerByCode(customerCode);
            customerDao.fillEmployees(customer);
        }
    }

    /**
     * With a non-empty URL, the image loader fills the avatar at 90dp, with the current user's
     * chat head icon as placeholder. On success the header background is rebuilt from the same
     * bitmap; failures and cancellations change nothing. An empty URL falls back to the default
     * icon for the customer's code.
     */
    private void loadHead(final String absPath) {
        String userId = UserSession.getUserId(context);
        if (!TextUtils.isEmpty(absPath)) {
            Logger.debug("Test", "absPath: " + absPath);
            SOSApplication.getGlobalImageLoader().displayImage(
                    absPath,
                    customerIcon,
                    ImageOptionsUtil.getOptions(DensityUtil.dip2px(this, 90.0F),
                            IMHelper.getChatHeadIcon(userId)),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap bitmapIn) {
                            // Clears the previous header background before BitmapHelper applies
                            // one derived from the loaded bitmap.
                            headBgIcon
                                    .setBackgroundDrawable(null);
                            BitmapHelper.setBackgroundFromBitmap(bitmapIn,
                                    headBgIcon,
                                    CustomerDetailActivity.this);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
        } else {
            customerIcon.setImageResource(IMHelper
                    .getCustomerHeadIcon(customer.getCode()));
        }
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        // 初始化数据
        initData();
        // Every bit of setup sits inside this check, so without a customer the screen shows only
        // its static layout.
        if (customer != null) {
            nameText.setText(customer.getName());
            titleText.setText("客户详情");
            // This listener is replaced when onResume calls initTitleHelp, which installs the
            // help-page listener.
            titleText.setOnClickListener(this);
            topRightIcon.setSelected(customer.isTop());

            loadHead(ImageUrlHelper.getAbsoluteUrl(customer.getIcon()));
            locationText.setText(customer.getAddress());

            visitStateBefore = customer.getVisitState();
            tabWidget.setStripEnabled(false);

            // The customer counts as being visited only when its own code equals the stored
            // in-progress visit code.
            if (customer.getCode().equals(customer.getVisitIngCode())) {
                visitText.setText("完成拜访");
            } else {
                visitText.setText("拜访客户");
            }

            // One Bundle carrying the customer is shared as arguments by all four fragments.
            Bundle args = new Bundle();
            args.putParcelable("customer", customer);

            // fragment of data
            CustomerDataFragment fragmentData = new CustomerDataFragment();
            // Lets the data fragment update the visit label and the location line through
            // CustomerChangeCallback.
            fragmentData.setListener(new CustomerChangeListener());
            fragmentData.setArguments(args);
            fragments.add(fragmentData);

            CustomerMsgFragment fragmentMsg = new CustomerMsgFragment();
            fragmentMsg.setArguments(args);
            fragments.add(fragmentMsg);

            CustomerPlanFragment fragmentPlan = new CustomerPlanFragment();
            // The plan fragment reports visit-state and location changes through the same callback
            // type.
            fragmentPlan.setCallback(new CustomerChangeListener());
            fragmentPlan.setArguments(args);
            fragments.add(fragmentPlan);

            CustomerNewsFragment fragmentRelative = new CustomerNewsFragment();
            fragmentRelative.setArguments(args);
            fragments.add(fragmentRelative);

            // Each tab is inflated into the TabWidget and clicks route to onClick, which moves the
            // pager without animation.
            for (int i = 0; i < pageLayoutIds.length; i++) {
                tabViews[i] = LayoutInflater.from(context).inflate(pageLayoutIds[i], null);
                tabWidget.addView(tabViews[i]);
                // 设置click事件（不通过TabHost的setOnTabChangedListenser来实现）
                tabViews[i].setOnClickListener(this);
            }

            pagerAdapter = new FragmentListPagerAdapter(fragmentManager, fragments);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pageChangeListener);
            // With four pages, keeping three offscreen on each side keeps every page's fragment
            // alive once created.
            viewPager.setOffscreenPageLimit(3);
            tabWidget.setCurrentTab(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initTitleHelp();
        Logger.debug("InitiativeLocationActivity", "onResume detail");
    }

    /**
     * Chooses the title's help icon by a preference flag: the 35dp-wide icon until the help page
     * has been opened once, then the 17dp icon. Called from bindViews and again in each onResume,
     * so the icon updates after returning from the help page.
     */
    private void initTitleHelp() {
        titleText.setCompoundDrawablePadding(NetworkUtil2.dip2px(this, 5.0F));
        if (PreferenceUtil.getBoolean("experience_station_customer_detail")) {
            Drawable rightDrawable = getResources().getDrawable(
                    R.drawable.question_explanation);
            rightDrawable.setBounds(0, 0, NetworkUtil2.dip2px(this, 17.0F),
                    NetworkUtil2.dip2px(this, 21.0F));
            titleText.setCompoundDrawables(null, null, rightDrawable, null);
        } else {
            Drawable rightDrawable = getResources().getDrawable(
                    R.drawable.question_explanationnew);
            rightDrawable.setBounds(0, 0, NetworkUtil2.dip2px(this, 35.0F),
                    NetworkUtil2.dip2px(this, 21.0F));
            titleText.setCompoundDrawables(null, null, rightDrawable, null);
        }

        titleText.setOnClickListener(new OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("yd");
                Intent pluginIntent = new Intent(CustomerDetailActivity.this, PluginActivity.class);
                pluginIntent.putExtra("mode", "url");
                pluginIntent.putExtra("url", "https://plugin.app.example/experience/admin.html?mod=khxq");
                pluginIntent.putExtra(INTENT_USER_TRACK_PAGE_ID, "yd");
                startActivity(pluginIntent);

                // Records the first visit to the help page, so the next onResume switches to the
                // smaller icon.
                if (!PreferenceUtil.getBoolean("experience_station_customer_detail")) {
                    // 保存首次体验完成记录
                    PreferenceUtil.putBoolean("experience_station_customer_detail", true);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On the first focus gain, shows step one anchored on the visit button; dismissing it
        // chains step two on the second tab. If GuideDialog.show returns null, step two is not
        // chained, and guideShown is set either way so the guide is not retried.
        if (hasFocus && !guideShown) {

            GuideDialog2 showGuideDialog = GuideDialog.show(this, visitText, 0, "第一步\n可以快速的执行工作、拜访\n或是加入拜访计划",
                "guide_dialog_from_customer_detail");
            if (showGuideDialog != null) {
                showGuideDialog.setOnGuideDismissListener(new GuideDialog2.OnGuideDismissListener() {

                    @Override
                    public void onGuideDismiss() {
                        GuideDialog.show(CustomerDetailActivity.this, tabViews[1], 1, "第二步\n可以查看围绕客户的工作记录",
                            "guide_dialog_from_customer_detail_workstate");
                    }
                });
            }

            guideShown = true;
        }
    }

    /**
     * 初始化页面控件
     */
    private void bindViews() {
        // Also calls initTitleHelp here so the title has its icon and listener as soon as it is
        // found.
        backText = (TextView) findViewById(R.id.tv_top_left);
        titleText = (TextView) findViewById(R.id.tv_top_name);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        initTitleHelp();
        topRightIcon = (ImageView) findViewById(R.id.iv_top_right);
        headBgIcon = (ImageView) findViewById(R.id.iv_head_bg);
        customerIcon = (ImageView) findViewById(R.id.customer_icon);
        nameText = (TextView) findViewById(R.id.customer_name);
        locationText = (TextView) findViewById(R.id.customer_loc);
        viewPager = (IndexViewPager) findViewById(R.id.viewpager);
        tabWidget = (TabWidget) findViewById(R.id.menus_tabwidget);
        viewPager.setScanScroll(true); // 设置viewpager可以左右滑动
        workText = (TextView) findViewById(R.id.tv_work);
        visitText = (TextView) findViewById(R.id.tv_visit);
        joinPlanText = (TextView) findViewById(R.id.tv_join_plan);
        backText.setOnClickListener(this);
        topRightIcon.setOnClickListener(this);
        customerIcon.setOnClickListener(this);
        workText.setOnClickListener(this);
        visitText.setOnClickListener(this);
        joinPlanText.setOnClickListener(this);
    }

    /**
     * Compares the clicked view by identity against the stored tabs and buttons; each branch first
     * records a tracking event.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Tab clicks switch pages with smooth scrolling disabled; onPageSelected then syncs the
        // tab and records the page view.
        if (v == tabViews[0]) {
            UserTrackLogger.recordTitleClick("jbxx");
            viewPager.setCurrentItem(0, false);
        } else if (v == tabViews[1]) { // 工作动态
            UserTrackLogger.recordTitleClick("gzdt");
            viewPager.setCurrentItem(1, false);
        } else if (v == tabViews[2]) { // 拜访计划
            UserTrackLogger.recordTitleClick("bfjh");
            viewPager.setCurrentItem(2, false);
        } else if (v == tabViews[3]) { // 资讯列表
            UserTrackLogger.recordTitleClick("zxlb");
            viewPager.setCurrentItem(3, false);
        } else if (v == visitText) {
            UserTrackLogger.recordTitleClick("bfkh");

            if (customer != null) {

                // Another customer is being visited. The dialog's confirm action resumes that
                // visit from its stored VisitEntity; if none is found, it starts with isTemp "1"
                // and the current time as both visit and plan time.
                if (!TextUtils.isEmpty(customer.getVisitIngCode())
                        // 正在拜访的是其他客户
                        && !customer.getCode().equals(customer.getVisitIngCode())) {
                    DialogHelper.getInstance(this).showDialog(customer.getVisitIngName(), "此客户正在拜访中，请先结束拜访", "去结束",
                            new DialogButtonListener() {

                                @Override
                                public void onDialogBottonButtonClick() {

                                    // 跳转拜访客户
                                    VisitEntity visitEntity = VisitDataManager.queryActiveVisitByCustomer(null, customer.getVisitIngCode(), false);
                                    if (visitEntity == null) {
                                        startVisitIng(null, "1", new Date()
                                                .getTime() + "", new Date()
                                                .getTime() + "", customer.getVisitIngCode(), customer.getVisitIngName());
                                    } else {
                                        startVisitIng(null,
                                                visitEntity
                                                        .getIsTemp(),
                                                visitEntity.getVisitDate(),
                                                visitEntity.getPlanDate(),
                                                customer.getVisitIngCode(),
                                                customer.getVisitIngName()
                                        );
                                    }
                                }
                            }, "取消", new DialogButtonListener() {

                                @Override
                                public void onDialogBottonButtonClick() {
                                }
                            });
                } else if (customer.getVisitState() == 1) {
                    VisitEntity visitEntity = VisitDataManager.queryActiveVisitByCustomer(null, customer.getCode(), false);
                    if (visitEntity == null) {
                        startVisitIng(null, "1", new Date().getTime() + "",
                                new Date().getTime() + "", customer.getCode(), customer.getName());
                    } else {
                        startVisitIng(null, visitEntity.getIsTemp(), visitEntity.getVisitDate(),
                                visitEntity.getPlanDate(), customer.getCode(), customer.getName());
                    }
                } else {
                    // An empty or "0" label flag sends the user to SelectUsedActivity (result
                    // 2310). Otherwise the customer is cached in preferences and the location
                    // screen opens directly with photo capture requested.
                    if (TextUtils.isEmpty(customer.getIsLabel()) || "0".equals(customer.getIsLabel())) {
                        Intent intent = new Intent();
                        intent.putExtra("detail", true);
                        intent.setClass(this, SelectUsedActivity.class);
                        startActivityForResult(intent, 2310);
                    } else {
                        saveCustomerCache(customer);
                        Intent intent = new Intent();
                        intent.putExtra("titleName", "客户拜访");
                        intent.putExtra("is_to_take_photo", true);
                        startLocationActivity(CustomerDetailActivity.this,
                                intent);
                    }
                }
            }
        } else if (v == backText) { // 返回
            UserTrackLogger.recordTitleClick("fh");
            saveAndExit();
        } else if (v == joinPlanText) {
            UserTrackLogger.recordTitleClick("jrjh");
            if (customer != null) {
                openJoinPlanCalendar();
            }
        } else if (v == topRightIcon) {
            UserTrackLogger.recordTitleClick("zd");
            // 置顶操作
            if (topRightIcon.isSelected()) {
                topRightIcon.setSelected(false);
                ToastUtil.show(context, "取消置顶");
            } else {
                topRightIcon.setSelected(true);
                ToastUtil.show(context, "置顶成功！您可在沟通里查看工作记录。");
                CustomerConversation conversation = new CustomerConversation(customer);
                CustomerConversationMap.addCustomerConversation(context, conversation);
            }
        } else if (v == customerIcon) {
            UserTrackLogger.recordTitleClick("tx");
        } else if (v == workText) {
            UserTrackLogger.recordTitleClick("zxgz");
            // Acts as a toggle: a showing popup is dismissed, and otherwise one is built and
            // shown.
            if (workPopup != null && workPopup.isShowing()) {
                workPopup.dismiss();
            } else {
                showPopup();
            }
        }
    }

    @SuppressLint("NewApi")
    private void showPopup() {
        if (customer == null) {
            return;
        }

        // The popup is built when shown. Dismissing it in any way sets it to null, so the next
        // show builds a fresh PerformWorkView.
        if (workPopup == null) {
            View view = getLayoutInflater().inflate(R.layout.customer_detail_perform_work, null);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_work);
            view.findViewById(R.id.view).setOnClickListener(new OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    UserTrackLogger.warnDeprecatedClick(v, "取消");
                    if (workPopup != null) {
                        workPopup.dismiss();
                        workPopup = null;
                    }
                }
            });

            final PerformWorkView workView = new PerformWorkView(
                    CustomerDetailActivity.this);
            workView.setCustomerCode(customer.getCode());
            workView.inflateView(layout);
            workView.setListener(CustomerDetailActivity.this);
            workPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // Giving the popup a background, together with outside-touchable and focusable, lets
            // outside taps and the back key dismiss it on older Android versions.
            workPopup.setBackgroundDrawable(new ColorDrawable());
            workPopup.setOutsideTouchable(true);
            workPopup.setFocusable(true);
            workPopup.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    workView.unregisterEventBus();
                    workPopup = null;
                }
            });
        }

        // Anchored at the bottom centre of the visit button bar.
        VdsAgent.showAtLocation(workPopup, findViewById(R.id.visitbtn_layout),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);

    }

    // 主动加入计划
    private void openJoinPlanCalendar() {
        // The calendar screen returns under 1681; a refresh flag there reloads the plan tab with
        // the returned plan dates.
        Intent intent = new Intent(this, CalendarDialog.class);
        intent.putExtra("intent_cusCode", customer.getCode());
        intent.putExtra("intent_routeName", "加入计划");
        startActivityForResult(intent, 1681);
    }

    /**
     * Starts the location screen for result 102 from whichever activity is passed, so that
     * activity's onActivityResult receives the point.
     */
    public void startLocationActivity(Activity activity,
            Intent intent){
        intent.setClass(activity, InitiativeLocationActivity.class);
        intent.putExtra(INTENT_USER_TRACK_PAGE_ID, "khbfdw");
        activity.startActivityForResult(intent, 102);
    }

    // 启动拜访进行中
    private void startVisitIng(PointInfo info, String isPlan, String visitTime,
            String planTime, String userCode, String userName) {

        Intent intent = new Intent();
        intent.putExtra("customerCode", userCode);
        intent.putExtra("customerName", userName);
        intent.putExtra("visitDate", visitTime);
        intent.putExtra("planDate", planTime);
        intent.putExtra("isTemp", isPlan);
        intent.putExtra("intent_key_visit_img", visitImage);
        intent.putExtra("intent_key_visit_img_desc", visitImageDesc);

        intent.setClass(this, CustomerVisitIngActivity.class);
        if (info != null) {
            intent.putExtra("pointInfo", info);
        }
        startActivityForResult(intent, 785);
    }

    /**
     * Writes customer and promotion fields under keys prefixed with the stored "id" preference,
     * storing nulls as empty strings. Without a promotion the three promotion keys keep whatever
     * values they held before.
     */
    private void saveCustomerCache(CustomerModle cus) {
        String customerName = cus.getName();
        String customerCode = cus.getCode();
        PromotionModle promotionsModle = cus.getPromotionModle();
        PreferenceHelper sp = PreferenceHelper.getInstance(context);
        sp.putString(sp.getString("id") + "_v30_md_customer_name", customerName == null ? "" : customerName);
        sp.putString(sp.getString("id") + "_v30_md_customer_code", customerCode == null ? "" : customerCode);

        if (promotionsModle != null) {
            String promotionsCode = promotionsModle.getCode();
            String promotionsStartTime = promotionsModle.getStartTime();
            String promotionsEndTime = promotionsModle.getEndTime();
            sp.putString(sp.getString("id") + "_v30_bd_promotion_code", promotionsCode == null ? "" : promotionsCode);
            sp.putString(sp.getString("id") + "_v30_bd_promotion_starttime", promotionsStartTime == null ? "" : promotionsStartTime);
            sp.putString(sp.getString("id") + "_v30_bd_promotion_endtime", promotionsEndTime == null ? "" : promotionsEndTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Card-scan results are checked first, passing the data fragment's current contact count;
        // if CardScanHelper consumes the result, no other branch runs.
        if (CardScanHelper.handleActivityResult(this, requestCode, resultCode, data, CardScanHelper.TYPE_CONTACT_ADD,
            ((CustomerDataFragment)fragments.get(0)).contacts.length())) {
            return;
        }
        else if (requestCode == 200 && resultCode == 300) {
            // A 200 request with result 300 is forwarded to the data fragment, which owns that
            // flow.
            this.fragments.get(0).onActivityResult(requestCode, resultCode, data);
        }
        // 拜访结束
        else if (785 == requestCode && data != null) {
                dataChanged = true;
                // Reloads the customer from storage after the visit screen returns data, so the
                // label reflects whether the visit ended.
                customer = customerDao.getCustomerByCode(customer.getCode());
                customerDao.fillEmployees(customer);
                if (customer.getCode().equals(customer.getVisitIngCode())) {
                    visitText.setText("完成拜访");
                } else {
                    visitText.setText("拜访客户");
                }
        } else if (102 == requestCode && data != null) {
            // Location result: keeps the photo extras for the visit. It updates the shown position
            // only when customerLoc is set and neither coordinate is 0, then posts the message
            // that makes the handler start the visit.
            PointInfo info = data.getParcelableExtra("pointInfo");
            visitImage = data.getStringExtra("intent_key_visit_img");
            visitImageDesc = data.getStringExtra("intent_key_visit_img_desc");
            if (visitImage == null) {
                visitImage = "";
            }
            boolean updatePosition = data.getBooleanExtra("customerLoc", false);
            // For example, a point with latitude 0 skips the position update but still starts the
            // visit.
            if (updatePosition && info.getLatitude() != 0 && info.getLongitude() != 0) {
                updatePoiInfo(info);
            }
            Message msg = new Message();
            msg.what = 1048595;
            msg.obj = info;
            handler.sendMessage(msg);
            dataChanged = true;
        }// 加入拜访计划
        else if (1681 == requestCode && data != null) {
            boolean refresh = data.getBooleanExtra("refresh", false);
            if (refresh) {
                // Index 2 of the adapter is the plan fragment, matching the fragment order built
                // in initViews.
                CustomerPlanFragment planFragment = (CustomerPlanFragment) pagerAdapter.getItem(2);
                if (planFragment != null) {
                    planFragment.loadPlans(data.getStringArrayListExtra("planDate"));
                }
            }
        }// 主动拜访
        else if (requestCode == 2310 && data != null) {
            // Returning with "loc" set reopens the location screen with customerLoc true, which
            // lets the 102 branch update the stored position.
            boolean setLoc = data.getBooleanExtra("loc", false);
            if (setLoc) {
                Intent intent = new Intent();
                intent.putExtra("titleName", "客户拜访");
                intent.putExtra("customerLoc", true);
                intent.putExtra("is_to_take_photo", true);
                startLocationActivity(CustomerDetailActivity.this,
                        intent);
            }
        }
        // 图片裁剪
        else if (4640 == requestCode && data != null) {
            // Shows the cropped picture at once but only records its path; the storage write waits
            // for saveAndExit.
            String path = data.getStringExtra("cutPic");
            if (!TextUtils.isEmpty(path)) {
                pendingPicPath = path;
                picChanged = true;
                loadHead(ImageUrlHelper.getAbsoluteUrl(path));
            }
        }
    }

    // 地址
    private void updatePoiInfo(PointInfo info) {
        Fragment dataFragment = null;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fr : fragments) {
            if (fr instanceof CustomerDataFragment) {
                dataFragment = fr;
                break;
            }
        }
        if (dataFragment != null) {
            ((CustomerDataFragment) dataFragment).showLocation(info);
        }
        String loc = info.getPoiName()
                + "(" + info.getAddress() + ")";
        locationText.setText(loc);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back runs saveAndExit, which finishes the activity, and returns false; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            saveAndExit();
        }
        else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * 保存数据，返回上一页
     */
    private void saveAndExit() {
        // Persists the picture, any pin change and any changed remarks, then returns the customer
        // under result code 2449. Any exception is printed and finish still runs, in which case
        // setResult may not have been reached.
        try {
            Intent intent = new Intent();
            if (picChanged) {
                customerDao.setCustomerPic(pendingPicPath, customer.getCode());
            }
            // Writes only when the pin state differs from the stored one. For example, unpinned on
            // entry and selected now writes "1" and sets update true.
            if (topRightIcon.isSelected() && !customer.isTop()) {
                intent.putExtra("update", true);
                customerDao.updateTop("1", customer.getCode());
            }
            if (!topRightIcon.isSelected() && customer.isTop()) {
                intent.putExtra("update", true);
                customerDao.updateTop("0", customer.getCode());
            }

            CustomerDataFragment dataFragment = (CustomerDataFragment) pagerAdapter.getItem(0);

            // 更新description
            if (dataFragment.isRemarksChanged()) {
                customerDao.updateDescription(dataFragment.getChangedRemarks(), customer.getCode());
            }

            // 如果客户列表需要根据此Activity中是否有更改来决定是否刷新显示，就需要把拜访状态变更的传递过去
            if (!dataChanged
                    && visitStateBefore == customer.getVisitState()
                    && !dataFragment.isLocationChanged()) {
                intent.putExtra("isVisitChange", false);
            } else {
                intent.putExtra("isVisitChange", true);
            }

            // Applied after the comparisons above so they see the stored pin state, while the
            // returned customer carries the new one.
            customer.setTop(topRightIcon.isSelected());
            intent.putExtra("customer", customer);
            setResult(2449, intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }

    /**
     * onTextChanged does nothing. A visit state of 1 shows the in-progress label and any other
     * value the start label. Point changes go through updatePoiInfo, like location results.
     */
    class CustomerChangeListener implements CustomerChangeCallback {

        @Override
        public void onTextChanged(String text) {
        }

        @Override
        public void onVisitStateChanged(int returnPosible) {
            if (returnPosible == 1) {
                visitText.setText("完成拜访");
            } else {
                visitText.setText("拜访客户");
            }
        }

        @Override
        public void onPointChanged(PointInfo info) {
            updatePoiInfo(info);
        }
    }

    /**
     * Implemented by CustomerChangeListener, which initViews hands to the data and plan fragments.
     */
    public interface CustomerChangeCallback {

        void onTextChanged(String text);

        void onVisitStateChanged(int returnPosible);

        void onPointChanged(PointInfo info);
    }

    /**
     * Keeps the tab highlight in step with swipes and records a page view. Every fragment in the
     * list is cast to BaseFragment here, so all four must extend it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            tabWidget.setCurrentTab(position);
            // 记录埋点
            ((BaseFragment) fragments.get(position)).recordPage();

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Called by PerformWorkView through WorkViewListener to close the popup; the dismiss listener
     * also clears workPopup and unregisters the view.
     */
    @Override
    public void onClick() {
        if (workPopup != null) {
            UserTrackLogger.warnDeprecatedClick(workPopup.getContentView(), "取消工作卡片");
            workPopup.dismiss();
            workPopup = null;
        }
    }

    @Override
    public void onClose() {
        UserTrackLogger.recordTitleClick("ci_qx");
        if (workPopup != null) {
            workPopup.dismiss();
            workPopup = null;
        }
    }

}
