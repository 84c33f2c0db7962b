package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.talnodex.activity.ApplyAndApproveActivity;
import com.talnodex.activity.ApplyDetailActivity;
import com.talnodex.activity.ApproveDetailActivity;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.activity.WorkTaskExecuteActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.activity.WorkTaskManagerActivity;
import com.talnodex.activity.WorkTaskNewActivity;
import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.PointInfo;
import com.talnodex.fragment.ApproveFragment;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApplyObject;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.fragment.MyReceiveTaskFragment;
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
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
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

    @Before
    public void loginAndSync() throws Exception {
        loginAndSync("13800000001");
    }

    /** Logs in (the seeded manager, or a salesman) and runs the start-up sync as the loading screen does. */
    static void loginAndSync(String account) throws Exception {
        AppConfig.setServerHost(server.host());
        // Endless spinner animations would chain frames inside one idle() for good (see HomeTest).
        ShadowChoreographer.setPaused(true);
        final PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putBoolean("sync_base_once", false);
        prefs.putBoolean("sync_data", false);
        while (nextStarted() != null) {
            // screens started before this login are no answer to it
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText(account);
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
        while (nextStarted() != null) {
            // the home screen that the login opened
        }
    }

    /** MyWorkFragment opens a module's screen with its id as "btntag". */
    private static <T extends Activity> ActivityController<T> module(Class<T> screen, String id) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("btntag", id));
    }

    /** The list of the screen's page (fragment) of the class, once it is shown. */
    private static android.widget.ListView listOf(android.support.v4.app.FragmentActivity screen, Class<?> page) {
        return listOf(screen, page, R.id.listview);
    }

    private static android.widget.ListView listOf(android.support.v4.app.FragmentActivity screen, Class<?> page, int id) {
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f) && f.getView() != null) {
                return (android.widget.ListView) f.getView().findViewById(id);
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : "";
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

    /** Taps the positive button of the showing dialog whose text holds the words. */
    static void tapDialog(final String words) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && StartApp.visibleText(d.getWindow().getDecorView()).contains(words);
            }
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(words, d.isShowing() && StartApp.visibleText(d.getWindow().getDecorView()).contains(words));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's messages are queued at the dialog's time: run the clock past it.
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void taskIsCreatedForPersonsThenStartedExecutedAndCompleted() throws Exception {
        ActivityController<WorkTaskManagerActivity> manager = module(WorkTaskManagerActivity.class, "205").setup();
        waitForText(manager.get(), "回访兴旺养殖场");
        manager.get().findViewById(R.id.top_right_btn).performClick();
        WorkTaskNewActivity form = Robolectric.buildActivity(WorkTaskNewActivity.class, nextStarted()).setup().get();
        ((EditText) form.findViewById(R.id.cet_title)).setText("整理月度报表");
        ((EditText) form.findViewById(R.id.et_content)).setText("本周五前交");
        form.findViewById(R.id.tv_exe_emp).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CreateChatActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("members", "13800000002,13800000003"));
        form.findViewById(R.id.top_right_text).performClick();
        tapDialog("提交成功");
        assertTrue(form.isFinishing());
        java.lang.reflect.Field field = WorkTaskNewActivity.class.getDeclaredField("taskCode");
        field.setAccessible(true);
        final String code = (String) field.get(form);
        assertEquals("P002,P003", str(server.store().row("E001", "work_task", code), "executeEmployeeCode"));
        WorkTaskManagerActivity again = module(WorkTaskManagerActivity.class, "205").setup().get();
        waitForText(again, "整理月度报表");

        // Li, one of its executors, finds it on the received page and starts it from its detail.
        loginAndSync("13800000002");
        again = module(WorkTaskManagerActivity.class, "205").setup().get();
        again.findViewById(R.id.tv_receive).performClick();
        final WorkTaskManagerActivity li = again;
        final int[] at = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; listOf(li, MyReceiveTaskFragment.class) != null && i < listOf(li, MyReceiveTaskFragment.class).getCount(); i++) {
                    Object task = listOf(li, MyReceiveTaskFragment.class).getItemAtPosition(i);
                    at[0] = task instanceof WorkTaskModle && code.equals(((WorkTaskModle) task).getCode()) ? i : at[0];
                }
                return at[0] >= 0;
            }
        });
        android.widget.ListView list = listOf(li, MyReceiveTaskFragment.class);
        list.performItemClick(list, at[0], at[0]);
        final WorkTaskItemActivity item = Robolectric.buildActivity(WorkTaskItemActivity.class, nextStarted()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return item.findViewById(R.id.ll_start).getVisibility() == android.view.View.VISIBLE;
            }
        });
        item.findViewById(R.id.ll_start).performClick();
        Intent locate = shadowOf(item).getNextStartedActivityForResult().intent;
        PointInfo here = new PointInfo();
        here.setLatitude(31.12);
        here.setLongitude(121.26);
        here.setPoiName("兴旺养殖场");
        here.setAddress("泗泾镇1号");
        shadowOf(item).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("pointInfo", here));
        // The screen's handler message waits behind the layout pass that the paused choreographer runs one frame on.
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        WorkTaskExecuteActivity execute = Robolectric.buildActivity(WorkTaskExecuteActivity.class, shadowOf(item).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) execute.findViewById(R.id.et_content)).setText("报表已交");
        execute.findViewById(R.id.top_right_text).performClick();
        tapDialog("提交成功");
        assertTrue(execute.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject t = server.store().row("E001", "work_task", code);
                return t.getAsJsonObject("reports").has("P002") && "1".equals(str(t.getAsJsonObject("reports").getAsJsonObject("P002"), "empStatus"));
            }
        });
        JsonObject mine = server.store().row("E001", "work_task", code).getAsJsonObject("reports").getAsJsonObject("P002");
        assertEquals("兴旺养殖场", str(mine, "poiName"));
        assertEquals("报表已交", str(mine, "taskContent"));
    }

    /** Li fills the apply form of the kind (ApplyObject's type) and sends it to Wang; waits till the server holds it. */
    private static void sendApply(int type) throws Exception {
        final int made = server.store().changedSince("E001", "v40_apply_info", 0).size() + 1;
        Bundle obj = new Bundle();
        obj.putParcelable("value", new ApplyObject(type));
        ApplyDetailActivity form = Robolectric.buildActivity(ApplyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyDetailActivity.class).putExtra("obj", obj)).setup().get();
        ((EditText) form.findViewById(R.id.apply_pick_reason)).setText("申请" + type);
        for (int field : new int[]{R.id.apply_common_content, R.id.apply_bussiness_address}) {
            if (form.findViewById(field) != null) {
                ((EditText) form.findViewById(field)).setText("南京");
            }
        }
        android.widget.GridView persons = (android.widget.GridView) form.findViewById(R.id.apply_persons);
        persons.performItemClick(persons, persons.getCount() - 1, 0);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("members", "13800000001"));
        form.findViewById(R.id.top_right_btn_text).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "v40_apply_info", 0).size() == made;
            }
        });
    }

    @Test
    public void workerSendsEachApplyTypeToItsApproverAndTheServerStoresIt() throws Exception {
        loginAndSync("13800000002");
        for (int type = 0; type < 4; type++) {
            sendApply(type);
        }
        java.util.Set<String> types = new java.util.TreeSet<String>();
        for (JsonObject row : server.store().changedSince("E001", "v40_apply_info", 0)) {
            types.add(str(row, "type"));
        }
        assertEquals("[1, 2, 3, 4]", types.toString());
    }

    @Test
    public void approverFindsAnApplyOnTheApprovePageAndAgrees() throws Exception {
        loginAndSync("13800000002");
        sendApply(2);
        loginAndSync("13800000001");
        final ApplyAndApproveActivity page = module(ApplyAndApproveActivity.class, "203").setup().get();
        page.findViewById(R.id.tv_approve).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.widget.ListView list = listOf(page, ApproveFragment.class, R.id.lv_apply);
                return list != null && list.getItemAtPosition(0) instanceof ApplyBean;
            }
        });
        android.widget.ListView list = listOf(page, ApproveFragment.class, R.id.lv_apply);
        final ApplyBean apply = (ApplyBean) list.getItemAtPosition(0);
        assertEquals("申请2", apply.getReason());
        list.performItemClick(list, 0, 0);
        ApproveDetailActivity detail = Robolectric.buildActivity(ApproveDetailActivity.class, nextStarted()).setup().get();
        assertTrue(text(detail), text(detail).contains("出差"));
        ((EditText) detail.findViewById(R.id.approve_remark)).setText("同意，注意安全");
        detail.findViewById(R.id.btn_agree).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(str(server.store().row("E001", "v40_apply_info", apply.getCode()), "flow_state"));
            }
        });
        assertTrue(detail.isFinishing());
        JsonObject step = server.store().changedSince("E001", "v40_apply_process_info", 0).get(0);
        assertEquals(apply.getCode() + " P001 1 同意，注意安全", str(step, "examine_code") + " " + str(step, "employee_code") + " " + str(step, "state") + " " + str(step, "remark"));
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
