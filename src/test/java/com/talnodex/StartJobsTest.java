package com.talnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.talnodex.activity.GestureEditActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.GuideExplainActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.handler.MainStartUpHandler;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.sales.R;
import com.talnodex.splash.SplashActivity;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.userdefined.welcome.MainWelcomeActivity;
import com.talnodex.util.GesturePasswordUtil;
import com.talnodex.util.UserSession;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The start jobs: first start, login, gesture password, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // The app keeps some preferences in statics that outlive a test: forget an earlier login.
        UserSession.clearAllUserData();
        AppConfig.setServerHost(server.host());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) { // 20 s of a busy machine's time at least
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Logs in with a seeded account as a fresh install (no earlier first sync), then runs the first sync. */
    static void loginAndFirstSync(String account) throws Exception {
        PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putBoolean("sync_base_once", false);
        prefs.putBoolean("sync_data", false);
        new StartJobsTest().login(account, "abc123");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nextStarted() != null;
            }
        });
        firstSync();
        assertTrue(prefs.getBoolean("sync_data"));
    }

    /** The first sync that the loading screen runs after a login (MainStartUpHandler.syncAll), awaited. */
    static void firstSync() throws Exception {
        final PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        final MainStartUpHandler sync = new MainStartUpHandler(RuntimeEnvironment.getApplication(), null);
        new Thread() {
            public void run() {
                sync.syncAll();
            }
        }.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getBoolean("sync_data");
            }
        });
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The Intent by which the app starts that screen (past others it starts first, such as a first-use guide). */
    static Intent started(final Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = nextStarted();
                next[0] = intent != null && intent.getComponent().getClassName().equals(screen.getName()) ? intent : next[0];
                return next[0] != null;
            }
        });
        assertNotNull(screen.getSimpleName() + " not started", next[0]);
        return next[0];
    }

    /** From the app's start: the launcher screen opens the welcome screen. */
    static MainWelcomeActivity openWelcome() {
        UserSession.clearAllUserData();
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent welcome = nextStarted();
        assertEquals(MainWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        return Robolectric.buildActivity(MainWelcomeActivity.class, welcome).setup().get();
    }

    /** Finger swipes up the welcome screen's pages (over the page, clear of its buttons) until the given page (0-3) is reached. */
    static void swipeUpTo(MainWelcomeActivity welcome, int page) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) welcome.findViewById(R.id.pager_content);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        for (int swipe = 0; swipe < 10 && pager.getScrollX() < page * pager.getWidth(); swipe++) {
            long t = android.os.SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++) {
                welcome.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                        : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, at[0] + pager.getWidth() / 2,
                        at[1] + pager.getHeight() * (70 - i * 68 / 10) / 100, 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }

    /** From the app's start: the welcome screen's 登录 opens the login screen. */
    static LoginActivity openLogin() {
        StartApp.tapOn(openWelcome().findViewById(R.id.btn_wel_login));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    /** Awaits the next screen that the app starts, which must be of the class given, and builds it from the app's intent. */
    static <T extends Activity> ActivityController<T> open(final Class<T> screen) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        assertNotNull(screen.getSimpleName() + " not started", next[0]);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup();
    }

    private static LoginActivity typeIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.log_in_tel)).setText(account);
        ((EditText) login.findViewById(R.id.log_in_passwords)).setText(password);
        StartApp.tapOn(login.findViewById(R.id.log_in_btn));
        return login;
    }

    private LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText(account);
        ((EditText) login.findViewById(R.id.log_in_passwords)).setText(password);
        StartApp.tapOn(login.findViewById(R.id.log_in_btn));
        return login;
    }

    /** The first start goes through welcome and login to a first gesture pattern, drawn twice, then checked. */
    @Test
    public void firstLoginSetsAGesturePatternThenChecksIt() throws Exception {
        MainWelcomeActivity welcome = openWelcome();
        swipeUpTo(welcome, 2); // the third page fades 注册/登录 out: a tap where they were opens nothing
        assertEquals(0f, welcome.findViewById(R.id.ll_log).getAlpha(), 0f);
        StartApp.tapOn(welcome.findViewById(R.id.btn_wel_login));
        assertEquals(null, nextStarted());
        swipeUpTo(welcome, 3); // the last page shows them again
        StartApp.tapOn(welcome.findViewById(R.id.btn_wel_login));
        typeIn(Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get(), "13800000001", "abc123");
        ActivityController<GestureVerifyActivity> checker = open(GestureVerifyActivity.class);
        assertEquals("13800000001", UserSession.getAccount());
        assertTrue(AppConfig.isLoggedIn());
        ActivityController<GestureEditActivity> editor = open(GestureEditActivity.class);
        StartApp.draw(editor.get(), 1, 2, 3);
        assertTrue(((TextView) editor.get().findViewById(R.id.text_tip)).getText().toString().contains("最少链接4个点"));
        StartApp.draw(editor.get(), 1, 2, 3, 6, 9);
        StartApp.draw(editor.get(), 1, 2, 3, 6, 9);
        assertTrue(editor.get().isFinishing());
        assertEquals("12369", new GesturePasswordUtil().getGesturePassword(editor.get()));

        shadowOf(checker.get()).receiveResult(editor.get().getIntent(), shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        StartApp.draw(checker.get(), 1, 5, 9, 8);
        assertTrue(((TextView) checker.get().findViewById(R.id.text_tip)).getText().toString().contains("还可以输入"));
        StartApp.draw(checker.get(), 1, 2, 3, 6, 9);
        assertEquals(LoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A wrong password shows the server's message and closes the progress; an empty account or password the app's own; the right one then logs in. */
    @Test
    public void wrongOrMissingAccountOrPasswordIsRefused() throws Exception {
        LoginActivity login = typeIn(openLogin(), "13800000003", "abc124");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, nextStarted());
        assertTrue("正在登录 still shown", !ShadowDialog.getLatestDialog().isShowing());
        typeIn(login, "", "abc123");
        assertEquals(login.getString(R.string.splash_tel_number), ShadowToast.getTextOfLatestToast());
        typeIn(login, "13800000003", "");
        assertEquals(login.getString(R.string.log_in_input_password), ShadowToast.getTextOfLatestToast());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        typeIn(login, "13800000003", "abc123");
        started(GestureVerifyActivity.class);
    }

    /** The customer tab, shown the first time, opens its guide; 开始使用 goes on to the guide's trace. A restart from the
     *  launcher then reaches home past the gesture check without the loading screen, and the guide does not show again. */
    @Test
    public void theCustomerTabOpensItsGuide() throws Exception {
        MainFragmentActivity home = StartApp.toHome("13800000001", "abc123");
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(2));
        Intent guide = nextStarted();
        assertEquals(GuideExplainActivity.class.getName(), guide.getComponent().getClassName());
        GuideExplainActivity screen = Robolectric.buildActivity(GuideExplainActivity.class, guide).setup().get();
        assertTrue(screen.findViewById(R.id.startuse).getHeight() > 0 && screen.findViewById(R.id.learnmore).getHeight() > 0);
        StartApp.tapOn(screen.findViewById(R.id.startuse));
        assertEquals("guide_trace_from_customer2", nextStarted().getStringExtra("customer_guide_intent"));
        assertTrue(screen.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup();
        StartApp.draw(Robolectric.buildActivity(GestureVerifyActivity.class, started(GestureVerifyActivity.class)).setup().get(), 1, 2, 3, 6, 9);
        MainFragmentActivity again = open(MainFragmentActivity.class).get();
        CustomersScreensTest.png(again, "restarted-home");
        StartApp.tapOn(((ViewGroup) again.findViewById(R.id.main_bottom_bar)).getChildAt(2));
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            assertTrue(!started.getComponent().getClassName().equals(GuideExplainActivity.class.getName()));
        }
    }

    /** A link to the notices that starts the app asks for the gesture pattern first; the pattern drawn, the notices open. */
    @Test
    public void aLinkToTheNoticesOpensThemOnlyPastTheGestureCheck() throws Exception {
        StartApp.toHome("13800000001", "abc123");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("talnodex://sales/tz"))).setup();
        ActivityController<GestureVerifyActivity> checker = open(GestureVerifyActivity.class);
        assertEquals(null, nextStarted());
        StartApp.draw(checker.get(), 1, 2, 3, 6, 9);
        assertTrue(checker.get().isFinishing());
        shadowOf(splash.get()).receiveResult(checker.getIntent(), shadowOf(checker.get()).getResultCode(), shadowOf(checker.get()).getResultIntent());
        started(com.talnodex.userdefined.notice.NoticeActivity.class);
    }

    /** Back on the launcher screen, during its pause before the next screen, leaves the app: no screen opens after it. */
    @Test
    public void backOnTheLauncherScreenLeavesTheApp() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            splash.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy(); // as Android ends a screen that finished
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(null, nextStarted());
    }

    /** Each start asks for the update reward (granted once) and hands in the last session's user track. */
    @Test
    public void theStartIsRewardedOnceAndSendsTheLastSessionsTrack() throws Exception {
        StartApp.toHome("13800000002", "abc123");
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS); // gone to the background: the session ends
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(new Callable<Boolean>() { // the track and the reward go by requests of their own
            public Boolean call() {
                return server.store().uplinks("log").toString().contains("_usertrack") && rewards() == 15;
            }
        });
        assertTrue(server.store().uplinks("log").toString(), server.store().uplinks("log").toString().contains("_usertrack"));
        assertEquals(15, rewards());
    }

    /** The home screen keeps the app's own totals on the account: count the update reward's records. */
    private int rewards() {
        int rewards = 0;
        for (JsonElement record : server.store().account("13800000002").getAsJsonArray("integralRecords")) {
            rewards += record.getAsJsonObject().get("integralCode").getAsInt() == 3006 ? 15 : 0;
        }
        return rewards;
    }
}
