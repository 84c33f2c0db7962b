/*
 * Drives the app under Robolectric against a StubServer to test two flows: resetting a forgotten
 * gesture pattern by entering the account password again, and a logout push that ends the session.
 * Every test starts with logIn, which fills the login screen and polls for the gesture check it
 * opens. openCheck builds that check and draws the first-use pattern twice in the editor it
 * starts, and openForget then taps the check's forget link. All tests in the class share one
 * server, and before each test the app's static host setting is pointed at it.
 */
package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.widget.EditText;

import com.talnodex.activity.GestureEditActivity;
import com.talnodex.activity.GestureForgetActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.util.DeviceInfo;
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

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The forgotten-gesture path and logout, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutAndForgetTest {

    /**
     * Every test logs in with this account and the password abc123 typed in logIn, and the reset
     * test types that password again, so the server must accept the pair.
     */
    private static final String ACCOUNT = "13800000001";
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port is passed as 0, and tests read the address back through server.host() instead
        // of using a fixed port.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the class's last test, so the server's state is shared by every test in
        // between.
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // AppConfig keeps the host statically, so it is set again before each test and every login
        // in that test goes to this server.
        AppConfig.setServerHost(server.host());
    }

    /** From the app's start, logs in on the login screen and returns the screen it opens (the gesture check). */
    private Intent logIn() throws Exception {
        LoginActivity login = StartJobsTest.openLogin();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.log_in_passwords)).setText("abc123");
        // The screen the login opens may start only after the tap's request is answered, so
        // awaitStarted polls for it instead of reading the started intents once.
        StartApp.tapOn(login.findViewById(R.id.log_in_btn));
        return awaitStarted();
    }

    private static Intent awaitStarted() throws Exception {
        // A one-slot array lets the anonymous Callable hand back the intent that ended the wait,
        // so that same intent is returned instead of calling nextStarted again.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        // If waitFor returned without an intent, the test fails here rather than with a null
        // pointer in the caller.
        assertNotNull(next[0]);
        return next[0];
    }

    private static void awaitToast() throws Exception {
        // Passes as soon as any toast text exists, so callers clear the last toast first, as
        // enterPassword does; otherwise an earlier toast would end the wait at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    /** Opens the gesture check; on first use it asks for a pattern first, which is drawn twice. */
    private static ActivityController<GestureVerifyActivity> openCheck(Intent verify) {
        // setup() takes the verify screen through create, start and resume, and with no pattern
        // stored it starts the editor asserted next. Cells 1, 2, 3, 6, 9 are drawn twice, to enter
        // and then confirm. The controller is returned rather than the activity so the logout test
        // can pause, stop and restart the screen.
        ActivityController<GestureVerifyActivity> checker = Robolectric.buildActivity(GestureVerifyActivity.class, verify).setup();
        Intent edit = nextStarted();
        assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());
        GestureEditActivity editor = Robolectric.buildActivity(GestureEditActivity.class, edit).setup().get();
        StartApp.draw(editor, 1, 2, 3, 6, 9);
        StartApp.draw(editor, 1, 2, 3, 6, 9);
        return checker;
    }

    /** From the gesture check: "忘记手势密码" opens the forget screen. */
    private GestureForgetActivity openForget(Intent verify) {
        GestureVerifyActivity checker = openCheck(verify).get();
        // The forget link's tap must start exactly the forget screen, whose intent is then built
        // into a live activity so its fields can be filled.
        StartApp.tapOn(checker.findViewById(R.id.text_forget_gesture));
        Intent forget = nextStarted();
        assertEquals(GestureForgetActivity.class.getName(), forget.getComponent().getClassName());
        return Robolectric.buildActivity(GestureForgetActivity.class, forget).setup().get();
    }

    private static void enterPassword(GestureForgetActivity screen, String password) {
        // Cleared before every attempt so ShadowToast's latest text can only come from this tap.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        StartApp.tapOn(screen.findViewById(R.id.verify));
    }

    @Test
    public void forgottenGestureIsResetWithTheAccountPassword() throws Exception {
        GestureForgetActivity forget = openForget(logIn());
        enterPassword(forget, "abc123");
        // The right account password leads straight to the editor for a new pattern.
        Intent edit = awaitStarted();
        assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());

        GestureEditActivity editor = Robolectric.buildActivity(GestureEditActivity.class, edit).setup().get();
        StartApp.draw(editor, 7, 8, 9, 6);
        StartApp.draw(editor, 7, 8, 9, 6);
        // The saved pattern reads back as the drawn cells' digits in order, so cells 7, 8, 9, 6
        // give "7896".
        assertEquals("7896", new GesturePasswordUtil().getGesturePassword(editor));
        Intent verify = nextStarted();
        assertEquals(GestureVerifyActivity.class.getName(), verify.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the 0 that the editor puts in the
        // verify intent.
        assertEquals(0, verify.getIntExtra("GESTURE_TEXT_SHOW_MANAGE", -1));
    }

    @Test
    public void wrongAccountPasswordShowsTheServersMessageUntilTheFreeze() throws Exception {
        GestureForgetActivity forget = openForget(logIn());
        enterPassword(forget, "");
        // An empty password gets the app's own string resource, read right after the tap without
        // awaitToast.
        assertEquals(forget.getString(R.string.log_in_input_password), ShadowToast.getTextOfLatestToast());
        // Five wrong passwords in a row: i < 5 expects the account-or-password error for attempts
        // 1 to 4, and attempt 5 expects the notice that five errors were reached.
        for (int i = 1; i <= 5; i++) {
            enterPassword(forget, "wrong1");
            awaitToast();
            assertEquals(i < 5 ? "账号或密码错误" : "您输入密码错误次数已达5次，请10分钟后再次尝试",
                    ShadowToast.getTextOfLatestToast());
        }
        // While frozen, even the right password is refused with the frozen message, and no screen
        // starts.
        enterPassword(forget, "abc123");
        assertEquals("密码错误次数已达5次冻结中，请10分钟后再次尝试!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** Sets how Android ranks the app's process (foreground or background). */
    private static void processImportance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        // The info is built for this package and process id and becomes the only entry the shadow
        // ActivityManager reports, so code that looks up running processes sees exactly this
        // importance.
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void logoutPushClearsTheSessionAndReturnsToLogin() throws Exception {
        ActivityController<GestureVerifyActivity> screen = openCheck(logIn());
        assertTrue(AppConfig.isLoggedIn());

        // While the app is in the background the push service hands it the server's logout message.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        screen.pause().stop();
        // The push names the logged-in account, has type 0, and has a time 1000 ms past the
        // current clock, so it is later than the login above.
        String message = "{\"code\":\"" + ACCOUNT + "\",\"time\":" + (System.currentTimeMillis() + 1000) + ",\"type\":0}";
        // An explicit broadcast to the app's own package: the topic is logout/ plus this device's
        // id, and the JSON goes in as UTF-8 bytes under the message key.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("talnodex.intent.action.MESSAGE_RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("pushMessageBaseReceiver_key_topicName",
                        "logout/" + DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()))
                .putExtra("pushMessageBaseReceiver_key_message", message.getBytes("utf-8")));
        // One second of looper time lets the broadcast's receiver run; the logged-in flag must
        // already be cleared while the app is still in the background.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(AppConfig.isLoggedIn());

        // Back in front, the app logs out and offers to log in again.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // restart then resume bring the verify screen back in front at foreground importance, and
        // the stored account is polled until it is empty before the token and the dialog are
        // checked.
        screen.restart().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TextUtils.isEmpty(UserSession.getAccount());
            }
        });
        assertTrue(TextUtils.isEmpty(UserSession.getLoginToken()));
        assertFalse(AppConfig.isLoggedIn());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button must lead back to the login screen.
        StartApp.tapOn(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
