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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talnodex.activity.GestureEditActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.user.register.ExperienceStartPage;
import com.talnodex.user.register.GetVerifyCodeActivity;
import com.talnodex.user.register.SettingPasswordActivity;
import com.talnodex.user.register.SettingSelfInformationActivity;
import com.talnodex.util.UserSession;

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

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Registering an account and resetting a password, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest {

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
        AppConfig.setServerHost(server.host());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent awaitStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = nextStarted();
                return next[0] != null;
            }
        });
        assertNotNull(next[0]);
        return next[0];
    }

    /** Opens the verify-code screen and waits for the code that the server drew on its picture. */
    private GetVerifyCodeActivity openVerifyScreen(Intent start, String phone) throws Exception {
        GetVerifyCodeActivity screen = Robolectric.buildActivity(GetVerifyCodeActivity.class, start).setup().get();
        Field token = GetVerifyCodeActivity.class.getDeclaredField("mImgVerifyCodeToken");
        token.setAccessible(true);
        final String env = (String) token.get(screen);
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
        screen.findViewById(R.id.tv_request_verify_code).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().lastSms(phone) != null;
            }
        });
        type(screen, R.id.register_input_numbers, server.store().lastSms(phone));
        screen.findViewById(R.id.splash_next).performClick();
        return awaitStarted();
    }

    private static String awaitToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent login(String account, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.log_in_tel, account);
        type(login, R.id.log_in_passwords, password);
        login.findViewById(R.id.log_in_btn).performClick();
        return awaitStarted();
    }

    @Test
    public void registerANewAccountThenLogIn() throws Exception {
        // flag 0 as LoginActivity.openRegister sends it; the app goes on to the experience page
        Context app = RuntimeEnvironment.getApplication();
        Intent next = verifyPhone(new Intent(app, GetVerifyCodeActivity.class).putExtra("SKIP_ACTIVITY_FLAG", 0), "13900000077");
        assertEquals(ExperienceStartPage.class.getName(), next.getComponent().getClassName());

        // nothing in this version routes flag 0 on to the password screen: enter it with the extras
        // that GetVerifyCodeActivity.startSettingPwdActivity passes
        Intent password = new Intent(app, SettingPasswordActivity.class).putExtra("SKIP_ACTIVITY_FLAG", 0)
                .putExtra("ACCOUNT_NUMBER", "13900000077")
                .putExtra("IDENTIFY_CODE", server.store().lastSms("13900000077"));
        SettingPasswordActivity setPassword = Robolectric.buildActivity(SettingPasswordActivity.class, password).setup().get();
        type(setPassword, R.id.splash_input_passwords, "new123");
        setPassword.findViewById(R.id.splash_password_next).performClick();
        next = nextStarted();
        assertEquals(SettingSelfInformationActivity.class.getName(), next.getComponent().getClassName());

        SettingSelfInformationActivity info = Robolectric.buildActivity(SettingSelfInformationActivity.class, next).setup().get();
        type(info, R.id.info_name, "赵六");
        type(info, R.id.info_company, "六六商贸");
        info.findViewById(R.id.splash_info_next).performClick();
        assertEquals(GestureEditActivity.class.getName(), awaitStarted().getComponent().getClassName());

        assertEquals(GestureVerifyActivity.class.getName(), login("13900000077", "new123").getComponent().getClassName());
    }

    /** Registering (the login screen's 注册), a new user's experience page lists the server's industries; the one picked logs into its demonstration account. */
    @Test
    public void aNewUserEntersTheExperienceOfThePickedIndustry() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.top_right_text).performClick();
        Intent next = verifyPhone(nextStarted(), "13900000078");
        ShadowToast.reset();
        ExperienceStartPage page = Robolectric.buildActivity(ExperienceStartPage.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        String shown = StartApp.visibleText(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains("立即体验") && shown.contains("开通正式版"));
        assertTrue(page.findViewById(R.id.topbutton).getHeight() > 0 && page.findViewById(R.id.bottombutton).getHeight() > 0);
        assertNull(ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.topbutton).performClick();
        ListView industries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("农牧", industries.getItemAtPosition(2));
        industries.performItemClick(industries.getChildAt(2), 2, 2);
        assertEquals(LoadingActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("demo_nm", UserSession.getAccount());
        assertEquals("industry_type_nm:农牧", UserSession.getSavedIndustry());
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithIt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.log_in_forget_password).performClick();
        Intent next = verifyPhone(nextStarted(), "13800000002");
        assertEquals(SettingPasswordActivity.class.getName(), next.getComponent().getClassName());

        SettingPasswordActivity setPassword = Robolectric.buildActivity(SettingPasswordActivity.class, next).setup().get();
        type(setPassword, R.id.splash_input_passwords, "fresh9");
        setPassword.findViewById(R.id.splash_password_next).performClick();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());

        assertEquals(GestureVerifyActivity.class.getName(), login("13800000002", "fresh9").getComponent().getClassName());
    }

    @Test
    public void wrongPictureOrSmsCodeIsRefusedByTheServer() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetVerifyCodeActivity.class)
                .putExtra("SKIP_ACTIVITY_FLAG", 1);
        GetVerifyCodeActivity screen = openVerifyScreen(start, "13800000003");
        type(screen, R.id.et_img_verify_code, "0000");
        screen.findViewById(R.id.tv_request_verify_code).performClick();
        assertEquals("图片验证码错误", awaitToast());
        assertNull(server.store().lastSms("13800000003"));

        ShadowToast.reset();
        type(screen, R.id.register_input_numbers, "123456");
        screen.findViewById(R.id.splash_next).performClick();
        assertEquals("验证码错误或已过期", awaitToast());
        assertNull(nextStarted());
    }

    @Test
    public void shortPasswordAndMissingNameAreRefusedOnTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        SettingPasswordActivity setPassword = Robolectric.buildActivity(SettingPasswordActivity.class,
                new Intent(app, SettingPasswordActivity.class).putExtra("SKIP_ACTIVITY_FLAG", 1)).setup().get();
        type(setPassword, R.id.splash_input_passwords, "12345");
        setPassword.findViewById(R.id.splash_password_next).performClick();
        assertEquals(app.getString(R.string.splash_password_need_digit), ShadowToast.getTextOfLatestToast());

        SettingSelfInformationActivity info = Robolectric.buildActivity(SettingSelfInformationActivity.class).setup().get();
        type(info, R.id.info_company, "六六商贸");
        info.findViewById(R.id.splash_info_next).performClick();
        assertEquals(app.getString(R.string.splash_check_name), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }
}
