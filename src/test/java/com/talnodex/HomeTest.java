/*
 * Robolectric tests that take the app from its start, through login and the start-up download, to
 * the home screen, then check its bottom bar, its tabs and what they open. One stub server on a
 * free port serves every test in the class. It is started before any test and stopped after the
 * last, so state it keeps carries from one test to the next. Each test gets a fresh home screen
 * through openHome, which must point the app at the server before logging in. Taps go to real
 * views, and the screens the app starts are caught as intents and checked or built by hand.
 */
package com.talnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talnodex.activity.GuideExplainActivity;
import com.talnodex.activity.IMSearchActivity;
import com.talnodex.activity.IMWorkSendMessageActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.convertible.TsTabActivity;
import com.talnodex.fragment.MyWorkFragment;
import com.talnodex.sales.R;
import com.talnodex.userdefined.order.OrderManagerActivity;
import com.talnodex.widget.GuideDialog2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The home screen: after a login and the start-up download it opens with its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Static because JUnit's class-level hooks are static. openHome reads it, so it is set before
     * any test runs.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed, and openHome asks for the address with host() instead of assuming a
        // fixed one.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** From the app's start, through login (owner's account) and the start-up download, to the home screen. */
    static MainFragmentActivity openHome(StubServer server) throws Exception {
        // This must come before the login, so that every request of the start-up flow goes to the
        // stub server and not to the configured host.
        AppConfig.setServerHost(server.host());
        return StartApp.toHome("13800000001", "abc123");
    }

    @Test
    public void loginAndSyncOpenTheHomeScreenOnItsFirstTab() throws Exception {
        MainFragmentActivity home = openHome(server);
        LinearLayout bar = (LinearLayout) home.findViewById(R.id.main_bottom_bar);
        // The bar's expected order. Tests below tap the bar by index (2, 4 and 6), so adding a tab
        // anywhere shifts every later index.
        String[] titles = {"工作", "拜访", "客户", "报表", "更多", "消息", "工作圈"};
        assertEquals(titles.length, bar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) bar.getChildAt(i)).getText().toString());
        }
        // Tab fragments are tagged "tab" plus their bar index, which the tab1, tab4 and tab6
        // lookups in this class rely on.
        Fragment first = home.getSupportFragmentManager().findFragmentByTag("tab0");
        assertTrue(first instanceof MyWorkFragment);
        assertTrue(first.isVisible());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("tab1")); // a tab is made when first opened
    }

    /** Turned (made anew from its saved state), the home screen keeps one fragment a tab opened, and shows one. */
    @Test
    public void aTurnedHomeScreenKeepsOneFragmentATab() throws Exception {
        // A controller built from the home screen's own intent, so the test can drive recreate();
        // setup() takes it through create, start and resume.
        ActivityController<MainFragmentActivity> home = Robolectric.buildActivity(MainFragmentActivity.class, openHome(server).getIntent()).setup();
        // Index 4 is the fifth entry of the bar. After this tap, tab0 from the start and tab4 both
        // exist.
        StartApp.tapOn(((LinearLayout) home.get().findViewById(R.id.main_bottom_bar)).getChildAt(4));
        home.recreate();
        // Fragment restoration after recreate() is posted to the main looper, so it is idled
        // before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        for (Fragment tab : home.get().getSupportFragmentManager().getFragments()) {
            shown += tab.isVisible() ? 1 : 0;
        }
        // A count of exactly two shows that the saved fragments were restored and not joined by
        // fresh copies.
        assertEquals(2, home.get().getSupportFragmentManager().getFragments().size()); // 工作 and 更多
        assertEquals(1, shown);
    }

    /** The work tab's tiles are the synced module groups; a tile opens its module's screen. */
    @Test
    public void workTabTilesOpenTheirModules() throws Exception {
        MainFragmentActivity home = openHome(server);
        TableLayout table = (TableLayout) home.getSupportFragmentManager().findFragmentByTag("tab0").getView()
                .findViewById(R.id.tblmain);
        TableRow firstRow = (TableRow) table.getChildAt(0);
        // The first row holds three tiles, and its first tile's name is checked by text.
        assertEquals(3, firstRow.getChildCount());
        assertEquals("今日拜访", ((TextView) firstRow.getChildAt(0).findViewById(R.id.module_name)).getText().toString());
        // Each tile's view tag is its module id. Every listed id must have a tile, and module 84
        // must have none.
        for (String id : new String[]{"29", "27", "33", "40", "53", "54", "55", "56", "57", "1000", "1001", "201", "203",
                "205", "5", "6", "8700", "8800", "8901", "8902", "8903", "8904", "34"}) {
            assertNotNull("tile " + id, table.findViewWithTag(id));
        }
        assertNull(table.findViewWithTag("84"));

        // tapTile scrolls first, because a tile below the fold would not take the tap.
        tapTile(table, "40");
        Intent started = StartJobsTest.started(OrderManagerActivity.class);
        // The tapped module's id travels to the started screen as the btntag extra.
        assertEquals("40", started.getStringExtra("btntag"));
        // Robolectric does not launch started activities itself, so the order screen is built from
        // the captured intent to check its title.
        OrderManagerActivity orders = Robolectric.buildActivity(OrderManagerActivity.class, started).setup().get();
        assertEquals("订单", ((TextView) orders.findViewById(R.id.top_activity_name)).getText().toString());
        tapTile(table, "34");
        assertEquals("34", StartJobsTest.started(TsTabActivity.class).getStringExtra("btntag"));
    }

    /** A finger drags the work tab up until the module's tile shows whole, then taps it. */
    private static void tapTile(TableLayout table, String module) {
        // The gesture is sent to the root view so that it passes through the whole view tree, as a
        // real touch would.
        View tile = table.findViewWithTag(module), window = tile.getRootView();
        android.graphics.Rect shown = new android.graphics.Rect();
        // At most ten drags. The loop stops once the visible rect is as tall as the tile, so a
        // tile already shown whole gets no drag at all.
        for (int i = 0; i < 10 && !(tile.getGlobalVisibleRect(shown) && shown.height() == tile.getHeight()); i++) {
            // Each drag runs from three quarters to one quarter of the window height. For a window
            // 1600 px tall that is 1200 to 400, or 80 px for each of the ten steps.
            float x = window.getWidth() / 2f, from = window.getHeight() * 3 / 4f, to = window.getHeight() / 4f;
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int step = 1; step <= 10; step++) {
                window.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
            }
            window.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_MOVE, x, to, 0)); // held still: no fling
            window.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, to, 0));
            // A second of looper time lets any settling scroll end before the visibility check
            // runs again.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        // The tap comes even if ten drags did not show the tile whole.
        StartApp.tapOn(tile);
    }

    /** The work circle tab shows its header (the user's name) above the posts the server holds; its add button offers a photo post, its header a search. */
    @Test
    public void workCircleTabOpensTheCircleScreens() throws Exception {
        MainFragmentActivity home = openHome(server);
        StartApp.tapOn(((LinearLayout) home.findViewById(R.id.main_bottom_bar)).getChildAt(6));
        // Tab 6 is made only now, by the tap above, so its view is looked up after it.
        final View circle = home.getSupportFragmentManager().findFragmentByTag("tab6").getView();
        // The posts come from the server asynchronously, so the visible text is read afresh on
        // each poll until the post appears.
        StartJobsTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.visibleText(circle).contains("本周华东区新增客户3家");
            }
        });
        // The visible text is the failure message, so a mismatch shows what was on screen.
        assertTrue(StartApp.visibleText(circle), StartApp.visibleText(circle).contains("王经理 | 华东销售部"));
        assertTrue(StartApp.visibleText(circle), StartApp.visibleText(circle).contains("本周华东区新增客户3家，大家继续加油！"));

        StartApp.tapOn(circle.findViewById(R.id.imageview_add_imwork));
        // The add button opens a PopupWindow and not a dialog, so the shadow application hands
        // back the latest one.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        StartApp.tapOn(menu.getContentView().findViewById(R.id.btn_take_photo));
        // The photo choice starts the send screen in mode 1. A missing extra reads as 0, so the
        // assertion also fails when the extra is absent.
        assertEquals(1, StartJobsTest.started(IMWorkSendMessageActivity.class).getIntExtra("intent_start_mode", 0));
        StartApp.tapOn(circle.findViewById(R.id.im_search));
        IMSearchActivity search = Robolectric.buildActivity(IMSearchActivity.class, StartJobsTest.started(IMSearchActivity.class)).setup().get();
        assertEquals("search_work", search.getIntent().getStringExtra("search_what"));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // laid out
        View picture = search.findViewById(R.id.iv_default_work);
        // The work search shows the work picture and hides the chat one;
        // contactSearchFindsAFriendByNameAndOpensIt in ImScreensTest checks the reverse.
        assertTrue(picture.isShown() && picture.getHeight() > 0 && !search.findViewById(R.id.iv_default_chat).isShown());
        CustomersScreensTest.png(search, "circle-search-default");
    }

    /** A tab's first-use work waits until the user opens it: the work tab shows no other tab's guide; 客户 opens its guide, 更多 names the industry and hides what its version hides. */
    @Test
    public void aTabsFirstShownWorkRunsWhenTheTabIsOpened() throws Exception {
        MainFragmentActivity home = openHome(server);
        // Opening home must show no GuideDialog2 from any tab.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof GuideDialog2);
        }
        // This drains every intent started so far and checks that none was the guide screen. Later
        // nextStarted calls therefore see only what the taps below start.
        for (Intent started = StartJobsTest.nextStarted(); started != null; started = StartJobsTest.nextStarted()) {
            assertFalse(started.getComponent().getClassName().equals(GuideExplainActivity.class.getName()));
        }
        LinearLayout bar = (LinearLayout) home.findViewById(R.id.main_bottom_bar);
        StartApp.tapOn(bar.getChildAt(2));
        // Index 2 is the third bar entry, and its first opening starts the guide screen next.
        assertEquals(GuideExplainActivity.class.getName(), StartJobsTest.nextStarted().getComponent().getClassName());
        StartApp.tapOn(bar.getChildAt(4));
        View more = home.getSupportFragmentManager().findFragmentByTag("tab4").getView();
        // The more tab names the industry in its hangye_name text.
        assertEquals("快消", ((TextView) more.findViewById(R.id.hangye_name)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.changeExperience).getVisibility()); // the official version hides the switch
    }
}
