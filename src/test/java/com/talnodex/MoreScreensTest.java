/*
 * Walks the 更多 tab's screens and the work tab's module tiles end to end under Robolectric, with
 * the app talking to a StubServer whose stored data the tests read back to check uploads,
 * integral, warnings and promotions. Most tests log in through home, which drains first-use guide
 * intents, then reach screens by tapping rows or tiles and building each started activity by hand
 * through openNext or startedForResult. A custom TabHost shadow lets TabActivity screens show
 * their tabs. Helpers fake touch gestures, scroll views into sight and poll with await until
 * asynchronous work lands. The server is shared by the class's tests, so values such as integral
 * are read from it rather than fixed.
 */
package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.talnodex.activity.ChooseSetMealActivity;
import com.talnodex.activity.OrderConfirmActivity;
import com.talnodex.activity.PayFailActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.service.AutoDistrubService;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.setting.DownloadSettingActivity;
import com.talnodex.userdefined.setting.NoDisturbMode;
import com.talnodex.userdefined.setting.PurchaseActivity;
import com.talnodex.userdefined.setting.SelfInfoActivity;
import com.talnodex.userdefined.setting.VerifyPasswordActivity;
import com.talnodex.userdefined.setting.ResetPasswordActivity;
import com.talnodex.userdefined.setting.GestureManagerActivity;
import com.talnodex.userdefined.setting.PersonalCenterActivity;
import com.talnodex.userdefined.setting.SelectPhotoActivity;
import com.talnodex.userdefined.setting.HeadSettingActivity;
import com.talnodex.activity.GestureEditActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.PersonInfoActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.userdefined.promotion.apply.PromotionsActivity;
import com.talnodex.userdefined.promotion.execute.SalesExecutiveActivity;
import com.talnodex.userdefined.order.OrderManagerActivity;
import com.talnodex.userdefined.photomessage.PhotoMessageActivity;
import com.talnodex.activity.InviteFriend;
import com.talnodex.activity.UserFeedbackActivity;
import com.talnodex.userdefined.about.AboutActivity;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.upload.dao.DefaultRequestDao;
import com.talnodex.util.storage.PreferenceHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The more part's screens: purchase, notices, settings, notice detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = MoreScreensTest.TabHostShowingItsTabs.class)
public class MoreScreensTest {

    /**
     * The host's part of a TabActivity's tabs, which Robolectric's TabHost only records: a device's
     * TabHost puts a labelled tab's indicator (the theme's tab_indicator, the label in
     * android:id/title) in the tab widget, marks the current one there, and shows the current tab's
     * activity window in the tab content, which is then the current view (the test puts it there).
     */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class TabHostShowingItsTabs extends org.robolectric.shadows.ShadowTabHost {
        /**
         * The real TabHost behind this shadow; its context is the TabActivity whose tab content
         * getCurrentView reads.
         */
        @org.robolectric.annotation.RealObject
        private android.widget.TabHost host;

        @org.robolectric.annotation.Implementation
        protected void addTab(android.widget.TabHost.TabSpec spec) {
            // super records the spec first; only a spec with a label and no indicator view then
            // gets a platform tab_indicator, looked up by name in the system resources, with the
            // label in android:id/title, added to the tab widget. Specs with their own indicator
            // view add nothing to the widget here.
            super.addTab(spec);
            if (shadowOf(spec).getIndicatorAsView() == null) {
                String label = shadowOf(spec).getIndicatorLabel();
                View tab = android.view.LayoutInflater.from(host.getContext()).inflate(
                        android.content.res.Resources.getSystem().getIdentifier("tab_indicator", "layout", "android"), getTabWidget(), false);
                ((TextView) tab.findViewById(android.R.id.title)).setText(label);
                getTabWidget().addView(tab);
            }
        }

        @org.robolectric.annotation.Implementation
        protected void setCurrentTab(int index) {
            // Only indices that have an indicator view in the widget are passed to
            // TabWidget.setCurrentTab; super records the index either way.
            if (index < getTabWidget().getTabCount()) {
                getTabWidget().setCurrentTab(index);
            }
            super.setCurrentTab(index);
        }

        @org.robolectric.annotation.Implementation
        protected View getCurrentView() {
            // openTab puts the tab activity's decor view in the tab content as its first child, so
            // that view is reported as current; until then the shadow's own answer is used.
            ViewGroup content = (ViewGroup) ((Activity) host.getContext()).findViewById(android.R.id.tabcontent);
            return content.getChildCount() > 0 ? content.getChildAt(0) : super.getCurrentView();
        }
    }

    /** The activity of the TabActivity's tab, put in its tab content as the host does. */
    private static Activity openTab(Activity tabs, String tag, Class<? extends Activity> screen) {
        android.widget.TabHost host = ((android.app.TabActivity) tabs).getTabHost();
        // The tag's spec holds the intent the TabActivity set as that tab's content, and it must
        // name the expected screen.
        Intent intent = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built through create, start, postCreate and resume but not visible(), because its decor
        // view is attached under the host's tab content below instead of being shown as a window
        // of its own.
        Activity tab = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().get();
        ((ViewGroup) tabs.findViewById(android.R.id.tabcontent)).addView(tab.getWindow().getDecorView());
        return tab;
    }

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class: tests share its stored accounts and uplinks, which is
        // why several of them read values back from it instead of expecting fixed numbers.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        // Stops whichever server the field holds last, including the one the password test starts
        // again.
        server.stop();
    }

    /** Each test's app has its own preference files: the holders of an earlier test's "share_session" are forgotten. */
    @Before
    public void forgetPreferenceHolders() throws Exception {
        // Both helpers' static instance fields are cleared so this test's code gets holders made
        // for its own application.
        VisitsScreensTest.forget(PreferenceHelper.class, "instance");
        VisitsScreensTest.forget(com.talnodex.util.db.SharedPreferenceTools.class, "instance");
    }

    /** The home screen, reached from the app's start as a user goes, logged in with the account. */
    private static Activity home(String account) throws Exception {
        // Set before every login because AppConfig keeps the host statically across tests.
        AppConfig.setServerHost(server.host());
        // Every login here uses the password abc123, and the password test restarts the server so
        // later logins with it still work.
        Activity home = StartApp.toHome(account, "abc123");
        // Each nextStarted call yields one started intent; looping until null leaves none from the
        // login, so the next openNext sees only what the test's own taps start.
        while (nextStarted() != null) {
            // the first-use guides are no answer to a test
        }
        return home;
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get(); // the screen in front has the window focus, as on a device
    }

    private static Activity openNext(Class<? extends Activity> screen) {
        // Takes one started intent and fails unless it targets the given screen, then opens it;
        // tests chain taps and openNext to follow the app's own navigation.
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    /** The home screen on one of its tabs, as the app opens it after the login. */
    private static Activity tab(int index) throws Exception {
        // Every call logs in again. The index counts the bottom bar's children from 0, so 4 is the
        // 更多 tab and 3 the report tab used by the plugin test.
        Activity home = home("13800000001");
        // The tab switch can start first-use guides as well, drained the same way as after the
        // login.
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(index));
        while (nextStarted() != null) {
            // the first-use guides are no answer to a test
        }
        return home;
    }

    private static Activity moreTab() throws Exception {
        return tab(4);
    }

    /** The screen that a row of the 更多 tab opens. */
    private static Activity fromMore(int row, Class<? extends Activity> screen) throws Exception {
        // row is a view id on the 更多 tab, reached after a fresh login each time.
        StartApp.tapOn(moreTab().findViewById(row));
        return openNext(screen);
    }

    /** The screen that a module's tile on the work tab opens, once the login's sync has brought the modules. */
    private static Activity fromTile(String module, Class<? extends Activity> screen) throws Exception {
        // Logs in afresh with the first test account before looking for the tile.
        return tile(home("13800000001"), module, screen);
    }

    private static Activity tile(final Activity home, final String module, Class<? extends Activity> screen) throws Exception {
        // Tiles appear once the login's sync has stored the modules, so the wait is for a view
        // tagged with the module code inside tblmain.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.tblmain).findViewWithTag(module) != null;
            }
        });
        View tile = home.findViewById(R.id.tblmain).findViewWithTag(module);
        // The tile may lie below the scroll view's edge, so it is dragged fully into sight first
        // and the tap lands on it.
        dragIntoView(tile);
        StartApp.tapOn(tile);
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Once an intent is found the left side short-circuits and nextStarted is not
                // called again; await calls the condition once more after waitFor, and without
                // this guard that call could replace the intent with null or with a later one.
                return next[0] != null || (next[0] = nextStarted()) != null;
            }
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return open(screen, next[0]);
    }

    /** Fingers 0 and 1 on the view's window at (x0, y0) and (x1, y1); finger 0 left out where x0 is NaN (it was lifted). */
    private static void fingers(View view, int action, float... at) {
        // Pointer ids follow the pair's position in at: values 0 and 1 are finger 0, values 2 and
        // 3 finger 1. A NaN x drops that finger but keeps the others' ids, so fingers(v, MOVE,
        // NaN, 0, x, y) sends one pointer that still has id 1.
        java.util.List<android.view.MotionEvent.PointerProperties> ids = new java.util.ArrayList<>();
        java.util.List<android.view.MotionEvent.PointerCoords> coords = new java.util.ArrayList<>();
        // id * 2 < at.length visits one finger per pair, so four values give ids 0 and 1.
        for (int id = 0; id * 2 < at.length; id++) {
            if (!Float.isNaN(at[id * 2])) {
                android.view.MotionEvent.PointerProperties p = new android.view.MotionEvent.PointerProperties();
                p.id = id;
                p.toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
                android.view.MotionEvent.PointerCoords c = new android.view.MotionEvent.PointerCoords();
                c.x = at[id * 2];
                c.y = at[id * 2 + 1];
                c.pressure = 1;
                c.size = 1;
                ids.add(p);
                coords.add(c);
            }
        }
        // Dispatched at the root view, so coordinates are in window space. The event has the
        // current time, no meta or button state, precision 1 and the touchscreen source, and the
        // looper is idled so any work the gesture posts runs before the next step.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, ids.size(),
                ids.toArray(new android.view.MotionEvent.PointerProperties[0]), coords.toArray(new android.view.MotionEvent.PointerCoords[0]),
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's slow drag up the scrolling screen that holds the view, far enough that all of the view shows. */
    private static void dragIntoView(View view) {
        // Climbs to the nearest ScrollView ancestor, which the view must have.
        View scroller = view;
        while (!(scroller instanceof android.widget.ScrollView)) {
            scroller = (View) scroller.getParent();
        }
        int[] at = new int[2], box = new int[2];
        view.getLocationInWindow(at);
        scroller.getLocationInWindow(box);
        // How far the view's bottom lies below the scroller's bottom in window coordinates: a view
        // ending at 1300 in a scroller ending at 1200 gives 100, while zero or less means it
        // already shows fully.
        int lift = at[1] + view.getHeight() - (box[1] + scroller.getHeight());
        if (lift <= 0) {
            return;
        }
        // A ScrollView does not scroll the first touch-slop pixels of a drag, so the slop is
        // added, plus 10 px of margin; with a slop of 8 the 100 above becomes 118.
        lift += android.view.ViewConfiguration.get(scroller.getContext()).getScaledTouchSlop() + 10;
        // The finger goes down at the scroller's horizontal middle, 5 px above its bottom edge.
        float x = box[0] + scroller.getWidth() / 2f, y = box[1] + scroller.getHeight() - 5;
        View window = scroller.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves up in 10 px steps 100 ms apart, capped at lift: for 118 the loop runs while moved
        // is below 128, giving moves at 10, 20 … 110 and a last one clamped to 118.
        for (int moved = 10, t = 100; moved < lift + 10; moved += 10, t += 100) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, t, android.view.MotionEvent.ACTION_MOVE, x, y - Math.min(moved, lift), 0));
        }
        // The release comes long after the last move at the same spot.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100000, android.view.MotionEvent.ACTION_UP, x, y - lift, 0)); // held still: no fling
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // the scroll settles
    }

    /** Waits for the condition and fails when it never holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // waitFor's return is not taken as success: the condition is called once more and
        // asserted, so one that never became true fails the test here.
        waitFor(condition);
        assertTrue(condition.call());
    }

    /** Whether a text view on the screen shows the words. */
    private static boolean shows(View view, String words) {
        // A match needs a TextView that is shown, meaning it and all its ancestors are visible,
        // and whose text contains the words; otherwise the search goes depth-first through a
        // group's children.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(words)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), words)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper for 3 s: the screens' later answers are handled here, not in the next test (whose windows they don't know). */
    private static void settle() throws Exception {
        // The deadline is wall-clock time three seconds ahead, so waitFor keeps polling for that
        // long whatever scheduler time passes meanwhile.
        final long settled = System.currentTimeMillis() + 3000;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });
    }

    /** The page at the address, fetched as a web view fetches it (HTML). */
    private static String fetch(String url) throws Exception {
        // A plain HTTP request to the same URL the WebView was given, whose content type must
        // start with text/html.
        java.net.URLConnection c = new java.net.URL(url).openConnection();
        assertTrue(c.getContentType().startsWith("text/html"));
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static String loaded(Activity screen) throws Exception {
        // Robolectric's WebView only records the URL it was asked to load, so the page is fetched
        // here to check what the server serves there.
        return fetch(shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theInvitationCodeHelpPageOpensFromRegistrationInItsWebView() throws Exception {
        com.talnodex.util.UserSession.clearAllUserData(); // a first start: splash, welcome, login, its 注册
        AppConfig.setServerHost(server.host());
        // The splash starts with no intent, as from the launcher, and 3 s of looper time pass
        // before the welcome screen's intent is read.
        Robolectric.buildActivity(com.talnodex.splash.SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(3, java.util.concurrent.TimeUnit.SECONDS);
        StartApp.tapOn(openNext(com.talnodex.userdefined.welcome.MainWelcomeActivity.class).findViewById(R.id.btn_wel_regist)); // the login screen's 注册 is hidden by its code
        StartApp.tapOn(openNext(com.talnodex.user.register.GetVerifyCodeActivity.class).findViewById(R.id.invitation_code_img));
        // The help screen's WebView URL must serve a page with the invitation code heading.
        assertTrue(loaded(openNext(com.talnodex.activity.InvitationCodeDescActivity.class)).contains("<h3>什么是邀请码</h3>"));
    }

    @Test
    public void anIntegralTasksPageOpensFromTheWaysToEarnIntegral() throws Exception {
        // From the person row through the integral screen and its ways to earn, then to the visit
        // task's detail page.
        StartApp.tapOn(fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class).findViewById(R.id.person_integral));
        StartApp.tapOn(openNext(com.talnodex.activity.MyIntegralActivity.class).findViewById(R.id.my_integral_howto_earn_integral_layout));
        StartApp.tapOn(openNext(com.talnodex.activity.TodayTaskRewardActivity.class).findViewById(R.id.visit_customer_layout));
        String page = loaded(openNext(com.talnodex.activity.TaskDetailContUseActivity.class));
        assertTrue(page.contains("<h3>客户拜访</h3><p>今日未完成</p><p>完成可得积分，本项积分：10</p>"));
        settle();
    }

    @Test
    public void manualSyncOnTheMoreTabSyncsWithTheServerAndSaysItIsDone() throws Exception {
        StartApp.tapOn(moreTab().findViewById(R.id.setting_manual_sync)); // the base data and the login check (login mode 2)
        // The toast is compared exactly, and await fails the test if the sync never reports
        // completion.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "同步完成".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void purchaseEndsOnPayFailBecauseBillingAnswersUnpaid() throws Exception {
        // Each openNext asserts the next step of the purchase flow: the product page, the plan
        // choice, the order confirmation, then the payment failure screen.
        Activity purchase = fromMore(R.id.info_buy_official_version, PurchaseActivity.class);
        StartApp.tapOn(purchase.findViewById(R.id.immediate_open));
        Activity meal = openNext(ChooseSetMealActivity.class);
        StartApp.tapOn(meal.findViewById(R.id.confirm));
        Activity confirm = openNext(OrderConfirmActivity.class);
        StartApp.tapOn(confirm.findViewById(R.id.confirm));
        Activity fail = openNext(PayFailActivity.class);
        // The failure text must be visible somewhere in the screen's decor view.
        assertTrue(shows(fail.getWindow().getDecorView(), "支付失败"));
    }

    @Test
    public void noticeListShowsTheServersNoticesAndDetailMarksOneRead() throws Exception {
        // Tile 27 opens the notice list.
        final NoticeActivity notices = (NoticeActivity) fromTile("27", NoticeActivity.class);
        final ListView list = (ListView) notices.findViewById(R.id.publize_list);
        StartApp.pullDown(notices, notices.findViewById(R.id.publize_list_ptr)); // the screen shows the phone's notices; a pull asks the server
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // getView with no convertView builds a fresh row for position 0 from the adapter, so the
        // check does not depend on which rows the ListView has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("关于11月拜访考核的通知", ((TextView) row.findViewById(R.id.notice_title)).getText().toString());
        assertEquals("昨天", ((TextView) row.findViewById(R.id.notice_createTime)).getText().toString()); // sent yesterday 09:00
        // The on-screen child for adapter position p is child p minus the first visible position;
        // here p is 0.
        StartApp.tapOn(list.getChildAt(0 - list.getFirstVisiblePosition())); // the notice opens in its window and is marked read
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a row clicks as its pressed look ends
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "11月起每位业务员每周拜访客户不少于10家。"));
        // A new NoticeDataManager over the same screen counts unread notices, and zero means
        // opening the single notice marked it read.
        assertEquals(0, new com.talnodex.userdefined.notice.NoticeDataManager(notices).countUnread());
    }

    @Test
    public void downloadSettingAndNoDisturbModeChangeWhatTheySay() throws Exception {
        Activity self = fromMore(R.id.setting, SelfInfoActivity.class);
        StartApp.tapOn(self.findViewById(R.id.self_info_download));
        Activity download = openNext(DownloadSettingActivity.class);
        // Wi-Fi only is the starting choice.
        assertEquals(View.VISIBLE, download.findViewById(R.id.wifi_open).getVisibility());
        StartApp.tapOn(download.findViewById(R.id.wifi_3g_layout));
        assertEquals(View.VISIBLE, download.findViewById(R.id.wifi_3g_open).getVisibility());
        assertEquals(View.INVISIBLE, download.findViewById(R.id.wifi_open).getVisibility());
        // The stored download setting is "1" for Wi-Fi with mobile networks and "2" for Wi-Fi
        // only, as the two taps show.
        assertEquals("1", DownloadSettingActivity.getDownloadSetting(download));
        StartApp.tapOn(download.findViewById(R.id.wifi_layout)); // back to Wi-Fi only
        assertEquals("2", DownloadSettingActivity.getDownloadSetting(download));

        StartApp.tapOn(self.findViewById(R.id.self_info_no_disturb));
        Activity quiet = openNext(NoDisturbMode.class);
        // The time rows stay hidden until the switch is on.
        assertEquals(View.GONE, quiet.findViewById(R.id.is_show_setting_time).getVisibility());
        StartApp.tapOn(quiet.findViewById(R.id.switch_mode));
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.is_show_setting_time).getVisibility());
        StartApp.tapOn(quiet.findViewById(R.id.start_time_rl));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 22:05 before its positive button is tapped, and the label shows
        // hours and minutes with two digits each.
        picker.updateTime(22, 5);
        StartApp.tapOn(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // Idled so the dialog's callback has run before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("22:05", ((TextView) quiet.findViewById(R.id.start_time)).getText().toString());
        StartApp.tapOn(self.findViewById(R.id.self_info_no_disturb)); // the time is kept
        Activity again = openNext(NoDisturbMode.class);
        assertEquals("22:05", ((TextView) again.findViewById(R.id.start_time)).getText().toString());
    }

    /** 免打扰's hours kept as from the given minutes from now for the given hours; the screen, opened from 设置, with its switch tapped on. */
    private static Activity noDisturbSwitchedOn(int startMinutes, int hours) throws Exception {
        // Start and end are stored as HH:mm, with %tH taking the calendar and %<tM reusing it for
        // minutes. At 10:30, with 2 minutes and 12 hours, this stores 10:32 and 22:32; with -60
        // and 2 it stores 09:30 and 11:30. Only the time of day is kept, so a window can cross
        // midnight, such as 23:32 to 11:32.
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.MINUTE, startMinutes);
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("NO_DISTURB_START_TIME", String.format("%tH:%<tM", at));
        at.add(java.util.Calendar.HOUR_OF_DAY, hours);
        prefs.putString("NO_DISTURB_END_TIME", String.format("%tH:%<tM", at));
        // The hours are in the preferences before the screen opens, so the switch's tap acts on
        // them.
        StartApp.tapOn(fromMore(R.id.setting, SelfInfoActivity.class).findViewById(R.id.self_info_no_disturb));
        Activity quiet = openNext(NoDisturbMode.class);
        StartApp.tapOn(quiet.findViewById(R.id.switch_mode));
        return quiet;
    }

    @Test
    public void noDisturbHoursTurnChatAlertsOffWhenTheServicesAlarmFires() throws Exception {
        noDisturbSwitchedOn(2, 12);
        // The window starts two minutes ahead, so switching on leaves chat sound and vibration on.
        assertTrue(com.easemob.chat.EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate());
        // The service runs with the intent the app itself started it with, found by started(); the
        // scheduled alarms are searched afterwards.
        Robolectric.buildService(AutoDistrubService.class, started(AutoDistrubService.class)).create().startCommand(0, 1);
        Intent fire = null;
        // Every scheduled alarm's PendingIntent is opened and the last one with the disturb action
        // is kept; one must exist, since its service is resolved next.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(alarm.operation).getSavedIntent();
            fire = "com.talnodex.DISTURB_SERVICE_ACTION".equals(i.getAction()) ? i : fire;
        }
        // The package manager names the service that handles that intent, and that service is run
        // with it as if the alarm had fired.
        String service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(fire, 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), fire).create().startCommand(0, 2);
        assertFalse(com.easemob.chat.EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate());
    }

    @Test
    public void noDisturbSwitchedOnWithinItsHoursSilencesChatAlertsAtOnceAndOffSoundsThemAgain() throws Exception {
        Activity quiet = noDisturbSwitchedOn(-60, 2); // an hour ago to an hour ahead
        // Switching on inside the hours silences chat alerts at once, and the next tap, switching
        // off, restores them.
        assertFalse(com.easemob.chat.EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate());
        StartApp.tapOn(quiet.findViewById(R.id.switch_mode));
        assertTrue(com.easemob.chat.EMChatManager.getInstance().getChatOptions().getNotifyBySoundAndVibrate());
    }

    @Test
    public void loginPasswordIsChangedOnTheServer() throws Exception {
        Activity home = moreTab();
        StartApp.tapOn(home.findViewById(R.id.setting));
        Activity self = openNext(SelfInfoActivity.class);
        StartApp.tapOn(self.findViewById(R.id.self_info_password));
        Activity verify = openNext(VerifyPasswordActivity.class);
        ((EditText) verify.findViewById(R.id.verify_password_input)).setText("abc123");
        StartApp.tapOn(verify.findViewById(R.id.verify_password_next));
        Activity reset = openNext(ResetPasswordActivity.class);
        EditText box = (EditText) reset.findViewById(R.id.splash_input_passwords); // hidden at the start, the eye shows it and hides it again
        // The eye toggles between password masking and plain text and back.
        assertTrue(box.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        StartApp.tapOn(reset.findViewById(R.id.show_password));
        assertFalse(box.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        StartApp.tapOn(reset.findViewById(R.id.show_password));
        assertTrue(box.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        // The hint must fit on one line of the box: its measured width is at most the box's width
        // minus both total paddings.
        assertTrue(box.getPaint().measureText(box.getHint().toString()) <= box.getWidth() - box.getTotalPaddingLeft() - box.getTotalPaddingRight());
        // Five characters are refused by the app's length rule.
        box.setText("abc12");
        StartApp.tapOn(reset.findViewById(R.id.splash_next));
        assertEquals("密码需为6~20位字母数字组合", ShadowToast.getTextOfLatestToast());
        // The current password is refused as the new one.
        box.setText("abc123");
        StartApp.tapOn(reset.findViewById(R.id.splash_next));
        assertEquals("新密码不能和原密码相同！", ShadowToast.getTextOfLatestToast());
        // A valid new password; the success toast appears only after the server answers, so it is
        // polled for.
        box.setText("xyz789");
        StartApp.tapOn(reset.findViewById(R.id.splash_next));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "重置密码成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A successful change finishes the reset screen.
        assertTrue(reset.isFinishing());
        StartApp.tapOn(home.findViewById(R.id.setting_manual_sync)); // the login check with the session's password keeps the user
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "同步完成".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        StartApp.tapOn(home.findViewById(R.id.info_self_person_rl));
        StartApp.tapOn(openNext(PersonalCenterActivity.class).findViewById(R.id.person_Layout));
        assertTrue(shows(openNext(PersonInfoActivity.class).getWindow().getDecorView(), "王经理"));
        // Instrumentation drives the home screen's pause and resume directly, and the name it then
        // shows must come from the synced data.
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(home); // back on 更多 from those screens
        device.callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("王经理", ((TextView) home.findViewById(R.id.info_user_name_tv)).getText().toString());
        StartApp.tapOn(home.findViewById(R.id.setting)); // a second change, from the new password
        StartApp.tapOn(openNext(SelfInfoActivity.class).findViewById(R.id.self_info_password));
        verify = openNext(VerifyPasswordActivity.class);
        ((EditText) verify.findViewById(R.id.verify_password_input)).setText("xyz789");
        StartApp.tapOn(verify.findViewById(R.id.verify_password_next));
        reset = openNext(ResetPasswordActivity.class);
        ((EditText) reset.findViewById(R.id.splash_input_passwords)).setText("abc456");
        StartApp.tapOn(reset.findViewById(R.id.splash_next));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "重置密码成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(reset.isFinishing());
        StartApp.tapOn(home.findViewById(R.id.setting)); // a third change, to letters with the symbol ^
        StartApp.tapOn(openNext(SelfInfoActivity.class).findViewById(R.id.self_info_password));
        verify = openNext(VerifyPasswordActivity.class);
        ((EditText) verify.findViewById(R.id.verify_password_input)).setText("abc456");
        StartApp.tapOn(verify.findViewById(R.id.verify_password_next));
        final Activity third = openNext(ResetPasswordActivity.class);
        ((EditText) third.findViewById(R.id.splash_input_passwords)).setText("abc^def");
        StartApp.tapOn(third.findViewById(R.id.splash_next));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return third.isFinishing();
            }
        });
        server.stop(); // the next tests log in with the seeded password
        // Reassigning the field means stopServer closes the new server after the last test.
        server = StubServer.start(0);
    }

    @Test
    public void gestureIsSetThenTurnedOffInGestureManagement() throws Exception {
        Activity self = fromMore(R.id.setting, SelfInfoActivity.class);
        StartApp.tapOn(self.findViewById(R.id.self_info_gesture));
        org.robolectric.android.controller.ActivityController<GestureManagerActivity> manager =
                Robolectric.buildActivity(GestureManagerActivity.class, nextStarted()).setup();
        CheckBox lock = (CheckBox) manager.get().findViewById(R.id.rb_status);
        // The lock starts on, since a pattern was set during the login.
        assertTrue(lock.isChecked());
        StartApp.tapOn(manager.get().findViewById(R.id.gesture_password)); // the pattern drawn at the start is asked first
        // The old pattern 1, 2, 3, 6, 9 is verified, then the new one 1, 4, 7, 8, 9 is entered and
        // confirmed.
        StartApp.draw(openNext(GestureVerifyActivity.class), 1, 2, 3, 6, 9);
        GestureEditActivity editor = (GestureEditActivity) openNext(GestureEditActivity.class);
        StartApp.draw(editor, 1, 4, 7, 8, 9);
        StartApp.draw(editor, 1, 4, 7, 8, 9);
        assertTrue(editor.isFinishing());
        // Turning the lock off asks for the current pattern, which is now the new one.
        StartApp.tapOn(lock);
        GestureVerifyActivity check = (GestureVerifyActivity) openNext(GestureVerifyActivity.class);
        StartApp.draw(check, 1, 4, 7, 8, 9);
        assertTrue(check.isFinishing());
        // pause and resume reload the screen's state: the lock shows off and the change-pattern
        // row is gone.
        manager.pause().resume();
        assertFalse(lock.isChecked());
        assertEquals(View.GONE, manager.get().findViewById(R.id.gesture_password).getVisibility());
    }

    @Test
    public void headPictureIsTakenCroppedShownAndUploaded() throws Exception {
        Activity center = fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class);
        StartApp.tapOn(center.findViewById(R.id.person_Layout));
        Activity info = openNext(PersonInfoActivity.class);
        StartApp.tapOn(info.findViewById(R.id.info_self_person_rl));
        // Each screen started for a result is read from the starter's shadow, built by hand, and
        // its result fed back with receiveResult, as the system would: the chooser, then the
        // camera, then the crop screen.
        Intent choose = shadowOf(info).getNextStartedActivityForResult().intent;
        Activity chooser = open(SelectPhotoActivity.class, choose);
        StartApp.tapOn(chooser.findViewById(R.id.btn_take_photo));
        Intent shoot = shadowOf(chooser).getNextStartedActivityForResult().intent;
        Activity camera = open(CameraActivity.class, shoot);
        // The camera's result code and intent go back to the chooser, which then starts the crop
        // screen.
        shadowOf(chooser).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
        Activity head = open(HeadSettingActivity.class, crop);
        ImageView picture = (ImageView) head.findViewById(R.id.header_imageview); // zoomed with two fingers, then the first lifts
        float[] mid = StartApp.fingerAt(picture);
        float x = mid[0], y = mid[1];
        // Two fingers 120 px apart spread to 180 and then 240 apart, a pinch that zooms the
        // picture.
        fingers(picture, android.view.MotionEvent.ACTION_DOWN, x - 60, y);
        // POINTER_DOWN with index 1 shifted into the action says the pointer at index 1 went down.
        fingers(picture, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 60, y, x + 60, y);
        fingers(picture, android.view.MotionEvent.ACTION_MOVE, x - 90, y, x + 90, y);
        fingers(picture, android.view.MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y);
        // POINTER_UP with no index bits lifts the pointer at index 0, the first finger; the matrix
        // is read right after.
        fingers(picture, android.view.MotionEvent.ACTION_POINTER_UP, x - 120, y, x + 120, y);
        float[] zoomed = new float[9], dragged = new float[9];
        picture.getImageMatrix().getValues(zoomed);
        // Finger 1 moves from (x+120, y) to (x+140, y+30), so the matrix's translation must change
        // by 20 in x and 30 in y.
        fingers(picture, android.view.MotionEvent.ACTION_MOVE, Float.NaN, 0, x + 140, y + 30); // the other finger drags on
        fingers(picture, android.view.MotionEvent.ACTION_UP, Float.NaN, 0, x + 140, y + 30);
        picture.getImageMatrix().getValues(dragged);
        assertEquals("the picture follows the finger left", 20f, dragged[android.graphics.Matrix.MTRANS_X] - zoomed[android.graphics.Matrix.MTRANS_X], 0.01f);
        assertEquals(30f, dragged[android.graphics.Matrix.MTRANS_Y] - zoomed[android.graphics.Matrix.MTRANS_Y], 0.01f);
        StartApp.tapOn(head.findViewById(R.id.top_right_btn));
        // The crop screen's result goes to the chooser, whose own result then holds the cropped
        // file's path under cutPic.
        shadowOf(chooser).receiveResult(crop, shadowOf(head).getResultCode(), shadowOf(head).getResultIntent());
        Intent picked = shadowOf(chooser).getResultIntent();
        assertTrue(new java.io.File(picked.getStringExtra("cutPic")).exists());
        shadowOf(info).receiveResult(choose, shadowOf(chooser).getResultCode(), picked);
        assertNotNull(((ImageView) info.findViewById(R.id.info_photo_image)).getDrawable());
        final DefaultRequestDao requests = new DefaultRequestDao(RuntimeEnvironment.getApplication());
        // Exactly one request is queued for the head picture's upload.
        assertEquals(1, requests.loadAllRequests().size());
        // The server stores headerUrl once the upload has reached it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().account("13800000001").has("headerUrl");
            }
        });
        String kept = server.store().account("13800000001").get("headerUrl").getAsString();
        home("13800000001"); // a new login hands it back as the account's head picture
        // The user info the new login brings must carry the same URL the server stored.
        assertEquals(kept, new com.talnodex.user.UserInfo.UserInfoBuilder(info).build(com.talnodex.util.UserSession.getUserId(info)).getHeaderUrl());
    }

    @Test
    public void headPicturePickedWithoutAFilePathIsShownToCrop() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Activity center = fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class);
        StartApp.tapOn(center.findViewById(R.id.person_Layout));
        Activity info = openNext(PersonInfoActivity.class);
        StartApp.tapOn(info.findViewById(R.id.info_self_person_rl));
        Activity chooser = open(SelectPhotoActivity.class, shadowOf(info).getNextStartedActivityForResult().intent);
        StartApp.tapOn(chooser.findViewById(R.id.btn_pick_photo));
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent; // the device's gallery answers with its picture
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick answers with a content URI only; the provider's row has no file path, and the
        // crop screen must still get a bitmap.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://gallery/images/1")));
        Activity head = open(HeadSettingActivity.class, shadowOf(chooser).getNextStartedActivityForResult().intent);
        ImageView picture = (ImageView) head.findViewById(R.id.header_imageview);
        // The cast needs a BitmapDrawable, and its bitmap must not be null.
        assertNotNull("the picked picture shows", ((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    /** A gallery's provider as current devices give it: the picture's row holds no file path (_data). */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Nothing to prepare; returning true reports the provider as loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * The URI and every filter are ignored: each query returns one row with a null _data and
         * orientation 0.
         */
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[]{"_data", "orientation"});
            row.addRow(new Object[]{null, "0"});
            return row;
        }

        /**
         * Every URI reports a JPEG type.
         */
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes change nothing: insert returns no URI, and delete and update report no rows.
         */
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Test
    public void aboutSharesAndFeedbackWithAPhotoReachesTheServer() throws Exception {
        Activity about = fromMore(R.id.about_us_update, AboutActivity.class);
        StartApp.tapOn(about.findViewById(R.id.top_right_btn));
        // The share button starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        dragIntoView(about.findViewById(R.id.about_us_user_feedback)); // the last row, below the window's edge
        StartApp.tapOn(about.findViewById(R.id.about_us_user_feedback));
        Activity feedback = openNext(UserFeedbackActivity.class);
        // Committing with nothing filled in gives the please-input message.
        StartApp.tapOn(feedback.findViewById(R.id.user_feedback_commit));
        assertEquals(feedback.getString(R.string.user_feedback_please_input_info), ShadowToast.getTextOfLatestToast());
        String text = String.join("", java.util.Collections.nCopies(25, "拜访页面显示客户电话")); // the 250 characters the screen takes
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText(text);
        ((EditText) feedback.findViewById(R.id.ev_telphone)).setText("13800000001");
        GridView photos = (GridView) feedback.findViewById(R.id.listview_user_feedback_img);
        for (int taken = 0; taken < 2; taken++) { // the add tile follows each photo
            shadowOf(Looper.getMainLooper()).idle();
            // Grid cell taken is the add tile: cell 0 before any photo, cell 1 after the first.
            StartApp.tapOn(photos.getChildAt(taken));
            shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a cell clicks as its pressed look ends
            View band = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.title);
            // The chooser dialog must not show a visible title band; a dialog with no title view
            // also passes.
            assertTrue("title band above the photo chooser", band == null || !band.isShown());
            // Passed to ReportsScreensTest.png with the name feedback-chooser on the first round
            // only.
            if (taken == 0) ReportsScreensTest.png(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "feedback-chooser");
            StartApp.tapOn(ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo));
            Intent shoot = shadowOf(feedback).getNextStartedActivityForResult().intent;
            Activity camera = open(CameraActivity.class, shoot);
            shadowOf(feedback).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            // Each photo adds a cell before the add tile, so the count is 2 after the first and 3
            // after the second.
            assertEquals(taken + 2, photos.getAdapter().getCount());
        }
        shadowOf(Looper.getMainLooper()).idle();
        ReportsScreensTest.png(feedback, "feedback");
        StartApp.tapOn(feedback.findViewById(R.id.user_feedback_commit));
        assertEquals(feedback.getString(R.string.user_feedback_upload_success), ShadowToast.getTextOfLatestToast());
        final DefaultRequestDao requests = new DefaultRequestDao(RuntimeEnvironment.getApplication());
        // The upload queue empties once its requests are handled; then the first feedback uplink
        // the server kept must hold the full text and both photo files.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return requests.loadAllRequests().isEmpty();
            }
        });
        assertTrue(requests.loadAllRequests().isEmpty());
        com.google.gson.JsonObject sent = server.store().uplinks("feedback").get(0);
        assertTrue(sent.get("data").toString().contains(text));
        assertEquals(text, sent.getAsJsonObject("data").getAsJsonObject("obj").get("description").getAsString());
        assertEquals(2, sent.getAsJsonArray("files").size());
    }

    @Test
    public void inviteShowsTheCodeAndTheInvitedAndSharesTheCode() throws Exception {
        Activity center = fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class);
        StartApp.tapOn(center.findViewById(R.id.invitefriendLayout));
        final Activity invite = openNext(InviteFriend.class);
        final ListView friends = (ListView) invite.findViewById(R.id.invitefriendlist);
        // Waits for both the invited list and the shown code, which may arrive separately.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return friends.getAdapter().getCount() > 0 && shows(invite.getWindow().getDecorView(), "WANG01");
            }
        });
        assertEquals("13800000002", friends.getAdapter().getItem(0));
        assertEquals("我的邀请码是WANG01,邀请新朋友体验时，填入邀请码",
                ((TextView) invite.findViewById(R.id.invitedesc)).getText().toString());
        StartApp.tapOn(invite.findViewById(R.id.invitebutton));
        // The invite button starts a chooser whose inner EXTRA_INTENT carries the code in its
        // text.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("邀请码是WANG01"));
    }

    @Test
    public void orderListSyncsTheServersOrdersAndAnOrderShowsItsDetail() throws Exception {
        // Tile 40 opens the order list.
        Activity orders = fromTile("40", OrderManagerActivity.class);
        final ListView list = (ListView) orders.findViewById(R.id.order_listview);
        // One-slot arrays hold the last first child seen and when it changed: the clock restarts
        // whenever the first child is a different view, and the condition holds only after it has
        // stayed the same for over a second with at least one row.
        final Object[] shown = {null};
        final long[] since = {0};
        waitFor(new Callable<Boolean>() {
            // the phone's orders show first; the server's reload sets the list's adapter anew, which drops a tap made
            // before it: the rows must have stood still for a second
            public Boolean call() {
                if (list.getChildAt(0) != shown[0]) {
                    shown[0] = list.getChildAt(0);
                    since[0] = System.currentTimeMillis();
                }
                return list.getAdapter() != null && list.getAdapter().getCount() > 0 && shown[0] != null
                        && System.currentTimeMillis() - since[0] > 1000;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("订单编号:DD001", ((TextView) row.findViewById(R.id.order_listview_id)).getText().toString());
        assertEquals("待审核", ((TextView) row.findViewById(R.id.order_listview_state)).getText().toString());
        // The time reads yyyy-MM-dd HH:mm:ss.
        assertTrue(((TextView) row.findViewById(R.id.order_listview_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Row 0's on-screen child; its tap opens the order's detail dialog.
        StartApp.tapOn(list.getChildAt(0 - list.getFirstVisiblePosition()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "客户 : 兴旺养殖场");
            }
        });
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "金额 : 3600"));
    }

    @Test
    public void promotionListShowsItsDetailAndSalesExecutionListsTodaysPromotions() throws Exception {
        Activity promotions = fromTile("55", PromotionsActivity.class);
        final ListView list = (ListView) promotions.findViewById(R.id.promotions_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        int seeded = "CX001".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("promotionNum")) ? 0 : 1; // the apply test adds one
        View row = list.getAdapter().getView(seeded, null, list);
        // the time is the date string the week's clean-up reads, so today's promotion stays listed
        assertTrue(((TextView) row.findViewById(R.id.promotions_listview_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        assertEquals("待审核", ((TextView) row.findViewById(R.id.promotions_listview_state)).getText().toString()); // the state word the server keeps
        // The seeded row's view is its position minus the first visible position.
        StartApp.tapOn(list.getChildAt(seeded - list.getFirstVisiblePosition()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "促销活动 : 买十送一");
            }
        });
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "促销活动 : 买十送一"));

        // fromTile logs in again, then tile 56 opens sales execution, whose first row must be the
        // seeded promotion.
        Activity execute = fromTile("56", SalesExecutiveActivity.class);
        final ListView sales = (ListView) execute.findViewById(R.id.sales_executive_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sales.getAdapter() != null && sales.getAdapter().getCount() > 0;
            }
        });
        assertEquals("促销编号:CX001", ((TextView) sales.getAdapter().getView(0, null, sales).findViewById(R.id.sales_listview_id)).getText().toString());
    }

    @Test
    public void photoMessageIsTakenForACustomerAndUploaded() throws Exception {
        Activity photo = fromTile("54", PhotoMessageActivity.class);
        final AutoCompleteTextView point = (AutoCompleteTextView) photo.findViewById(R.id.photo_message_point_name);
        point.requestFocus(); // the tap on the field
        point.setText("兴旺"); // typed: the screen's adapter offers the matching points in the dropdown
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The suggestions are in Robolectric's latest ListPopupWindow, whose list view is
                // searched for the point's name.
                return point.isPopupShowing() && shows(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), "兴旺养殖场");
            }
        });
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // The first suggestion is tapped, and a second of looper time lets its click happen.
        StartApp.tapOn(suggestions.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a row clicks as its pressed look ends
        assertEquals("兴旺养殖场", point.getText().toString());
        ViewGroup rows = (ViewGroup) photo.findViewById(R.id.photo_carrying_layout);
        // The first carrying row's picture strip, whose first cell starts the camera for a result.
        StartApp.tapOn(((ViewGroup) rows.getChildAt(0).findViewById(R.id.pic_list)).getChildAt(0));
        Intent shoot = shadowOf(photo).getNextStartedActivityForResult().intent;
        Activity camera = open(CameraActivity.class, shoot);
        shadowOf(photo).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Submitting asks for confirmation in an AlertDialog, and its positive button sends it.
        StartApp.tapOn(photo.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !server.store().uplinks("photograph").isEmpty();
            }
        });
        com.google.gson.JsonObject sent = server.store().uplinks("photograph").get(0);
        assertEquals("兴旺养殖场", sent.getAsJsonObject("data").get("customer_name").getAsString());
        // The customer name and the first file's category are read from the uplink's data, and
        // exactly one photo file is sent.
        assertEquals("门头照", sent.getAsJsonObject("data").getAsJsonArray("files").get(0).getAsJsonObject().get("categoryName").getAsString());
        assertEquals(1, sent.getAsJsonArray("files").size());
    }

    @Test
    public void theHomeScreenChecksForTheServersNewReleaseAndAboutDownloadsIt() throws Exception {
        Activity home = moreTab();
        Robolectric.buildService(UpgradeService.class, started(UpgradeService.class)).create().startCommand(0, 1); // the home screen's check
        await(new Callable<Boolean>() {
            public Boolean call() {
                return UpgradeService.getUpgradeState(RuntimeEnvironment.getApplication()) == UpgradeService.STATE_HASNEWVERSION;
            }
        });
        StartApp.tapOn(home.findViewById(R.id.about_us_update));
        Activity about = openNext(AboutActivity.class);
        final TextView state = (TextView) about.findViewById(R.id.tv_update_state);
        assertEquals("已有新版本，点击下载", state.getText().toString());
        StartApp.tapOn(about.findViewById(R.id.about_us_update)); // on a mobile network it asks first
        // tap finds the dialog's button by its exact text.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The download is the next service the app started; it is built but not created until its
        // binder is registered.
        org.robolectric.android.controller.ServiceController<UpgradeService> download =
                Robolectric.buildService(UpgradeService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService( // About binds it to show the progress
                new android.content.ComponentName(about, UpgradeService.class), download.get().onBind(null));
        // The label is awaited for the downloaded message only after create has run.
        download.create();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "新版本已下载，点击安装".equals(state.getText().toString());
            }
        });
    }

    /** The next intent the app started the service with (other services' starts are passed over). */
    private static Intent started(Class<?> service) {
        // Takes started services one by one off the shadow; intents for other services are
        // dropped, and null is returned when none names the class.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }


    @Test
    public void personalCentresRowsOpenTheirScreensByATap() throws Exception {
        Activity center = fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class);
        Object[][] rows = {{R.id.integralTaskLayout, com.talnodex.activity.TodayTaskRewardActivity.class}, // the person row: the head picture's test
                {R.id.integralMallLayout, com.talnodex.activity.IntegralMallActivity.class}, {R.id.honorLayout, com.talnodex.activity.HonorCredentialsActivity.class},
                {R.id.invitefriendLayout, InviteFriend.class}, {R.id.settingLayout, SelfInfoActivity.class}};
        // Each row's tap must start its class; only the started intent is checked, and no screen
        // is built.
        for (Object[] row : rows) {
            StartApp.tapOn(center.findViewById((Integer) row[0]));
            assertEquals(((Class<?>) row[1]).getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void theMoreTabShowsTheServersIntegralAtEachLoginAndKeepsItOnTheServer() throws Exception {
        int kept = server.store().account("13800000002").get("integral").getAsInt(); // the seeded 320, or what an earlier login left
        assertTrue(integralShownAndKept(home("13800000002")) > kept); // the day's use added to it
        // the account on another phone: its login, and the 15 of its upgrade
        assertTrue(StartApp.post(server.host(), "userlogin/login.do", "userLoginReqStr", "{\"account\":\"13800000002\",\"password\":\"abc123\",\"deviceId\":\"li-phone\"}").contains("\"result\":\"0\""));
        StartApp.post(server.host(), "mobile/integral/upgrade.do", "integralReqStr", "{\"deviceId\":\"li-phone\"}");
        // The integral after the other phone's login and upgrade; the next login on this phone
        // must show at least this.
        int raised = server.store().account("13800000002").get("integral").getAsInt();
        // this phone again (its start asks for its own upgrade's reward too): the other phone's 15 shown, the day's use counted once
        assertTrue(integralShownAndKept(home("13800000002")) >= raised);
    }

    /** The integral that the 更多 tab's header shows, once the server keeps the same. */
    private static int integralShownAndKept(Activity home) throws Exception {
        // Child 4 of the bottom bar is the 更多 tab.
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(4));
        final TextView header = (TextView) home.findViewById(R.id.info_account_tv);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The header must read 积分, two spaces, then the number the server keeps at that
                // moment.
                return header.getText().toString().equals("积分  " + server.store().account("13800000002").get("integral").getAsInt());
            }
        });
        settle(); // the tab's push is kept
        assertEquals(header.getText().toString(), "积分  " + server.store().account("13800000002").get("integral").getAsInt());
        // substring(4) drops 积分 and the two spaces, so "积分  335" gives 335.
        return Integer.parseInt(header.getText().toString().substring(4));
    }

    /** Taps the view that shows the words. */
    private static boolean tap(View view, String words) {
        // Unlike shows, the text must equal the words and visibility is not checked; the first
        // match in depth-first order is tapped and true is returned.
        if (view instanceof TextView && words.equals(((TextView) view).getText().toString())) {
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

    /** Runs the push service with the next intent of the action that the app started it with. */
    private static void runPushService(final String action) throws Exception {
        // The found[0] == null guard stops taking intents once one matches, so await's extra call
        // keeps it; non-matching intents are taken off and dropped.
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    found[0] = action.equals(next.getAction()) ? next : null;
                }
                return found[0] != null;
            }
        });
        // PushService is built from that intent and run once with start id 1.
        Robolectric.buildService(com.ixnofen.push.service.PushService.class, found[0]).create().startCommand(0, 1);
    }

    @Test
    public void aNoticeAndALevelUpPublishedOnTheMqttBrokerReachTheAppAndShowTheirNotificationAndWindow() throws Exception {
        home("13800000001"); // its start-up screen started the push service
        java.util.Properties config = new java.util.Properties();
        config.put("host", "127.0.0.1"); // the server's host, on MQTT's own port
        config.put("port", "1883");
        config.put("websocket_port", "disabled");
        config.put("persistence_enabled", "false");
        config.put("allow_anonymous", "true");
        io.moquette.broker.Server broker;
        // Up to 100 tries 300 ms apart, about 30 s, while startServer throws; the 100th failure is
        // rethrown.
        for (int tries = 1; ; tries++) { // another run of this test may hold MQTT's port for a while
            try {
                broker = new io.moquette.broker.Server();
                broker.startServer(config);
                break;
            } catch (RuntimeException busy) {
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(300);
            }
        }
        try {
            String topic = "notice/" + com.talnodex.util.DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication());
            // A separate Paho client publishes as the backend, with in-memory persistence.
            org.eclipse.paho.client.mqttv3.MqttClient backend = new org.eclipse.paho.client.mqttv3.MqttClient(
                    "tcp://127.0.0.1:1883", "backend", new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
            backend.connect();
            // Both messages use QoS 1 with retained set, so the broker keeps them for the app's
            // client, which connects only afterwards when the push service runs.
            backend.publish(topic, ("{\"id\":2,\"code\":\"2\",\"noticeTitle\":\"元旦放假通知\",\"noticeType\":\"notice\","
                    + "\"noticeState\":\"20\",\"noticeContent\":\"1月1日放假一天。\",\"noticeSendTime\":\"" + com.talnodex.util.DateUtil.getCurrentDateTime() + "\"}").getBytes("UTF-8"), 1, true);
            // The level-up goes to integral/ plus the same device id.
            backend.publish(topic.replace("notice/", "integral/"), "{\"integralType\":1004,\"integralLevel\":2}".getBytes("UTF-8"), 1, true);
            backend.disconnect();
            // The push service runs with the connect intent the app started it with.
            runPushService("talnodex.intent.action.pushService.connect");
            final android.app.NotificationManager notes = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return !shadowOf(notes).getAllNotifications().isEmpty();
                }
            });
            android.app.Notification shown = shadowOf(notes).getAllNotifications().get(0);
            // One unread notice gives the notification's text.
            assertEquals("您有1条未读公告", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
            runPushService("talnodex.intent.action.pushService.clientSend"); // the receipt goes to the server's push status path
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return server.store().account("13800000001").has("messageStates");
                }
            });
            // The receipt stored for the account carries the message's code 2, status 20 and the
            // notice topic.
            assertEquals("{\"userId\":\"13800000001\",\"status\":\"20\",\"code\":\"2\",\"topic\":\"notice\"}",
                    server.store().account("13800000001").getAsJsonArray("messageStates").get(0).toString());
            final Intent[] levelUp = new Intent[1];
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // Started intents are read until one's class name ends with
                    // AchievementDialogActivity, and the guard keeps it through await's extra
                    // call.
                    for (Intent next; levelUp[0] == null && (next = nextStarted()) != null; ) {
                        levelUp[0] = next.getComponent().getClassName().endsWith("AchievementDialogActivity") ? next : null;
                    }
                    return levelUp[0] != null;
                }
            });
            Activity window = open(com.talnodex.userdefined.myachievement.AchievementDialogActivity.class, levelUp[0]);
            // The title and count texts are joined before the comparison.
            assertEquals("星途等级学徒", ((TextView) window.findViewById(R.id.module_title)).getText() + "" + ((TextView) window.findViewById(R.id.counts)).getText());
        } finally {
            // The broker is stopped even when an assertion fails, freeing the port for the next
            // run.
            broker.stopServer();
        }
    }

    @Test
    public void pluginMarketOpensInItsWebViewAndThePageDrivesTheScreenThroughTheJsBridge() throws Exception {
        StartApp.tapOn(tab(3).findViewById(R.id.imageview_subscribe)); // 报表: its subscriptions
        StartApp.tapOn(openNext(com.talnodex.exreport.view.ReportSubscribeActivity.class).findViewById(R.id.tv_report_add_plugin));
        Activity plugin = openNext(com.talnodex.plugin.PluginActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) plugin.findViewById(R.id.webview);
        // The WebView must have been given the market URL for 1, and the page there lists the
        // server's report plugins.
        assertEquals(AppConfig.getMarketUrl(1), shadowOf(web).getLastLoadedUrl());
        assertTrue(loaded(plugin).contains("<h3>插件市场</h3><p>销量排行：按月查看业务员销量排名（版本3）</p><p>库存分析")); // the report plugins the server holds
        // The load carries the session's device id in a deviceId header.
        assertEquals(com.talnodex.util.UserSession.getDeviceId(plugin), shadowOf(web).getLastAdditionalHttpHeaders().get("deviceId"));
        // The bridge object registered under the name PluginBridge is taken from the shadow
        // WebView and called as the page would, with callback ids c1 and c2.
        com.talnodex.plugin.photo.JsBridge bridge = (com.talnodex.plugin.photo.JsBridge) shadowOf(web).getJavascriptInterface("PluginBridge");
        bridge.call("biz.navigation.setTitle", "{\"text\":\"插件市场\"}", "c1");
        bridge.call("biz.no.such", "{}", "c2");
        // Idled so any work the bridge posts to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("插件市场", ((TextView) plugin.findViewById(R.id.tv_title)).getText().toString());
        // An unsupported method answers through a JavaScript callback loaded into the WebView,
        // with id c2, false and ERROR_METHOD_NOT_SUPPORTED.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("PluginBridgeCallback(\"c2\",false,{\"errorCode\":\"ERROR_METHOD_NOT_SUPPORTED\"})"));
        ReportsScreensTest.png(plugin, "plugin");
        int[] back = new int[2], close = new int[2];
        plugin.findViewById(R.id.tv_back).getLocationInWindow(back);
        plugin.findViewById(R.id.tv_close).getLocationInWindow(close);
        assertTrue(back[0] + plugin.findViewById(R.id.tv_back).getWidth() < close[0]); // 返回 and 关闭 stand apart
        StartApp.tapOn(plugin.findViewById(R.id.tv_back)); // 返回, with no page to go back to
        // With no page to go back to, 返回 finishes the screen.
        assertTrue(plugin.isFinishing());
    }

    @Test
    public void personalCentreLevelPieAndHonourShowTheIntegralTheServerKeptAndTheRankItComputes() throws Exception {
        Activity more = moreTab(); // the tab records the day's use and hands the server the reward
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().account("13800000001").has("integral");
            }
        });
        // The server's stored integral is read once and compared with the centre, the pie and the
        // gap to rank 1.
        final int integral = server.store().account("13800000001").get("integral").getAsInt();
        StartApp.tapOn(more.findViewById(R.id.info_self_person_rl));
        Activity center = openNext(PersonalCenterActivity.class);
        final TextView rank = (TextView) center.findViewById(R.id.monthRank);
        // The rank arrives asynchronously, so it is polled for.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "本月第2名".equals(rank.getText().toString());
            }
        });
        assertEquals("积分" + integral, ((TextView) center.findViewById(R.id.person_integral)).getText().toString()); // rank 2 after the seeded 320
        assertEquals("等级1", ((TextView) center.findViewById(R.id.person_level)).getText().toString());
        StartApp.tapOn(center.findViewById(R.id.person_level)); // the level pie: all the kept integral is from integral tasks
        Activity level = openNext(com.talnodex.activity.MyLevelActivity.class);
        final ListView kinds = (ListView) level.findViewById(R.id.pie_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only one kind of integral exists, so the pie list holds a single row.
                return kinds.getAdapter().getCount() == 1;
            }
        });
        View kind = kinds.getAdapter().getView(0, null, kinds);
        // The name, sum and percent are joined: the integral-task kind holds all points, 100%.
        assertEquals("积分任务" + integral + "分100%", ((TextView) kind.findViewById(R.id.tv_customer_item_level_name)).getText().toString()
                + ((TextView) kind.findViewById(R.id.tv_customer_item_level_sum)).getText() + ((TextView) kind.findViewById(R.id.tv_customer_item_level_percent)).getText());
        ReportsScreensTest.png(level, "level-top");
        StartApp.fingerAt(level.findViewById(R.id.my_level_round_layout)); // it opens at its top: the LV strip in the window
        dragIntoView(level.findViewById(R.id.my_level_desc)); // 等级说明 lies below the pie and its list
        ReportsScreensTest.png(level, "level");
        StartApp.tapOn(level.findViewById(R.id.my_level_desc));
        openNext(com.talnodex.activity.LevelDescInfoActivity.class);
        StartApp.tapOn(center.findViewById(R.id.honorLayout));
        Activity honours = openNext(com.talnodex.activity.HonorCredentialsActivity.class);
        final TextView honour = (TextView) honours.findViewById(R.id.my_levle_sumary);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The gap to rank 1 is the second account's stored integral minus this account's.
                return honour.getText().toString().contains("距离第1名还差 " + (server.store().account("13800000002").get("integral").getAsInt() - integral));
            }
        });
        android.widget.AdapterView<?> months = (android.widget.AdapterView<?>) honours.findViewById(R.id.customgallery);
        StartApp.tapOn(months.getSelectedView()); // this month: rank 2 may apply for its certificate
        Activity detail = openNext(com.talnodex.activity.HonorCredentialsDetailActivity.class);
        ReportsScreensTest.png(detail, "honour-detail");
        assertTrue(android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) detail.findViewById(R.id.top_no).getBackground()).getColor()) < 0.2f); // the yellow rank reads on it
        StartApp.tapOn(detail.findViewById(R.id.top_right_btn)); // the shared link's page names the user and the rank
        // The chooser's inner intent carries text whose last http starts the shared link.
        String shared = nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The page names the month as yyyy年MM月: LocalDate's yyyy-MM-dd cut to its first 7
        // characters, with the dash replaced by 年 and 月 appended.
        assertTrue(fetch(shared.substring(shared.lastIndexOf("http"))).contains("王经理在" + java.time.LocalDate.now().toString().substring(0, 7).replace("-", "年") + "月的销售排名为No.2"));
        StartApp.tapOn(detail.findViewById(R.id.applyPaper)); // rank 2, not yet received: 申请证书 opens the apply form
        openNext(com.talnodex.activity.HonorCredentialsApplyActivity.class);
    }

    @Test
    public void achievementsShowTheLevelAndTheCountsTheServerKeepsForTheUser() throws Exception {
        Activity center = fromMore(R.id.info_self_person_rl, PersonalCenterActivity.class);
        StartApp.tapOn(center.findViewById(R.id.achievement));
        Activity achievements = openNext(com.talnodex.userdefined.myachievement.AchievementActivity.class);
        final GridView medals = (GridView) achievements.findViewById(R.id.firstGridView);
        final GridView counts = (GridView) achievements.findViewById(R.id.secondGridView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Ready once both grids have adapters and the counts grid holds two items.
                return medals.getAdapter() != null && counts.getAdapter() != null && counts.getAdapter().getCount() == 2;
            }
        });
        View level = medals.getAdapter().getView(0, null, medals);
        assertEquals("星途等级\n每140积分升一级1级", ((TextView) level.findViewById(R.id.topText)).getText() + "" + ((TextView) level.findViewById(R.id.bottomText)).getText());
        View orders = counts.getAdapter().getView(0, null, counts); // the seeded order of 13800000001
        assertEquals("累计订单1单", ((TextView) orders.findViewById(R.id.topText)).getText() + "" + ((TextView) orders.findViewById(R.id.bottomText)).getText());
        StartApp.tapOn(medals.getChildAt(1)); // the blank cell that pads the level's row opens nothing
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        // A second of looper time has passed and still nothing started.
        assertEquals(null, nextStarted());
        StartApp.tapOn(medals.getChildAt(0)); // the medal's own window: its stored description and what the tile shows
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a cell clicks as its pressed look ends
        Activity window = openNext(com.talnodex.userdefined.myachievement.AchievementDialogActivity.class);
        assertEquals("星途等级每140积分升一级1级", ((TextView) window.findViewById(R.id.module_title)).getText() + ""
                + ((TextView) window.findViewById(R.id.module_description)).getText() + ((TextView) window.findViewById(R.id.counts)).getText());
    }

    /**
     * The tab (fill: received, list: sent) of the warnings screen that the work tab's tile 1000 opens
     * (its styling of the two tab indicators met a null view where Robolectric's TabHost drew none).
     */
    private static Activity warnings(String account, String tag, Class<? extends Activity> screen) throws Exception {
        // A fresh login on each call; the tab labels must show, which depends on
        // TabHostShowingItsTabs inflating the indicators.
        Activity tabs = tile(home(account), "1000", com.talnodex.userdefined.warings.tab.WaringTabActivity.class);
        assertTrue(shows(tabs.getWindow().getDecorView(), "接收") && shows(tabs.getWindow().getDecorView(), "下发"));
        return openTab(tabs, tag, screen);
    }

    @Test
    public void aLocationWarningIsReceivedAnsweredAndItsAnswerShownToTheIssuer() throws Exception {
        // Adds an office under D100 and a member P004 under it to the E001 organisation data, so
        // the warning sent later reaches people in two offices.
        server.store().put("E001", "v30_md_organization", com.google.gson.JsonParser.parseString("{\"id\":\"6\",\"code\":\"D120\",\"parentCode\":\"D100\","
                + "\"name\":\"北京办事处\",\"isEmployee\":\"0\",\"isOwner\":\"0\",\"status\":\"0\",\"name_py\":\"BEIJINGBANSHICHU\"}").getAsJsonObject()); // a second office
        server.store().put("E001", "v30_md_organization", com.google.gson.JsonParser.parseString("{\"id\":\"7\",\"code\":\"P004\",\"deviceId\":\"13800000004\",\"parentCode\":\"D120\","
                + "\"name\":\"赵业务\",\"isEmployee\":\"1\",\"isOwner\":\"0\",\"status\":\"0\",\"name_py\":\"ZHAOYEWU\"}").getAsJsonObject());
        // The second account's received tab.
        Activity received = warnings("13800000002", "fill", com.talnodex.userdefined.warings.WaringReceiverActivity.class);
        final ListView inbox = (ListView) received.findViewById(R.id.waring_receive_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return inbox.getAdapter().getCount() > 1; // with the load-more footer
            }
        });
        assertEquals("王经理:今天灰点太多，请按时打开定位", ((TextView) inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.waring_receive_content)).getText().toString());
        // Tapping row 0 starts the reply screen for a result, read back through startedForResult.
        StartApp.tapOn(inbox.getChildAt(0));
        Activity answer = open(com.talnodex.userdefined.warings.WaringLocationReplyActivity.class, startedForResult(received, com.talnodex.userdefined.warings.WaringLocationReplyActivity.class));
        assertTrue(((TextView) answer.findViewById(R.id.waring_reply_time)).getText().toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d")); // as the inbox shows it
        ((EditText) answer.findViewById(R.id.waring_reply_edit)).setText("收到，明天起全天打开定位");
        StartApp.tapOn(answer.findViewById(R.id.waring_reply_send));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The reply has reached the server once its waring_reply table has rows changed
                // since time 0.
                return !server.store().changedSince("E001", "waring_reply", 0).isEmpty();
            }
        });
        // The issuing account logs in again and opens its sent tab.
        Activity tabs = tile(home("13800000001"), "1000", com.talnodex.userdefined.warings.tab.WaringTabActivity.class);
        final Activity sent = openTab(tabs, "list", com.talnodex.userdefined.warings.WaringListActivity.class); // its sync brings the answer
        final ListView list = (ListView) sent.findViewById(R.id.waring_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Ready once the list holds a row and its footer and the first warning counts one
                // reply.
                return list.getAdapter().getCount() > 1
                        && "1".equals(((com.talnodex.userdefined.warings.WaringItem) list.getAdapter().getItem(0)).getReplyCount());
            }
        });
        StartApp.tapOn(list.getChildAt(0));
        Activity detail = open(com.talnodex.userdefined.warings.WaringLocationActivity.class, startedForResult(sent, com.talnodex.userdefined.warings.WaringLocationActivity.class));
        assertEquals("今天灰点太多，请按时打开定位", ((TextView) detail.findViewById(R.id.waring_location_tv)).getText().toString());
        assertEquals("李业务", ((TextView) detail.findViewById(R.id.waring_location_reply_name_tv)).getText().toString());
        StartApp.tapOn(detail.findViewById(R.id.waring_location_check_item_ll)); // 回复: the answers
        Activity replies = open(com.talnodex.userdefined.warings.WaringCheckReplyActivity.class, startedForResult(detail, com.talnodex.userdefined.warings.WaringCheckReplyActivity.class));
        ListView answers = (ListView) replies.findViewById(R.id.waring_check_reply_list);
        View first = answers.getAdapter().getView(0, null, answers);
        assertEquals("李业务", ((TextView) first.findViewById(R.id.waring_reply_name)).getText().toString());
        assertEquals("收到，明天起全天打开定位", ((TextView) first.findViewById(R.id.waring_reply_content)).getText().toString());
        StartApp.tapOn(detail.findViewById(R.id.waring_location_unread_ll)); // 未读: who has not read it
        assertEquals("未读人员: 张业务", peopleListed(peopleOpened())); // not 李业务, who answered
        StartApp.tapOn(detail.findViewById(R.id.waring_location_unreply_ll)); // 未回复: who read it and did not answer
        assertEquals("未回复人员:", peopleListed(peopleOpened()));
        // The new warning's data lists codes P003 and P004.
        StartApp.post(server.host(), "uplinkdata/uplink.do", "uplinkStr", "{\"type\":\"warningSender\",\"account\":\"13800000001\",\"id\":\"102\","
                + "\"content\":\"拜访前请先打卡\",\"responseType\":\"1\",\"data\":[{\"code\":\"P003\",\"isReceiver\":\"0\"},{\"code\":\"P004\",\"isReceiver\":\"0\"}]}"); // sent meanwhile from another phone
        StartApp.pullDown(tabs, list); // a finger's pull on the sent list syncs it
        final int[] row = new int[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // the rows above the load-more footer
                    if ("拜访前请先打卡".equals(((com.talnodex.userdefined.warings.WaringItem) list.getAdapter().getItem(i)).getContent())) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // The found row's view is its position minus the first visible position.
        StartApp.tapOn(list.getChildAt(row[0] - list.getFirstVisiblePosition()));
        Activity other = open(com.talnodex.userdefined.warings.WaringLocationActivity.class, startedForResult(sent, com.talnodex.userdefined.warings.WaringLocationActivity.class));
        StartApp.tapOn(other.findViewById(R.id.waring_location_unread_ll));
        Activity people = peopleOpened();
        // Both people the new warning reached are unread.
        assertEquals("未读人员: 张业务 赵业务", peopleListed(people));
        ListView offices = (ListView) people.findViewById(R.id.lv_receive);
        // The office row whose name starts with 上海办事处 is tapped to close it.
        for (int i = 0; i < offices.getChildCount(); i++) {
            if (((TextView) offices.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().startsWith("上海办事处")) {
                StartApp.tapOn(offices.getChildAt(i)); // closing one office leaves the other open, its people shown
                shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
                break;
            }
        }
        // Only the other office's member is still listed.
        assertEquals("未读人员: 赵业务", peopleListed(people));
        settle();
    }

    /** The screen that the activity started for its result, once the tap's click has run (a list row clicks as its pressed look ends). */
    private static Intent startedForResult(final Activity from, final Class<? extends Activity> screen) throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll takes one started-for-result intent; one for another screen, or none,
                // keeps the earlier match, so the intent found survives await's extra call.
                org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
                next[0] = started != null && screen.getName().equals(started.intent.getComponent().getClassName()) ? started.intent : next[0];
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The people list that a tap opened, once it has read the organisation, each of its groups opened by a tap. */
    private static Activity peopleOpened() throws Exception {
        Activity people = openNext(com.talnodex.userdefined.warings.ReceiveActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is read only once the latest dialog is no longer showing.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ListView list = (ListView) people.findViewById(R.id.lv_receive);
        // getCount is read again each round, so rows that an opened group inserts are visited too;
        // a visible arrow with the customer_expand_right picture marks a closed group.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            ImageView arrow = (ImageView) row.findViewById(R.id.iv_navi);
            if (arrow.getVisibility() == View.VISIBLE && shadowOf(arrow.getDrawable()).getCreatedFromResId() == R.drawable.customer_expand_right) {
                StartApp.tapOn(row); // a closed group, opened once the row's pressed look ends
                shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        return people;
    }

    /** The people list's title and the people in it. */
    private static String peopleListed(Activity people) {
        ListView list = (ListView) people.findViewById(R.id.lv_receive);
        // The title and a colon, then each row without a visible arrow, which are the people, each
        // after a space; with no people the result is the title and colon alone, as in 未回复人员:.
        String shown = ((TextView) people.findViewById(R.id.top_activity_name)).getText() + ":";
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.iv_navi).getVisibility() != View.VISIBLE) {
                shown += " " + ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText();
            }
        }
        return shown;
    }

    /** Reads the modules as the home screen's customer tab does, once the login sync has stored them (promotions: 31). */
    private static void readModules() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // ModuleUtils.init runs on every poll so modules stored since the last poll are
                // read; the wait ends once module 31 is known.
                com.talnodex.util.ModuleUtils.init(RuntimeEnvironment.getApplication());
                return com.talnodex.util.ModuleUtils.findModule("31") != null;
            }
        });
    }

    @Test
    public void aPromotionIsExecutedThroughItsFormAndLeavesTodaysList() throws Exception {
        final Activity execute = fromTile("56", SalesExecutiveActivity.class);
        // Module 31 must be known before today's list is awaited and the form opened.
        readModules();
        final ListView sales = (ListView) execute.findViewById(R.id.sales_executive_listview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sales.getAdapter() != null && sales.getAdapter().getCount() > 0;
            }
        });
        // Row 0 of today's promotions starts the dynamic form for a result.
        StartApp.tapOn(sales.getChildAt(0 - sales.getFirstVisiblePosition()));
        final Activity form = open(com.talnodex.convertible.PromotionDynamicActivity.class, startedForResult(execute, com.talnodex.convertible.PromotionDynamicActivity.class));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.txedit_edit) != null; // the form builds its widgets once its module is read
            }
        });
        ((EditText) form.findViewById(R.id.txedit_edit)).setText("已按买十送一执行");
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The execution is saved as a module document whose id starts with 52/ and whose
                // xml holds the entered text.
                for (com.google.gson.JsonObject d : server.store().changedSince("E001", "module_document", 0)) {
                    if (d.get("id").getAsString().startsWith("52/") && d.get("xml").getAsString().contains("已按买十送一执行")) {
                        return true;
                    }
                }
                return false;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Read again through SalesExecutiveDataManager, today's list must end up empty.
                return new com.talnodex.userdefined.promotion.execute.SalesExecutiveDataManager(execute).querySalesData().isEmpty();
            }
        });
    }

    @Test
    public void aPromotionIsAppliedForThroughItsFormAndListedFromTheServer() throws Exception {
        Activity tabs = fromTile("31", com.talnodex.convertible.TsTabActivity.class); // 促销: its tabs, the applications first
        final PromotionsActivity promotions = (PromotionsActivity) openTab(tabs, "55", PromotionsActivity.class);
        ((android.app.TabActivity) tabs).getTabHost().setCurrentTab(0); // the host shows the tab, and the title bar offers what it can do
        final ListView list = (ListView) promotions.findViewById(R.id.promotions_listview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list must hold exactly one promotion before this test adds its own.
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        assertTrue(shows(tabs.getWindow().getDecorView(), "促销申请管理"));
        // 新增 is found by its exact text in the title bar and tapped.
        assertTrue(tap(tabs.getWindow().getDecorView(), "新增"));
        Activity form = openNext(com.talnodex.convertible.PromotionDynamicActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return form.findViewById(R.id.txedit_edit) != null; // the form builds its widgets once its module is read
            }
        });
        ((EditText) form.findViewById(R.id.txedit_edit)).setText("端午节买十送二");
        StartApp.tapOn(form.findViewById(R.id.top_right_text));
        StartApp.tapOn(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The server's promotions table must then hold two rows.
                return server.store().changedSince("E001", "ixnofen_promotions_tb", 0).size() == 2;
            }
        });
        // A pull on the list reloads it from the server.
        StartApp.pullDown(tabs, promotions.findViewById(R.id.promotions_listview_ptr));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The new promotion is the row that is not CX001: row 1 when CX001 is first, else row 0.
        int mine = "CX001".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("promotionNum")) ? 1 : 0;
        assertEquals("待审核", ((TextView) list.getAdapter().getView(mine, null, list).findViewById(R.id.promotions_listview_state)).getText().toString());
        StartApp.tapOn(list.getChildAt(mine - list.getFirstVisiblePosition())); // its detail, from the server
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "促销活动 : 端午节买十送二");
            }
        });
    }

    @Test
    public void integralRecordsListTheRiseTheServerKept() throws Exception {
        Activity more = moreTab(); // the tab records the day's use and hands the server the reward
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().account("13800000001").has("integralRecords");
            }
        });
        StartApp.tapOn(more.findViewById(R.id.info_self_person_rl));
        Activity center = openNext(PersonalCenterActivity.class);
        StartApp.tapOn(center.findViewById(R.id.person_integral));
        Activity mine = openNext(com.talnodex.activity.MyIntegralActivity.class);
        StartApp.tapOn(mine.findViewById(R.id.my_integral_howto_cost_integral_layout));
        assertTrue(shows(openNext(com.talnodex.activity.IntegralMallActivity.class).getWindow().getDecorView(), "积分商城"));
        StartApp.tapOn(mine.findViewById(R.id.my_integral_detail));
        final ListView records = (ListView) openNext(com.talnodex.activity.IntegralRecordActivity.class).findViewById(R.id.xListView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // More than one item must be listed.
                return records.getAdapter() != null && records.getAdapter().getCount() > 1;
            }
        });
        View row = records.getAdapter().getView(0, null, records);
        String shown = ((TextView) row.findViewById(R.id.integral_content)).getText().toString();
        boolean kept = false;
        // The first row's text must equal 奖励积分: plus one of the integral amounts the server
        // recorded; kept ORs the match over all records, and the row's text is the failure
        // message.
        for (com.google.gson.JsonElement rise : server.store().account("13800000001").getAsJsonArray("integralRecords")) {
            kept |= shown.equals("奖励积分:" + rise.getAsJsonObject().get("integral").getAsInt());
        }
        assertTrue(shown, kept);
    }
}
