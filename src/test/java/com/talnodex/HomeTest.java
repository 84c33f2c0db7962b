package com.talnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.fragment.MyWorkFragment;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The home screen: after a login and the start-up download it opens with its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Intent waitForStart(final Class<?> screen) throws Exception {
        final Intent[] next = new Intent[1];
        StartJobsTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = StartJobsTest.nextStarted();
                if (started != null && started.getComponent().getClassName().equals(screen.getName())) {
                    next[0] = started;
                }
                return next[0] != null;
            }
        });
        assertNotNull(screen.getSimpleName() + " not started", next[0]);
        return next[0];
    }

    @Test
    public void loginAndSyncOpenTheHomeScreenOnItsFirstTab() throws Exception {
        AppConfig.setServerHost(server.host());
        // LoadingActivity's endless pulse would chain frames inside one idle() for good; paused,
        // frames come only as the looper's clock moves on.
        ShadowChoreographer.setPaused(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText("13800000001");
        ((EditText) login.findViewById(R.id.log_in_passwords)).setText("abc123");
        login.findViewById(R.id.log_in_btn).performClick();
        waitForStart(GestureVerifyActivity.class);

        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent main = waitForStart(MainFragmentActivity.class);
        MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        LinearLayout bar = (LinearLayout) home.findViewById(R.id.main_bottom_bar);
        String[] titles = {"工作", "拜访", "客户", "报表", "更多", "消息"};
        assertEquals(titles.length, bar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) bar.getChildAt(i)).getText().toString());
        }
        Fragment first = home.getSupportFragmentManager().findFragmentByTag("tab0");
        assertTrue(first instanceof MyWorkFragment);
        assertTrue(first.isVisible());
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("tab1").isVisible());
    }
}
