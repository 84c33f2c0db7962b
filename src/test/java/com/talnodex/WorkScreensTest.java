package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.activity.WorkTaskManagerActivity;
import com.talnodex.activity.WorkTaskNewActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.handler.MainStartUpHandler;
import com.talnodex.sales.R;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.util.storage.PreferenceHelper;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The work screens, opened as the home screen's module tiles open them after a login and the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkScreensTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in as the seeded manager and runs the start-up sync as the loading screen does. */
    @Before
    public void loginAndSync() throws Exception {
        AppConfig.setServerHost(server.host());
        // Endless spinner animations would chain frames inside one idle() for good (see HomeTest).
        ShadowChoreographer.setPaused(true);
        final PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putBoolean("sync_base_once", false);
        prefs.putBoolean("sync_data", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText("13800000001");
        ((EditText) login.findViewById(R.id.log_in_passwords)).setText("abc123");
        login.findViewById(R.id.log_in_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nextStarted() != null;
            }
        });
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
        assertTrue(prefs.getBoolean("sync_data"));
    }

    /** MyWorkFragment opens a module's screen with its id as "btntag". */
    private static <T extends Activity> ActivityController<T> module(Class<T> screen, String id) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("btntag", id));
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

    @Test
    public void newTaskIsStoredByTheServerAndListedInTheTaskManager() throws Exception {
        ActivityController<WorkTaskManagerActivity> manager = module(WorkTaskManagerActivity.class, "205").setup();
        waitForText(manager.get(), "回访兴旺养殖场");
        manager.get().findViewById(R.id.top_right_btn).performClick();
        Intent next = nextStarted();
        assertEquals(WorkTaskNewActivity.class.getName(), next.getComponent().getClassName());

        WorkTaskNewActivity form = Robolectric.buildActivity(WorkTaskNewActivity.class, next).setup().get();
        ((EditText) form.findViewById(R.id.cet_title)).setText("整理月度报表");
        ((EditText) form.findViewById(R.id.et_content)).setText("本周五前交");
        form.findViewById(R.id.top_right_text).performClick();
        final Dialog[] done = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                done[0] = d != null && d.isShowing() && StartApp.visibleText(d.getWindow().getDecorView()).contains("提交成功") ? d : null;
                return done[0] != null;
            }
        });
        assertNotNull("no 提交成功 dialog", done[0]);
        java.lang.reflect.Field code = WorkTaskNewActivity.class.getDeclaredField("taskCode");
        code.setAccessible(true);
        JsonObject stored = server.store().row("E001", "work_task", (String) code.get(form));
        assertNotNull(stored);
        assertEquals("本周五前交", stored.get("taskDescribe").getAsString());

        // Opened again from its tile, the task manager lists the new task from the server.
        WorkTaskManagerActivity again = module(WorkTaskManagerActivity.class, "205").setup().get();
        waitForText(again, "整理月度报表");
    }

    @Test
    public void attendanceOpensOnTheServersClock() throws Exception {
        AttendanceManageActivity attendance = module(AttendanceManageActivity.class, "33").setup().get();
        final android.view.View button = attendance.findViewById(R.id.attendance_btn);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
        assertTrue(button.isEnabled());
        assertEquals(android.view.View.VISIBLE, attendance.findViewById(R.id.time_view).getVisibility());
    }
}
