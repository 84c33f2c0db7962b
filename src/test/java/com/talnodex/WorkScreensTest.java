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
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.talnodex.activity.ApplyAndApproveActivity;
import com.talnodex.activity.ApplyDetailActivity;
import com.talnodex.activity.ApproveDetailActivity;
import com.talnodex.activity.LocalDataListActivity;
import com.talnodex.activity.WorkPlanActivity;
import com.talnodex.activity.WorkPlanListActivity;
import com.talnodex.activity.QuickOperationActivity;
import com.talnodex.activity.QuickOperationSettingsActivity;
import com.talnodex.activity.AttendanceManageActivity;
import com.talnodex.activity.RemindAttendanceActivity;
import com.talnodex.service.RemindAttendanceService;
import com.talnodex.activity.WorkTaskExecuteActivity;
import com.talnodex.activity.WorkTaskItemActivity;
import com.talnodex.activity.WorkTaskManagerActivity;
import com.talnodex.activity.WorkTaskNewActivity;
import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.PointInfo;
import com.talnodex.fragment.ApproveFragment;
import com.talnodex.messages.ApplyBean;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.fragment.MyReceiveTaskFragment;
import com.talnodex.sales.R;
import com.talnodex.userdefined.workdaily.WorkDailyActivity;
import com.talnodex.userdefined.workdaily.WorkDailyCache;
import com.talnodex.userdefined.workdaily.WorkDailyEditActivity;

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

/** The work screens, opened from the home screen (reached from the app's start) as its tabs and module tiles open them. */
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

    /** The home screen of the account signed in last. */
    private static com.talnodex.activity.MainFragmentActivity home;

    @org.junit.Rule
    public org.junit.rules.TestName test = new org.junit.rules.TestName();

    @Before
    public void toHome() throws Exception {
        if (!test.getMethodName().endsWith("FirstLogin")) { // such a test's first login is its own
            toHome("13800000001");
        }
    }

    /** From the app's start to the home screen, signed in with the account (the seeded manager, or a salesman). */
    static void toHome(String account) throws Exception {
        AppConfig.setServerHost(server.host());
        home = StartApp.toHome(account, "abc123");
        // Endless spinner animations would chain frames inside one idle() for good (see HomeTest).
        ShadowChoreographer.setPaused(true);
        while (nextStarted() != null) {
            // screens started on the way are no answer to what the test taps next
        }
    }

    /** The view of the home screen's tab (0 work, 2 customers, 4 more, 5 messages, 6 circle), shown. */
    private static android.view.View tab(int index) {
        tap(((android.view.ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(index));
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        while (nextStarted() != null) {
            // a tab's first-use guide is no answer to what the test taps next
        }
        return home.getSupportFragmentManager().findFragmentByTag("tab" + index).getView();
    }

    /** The module's screen, as the home screen's work tab opens it from the module's tile. */
    private static <T extends Activity> ActivityController<T> module(Class<T> screen, String id) {
        android.view.View tile = tab(0).findViewById(R.id.tblmain).findViewWithTag(id);
        scrollTo(tile);
        tap(tile);
        Intent started = nextStarted();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started);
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

    /** A finger's tap (StartApp.tapOn) on the view, once the frame that lays its window out has run; then the time its press shows (a list row's click waits for it). */
    private static void tap(android.view.View view) {
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        StartApp.tapOn(view);
        shadowOf(getMainLooper()).idleFor(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A finger's drags over the window of the view (its screen scrolls) until the view's middle lies in the window. */
    private static void scrollTo(android.view.View view) {
        android.view.View window = view.getRootView();
        int[] at = new int[2];
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            view.getLocationInWindow(at);
            int middle = at[1] + view.getHeight() / 2;
            if (middle >= 0 && middle < window.getHeight()) {
                return;
            }
            drag(window, middle < 0);
        }
    }

    /** A finger's drag over half the window: down (the content follows it, as to see what is above) or up. */
    private static void drag(android.view.View window, boolean down) {
        float x = window.getWidth() / 2f, from = window.getHeight() * (down ? 1 : 3) / 4f, to = window.getHeight() - from;
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, step * 20, android.view.MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 400, android.view.MotionEvent.ACTION_MOVE, x, to, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 500, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * A finger's pull down on the screen's list (StartApp.pullDown), once its page has slid in, until the list holds one
     * row more: the row added on the server meanwhile; then the frame that lays the rows out.
     */
    private static void pull(final Activity screen, final android.widget.ListView list) throws Exception {
        final int rows = list.getCount();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int[] shown = new int[2];
                drawn(screen);
                list.getLocationInWindow(shown);
                return shown[0] == 0;
            }
        });
        StartApp.pullDown(screen, list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > rows;
            }
        });
        assertEquals(rows + 1, list.getCount());
        drawn(screen);
    }

    /**
     * The screen's next frame drawn, as a device's display draws one (Robolectric draws none): a pager's slide and a
     * view's animation move on in the drawing, at the frame's time.
     */
    private static void drawn(Activity screen) {
        android.view.View decor = screen.getWindow().getDecorView();
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            java.lang.reflect.Field info = android.view.View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            java.lang.reflect.Field time = info.getType().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info.get(decor), android.os.SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The screen, laid out by its first frame, in front: its window has the focus, as on a device (a list's rows take taps only then). */
    private static <T extends Activity> T inFront(ActivityController<T> screen) {
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return screen.windowFocusChanged(true).get();
    }

    /** The screen's frames drawn until the view has the visibility (a panel's slide in or out has ended). */
    private static void slid(final Activity screen, final android.view.View view, final int visibility) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                drawn(screen);
                return view.getVisibility() == visibility;
            }
        });
        assertEquals(visibility, view.getVisibility());
    }

    /** The list's row at the position, on screen: the list dragged to it (setSelection) and laid out. */
    private static android.view.View onScreen(final android.widget.AbsListView list, final int position) throws Exception {
        list.setSelection(position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (!list.isLayoutRequested() && (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())) {
                    list.setSelection(position); // the list was laid out anew meanwhile (its adapter set again)
                }
                return !list.isLayoutRequested() && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()
                        && list.getChildAt(position - list.getFirstVisiblePosition()) != null;
            }
        });
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row on screen of the list whose text holds the words. */
    private static android.view.View rowWith(android.widget.ListView list, String words) {
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartApp.visibleText(list.getChildAt(i)).contains(words)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + words + " on screen");
    }

    /** On the people picker that the form started, the people so named ticked by their rows and 确定 tapped; its answer handed back to the form. */
    private static void pickPeople(Activity form, String... names) {
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CreateChatActivity.class.getName(), picker.getComponent().getClassName());
        Activity pick = Robolectric.buildActivity(CreateChatActivity.class, picker).setup().get();
        for (String name : names) {
            android.view.View row = rowWith((android.widget.ListView) pick.findViewById(R.id.pick_friends), name);
            if (!((android.widget.CheckBox) row.findViewById(R.id.checkbox_of_group_pick)).isChecked()) {
                tap(row.findViewById(R.id.friend_item));
            }
        }
        tap(pick.findViewById(R.id.top_right_text));
        shadowOf(form).receiveResult(picker, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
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
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The button's messages are queued at the dialog's time: run the clock past it.
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The work messages, from the entry above the messages tab's list. */
    private static Activity workMessages() {
        tap(tab(5).findViewById(R.id.conversation_work_messages));
        return inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkMessageActivity.class, nextStarted()).setup());
    }

    /** The row of the task of the code on the task screen's page (sent or received), once listed, tapped; its detail. */
    private static WorkTaskItemActivity openTask(final WorkTaskManagerActivity tasks, final Class<?> page, final String code) throws Exception {
        final int[] at = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; listOf(tasks, page) != null && i < listOf(tasks, page).getCount(); i++) {
                    Object task = listOf(tasks, page).getItemAtPosition(i);
                    at[0] = task instanceof WorkTaskModle && code.equals(((WorkTaskModle) task).getCode()) ? i : at[0];
                }
                int[] shown = new int[2]; // the page slid in
                if (at[0] >= 0) {
                    drawn(tasks);
                    listOf(tasks, page).getLocationInWindow(shown);
                }
                return at[0] >= 0 && shown[0] == 0;
            }
        });
        android.widget.ListView list = listOf(tasks, page);
        drawn(tasks); // the frame that ends the slide
        tap(list.getChildAt(at[0] - list.getFirstVisiblePosition()));
        return Robolectric.buildActivity(WorkTaskItemActivity.class, nextStarted()).setup().get();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = VisitsScreensTest.StreetGeocoder.class) // the device's geocoder names the places around it
    public void taskIsCreatedForPersonsThenStartedExecutedAndCompleted() throws Exception {
        ActivityController<WorkTaskManagerActivity> manager = module(WorkTaskManagerActivity.class, "205").setup();
        waitForText(manager.get(), "回访兴旺养殖场");
        assertTrue(text(manager.get()), text(manager.get()).contains("我发起的") && text(manager.get()).contains("我收到的"));
        tap(manager.get().findViewById(R.id.top_right_btn));
        WorkTaskNewActivity form = Robolectric.buildActivity(WorkTaskNewActivity.class, nextStarted()).setup().get();
        ((EditText) form.findViewById(R.id.cet_title)).setText("整理月度报表");
        ((EditText) form.findViewById(R.id.et_content)).setText("本周五前交");
        tap(form.findViewById(R.id.tv_exe_emp));
        pickPeople(form, "李业务", "张业务");
        assertTrue(text(form), text(form).contains("李业务") && text(form).contains("张业务"));
        tap(form.findViewById(R.id.top_right_text));
        tapDialog("提交成功");
        assertTrue(form.isFinishing());
        java.lang.reflect.Field field = WorkTaskNewActivity.class.getDeclaredField("taskCode");
        field.setAccessible(true);
        final String code = (String) field.get(form);
        assertEquals("P002,P003", str(server.store().row("E001", "work_task", code), "executeEmployeeCode"));
        WorkTaskManagerActivity again = module(WorkTaskManagerActivity.class, "205").setup().get();
        waitForText(again, "整理月度报表");

        // Li, one of its executors, is told of it among the work messages, finds it on the received
        // page and starts it from its detail.
        toHome("13800000002");
        Activity told = workMessages();
        waitForText(told, "整理月度报表");
        assertTrue(text(told), text(told).contains("王经理") && !text(told).contains("已离职"));
        again = inFront(module(WorkTaskManagerActivity.class, "205").setup());
        tap(again.findViewById(R.id.tv_receive));
        final WorkTaskItemActivity item = openTask(again, MyReceiveTaskFragment.class, code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return item.findViewById(R.id.ll_start).getVisibility() == android.view.View.VISIBLE;
            }
        });
        assertTrue(text(item), text(item).startsWith("返回 | 任务详情") && text(item).contains("开始任务"));
        tap(item.findViewById(R.id.ll_start));
        // 执行定位: the place of the device's fix, picked from the places around it and confirmed.
        Intent locate = shadowOf(item).getNextStartedActivityForResult().intent;
        final com.talnodex.activity.InitiativeLocationActivity where = inFront(Robolectric.buildActivity(com.talnodex.activity.InitiativeLocationActivity.class, locate).setup());
        assertTrue(text(where), text(where).startsWith("返回 | 执行定位 | 确定"));
        final android.widget.ListView places = (android.widget.ListView) where.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(31.12);
                fix.setLongitude(121.26);
                fix.setAccuracy(20);
                fix.setTime(System.currentTimeMillis());
                shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
                return places.getCount() > 0;
            }
        });
        String place = ((PointInfo) places.getItemAtPosition(0)).getPoiName();
        tap(places.getChildAt(0));
        tap(where.findViewById(R.id.top_right_text));
        shadowOf(item).receiveResult(locate, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        // The screen's handler message waits behind the layout pass that the paused choreographer runs one frame on.
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        WorkTaskExecuteActivity execute = Robolectric.buildActivity(WorkTaskExecuteActivity.class, shadowOf(item).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(text(execute), text(execute).contains(place));
        ((EditText) execute.findViewById(R.id.et_content)).setText("报表已交");
        tap(execute.findViewById(R.id.top_right_text));
        tapDialog("提交成功");
        assertTrue(execute.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject t = server.store().row("E001", "work_task", code);
                return t.getAsJsonObject("reports").has("P002") && "1".equals(str(t.getAsJsonObject("reports").getAsJsonObject("P002"), "empStatus"));
            }
        });
        JsonObject mine = server.store().row("E001", "work_task", code).getAsJsonObject("reports").getAsJsonObject("P002");
        assertEquals(place, str(mine, "poiName"));
        assertEquals("报表已交", str(mine, "taskContent"));
        // A task that Wang sends Li from his own phone meanwhile comes on Li's received page with a pull.
        assertTrue(StartApp.post(server.host(), "userlogin/login.do", "userLoginReqStr", "{\"account\":\"13800000001\",\"password\":\"abc123\",\"deviceId\":\"wang-phone\"}").contains("\"result\":\"0\""));
        assertTrue(StartApp.post(server.host(), "mobile/worktask/create.do", "workTaskReqStr", "{\"deviceId\":\"wang-phone\",\"title\":\"补录客户资料\",\"planTime\":\""
                + System.currentTimeMillis() + "\",\"executeEmployeeCode\":\"P002\"}").contains("\"result\":\"0\""));
        pull(again, listOf(again, MyReceiveTaskFragment.class));
        assertTrue(text(again), text(again).contains("补录客户资料"));
        CustomersScreensTest.png(again, "tasks-pulled");
        // Five more join the company and Wang, on his own phone, sends a task to seven.
        String[] more = {"赵新", "ZHAOXIN", "周新", "ZHOUXIN", "朱新", "ZHUXIN", "邹新", "ZOUXIN", "郑新", "ZHENGXIN"};
        for (int i = 0; i < more.length; i += 2) {
            server.store().put("E001", "v30_md_organization", com.google.gson.JsonParser.parseString("{\"id\":\"P10" + i / 2 + "\",\"code\":\"P10" + i / 2
                    + "\",\"deviceId\":\"1390000000" + i / 2 + "\",\"isEmployee\":\"1\",\"name\":\"" + more[i] + "\",\"name_py\":\"" + more[i + 1] + "\",\"parentCode\":\"D110\",\"status\":\"0\"}").getAsJsonObject());
        }
        assertTrue(StartApp.post(server.host(), "userlogin/login.do", "userLoginReqStr", "{\"account\":\"13800000001\",\"password\":\"abc123\",\"deviceId\":\"wang-phone\"}").contains("\"result\":\"0\""));
        assertTrue(StartApp.post(server.host(), "mobile/worktask/create.do", "workTaskReqStr", "{\"deviceId\":\"wang-phone\",\"code\":\"T7\",\"title\":\"月底盘点\",\"planTime\":\""
                + System.currentTimeMillis() + "\",\"executeEmployeeCode\":\"P002,P003,P100,P101,P102,P103,P104\"}").contains("\"result\":\"0\""));
        // Wang, who sent it, reads Li's report on its detail from his sent page.
        toHome("13800000001");
        WorkTaskManagerActivity sent = inFront(module(WorkTaskManagerActivity.class, "205").setup());
        waitForText(openTask(sent, com.talnodex.fragment.MyStartTaskFragment.class, code), "报表已交");
        // The other's persons screen, once its detail names the executors, lists the eight (him first) with 返回 on screen, which closes it.
        WorkTaskItemActivity other = openTask(sent, com.talnodex.fragment.MyStartTaskFragment.class, "T7");
        waitForText(other, "李业务");
        tap(other.findViewById(R.id.tv_exe_emp));
        Activity persons = inFront(Robolectric.buildActivity(com.talnodex.activity.TaskPersonActivity.class, nextStarted()).setup());
        CustomersScreensTest.png(persons, "task-persons");
        assertEquals(8 + 1, ((android.widget.ListView) persons.findViewById(R.id.listview_select_group)).getCount()); // and its footer
        // Its footer, the count, is no person: a tap on it opens nothing.
        tap(onScreen((android.widget.ListView) persons.findViewById(R.id.listview_select_group), 8));
        assertEquals(null, nextStarted());
        tap(persons.findViewById(R.id.top_left_text));
        assertTrue(persons.isFinishing());
        // He deletes the other from its edit form (the detail's menu, 编辑): the server keeps it no more and the detail closes.
        tap(other.findViewById(R.id.iv_top_right));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.edittask));
        Intent edit = shadowOf(other).getNextStartedActivityForResult().intent;
        WorkTaskNewActivity editing = Robolectric.buildActivity(WorkTaskNewActivity.class, edit).setup().get();
        tap(editing.findViewById(R.id.ll_delete));
        tapDialog("确定删除任务？");
        tapDialog("删除成功");
        assertEquals(null, server.store().row("E001", "work_task", "T7"));
        shadowOf(other).receiveResult(edit, shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
        assertTrue(other.isFinishing());
    }


    /**
     * A task of the code that Wang sends Li from his own phone; Li's detail of it, from his received page, with 开始任务 tapped
     * and the place of the device's fix picked: the execute screen it starts.
     */
    private static WorkTaskExecuteActivity startTask(String code, final WorkTaskItemActivity[] detail) throws Exception {
        assertTrue(StartApp.post(server.host(), "userlogin/login.do", "userLoginReqStr", "{\"account\":\"13800000001\",\"password\":\"abc123\",\"deviceId\":\"wang-phone\"}").contains("\"result\":\"0\""));
        assertTrue(StartApp.post(server.host(), "mobile/worktask/create.do", "workTaskReqStr", "{\"deviceId\":\"wang-phone\",\"code\":\"" + code + "\",\"title\":\"拍照上报\",\"planTime\":\""
                + System.currentTimeMillis() + "\",\"executeEmployeeCode\":\"P002\"}").contains("\"result\":\"0\""));
        toHome("13800000002");
        WorkTaskManagerActivity tasks = inFront(module(WorkTaskManagerActivity.class, "205").setup());
        tap(tasks.findViewById(R.id.tv_receive));
        final WorkTaskItemActivity item = detail[0] = openTask(tasks, MyReceiveTaskFragment.class, code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return item.findViewById(R.id.ll_start).getVisibility() == android.view.View.VISIBLE;
            }
        });
        tap(item.findViewById(R.id.ll_start));
        Intent locate = shadowOf(item).getNextStartedActivityForResult().intent;
        final com.talnodex.activity.InitiativeLocationActivity where = inFront(Robolectric.buildActivity(com.talnodex.activity.InitiativeLocationActivity.class, locate).setup());
        final android.widget.ListView places = (android.widget.ListView) where.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                VisitsScreensTest.deviceAt(31.12, 121.26);
                return places.getCount() > 0;
            }
        });
        tap(onScreen(places, 0));
        tap(where.findViewById(R.id.top_right_text));
        shadowOf(item).receiveResult(locate, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        return inFront(Robolectric.buildActivity(WorkTaskExecuteActivity.class, shadowOf(item).getNextStartedActivityForResult().intent).setup());
    }

    /** A photo taken from the add cell that ends the execute screen's photo grid, through the camera. */
    private static void takePhoto(Activity execute) {
        android.widget.GridView photos = (android.widget.GridView) execute.findViewById(R.id.task_photo_list);
        scrollTo(photos.getChildAt(photos.getChildCount() - 1));
        tap(photos.getChildAt(photos.getChildCount() - 1).findViewById(R.id.apply_photo));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(execute).getNextStartedActivityForResult();
        assertNotNull("the last cell opened no camera", started);
        Intent shoot = started.intent;
        assertEquals(com.talnodex.camera.CameraActivity.class.getName(), shoot.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(com.talnodex.camera.CameraActivity.class, shoot).setup().get();
        shadowOf(execute).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // the grid laid out anew
    }

    @Test
    @org.robolectric.annotation.Config(shadows = VisitsScreensTest.StreetGeocoder.class)
    public void aPhotoDeletedOfNineOnATaskReportBringsBackTheAddCell() throws Exception {
        WorkTaskExecuteActivity execute = startTask("T8", new WorkTaskItemActivity[1]);
        android.widget.GridView photos = (android.widget.GridView) execute.findViewById(R.id.task_photo_list);
        for (int i = 0; i < 9; i++) {
            takePhoto(execute);
        }
        assertEquals(9, photos.getCount()); // nine photos and no add cell
        scrollTo(photos.getChildAt(0));
        tap(photos.getChildAt(0).findViewById(R.id.apply_photo_delete));
        takePhoto(execute);
    }

    @Test
    @org.robolectric.annotation.Config(shadows = VisitsScreensTest.StreetGeocoder.class)
    public void thePhotosDeletedFromATaskReportAreNotSent() throws Exception {
        WorkTaskItemActivity[] detail = new WorkTaskItemActivity[1];
        final WorkTaskExecuteActivity execute = startTask("T9", detail);
        final WorkTaskItemActivity item = detail[0];
        takePhoto(execute);
        tap(execute.findViewById(R.id.top_left_text)); // kept as a draft
        shadowOf(item).receiveResult(execute.getIntent(), shadowOf(execute).getResultCode(), shadowOf(execute).getResultIntent());
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        tap(item.findViewById(R.id.ll_start)); // 继续任务: the draft with its photo
        WorkTaskExecuteActivity again = inFront(Robolectric.buildActivity(WorkTaskExecuteActivity.class, shadowOf(item).getNextStartedActivityForResult().intent).setup());
        android.widget.GridView photos = (android.widget.GridView) again.findViewById(R.id.task_photo_list);
        assertEquals(2, photos.getCount());
        scrollTo(photos.getChildAt(0));
        tap(photos.getChildAt(0).findViewById(R.id.apply_photo_delete));
        ((EditText) again.findViewById(R.id.et_content)).setText("照片不要了");
        tap(again.findViewById(R.id.top_right_text));
        tapDialog("提交成功");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject t = server.store().row("E001", "work_task", "T9");
                return t.getAsJsonObject("reports").has("P002") && "照片不要了".equals(str(t.getAsJsonObject("reports").getAsJsonObject("P002"), "taskContent"));
            }
        });
        assertEquals("", str(server.store().row("E001", "work_task", "T9").getAsJsonObject("reports").getAsJsonObject("P002"), "photo"));
    }

    @Test
    public void aTaskMessageNamesItsSenderOnTheEmployeesFirstLogin() throws Exception {
        // Wang, on his own phone, sends Zhang a task before Zhang's first login on a fresh install (this process).
        assertTrue(StartApp.post(server.host(), "userlogin/login.do", "userLoginReqStr", "{\"account\":\"13800000001\",\"password\":\"abc123\",\"deviceId\":\"wang-phone\"}").contains("\"result\":\"0\""));
        assertTrue(StartApp.post(server.host(), "mobile/worktask/create.do", "workTaskReqStr", "{\"deviceId\":\"wang-phone\",\"title\":\"盘点库存\",\"planTime\":\"" + System.currentTimeMillis() + "\",\"executeEmployeeCode\":\"P003\"}").contains("\"result\":\"0\""));
        toHome("13800000003");
        Activity told = workMessages();
        waitForText(told, "盘点库存");
        assertTrue(text(told), text(told).contains("王经理") && !text(told).contains("已离职"));
    }

    /** The apply form of the kind, from the add button's menu of the apply page (its tile). */
    private static ApplyDetailActivity applyForm(int type) {
        ApplyAndApproveActivity page = module(ApplyAndApproveActivity.class, "203").setup().get();
        assertTrue(text(page), text(page).contains("我发起的") && text(page).contains("我审批的"));
        tap(page.findViewById(R.id.top_right_btn));
        android.view.View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        tap(menu.findViewById(new int[]{R.id.leave_ll, R.id.out_ll, R.id.businesstravel_ll, R.id.general_ll}[type]));
        return Robolectric.buildActivity(ApplyDetailActivity.class, nextStarted()).setup().get();
    }

    /**
     * Li opens the apply form of the kind (ApplyObject's type) from the add button of the apply page
     * (its tile), fills it and sends it to Wang; waits till the server holds it. A pattern of the start time the form shows.
     */
    private static String sendApply(int type) throws Exception {
        final int made = server.store().changedSince("E001", "v40_apply_info", 0).size() + 1;
        ApplyDetailActivity form = applyForm(type);
        if (type == 0) {
            // The leave's kind, from its picker.
            tap(form.findViewById(R.id.apply_type));
            Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
            Activity kinds = Robolectric.buildActivity(com.talnodex.activity.ApplyTypeActivity.class, pick).setup().get();
            tap(kinds.findViewById(R.id.apply_pick_sick));
            shadowOf(form).receiveResult(pick, shadowOf(kinds).getResultCode(), shadowOf(kinds).getResultIntent());
        }
        // Both dates from their pickers (the day and hour wheels as they open), where the kind has them. Past 23时 an
        // outing's end opens on 0时 of the start's day, and the day wheel is turned on by one, as a person would.
        for (int picker : new int[]{R.id.apply_pick_data_start, R.id.apply_pick_data_end}) {
            if (form.findViewById(picker) != null) {
                tap(form.findViewById(picker));
                Dialog dates = ShadowDialog.getLatestDialog();
                android.widget.NumberPicker days = dates.findViewById(R.id.picker_data), hours = dates.findViewById(R.id.picker_ampm);
                if (hours.getValue() > 0 && "0时".equals(hours.getDisplayedValues()[hours.getValue()])) {
                    days.setValue(days.getValue() + 1);
                }
                tapDialog(form.getString(R.string.select_begin_time));
            }
        }
        // The start's day and hour as the form shows them (its weekday is in the phone's language; the picker writes
        // an hour below 10 with one digit, the detail with two).
        String time = form.findViewById(R.id.apply_start_date) == null ? ""
                : ((android.widget.TextView) form.findViewById(R.id.apply_start_date)).getText() + " \\S+ 0?"
                + ((android.widget.TextView) form.findViewById(R.id.apply_start_date_sub)).getText().toString().replaceAll(".* ", "");
        ((EditText) form.findViewById(R.id.apply_pick_reason)).setText("申请" + type);
        for (int field : new int[]{R.id.apply_common_content, R.id.apply_bussiness_address}) {
            if (form.findViewById(field) != null) {
                ((EditText) form.findViewById(field)).setText("南京");
            }
        }
        // The leave's two photos, each from the add cell that ends the photo grid and the camera.
        for (int i = 0; type == 0 && i < 2; i++) {
            android.widget.GridView photos = (android.widget.GridView) form.findViewById(R.id.apply_photo_list);
            scrollTo(photos);
            tap(photos.getChildAt(photos.getChildCount() - 1));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo));
            Intent shoot = shadowOf(form).getNextStartedActivityForResult().intent;
            Activity camera = Robolectric.buildActivity(com.talnodex.camera.CameraActivity.class, shoot).setup().get();
            shadowOf(form).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        }
        // The approver, from the add cell that ends the approvers' grid, below the fields.
        android.widget.GridView persons = (android.widget.GridView) form.findViewById(R.id.apply_persons);
        scrollTo(persons);
        tap(persons.getChildAt(persons.getChildCount() - 1));
        pickPeople(form, "王经理");
        waitForText(form, "王经理");
        if (type == 3) { // the general apply's first send finds the server out of reach; the button sends it again
            java.net.ServerSocket closed = new java.net.ServerSocket(0);
            AppConfig.setServerHost("127.0.0.1:" + closed.getLocalPort());
            closed.close();
            tap(form.findViewById(R.id.top_right_btn_text));
            waitFor(() -> form.findViewById(R.id.top_right_btn_text).isEnabled());
            AppConfig.setServerHost(server.host());
        }
        tap(form.findViewById(R.id.top_right_btn_text));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "v40_apply_info", 0).size() == made && form.isFinishing(); // the form closes on the answer
            }
        });
        return time;
    }

    @Test
    public void workerSendsEachApplyTypeToItsApproverAndTheServerStoresIt() throws Exception {
        toHome("13800000002");
        for (int type = 0; type < 4; type++) {
            sendApply(type);
        }
        java.util.Set<String> types = new java.util.TreeSet<String>();
        for (JsonObject row : server.store().changedSince("E001", "v40_apply_info", 0)) {
            types.add(str(row, "type") + ("1".equals(str(row, "type")) ? "/" + str(row, "leave_type") : ""));
        }
        assertEquals("[1/2, 2, 3, 4]", types.toString());
    }

    @Test
    public void aLeaveOfOneDayAndTenHoursShowsItsTenHours() throws Exception {
        ApplyDetailActivity form = applyForm(0);
        tap(form.findViewById(R.id.apply_pick_period));
        Dialog period = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) period.findViewById(R.id.apply_value_day)).setValue(1);
        ((android.widget.NumberPicker) period.findViewById(R.id.apply_value_hour)).setValue(10);
        tapDialog(form.getString(R.string.change_leave_day_num));
        assertEquals("1天 10小时", ((android.widget.TextView) form.findViewById(R.id.apply_pick_period)).getText().toString());
    }

    @Test
    public void approverAgreesOneApplyAndRefusesTheOther() throws Exception {
        toHome("13800000002");
        String leave = sendApply(0), out = sendApply(1);
        toHome("13800000001");
        // Wang is told by a notification, which opens the apply and approve page.
        final ApplyAndApproveActivity page = pageOfApplyNotification();
        tap(page.findViewById(R.id.tv_approve));
        ApplyBean agreed = decide(page, "申请0", "请假", leave, 2, R.id.btn_agree, "同意");
        ApplyBean refused = decide(page, "申请1", "外出", out, 0, R.id.btn_refuse, "人手不够");
        java.util.Map<String, String> steps = new java.util.HashMap<String, String>();
        for (JsonObject step : server.store().changedSince("E001", "v40_apply_process_info", 0)) {
            steps.put(str(step, "examine_code"), str(step, "employee_code") + " " + str(step, "state") + " " + str(step, "remark"));
        }
        assertEquals("P001 1 同意", steps.get(agreed.getCode()));
        assertEquals("P001 -1 人手不够", steps.get(refused.getCode()));
        assertEquals("1 1", str(server.store().row("E001", "v40_apply_info", agreed.getCode()), "flow_state") + " "
                + str(server.store().row("E001", "v40_apply_info", refused.getCode()), "flow_state"));
        // The approve page downloads the decisions and their steps again.
        waitForText(page, "已拒绝");
        assertTrue(text(page), text(page).contains("已同意"));
        // An apply that reached the server meanwhile comes with a pull.
        JsonObject more = server.store().row("E001", "v40_apply_info", refused.getCode());
        more.addProperty("id", Long.parseLong(str(more, "id")) + 1);
        more.addProperty("code", "A9");
        more.addProperty("flow_state", "0");
        server.store().put("E001", "v40_apply_info", more);
        pull(page, listOf(page, ApproveFragment.class, R.id.lv_apply));
        CustomersScreensTest.png(page, "approvals-pulled");
        // Li is told of the decisions the same way; his apply page shows them.
        toHome("13800000002");
        ApplyAndApproveActivity mine = pageOfApplyNotification();
        waitForText(mine, "已拒绝");
        assertTrue(text(mine), text(mine).contains("已同意"));
    }

    /**
     * On the approve page, the row of the apply of the reason tapped: its detail shows the kind and
     * the time that its form showed and its photos; with the remark written the button is tapped. The apply.
     */
    private static ApplyBean decide(final ApplyAndApproveActivity page, final String reason, String kind, String time, int photos, int button, String remark) throws Exception {
        final int[] at = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.widget.ListView list = listOf(page, ApproveFragment.class, R.id.lv_apply);
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    Object apply = list.getItemAtPosition(i);
                    at[0] = apply instanceof ApplyBean && reason.equals(((ApplyBean) apply).getReason()) ? i : at[0];
                }
                int[] shown = new int[2]; // the page slid in
                if (at[0] >= 0) {
                    drawn(page);
                    list.getLocationInWindow(shown);
                }
                return at[0] >= 0 && shown[0] == 0;
            }
        });
        android.widget.ListView list = listOf(page, ApproveFragment.class, R.id.lv_apply);
        ApplyBean apply = (ApplyBean) list.getItemAtPosition(at[0]);
        drawn(page); // the frame that ends the slide
        tap(list.getChildAt(at[0] - list.getFirstVisiblePosition()));
        final ApproveDetailActivity detail = inFront(Robolectric.buildActivity(ApproveDetailActivity.class, nextStarted()).setup());
        assertTrue(text(detail), text(detail).contains(kind) && java.util.regex.Pattern.compile(time + " ~ ").matcher(text(detail)).find());
        assertEquals(photos, ((android.widget.GridView) detail.findViewById(R.id.approve_photos)).getAdapter().getCount());
        CustomersScreensTest.png(detail, "approve-" + reason);
        ((EditText) detail.findViewById(R.id.approve_remark)).setText(remark);
        tap(detail.findViewById(button));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        return apply;
    }

    /** The page that the apply notification opens, once it has come (the earlier one taken away). */
    private static ApplyAndApproveActivity pageOfApplyNotification() throws Exception {
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        final org.robolectric.shadows.ShadowNotificationManager notices = shadowOf(manager);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notices.getNotification(1) != null;
            }
        });
        Intent told = shadowOf(notices.getNotification(1).contentIntent).getSavedIntent();
        manager.cancelAll();
        return inFront(Robolectric.buildActivity(ApplyAndApproveActivity.class, told).setup());
    }

    @Test
    public void attendanceChecksInAndOutOnTheServersClockAndTheServerStoresIt() throws Exception {
        final AttendanceManageActivity attendance = module(AttendanceManageActivity.class, "33").setup().get();
        final android.view.View button = attendance.findViewById(R.id.attendance_btn);
        final android.view.View panel = attendance.findViewById(R.id.rl_poi_layout), top = attendance.findViewById(R.id.rl_attend_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
        assertEquals(android.view.View.VISIBLE, attendance.findViewById(R.id.time_view).getVisibility());
        tap(attendance.findViewById(R.id.btn_check_in));
        slid(attendance, top, android.view.View.GONE); // the places' panel has slid in over them
        assertEquals("立即签到", ((android.widget.TextView) button).getText().toString());
        tap(button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.store().uplinks("chockingIn").isEmpty();
            }
        });
        JsonObject in = server.store().uplinks("chockingIn").get(0).getAsJsonObject("data");
        assertEquals("0", str(in, "flag"));
        assertTrue(Math.abs(Long.parseLong(str(in, "renderTime")) - System.currentTimeMillis()) < 60000);
        slid(attendance, panel, android.view.View.GONE); // the places' panel slides away, 签到 / 签退 show again
        // Checking out before the end of work asks first.
        tap(attendance.findViewById(R.id.btn_check_out));
        slid(attendance, top, android.view.View.GONE);
        tap(button);
        Dialog ask = ShadowDialog.getLatestDialog();
        if (ask != null && ask.isShowing() && StartApp.visibleText(ask.getWindow().getDecorView()).contains("还未到签退时间")) {
            tapDialog("还未到签退时间");
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().uplinks("chockingIn").size() == 2;
            }
        });
        assertEquals("1", str(server.store().uplinks("chockingIn").get(1).getAsJsonObject("data"), "flag"));
        // The records list shows both, the latest first.
        final android.widget.ListView records = (android.widget.ListView) attendance.findViewById(R.id.att_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return records.getAdapter().getCount() == 2;
            }
        });
        assertEquals("签退 签到", StartApp.visibleText(records.getAdapter().getView(0, null, records)).replaceAll(".*(签.).*", "$1")
                + " " + StartApp.visibleText(records.getAdapter().getView(1, null, records)).replaceAll(".*(签.).*", "$1"));
    }

    /** With no work day in the attendance settings (every day a rest day), a check-in is still stored and sent. */
    @Test
    public void attendanceChecksInWhenNoDayIsAWorkDay() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("soslocation_config", 0).edit().putInt("1.workDays", 0).commit();
        final AttendanceManageActivity attendance = module(AttendanceManageActivity.class, "33").setup().get();
        final android.view.View button = attendance.findViewById(R.id.attendance_btn);
        waitFor(() -> button.isEnabled());
        final int sent = server.store().uplinks("chockingIn").size();
        tap(attendance.findViewById(R.id.btn_check_in));
        slid(attendance, attendance.findViewById(R.id.rl_attend_layout), android.view.View.GONE);
        tap(button);
        waitFor(() -> server.store().uplinks("chockingIn").size() > sent);
        assertEquals(sent + 1, server.store().uplinks("chockingIn").size());
    }

    @Test
    public void attendanceKeepsTheChosenCheckOutWhenThePhoneIsTurned() throws Exception {
        ActivityController<AttendanceManageActivity> attendance = module(AttendanceManageActivity.class, "33").setup();
        final android.view.View button = attendance.get().findViewById(R.id.attendance_btn);
        waitFor(() -> button.isEnabled());
        tap(attendance.get().findViewById(R.id.btn_check_out));
        // The phone is turned: the screen is rebuilt from its saved state (the default map reports ready only on resume).
        android.os.Bundle saved = new android.os.Bundle();
        attendance.pause().saveInstanceState(saved).stop().destroy();
        AttendanceManageActivity turned = Robolectric.buildActivity(AttendanceManageActivity.class, attendance.getIntent()).setup(saved).get();
        assertEquals("立即签退", ((android.widget.TextView) turned.findViewById(R.id.attendance_btn)).getText().toString());
    }

    @Test
    public void attendanceNoNetworkDialogStillShowsWhenThePhoneIsTurned() throws Exception {
        ActivityController<AttendanceManageActivity> attendance = module(AttendanceManageActivity.class, "33").setup();
        final android.view.View button = attendance.get().findViewById(R.id.attendance_btn);
        waitFor(() -> button.isEnabled());
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); // the network goes
        tap(attendance.get().findViewById(R.id.btn_check_in));
        shadowOf(getMainLooper()).idle();
        android.os.Bundle saved = new android.os.Bundle(); // the phone is turned while the dialog shows
        attendance.pause().saveInstanceState(saved).stop().destroy();
        AttendanceManageActivity turned = Robolectric.buildActivity(AttendanceManageActivity.class, attendance.getIntent()).setup(saved).get();
        shadowOf(getMainLooper()).idle();
        Dialog shown = ((android.support.v4.app.DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment")).getDialog();
        assertTrue(StartApp.visibleText(shown.getWindow().getDecorView()).contains("网络未连接，请检查网络设置后重试"));
    }

    @Test
    public void attendanceReminderIsSetFromItsSettingsScreen() throws Exception {
        lastReminderStart(); // the login's
        AttendanceManageActivity attendance = module(AttendanceManageActivity.class, "33").setup().get();
        tap(attendance.findViewById(R.id.top_right_text));
        RemindAttendanceActivity remind = Robolectric.buildActivity(RemindAttendanceActivity.class, nextStarted()).setup().get();
        if (!((android.widget.CheckBox) remind.findViewById(R.id.rb_status)).isChecked()) {
            tap(remind.findViewById(R.id.rb_status));
        }
        // The minutes before work, from the row's picker.
        tap(remind.findViewById(R.id.rl_start_work));
        android.widget.ListView minutes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        tap(rowWith(minutes, "15"));
        assertEquals("15分钟", ((android.widget.TextView) remind.findViewById(R.id.start_work)).getText().toString());
        tap(remind.findViewById(R.id.top_left_text));
        assertEquals("15", com.talnodex.util.storage.PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getString("attendance_goto_work_time"));
        Intent set = lastReminderStart();
        assertTrue(set.getBooleanExtra("remind", false));
        Robolectric.buildService(RemindAttendanceService.class, set).create().startCommand(0, 1);
        Intent fire = remindAlarm();
        assertTrue(fire.getStringExtra("title"), fire.getStringExtra("title").contains("别忘记哦"));
    }

    @Test
    public void loginArmsTheAttendanceReminder() throws Exception {
        Intent set = lastReminderStart();
        assertTrue(set.getBooleanExtra("remind", false));
        assertEquals(RemindAttendanceService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(set, 0).serviceInfo.name);
        Robolectric.buildService(RemindAttendanceService.class, set).create().startCommand(0, 1);
        assertNotNull(remindAlarm());
    }

    /** The last start of the attendance reminder service that the app has made since the last call, or null. */
    private static Intent lastReminderStart() {
        Intent set = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            set = "com.talnodex.SET_REMIND_ATTENDANCE_ACTION".equals(i.getAction()) ? i : set;
        }
        return set;
    }

    /** The attendance alarm that the reminder service has armed, or null. */
    private static Intent remindAlarm() {
        Intent fire = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            fire = i != null && "com.talnodex.REMIND_ATTENDANCE_ACTION".equals(i.getAction()) ? i : fire;
        }
        return fire;
    }

    /**
     * The daily screen, its pages made before it resumes and asks for its lists: the pager makes
     * them on its first layout once attached, which a device runs long before the answers come.
     */
    private static ActivityController<WorkDailyActivity> openDaily() {
        ActivityController<WorkDailyActivity> daily = module(WorkDailyActivity.class, "53").create().start().postCreate(null).visible();
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return daily.resume();
    }

    /** Writes a daily from the daily screen's add button; waits till the server holds it. */
    private static void writeDaily(final String words) throws Exception {
        ActivityController<WorkDailyActivity> daily = openDaily();
        tap(daily.get().findViewById(R.id.iv_top_right));
        WorkDailyEditActivity edit = inFront(Robolectric.buildActivity(WorkDailyEditActivity.class, nextStarted()).setup());
        // 返回, 新建日报 and 提交 stand in one title bar: at its left, its middle and its right.
        android.view.View back = edit.findViewById(R.id.top_left_text), title = edit.findViewById(R.id.top_activity_name), send = edit.findViewById(R.id.top_right_text);
        android.view.View bar = (android.view.View) title.getParent();
        assertTrue(text(edit), text(edit).contains("新建日报") && back.getParent() == bar && send.getParent() == bar
                && back.getLeft() == 0 && send.getRight() == bar.getWidth() && Math.abs(title.getLeft() + title.getRight() - bar.getWidth()) <= 1);
        CustomersScreensTest.png(edit, "daily-form");
        ((EditText) edit.findViewById(R.id.workdaily_content)).setText(words);
        tap(edit.findViewById(R.id.top_right_text));
        tapDialog("确定提交");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().uplinks(null).toString().contains(words);
            }
        });
        daily.pause().stop().destroy();
    }

    @Test
    public void aDailyIsSentWithOperatorRecordsTurnedOff() throws Exception {
        toHome("13800000003"); // Zhang: the dailies of Wang and Li are another test's
        AppConfig.setFlag("is_operator_record_enabled", false);
        writeDaily("整理客户资料");
    }

    @Test
    public void dailiesAreWrittenAndReadOwnAndSubordinates() throws Exception {
        toHome("13800000002");
        writeDaily("拜访三家客户，签单两笔");
        toHome("13800000001");
        // Wang, Li's superior, is told of it among the work messages and reads it from there.
        Activity messages = workMessages();
        waitForText(messages, "签单两笔");
        tap(rowWith((android.widget.ListView) messages.findViewById(R.id.publize_list_ptr), "签单两笔"));
        Activity read = inFront(Robolectric.buildActivity(com.talnodex.userdefined.workdaily.WorkDailyDetailFromImActivity.class, nextStarted()).setup());
        assertTrue(text(read), text(read).contains("李业务") && text(read).contains("签单两笔"));
        CustomersScreensTest.png(read, "daily-read");
        writeDaily("审核本月销售计划");
        final WorkDailyActivity daily = inFront(openDaily());
        waitForText(daily, "审核本月销售计划");
        // One's own list's row opens its detail (the subordinates' list takes no taps).
        for (android.support.v4.app.Fragment f : daily.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments() != null && "MINE".equals(f.getArguments().getString("TYPE"))) {
                tap(rowWith((android.widget.ListView) f.getView().findViewById(R.id.work_daily_lsv), "审核本月销售计划"));
            }
        }
        Activity detail = Robolectric.buildActivity(com.talnodex.userdefined.workdaily.WorkDailyDetailFromListActivity.class, nextStarted()).setup().get();
        waitForText(detail, "审核本月销售计划");
        CustomersScreensTest.png(detail, "daily-detail");
        tap(daily.findViewById(R.id.rb_work_daily_subordinate));
        waitForText(daily, "签单两笔");
        // Li's next daily, sent from his phone meanwhile, comes with a pull of the subordinates' list.
        assertTrue(StartApp.post(server.host(), "mobile/daily.do", "uplinkStr", "{\"type\":\"ixnofen_workdaily_tb\",\"data\":{\"account\":\"13800000002\",\"content\":\"明天回访两家\"}}").contains("\"result\":\"0\""));
        for (android.support.v4.app.Fragment f : daily.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments() != null && !"MINE".equals(f.getArguments().getString("TYPE"))) {
                pull(daily, (android.widget.ListView) f.getView().findViewById(R.id.work_daily_lsv));
            }
        }
        assertTrue(text(daily), text(daily).contains("明天回访两家"));
        CustomersScreensTest.png(daily, "dailies-pulled");
        assertEquals(1, WorkDailyCache.getInstance().mineEntries.size());
        assertEquals("李业务", WorkDailyCache.getInstance().subordinateEntries.get(0).getEmployeeName());
        // A draft left in the form heads one's own list; under it a full page of 20 still pages on to the older dailies.
        toHome("13800000002");
        for (int i = 1; i <= 19; i++) { // Li's 21st daily on the server: the oldest is 签单两笔
            assertTrue(StartApp.post(server.host(), "mobile/daily.do", "uplinkStr", "{\"type\":\"ixnofen_workdaily_tb\",\"data\":{\"account\":\"13800000002\",\"content\":\"小结" + i + "\"}}").contains("\"result\":\"0\""));
        }
        ActivityController<WorkDailyActivity> first = openDaily();
        tap(first.get().findViewById(R.id.iv_top_right));
        ActivityController<WorkDailyEditActivity> form = Robolectric.buildActivity(WorkDailyEditActivity.class, nextStarted()).setup();
        ((EditText) form.get().findViewById(R.id.workdaily_content)).setText("下周拜访计划");
        tap(form.get().findViewById(R.id.top_left_text));
        form.pause().stop().destroy();
        first.pause().stop().destroy();
        final WorkDailyActivity own = inFront(openDaily());
        waitForText(own, "下周拜访计划");
        for (android.support.v4.app.Fragment f : own.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments() != null && "MINE".equals(f.getArguments().getString("TYPE"))) {
                final android.widget.ListView list = (android.widget.ListView) f.getView().findViewById(R.id.work_daily_lsv);
                waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        drag(own.getWindow().getDecorView(), false);
                        return StartApp.visibleText(list).contains("签单两笔");
                    }
                });
                assertTrue(StartApp.visibleText(list), StartApp.visibleText(list).contains("签单两笔"));
            }
        }
        assertEquals(22, WorkDailyCache.getInstance().mineEntries.size());
    }

    @Test
    public void localCustomerListPicksTheCustomerThatTheNewTaskUploads() throws Exception {
        tap(module(WorkTaskManagerActivity.class, "205").setup().get().findViewById(R.id.top_right_btn));
        WorkTaskNewActivity form = Robolectric.buildActivity(WorkTaskNewActivity.class, nextStarted()).setup().get();
        ((EditText) form.findViewById(R.id.cet_title)).setText("回访客户");
        ((EditText) form.findViewById(R.id.et_content)).setText("了解存栏");
        tap(form.findViewById(R.id.tv_customer));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        final LocalDataListActivity list = inFront(Robolectric.buildActivity(LocalDataListActivity.class, pick).setup());
        waitForText(list, "兴旺养殖场");
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.listview);
        tap(rowWith(rows, "兴旺养殖场"));
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(text(form), text(form).contains("兴旺养殖场"));
        tap(form.findViewById(R.id.tv_exe_emp));
        pickPeople(form, "李业务");
        tap(form.findViewById(R.id.top_right_text));
        tapDialog("提交成功");
        JsonObject task = server.store().changedSince("E001", "work_task", 0).get(server.store().changedSince("E001", "work_task", 0).size() - 1);
        assertEquals("回访客户 兴旺养殖场", str(task, "title") + " " + str(task, "customerName"));
    }

    @Test
    public void aQuickOperationIsAddedInItsSettingsAndOpensItsScreen() throws Exception {
        tap(tab(2).findViewById(R.id.fab));
        ActivityController<QuickOperationActivity> quick = Robolectric.buildActivity(QuickOperationActivity.class, nextStarted()).setup();
        android.widget.GridView grid = (android.widget.GridView) quick.get().findViewById(R.id.operationTable);
        int before = grid.getAdapter().getCount();
        tap(viewWithText(quick.get(), "设置"));
        QuickOperationSettingsActivity settings = Robolectric.buildActivity(QuickOperationSettingsActivity.class, nextStarted()).setup().get();
        android.widget.ListView rows = (android.widget.ListView) settings.findViewById(R.id.dslv);
        String added = null;
        for (int i = rows.getAdapter().getCount() - 1; added == null; i--) {
            android.view.View row = rows.getAdapter().getView(i, null, rows);
            android.widget.TextView name = (android.widget.TextView) row.findViewById(R.id.quick_operation_item_name);
            if (name != null && "订单管理".equals(name.getText().toString())) {
                added = name.getText().toString();
                tap(onScreen(rows, i).findViewById(R.id.quick_operation_icon));
            }
        }
        tap(settings.findViewById(R.id.top_right_text));
        quick.pause().resume();
        assertEquals(before + 1, grid.getAdapter().getCount());
        android.view.View tile = onScreen(grid, before);
        assertEquals(added, ((android.widget.TextView) tile.findViewById(R.id.operation_table_item_name)).getText().toString());
        scrollTo(tile);
        tap(tile);
        assertEquals(com.talnodex.userdefined.order.OrderManagerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Comments on the circle's post of the words from its comment button and the popup's comment entry; its list position. */
    /** The home screen's work circle tab, once it lists the post of the words. */
    private static android.view.View circle(final String post) throws Exception {
        final android.view.View circle = tab(6);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StartApp.visibleText(circle).contains(post);
            }
        });
        assertTrue(StartApp.visibleText(circle), StartApp.visibleText(circle).contains(post));
        return circle;
    }

    /** The circle's row (on screen) of the post that starts with the words: scrolled to until it is laid out where the list holds it. */
    private static android.view.View row(android.view.View circle, final String post) throws Exception {
        final android.widget.ListView list = (android.widget.ListView) circle.findViewById(R.id.lv_im_work_info);
        final android.view.View[] shown = {null};
        waitFor(new Callable<Boolean>() { // the list may be reloaded from the server meanwhile: look again each time
            public Boolean call() {
                for (int i = list.getHeaderViewsCount(); !list.isLayoutRequested() && i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    if (item instanceof com.talnodex.dao.IMWorkInfo && ((com.talnodex.dao.IMWorkInfo) item).getMessage().startsWith(post)) {
                        shown[0] = i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()
                                ? list.getChildAt(i - list.getFirstVisiblePosition()) : null;
                        if (shown[0] == null) {
                            list.setSelection(i);
                        }
                        return shown[0] != null;
                    }
                }
                return false;
            }
        });
        return shown[0];
    }

    /** The row's first comment (a post nobody liked) drawn whole: its part inside the likes' and comments' block is its height. */
    private static void commentWhole(android.view.View row) {
        android.view.View line = ((android.view.ViewGroup) row.findViewById(R.id.ll_comment)).getChildAt(0);
        android.graphics.Rect drawn = new android.graphics.Rect();
        line.getGlobalVisibleRect(drawn);
        assertEquals(line.getHeight(), drawn.height());
    }

    /** Comments on the circle's post of the words from its row's comment button and the popup's comment entry. */
    private static void commentOn(android.view.View circle, String post, final String words) throws Exception {
        tap(row(circle, post).findViewById(R.id.btn_comment));
        android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(pop.getContentView().findViewById(R.id.btn_pop_comment_comment));
        ((EditText) circle.findViewById(R.id.et_im_work_comment)).setText(words);
        tap(circle.findViewById(R.id.btn_im_work_send));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "im_circle", 0).toString().contains(words);
            }
        });
    }

    @Test
    public void aWorkCirclePostReachesTheServerAndShowsInTheCircle() throws Exception {
        post("今天签下兴旺养殖场", 3);
        android.view.View circle = circle("今天签下兴旺养殖场");
        commentOn(circle, "今天签下兴旺养殖场", "恭喜！");
        assertTrue(server.store().changedSince("E001", "im_circle", 0).toString().contains("恭喜！"));
        // Own post and comment are named as the signed-in employee.
        String row = StartApp.visibleText(row(circle, "今天签下兴旺养殖场"));
        assertTrue(row, row.contains("王经理") && !row.contains("已离职"));
        commentWhole(row(circle, "今天签下兴旺养殖场"));
        // The poster's page, from the post's author.
        tap(row(circle, "今天签下兴旺养殖场").findViewById(R.id.iv_icon));
        Activity person = Robolectric.buildActivity(com.talnodex.activity.IMWorkPersonalActivity.class, nextStarted()).setup().get();
        waitForText(person, "恭喜！");
        commentWhole(row(person.getWindow().getDecorView(), "今天签下兴旺养殖场"));
        // The post is today's task of publishing one's news; checking in is still to do.
        // (the more tab's own row, the personal centre's task row)
        tap(tab(4).findViewById(R.id.info_self_person_rl));
        Activity centre = Robolectric.buildActivity(com.talnodex.userdefined.setting.PersonalCenterActivity.class, nextStarted()).setup().get();
        tap(centre.findViewById(R.id.integralTaskLayout));
        final Activity today = Robolectric.buildActivity(com.talnodex.activity.TodayTaskRewardActivity.class, nextStarted()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.TextView) today.findViewById(R.id.publish_personal_dynamic)).getCompoundDrawables()[0] != null;
            }
        });
        assertNotNull(((android.widget.TextView) today.findViewById(R.id.publish_personal_dynamic)).getCompoundDrawables()[0]);
        assertEquals(null, ((android.widget.TextView) today.findViewById(R.id.attendance)).getCompoundDrawables()[0]);
        // Its row opens the task's page, which the server describes from the row's parameters.
        tap(today.findViewById(R.id.attendance_layout));
        Activity task = Robolectric.buildActivity(com.talnodex.activity.TaskDetailContUseActivity.class, nextStarted()).setup().get();
        String page = shadowOf((android.webkit.WebView) task.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(page, new java.util.Scanner(new java.net.URL(page).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h3>考勤</h3><p>今日未完成</p><p>完成可得积分，本项积分：10</p>"));
        // Another's phone shows the post's three pictures as the server keeps them, on the circle and on the poster's page.
        toHome("13800000002");
        circle = circle("今天签下兴旺养殖场");
        assertEquals(3, ((android.widget.GridView) row(circle, "今天签下兴旺养殖场").findViewById(R.id.gv_pic)).getChildCount());
        CustomersScreensTest.png(home, "circle-pictures");
        tap(row(circle, "今天签下兴旺养殖场").findViewById(R.id.iv_icon));
        Activity poster = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkPersonalActivity.class, nextStarted()).setup());
        waitForText(poster, "今天签下兴旺养殖场");
        android.view.View posts = poster.getWindow().getDecorView();
        assertEquals(3, ((android.widget.GridView) row(posts, "今天签下兴旺养殖场").findViewById(R.id.gv_pic)).getChildCount());
        // Its list dragged down (the header gone, the title bar shows its line), the page keeps its rows: 评论 opens 赞/评论.
        drag(posts, false);
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        scrollTo(row(posts, "今天签下兴旺养殖场").findViewById(R.id.btn_comment));
        assertEquals(android.view.View.VISIBLE, poster.findViewById(R.id.head_bottom_line).getVisibility());
        tap(row(posts, "今天签下兴旺养殖场").findViewById(R.id.btn_comment));
        String pop = StartApp.visibleText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertTrue(pop, pop.contains("赞") && pop.contains("评论"));
        CustomersScreensTest.png(poster, "circle-person-dragged");
    }

    @Test
    public void aCommentOfAnotherAccountReachesThePosterAsANewMessage() throws Exception {
        server.store().put("E001", "im_circle", com.google.gson.JsonParser.parseString("{\"id\":\"CP-CARD\",\"login_id\":\"13800000002\",\"createon\":1700000000000,"
                + "\"updateon\":1700000000000,\"type\":\"2\",\"text\":\"{\\\"attendType\\\":\\\"签到\\\",\\\"poi\\\":\\\"人民路1号\\\"}\",\"images\":\"\","
                + "\"innerMessage\":[{\"id\":\"L1\",\"login_id\":\"13800000001\",\"type\":\"1\",\"comment\":\"\",\"createon\":1700000000000}]}").getAsJsonObject());
        server.store().put("E001", "im_circle", com.google.gson.JsonParser.parseString("{\"id\":\"CP-OWN\",\"login_id\":\"13800000001\",\"createon\":1700000000000,"
                + "\"updateon\":1700000000000,\"type\":\"2\",\"text\":\"{\\\"attendType\\\":\\\"签退\\\",\\\"poi\\\":\\\"人民路1号\\\"}\",\"images\":\"\",\"innerMessage\":[]}").getAsJsonObject());
        server.store().put("E001", "im_circle", com.google.gson.JsonParser.parseString("{\"id\":\"CP-ORDER\",\"login_id\":\"13800000001\",\"createon\":1700000000000,\"updateon\":1700000000000,"
                + "\"type\":\"3\",\"text\":\"<order/>\",\"images\":\"\",\"innerMessage\":[{\"id\":\"C1\",\"login_id\":\"13800000002\",\"type\":\"2\",\"comment\":\"好单\",\"createon\":1700000000000}]}").getAsJsonObject());
        toHome("13800000002");
        android.view.View circle = circle("本周华东区新增客户3家");
        commentOn(circle, "本周华东区新增客户3家", "向王经理学习");
        // and a like, from the popup's other entry
        tap(row(circle, "本周华东区新增客户3家").findViewById(R.id.btn_comment));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_comment_fabulous));
        toHome("13800000001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new com.talnodex.dao.IMWorkNewMsg.IMWorkNewMsgDao(RuntimeEnvironment.getApplication()).getUnReadCount() == 2;
            }
        });
        // Both came while the circle was closed: its head tells of them once it opens, and lists them on a tap.
        android.widget.ListView list = (android.widget.ListView) circle("本周华东区新增客户3家").findViewById(R.id.lv_im_work_info);
        android.widget.TextView notice = (android.widget.TextView) list.getChildAt(0).findViewById(R.id.tv_new_msg_txt);
        assertTrue(notice.isShown());
        assertEquals("2条新消息", notice.getText().toString());
        tap(notice);
        Activity news = Robolectric.buildActivity(com.talnodex.activity.IMWorkNewMsgActivity.class, nextStarted()).setup().get();
        waitForText(news, "向王经理学习");
        assertTrue(text(news), text(news).contains("李业务"));
        // The circle's head opens one's own page, whose button lists the new messages and whose 返回 closes it.
        tap(list.getChildAt(0));
        Activity own = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkPersonalActivity.class, nextStarted()).setup());
        CustomersScreensTest.png(own, "circle-person");
        // Its order card, which no card view draws, opens from its title the personal page's card detail, with Li's comment and no 客户详情 bar.
        waitForText(own, "签退");
        android.widget.ListView posts = (android.widget.ListView) own.findViewById(R.id.lv_im_work_info);
        int orderCard = position(posts, "CP-ORDER");
        tap(((android.view.ViewGroup) onScreen(posts, orderCard).findViewById(R.id.ll_card)).getChildAt(0));
        Activity order = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkCardDetialActivity.class, nextStarted()).setup());
        assertTrue(text(order), text(order).contains("好单") && !text(order).contains("客户详情"));
        CustomersScreensTest.png(order, "circle-order-card-detail");
        tap(own.findViewById(R.id.top_right_btn));
        assertEquals(com.talnodex.activity.IMWorkNewMsgActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(own.findViewById(R.id.top_left_text));
        assertTrue(own.isFinishing());
        // Li's attendance card, which Wang liked, opens from its card its detail, which shows the like mark.
        int card = position(list, "CP-CARD");
        tap(((android.view.ViewGroup) onScreen(list, card).findViewById(R.id.ll_card)).getChildAt(0));
        final Activity detail = Robolectric.buildActivity(com.talnodex.activity.IMWorkNewCardDetialActivity.class, nextStarted()).setup().get();
        final android.view.View mark = detail.findViewById(R.id.headimg_fabulous);
        waitFor(() -> mark.isShown());
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(mark.getWidth() + "x" + mark.getHeight(), mark.getWidth() > 0 && mark.getHeight() > 0);
        CustomersScreensTest.png(detail, "circle-card-detail");
        // Wang comments on the card from the circle: Li's new messages open the card's detail, fetched by its id, with its words, like and comment.
        android.view.View wangCircle = circle("签到");
        tap(onScreen(list, card).findViewById(R.id.btn_comment));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_comment_comment));
        ((EditText) wangCircle.findViewById(R.id.et_im_work_comment)).setText("辛苦了");
        tap(wangCircle.findViewById(R.id.btn_im_work_send));
        waitFor(() -> server.store().changedSince("E001", "im_circle", 0).toString().contains("辛苦了"));
        // Wang's own card, which nobody has commented on: its like shows and likes it on the server; an empty comment
        // sends nothing; his two comments show under it.
        tap(detail.findViewById(R.id.top_left_text));
        int ownCard = position(list, "CP-OWN");
        tap(((android.view.ViewGroup) onScreen(list, ownCard).findViewById(R.id.ll_card)).getChildAt(0));
        final Activity mine = Robolectric.buildActivity(com.talnodex.activity.IMWorkNewCardDetialActivity.class, nextStarted()).setup().get();
        final java.util.function.Supplier<String> held = () -> server.store().changedSince("E001", "im_circle", 0).stream()
                .filter(p -> "CP-OWN".equals(str(p, "id"))).findFirst().get().get("innerMessage").toString();
        waitForText(mine, "签退");
        // its likes and comments (none) have come: the like row is hidden, so a like is not undone by a late answer
        waitFor(() -> mine.findViewById(R.id.fabulous_layout).getVisibility() == android.view.View.GONE);
        tap(mine.findViewById(R.id.Fabulous_img));
        waitFor(() -> held.get().contains("\"login_id\":\"13800000001\",\"type\":\"1\""));
        EditText words = (EditText) mine.findViewById(R.id.et_im_work_comment);
        for (String comment : new String[]{"", "第一条", "第二条"}) {
            words.setText(comment);
            tap(mine.findViewById(R.id.btn_im_work_send));
            waitFor(() -> held.get().contains(comment));
        }
        assertEquals(held.get(), 2, held.get().split("\"type\":\"2\"", -1).length - 1);
        waitForText(mine, "第二条");
        assertEquals(2, ((android.view.ViewGroup) mine.findViewById(R.id.ll_comment)).getChildCount());
        assertTrue(text(mine), text(mine).contains("第一条"));
        CustomersScreensTest.png(mine, "circle-own-card-detail");
        // Its like tapped again is taken back on the server, which keeps nothing of the unlike; a third tap likes it once.
        String liked = held.get();
        tap(mine.findViewById(R.id.Fabulous_img));
        waitFor(() -> !held.get().equals(liked));
        assertTrue(held.get(), !held.get().contains("\"login_id\":\"13800000001\",\"type\":\"1\"") && !held.get().contains("\"type\":\"4\""));
        String unliked = held.get();
        tap(mine.findViewById(R.id.Fabulous_img));
        waitFor(() -> !held.get().equals(unliked));
        assertEquals(held.get(), 1, held.get().split("\"type\":\"1\"", -1).length - 1);
        toHome("13800000002");
        waitFor(() -> new com.talnodex.dao.IMWorkNewMsg.IMWorkNewMsgDao(RuntimeEnvironment.getApplication()).getUnReadCount() == 1);
        tap(((android.widget.ListView) circle("签到").findViewById(R.id.lv_im_work_info)).getChildAt(0).findViewById(R.id.tv_new_msg_txt));
        Activity liNews = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkNewMsgActivity.class, nextStarted()).setup());
        waitForText(liNews, "王经理");
        tap(rowWith((android.widget.ListView) liNews.findViewById(R.id.lv_im_work_new_msg), "王经理"));
        Activity liDetail = Robolectric.buildActivity(com.talnodex.activity.IMWorkNewCardDetialActivity.class, nextStarted()).setup().get();
        waitForText(liDetail, "辛苦了");
        assertTrue(text(liDetail), text(liDetail).contains("人民路1号"));
        assertEquals(1, ((android.view.ViewGroup) liDetail.findViewById(R.id.fabulous_img_layout)).getChildCount());
        CustomersScreensTest.png(liDetail, "circle-card-detail-from-news");
    }

    /** The position of the work circle's post of the id in the list. */
    private static int position(android.widget.ListView list, String id) {
        int at = 0;
        while (!(list.getItemAtPosition(at) instanceof com.talnodex.dao.IMWorkInfo) || !id.equals(((com.talnodex.dao.IMWorkInfo) list.getItemAtPosition(at)).getId())) {
            at++;
        }
        return at;
    }

    private static android.view.View viewWithText(Activity screen, String words) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        screen.getWindow().getDecorView().findViewsWithText(found, words, android.view.View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static EditText firstEditText(Activity screen) {
        for (android.view.View v : screen.getWindow().getDecorView().getTouchables()) {
            if (v instanceof EditText) {
                return (EditText) v;
            }
        }
        return null;
    }

    @Test
    public void aReplyBegunOnACardDetailGoesToThatCommentThoughOnesOwnIsTappedOnTheWay() throws Exception {
        server.store().put("E001", "im_circle", com.google.gson.JsonParser.parseString("{\"id\":\"CP-REPLY\",\"login_id\":\"13800000001\",\"createon\":1700000000000,\"updateon\":1700000000000,"
                + "\"type\":\"3\",\"text\":\"<order/>\",\"images\":\"\",\"innerMessage\":[{\"id\":\"R1\",\"login_id\":\"13800000002\",\"type\":\"2\",\"comment\":\"几时发货\",\"createon\":1700000000000},"
                + "{\"id\":\"R2\",\"login_id\":\"13800000001\",\"type\":\"2\",\"comment\":\"我来问问\",\"createon\":1700000000000}]}").getAsJsonObject());
        android.widget.ListView list = (android.widget.ListView) circle("本周华东区新增客户3家").findViewById(R.id.lv_im_work_info);
        tap(list.getChildAt(0));
        Activity own = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkPersonalActivity.class, nextStarted()).setup());
        android.widget.ListView posts = (android.widget.ListView) own.findViewById(R.id.lv_im_work_info);
        waitFor(() -> java.util.stream.IntStream.range(0, posts.getCount()).anyMatch(i -> posts.getItemAtPosition(i) instanceof com.talnodex.dao.IMWorkInfo
                && "CP-REPLY".equals(((com.talnodex.dao.IMWorkInfo) posts.getItemAtPosition(i)).getId())));
        tap(((android.view.ViewGroup) onScreen(posts, position(posts, "CP-REPLY")).findViewById(R.id.ll_card)).getChildAt(0));
        Activity order = inFront(Robolectric.buildActivity(com.talnodex.activity.IMWorkCardDetialActivity.class, nextStarted()).setup());
        android.view.ViewGroup comments = (android.view.ViewGroup) order.findViewById(R.id.ll_comment);
        // Li's comment is tapped to reply to it, then one's own on the way (which starts no reply): the reply is still Li's.
        for (String words : new String[]{"几时发货", "我来问问"}) {
            for (int i = 0; i < comments.getChildCount(); i++) {
                if (StartApp.visibleText(comments.getChildAt(i)).contains(words)) {
                    tap(comments.getChildAt(i));
                }
            }
        }
        ((EditText) order.findViewById(R.id.et_im_work_comment)).setText("明天发货");
        tap(order.findViewById(R.id.btn_im_work_send));
        final java.util.function.Supplier<String> held = () -> server.store().changedSince("E001", "im_circle", 0).stream()
                .filter(p -> "CP-REPLY".equals(str(p, "id"))).findFirst().get().get("innerMessage").toString();
        waitFor(() -> held.get().contains("明天发货"));
        assertTrue(held.get(), held.get().contains("\"comment\":\"明天发货\"") && held.get().contains("\"areCommentId\":\"R1\""));
    }

    @Test
    public void workPlansOpenByCalendarAndTheDaysList() throws Exception {
        // Wang's plan of today has 6 rows (downloaded at the login).
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (int i = 1; i <= 6; i++) {
            putPlan("WPW" + i, day, "0");
        }
        // Another phone's plans on the other days of the month's grid (six weeks from the Sunday before the 1st): the
        // first two weeks' days six done plans each, the last two weeks' days one plan not done.
        String tomorrow = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 86400000L));
        java.util.Calendar cell = java.util.Calendar.getInstance();
        cell.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cell.add(java.util.Calendar.DAY_OF_MONTH, 1 - cell.get(java.util.Calendar.DAY_OF_WEEK));
        for (int i = 0; i < 42; i++, cell.add(java.util.Calendar.DAY_OF_MONTH, 1)) {
            String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(cell.getTime());
            for (int j = 0; j < (date.equals(day) || date.equals(tomorrow) ? 0 : i < 14 ? 6 : i < 28 ? 0 : 1); j++) {
                putPlan("WPG" + i + "-" + j, date, i < 14 ? "10" : "0");
            }
        }
        toHome("13800000001");
        Class<?> screen = com.talnodex.config.ModuleClassManager.getActivityClass("8800");
        final WorkPlanActivity plans = (WorkPlanActivity) module(screen.asSubclass(Activity.class), "8800").setup().get();
        final android.widget.GridView days = (android.widget.GridView) plans.findViewById(R.id.workplan_gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return days.getAdapter() != null && days.getAdapter().getCount() == 42;
            }
        });
        assertEquals(7, days.getNumColumns());
        int today = todayIn(days);
        final int todays = today;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((com.talnodex.dao.WorkPlan) days.getAdapter().getItem(todays)).getPlanDetails().size() == 6;
            }
        });
        // Today's cell shows its date, four names, "+2" and its hours, each a line high.
        for (int id : new int[]{R.id.calendar_data, R.id.work_item_1, R.id.work_item_2, R.id.work_item_3, R.id.work_item_4, R.id.work_item_5, R.id.duration}) {
            android.widget.TextView line = (android.widget.TextView) onScreen(days, today).findViewById(id);
            assertEquals(line.getText() + " whole, on one line", line.getLayout().getHeight() + line.getCompoundPaddingTop() + line.getCompoundPaddingBottom(),
                    line.getLineCount() == 1 ? line.getHeight() : -1);
        }
        assertEquals("+2 6.0 小时", ((android.widget.TextView) onScreen(days, today).findViewById(R.id.work_item_5)).getText() + " "
                + ((android.widget.TextView) onScreen(days, today).findViewById(R.id.duration)).getText());
        // Dragged by finger to its first row, its last and back, each cell shows what a fresh cell of its day shows: its own plans' names
        // (nothing in a slot past them), blue only when done.
        java.util.function.Function<android.view.View, String> slot = view -> view.getVisibility() != android.view.View.VISIBLE ? "hidden"
                : ((android.widget.TextView) view).getText() + " " + Integer.toHexString(((android.widget.TextView) view).getCurrentTextColor());
        for (boolean down : new boolean[]{true, false, true}) {
            for (int i = 0; i < 10 && (down ? days.getFirstVisiblePosition() > 0 : days.getLastVisiblePosition() < 41); i++) {
                drag(days.getRootView(), down);
                shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            }
            assertEquals(down ? 0 : 41, down ? days.getFirstVisiblePosition() : days.getLastVisiblePosition());
            for (int k = 0; k < days.getChildCount(); k++) {
                android.view.View fresh = days.getAdapter().getView(days.getFirstVisiblePosition() + k, null, days);
                for (int id : new int[]{R.id.work_item_1, R.id.work_item_2, R.id.work_item_3, R.id.work_item_4, R.id.work_item_5}) {
                    assertEquals("cell " + (days.getFirstVisiblePosition() + k), slot.apply(fresh.findViewById(id)), slot.apply(days.getChildAt(k).findViewById(id)));
                }
            }
            CustomersScreensTest.png(plans, "workplan-calendar-dragged-" + (down ? "back" : "down"));
        }
        tap(onScreen(days, today));
        CustomersScreensTest.png(plans, "workplan-calendar");
        final WorkPlanListActivity list = inFront(Robolectric.buildActivity(WorkPlanListActivity.class, shadowOf(plans).getNextStartedActivityForResult().intent).setup());
        final android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.workplan_listview);
        assertTrue(text(list), text(list).startsWith(day) && text(list).contains("增加工作") && rows.getCount() == 6);
        // A plan that reached the server meanwhile comes with a pull; one worked already (as the seed's) lists its times of day.
        JsonObject seventh = server.store().row("E001", "v30_bd_workplan", "WP1");
        seventh.addProperty("id", "WPW7");
        seventh.addProperty("code", "WPW7");
        seventh.addProperty("_owner", "P001");
        server.store().put("E001", "v30_bd_workplan", seventh);
        pull(list, rows);
        assertTrue(StartApp.visibleText(rows), StartApp.visibleText(rows).contains("09:00~11:30"));
        CustomersScreensTest.png(list, "workplan-list");
        // A plan of today: the add button's popup lists the plan items, the one of module 8811 opens its new-plan form
        // (from the module configuration that the home screen's customer tab has read).
        com.talnodex.util.ModuleUtils.init(RuntimeEnvironment.getApplication());
        String item = addPlan(list, rows, "8811", day, "走访泗泾镇三家养殖户", "2");
        java.util.List<JsonObject> held = server.store().changedSince("E001", "v30_bd_workplan", 0);
        JsonObject plan = held.get(held.size() - 1);
        assertEquals("8811 " + day, str(plan, "category") + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(Long.parseLong(str(plan, "plan_date")))));
        int row = rowOf(rows, str(plan, "code"));
        assertTrue(StartApp.visibleText(onScreen(rows, row)), StartApp.visibleText(onScreen(rows, row)).contains(item));
        // The row opens its plan's detail, which shows what was written (from the server, as the phone keeps none yet).
        while (nextStarted() != null) {
            // the list's and the form's starts, already taken as the screens' results
        }
        // The row's plan name (its middle holds its 开始工作 button).
        tap(onScreen(rows, row).findViewById(R.id.workplan_name));
        Activity detail = Robolectric.buildActivity(com.talnodex.convertible.DynamicDetailActivity.class, nextStarted()).setup().get();
        waitForText(detail, "走访泗泾镇三家养殖户");
        assertTrue(text(detail), text(detail).contains("计划详情"));
        // It is started where the device is, then completed through its summary form (module 8812).
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.12);
        fix.setLongitude(121.26);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        execute(list, rows, str(plan, "code"), "workplan-survey-summary", "三家都有补栏意向", "上海市松江区泗泾镇", "1", "3"); // its summary, address, dealers and farmers
        JsonObject worked = server.store().row("E001", "v30_bd_workplan", str(plan, "code"));
        String times = str(worked, "work_start_time") + "~" + str(worked, "work_end_time"); // as times of day
        assertTrue(worked.toString(), times.matches("\\d\\d:\\d\\d~\\d\\d:\\d\\d"));
        StartApp.pullDown(list, rows);
        tapDialog("刷新成功");
        row = rowOf(rows, str(plan, "code"));
        assertTrue(StartApp.visibleText(onScreen(rows, row)), StartApp.visibleText(onScreen(rows, row)).contains(times));
        // A 参观交流 plan executed (its summary, module 8815) lists one record more on 拜访交流's list (module 8904), with its farmers and deposit.
        addPlan(list, rows, "8817", day, "参观示范猪场", "1");
        held = server.store().changedSince("E001", "v30_bd_workplan", 0);
        // Completed where the device locates by its network: its work record says so (2), not GPS (0).
        android.location.Location network = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        network.setLatitude(31.12);
        network.setLongitude(121.26);
        network.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(network);
        String visit = str(held.get(held.size() - 1), "code");
        execute(list, rows, visit, "workplan-visit-summary", "9", "5000");
        JsonObject record = null;
        for (JsonObject up : server.store().uplinks("workRecord")) {
            record = visit.equals(str(up.getAsJsonObject("data"), "detail_code")) ? up.getAsJsonObject("data") : record;
        }
        assertEquals(String.valueOf(record), "2", str(record, "end_location_type"));
        Activity visits = module(com.talnodex.activity.VisitAndCommunicationActivity.class, "8904").setup().get();
        pull(visits, (android.widget.ListView) visits.findViewById(R.id.xListView));
        CustomersScreensTest.png(visits, "visit-communications");
        assertTrue(text(visits), text(visits).contains("养殖户:9 | 定金:5000"));
        // Plans of 市场推广, 拜访养殖户 and 参观交流 added for tomorrow with their hours reach the server on that day and list
        // there; pulled down, the list takes their hours, which the day's calendar cell sums once the list is left.
        tap(onScreen(days, today + 1));
        Intent opened = shadowOf(plans).getNextStartedActivityForResult().intent;
        WorkPlanListActivity next = inFront(Robolectric.buildActivity(WorkPlanListActivity.class, opened).setup());
        addPlan(next, (android.widget.ListView) next.findViewById(R.id.workplan_listview), "8813", tomorrow, "泗泾镇推广会", "1");
        addPlan(next, (android.widget.ListView) next.findViewById(R.id.workplan_listview), "8816", tomorrow, "拜访兴旺养殖场", "2");
        addPlan(next, (android.widget.ListView) next.findViewById(R.id.workplan_listview), "8817", tomorrow, "参观示范猪场", "1.5");
        CustomersScreensTest.png(next, "workplan-tomorrow");
        held = server.store().changedSince("E001", "v30_bd_workplan", 0);
        for (int i = 1; i <= 3; i++) {
            plan = held.get(held.size() - i);
            assertEquals(tomorrow + " " + new String[]{"1.5", "2", "1"}[i - 1], new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(Long.parseLong(str(plan, "plan_date")))) + " " + str(plan, "work_duration"));
        }
        StartApp.pullDown(next, (android.widget.ListView) next.findViewById(R.id.workplan_listview));
        tapDialog("刷新成功");
        tap(next.findViewById(R.id.top_left_imgBtn));
        shadowOf(plans).receiveResult(opened, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
        final int tomorrows = today + 1;
        waitFor(() -> "4.5 小时".equals(((android.widget.TextView) onScreen(days, tomorrows).findViewById(R.id.duration)).getText().toString()));
        assertEquals("4.5 小时", ((android.widget.TextView) onScreen(days, tomorrows).findViewById(R.id.duration)).getText().toString());
        CustomersScreensTest.png(plans, "workplan-calendar-hours");
        // 市场调查's list shows the summary's address and counts.
        Activity surveys = module(com.talnodex.activity.MarketSurveyActivity.class, "8902").setup().get();
        pull(surveys, (android.widget.ListView) surveys.findViewById(R.id.xListView));
        CustomersScreensTest.png(surveys, "market-surveys");
        assertTrue(text(surveys), text(surveys).contains("经销商:1") && text(surveys).contains("养殖户:3"));
        // A day a week ahead (the calendar's last, where the week runs past it) shows its add button with its word.
        tap(onScreen(days, Math.min(today + 7, 41)));
        Activity later = inFront(Robolectric.buildActivity(WorkPlanListActivity.class, shadowOf(plans).getNextStartedActivityForResult().intent).setup());
        waitForText(later, "增加工作");
        CustomersScreensTest.png(later, "workplan-later");
        // The header's month picker offers a year and a month, and no day.
        tap(plans.findViewById(R.id.top_center));
        android.view.View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String wheel : new String[]{"year", "month", "day"}) {
            assertEquals(wheel, wheel.equals("day") ? android.view.View.GONE : android.view.View.VISIBLE,
                    picker.findViewById(android.content.res.Resources.getSystem().getIdentifier(wheel, "id", "android")).getVisibility());
        }
    }

    /** Wang's plan of the id on the day (yyyy-MM-dd), an hour of 拜访养殖户 in the status ("10" done), as a phone puts it on the server. */
    private static void putPlan(String id, String day, String status) throws Exception {
        server.store().put("E001", "v30_bd_workplan", com.google.gson.JsonParser.parseString("{\"id\":\"" + id + "\",\"code\":\"" + id + "\",\"name\":\"拜访养殖户\",\"category\":\"46\",\"plan_date\":\""
                + new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() + "\",\"work_duration\":\"1\",\"work_status\":\"" + status + "\",\"_owner\":\"P001\"}").getAsJsonObject());
    }

    /** On the day's plan list, the plan item of the new-plan module picked from the add button's popup: its form, dated the day, is sent with the words and the hours and the list lists one plan more. The item's name. */
    private static String addPlan(Activity list, final android.widget.ListView rows, String module, String day, String words, String hours) throws Exception {
        tap(list.findViewById(R.id.workplan_add_btn));
        android.view.ViewGroup items = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_layout);
        int at = 0;
        while (!(items.getChildAt(at).getTag() instanceof com.talnodex.dao.WorkPlanItem)
                || !module.equals(((com.talnodex.dao.WorkPlanItem) items.getChildAt(at).getTag()).getNew_content())) {
            at++;
        }
        String item = ((com.talnodex.dao.WorkPlanItem) items.getChildAt(at).getTag()).getName();
        tap(items.getChildAt(at));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(com.talnodex.convertible.AahDynamicIncreasedActivity.class, open).setup().get();
        assertTrue(text(form), text(form).contains(day.replace('-', '/')));
        firstEditText(form).setText(words);
        java.util.List<EditText> fields = new java.util.ArrayList<EditText>();
        StartApp.editTexts(form.getWindow().getDecorView(), fields);
        fields.get(fields.size() - 1).setText(hours); // its last field, 计划时长
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        CustomersScreensTest.png(form, "workplan-add-" + module);
        tap(form.findViewById(R.id.top_right_text));
        tapDialog("确定提交");
        tapDialog("提交成功");
        final int before = rows.getCount();
        shadowOf(list).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> rows.getCount() == before + 1);
        assertEquals(text(list), before + 1, rows.getCount());
        return item;
    }

    /** The position of the plan of the code in the plan list. */
    private static int rowOf(android.widget.ListView rows, String code) {
        int row = 0;
        while (!code.equals(((com.talnodex.dao.WorkPlanDetail) rows.getItemAtPosition(row)).getCode())) {
            row++;
        }
        return row;
    }

    /** On today's plan list, the plan of the code started (开始工作) and completed through its summary form, its fields given what is said, till the server holds it done. */
    private static void execute(final Activity list, android.widget.ListView rows, final String code, String png, String... said) throws Exception {
        int row = rowOf(rows, code);
        tap(onScreen(rows, row).findViewById(R.id.workplan_btn));
        final Intent[] execute = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
                execute[0] = next != null && next.intent.getComponent().getClassName().endsWith("AahDynamicIncreasedActivity") ? next.intent : execute[0];
                return execute[0] != null;
            }
        });
        Activity summary = Robolectric.buildActivity(com.talnodex.convertible.AahDynamicIncreasedActivity.class, execute[0]).setup().get();
        java.util.List<EditText> fields = new java.util.ArrayList<EditText>();
        StartApp.editTexts(summary.getWindow().getDecorView(), fields);
        for (int i = 0; i < said.length; i++) {
            fields.get(i).setText(said[i]);
        }
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        CustomersScreensTest.png(summary, png);
        tap(summary.findViewById(R.id.top_right_text));
        tapDialog("确定提交");
        tapDialog("提交成功");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "10".equals(str(server.store().row("E001", "v30_bd_workplan", code), "work_status"));
            }
        });
        assertEquals("10", str(server.store().row("E001", "v30_bd_workplan", code), "work_status"));
    }

    /** The cell of today in the work plan's month grid. */
    private static int todayIn(android.widget.GridView days) {
        int today = 0;
        while (!((com.talnodex.dao.WorkPlan) days.getAdapter().getItem(today)).isToday()) {
            today++;
        }
        return today;
    }

    /** A later day's plan list, held to delete: dragged down its rows and back, it shows ticked just the plan ticked. */
    @Test
    public void aPlanTickedToDeleteIsTheOnlyOneShownTickedAsTheListIsDragged() throws Exception {
        String later = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
        for (int i = 1; i <= 12; i++) {
            putPlan("WPT" + i, later, "0");
        }
        toHome("13800000001"); // the plans downloaded at the login
        WorkPlanActivity plans = module(WorkPlanActivity.class, "8800").setup().get();
        final android.widget.GridView days = (android.widget.GridView) plans.findViewById(R.id.workplan_gridview);
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 42);
        int today = todayIn(days);
        tap(onScreen(days, today + 2));
        WorkPlanListActivity list = inFront(Robolectric.buildActivity(WorkPlanListActivity.class, shadowOf(plans).getNextStartedActivityForResult().intent).setup());
        final android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.workplan_listview);
        waitFor(() -> rows.getCount() == 12);
        // Held a second on its first row (a finger's long press), the list turns to delete mode.
        android.view.View name = onScreen(rows, 0).findViewById(R.id.workplan_name);
        float[] at = StartApp.fingerAt(name);
        name.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        name.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 1000, android.view.MotionEvent.ACTION_UP, at[0], at[1], 0));
        tap(onScreen(rows, 0).findViewById(R.id.delete_checkbox));
        int furthest = 0;
        for (boolean down : new boolean[]{false, false, true, true}) {
            drag(list.getWindow().getDecorView(), down);
            shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
            furthest = Math.max(furthest, rows.getFirstVisiblePosition());
            for (int k = 0; k < rows.getChildCount(); k++) {
                com.talnodex.dao.WorkPlanDetail plan = (com.talnodex.dao.WorkPlanDetail) rows.getItemAtPosition(rows.getFirstVisiblePosition() + k);
                assertEquals(plan.getCode() + " ticked", plan.isDelFlag(), ((android.widget.CheckBox) rows.getChildAt(k).findViewById(R.id.delete_checkbox)).isChecked());
            }
        }
        assertTrue("dragged to row " + furthest, furthest > 0 && ((com.talnodex.dao.WorkPlanDetail) rows.getItemAtPosition(0)).isDelFlag());
    }

    /**
     * After a first login, a second login in the same process (the start-up sync again, with the module configuration
     * read before) leaves the work items: 市场调查, 市场推广 and 参观交流 list their records, and 工作计划's add offers the
     * same items.
     */
    @Test
    public void aSecondLoginKeepsTheWorkItemsOfTheFirstLogin() throws Exception {
        toHome("13800000002");
        toHome("13800000002"); // logged out and in again: StartApp goes through the loading screen's sync once more
        String[] tiles = {"8902", "8903", "8904"};
        Class<?>[] screens = {com.talnodex.activity.MarketSurveyActivity.class, com.talnodex.activity.MarketPromotionActivity.class,
                com.talnodex.activity.VisitAndCommunicationActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            final int records = i == 0 ? 2 : 1;
            Activity screen = module(screens[i].asSubclass(Activity.class), tiles[i]).setup().get();
            final android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.xListView);
            StartApp.pullDown(screen, list);
            waitFor(() -> list.getAdapter().getCount() == records);
            assertEquals(tiles[i], records, list.getAdapter().getCount());
        }
        WorkPlanActivity plans = module(WorkPlanActivity.class, "8800").setup().get();
        final android.widget.GridView days = (android.widget.GridView) plans.findViewById(R.id.workplan_gridview);
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() == 42);
        int today = todayIn(days);
        tap(onScreen(days, today));
        WorkPlanListActivity list = inFront(Robolectric.buildActivity(WorkPlanListActivity.class, shadowOf(plans).getNextStartedActivityForResult().intent).setup());
        tap(list.findViewById(R.id.workplan_add_btn));
        android.view.View items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_layout);
        assertEquals("拜访养殖户 | 市场调查 | 参观交流 | 市场推广 |", StartApp.visibleText(items));
    }

    /** The circle tab's post form, from its add button held (a text post). */
    private static Activity sendForm() {
        android.view.View add = tab(6).findViewById(R.id.imageview_add_imwork);
        shadowOf(getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        StartApp.pressOn(add);
        shadowOf(getMainLooper()).idleFor(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(com.talnodex.activity.IMWorkSendMessageActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Posts a circle message of the signed-in account from the circle tab's add button (held: a text post), with the pictures taken from its grid's add cell; waits till the server holds it. */
    private static void post(final String words, int pictures) throws Exception {
        Activity send = sendForm();
        ((EditText) send.findViewById(R.id.et_msg)).setText(words);
        for (int i = 0; i < pictures; i++) {
            android.widget.GridView grid = (android.widget.GridView) send.findViewById(R.id.grid_photo);
            tap(onScreen(grid, grid.getCount() - 1));
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo));
            Intent shoot = shadowOf(send).getNextStartedActivityForResult().intent;
            Activity camera = Robolectric.buildActivity(com.talnodex.camera.CameraActivity.class, shoot).setup().get();
            shadowOf(send).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        }
        tap(send.findViewById(R.id.top_right_text));
        shadowOf(home).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), shadowOf(send).getResultIntent()); // the circle shows it at once
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().changedSince("E001", "im_circle", 0).toString().contains(words);
            }
        });
    }

    @Test
    public void workCircleSearchFindsThePostsOfThePickedEmployeeAndDays() throws Exception {
        toHome("13800000002");
        post("李今天拜访了两家", 0);
        toHome("13800000001");
        post("王今天开会", 0);
        // The circle's head: search, then its advanced search.
        android.widget.ListView list = (android.widget.ListView) circle("王今天开会").findViewById(R.id.lv_im_work_info);
        tap(list.getChildAt(0).findViewById(R.id.im_search));
        final com.talnodex.activity.IMSearchActivity words = inFront(Robolectric.buildActivity(com.talnodex.activity.IMSearchActivity.class, nextStarted()).setup());
        // Words name an employee, whose page lists only the employee's posts (the server filters them by the person).
        ((EditText) words.findViewById(R.id.et_keyword)).setText("李业务");
        final int[] hit = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.widget.ListAdapter found = ((android.widget.ListView) words.getSupportFragmentManager().findFragmentByTag("searchListFragment").getView()).getAdapter();
                for (int i = 0; found != null && hit[0] < 0 && i < found.getCount(); i++) {
                    hit[0] = StartApp.visibleText(found.getView(i, null, null)).contains("李业务") && found.getItem(i) instanceof com.talnodex.entity.SearchResult2 ? i : -1;
                }
                return hit[0] >= 0;
            }
        });
        android.widget.ListView found = (android.widget.ListView) words.getSupportFragmentManager().findFragmentByTag("searchListFragment").getView();
        tap(onScreen(found, hit[0]));
        Activity person = Robolectric.buildActivity(com.talnodex.activity.IMWorkPersonalActivity.class, nextStarted()).setup().get();
        waitForText(person, "李今天拜访了两家");
        assertTrue(text(person), !text(person).contains("王今天开会"));
        tap(words.findViewById(R.id.btn_advanced_search));
        final Activity search = Robolectric.buildActivity(com.talnodex.activity.IMWorkSearchActivity.class, nextStarted()).setup().get();
        tap(search.findViewById(R.id.sift_work_type)); // the 工作类型 list: no title band above its rows; 不限 closes it
        android.app.Dialog types = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View band = types.getWindow().getDecorView().findViewById(android.R.id.title);
        assertTrue("title band above 工作类型", band == null || !band.isShown());
        tap(onScreen((android.widget.AbsListView) types.findViewById(R.id.lvData), 0));
        tap(search.findViewById(R.id.sift_employee));
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        Activity contacts = inFront(Robolectric.buildActivity(com.talnodex.activity.ContactActivity.class, pick).setup());
        android.widget.ListView people = (android.widget.ListView) contacts.findViewById(R.id.country_lvcountry);
        int at = 0;
        while (!StartApp.visibleText(people.getAdapter().getView(at, null, people)).contains("李业务")) {
            at++;
        }
        tap(onScreen(people, at));
        shadowOf(search).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        tap(search.findViewById(R.id.sift_confirm));
        waitForText(search, "李今天拜访了两家");
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertTrue(text(search), text(search).contains("李业务，" + today + "~" + today) && !text(search).contains("王今天开会"));
        // Anyone's posts of today, but not the seeded one of 2023.
        tap(search.findViewById(R.id.rl_open_sift));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.findViewById(R.id.sift_reset) != null;
            }
        });
        tap(search.findViewById(R.id.sift_reset));
        tap(search.findViewById(R.id.sift_confirm));
        waitForText(search, "王今天开会");
        assertTrue(text(search), text(search).contains("李今天拜访了两家") && !text(search).contains("本周华东区新增客户3家"));
    }

    @Test
    public void theLogsWrittenSinceTheLoginAreUploadedAndTheServerKeepsThem() throws Exception {
        // More tab, its about row, then the about screen's upload row.
        tap(tab(4).findViewById(R.id.about_us_update));
        Activity about = Robolectric.buildActivity(com.talnodex.userdefined.about.AboutActivity.class, nextStarted()).setup().get();
        tap(about.findViewById(R.id.about_us_upload_log));
        Activity upload = Robolectric.buildActivity(com.talnodex.activity.UploadLogActivity.class, nextStarted()).setup().get();
        tap(upload.findViewById(R.id.upload));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "上传日志成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("上传日志成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The app's log among them (the taps' track is another), under the device's folder.
        String app = null;
        for (JsonObject up : server.store().uplinks("log")) {
            String file = str(up.getAsJsonObject("data"), "file");
            app = file.contains("_app") && file.endsWith(".zip") ? file : app;
        }
        assertNotNull(server.store().uplinks("log").toString(), app);
        assertTrue(app, app.startsWith("logs/" + com.talnodex.util.DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication()) + "/"));
    }

    @Test
    public void emptyInputsAreRefusedWithTheirMessage() throws Exception {
        int uplinks = server.store().uplinks(null).size();
        int applies = server.store().changedSince("E001", "v40_apply_info", 0).size();
        tap(openDaily().get().findViewById(R.id.iv_top_right));
        WorkDailyEditActivity edit = Robolectric.buildActivity(WorkDailyEditActivity.class, nextStarted()).setup().get();
        tap(edit.findViewById(R.id.top_right_text));
        tapDialog("确定提交");
        assertEquals("请输入工作日报……", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Activity send = sendForm();
        tap(send.findViewById(R.id.top_right_text));
        assertEquals("不能发送空消息", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ApplyDetailActivity apply = applyForm(0);
        ((EditText) apply.findViewById(R.id.apply_pick_reason)).setText("家中有事");
        tap(apply.findViewById(R.id.top_right_btn_text));
        assertEquals("请选择审批人", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(uplinks, server.store().uplinks(null).size());
        assertEquals(applies, server.store().changedSince("E001", "v40_apply_info", 0).size());
    }
}
