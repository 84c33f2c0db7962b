package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static com.talnodex.StartJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.gson.JsonObject;
import com.talnodex.activity.AgencyListActivity;
import com.talnodex.activity.ContactAddActivity;
import com.talnodex.activity.ContactDetailActivity;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.ContactLabelActivity;
import com.talnodex.activity.CustomerCoordinateActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerInfoDetailActivity;
import com.talnodex.activity.CustomerRemarksActivity;
import com.talnodex.activity.ExperienceStationActivity;
import com.talnodex.activity.FarmersListActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.activity.MarketPromotionActivity;
import com.talnodex.activity.PersonInfoActivity;
import com.talnodex.activity.PersonInfoAddressActivity;
import com.talnodex.activity.PersonInfoEditActivity;
import com.talnodex.activity.ScanQRCodeActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.TempCustomerVisitActivity;
import com.talnodex.activity.TodayCustomVisitActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.convertible.DynamicEditActivity;
import com.talnodex.convertible.DynamicIncreasedActivity;
import com.talnodex.convertible.LocationDynamicActivity;
import com.talnodex.convertible.TsTabActivity;
import com.talnodex.dao.PointInfo;
import com.talnodex.convertible.DynamicNewCustomerActivity;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
import com.talnodex.handler.OperatorRecordDao;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.talnodex.sales.R;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.worksummary.view.WorkFailSummaryActivity;
import com.talnodex.worksummary.view.WorkSummaryActivity;
import com.talnodex.zxing.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The customer screens, opened as their callers open them after a login and the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomersScreensTest.TabHostShowingItsTabViews.class)
public class CustomersScreensTest {

    /**
     * The host's part of a TabActivity's tabs, which Robolectric's TabHost only records (MoreScreensTest.TabHostShowingItsTabs
     * does it for labelled tabs): a device's TabHost puts each tab's indicator view in the tab strip, whose tap makes that tab
     * current, and shows the current tab's activity window, its parent the tab screen, in the tab content. Robolectric's
     * TabActivity hands out a TabHost of its own, apart from the layout's, whose strip the taps reach: that one passes them on.
     */
    @Implements(TabHost.class)
    public static class TabHostShowingItsTabViews extends ShadowTabHost {
        @RealObject
        private TabHost host;
        private final List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>();
        private final Map<TabHost.TabSpec, Activity> shown = new HashMap<TabHost.TabSpec, Activity>();

        @Implementation
        protected void addTab(TabHost.TabSpec spec) {
            View indicator = shadowOf(spec).getIndicatorAsView();
            super.addTab(spec.setIndicator((View) null)); // recorded, not put in the host
            specs.add(spec.setIndicator(indicator));
            getTabWidget().addView(indicator);
        }

        @Implementation
        protected void setCurrentTab(int index) {
            TabActivity screen = (TabActivity) host.getContext();
            if (screen.getTabHost() != host) {
                screen.getTabHost().setCurrentTab(index);
                return;
            }
            if (index >= 0 && index < specs.size()) {
                TabHost.TabSpec spec = specs.get(index);
                if (!shown.containsKey(spec)) {
                    Intent intent = shadowOf(spec).getContentAsIntent();
                    ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                            classOf(intent.getComponent().getClassName()), intent);
                    shadowOf(tab.get()).setParent(screen);
                    shown.put(spec, tab.create().start().postCreate(null).resume().get());
                }
                ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.tabcontent);
                content.removeAllViews();
                content.addView(shown.get(spec).getWindow().getDecorView());
                getTabWidget().setCurrentTab(index);
            }
            super.setCurrentTab(index);
        }

        @Implementation
        protected View getCurrentView() {
            return ((ViewGroup) ((Activity) host.getContext()).findViewById(android.R.id.tabcontent)).getChildAt(0);
        }

        private static Class<? extends Activity> classOf(String name) {
            try {
                return Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The home screen, reached from the app's start with the seeded manager's account. */
    private static MainFragmentActivity home() throws Exception {
        AppConfig.setServerHost(server.host());
        return StartApp.toHome("13800000001", "abc123");
    }

    /** The screen that the work tab's tile of that module opens. */
    static <T extends Activity> T fromTile(final MainFragmentActivity home, final String module, Class<T> screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.tblmain).findViewWithTag(module) != null;
            }
        });
        View tile = home.findViewById(R.id.tblmain).findViewWithTag(module);
        tile.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tile.getWidth(), tile.getHeight()), true); // the work tab scrolled to it
        StartApp.tapOn(tile);
        return open(screen, started(screen));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity screen) {
        return StartApp.visibleText(screen.getWindow().getDecorView());
    }

    private static String text(View view) {
        return StartApp.visibleText(view);
    }

    private static void waitForText(final Activity screen, final String words) throws Exception {
        for (int i = 0; i < 3 && !text(screen).contains(words); i++) { // a busy machine answers slowly
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text(screen).contains(words);
                }
            });
        }
    }

    private static View customerTab(MainFragmentActivity home) {
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(2));
        return home.getSupportFragmentManager().findFragmentByTag("tab2").getView();
    }

    /** The customer tab lists the customers, searches them by name and filters them by the person in charge. */
    @Test
    public void customerTabListsSearchesAndFiltersByOrganisation() throws Exception {
        MainFragmentActivity home = home();
        View tab = customerTab(home);
        assertTrue(tab.isShown());
        waitForText(home, "负责人：张业务");
        png(home, "customer_tab");
        String text = text(home);
        assertTrue(text, text.contains("兴旺养殖场") && text.contains("绿源生态猪场") && text.contains("负责人：张业务"));

        StartApp.tapOn(tab.findViewById(R.id.ll_search_customer));
        ((EditText) tab.findViewById(R.id.customer_search)).setText("绿源");
        final MainFragmentActivity screen = home;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String shown = text(screen);
                return shown.contains("绿源生态猪场") && !shown.contains("兴旺养殖场");
            }
        });
        assertTrue(text(home), text(home).contains("绿源生态猪场") && !text(home).contains("兴旺养殖场"));
        StartApp.tapOn(tab.findViewById(R.id.search_cancel));

        filterBy(home, tab, "张");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen).contains("共1家客户") && text(screen).contains("绿源生态猪场") && !text(screen).contains("兴旺养殖场");
            }
        });
        text = text(home);
        assertTrue(text, text.contains("共1家客户") && text.contains("绿源生态猪场") && !text.contains("兴旺养殖场"));
    }

    /** Filtered by a person in charge of no customer (the manager himself), the customer tab lists none. */
    @Test
    public void theCustomerTabFilteredByAPersonWithoutCustomersListsNone() throws Exception {
        final MainFragmentActivity home = home();
        View tab = customerTab(home);
        waitForText(home, "共3家客户");
        filterBy(home, tab, "王经理");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(home).contains("共0家客户") && !text(home).contains("兴旺养殖场");
            }
        });
        String text = text(home);
        assertTrue(text, text.contains("共0家客户") && !text.contains("兴旺养殖场") && !text.contains("绿源生态猪场") && !text.contains("丰收饲料经销部"));
    }

    /** The customer tab filtered by the first person in charge that the filter screen finds under the name. */
    private static void filterBy(Activity home, View tab, String name) throws Exception {
        StartApp.tapOn(tab.findViewById(R.id.ll_filter_customer));
        Intent next = started(FilterOrgFragmentListActivity.class);
        Activity filter = open(FilterOrgFragmentListActivity.class, next);
        ((EditText) filter.findViewById(R.id.cet_search)).setText(name);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(((ListView) filter.findViewById(R.id.listview_search)).getChildAt(0));
        StartApp.tapOn(filter.findViewById(R.id.top_right_text));
        shadowOf(home).receiveResult(next, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /**
     * A cus_module tile of the work tab opens the group's tabbed forms (TsTabActivity): its tab strip and the first tab's form
     * show, and a tap on the other tab shows that tab's form: 竞品信息's records show their prices' total, and two sends
     * one after the other both reach the server.
     */
    @Test
    public void aCustomerModuleTileOpensItsTabbedForms() throws Exception {
        TsTabActivity tabs = fromTile(home(), "34", TsTabActivity.class);
        waitForText(tabs, "陈列面数");
        png(tabs, "ts_tab");
        assertEquals("门店陈列", ((android.widget.TextView) tabs.findViewById(R.id.top_activity_name)).getText().toString());
        TabWidget strip = tabs.getTabWidget();
        assertTrue(text(strip), text(strip).contains("门店陈列 | 竞品信息"));
        assertTrue(text(tabs), text(tabs).contains("陈列面数 | 陈列说明") && tabs.getTabHost().getCurrentView().findViewById(R.id.txedit_edit).isShown());
        StartApp.tapOn(strip.getChildTabViewAt(1));
        waitForText(tabs, "竞品品牌");
        png(tabs, "ts_tab_342");
        assertEquals("竞品信息", ((android.widget.TextView) tabs.findViewById(R.id.top_activity_name)).getText().toString());
        assertTrue(text(tabs), text(tabs).contains("竞品品牌 | 竞品价格 | 添加") && !text(tabs).contains("陈列面数") && !text(tabs).contains("删除"));
        addCompetitor(tabs, "金丰饲料", "2650"); // its record manager keeps a record
        assertTrue(text(tabs), text(tabs).contains("金丰饲料") && text(tabs).contains("删除"));
        StartApp.tapOn(tabs.getTabHost().getCurrentView().findViewById(R.id.txedit_edit)); // the form lies in the window
        addCompetitor(tabs, "正大饲料", "2480");
        png(tabs, "ts_tab_342_total");
        assertTrue(text(tabs), text(tabs).contains("竞品 5130.00"));
        submitCompetitors(tabs);
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // 提交成功's 确定
        addCompetitor(tabs, "海大饲料", "2700");
        submitCompetitors(tabs); // 提交 is live again on the tab the screen stays on
        final List<String> sent = new ArrayList<String>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                sent.clear();
                for (JsonObject d : server.store().changedSince("E001", "module_document", 0)) {
                    if (d.get("id").getAsString().startsWith("342/")) sent.add(d.get("xml").getAsString());
                }
                return sent.size() == 2;
            }
        });
        assertTrue(sent.toString(), sent.get(0).contains("2650") && sent.get(0).contains("2480") && sent.get(1).contains("海大饲料"));
    }

    /** 竞品信息's 提交成功 shows once the record has reached the server, not while it is still being sent. */
    @Test
    public void theCompetitorTabSaysSubmittedOnceTheServerHoldsTheRecord() throws Exception {
        TsTabActivity tabs = fromTile(home(), "34", TsTabActivity.class);
        waitForText(tabs, "陈列面数");
        StartApp.tapOn(tabs.getTabWidget().getChildTabViewAt(1));
        waitForText(tabs, "竞品品牌");
        addCompetitor(tabs, "金丰饲料", "2650");
        submitCompetitors(tabs);
        List<String> sent = new ArrayList<String>();
        for (JsonObject d : server.store().changedSince("E001", "module_document", 0)) {
            if (d.get("id").getAsString().startsWith("342/")) sent.add(d.get("xml").getAsString());
        }
        assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).contains("金丰饲料"));
    }

    /** A competitor's price with a fraction shows with its fraction in the record that 添加 keeps. */
    @Test
    public void theCompetitorRecordShowsAPriceWithItsFraction() throws Exception {
        TsTabActivity tabs = fromTile(home(), "34", TsTabActivity.class);
        waitForText(tabs, "陈列面数");
        StartApp.tapOn(tabs.getTabWidget().getChildTabViewAt(1));
        waitForText(tabs, "竞品品牌");
        addCompetitor(tabs, "金丰饲料", "2650.5");
        assertTrue(text(tabs), text(tabs).contains("竞品价格  2650.5"));
    }

    /** The 门店陈列 tab locates the shop: when the geocoder knows no address for the device's fix, its place line says so. */
    @Test
    public void theShopDisplayTabSaysWhenItsPlaceHasNoAddress() throws Exception {
        TsTabActivity tabs = fromTile(home(), "34", TsTabActivity.class);
        waitForText(tabs, "陈列面数");
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForText(tabs, "获取地址失败");
        assertTrue(text(tabs), text(tabs).contains("获取地址失败"));
    }

    /** Fills the competitor form's brand and price and taps 添加. */
    private static void addCompetitor(TsTabActivity tabs, String brand, String price) {
        List<EditText> fields = new ArrayList<EditText>();
        StartApp.editTexts(tabs.getTabHost().getCurrentView(), fields);
        fields.get(0).setText(brand);
        fields.get(1).setText(price);
        StartApp.tapOn(tabs.getTabHost().getCurrentView().findViewById(R.id.info_add_btn));
    }

    /** Taps 提交 and its confirmation's 确定, then waits for the success dialog. */
    private static void submitCompetitors(TsTabActivity tabs) throws Exception {
        StartApp.tapOn(tabs.findViewById(R.id.top_right_btn));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("提交成功");
            }
        });
    }

    /** The 促销 tile (31) opens its tabs: the applications' list shows under the strip, a tap on 促销执行 shows the executions. */
    @Test
    public void thePromotionTileShowsItsTabs() throws Exception {
        TsTabActivity tabs = fromTile(home(), "31", TsTabActivity.class);
        waitForText(tabs, "促销编号:CX001");
        png(tabs, "ts_tab_31");
        TabWidget strip = tabs.getTabWidget();
        assertTrue(text(strip), text(strip).contains("促销申请 | 促销执行"));
        assertTrue(text(tabs), text(tabs).contains("促销申请管理")
                && tabs.getTabHost().getCurrentView().findViewById(R.id.promotions_listview).isShown());
        StartApp.tapOn(strip.getChildTabViewAt(1));
        waitForText(tabs, "2024-01-01");
        png(tabs, "ts_tab_56");
        String text = text(tabs);
        assertTrue(text, text.contains("促销执行列表") && text.contains("促销编号:CX001 | 兴旺养殖场 | 2024-01-01 00:00:00") && !text.contains("全部数据"));
    }

    /** Sorted by level (the tab's sort menu), each customer shows the level the server gave it. */
    @Test
    public void theListSortedByLevelShowsEachCustomersLevel() throws Exception {
        MainFragmentActivity home = home();
        View tab = customerTab(home);
        waitForText(home, "共3家客户");
        StartApp.tapOn(tab.findViewById(R.id.ll_sort_customer));
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) ((ViewGroup) tab.findViewById(R.id.popFragment)).getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (text(menu.getChildAt(i)).contains("按级别排序")) {
                tapRow(menu.getChildAt(i));
            }
        }
        waitForText(home, "级别：C类客户");
        png(home, "levels");
        String text = text(home);
        assertTrue(text, text.contains("兴旺养殖场 | 级别：A类客户") && text.contains("丰收饲料经销部 | 级别：B类客户")
                && text.contains("绿源生态猪场 | 级别：C类客户") && !text.contains("未分级"));
    }

    /** A customer added through the tab's form is found by the list's search; its detail shows the server's news naming it. */
    @Test
    public void aCustomerAddedInTheAppIsFoundByTheSearchAndHasItsNews() throws Exception {
        MainFragmentActivity home = home();
        View tab = customerTab(home);
        StartApp.tapOn(tab.findViewById(R.id.iv_top_right));
        StartApp.tapOn(addMenu().findViewById(R.id.handputin_ll));
        DynamicNewCustomerActivity form = open(DynamicNewCustomerActivity.class, started(DynamicNewCustomerActivity.class));
        submit(form, "青禾饲料门市", "上海市松江区泗泾镇9号", "", "", "", "潜在");
        StartApp.tapOn(tab.findViewById(R.id.ll_search_customer));
        ((EditText) tab.findViewById(R.id.customer_search)).setText("青禾");
        final MainFragmentActivity screen = home;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen).contains("青禾饲料门市") && !text(screen).contains("兴旺养殖场");
            }
        });
        assertTrue(text(home), text(home).contains("青禾饲料门市") && !text(home).contains("兴旺养殖场"));
        ListView found = (ListView) tab.findViewById(R.id.listview_search);
        tapRow(found.getChildAt(0));
        CustomerDetailActivity detail = open(CustomerDetailActivity.class, started(CustomerDetailActivity.class));
        waitForText(detail, "青禾饲料门市开业");
        String text = text(detail);
        assertTrue(text, text.contains("青禾饲料门市开业 | 来自：示例农业报 | 2023-12-01") && !text.contains("兴旺养殖场扩建万头猪舍"));
    }

    /** The customer tab's list opens the customer of that name (CustomerFragment.openCustomerDetail). */
    private static CustomerDetailActivity openFromTab(MainFragmentActivity home, String name) throws Exception {
        View tab = customerTab(home);
        waitForText(home, name);
        ListView list = (ListView) tab.findViewById(R.id.listview);
        for (int i = 1; i < list.getChildCount(); i++) {
            if (StartApp.visibleText(list.getChildAt(i)).contains(name)) {
                StartApp.tapOn(list.getChildAt(i));
            }
        }
        CustomerDetailActivity detail = open(CustomerDetailActivity.class, started(CustomerDetailActivity.class));
        waitForText(detail, "联系人");
        for (android.app.Dialog guide = ShadowDialog.getLatestDialog(); guide instanceof com.talnodex.widget.GuideDialog2 && guide.isShowing(); guide = ShadowDialog.getLatestDialog()) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS); // its first frame
            StartApp.tapOn(guide.findViewById(android.R.id.content)); // the first-use tips, closed by a tap as a user does
        }
        return detail;
    }

    /**
     * From the add-contact dialog the screen showed: hand input of a name and a phone labelled 工作电话 (picked on the
     * label screen), a second phone row, a department and (under 更多信息) an address reached by scrolling the form, saved; the
     * screen that opened the add screen gets its result.
     */
    private static void typeContact(Activity opener, String name, String number) throws Exception {
        StartApp.tapOn(ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_hand));
        Intent next = nextStarted();
        ContactAddActivity add = open(ContactAddActivity.class, next);
        ((EditText) add.findViewById(R.id.name_edit)).setText(name);
        View phone = ((ViewGroup) add.findViewById(R.id.ll_phone)).getChildAt(0);
        ((EditText) phone.findViewById(R.id.phone_edit)).setText(number);
        StartApp.tapOn(phone.findViewById(R.id.phone_tv));
        Intent pick = nextStarted();
        ContactLabelActivity label = open(ContactLabelActivity.class, pick);
        png(label, "contact_label");
        assertTrue(text(label), text(label).contains("电话 | 移动电话 | 个人电话 | 工作电话"));
        StartApp.tapOn(((ViewGroup) label.findViewById(R.id.ll_phone)).getChildAt(2).findViewById(R.id.phone_tv));
        shadowOf(add).receiveResult(pick, shadowOf(label).getResultCode(), shadowOf(label).getResultIntent());
        StartApp.tapOn(add.findViewById(R.id.add_phone)); // a second phone row
        View dep = ((ViewGroup) add.findViewById(R.id.ll_dep)).getChildAt(0);
        assertEquals("部门 职位", hints(dep)); // each empty box shows the word it is stored under
        ((EditText) dep.findViewById(R.id.dep_bumen_edit)).setText("财务部");
        ((EditText) dep.findViewById(R.id.dep_job_edit)).setText("会计");
        scrolledTo(add.findViewById(R.id.add_dep)); // the form scrolled to the rows below the window's edge
        scrolledTo(add.findViewById(R.id.more_btn));
        View addr = ((ViewGroup) add.findViewById(R.id.ll_addr)).getChildAt(0);
        scrolledTo(addr.findViewById(R.id.dep_sheng_edit));
        assertEquals("省 市 街道1 街道2 邮编", hints(addr));
        ((EditText) addr.findViewById(R.id.dep_sheng_edit)).setText("上海市");
        ((EditText) addr.findViewById(R.id.dep_shi_edit)).setText("松江区");
        png(add, "contact_add");
        StartApp.tapOn(add.findViewById(R.id.top_right_btn));
        shadowOf(opener).receiveResult(next, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** The words the boxes of a department or address row show while empty. */
    private static String hints(View row) {
        List<EditText> boxes = new ArrayList<EditText>();
        StartApp.editTexts(row, boxes);
        StringBuilder words = new StringBuilder();
        for (EditText box : boxes) {
            words.append(box.getHint()).append(' ');
        }
        return words.toString().trim();
    }

    /** A contact added on the customer's detail (hand input, a picked label) is kept by the server and shown again. */
    @Test
    public void aContactAddedOnTheCustomerDetailIsKeptByTheServer() throws Exception {
        MainFragmentActivity home = home();
        CustomerDetailActivity detail = openFromTab(home, "兴旺养殖场");
        waitForText(detail, "赵老板"); // the contacts come by a request of their own; the add sends them all
        expandContacts(detail);
        scrolledTo(detail.findViewById(R.id.ll_add_contact));
        typeContact(detail, "吴技术员", "13900000031");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "v30_md_contacts", 0).toString().contains("吴技术员");
            }
        });
        detail.finish();
        detail = openFromTab(home, "兴旺养殖场");
        final CustomerDetailActivity again = detail;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) again.findViewById(R.id.ll_contact_list)).getChildCount() == 2;
            }
        });
        expandContacts(detail);
        png(detail, "contact_detail");
        String text = text(detail);
        assertTrue(text, text.contains("赵老板") && text.contains("吴技术员") && text.contains("13900000031"));
        JsonObject kept = null;
        for (JsonObject k : server.store().changedSince("E001", "v30_md_contacts", 0)) {
            kept = "吴技术员".equals(k.get("contactsName").getAsString()) ? k : kept;
        }
        assertEquals("C0001 13900000031", kept.get("code").getAsString() + " " + kept.get("contactsTel").getAsString());
    }

    /** A list row tapped: the list answers the tap once the row's pressed state has shown. */
    private static void tapRow(View row) {
        StartApp.tapOn(row);
        shadowOf(Looper.getMainLooper()).idleFor(android.view.ViewConfiguration.getPressedStateDuration(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The view dragged into the window by its scrolling parent, as a finger's drag would, then tapped. */
    static void scrolledTo(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        StartApp.tapOn(view);
    }

    /** The contacts' header folds the list at its first tap and unfolds it (with the add row) at the next. */
    private static void expandContacts(Activity detail) {
        scrolledTo(detail.findViewById(R.id.ll_contact_top));
        scrolledTo(detail.findViewById(R.id.ll_contact_top));
    }

    static void png(Activity screen, String name) throws Exception {
        png(screen.getWindow().getDecorView(), name);
    }

    static void png(View decor, String name) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 480),
                Math.max(decor.getHeight(), 800), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png");
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * The tab's add menu opens the new-customer form (module 44's items); the server keeps what is filled in. The farmer
     * opens from the 养殖户 list, as a seed farmer does and a seed dealer from the 经销商 list, with the server's values.
     */
    @Test
    public void aCustomerAddedThroughTheFormIsStoredByTheServer() throws Exception {
        MainFragmentActivity home = home();
        final DynamicNewCustomerActivity form = newCustomerForm(home);
        png(form, "add");
        assertTrue(text(form).contains("客户名称 | 详细地址 | 母猪存栏 | 育肥猪存栏"));
        submit(form, "新丰养殖场", "江苏省苏州市1号", "80", "500", "", "使用中");
        JsonObject row = server.store().row("E001", "v30_md_customer", form.customerCode);
        assertEquals("新丰养殖场", row.get("name").getAsString());
        assertEquals("江苏省苏州市1号", row.get("address").getAsString());
        assertEquals("500", row.get("fatAmount").getAsString());
        assertTrue(StartApp.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("提交成功"));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(0));
        Activity farmers = fromTile(home, "5", FarmersListActivity.class);
        waitForText(farmers, "新丰养殖场");
        String text = detailOf(farmers, R.id.farmers_listview, "绿源生态猪场");
        assertTrue(text, text.contains("养殖户名称 | 绿源生态猪场 | 母猪存栏 | 150 | 客户等级 | C类客户 | 客户状态 | 潜在"));
        text = detailOf(farmers, R.id.farmers_listview, "新丰养殖场");
        assertTrue(text, text.contains("养殖户名称 | 新丰养殖场 | 母猪存栏 | 80 |") && text.contains("客户状态 | 使用中"));
        Activity agencies = fromTile(home, "6", AgencyListActivity.class);
        waitForText(agencies, "丰收饲料经销部");
        text = detailOf(agencies, R.id.agency_listview, "丰收饲料经销部");
        assertTrue(text, text.contains("经销商名称 | 丰收饲料经销部 | 详细地址 | 上海市青浦区华新镇8号 | 客户状态 | 合作中 | 合作类型 | 专营"));
    }

    /** The 详情 that a tap on the list's row of the customer opens, once it shows the name (or its load fails). */
    private static String detailOf(Activity list, int rows, final String name) throws Exception {
        ListView view = (ListView) list.findViewById(rows);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (text(view.getChildAt(i)).contains(name)) {
                tapRow(view.getChildAt(i));
            }
        }
        final Activity detail = open(com.talnodex.convertible.DynamicDetailActivity.class, started(com.talnodex.convertible.DynamicDetailActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(detail).contains(name + " |") || text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("重试");
            }
        });
        png(detail, "customer_form_detail");
        return text(detail);
    }

    /**
     * The temp visit (今日拜访's 临时拜访) adds a customer: its 新客户 opens the form under its location row, which opens the
     * location screen; the name filled in reaches the server with the place.
     */
    @Test
    public void aCustomerAddedFromTheTempVisitReachesTheServer() throws Exception {
        StartApp.tapOn(fromTile(home(), "29", TodayCustomVisitActivity.class).findViewById(R.id.top_right_text));
        Activity temp = open(TempCustomerVisitActivity.class, started(TempCustomerVisitActivity.class));
        StartApp.tapOn(temp.findViewById(R.id.top_right_text));
        final LocationDynamicActivity form = open(LocationDynamicActivity.class, started(LocationDynamicActivity.class));
        png(form, "temp_add");
        assertTrue(text(form), text(form).contains("返回 | 新增客户 | 完成") && text(form).contains("客户名称 | 详细地址"));
        StartApp.tapOn(form.findViewById(R.id.location_layout));
        assertEquals("新增客户端", started(InitiativeLocationActivity.class).getStringExtra("titleName"));
        fill(form, "临访新猪场", "", "", "", "", "潜在");
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return document("44/") != null;
            }
        });
        String sent = document("44/");
        assertTrue(sent, sent.contains("value=\"临访新猪场\"") && sent.contains("v30_md_customer.location"));
    }

    static DynamicNewCustomerActivity newCustomerForm(MainFragmentActivity home) throws Exception {
        StartApp.tapOn(customerTab(home).findViewById(R.id.iv_top_right));
        StartApp.tapOn(addMenu().findViewById(R.id.handputin_ll));
        return open(DynamicNewCustomerActivity.class, started(DynamicNewCustomerActivity.class));
    }

    /** The customer tab's add menu (the popup its top right opens). */
    private static View addMenu() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The customer tab's add menu (its words 扫描名片, 手动输入) also scans a business card: its 名片扫描 opens the camera for one. */
    @Test
    public void theAddMenuScansACard() throws Exception {
        StartApp.tapOn(customerTab(home()).findViewById(R.id.iv_top_right));
        png(addMenu(), "add_menu");
        assertEquals("扫描名片 | 手动输入 |", text(addMenu()));
        StartApp.tapOn(addMenu().findViewById(R.id.scan_ll));
        assertTrue(started(com.talnodex.camera.CameraActivity.class).getBooleanExtra("CARD_SCAN", false));
    }

    /** Fills the form (as {@link #fill}), submits it and waits for the server's customer code. */
    static void submit(final DynamicNewCustomerActivity form, String... values) throws Exception {
        fill(form, values);
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !form.customerCode.isEmpty();
            }
        });
    }

    /** A contact of a new customer is added and labelled, then edited; the server keeps it with the customer. */
    @Test
    public void contactsAddedLabelledAndEditedOnTheNewCustomerFormAreStoredByTheServer() throws Exception {
        DynamicNewCustomerActivity form = newCustomerForm(home());
        scrolledTo(form.findViewById(R.id.add_contact));
        typeContact(form, "周会计", "13900000021");

        StartApp.tapOn(((ViewGroup) form.findViewById(R.id.ll_contact)).getChildAt(0).findViewById(R.id.phone_tv));
        Intent next = nextStarted();
        ContactAddActivity add = open(ContactAddActivity.class, next);
        assertTrue(text(add), text(add).contains("周会计 | 工作电话 | 13900000021"));
        ((EditText) add.findViewById(R.id.phone_edit)).setText("13900000022");
        StartApp.tapOn(add.findViewById(R.id.top_right_btn));
        shadowOf(form).receiveResult(next, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        submit(form, "周记饲料店", "", "", "", "", "潜在");

        JsonObject contact = null;
        for (JsonObject k : server.store().changedSince("E001", "v30_md_contacts", 0)) {
            contact = form.customerCode.equals(k.get("code").getAsString()) ? k : contact;
        }
        assertEquals("周会计", contact.get("contactsName").getAsString());
        assertEquals("13900000022", contact.get("contactsTel").getAsString());
        assertEquals("13900000022", contact.getAsJsonArray("phone").get(0).getAsJsonObject().get("工作电话").getAsString());
        JsonObject dep = contact.getAsJsonArray("dep").get(0).getAsJsonObject(), addr = contact.getAsJsonArray("addr").get(0).getAsJsonObject();
        assertEquals("财务部 会计 上海市 松江区", dep.get("部门").getAsString() + " " + dep.get("职位").getAsString() + " "
                + addr.get("省").getAsString() + " " + addr.get("市").getAsString()); // the rows reached by a scroll
    }

    /**
     * A farmer form sent while the server is out of reach is kept as failed; the work summary's (tile 201) failed list
     * opens it in the edit form (WorkFailSummaryActivity.openEditPage), which shows its values and sends the edit again.
     */
    @Test
    public void aCustomerEditedInTheDynamicFormIsSentToTheServer() throws Exception {
        MainFragmentActivity home = home();
        Activity farmers = fromTile(home, "5", FarmersListActivity.class);
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        AppConfig.setServerHost("127.0.0.1:" + closed.getLocalPort());
        closed.close();
        StartApp.tapOn(farmers.findViewById(R.id.farmers_add_btn));
        final DynamicIncreasedActivity form = open(DynamicIncreasedActivity.class, started(DynamicIncreasedActivity.class));
        png(form, "farmer_form");
        assertTrue(readOn(form.getWindow().getDecorView(), R.drawable.dynamic_item_layout, false) > 0);
        fill(form, "新丰养殖场", "80", "", "潜在");
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !new OperatorRecordDao(form).queryAll("1").isEmpty();
            }
        });
        AppConfig.setServerHost(server.host());
        Activity summary = fromTile(home, "201", WorkSummaryActivity.class);
        StartApp.tapOn(summary.findViewById(R.id.work_summary_failed));
        Activity failed = open(WorkFailSummaryActivity.class, started(WorkFailSummaryActivity.class));
        png(failed, "failed");
        ListView rows = (ListView) failed.findViewById(R.id.xListView);
        tapRow(rows.getChildAt(0));
        android.app.Dialog detail = ShadowDialog.getLatestDialog(); // every row and, last, 失败原因 with its reason, readable
        png(detail.getWindow().getDecorView(), "failed_detail");
        ViewGroup items = (ViewGroup) detail.findViewById(R.id.detail_parent);
        View cause = items.getChildAt(items.getChildCount() - 1);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(text(cause), text(cause).matches("失败原因 \\| .+ \\|") && cause.getLocalVisibleRect(shown) && shown.height() == cause.getHeight());
        assertTrue(readOn(detail.getWindow().getDecorView(), android.graphics.Color.WHITE, false) >= items.getChildCount());
        StartApp.tapOn(detail.findViewById(R.id.detail_edit_btn));
        DynamicEditActivity edit = open(DynamicEditActivity.class, started(DynamicEditActivity.class));
        png(edit, "edit");
        assertTrue(readOn(edit.getWindow().getDecorView(), R.drawable.bg_widget, false) > 0);
        String text = text(edit);
        assertTrue(text, text.contains("养殖户名称 | 新丰养殖场 | 母猪存栏 | 80"));
        List<EditText> fields = new ArrayList<EditText>();
        StartApp.editTexts(edit.getWindow().getDecorView(), fields);
        fields.get(0).setText("新丰养殖场二场");
        StartApp.tapOn(edit.findViewById(R.id.top_right_btn));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return document("5/") != null;
            }
        });
        String sent = document("5/");
        assertTrue(sent, sent.contains("actionType=\"update\"") && sent.contains("value=\"新丰养殖场二场\"") && sent.contains("value=\"80\""));
    }

    /** How many shown words lie on the (solid) picture or (opaque) colour, each checked to read on it at 4.5:1 or more. */
    private static int readOn(View view, int picture, boolean on) {
        android.graphics.drawable.Drawable under = view.getBackground();
        int color = picture > 0 ? android.graphics.BitmapFactory.decodeResource(view.getResources(), picture).getPixel(0, 0) : picture;
        on = under == null ? on : under instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) under).getColor() == color
                : under instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) under).getBitmap().getPixel(0, 0) == color;
        if (on && view instanceof android.widget.TextView && view.isShown() && ((android.widget.TextView) view).length() > 0) {
            double contrast = android.support.v4.graphics.ColorUtils.calculateContrast(((android.widget.TextView) view).getCurrentTextColor(), color);
            assertTrue(text(view) + " on its picture: " + contrast, contrast >= 4.5);
            return 1;
        }
        int words = 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            words += readOn(((ViewGroup) view).getChildAt(i), picture, on);
        }
        return words;
    }

    private static String document(String prefix) {
        for (JsonObject d : server.store().changedSince("E001", "module_document", 0)) {
            if (d.get("id").getAsString().startsWith(prefix)) {
                return d.get("xml").getAsString();
            }
        }
        return null;
    }

    /** A customer's detail shows the server's data, contacts, plans and news; each tab shows its page, 加入计划 opens the plan calendar and its days show on 拜访计划 with their planner. */
    @Test
    public void customerDetailShowsTheCustomerAndItsContactsFromTheServer() throws Exception {
        JsonObject today = new JsonObject(); // the manager's plan for today with two other customers: the calendar's 今 shows 2家
        today.addProperty("code", "VP-today");
        today.addProperty("planDate", String.valueOf(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
        today.addProperty("customerCodes", "C0002,C0003");
        today.addProperty("_owner", "P001");
        server.store().put("E001", "v30_visitplan_tb", today);
        CustomerDetailActivity detail = openFromTab(home(), "兴旺养殖场");
        final CustomerDetailActivity shown = detail;
        waitFor(new Callable<Boolean>() { // each part comes by a request of its own
            public Boolean call() {
                String all = text(shown);
                return all.contains("母猪存栏") && all.contains("赵老板") && all.contains("回访兴旺养殖场") && all.contains("扩建万头猪舍");
            }
        });
        png(detail, "detail");
        String text = text(detail);
        assertTrue(text, text.contains("母猪存栏 | 300 | 育肥猪存栏 | 1200 | 客户等级 | A类客户"));
        assertTrue(text, text.contains("回访兴旺养殖场"));
        assertTrue(text, text.contains("兴旺养殖场扩建万头猪舍 | 来自：示例农业报 | 2023-11-02"));
        assertTrue(text, text.contains("兴旺养殖场"));
        assertTrue(text, text.contains("上海市松江区泗泾镇1号"));
        assertTrue(text, text.contains("赵老板"));
        assertTrue(text, text.contains("13900000011"));

        TabWidget strip = (TabWidget) detail.findViewById(R.id.menus_tabwidget);
        String[] shows = {"回访兴旺养殖场", "扩建万头猪舍"}; // 拜访计划, 资讯列表 (工作动态: aCommentOnACustomersWorkNewsReachesTheServer)
        for (int i = 0; i < shows.length; i++) {
            StartApp.tapOn(strip.getChildTabViewAt(i + 2));
            assertTrue(i + 2 + ": " + shownPage(detail), shownPage(detail).contains(shows[i]));
        }
        StartApp.tapOn(strip.getChildTabViewAt(0));
        assertTrue(shownPage(detail), shownPage(detail).contains("母猪存栏"));
        png(detail, "detail_tabs");
        // 加入计划 on 320x470, then on 360x640 (where the days planned show their 1家): the month's last day (on that day, today
        // takes no plan: the next month's) and, after >, the next month's last day are picked by finger; the server holds both.
        final java.time.YearMonth month = java.time.YearMonth.from(java.time.LocalDate.now().plusDays(1));
        for (String planned : new String[]{" |", " | 1家 |"}) {
            StartApp.tapOn(detail.findViewById(R.id.tv_join_plan));
            Activity plan = open(com.talnodex.widget.CalendarDialog.class, started(com.talnodex.widget.CalendarDialog.class));
            assertTrue(text(plan), text(plan).contains("加入计划"));
            assertEquals("今 | 2家 |", text(cell(plan, java.time.LocalDate.now())));
            if (!month.equals(java.time.YearMonth.now())) {
                StartApp.tapOn(plan.findViewById(R.id.btn_next));
            }
            for (final java.time.LocalDate day : new java.time.LocalDate[]{month.atEndOfMonth(), month.plusMonths(1).atEndOfMonth()}) {
                StartApp.tapOn(cell(plan, day));
                assertEquals(day.getDayOfMonth() + planned, text(cell(plan, day)));
                png(plan, "plan_calendar_" + plan.getWindow().getDecorView().getWidth() + "_" + day.getMonthValue());
                StartApp.tapOn(plan.findViewById(day.equals(month.atEndOfMonth()) ? R.id.btn_next : R.id.btn_ok));
            }
            shadowOf(detail).receiveResult(plan.getIntent(), shadowOf(plan).getResultCode(), shadowOf(plan).getResultIntent()); // as Android answers
            final String customer = plan.getIntent().getStringExtra("intent_cusCode");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return planned(month.atEndOfMonth(), customer) && planned(month.plusMonths(1).atEndOfMonth(), customer);
                }
            });
            assertTrue(planned(month.atEndOfMonth(), customer) && planned(month.plusMonths(1).atEndOfMonth(), customer));
            RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        }
        StartApp.tapOn(strip.getChildTabViewAt(2)); // 拜访计划: the days planned on the phone name their planner
        png(detail, "detail_plans_added");
        assertTrue(shownPage(detail), shownPage(detail).contains(month.atEndOfMonth() + " | 拜访计划 | 王经理") && !shownPage(detail).contains("null"));
    }

    /** Whether the server holds a plan of the customer for the day. */
    private static boolean planned(java.time.LocalDate day, String customer) {
        String date = String.valueOf(day.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        for (JsonObject row : server.store().changedSince("E001", "v30_visitplan_tb", 0)) {
            if (date.equals(row.get("planDate").getAsString()) && row.get("customerCodes").getAsString().contains(customer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The day's cell on the plan calendar's month shown, once every day cell of it is seen whole in the dialog's window and
     * every mark of the cell that has a size (今 or the day, its 家, the picked day's picture, the event's) whole in the cell.
     */
    private static View cell(Activity plan, java.time.LocalDate day) {
        View window = plan.getWindow().getDecorView();
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // the frames shown, in which the pager moves to the month and a tapped day answers
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            window.draw(screen);
        }
        ViewGroup pages = (ViewGroup) plan.findViewById(R.id.viewpager);
        android.widget.GridView grid = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            grid = pages.getChildAt(i).getLeft() == pages.getScrollX() ? (android.widget.GridView) pages.getChildAt(i).findViewById(R.id.calendarView) : grid;
        }
        assertEquals(42, grid.getChildCount());
        ViewGroup cell = null;
        android.graphics.Rect in = new android.graphics.Rect(), shown = new android.graphics.Rect();
        for (int i = 0; i < 42; i++) {
            View c = grid.getChildAt(i);
            assertTrue(i + " in " + window, c.getGlobalVisibleRect(in) && in.width() == c.getWidth() && in.height() == c.getHeight());
            java.util.Date date = ((com.talnodex.dao.CalendarItem) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).getDate();
            cell = new java.text.SimpleDateFormat("yyyy-MM-dd").format(date).equals(day.toString()) ? (ViewGroup) c : cell;
        }
        cell.getGlobalVisibleRect(in);
        for (int i = 0; i < cell.getChildCount(); i++) {
            View mark = cell.getChildAt(i);
            assertTrue(mark + " in " + in, mark.getWidth() == 0 || mark.getGlobalVisibleRect(shown) && in.contains(shown) && shown.width() == mark.getWidth() && shown.height() == mark.getHeight());
            android.graphics.drawable.Drawable picture = cell.findViewById(R.id.item_calendar_selection).getBackground(); // today's, the picked day's or none
            int under = picture instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) picture).getBitmap().getPixel(0, 0) : 0;
            if (mark instanceof android.widget.TextView && mark.getWidth() > 0 && android.graphics.Color.alpha(under) == 255) {
                double contrast = android.support.v4.graphics.ColorUtils.calculateContrast(((android.widget.TextView) mark).getCurrentTextColor(), under);
                assertTrue(text(mark) + " on its picture: " + contrast, contrast >= 4.5);
            }
        }
        return cell;
    }

    /** The words of the detail's page that its pager shows. */
    private static String shownPage(Activity detail) {
        ViewGroup pages = (ViewGroup) detail.findViewById(R.id.viewpager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                return text(pages.getChildAt(i));
            }
        }
        return "";
    }

    /** A customer's 工作动态 shows its entries and no comment box; an entry's 评论 opens the box, whose comment reaches the server. */
    @Test
    public void aCommentOnACustomersWorkNewsReachesTheServer() throws Exception {
        JsonObject post = server.store().changedSince("E001", "im_circle", 0).get(0); // the seed's post, made one about the customer
        post.addProperty("id", "CP-C0001");
        post.addProperty("text", "兴旺养殖场新进母猪200头");
        post.addProperty("customer_code", "C0001");
        server.store().put("E001", "im_circle", post);
        final CustomerDetailActivity detail = openFromTab(home(), "兴旺养殖场");
        StartApp.tapOn(((TabWidget) detail.findViewById(R.id.menus_tabwidget)).getChildTabViewAt(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shownPage(detail).contains("新进母猪");
            }
        });
        assertTrue(shownPage(detail), shownPage(detail).startsWith("全部数据 | ") && !shownPage(detail).contains("发送")); // its filter's first choice
        StartApp.tapOn(((ListView) detail.findViewById(R.id.visits_listview)).getChildAt(0).findViewById(R.id.btn_comment));
        StartApp.tapOn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_comment_comment));
        png(detail, "customer_work_news");
        ((EditText) detail.findViewById(R.id.et_im_work_comment)).setText("下周送新饲料样品");
        StartApp.tapOn(detail.findViewById(R.id.btn_im_work_send));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "im_circle", 0).toString().contains("下周送新饲料样品");
            }
        });
        assertTrue(!detail.findViewById(R.id.et_im_work_comment).isShown());
    }

    /** A contact's card lists its numbers, each with 短信 and 电话 that start the phone's messages and dialler; its name, mail and department have neither. */
    @Test
    public void aContactOfTheCustomerOpensItsCard() throws Exception {
        final CustomerDetailActivity detail = openFromTab(home(), "绿源生态猪场");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) detail.findViewById(R.id.ll_contact_list)).getChildCount() > 0;
            }
        });
        scrolledTo(((ViewGroup) detail.findViewById(R.id.ll_contact_list)).getChildAt(0));
        Intent next = nextStarted();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        ContactDetailActivity card = open(ContactDetailActivity.class, next);
        ViewGroup rows = (ViewGroup) card.findViewById(R.id.ll_phone);
        String sections = ""; // each row in its own section: mail, department, address, website, birthday and social ones not under the phones
        for (int id : new int[] {R.id.ll_phone, R.id.ll_mail, R.id.ll_dep, R.id.ll_addr, R.id.ll_website, R.id.ll_birthday, R.id.ll_social}) {
            sections += text(card.findViewById(id)) + " / ";
        }
        assertEquals("姓名 | 孙场长 | 手机 | 13900000013 | 短信 | 电话 | 工作电话 | 13900000023 | 短信 | 电话 | / 工作邮箱 | sun@example.com | / 部门 | 生产部\n场长 | 部门 | 采购部\n饲料采购主管 | / "
                + "地址 | 浙江省  嘉兴市\n平湖市  6号\n314200 | / 公司网站 | www.lvyuan.example.com | / 生日 | 1975-06-01 | / 微信 | sun_lvyuan | / ", sections);
        for (int i = 1; i <= 2; i++) {
            String number = i == 1 ? "13900000013" : "13900000023";
            StartApp.tapOn(rows.getChildAt(i).findViewById(R.id.msg_tv));
            Intent sms = nextStarted();
            assertEquals(Intent.ACTION_SENDTO + " smsto:" + number, sms.getAction() + " " + sms.getData());
            StartApp.tapOn(rows.getChildAt(i).findViewById(R.id.phone_tv));
            Intent call = nextStarted();
            assertEquals(Intent.ACTION_DIAL + " tel:" + number, call.getAction() + " " + call.getData());
        }
        scrolledTo(((ViewGroup) card.findViewById(R.id.ll_social)).getChildAt(0)); // the card scrolled by finger to its last row, 微信
        png(card, "contact_card");
    }

    @Test
    public void remarksEditedOnTheCustomerAreStoredByTheServer() throws Exception {
        CustomerDetailActivity detail = openFromTab(home(), "兴旺养殖场");
        scrolledTo(detail.findViewById(R.id.ll_customerdesc));
        Intent next = nextStarted();
        assertEquals(CustomerRemarksActivity.class.getName(), next.getComponent().getClassName());
        CustomerRemarksActivity remarks = open(CustomerRemarksActivity.class, next);
        ((EditText) remarks.findViewById(R.id.remark_edittext)).setText("周三上午拜访，带新饲料样品");
        StartApp.tapOn(remarks.findViewById(R.id.top_right_text));
        assertTrue(remarks.isFinishing());
        shadowOf(detail).receiveResult(next, shadowOf(remarks).getResultCode(), shadowOf(remarks).getResultIntent());
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "周三上午拜访，带新饲料样品".equals(description("C0001"));
            }
        });
        assertEquals("周三上午拜访，带新饲料样品", description("C0001"));
    }

    /** Today's visits (tile 29): a row's 客户信息 opens the customer's info page with the server's card form and its contacts. */
    @Test
    public void aCustomersInfoFromTodaysVisitsShowsItsCardAndContacts() throws Exception {
        JsonObject plan = new JsonObject();
        plan.addProperty("code", "VP-info");
        plan.addProperty("planDate", String.valueOf(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
        plan.addProperty("customerCodes", "C0001");
        plan.addProperty("employeeCode", "P001");
        plan.addProperty("_owner", "P001");
        server.store().put("E001", "v30_visitplan_tb", plan);
        final ListView list = (ListView) fromTile(home(), "29", TodayCustomVisitActivity.class).findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        shadowOf(list).populateItems();
        tapRow(list.getChildAt(0)); // the row opens its 客户信息 / 开始拜访 bar
        StartApp.tapOn(list.getChildAt(0).findViewById(R.id.custom_info));
        CustomerInfoDetailActivity info = open(CustomerInfoDetailActivity.class, started(CustomerInfoDetailActivity.class));
        waitForText(info, "详细地址");
        png(info, "customer_info");
        String text = text(info);
        assertTrue(text, text.contains("客户 | 兴旺养殖场 | 开始拜访 | 客户信息 | 联系人") && text.contains("新闻 | 兴旺养殖场 | 客户名称 | 兴旺养殖场 | 详细地址 | 上海市松江区泗泾镇1号 | 母猪存栏 | 300"));
        StartApp.tapOn(info.findViewById(R.id.customer_icon)); // the icon opens the photo picker
        assertEquals(com.talnodex.userdefined.setting.SelectPhotoActivity.class.getName(), nextStarted().getComponent().getClassName());
        StartApp.tapOn(info.findViewById(R.id.news_layout));
        StartApp.tapOn(info.findViewById(R.id.contact_layout)); // the news tab's list goes as another tab is chosen
        assertEquals(View.GONE, info.findViewById(R.id.news_detail_layout).getVisibility());
        waitForText(info, "赵老板");
        png(info, "customer_info_contacts");
        assertTrue(text(info), text(info).contains("新闻 | 赵老板 | 13900000011"));
        ListView contacts = (ListView) info.findViewById(R.id.contacts_listview);
        assertEquals(String.valueOf(contacts.getCount() - contacts.getFooterViewsCount()),
                ((android.widget.TextView) info.findViewById(R.id.contact_sum)).getText().toString());
    }

    /** A customer's place is marked from its detail (SelectUsedActivity, then the location screen's point) and kept by the server. */
    @Test
    public void aPlaceMarkedOnTheCustomerIsShownAndKeptByTheServer() throws Exception {
        CustomerDetailActivity detail = openFromTab(home(), "兴旺养殖场");
        StartApp.tapOn(detail.findViewById(R.id.ll_loc_address));
        Intent next = nextStarted();
        Activity used = open(SelectUsedActivity.class, next);
        StartApp.tapOn(used.findViewById(R.id.tv_loc));
        shadowOf(detail).receiveResult(next, shadowOf(used).getResultCode(), shadowOf(used).getResultIntent());
        next = nextStarted();
        assertEquals(InitiativeLocationActivity.class.getName(), next.getComponent().getClassName());
        PointInfo point = new PointInfo(); // what the location screen (a device's fix) hands back
        point.setLatitude(31.13);
        point.setLongitude(121.27);
        point.setPoiName("泗泾农资店");
        point.setAddress("上海市松江区泗泾镇2号");
        shadowOf(detail).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("pointInfo", point));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return customer("C0001", "loc_desc") != null;
            }
        });
        assertEquals("泗泾农资店(上海市松江区泗泾镇2号)", customer("C0001", "loc_desc"));
        assertEquals("121.27,31.13", customer("C0001", "coordinate"));
        assertTrue(text(detail), text(detail).contains("标注位置： | 泗泾农资店(上海市松江区泗泾镇2号)"));
    }

    /** A customer's 执行工作 opens the work popup; each of its two 取消 bars closes it. */
    @Test
    public void theWorkPopupOfACustomerClosesByEitherCancel() throws Exception {
        CustomerDetailActivity detail = openFromTab(home(), "兴旺养殖场");
        for (int cancel : new int[] {R.id.perform_view_cancel, R.id.view}) {
            StartApp.tapOn(detail.findViewById(R.id.tv_work));
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            png(popup.getContentView(), "perform_work");
            assertTrue(text(popup.getContentView()), text(popup.getContentView()).endsWith("取消 | 取消 |") && popup.isShowing());
            StartApp.tapOn(popup.getContentView().findViewById(cancel));
            assertTrue(!popup.isShowing());
        }
    }

    /** The customer report (the 1001 tile's gallery, its second picture): its 菜单 offers the level and the visit charts. */
    @Test
    public void theCustomerReportsMenuOpensTheLevelAndVisitCharts() throws Exception {
        Activity gallery = fromTile(home(), "1001", com.talnodex.activity.ReportGralleryActivity.class);
        StartApp.tapOn(((ViewGroup) gallery.findViewById(R.id.report_gallery)).getChildAt(1));
        Activity report = open(com.talnodex.customer.view.CustomerActivity.class, started(com.talnodex.customer.view.CustomerActivity.class));
        Class<?>[] charts = {com.talnodex.report.CustomLevelPieActivity.class, com.talnodex.activity.CustomVisitPieActivity.class};
        int[] items = {R.id.first_item, R.id.second_item};
        for (int i = 0; i < items.length; i++) {
            StartApp.tapOn(report.findViewById(R.id.menu));
            View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            png(menu, "customer_report_menu");
            assertEquals("级别统计 | 拜访统计 |", text(menu));
            StartApp.tapOn(menu.findViewById(items[i]));
            assertEquals(charts[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    private static String customer(String code, String column) {
        JsonObject row = server.store().row("E001", "v30_md_customer", code);
        return row.has(column) ? row.get(column).getAsString() : null;
    }

    /**
     * The work tab's 养殖户 and 经销商 tiles list the customers the server holds; each list's map button opens the customer map,
     * whose filters a finger reaches: with a farmer and a dealer added in the app, and a dealer and a farmer on the server whose
     * place was never marked, each filter loads its pins.
     */
    @Test
    public void theFarmerAndAgencyTilesListTheServersCustomers() throws Exception {
        for (String seeded : new String[] {"C0002", "C0003"}) {
            JsonObject row = server.store().row("E001", "v30_md_customer", seeded);
            row.addProperty("id", "9" + seeded.substring(1));
            row.addProperty("code", seeded + "N");
            row.addProperty("name", "新" + row.get("name").getAsString());
            row.remove("coordinate");
            server.store().put("E001", "v30_md_customer", row);
        }
        MainFragmentActivity home = home();
        Activity farmers = fromTile(home, "5", FarmersListActivity.class);
        waitForText(farmers, "兴旺养殖场");
        addFromList(farmers, R.id.farmers_add_btn, "青禾养殖场", "", "", "潜在");
        png(farmers, "farmers");
        assertTrue(text(farmers), text(farmers).contains("绿源生态猪场 | 母猪：150  育肥猪：800 |")
                && text(farmers).contains("兴旺养殖场 | 母猪：300  育肥猪：1200"));
        StartApp.tapOn(farmers.findViewById(R.id.top_right_1));
        assertEquals("farmer", started(CustomerCoordinateActivity.class).getStringExtra("type"));
        Activity agencies = fromTile(home, "6", AgencyListActivity.class);
        waitForText(agencies, "丰收饲料经销部");
        png(agencies, "agencies");
        assertTrue(text(agencies), text(agencies).contains("丰收饲料经销部"));
        addFromList(agencies, R.id.agency_add_btn, "卓越兽药批发部", "", "合作中", "专营");
        waitForText(agencies, "卓越兽药批发部");
        StartApp.tapOn(agencies.findViewById(R.id.top_right_1));
        Activity map = open(CustomerCoordinateActivity.class, started(CustomerCoordinateActivity.class));
        png(map, "customer_map");
        assertTrue(text(map), text(map).contains("客户地图"));
        int[] filters = {R.id.button_all, R.id.button_farmers, R.id.button_agency};
        String[] pins = {"lat = 31.25", "farmer name = 兴旺养殖场", "agency name = 丰收饲料经销部"};
        for (int i = 0; i < filters.length; i++) {
            org.robolectric.shadows.ShadowLog.clear();
            StartApp.tapOn(map.findViewById(filters[i]));
            final android.app.Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(text(spinner.getWindow().getDecorView()).contains("正在获取坐标信息"));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !spinner.isShowing();
                }
            });
            assertTrue(pins[i], !spinner.isShowing() && org.robolectric.shadows.ShadowLog.getLogsForTag("CusCoorHandler").toString().contains(pins[i]));
        }
    }

    /** A farmer added through the 养殖户 list's add button is listed after the add and found by its name's pinyin; the add leaves one row on the server. */
    @Test
    public void aFarmerAddedFromTheFarmerListIsListedAndFoundByPinyin() throws Exception {
        final Activity farmers = fromTile(home(), "5", FarmersListActivity.class);
        waitForText(farmers, "兴旺养殖场");
        addFromList(farmers, R.id.farmers_add_btn, "青禾养殖场", "", "", "潜在");
        waitForText(farmers, "青禾养殖场");
        ((EditText) farmers.findViewById(R.id.farmers_search_edit)).setText("qinghe");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(farmers).contains("兴旺养殖场");
            }
        });
        assertTrue(text(farmers), text(farmers).contains("青禾养殖场 | 母猪：0  育肥猪：0") && !text(farmers).contains("兴旺养殖场"));
        int rows = 0;
        for (JsonObject row : server.store().changedSince("E001", "v30_md_customer", 0)) {
            rows += row.get("name").getAsString().equals("青禾养殖场") ? 1 : 0;
        }
        assertEquals(1, rows);
    }

    /**
     * An agency added through the 经销商 list's add button (its form refuses an empty name, then an unpicked 客户状态, and
     * stays open) is listed on the add's return and after a pull-down (its sync), and found by its search.
     */
    @Test
    public void anAgencyAddedFromTheAgencyListIsListedAfterAPullAndFoundBySearch() throws Exception {
        final Activity agencies = fromTile(home(), "6", AgencyListActivity.class);
        waitForText(agencies, "丰收饲料经销部");
        StartApp.tapOn(agencies.findViewById(R.id.agency_add_btn));
        Intent add = started(DynamicIncreasedActivity.class);
        DynamicIncreasedActivity form = open(DynamicIncreasedActivity.class, add);
        String[][] tries = {{}, {"卓越兽药批发部"}};
        String[] asked = {"经销商名称 不允许为空", "客户状态 不允许为空"};
        for (int i = 0; i < tries.length; i++) {
            send(form, tries[i]);
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(text(refused.getWindow().getDecorView()), text(refused.getWindow().getDecorView()).contains(asked[i]) && !form.isFinishing());
            StartApp.tapOn(refused.getButton(DialogInterface.BUTTON_POSITIVE));
        }
        assertEquals(3, server.store().changedSince("E001", "v30_md_customer", 0).size()); // the seed's
        added(agencies, add, form, "卓越兽药批发部", "", "合作中", "专营");
        waitForText(agencies, "卓越兽药批发部"); // the add's return syncs the list
        png(agencies, "agencies_returned");
        assertTrue(text(agencies), text(agencies).contains("卓越兽药批发部"));
        StartApp.pullDown(agencies, agencies.findViewById(R.id.agency_listview));
        assertTrue(((PtrFrameLayout) agencies.findViewById(R.id.agency_ptr)).isRefreshing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !((PtrFrameLayout) agencies.findViewById(R.id.agency_ptr)).isRefreshing();
            }
        });
        png(agencies, "agencies_added");
        assertTrue(text(agencies), text(agencies).contains("卓越兽药批发部") && text(agencies).contains("丰收饲料经销部"));
        ((EditText) agencies.findViewById(R.id.agency_search_edit)).setText("卓越");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(agencies), text(agencies).contains("卓越兽药批发部") && !text(agencies).contains("丰收饲料经销部"));
    }

    /** Opens the list's add form, fills it (as {@link #fill}), sends it and hands its result back. */
    static void addFromList(Activity list, int addButton, String... values) throws Exception {
        StartApp.tapOn(list.findViewById(addButton));
        Intent add = started(DynamicIncreasedActivity.class);
        added(list, add, open(DynamicIncreasedActivity.class, add), values);
    }

    /** The list's add form (opened by the Intent) filled and sent: its 提交成功 closed, its result handed back. */
    private static void added(Activity list, Intent add, DynamicIncreasedActivity form, String... values) throws Exception {
        send(form, values);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("提交成功");
            }
        });
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** Fills the form (as {@link #fill}), taps 提交 and its confirmation's 确定. */
    private static void send(DynamicIncreasedActivity form, String... values) throws Exception {
        fill(form, values);
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Fills the form's first text fields with the values (none when empty) and picks the values after its text fields'
     * in its lists in order (none when empty).
     */
    static void fill(Activity form, String... values) throws Exception {
        List<EditText> fields = new ArrayList<EditText>();
        StartApp.editTexts(form.getWindow().getDecorView(), fields);
        List<View> lists = new ArrayList<View>();
        pickers(form.getWindow().getDecorView(), lists);
        for (int i = 0; i < values.length; i++) {
            if (i < fields.size()) {
                fields.get(i).setText(values[i]);
            } else if (!values[i].isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a scroll under way stops, as a finger waits for
                scrolledTo(lists.get(i - fields.size()));
                ListView words = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS); // its rows are laid out at a frame to come
                for (int j = 0; j < words.getChildCount(); j++) {
                    if (values[i].equals(((android.widget.TextView) words.getChildAt(j)).getText().toString())) {
                        tapRow(words.getChildAt(j));
                    }
                }
            }
        }
    }

    /** The form's list pickers (a tsList's ts_spinner) under the view, in the order they stand. */
    private static void pickers(View view, List<View> out) {
        if (view.getId() == R.id.ts_spinner) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pickers(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The work tab's 市场推广 tile lists the promotions the server holds, pulled down. */
    @Test
    public void thePromotionTileListsTheServersPromotions() throws Exception {
        MarketPromotionActivity promotion = fromTile(home(), "8903", MarketPromotionActivity.class);
        StartApp.pullDown(promotion, promotion.findViewById(R.id.xListView)); // the history is synced from the server
        waitForText(promotion, "兴旺养殖场推广会 | 养殖户:12 | 定金:3000");
        png(promotion, "promotion");
        assertTrue(text(promotion), text(promotion).contains("兴旺养殖场推广会 | 养殖户:12 | 定金:3000"));
    }

    /** The personal centre (the customer tab's top left) opens the experience station; its 我是老板 asks the boss's identity. */
    @Test
    public void theExperienceStationAsksTheBossIdentity() throws Exception {
        Activity station = open(ExperienceStationActivity.class, fromPersonalCentre(R.id.experienceStationLayout, ExperienceStationActivity.class));
        StartApp.tapOn(station.findViewById(R.id.boss));
        assertEquals(0, nextStarted().getIntExtra("identityFlag", -1));
    }

    /** The Intent by which the personal centre, opened from the customer tab's top left, starts the screen of that row. */
    private static Intent fromPersonalCentre(int row, Class<? extends Activity> screen) throws Exception {
        StartApp.tapOn(customerTab(home()).findViewById(R.id.tv_top_left));
        Activity centre = open(PersonalCenterActivity.class, started(PersonalCenterActivity.class));
        StartApp.tapOn(centre.findViewById(row));
        return started(screen);
    }

    /** The personal centre's info page: the name and the consignee address are edited, the server keeps them. */
    @Test
    public void personInfoEditsAreKeptByTheServer() throws Exception {
        Activity info = open(PersonInfoActivity.class, fromPersonalCentre(R.id.person_Layout, PersonInfoActivity.class));
        png(info, "person_info");
        StartApp.tapOn(info.findViewById(R.id.nameLayout));
        final Activity edit = open(PersonInfoEditActivity.class, nextStarted());
        assertTrue(text(edit), text(edit).contains("姓名"));
        ((EditText) edit.findViewById(R.id.info_user_address)).setText("张经理");
        StartApp.tapOn(edit.findViewById(R.id.confirmButton));
        StartApp.tapOn(info.findViewById(R.id.consigneeAddressLayout));
        final Activity address = open(PersonInfoAddressActivity.class, nextStarted());
        ((EditText) address.findViewById(R.id.info_user_address)).setText("上海市松江区中山路9号");
        StartApp.tapOn(address.findViewById(R.id.confirmButton));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return address.isFinishing() && edit.isFinishing();
            }
        });
        JsonObject account = server.store().account("13800000001");
        assertEquals("张经理", account.get("name").getAsString());
        assertEquals("上海市松江区中山路9号", account.get("address").getAsString());
    }

    /** A form field's scan button: the camera (a stand-in) sees a QR code, the scanner reads it into the field. */
    @Test
    public void aScannedQrCodeFillsTheFormField() throws Exception {
        DynamicNewCustomerActivity form = newCustomerForm(home());
        StartApp.tapOn(form.findViewById(R.id.extra_fun));
        Intent next = nextStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter()
                .encode("XF-2024-001", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ((android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(Activity.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT); // no beep
        ScanQRCodeActivity scan = open(ScanQRCodeActivity.class, next);
        png(scan, "scan");
        CameraManager.get().setPreviewFrame(frame);
        scan.surfaceCreated(((android.view.SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
        assertEquals("XF-2024-001", ((EditText) form.findViewById(R.id.txedit_edit)).getText().toString());
    }

    /**
     * The message tab's contact list opens a colleague's card (ContactInfoActivity), its data from the server; its 短信, 电话 and
     * 邮件 buttons hand the colleague's number and address to the phone's messages, dialler and mail.
     */
    @Test
    public void contactInfoShowsTheColleagueFromTheServer() throws Exception {
        MainFragmentActivity home = home();
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(5));
        StartApp.tapOn(home.findViewById(R.id.conversation_contacts));
        Activity contacts = open(com.talnodex.activity.ContactActivity.class, started(com.talnodex.activity.ContactActivity.class));
        StartApp.tapOn(((ListView) contacts.findViewById(R.id.country_lvcountry)).getChildAt(1));
        ContactInfoActivity info = open(ContactInfoActivity.class, started(ContactInfoActivity.class));
        waitForText(info, "li@example.com");
        png(info, "contact_info");
        String text = text(info);
        assertTrue(text, text.contains("李业务") && text.contains("13800000002 | 短信 | 电话 | li@example.com | 邮件"));
        assertTrue(text, text.contains("业务员"));
        assertTrue(text, text.contains("13800000002"));
        StartApp.tapOn(info.findViewById(R.id.btn_sms));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW + " smsto:13800000002", sms.getAction() + " " + sms.getData());
        StartApp.tapOn(info.findViewById(R.id.btn_phone));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL + " tel:13800000002", call.getAction() + " " + call.getData());
        StartApp.tapOn(info.findViewById(R.id.btn_email));
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " li@example.com", mail.getAction() + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static String description(String code) {
        JsonObject row = server.store().row("E001", "v30_md_customer", code);
        return row == null || !row.has("description") ? null : row.get("description").getAsString();
    }
}
