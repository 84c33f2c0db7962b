/*
 * Runs the registration and password-reset screens under Robolectric against a StubServer that the
 * class starts once and every test reads codes from. Each test opens a screen from the welcome or
 * login page, then builds the next activity from the intent that the previous one started. The
 * verify-code helpers read the screen's picture token by reflection and poll the server's store
 * for the picture code and SMS code it issued, then type them in. Waits go through
 * StartJobsTest.waitFor, and started screens are taken from StartJobsTest.nextStarted. Toasts are
 * reset before each awaited response so an earlier toast is not read as the new one.
 */
package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.user.register.GetVerifyCodeActivity;
import com.talnodex.user.register.SettingPasswordActivity;
import com.talnodex.util.UserSession;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Registering an account and resetting a password, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {

    /**
     * Shared by every test: created in startServer, stopped in stopServer, and queried through
     * store() for the codes it issued.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Tests take the address from host() rather than from the argument passed here.
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // Runs before each test so that every screen the test builds sends its requests to this
        // server.
        AppConfig.setServerHost(server.host());
    }

    /**
     * Sets the text directly, without key events; an id that is not an EditText fails with
     * ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent awaitStarted() throws Exception {
        // A one-element array holds the result because the anonymous Callable cannot assign a
        // local variable.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        // Fails the test if waitFor returned without any screen having started.
        assertNotNull(next[0]);
        return next[0];
    }

    /** Opens the verify-code screen and waits for the code that the server drew on its picture. */
    private GetVerifyCodeActivity openVerifyScreen(Intent start, String phone) throws Exception {
        GetVerifyCodeActivity screen = Robolectric.buildActivity(GetVerifyCodeActivity.class, start).setup().get();
        // The private token names the picture-code request, and the server's store is keyed by it.
        Field token = GetVerifyCodeActivity.class.getDeclaredField("mImgVerifyCodeToken");
        token.setAccessible(true);
        final String env = (String) token.get(screen);
        // The picture is fetched asynchronously, so pictureCode stays null until the server has
        // answered that request.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().pictureCode(env) != null;
            }
        });
        type(screen, R.id.register_tel_numbers, phone);
        type(screen, R.id.et_img_verify_code, server.store().pictureCode(env));
        return screen;
    }

    /** Asks for an SMS code with the picture code, types the code received and goes on. */
    private Intent verifyPhone(Intent start, final String phone) throws Exception {
        GetVerifyCodeActivity screen = openVerifyScreen(start, phone);
        StartApp.tapOn(screen.findViewById(R.id.tv_request_verify_code));
        // The SMS request is asynchronous; lastSms is null until the server has recorded a code
        // for this number.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().lastSms(phone) != null;
            }
        });
        type(screen, R.id.register_input_numbers, server.store().lastSms(phone));
        StartApp.tapOn(screen.findViewById(R.id.splash_next));
        // The started screen depends on the entry point: the registration path leads to the
        // experience page, and the reset path leads to SettingPasswordActivity.
        return awaitStarted();
    }

    private static String awaitToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // Callers reset ShadowToast first, so this returns the toast raised by the awaited
        // response.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the login screen that the app opened (its intent given) and returns the screen it opens next. */
    private Intent login(Intent screen, String account, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, screen).setup().get();
        type(login, R.id.log_in_tel, account);
        type(login, R.id.log_in_passwords, password);
        StartApp.tapOn(login.findViewById(R.id.log_in_btn));
        return awaitStarted();
    }

    /** Registering (the welcome screen's 注册; the login screen's is hidden by its code), a new user's experience page lists the server's industries; the one picked logs into its demonstration account. */
    @Test
    public void aNewUserEntersTheExperienceOfThePickedIndustry() throws Exception {
        StartApp.tapOn(StartJobsTest.openWelcome().findViewById(R.id.btn_wel_regist));
        Intent next = verifyPhone(nextStarted(), "13900000078");
        // Cleared so that the assertNull below fails only on a toast shown while the experience
        // page loads.
        ShadowToast.reset();
        final ExperienceStartPage page = Robolectric.buildActivity(ExperienceStartPage.class, next).setup().get();
        // The private industryTexts field becomes non-null once the server's industry list has
        // been received.
        final Field loaded = ExperienceStartPage.class.getDeclaredField("industryTexts");
        loaded.setAccessible(true);
        waitFor(new Callable<Boolean>() { // the server's industries have come
            public Boolean call() throws Exception {
                return loaded.get(page) != null;
            }
        });
        String shown = StartApp.visibleText(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains("立即体验") && shown.contains("开通正式版"));
        // A positive height shows that both buttons were laid out and visible, which relies on
        // native graphics mode.
        assertTrue(page.findViewById(R.id.topbutton).getHeight() > 0 && page.findViewById(R.id.bottombutton).getHeight() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());

        StartApp.tapOn(page.findViewById(R.id.topbutton));
        // The industry picker is the latest dialog, and its list adapter holds the names in the
        // server's order.
        ListView industries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("农牧", industries.getItemAtPosition(2));
        StartApp.tapOn(industries.getChildAt(2));
        // Picking an industry opens LoadingActivity, and the session then holds that industry's
        // demonstration account and its saved "key:name" pair.
        assertEquals(LoadingActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("demo_nm", UserSession.getAccount());
        assertEquals("industry_type_nm:农牧", UserSession.getSavedIndustry());
    }

    /** The login screen's 忘记密码: a new password (six characters at least) is set, then logs in. */
    @Test
    public void resetAForgottenPasswordThenLogInWithIt() throws Exception {
        StartApp.tapOn(StartJobsTest.openLogin().findViewById(R.id.log_in_forget_password));
        Intent next = verifyPhone(nextStarted(), "13800000002");
        assertEquals(SettingPasswordActivity.class.getName(), next.getComponent().getClassName());

        SettingPasswordActivity setPassword = Robolectric.buildActivity(SettingPasswordActivity.class, next).setup().get();
        EditText box = (EditText) setPassword.findViewById(R.id.splash_input_passwords); // its hint shows whole on the screen
        // The hint's drawn width must fit inside the box's width minus its left and right padding.
        assertTrue(box.getPaint().measureText(box.getHint().toString()) <= box.getWidth() - box.getTotalPaddingLeft() - box.getTotalPaddingRight());
        // Five characters is below the minimum, and the toast is checked right away, with no wait,
        // because the check happens on the screen.
        type(setPassword, R.id.splash_input_passwords, "12345");
        StartApp.tapOn(setPassword.findViewById(R.id.splash_password_next));
        assertEquals(setPassword.getString(R.string.splash_password_need_digit), ShadowToast.getTextOfLatestToast());
        type(setPassword, R.id.splash_input_passwords, "fresh9");
        StartApp.tapOn(setPassword.findViewById(R.id.splash_password_next));
        next = awaitStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Reaching GestureVerifyActivity shows that the server accepted the new password.
        assertEquals(GestureVerifyActivity.class.getName(), login(next, "13800000002", "fresh9").getComponent().getClassName());
    }

    /** Asked for first, a voice code counts down on the code button under its own label; asked for during an SMS code's
     *  countdown, it starts the countdown again at the same pace, one second a second. */
    @Test
    public void aVoiceCodeCountsDownOnTheCodeButtonOneSecondASecond() throws Exception {
        StartApp.tapOn(StartJobsTest.openWelcome().findViewById(R.id.btn_wel_regist));
        GetVerifyCodeActivity screen = openVerifyScreen(nextStarted(), "13900000081");
        ShadowToast.reset();
        // The voice code is requested through the tv_voice_verify_code view, and the toast awaited
        // next marks the server's answer.
        CustomersScreensTest.scrolledTo(screen.findViewById(R.id.tv_voice_verify_code));
        awaitToast();
        TextView button = (TextView) screen.findViewById(R.id.tv_request_verify_code);
        assertTrue(button.getText().toString(), button.getText().toString().startsWith(screen.getString(R.string.splash_reget_identifying) + "("));

        // The second case uses a fresh screen and number, so the first countdown cannot affect it.
        StartApp.tapOn(StartJobsTest.openWelcome().findViewById(R.id.btn_wel_regist));
        screen = openVerifyScreen(nextStarted(), "13900000082");
        ShadowToast.reset();
        StartApp.tapOn(screen.findViewById(R.id.tv_request_verify_code));
        awaitToast();
        ShadowToast.reset();
        CustomersScreensTest.scrolledTo(screen.findViewById(R.id.tv_voice_verify_code));
        awaitToast();
        button = (TextView) screen.findViewById(R.id.tv_request_verify_code);
        // A double-speed countdown fails here: from 57 over 10 seconds it would reach 37, while
        // the assertion needs at least 46.
        int before = secondsLeft(button);
        long from = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // idleFor advances SystemClock, so the elapsed time is measured on the clock that drives
        // the countdown's callbacks.
        long seconds = (SystemClock.uptimeMillis() - from) / 1000; // the looper's clock, which the countdown follows
        assertTrue(before + " -> " + secondsLeft(button) + " in " + seconds + " s", before - secondsLeft(button) <= seconds + 1);
    }

    /** The seconds that the code button's countdown shows, as in "重新获取(57)". */
    private static int secondsLeft(TextView button) {
        String label = button.getText().toString();
        // Takes the digits between the first '(' and the first ')': "重新获取(57)" gives 57. A label
        // with neither parenthesis makes substring(0, -1) throw.
        return Integer.parseInt(label.substring(label.indexOf('(') + 1, label.indexOf(')')));
    }

    @Test
    public void wrongPictureOrSmsCodeIsRefusedByTheServer() throws Exception {
        StartApp.tapOn(StartJobsTest.openLogin().findViewById(R.id.log_in_forget_password));
        GetVerifyCodeActivity screen = openVerifyScreen(nextStarted(), "13800000003");
        // The server must refuse this entry in place of the picture code the screen was given.
        type(screen, R.id.et_img_verify_code, "0000");
        StartApp.tapOn(screen.findViewById(R.id.tv_request_verify_code));
        assertEquals("图片验证码错误", awaitToast());
        // No SMS was recorded, so a refused picture code stops the SMS from being sent.
        assertNull(server.store().lastSms("13800000003"));

        // Cleared so awaitToast waits for the SMS-code response instead of returning the
        // picture-code toast.
        ShadowToast.reset();
        type(screen, R.id.register_input_numbers, "123456");
        StartApp.tapOn(screen.findViewById(R.id.splash_next));
        assertEquals("验证码错误或已过期", awaitToast());
        // No screen was started after the refused code.
        assertNull(nextStarted());
    }
}
