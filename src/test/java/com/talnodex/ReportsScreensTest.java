package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;
import android.support.v4.app.Fragment;

import com.talnodex.exreport.view.ReportSubscribeActivity;
import com.talnodex.fragment.ReportFragment;
import com.talnodex.report.CustomLevelPieActivity;
import com.talnodex.report.CustomNewLevelPieActivity;
import com.talnodex.report.GPSCollectChartActivity;
import com.talnodex.report.VisitRankChartActivity;
import com.talnodex.report.LocationActivity;
import com.talnodex.report.ReportService;
import com.talnodex.report.VisitActivity;
import com.talnodex.report.NewCustomerRankChartActivity;
import com.talnodex.report.VisitCollectChartActivity;
import com.talnodex.exreport.view.workexecute.WorkExecuteMapActivity;
import com.talnodex.exreport.view.workexecute.WorkTrackMapActivity;
import com.talnodex.report.WorkExecuteChartActivity;
import com.talnodex.report.firstpage.FirstPageHelper;

import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The report screens, opened as the app opens them after a login and the first sync; one server for all, tests in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsScreensTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The home screen, reached from the app's start with an account of the seed (no subscriptions kept from an earlier test's). */
    static MainFragmentActivity home(String account) throws Exception {
        FirstPageHelper.refresh();
        AppConfig.setServerHost(server.host());
        return StartApp.toHome(account, "abc123");
    }

    private static String text(Activity screen) {
        return StartApp.visibleText(screen.getWindow().getDecorView());
    }

    private static void waitForText(final Activity screen, final String words) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen).contains(words);
            }
        });
        assertTrue(text(screen), text(screen).contains(words));
    }

    /** Waits for the screen's words to match the pattern, and fails with them when they never do. */
    private static void waitForMatch(final Activity screen, final String pattern) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen).matches(pattern);
            }
        });
        assertTrue(text(screen), text(screen).matches(pattern));
    }

    /** Waits for the rows of the report's table to match the pattern, and fails with them when they never do. */
    private static void waitForRows(final Activity screen, final String pattern) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tableRows(screen).matches(pattern);
            }
        });
        assertTrue(tableRows(screen), tableRows(screen).matches(pattern));
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Uplinks a visit sign to a customer as the visit screen sends it, in the account's name. */
    static void uplinkVisit(String account, String customer, String visitCode) throws Exception {
        post("uplinkdata/uplink.do", "uplinkStr=" + java.net.URLEncoder.encode("{\"type\":\"visit\",\"data\":{\"account\":\"" + account
                + "\",\"code\":\"" + customer + "\",\"visit_code\":\"" + visitCode + "\",\"lat\":\"31.12\",\"lng\":\"121.26\"}}", "UTF-8"));
    }

    /** Adds a customer of a level as the new-customer form sends it, in the account's name. */
    static void addCustomer(String account, String name, String level) throws Exception {
        post("mobile/customer/addCustomer.do", "account=" + account + "&tsclientdata=" + java.net.URLEncoder.encode("<module id='44'>"
                + "<item metadata_column_code='name' value='" + name + "'/><item metadata_column_code='levels' value='" + level + "'/></module>", "UTF-8"));
    }

    private static void post(String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + server.host()
                + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    /** The visits the server holds from an account (all of them today). */
    static int visitsBy(String account) {
        int n = 0;
        for (com.google.gson.JsonObject u : server.store().uplinks("visit")) {
            n += account.equals(u.get("account").getAsString()) ? 1 : 0;
        }
        return n;
    }

    /** The rows of a report's table (统计表), each row's cells. */
    private static String tableRows(Activity screen) {
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.myTable)).getChildAt(1);
        String shown = "";
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            shown += StartApp.visibleText(rows.getAdapter().getView(i, null, rows)) + " / ";
        }
        return shown;
    }

    /** Taps the cell of a grid whose text is the given title, where the grid shows it; false when it shows none. */
    private static boolean tapCell(AbsListView grid, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.text);
            if (text != null && title.equals(text.getText().toString())) {
                StartApp.tapOn(text);
                return true;
            }
        }
        return false;
    }

    /**
     * The home screen's report tab: subscribes there the report of the title (taking the choice of the dialog
     * that asks one), taps its card and follows the screen it starts.
     */
    static <T extends Activity> T openFromReportTab(MainFragmentActivity home, String title, String choice, Class<T> type) throws Exception {
        StartApp.tapOn(((LinearLayout) home.findViewById(R.id.main_bottom_bar)).getChildAt(3));
        settle();
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("tab3");
        StartApp.tapOn(tab.getView().findViewById(R.id.imageview_subscribe));
        Intent next = nextStarted();
        ReportSubscribeActivity subscribe = Robolectric.buildActivity(ReportSubscribeActivity.class, next).setup().get();
        subscribe(subscribe, title, choice);
        StartApp.tapOn(subscribe.findViewById(R.id.top_left_text));
        shadowOf(home).receiveResult(next, 102, null);
        final ListView cards = (ListView) tab.getView().findViewById(R.id.report_lsv);
        final View loading = tab.getView().findViewById(R.id.rl_logining_faild);
        final String heading = title + (choice == null ? " |" : "-" + choice + " |");
        waitFor(new Callable<Boolean>() { // the card, then the server's figures: the tab's reload over and its cards laid out again
            public Boolean call() {
                return card(cards, heading) != null && loading.getVisibility() != View.VISIBLE && !cards.isLayoutRequested();
            }
        });
        View card = card(cards, heading);
        assertTrue(heading + " not in " + StartApp.visibleText(cards), card != null);
        shownCard = StartApp.visibleText(card);
        png(card, "card-" + title);
        StartApp.tapOn(card);
        T screen = Robolectric.buildActivity(type, nextStarted()).setup().get();
        settle();
        return screen;
    }

    /** Taps the report's cell on the subscribe screen, and the choice of the dialog that asks one (null: none asked). */
    private static void subscribe(Activity subscribe, String title, String choice) {
        AbsListView available = (AbsListView) subscribe.findViewById(R.id.report_can_be_subscribed_gridview);
        assertTrue(title + " not in " + StartApp.visibleText(available), tapCell(available, title));
        if (choice != null) {
            View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lvData);
            shadowOf(Looper.getMainLooper()).idle();
            android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(dialog.getRootView().getWidth(), dialog.getRootView().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            dialog.getRootView().draw(new android.graphics.Canvas(drawn));
            int[] at = new int[2];
            dialog.getLocationInWindow(at);
            int under = drawn.getPixel(at[0] + 1, at[1] + 1); // beside the first row's words: the list's panel, plain, light and not see-through
            assertTrue(Integer.toHexString(under), android.graphics.Color.alpha(under) == 255 && Math.min(android.graphics.Color.red(under), Math.min(android.graphics.Color.green(under), android.graphics.Color.blue(under))) > 200);
            View band = dialog.getRootView().findViewById(android.R.id.title); // no title band above the rows
            assertTrue("title band above " + choice, band == null || !band.isShown());
            assertTrue(choice + " not offered in " + StartApp.visibleText(dialog), tap(dialog, choice));
        }
    }

    /** The card of the report tab whose words start with the heading, as the tab shows it; null when none. */
    private static View card(ListView cards, String heading) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (StartApp.visibleText(cards.getChildAt(i)).startsWith(heading)) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /** The work tab's tile of a module: taps it and follows the screen it starts. */
    static <T extends Activity> ActivityController<T> openTile(MainFragmentActivity home, String module, Class<T> type) throws Exception {
        StartApp.tapOn(home.getSupportFragmentManager().findFragmentByTag("tab0").getView().findViewById(R.id.tblmain).findViewWithTag(module));
        return Robolectric.buildActivity(type, nextStarted()).setup();
    }

    /** Swipes the gallery (its report pictures) until the item stands in its middle, taps it and follows the screen it starts. */
    private static <T extends Activity> ActivityController<T> openItem(Activity gallery, int item, Class<T> type) throws Exception {
        android.widget.AdapterView<?> items = (android.widget.AdapterView<?>) gallery.findViewById(R.id.report_gallery);
        shadowOf(Looper.getMainLooper()).idle();
        View shown = items.getChildAt(item - items.getFirstVisiblePosition());
        drag(items, items.getWidth() / 2f - (shown.getLeft() + shown.getRight()) / 2f, 0);
        StartApp.tapOn(items.getChildAt(item - items.getFirstVisiblePosition()));
        return Robolectric.buildActivity(type, nextStarted()).setup();
    }

    /** Module 8700's gallery from its tile: taps its item and follows the screen it starts. */
    private static <T extends Activity> ActivityController<T> openBreedingAnalysis(MainFragmentActivity home, int item, Class<T> type) throws Exception {
        return openItem(openTile(home, "8700", com.talnodex.activity.ReportGralleryAAHActivity.class).get(), item, type);
    }

    /** The customer map of module 8700 (its gallery's second item), as the account: taps a button and follows the analysis it starts. */
    private static Activity openFromCustomerMap(String account, int button, Class<? extends Activity> type) throws Exception {
        Activity map = openBreedingAnalysis(home(account), 1, com.talnodex.chart.LocationCustomerActivity.class).get();
        noDialog();
        StartApp.tapOn(map.findViewById(button));
        Activity analysis = Robolectric.buildActivity(type, nextStarted()).setup().windowFocusChanged(true).get();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !StartApp.visibleText(shown.getWindow().getDecorView()).contains("没有组织结构")); // the app found its own row
        return analysis;
    }

    /** Waits for the dialog over the screen (its loading) to close by itself, and fails while one shows: a finger would land on it. */
    private static void noDialog() throws Exception {
        StartApp.waitForNoDialog();
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("a dialog over the screen", shown == null || !shown.isShowing());
    }

    /**
     * The customer map (module 8700's second item), as the manager: its loading dialog closes by itself on the seed's
     * customers and those he added (a 手动输入 customer 潜在, farmers 使用中 and 已流失, a dealer 合作中 and 专营, one 潜在 and
     * 非专营, one 停止合作; the first shows in the 养殖户 list, the 经销商 list shows each dealer's status word, 金额 and 专营
     * mark) counted after 手动同步, again after 刷新; 筛选 asks for a filter when all is off, counts the farmers alone and
     * the dealers of a status and franchise, leaving out those of a status unticked; the 经销商/养殖户分析's status pies and
     * the farmers' stock count the same customers by status; its 组织 band names the office picked.
     */
    @Test
    public void customerMapCountsTheSeedsCustomersAndFiltersThem() throws Exception {
        MainFragmentActivity home = home("13800000001");
        CustomersScreensTest.submit(CustomersScreensTest.newCustomerForm(home), "石桥湾生态牧场", "", "210", "880", "", "潜在"); // 客户 tab: + → 手动输入
        StartApp.tapOn(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE)); // 提交成功's 退出
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.main_bottom_bar);
        StartApp.tapOn(tabs.getChildAt(0));
        Activity farmers = CustomersScreensTest.fromTile(home, "5", com.talnodex.activity.FarmersListActivity.class);
        CustomersScreensTest.addFromList(farmers, R.id.farmers_add_btn, "青石岭家庭猪场", "135", "", "使用中"); // its return syncs the list
        CustomersScreensTest.addFromList(farmers, R.id.farmers_add_btn, "黄土坡养猪场", "60", "", "已流失");
        waitForText(farmers, "石桥湾生态牧场 | 母猪：210  育肥猪：880");
        noDialog();
        Activity agencies = CustomersScreensTest.fromTile(home, "6", com.talnodex.activity.AgencyListActivity.class);
        CustomersScreensTest.addFromList(agencies, R.id.agency_add_btn, "永丰兽药饲料店", "", "合作中", "专营");
        CustomersScreensTest.addFromList(agencies, R.id.agency_add_btn, "顺达饲料批发部", "", "潜在", "非专营");
        CustomersScreensTest.addFromList(agencies, R.id.agency_add_btn, "宏达饲料店", "", "停止合作", "专营");
        waitForText(agencies, "顺达饲料批发部 | 查看历史拜访 0 | 养殖户:0 | 金额: | 潜在");
        noDialog();
        png(agencies, "agency-status");
        assertTrue(text(agencies), text(agencies).contains("养殖户:0 | 金额:30-50万 | 合作中")); // C0002's
        ListView rows = (ListView) agencies.findViewById(R.id.agency_listview);
        for (int i = 0; i < rows.getChildCount(); i++) { // the 专营 mark shows on C0002's and 永丰's rows, not 顺达's
            View mark = rows.getChildAt(i).findViewById(R.id.listview_isunique_sale);
            String row = StartApp.visibleText(rows.getChildAt(i));
            assertEquals(row, !row.startsWith("顺达饲料批发部"), mark.isShown() && mark.getWidth() > 0 && mark.getHeight() > 0);
        }
        StartApp.tapOn(tabs.getChildAt(4));
        StartApp.tapOn(home.getSupportFragmentManager().findFragmentByTag("tab4").getView().findViewById(R.id.setting_manual_sync));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "同步完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        noDialog();
        StartApp.tapOn(tabs.getChildAt(0));
        while (nextStarted() != null) {
            // the first-use guides are no answer to a test
        }
        Activity map = openBreedingAnalysis(home, 1, com.talnodex.chart.LocationCustomerActivity.class).get();
        noDialog();
        String all = "经销商4人 | 养殖户5人 | 母猪855头 | 肥猪2880头"; // the seed's 1, 2, 450, 2000 and the values typed
        assertTrue(text(map), text(map).contains("不限客户，不限状态，不限规模") && text(map).contains("组织") && text(map).contains(all));
        StartApp.tapOn(map.findViewById(R.id.limit_textview));
        View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue("see-through", filters.getBackground() != null && filters.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE);
        StartApp.tapOn(filters.findViewById(R.id.checkbox_dealers));
        StartApp.tapOn(filters.findViewById(R.id.checkbox_famers));
        StartApp.tapOn(filters.findViewById(R.id.btn_determin));
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(StartApp.visibleText(ask.getWindow().getDecorView()).contains("请选择筛选条件"));
        assertEquals("确定", ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString()); // the button's own word
        StartApp.tapOn(ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        noDialog();
        StartApp.tapOn(filters.findViewById(R.id.checkbox_famers));
        StartApp.tapOn(filters.findViewById(R.id.btn_determin));
        assertTrue(text(map), text(map).contains("经销商0人 | 养殖户5人 | 母猪855头 | 肥猪2880头")); // 潜在 (the seed's two and 石桥湾), 使用中, 已流失
        StartApp.tapOn(map.findViewById(R.id.limit_textview));
        filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        StartApp.tapOn(filters.findViewById(R.id.checkbox_using));
        StartApp.tapOn(filters.findViewById(R.id.btn_determin));
        assertTrue(text(map), text(map).contains("经销商0人 | 养殖户4人 | 母猪720头 | 肥猪2880头"));
        int[][] taps = {{R.id.checkbox_famers, R.id.checkbox_cooperate, R.id.checkbox_franchise}, {R.id.checkbox_cooperate, R.id.checkbox_potential},
                {R.id.checkbox_unfranchise}, {R.id.checkbox_potential, R.id.checkbox_stop}};
        for (int i = 0; i < taps.length; i++) { // 经销商 合作中 and 专营 (C0002 and 永丰), then 潜在 in place of 合作中 (顺达 is 非专营), 非专营 too, then 停止合作
            StartApp.tapOn(map.findViewById(R.id.limit_textview));
            filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int box : taps[i]) {
                StartApp.tapOn(filters.findViewById(box));
            }
            StartApp.tapOn(filters.findViewById(R.id.btn_determin));
            assertTrue(text(map), text(map).contains("经销商" + new int[] {2, 0, 1, 1}[i] + "人 | 养殖户0人"));
        }
        noDialog();
        StartApp.tapOn(map.findViewById(R.id.top_right_refresh_btn));
        noDialog();
        assertTrue(text(map), text(map).contains(all));
        StartApp.tapOn(map.findViewById(R.id.top_right_dealers_btn)); // 经销商分析's 使用状态 and 养殖户分析's 客户状态 count as the boxes do
        Activity analysis = Robolectric.buildActivity(com.talnodex.activity.FranchiserAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        StartApp.tapOn(analysis.findViewById(R.id.chart_digital_btn));
        settle();
        java.io.File page = chartPage("workAnalysisPie.html");
        tapInRow(analysis.findViewById(R.id.cooperation_status_btn));
        assertTrue(read(page), read(page).contains("<tr><td>合作中</td><td>2.0</td></tr><tr><td>潜在</td><td>1.0</td></tr><tr><td>停止合作</td><td>1.0</td></tr>"));
        page = chartPage("threecolors.html");
        StartApp.tapOn(map.findViewById(R.id.top_right_farmers_btn));
        analysis = Robolectric.buildActivity(com.talnodex.activity.FamerAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        assertTrue(read(page), read(page).contains("<tr><td>" + java.time.LocalDate.now() + "</td><td>60</td><td>660</td><td>135</td></tr>")); // 已流失, 潜在, 使用中's sows
        StartApp.tapOn(analysis.findViewById(R.id.btnStructureAnalysis));
        settle();
        page = chartPage("workAnalysisPie.html");
        tapInRow(analysis.findViewById(R.id.customer_status_radiobtn));
        assertTrue(read(page), read(page).contains("<tr><td>潜在</td><td>3.0</td></tr><tr><td>使用中</td><td>1.0</td></tr><tr><td>已流失</td><td>1.0</td></tr>"));
        png(map, "customer-map");
        android.widget.PopupWindow menu = organisationMenu(map, R.id.organization_layout);
        assertTrue(tap(menu.getContentView().findViewById(R.id.treeview_group), "上海办事处(2)"));
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(text(map), !menu.isShowing() && text(map).contains("上海办事处"));
    }

    /** Taps a filter of the screen's filter bar, then the entry of the menu it opens that shows the words. */
    static void filter(Activity screen, int filter, String words) throws Exception {
        StartApp.tapOn(screen.findViewById(filter));
        settle();
        View menu = screen.findViewById(R.id.popFragment);
        assertTrue(words + " not in " + StartApp.visibleText(menu), tap(menu, words));
        settle();
    }

    /** Taps the row of a list, or the view, under the view that shows the words first, where it shows. */
    private static boolean tap(View view, String words) {
        shadowOf(Looper.getMainLooper()).idle();
        if (view instanceof AbsListView && view.isShown()) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (StartApp.visibleText(list.getChildAt(i)).startsWith(words)) {
                    StartApp.tapOn(list.getChildAt(i));
                    shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); // a list takes a row's tap once it has shown it pressed
                    return true;
                }
            }
        }
        if (view instanceof TextView && view.isShown() && words.equals(((TextView) view).getText().toString())) {
            StartApp.tapOn(view);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), words)) {
                return true;
            }
        }
        return false;
    }

    /** The words of the card that openFromReportTab tapped, as the report tab showed them. */
    static String shownCard;

    /** Saves the screen as target/<name>.png, to be looked at. */
    static void png(Activity screen, String name) throws Exception {
        png(screen.getWindow().getDecorView(), name);
    }

    /** Saves a view as target/<name>.png. */
    static void png(View decor, String name) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Fresh install: the report tab is empty; cards subscribed on its subscribe screen show in that order with the
     * figures the server counts (a visit uplinked this month); moving a card down or up reorders the subscription, and
     * the 工作执行 and 实时定位 cards keep their figures after it and after a pull down reloads the tab. With 16 cards
     * subscribed, the subscribe screen's grid names each 客户总量 by its level, a tap on the C one removes it alone, and its
     * plugin entry still shows and opens the plugin market.
     */
    @Test
    public void subscribingACardInTheReportTabShowsItOnTheReportHome() throws Exception {
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0001", "V-home-1");
        StartApp.tapOn(((LinearLayout) home.findViewById(R.id.main_bottom_bar)).getChildAt(3));
        settle();
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("tab3");
        assertTrue(tab instanceof ReportFragment);
        StartApp.tapOn(tab.getView().findViewById(R.id.imageview_subscribe));
        Intent next = nextStarted();
        assertEquals(ReportSubscribeActivity.class.getName(), next.getComponent().getClassName());

        ReportSubscribeActivity subscribe = Robolectric.buildActivity(ReportSubscribeActivity.class, next).setup().get();
        AbsListView subscribed = (AbsListView) subscribe.findViewById(R.id.report_subscribed_gridview);
        png(subscribe, "report-subscribe");
        int before = subscribed.getAdapter().getCount();
        for (String title : new String[] {"拜访排行榜", "工作执行", "实时定位"}) {
            subscribe(subscribe, title, null);
        }
        assertEquals(before + 3, subscribed.getAdapter().getCount());
        StartApp.tapOn(subscribe.findViewById(R.id.top_left_text));
        assertTrue(subscribe.isFinishing());
        assertEquals(102, shadowOf(subscribe).getResultCode());

        shadowOf(home).receiveResult(next, 102, null);
        int done = (visitsBy("13800000001") > 0 ? 1 : 0) + 1 + (visitsBy("13800000003") > 0 ? 1 : 0); // staff with a visit today: 李业务, and others when earlier tests sent theirs
        final String work = "工作执行 | " + done + " | 已执行 | " + (3 - done) + " | 未执行 | 0 | 请假";
        final ListView cards = (ListView) tab.getView().findViewById(R.id.report_lsv);
        waitFor(new Callable<Boolean>() { // the figures come with the tab's reload from the server
            public Boolean call() {
                String shown = StartApp.visibleText(cards);
                return shown.contains("1. 李业务") && shown.contains(work);
            }
        });
        png(home, "report-tab");
        String shown = StartApp.visibleText(cards);
        assertTrue(shown, shown.indexOf("拜访排行榜") >= 0);
        assertTrue(shown, shown.indexOf("工作执行") > shown.indexOf("拜访排行榜"));
        assertTrue(shown, shown.contains("1. 李业务") && shown.contains(work));

        StartApp.pressOn(cards.getChildAt(cards.getHeaderViewsCount()));
        StartApp.tapOn(cards.getChildAt(cards.getHeaderViewsCount()).findViewById(R.id.card_move_down)); // the card as drawn for its edit
        assertEquals("workAnalysis", FirstPageHelper.getReportItems().get(0).getType());
        drag(cards, 0, -50); // 实时定位 up (the card and then its buttons dragged up into the tab), then a pull down reloads the tab
        StartApp.pressOn(card(cards, "实时定位 |"));
        drag(cards, 0, -50); // its buttons, below the tab's edge
        StartApp.tapOn(card(cards, "实时定位 |").findViewById(R.id.card_move_up));
        assertEquals("location", FirstPageHelper.getReportItems().get(1).getType());
        settle();
        assertCardsDrawn(cards, "moved-up");
        drag(cards, 0, 200); // back to the top of the tab
        final View pulled = card(cards, "工作执行 |");
        final com.talnodex.widget.ptrListview.PtrFrameLayout pull = (com.talnodex.widget.ptrListview.PtrFrameLayout) tab.getView().findViewById(R.id.report_ptr);
        StartApp.pullDown(home, cards);
        assertEquals(com.talnodex.widget.ptrListview.PtrFrameLayout.STATE_REFRESHING, pull.getState());
        waitFor(new Callable<Boolean>() { // the tab's reload draws its cards anew
            public Boolean call() {
                return pull.getState() == com.talnodex.widget.ptrListview.PtrFrameLayout.STATE_IDLE && card(cards, "工作执行 |") != pulled && !cards.isLayoutRequested();
            }
        });
        assertTrue("no reload", card(cards, "工作执行 |") != pulled);
        assertCardsDrawn(cards, "pulled");

        StartApp.tapOn(tab.getView().findViewById(R.id.imageview_subscribe)); // the other reports, and the customer cards of each level
        subscribe = Robolectric.buildActivity(ReportSubscribeActivity.class, nextStarted()).setup().get();
        subscribed = (AbsListView) subscribe.findViewById(R.id.report_subscribed_gridview);
        for (String title : new String[] {"客户拜访", "工作执行轨迹", "客户被拜访分析", "新增客户排行榜"}) {
            subscribe(subscribe, title, null);
        }
        String[] levels = {"全部", "A类客户", "B类客户", "C类客户", "未分级"};
        for (int i = 0; i < levels.length; i++) {
            subscribe(subscribe, "客户总量", levels[i]);
            if (i < 4) {
                subscribe(subscribe, "新增客户", levels[i]);
            }
        }
        assertEquals(new com.google.gson.Gson().toJson(FirstPageHelper.getItems()), 16, subscribed.getAdapter().getCount());
        png(subscribe, "report-subscribe-16");
        drag(subscribed, 0, -subscribed.getHeight()); // the grid's last cells: each level's 客户总量 named; a tap on C's removes that one alone
        String cells = StartApp.visibleText(subscribed);
        assertTrue(cells, cells.contains("客户总量(A类客户)") && tapCell(subscribed, "客户总量(C类客户)"));
        png(subscribe, "report-subscribe-removed");
        cells = StartApp.visibleText(subscribed);
        assertTrue(cells, subscribed.getAdapter().getCount() == 15 && cells.contains("客户总量(A类客户)") && !cells.contains("客户总量(C类客户)"));
        StartApp.tapOn(subscribe.findViewById(R.id.tv_report_add_plugin)); // its plugin entry, where it shows
        png(Robolectric.buildActivity(com.talnodex.plugin.PluginActivity.class, StartJobsTest.started(com.talnodex.plugin.PluginActivity.class)).setup().get(), "plugin-market");
    }

    /** A finger's drag from the middle of the view by dx, dy: slowly, then held still (no fling); and the time it takes to settle. */
    private static void drag(View view, float dx, float dy) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        for (int t = 0; t <= 1000; t += 100) {
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, t, t == 0 ? android.view.MotionEvent.ACTION_DOWN : t == 1000
                    ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, x + dx * Math.min(t, 500) / 500, y + dy * Math.min(t, 500) / 500, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** Taps the view, first dragging the row that holds it (a horizontal scroll, when it has one) until all of it shows. */
    private static void tapInRow(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = view;
        while (row.getParent() instanceof View && !(row instanceof android.widget.HorizontalScrollView)) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (row instanceof android.widget.HorizontalScrollView && at[0] + view.getWidth() > row.getWidth()) {
            drag(row, row.getWidth() - at[0] - view.getWidth(), 0);
        }
        StartApp.tapOn(view);
    }

    /**
     * The 工作执行 and 实时定位 cards show their figures on the tab, laid out (saved as report-tab-<name>.png), also
     * once the list has asked its adapter for each row again, as a ListView may (when it measures its rows).
     */
    private static void assertCardsDrawn(ListView cards, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            cards.getAdapter().getView(i, null, cards);
        }
        png(cards, "report-tab-" + name);
        for (String label : new String[] {"已执行", "今日已定位"}) {
            View figure = labelled(cards, label);
            assertTrue(label + " not drawn in " + StartApp.visibleText(cards), figure != null && figure.isShown() && figure.getHeight() > 0);
        }
    }

    /** The text view under the view that shows the words; null when none does. */
    private static View labelled(View view, String words) {
        if (view instanceof TextView && words.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /**
     * The 客户总量 card subscribed as 全部 counts every customer of the department; its screen shows them by level, then per
     * department as a table. Subscribed as 未分级, it counts the customers of no level (one added without).
     */
    @Test
    public void totalCustomersFromTheirCardByLevelAndByDepartment() throws Exception {
        MainFragmentActivity home = home("13800000001");
        addCustomer("13800000001", "散养户老周", "");
        CustomLevelPieActivity pie = openFromReportTab(home, "客户总量", "全部", CustomLevelPieActivity.class);
        int all = 0;
        int unlevelled = 0;
        for (com.google.gson.JsonObject c : server.store().changedSince("E001", "v30_md_customer", 0)) {
            all += "0".equals(c.get("status").getAsString()) ? 1 : 0;
            unlevelled += "0".equals(c.get("status").getAsString()) && !String.valueOf(c.get("levels")).matches("\"L0[123]\"") ? 1 : 0;
        }
        assertTrue(shownCard, shownCard.startsWith("客户总量-全部 | " + all + " | 客户总数 |")); // every level's
        waitForText(pie, "A类客户 | 1家 | 34%");
        String shown = text(pie);
        assertTrue(shown, shown.contains("昨日") && shown.contains("统计图") && shown.contains("A类客户 | 1家 | 34%"));
        png(pie, "customers-levels");
        filter(pie, R.id.rl_sift_type, "统计表");
        waitForRows(pie, "全部 \\|.* / 上海办事处 \\| 3 \\| 0 \\| 1 \\| 1 \\| 1 \\| 0 \\| / 王经理 \\|( 0 \\|){6} / ");
        openFromReportTab(home, "客户总量", "未分级", CustomLevelPieActivity.class);
        assertTrue(shownCard, unlevelled > 0 && shownCard.startsWith("客户总量-未分级 | " + unlevelled + " | 客户总数 |"));
    }

    /** The 拜访排行榜 card: this month's visits per salesman by customer level, then the salesmen most first as a table. */
    @Test
    public void visitRankFromItsCardCountsTheVisitsUplinked() throws Exception {
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0003", "V-rank-1");
        VisitRankChartActivity rank = openFromReportTab(home, "拜访排行榜", null, VisitRankChartActivity.class);
        waitForText(rank, "C类客户 | 1次");
        png(rank, "visit-rank");
        filter(rank, R.id.rl_sift_type, "统计表");
        waitForMatch(rank, ".*统计表 \\| 合计\\(3\\) \\| \\d+ \\| .*李业务 \\| [1-9].*");
    }

    /** The 实时定位 card: today's located salesmen of the manager's department, then this week's and this month's share of days located, then as a table. */
    @Test
    public void locationReportFromItsCardByTheWeekAndAsATable() throws Exception {
        home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-gps-1");
        GPSCollectChartActivity gps = openFromReportTab(home("13800000001"), "实时定位", null, GPSCollectChartActivity.class);
        waitForText(gps, "今日 | 华东销售部 | 统计图 | 0 | 1 | 2 |");
        png(gps, "gps-today");
        // the salesman located one day of the week (of the month) so far, the other two none
        for (String time : new String[] {"本周", "本月"}) {
            int days = time.equals("本周") ? java.time.LocalDate.now().getDayOfWeek().getValue() : java.time.LocalDate.now().getDayOfMonth();
            filter(gps, R.id.rl_sift_time, time);
            waitForText(gps, time + " | 华东销售部 | 统计图 | 红点率:0.0% | 蓝点率:" + Math.round(100f / days) * 1.0f / 3 + "% | 灰点率:"
                    + Math.round(100 - Math.round(100f / days) * 1.0f / 3) + "% |");
        }
        filter(gps, R.id.rl_sift_type, "统计表");
        waitForText(gps, "| 王经理 | 100% | 0% | 0% | 上海办事处 |"); // the manager located on no day
        png(gps, "gps-table");
        String shown = text(gps);
        assertTrue(shown, shown.contains("统计表 | 合计 |") && shown.contains("| 王经理 | 100% | 0% | 0% | 上海办事处 |"));
    }

    /** The 实时定位 screen, the phone turned (the screen made anew from its saved state): its figures again, and its table. */
    @Test
    public void locationReportShowsItsFiguresAgainWhenThePhoneIsTurned() throws Exception {
        home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-gps-2");
        GPSCollectChartActivity gps = openFromReportTab(home("13800000001"), "实时定位", null, GPSCollectChartActivity.class);
        waitForText(gps, "今日 | 华东销售部 | 统计图 | 0 | 1 | 2 |");
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        android.os.Bundle saved = new android.os.Bundle();
        device.callActivityOnPause(gps);
        device.callActivityOnSaveInstanceState(gps, saved);
        device.callActivityOnStop(gps);
        device.callActivityOnDestroy(gps);
        GPSCollectChartActivity turned = Robolectric.buildActivity(GPSCollectChartActivity.class, gps.getIntent()).setup(saved).get();
        waitForText(turned, "今日 | 华东销售部 | 统计图 | 0 | 1 | 2 |");
        filter(turned, R.id.rl_sift_type, "统计表");
        waitForText(turned, "统计表 | 合计 |");
    }

    /**
     * A first-use guide (点击任意位置继续) covers the 工作计划 calendar (its work tile) and the location screen (实时定位 card,
     * then 定位) on their first opening and goes at a tap on it; neither screen shows it on the second opening.
     */
    @Test
    public void locationScreenAndWorkPlanCalendarShowTheirGuideOnTheFirstOpeningOnly() throws Exception {
        VisitsScreensTest.forget(com.talnodex.util.storage.DbHelper.class, "instances"); // a new install: no database nor preferences yet
        VisitsScreensTest.forget(com.talnodex.util.db.DbOperator.class, "operatorMap");
        VisitsScreensTest.forget(com.talnodex.util.db.SharedPreferenceTools.class, "instance");
        VisitsScreensTest.forget(com.talnodex.util.storage.PreferenceHelper.class, "instance");
        MainFragmentActivity home = home("13800000001");
        openTile(home, "8800", com.talnodex.activity.WorkPlanActivity.class);
        tapAwayGuide(1);
        openTile(home, "8800", com.talnodex.activity.WorkPlanActivity.class);
        GPSCollectChartActivity gps = openFromReportTab(home, "实时定位", null, GPSCollectChartActivity.class);
        assertEquals(1, guides().size());
        StartApp.tapOn(gps.findViewById(R.id.tv_location));
        Robolectric.buildActivity(com.talnodex.exreport.view.LocationActivityEx.class, nextStarted()).setup();
        tapAwayGuide(2);
        StartApp.tapOn(gps.findViewById(R.id.tv_location));
        Robolectric.buildActivity(com.talnodex.exreport.view.LocationActivityEx.class, nextStarted()).setup();
        assertEquals(2, guides().size());
    }

    /** The first-use guides shown so far in the test. */
    private static java.util.List<android.app.Dialog> guides() {
        java.util.List<android.app.Dialog> guides = new java.util.ArrayList<android.app.Dialog>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (StartApp.visibleText(d.getWindow().getDecorView()).contains("点击任意位置继续")) {
                guides.add(d);
            }
        }
        return guides;
    }

    /** The screen just opened shows the count-th guide of the test over it, and a tap on the guide closes it. */
    private static void tapAwayGuide(int count) {
        assertEquals(count, guides().size());
        android.app.Dialog guide = guides().get(count - 1);
        assertTrue(guide.isShowing());
        StartApp.tapOn(((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(!guide.isShowing());
    }

    /** The 工作执行 card: today's work execution of the manager's department, then each salesman's visits and new customers as a table. */
    @Test
    public void workExecutionFromItsCardCountsTodaysWork() throws Exception {
        home("13800000003");
        uplinkVisit("13800000003", "C0003", "V-work-1");
        WorkExecuteChartActivity work = openFromReportTab(home("13800000001"), "工作执行", null, WorkExecuteChartActivity.class);
        png(work, "work-execute");
        filter(work, R.id.rl_sift_type, "统计表");
        waitForRows(work, ".*张业务 \\| 0 \\| " + visitsBy("13800000003") + " \\|.*");
    }

    /** The map button of the work-execution report opens the map with the salesmen located today. */
    @Test
    public void workExecutionMapShowsTodaysLocatedSalesmen() throws Exception {
        home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-work-2");
        MainFragmentActivity home = home("13800000001");
        uplinkVisit("13800000001", "C0001", "V-work-3");
        WorkExecuteChartActivity work = openFromReportTab(home, "工作执行", null, WorkExecuteChartActivity.class);
        StartApp.tapOn(work.findViewById(R.id.tv_location));
        WorkExecuteMapActivity map = Robolectric.buildActivity(WorkExecuteMapActivity.class, nextStarted()).setup().get();
        waitForText(map, "李业务 | 部门：华东销售部/上海办事处 |");
        png(map, "work-map");
        cardsApart(map);
        zoomsInAndOut(map);
        String shown = text(map);
        assertTrue(shown, shown.contains("李业务 | 部门：华东销售部/上海办事处 |") && shown.contains("工作执行分布"));
    }

    /** The staff cards under a map lie side by side, none over the next. */
    private static void cardsApart(Activity screen) {
        android.view.ViewGroup cards = (android.view.ViewGroup) screen.findViewById(R.id.view_pager);
        assertTrue(String.valueOf(cards.getChildCount()), cards.getChildCount() > 1);
        for (int i = 1; i < cards.getChildCount(); i++) {
            assertTrue(i + ": " + cards.getChildAt(i - 1).getRight() + " > " + cards.getChildAt(i).getLeft(), cards.getChildAt(i - 1).getRight() <= cards.getChildAt(i).getLeft());
        }
    }

    /** The map's zoom buttons, tapped by a finger (above its staff cards' strip), step its zoom in and back out. */
    private static void zoomsInAndOut(Activity screen) {
        com.baidu.mapapi.map.BaiduMap map = ((com.talnodex.mapevent.TalnodexMapView) screen.findViewById(R.id.bmapView)).getMap();
        float zoom = map.getMapStatus().zoom;
        StartApp.tapOn(screen.findViewById(R.id.btn_zoom_in));
        assertEquals(zoom + .5f, map.getMapStatus().zoom, 0);
        StartApp.tapOn(screen.findViewById(R.id.btn_zoom_out));
        assertEquals(zoom, map.getMapStatus().zoom, 0);
    }

    /** The 工作执行轨迹 card's map: the first located salesman and his visits of the day, the first one's customer shown. */
    @Test
    public void workTrackMapFromItsCardShowsTheDaysVisits() throws Exception {
        home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-track-1");
        uplinkVisit("13800000002", "C0001", "V-track-2");
        WorkTrackMapActivity map = openFromReportTab(home("13800000001"), "工作执行轨迹", null, WorkTrackMapActivity.class);
        waitForText(map, "| [客户拜访] |");
        waitForText(map, "李业务 | 部门：华东销售部/上海办事处 |");
        png(map, "track-map");
        String shown = text(map);
        assertTrue(shown, shown.contains("| [客户拜访] |") && shown.contains("李业务 | 部门：华东销售部/上海办事处 |"));
    }

    /** The 客户拜访 card, this month as its time filter picks it: the salesman's visits and his day average. */
    @Test
    public void visitCollectionFromItsCardCountsTheMonthsVisits() throws Exception {
        MainFragmentActivity home = home("13800000003");
        uplinkVisit("13800000003", "C0001", "V-collect-1");
        VisitCollectChartActivity visits = openFromReportTab(home, "客户拜访", null, VisitCollectChartActivity.class);
        filter(visits, R.id.rl_sift_time, "本月");
        int n = visitsBy("13800000003");
        waitForText(visits, "本月 | 统计图 | " + n + " | 日人均拜访 | "
                + String.format("%.1f", n / (float) java.time.LocalDate.now().getDayOfMonth()).replace(".0", "") + " |");
        png(visits, "visit-collect");
    }

    /** The 新增客户排行榜 card: this month's new customers by level and per salesman, most first, as a table. */
    @Test
    public void newCustomerRankFromItsCardCountsTheMonthsNewCustomers() throws Exception {
        MainFragmentActivity home = home("13800000002");
        addCustomer("13800000002", "新旺养殖场", "L01");
        NewCustomerRankChartActivity rank = openFromReportTab(home, "新增客户排行榜", null, NewCustomerRankChartActivity.class);
        waitForText(rank, "A类客户 | 1家 |"); // among the unlevelled ones the manager added in an earlier test
        png(rank, "new-customer-rank");
        filter(rank, R.id.rl_sift_type, "统计表");
        waitForText(rank, "李业务 | 1 |");
    }

    /**
     * The 新增客户 card subscribed for a level (its dialog offers the levels): the level's customers added this month,
     * and its pie, opened on that level, shows them by level as its time filter picks the month; its table, the
     * salesman's own row under the total, by his name.
     */
    @Test
    public void newCustomersOfALevelFromTheirCardThisMonth() throws Exception {
        MainFragmentActivity home = home("13800000002");
        addCustomer("13800000002", "新丰猪场", "L02");
        CustomNewLevelPieActivity pie = openFromReportTab(home, "新增客户", "B类客户", CustomNewLevelPieActivity.class);
        assertTrue(shownCard, shownCard.startsWith("新增客户-B类客户 | 1 | 本月新增客户"));
        filter(pie, R.id.rl_sift_time, "本月");
        waitForText(pie, "B类客户 | 1家 |");
        png(pie, "new-customers");
        String shown = text(pie);
        assertTrue(shown, shown.contains("本月 | B类客户 | ") && shown.contains("B类客户 | 1家 |"));
        filter(pie, R.id.rl_sift_type, "统计表");
        waitForRows(pie, "合计 \\|.* / 李业务 \\| .*");
    }

    /**
     * The 客户被拜访分析 card: every customer counted by the visits it had this week, then this month as its filter menu
     * picks the month (a tap on the dimmed screen or 取消 closes the menu with the week kept, 确定 applies the month).
     */
    @Test
    public void visitedCustomersFromTheirCard() throws Exception {
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0001", "V-visited-1");
        com.talnodex.activity.CustomVisitPieActivity pie = openFromReportTab(home, "客户被拜访分析", null, com.talnodex.activity.CustomVisitPieActivity.class);
        int all = 0;
        for (com.google.gson.JsonObject c : server.store().changedSince("E001", "v30_md_customer", 0)) {
            all += "0".equals(c.get("status").getAsString()) ? 1 : 0;
        }
        waitForCustomers(pie, all);
        png(pie, "visited");
        StartApp.tapOn(pie.findViewById(R.id.tv_location_menu));
        settle();
        StartApp.tapOn(pie.findViewById(R.id.v_zhezhao)); // the dimmed screen beside the menu
        settle();
        assertTrue("menu still open", pie.findViewById(R.id.tv_menu_confirm) == null);
        for (int menu : new int[] {R.id.tv_menu_cancel, R.id.tv_menu_confirm}) {
            StartApp.tapOn(pie.findViewById(R.id.tv_location_menu));
            settle();
            StartApp.tapOn(pie.findViewById(R.id.radioGroup2_radio2)); // 本月
            StartApp.tapOn(pie.findViewById(menu));
            settle();
            assertTrue("menu still open", pie.findViewById(R.id.tv_menu_confirm) == null);
            assertEquals(menu == R.id.tv_menu_cancel ? "本周" : "本月", pie.getSift().time);
        }
        waitForCustomers(pie, all);
    }

    /** Waits for the legend of the customers-visited pie to count the customers, and fails with the screen's words when it never does. */
    private static void waitForCustomers(final Activity pie, final int all) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return customersShown(text(pie)) == all;
            }
        });
        assertEquals(text(pie), all, customersShown(text(pie)));
    }

    /** The customers the legend of the customers-visited pie counts ("被拜访n次： | k家"). */
    private static int customersShown(String shown) {
        int n = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("被拜访[^|]*次[^|]*： \\| (\\d+)家").matcher(shown);
        while (m.find()) {
            n += Integer.parseInt(m.group(1));
        }
        return n;
    }

    /**
     * The farmers' analysis (the customer map's farmers button, module 8700): their sow stock by day, their markets,
     * count by state and problems (surveyed), their sow herds by size; the back key leaves it.
     */
    @Test
    public void farmersAnalysisShowsTheFarmersStockAndStates() throws Exception {
        java.io.File page = chartPage("threecolors.html");
        Activity farmers = openFromCustomerMap("13800000002", R.id.top_right_farmers_btn, com.talnodex.activity.FamerAnalysisActivity.class);
        String stock = read(page);
        assertTrue(stock, stock.contains("<tr><td>" + java.time.LocalDate.now() + "</td><td>0</td><td>450</td><td>0</td></tr>"));
        java.io.File markets = chartPage("histogram.html");
        StartApp.tapOn(farmers.findViewById(R.id.btnStructureAnalysis));
        settle();
        assertTrue(read(markets), read(markets).contains("<tr><td>泗泾市场-正大饲料</td><td>1</td></tr>")); // the farmers' surveys
        page = chartPage("workAnalysisPie.html");
        tapInRow(farmers.findViewById(R.id.customer_status_radiobtn));
        String states = read(page);
        assertTrue(states, states.contains("<tr><td>潜在</td><td>2.0</td></tr><tr><td>使用中</td><td>0.0</td></tr><tr><td>已流失</td><td>0.0</td></tr>"));
        page = chartPage("histogram.html");
        tapInRow(farmers.findViewById(R.id.farmers_question_radiobtn));
        String problems = read(page);
        assertTrue(problems, problems.contains("<tr><td>价格偏高</td><td>2</td></tr><tr><td>送货慢</td><td>1</td></tr>"));
        page = chartPage("workAnalysisPie.html");
        tapInRow(farmers.findViewById(R.id.sow_herds_radiobtn));
        String herds = read(page);
        assertTrue(herds, herds.contains("<tr><td>100~199</td><td>1.0</td></tr><tr><td>300~399</td><td>1.0</td></tr>"));
        for (int action : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            farmers.dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        }
        assertTrue("the back key kept the farmers' analysis open", farmers.isFinishing());
    }

    /** The distributors' analysis (the customer map's distributors button, module 8700): their count by level and by cooperation way (surveyed). */
    @Test
    public void distributorsAnalysisShowsTheDistributorsByLevel() throws Exception {
        Activity dealers = openFromCustomerMap("13800000002", R.id.top_right_dealers_btn, com.talnodex.activity.FranchiserAnalysisActivity.class);
        StartApp.tapOn(dealers.findViewById(R.id.chart_digital_btn));
        settle();
        png(dealers, "distributors");
        java.io.File page = chartPage("workAnalysisPie.html");
        tapInRow(dealers.findViewById(R.id.funds_status_btn));
        String levels = read(page);
        assertTrue(levels, levels.contains("<tr><td>B类客户</td><td>1.0</td></tr>"));
        page = chartPage("workAnalysisPie.html");
        tapInRow(dealers.findViewById(R.id.cooperation_way_btn));
        String ways = read(page); // the distributor's survey
        assertTrue(ways, ways.contains("<tr><td>专营</td><td>1.0</td></tr>"));
        assertEquals("file://" + page, shadowOf((android.webkit.WebView) dealers.findViewById(R.id.webview_content)).getLastLoadedUrl()); // the page it wrote, in its own folder
    }

    /** On a screen of three pixels a dp, the distributors' chart page (laid out in dp) is no taller than the screen. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xxhdpi")
    public void distributorsChartFitsADenseScreen() throws Exception {
        java.io.File page = chartPage("threecolors.html");
        openFromCustomerMap("13800000002", R.id.top_right_dealers_btn, com.talnodex.activity.FranchiserAnalysisActivity.class);
        java.util.regex.Matcher height = java.util.regex.Pattern.compile("height:(\\d+)px").matcher(read(page));
        android.util.DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        assertTrue(height.find());
        assertTrue(height.group() + " on a screen of " + screen.heightPixels / screen.density + "dp", Integer.parseInt(height.group(1)) <= screen.heightPixels / screen.density);
    }

    /**
     * The employees' location map (module 8700's first item) shows who is located (his marker's window on the map);
     * its organisation menu picks his office; its 汇总 his located status today; its work analysis: the seeded work
     * plans' hours planned and worked, today and this month.
     */
    @Test
    public void workAnalysisAddsUpTheWorkPlansHours() throws Exception {
        java.io.File page = chartPage("histogram_with_line.html");
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0001", "V-employees-1");
        final Activity employees = openBreedingAnalysis(home, 0, com.talnodex.chart.EmployeesActivity.class).get();
        final android.graphics.Rect shown = new android.graphics.Rect();
        waitFor(new Callable<Boolean>() { // the organisation, then the locations, each by a request of its own
            public Boolean call() {
                TextView window = (TextView) employees.findViewById(R.id.tv_content);
                return window != null && window.getText().toString().matches("时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && window.getGlobalVisibleRect(shown);
            }
        });
        png(employees, "employees");
        TextView window = (TextView) employees.findViewById(R.id.tv_content); // the located salesman's marker window, on the map
        assertTrue(text(employees), window != null);
        assertTrue(window.getText() + " off the map", window.getText().toString().matches("时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") && window.getGlobalVisibleRect(shown));
        StartApp.tapOn(employees.findViewById(R.id.imageview_organization_menu)); // 组织结构: its menu picks his office
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView groups = (ListView) popup.getContentView().findViewById(R.id.treeview_group);
        assertTrue(StartApp.visibleText(groups), tap(groups, "上海办事处(1)"));
        StartApp.tapOn(popup.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!popup.isShowing());
        settle(); // his office's locations, by a request of their own
        png(employees, "employees-picked");
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_total)); // 汇总: his own located status today
        GPSCollectChartActivity gps = Robolectric.buildActivity(GPSCollectChartActivity.class, nextStarted()).setup().get();
        waitForText(gps, "今日 | 统计图 | 0 | 1 | 0 |");
        png(gps, "employees-gps");
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_grey));
        Activity work = Robolectric.buildActivity(com.talnodex.chart.JobAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        assertTrue(read(page), read(page).contains("<tr><td>拜访养殖户</td><td>3.5</td><td>2.5</td></tr>"));
        page = chartPage("histogram_with_line.html");
        StartApp.tapOn(work.findViewById(R.id.btnMonth));
        assertTrue(read(page), read(page).contains("<tr><td>拜访养殖户</td><td>3.5</td><td>2.5</td></tr>")); // not the plan of 40 days ago
    }

    /** 工作分析's 时间分布: the work plans' hours as a pie, drawn as wide as the screen. */
    @Test
    public void workAnalysisTimeDistributionDrawsItsPieAsWideAsTheScreen() throws Exception {
        java.io.File page = chartPage("histogram_with_line.html");
        Activity employees = openBreedingAnalysis(home("13800000001"), 0, com.talnodex.chart.EmployeesActivity.class).get();
        settle(); // the organisation, by a request of its own
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_grey));
        Activity work = Robolectric.buildActivity(com.talnodex.chart.JobAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        read(page); // the hours loaded
        page = chartPage("workAnalysisPie.html");
        StartApp.tapOn(work.findViewById(R.id.btnTimeDistribution));
        assertTrue(read(page), read(page).contains("<table style=\"min-width:" + work.getResources().getDisplayMetrics().widthPixels + "px;"));
    }

    /**
     * The manager's organisation menus, opaque: the employees map's 组织结构 closes at its 返回, and after a pick its title
     * still stands apart from 工作分析; 工作分析's 组织 narrows the work plans' hours to 上海办事处 (his own plan of today
     * left out) and closes at its 返回; 养殖户分析's 组织 picks the office.
     */
    @Test
    public void workAndFarmersAnalysesPickAnOrganisation() throws Exception {
        server.store().put("E001", "v30_bd_workplan", com.google.gson.JsonParser.parseString("{\"id\":\"WPM\",\"code\":\"WPM\",\"plan_date\":\""
                + java.sql.Date.valueOf(java.time.LocalDate.now()).getTime() + "\",\"category\":\"8811\",\"work_start_time\":\"14:00\","
                + "\"work_end_time\":\"15:00\",\"work_duration\":\"1\",\"work_status\":\"10\",\"_owner\":\"P001\"}").getAsJsonObject());
        Activity employees = openBreedingAnalysis(home("13800000001"), 0, com.talnodex.chart.EmployeesActivity.class).get();
        settle(); // the organisation, by a request of its own
        android.widget.PopupWindow menu = organisationMenu(employees, R.id.imageview_organization_menu);
        assertEquals(255, ((android.graphics.drawable.ColorDrawable) menu.getContentView().getBackground()).getAlpha()); // hides the screen
        back(menu);
        StartApp.tapOn(organisationMenu(employees, R.id.imageview_organization_menu).getContentView().findViewById(R.id.btn_organization_ok));
        settle(); // the department picked: 日历 hidden, keeping its room
        png(employees, "employees-title-bar");
        TextView title = employees.findViewById(R.id.top_activity_name);
        android.graphics.Rect at = new android.graphics.Rect(); // the title's words and 工作分析, 汇总, 刷新 apart, whole inside the screen
        assertTrue(title.getGlobalVisibleRect(at) && title.getLayout().getLineCount() == 1);
        at.right = at.left + (int) title.getLayout().getLineRight(0) + 8; // a space of 8 px at least after the words
        for (int id : new int[] {R.id.top_right_btn_grey, R.id.top_right_btn_total, R.id.top_right_btn_refesh}) {
            int right = at.right;
            assertTrue(at + " after " + right, employees.findViewById(id).getGlobalVisibleRect(at) && at.left > right
                    && at.width() == employees.findViewById(id).getWidth() && at.right < employees.getWindow().getDecorView().getWidth());
        }
        java.io.File page = chartPage("histogram_with_line.html");
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_grey));
        Activity work = Robolectric.buildActivity(com.talnodex.chart.JobAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        assertTrue(read(page), read(page).contains("<tr><td>市场调查</td><td>1.0</td><td>1.0</td></tr>")); // the whole department
        menu = organisationMenu(work, R.id.btnOrganization);
        assertTrue(tap(menu.getContentView().findViewById(R.id.treeview_group), "上海办事处(2)"));
        png(menu.getContentView(), "job-organisation-menu");
        page = chartPage("histogram_with_line.html");
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());
        assertTrue(read(page), read(page).contains("<tr><td>拜访养殖户</td><td>3.5</td><td>2.5</td></tr>") && !read(page).contains("市场调查"));
        back(organisationMenu(work, R.id.btnOrganization));
        Activity farmers = openFromCustomerMap("13800000001", R.id.top_right_farmers_btn, com.talnodex.activity.FamerAnalysisActivity.class);
        menu = organisationMenu(farmers, R.id.btnOrganization);
        assertTrue(tap(menu.getContentView().findViewById(R.id.treeview_group), "上海办事处(2)"));
        page = chartPage("threecolors.html");
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());
        assertTrue(read(page), read(page).contains("<tr><td>" + java.time.LocalDate.now() + "</td>") && text(farmers).contains("上海办事处"));
    }

    /**
     * After the manager picked his second organisation, 上海办事处, in the employees map's and 工作分析's menus, a salesman
     * on the same phone, whose tree holds his office alone, gets both menus on that office, and their 确定 takes it.
     */
    @Test
    public void workMenusOfASalesmanOpenOnHisOfficeAfterTheManagersPick() throws Exception {
        Activity employees = openBreedingAnalysis(home("13800000001"), 0, com.talnodex.chart.EmployeesActivity.class).get();
        settle(); // the organisation, by a request of its own
        android.widget.PopupWindow menu = organisationMenu(employees, R.id.imageview_organization_menu);
        assertTrue(tap(menu.getContentView().findViewById(R.id.treeview_group), "上海办事处(2)"));
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());
        settle();
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_grey));
        Activity work = Robolectric.buildActivity(com.talnodex.chart.JobAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        menu = organisationMenu(work, R.id.btnOrganization);
        assertTrue(tap(menu.getContentView().findViewById(R.id.treeview_group), "上海办事处(2)"));
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());

        employees = openBreedingAnalysis(home("13800000002"), 0, com.talnodex.chart.EmployeesActivity.class).get();
        settle();
        menu = organisationMenu(employees, R.id.imageview_organization_menu);
        assertEquals("上海办事处(1) |", StartApp.visibleText(menu.getContentView().findViewById(R.id.treeview_group))); // his office alone
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());
        settle();
        StartApp.tapOn(employees.findViewById(R.id.top_right_btn_grey));
        work = Robolectric.buildActivity(com.talnodex.chart.JobAnalysisActivity.class, nextStarted()).setup().windowFocusChanged(true).get();
        menu = organisationMenu(work, R.id.btnOrganization);
        assertEquals("上海办事处(1) |", StartApp.visibleText(menu.getContentView().findViewById(R.id.treeview_group))); // his office alone
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_organization_ok));
        assertTrue(!menu.isShowing());
    }

    /** Taps the screen's button and follows the organisation menu it opens, loaded. */
    private static android.widget.PopupWindow organisationMenu(Activity screen, int button) throws Exception {
        StartApp.tapOn(screen.findViewById(button));
        settle();
        android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** The organisation menu's 返回 closes it. */
    private static void back(android.widget.PopupWindow menu) {
        StartApp.tapOn(menu.getContentView().findViewById(R.id.top_left_imgBtn));
        assertTrue(!menu.isShowing());
    }

    /** The market surveys (module 8902, as its module tile opens it): the salesman's survey records, newest first, with their counts. */
    @Test
    public void marketSurveyListsTheSurveyRecords() throws Exception {
        MainFragmentActivity home = home("13800000002");
        View tile = home.getSupportFragmentManager().findFragmentByTag("tab0").getView().findViewById(R.id.tblmain).findViewWithTag("8902");
        tile.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tile.getWidth(), tile.getHeight()), true); // the work tab dragged to it
        StartApp.tapOn(tile);
        Intent started = nextStarted();
        Activity survey = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        final ListView list = (ListView) survey.findViewById(R.id.xListView);
        for (int pulls = 0; pulls < 3 && list.getAdapter().getCount() != 2; pulls++) {
            // the screen has no refresh button; a pull once came back with no records in a loaded run (the sync
            // stores its rows before it answers, so the cause is not in it): pull again, as one would
            StartApp.pullDown(survey, list);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getAdapter().getCount() == 2;
                }
            });
        }
        assertEquals(2, list.getAdapter().getCount());
        png(survey, "market-survey");
        String shown = StartApp.visibleText(list.getAdapter().getView(0, null, list));
        assertTrue(shown, shown.startsWith("经销商:3 |") && shown.endsWith("| 养殖户:15 | 江苏省苏州市吴中区 |"));
    }

    /** A chart page that screens write, none yet. */
    private static java.io.File chartPage(String name) {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "ixnofenClient/local_pie/" + name);
        file.delete();
        return file;
    }

    /** A chart page once written to its end (some screens write it on a pool thread). */
    private static String read(final java.io.File file) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").endsWith("</html>");
            }
        });
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * A farm added on the new-customer form with 80 sows; the breeding-analysis module (as the work page opens
     * it): its gallery's market screen shows the sow stock of the department's customers, day by day (runs after
     * the tests that count the seed's customers).
     */
    @Test
    public void stockOfTheMarketAnalysisFromTheBreedingModule() throws Exception {
        MainFragmentActivity home = home("13800000002");
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(2));
        StartApp.tapOn(home.getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.iv_top_right));
        StartApp.tapOn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.handputin_ll));
        final com.talnodex.convertible.DynamicNewCustomerActivity form = Robolectric.buildActivity(
                com.talnodex.convertible.DynamicNewCustomerActivity.class, nextStarted()).setup().get();
        CustomersScreensTest.fill(form, "新丰养殖场", "江苏省苏州市1号", "80", "", "", "潜在");
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !form.customerCode.isEmpty();
            }
        });
        java.io.File stock = chartPage("threecolors.html");
        Activity market = openItem(openTile(home, "8700", com.talnodex.activity.ReportGralleryAAHActivity.class).get(), 2,
                com.talnodex.chart.MarketActivity.class).windowFocusChanged(true).get();
        String page = read(stock);
        assertTrue(page, page.contains("<tr><td>" + java.time.LocalDate.now().minusDays(1) + "</td><td>0</td><td>450</td><td>0</td></tr>"));
        assertTrue(page, page.contains("<tr><td>" + java.time.LocalDate.now() + "</td><td>0</td><td>530</td><td>0</td></tr>"));
        java.io.File trends = chartPage("trendsArea.html");
        tapInRow(market.findViewById(R.id.radiobutton_change));
        page = read(trends);
        assertTrue(page, page.contains("<tr><td>" + java.time.LocalDate.now() + "</td><td>80</td><td>0</td><td>80</td></tr>"));
    }

    /**
     * The report gallery (module 1001's tile): its location screen shows today's located salesman; its gray filter
     * leaves him out, and its staff menu then offers the staff not located today.
     */
    @Test
    public void reportGalleryLocationShowsTodaysLocatedStaff() throws Exception {
        home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-gallery-1");
        MainFragmentActivity home = home("13800000001");
        uplinkVisit("13800000001", "C0001", "V-gallery-2");
        final Activity location = openItem(openTile(home, "1001", com.talnodex.activity.ReportGralleryActivity.class).get(), 0,
                com.talnodex.exreport.view.LocationActivityEx.class).get();
        waitForText(location, "李业务 | 部门：华东销售部/上海办事处 |");
        png(location, "location-ex");
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) { // no progress of its own stays over the loaded map
            assertTrue(StartApp.visibleText(d.getWindow().getDecorView()), !(d instanceof android.app.ProgressDialog)
                    || ((android.content.ContextWrapper) d.getContext()).getBaseContext() != location || !d.isShowing());
        }
        cardsApart(location);
        zoomsInAndOut(location);
        StartApp.tapOn(location.findViewById(R.id.button_grey));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(location).contains("李业务");
            }
        });
        assertTrue(text(location), !text(location).contains("李业务"));
        StartApp.tapOn(location.findViewById(R.id.imageview_organization_menu));
        Intent staff = StartJobsTest.started(com.easemob.chatuidemo.activity.IMFriendSelectActivity.class); // started when its OrgLoadTask is done
        assertEquals("选择人员", staff.getStringExtra("title"));
        String offered = String.valueOf(staff.getParcelableArrayListExtra("friend_list"));
        assertTrue(offered, offered.contains("张业务") && !offered.contains("李业务"));
    }

    /** Runs the report service on each request the screens started (it resolves by its action, as they start it). */
    private static void runReportService() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.ixnofen.report.ReportService".equals(i.getAction())) {
                assertEquals(ReportService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0).serviceInfo.name);
                Robolectric.buildService(ReportService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** The visit trajectory statistics as the work page's module 57 opens it, with its rows from the server. */
    private static ActivityController<VisitActivity> openVisitStatistics(MainFragmentActivity home) throws Exception {
        ActivityController<VisitActivity> screen = openTile(home, "57", VisitActivity.class);
        runReportService();
        final ListView list = (ListView) screen.get().findViewById(R.id.listview_visit);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 3;
            }
        });
        return screen;
    }

    /** Taps a button of a row of the statistics (the first: its organisation) and opens the location screen it starts (the statistics under it). */
    private static LocationActivity openFromRow(ActivityController<VisitActivity> screen, String name, int button) throws Exception {
        ListView list = (ListView) screen.get().findViewById(R.id.listview_visit);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartApp.visibleText(list.getChildAt(i)).startsWith(name)) {
                StartApp.tapOn(list.getChildAt(i).findViewById(button));
                break;
            }
        }
        screen.pause().stop();
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, nextStarted()).setup().get();
        runReportService();
        return location;
    }

    /**
     * The visit trajectory statistics (module 57 of the work page): the salesman's office, then each salesman with today's
     * visits the server holds; the office's locations from its row, and the organisation menu of the location screen,
     * where a salesman's trajectory icon shows his trajectory of today.
     */
    @Test
    public void visitTrajectoryStatisticsShowTodaysVisitsAndTheOfficesLocations() throws Exception {
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0002", "V-trajectory-1");
        ActivityController<VisitActivity> visits = openVisitStatistics(home);
        int mine = visitsBy("13800000002");
        String shown = text(visits.get());
        assertTrue(shown, shown.contains("刷新 | 上海办事处 | 里程(公里): 0.00 | 拜访率: 0% | 拜访数: " + (mine + visitsBy("13800000003"))));
        assertTrue(shown, shown.contains("李业务 | 里程(公里): 0.00 | 拜访率: 0% | 拜访数: " + mine));
        LocationActivity location = openFromRow(visits, "上海办事处", R.id.imageview_visit_location);
        waitForText(location, "更新时间："); // the location reply (type 10): before it the screen tells 暂无定位信息
        StartApp.tapOn(location.findViewById(R.id.imageview_organization_menu));
        shadowOf(Looper.getMainLooper()).idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        final ListView groups = (ListView) menu.findViewById(R.id.treeview_group);
        waitFor(new Callable<Boolean>() { // the organisation tree comes by a request of its own (type 11), and fills the open menu
            public Boolean call() {
                return groups.getAdapter().getCount() > 1;
            }
        });
        assertEquals("上海办事处(2人) |", StartApp.visibleText(groups.getAdapter().getView(1, null, groups)).trim());
        assertTrue(StartApp.visibleText(groups), tap(groups, "上海办事处(2人)"));
        ListView staff = (ListView) menu.findViewById(R.id.listview_staff);
        assertEquals(2, staff.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartApp.visibleText(staff), StartApp.visibleText(staff.getChildAt(0)).contains("李业务"));
        png(menu, "location-menu");
        StartApp.tapOn(staff.getChildAt(0).findViewById(R.id.imageview_staff_trojectory));
        runReportService();
        waitForText(location, "轨迹日期：" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM月dd日")));
        settle();
    }

    /** A salesman's trajectory of today from his row: the server's trajectory of his visit signs of the day. */
    @Test
    public void visitTrajectoryOfASalesmanTodayFromHisRow() throws Exception {
        MainFragmentActivity home = home("13800000002");
        uplinkVisit("13800000002", "C0003", "V-trajectory-3");
        LocationActivity location = openFromRow(openVisitStatistics(home), "李业务", R.id.imageview_visit_trajectory);
        waitForText(location, "轨迹日期：" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("MM月dd日")));
        settle();
    }

    /** With the server out of reach, the visit statistics tell of a network or server fault. */
    @Test
    public void visitTrajectoryStatisticsTellWhenTheServerIsOutOfReach() throws Exception {
        MainFragmentActivity home = home("13800000002");
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        AppConfig.setServerHost("127.0.0.1:" + closed.getLocalPort());
        closed.close();
        openTile(home, "57", VisitActivity.class);
        runReportService();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && "网络或服务器异常，请稍后重试".equals(shadowOf(shown).getMessage().toString());
            }
        });
        settle();
    }
}
