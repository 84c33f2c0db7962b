package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.text.TextUtils;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonObject;

import com.talnodex.activity.AccompanyListActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerInfoDetailActivity;
import com.talnodex.activity.CustomerVisitIngActivity;
import com.talnodex.activity.SelectUsedActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.convertible.VisitDynamicActivity;
import com.talnodex.activity.MapListActivity;
import com.talnodex.activity.MapLocationActivity;
import com.talnodex.activity.PlanAddCustomerActivity;
import com.talnodex.activity.PlanAddRouteActivity;
import com.talnodex.activity.PlanEditRouteActivity;
import com.talnodex.activity.PlanEditRouteDetailsActivity;
import com.talnodex.activity.PlanInstertRouteActivity;
import com.talnodex.activity.PlanNewRouteNameDialogActivity;
import com.talnodex.activity.PlanRouteActivity;
import com.talnodex.activity.PlanRouteDetailsActivity;
import com.talnodex.activity.PlanAddPlanActivity;
import com.talnodex.activity.QuickOperationActivity;
import com.talnodex.activity.PlanEditPlanActivity;
import com.talnodex.activity.HistoryListActivity;
import com.talnodex.activity.IMWorkNewCardDetialActivity;
import com.talnodex.activity.TempCustomerActivity;
import com.talnodex.activity.VisitAndCommunicationActivity;
import com.talnodex.activity.TempCustomerVisitActivity;
import com.talnodex.activity.TodayCustomVisitActivity;
import com.talnodex.activity.VisitHistoryActivity;
import com.talnodex.camera.CameraActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.entity.VisitEntity;
import com.talnodex.fragment.VisitFragment;
import com.talnodex.handler.RouteHandler;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;
import com.talnodex.widget.CalendarDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The visit screens, opened as their callers open them after a login and the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VisitsScreensTest.StreetGeocoder.class)
public class VisitsScreensTest {

    /** The device's geocoder: every point lies on 人民路, and a name searched near a point is found there. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        private static List<Address> at(String name, double lat, double lon) {
            Address a = new Address(Locale.CHINA);
            a.setFeatureName(name);
            a.setAddressLine(0, "人民路" + name);
            a.setLatitude(lat);
            a.setLongitude(lon);
            return Collections.singletonList(a);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return at("1号", lat, lon);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lowLat, double lowLon, double upLat, double upLon) {
            return at(name, (lowLat + upLat) / 2, (lowLon + upLon) / 2);
        }
    }

    /** The device reports a fix near 上海人民广场 once an app asks for location updates. */
    static void deviceAt(double lat, double lon) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    private static StubServer server;

    /**
     * Each test starts from an empty phone. Robolectric keeps the app's classes, and so their statics, from one test to the next: the stores
     * that the app holds for the life of its process (its databases, the offline upload queue, the preference
     * holders with sync_base_once) would carry one test's rows and flags into the next, which then starts
     * as no fresh install does (and a test's own background work may still fill them after it ends): they are
     * forgotten before each test.
     */
    @Before
    public void startServer() throws Exception {
        forget(com.talnodex.util.storage.DbHelper.class, "instances");
        forget(com.talnodex.util.db.DbOperator.class, "operatorMap");
        forget(com.lidroid.xutils.DbUtils.class, "INSTANCES");
        forget(com.talnodex.util.db.SharedPreferenceTools.class, "instance");
        forget(com.talnodex.util.storage.PreferenceHelper.class, "instance");
        server = StubServer.start(0);
        AppConfig.setServerHost(server.host());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets a static store of the app (a holder set to null, a map emptied). */
    static void forget(Class<?> holder, String name) throws Exception {
        java.lang.reflect.Field field = holder.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof java.util.Map) {
            ((java.util.Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }

    /** From the app's start, the seeded salesman's home screen on its 拜访 tab (tapped in the bottom bar). */
    private static VisitFragment visitTab() throws Exception {
        MainFragmentActivity home = StartApp.toHome("13800000002", "abc123");
        // The location screen's endless locating animation would chain frames inside one idle().
        ShadowChoreographer.setPaused(true);
        tap(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        while (nextStarted() != null) {
            // first-use guides
        }
        return (VisitFragment) home.getSupportFragmentManager().findFragmentByTag("tab1");
    }

    /** A finger's tap (StartApp.tapOn), then a few frames: with the choreographer paused (visitTab), the tap's click waits for them. */
    private static void tap(View view) {
        StartApp.tapOn(view);
        shadowOf(Looper.getMainLooper()).idleFor(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Taps the work tab's tile of the module, once its scrolling table is dragged to show it. */
    private static void tapTile(View table, String module) {
        View tile = table.findViewWithTag(module);
        tile.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tile.getWidth(), tile.getHeight()), true);
        tap(tile);
    }

    /** Taps the item of the visits tab's "+" menu. */
    private static Intent plusMenu(VisitFragment tab, int item) {
        tap(tab.getView().findViewById(R.id.iv_top_right));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
        return nextStarted();
    }

    /** Taps tomorrow on the visits tab's month calendar (a grid of 40dp rows from the Sunday before the 1st). */
    private static void tapTomorrow(VisitFragment tab) {
        View calendar = ((android.widget.ViewFlipper) tab.getView().findViewById(R.id.calendarFlipper)).getCurrentView();
        java.time.LocalDate today = java.time.LocalDate.now();
        int first = today.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
        int cell = (first == 0 ? 7 : first) + today.getDayOfMonth();
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7;
        float y = (cell / 7 + 0.5f) * 40 * calendar.getResources().getDisplayMetrics().density;
        long now = android.os.SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity screen) {
        return StartApp.visibleText(screen.getWindow().getDecorView());
    }

    private static String text(android.app.Dialog dialog) {
        return dialog == null ? "" : StartApp.visibleText(dialog.getWindow().getDecorView());
    }

    /** On the visits tab, tomorrow's "+" 新增计划 adds a plan with the first n customers (their rows tapped); returns {date, plan code, customer codes}. */
    private static String[] makePlan(VisitFragment tab, int n) throws Exception {
        tapTomorrow(tab);
        Intent next = plusMenu(tab, R.id.addPlan);
        assertEquals(PlanAddPlanActivity.class.getName(), next.getComponent().getClassName());
        String date = next.getStringExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE);
        PlanAddPlanActivity add = open(PlanAddPlanActivity.class, next);
        List<String> customers = tick(add, n, Collections.<String>emptyList());
        tap(add.findViewById(R.id.top_right_text));
        assertTrue(add.isFinishing());
        handBack(tab.getActivity(), next, add);
        String code = new VisitPlanHandler(RuntimeEnvironment.getApplication(), true).queryPlanCodes(date)[0];
        return new String[]{date, code, String.join(",", customers)};
    }

    /** A plan for today that the server holds for the salesman (P002), made before this login; the start-up download brings it. */
    private static void planToday(String customers) {
        JsonObject plan = new JsonObject();
        plan.addProperty("code", "VP-today");
        plan.addProperty("planDate", String.valueOf(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
        plan.addProperty("customerCodes", customers);
        plan.addProperty("planName", "今日计划");
        plan.addProperty("employeeCode", "P002");
        plan.addProperty("_owner", "P002");
        server.store().put("E001", "v30_visitplan_tb", plan);
    }

    /** The visits tab's "+" 新增计划 on tomorrow adds a plan: two customers' rows are tapped and the server stores the plan with both. */
    @Test
    public void aPlanMadeOnTheVisitsTabIsStoredByTheServer() throws Exception {
        final String[] made = makePlan(visitTab(), 2);
        waitFor(() -> planRow(made[1]) != null);
        JsonObject stored = planRow(made[1]);
        assertEquals(made[2], stored.get("customerCodes").getAsString());
        assertEquals(made[0], stored.get("planDate").getAsString());
    }

    /** The 拜访 tab's day list, read between any two of the main thread's tasks as a finger's tap on a row may come: today's load shows the plan's two customers and the plan sync after it drops the one the plan has lost since the start; 开始 on that row, touched as the sync's answer came (the app's requests held until then), signs in the row's customer; then tomorrow tapped shows tomorrow's list; each load hands the list its rows whole, so no read meets rows changed behind the list's back. */
    @Test
    public void theDaysListIsHandedEachLoadWhole() throws Exception {
        planToday("C0002,C0003");
        MainFragmentActivity home = StartApp.toHome("13800000002", "abc123");
        planToday("C0002"); // changed after the start-up download: the tab's plan sync brings it
        java.util.concurrent.ExecutorService http = java.util.concurrent.Executors.newSingleThreadExecutor();
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        http.execute(() -> { try { held.await(); } catch (InterruptedException e) { throw new AssertionError(e); } });
        com.talnodex.application.SOSApplication.getAppDataHolder().setThreadPool(http); // the app's requests wait behind held
        ShadowChoreographer.setPaused(true);
        StartApp.tapOn(((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(1));
        final VisitFragment[] tab = new VisitFragment[1];
        final java.lang.reflect.Field sync = VisitFragment.class.getDeclaredField("planSyncTask");
        sync.setAccessible(true);
        tasksUntil(() -> (tab[0] = (VisitFragment) home.getSupportFragmentManager().findFragmentByTag("tab1")) != null && tab[0].getView() != null
                && shownRow(tab[0], "C0003") && sync.get(tab[0]) != null);
        foldCalendar(tab[0]);
        float[] at = StartApp.fingerAt(shownView(rows((ListView) tab[0].getView().findViewById(R.id.listView), 2), "C0003").findViewById(R.id.tiptext));
        held.countDown();
        http.submit(() -> null).get(); // the sync's answer now waits on the main thread, ahead of the finger (tapOn would run it first)
        View window = home.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle(); // the answer swaps in the next list, then the click, then the list's notice
        assertEquals("C0003", locationAsked(home).getStringExtra("customerCode"));
        tasksUntil(() -> shownRow(tab[0], "C0002") && !shownRow(tab[0], "C0003") && tab[0].getView().findViewById(R.id.loading_progressbar).getVisibility() != View.VISIBLE);
        tapTomorrow(tab[0]);
        tasksUntil(() -> !shownRow(tab[0], "C0002"));
    }

    /** Runs the main thread's tasks one at a time until the condition, checked after each, holds. */
    private static void tasksUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) { // 20 s of a busy machine's time at least
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static boolean shownRow(VisitFragment tab, String customer) {
        ListView day = (ListView) tab.getView().findViewById(R.id.listView);
        for (int i = 0; i < day.getCount(); i++) {
            if (isVisitOf(day.getItemAtPosition(i), customer)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject planRow(String code) {
        return server.store().row("E001", "v30_visitplan_tb", code);
    }

    /** The chosen day's plan edit screen ("+" 修改计划), once the day's list shows the plan. */
    private static PlanEditPlanActivity editPlan(VisitFragment tab) throws Exception {
        final ListView day = (ListView) tab.getView().findViewById(R.id.listView);
        await(() -> day.getCount() > day.getHeaderViewsCount() + day.getFooterViewsCount());
        return open(PlanEditPlanActivity.class, plusMenu(tab, R.id.modifyPlan));
    }

    /** A plan is edited: a customer is added through the customer picker, the plan's first customer ticked and deleted, and the rest sent; then all its customers are deleted, which deletes the plan. */
    @Test
    public void aPlanGetsACustomerAddedAndIsDeleted() throws Exception {
        VisitFragment tab = visitTab();
        final String[] made = makePlan(tab, 1);
        waitFor(() -> planRow(made[1]) != null);
        PlanEditPlanActivity edit = editPlan(tab);
        tap(edit.findViewById(R.id.btn_add_cus));
        Intent pick = nextStarted();
        PlanAddPlanActivity add = open(PlanAddPlanActivity.class, pick);
        final String other = tick(add, 1, Collections.singletonList(made[2])).get(0);
        tap(add.findViewById(R.id.top_right_text));
        handBack(edit, pick, add);
        click(rows((ListView) edit.findViewById(R.id.list_route), 2), 0);
        assertEquals("删除(1)", ((TextView) edit.findViewById(R.id.btn_delete)).getText().toString());
        tap(edit.findViewById(R.id.btn_delete));
        tap(edit.findViewById(R.id.top_right_text));
        await(() -> other.equals(planRow(made[1]).get("customerCodes").getAsString()));
        edit = editPlan(tab);
        tap(edit.findViewById(R.id.btn_choose));
        tap(edit.findViewById(R.id.btn_delete));
        tap(edit.findViewById(R.id.top_right_text));
        waitFor(() -> planRow(made[1]) == null);
        assertEquals(null, planRow(made[1]));
    }

    /** Ticks the first n customers of a customer picker (list_plan) that are not in skip; returns their codes. */
    private static List<String> tick(Activity picker, final int n, List<String> skip) throws Exception {
        ListView list = rows((ListView) picker.findViewById(R.id.list_plan), n);
        List<String> codes = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); codes.size() < n; i++) {
            String code = ((CalendarEvent) list.getItemAtPosition(i)).getCustomer().getCode();
            if (!skip.contains(code)) {
                click(list, i);
                codes.add(code);
            }
        }
        return codes;
    }

    /** The list once it holds n rows besides its headers and footers, its row views laid out in a frame. */
    private static ListView rows(final ListView list, final int n) throws Exception {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= list.getHeaderViewsCount() + list.getFooterViewsCount() + n);
        list.requestLayout();
        waitFor(() -> !list.isLayoutRequested() && list.getChildCount() > 0);
        return list;
    }

    /** On a customer list (临时拜访), a finger's tap on the row at position i opens its buttons; then its 拜访 is tapped. */
    private static void visit(ListView list, int i) {
        click(list, i);
        tap(list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.btn_customer_visit));
    }

    /** A finger's tap on the list's row at position i. */
    private static void click(ListView list, int i) {
        tap(list.getChildAt(i - list.getFirstVisiblePosition()));
    }

    /** Hands the result of the screen started with the intent back to its caller. */
    private static void handBack(Activity caller, Intent started, Activity screen) {
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The screen the intent starts, once laid out in its first frame. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return laidOut(Robolectric.buildActivity(screen, intent).setup().get());
    }

    /** The screen once laid out in its first frame. */
    private static <T extends Activity> T laidOut(T opened) {
        for (int i = 0; i < 50 && opened.getWindow().getDecorView().isLayoutRequested(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return opened;
    }

    /** The server's route row of the given code, once it holds the given name and customers. */
    private static void waitForRoute(final String code, final String name, final List<String> customers) throws Exception {
        await(() -> {
            JsonObject row = server.store().row("E001", "ixnofen_route", code);
            return row != null && (name + " " + String.join(",", customers)).equals(row.get("name").getAsString() + " " + row.get("customeCode").getAsString());
        });
    }

    /** Waits for the condition and fails when it never holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        waitFor(condition);
        assertTrue(condition.call());
    }

    /** A route is made from two customers and named; renamed with a customer deleted and another added first; inserted into a plan; deleted. */
    @Test
    public void aRouteIsMadeEditedInsertedIntoAPlanAndDeleted() throws Exception {
        VisitFragment tab = visitTab();
        tapTomorrow(tab);
        PlanRouteActivity routes = open(PlanRouteActivity.class, plusMenu(tab, R.id.routePlan));
        tap(routes.findViewById(R.id.btn_addcustomer));
        PlanAddRouteActivity add = open(PlanAddRouteActivity.class, nextStarted());
        List<String> customers = tick(add, 2, Collections.<String>emptyList());
        tap(add.findViewById(R.id.top_right_text));
        PlanNewRouteNameDialogActivity name = open(PlanNewRouteNameDialogActivity.class, nextStarted());
        ((EditText) name.findViewById(R.id.newplanname)).setText("青山湖东线");
        png(laidOut(name), "route-name");
        assertEquals(1, ((EditText) name.findViewById(R.id.newplanname)).getLineCount()); // the whole name in its box
        tap(name.findViewById(R.id.newplanconfirm));
        final String code = new RouteHandler(RuntimeEnvironment.getApplication()).queryAllRoutes().get(0).getCode();
        waitForRoute(code, "青山湖东线", customers);

        click(rows((ListView) open(PlanRouteActivity.class, routes.getIntent()).findViewById(R.id.list_route), 1), 0);
        final PlanRouteDetailsActivity details = open(PlanRouteDetailsActivity.class, nextStarted());
        await(() -> text(details).contains("2家客户"));
        tap(details.findViewById(R.id.btn_addPlan));
        CalendarDialog calendar = open(CalendarDialog.class, nextStarted());
        String month = ((TextView) calendar.findViewById(R.id.tv_date)).getText().toString();
        tap(calendar.findViewById(R.id.btn_next));
        java.time.YearMonth next = java.time.YearMonth.now().plusMonths(1);
        assertEquals(String.format("%d年%02d月", next.getYear(), next.getMonthValue()), ((TextView) calendar.findViewById(R.id.tv_date)).getText().toString());
        tap(calendar.findViewById(R.id.btn_back));
        assertEquals(month, ((TextView) calendar.findViewById(R.id.tv_date)).getText().toString());
        tap(calendar.findViewById(R.id.btn_cancel));
        assertTrue(calendar.isFinishing());
        tap(details.findViewById(R.id.btn_modifyPlan));
        PlanEditRouteDetailsActivity edit = open(PlanEditRouteDetailsActivity.class, nextStarted());
        final EditText routeName = (EditText) edit.findViewById(R.id.et_name);
        waitFor(() -> routeName.getText().length() > 0);
        routeName.setText("西线");
        click(rows((ListView) edit.findViewById(R.id.list_plan), 1), 0);
        tap(edit.findViewById(R.id.btn_delete));
        tap(edit.findViewById(R.id.btn_addcustomer));
        Intent pick = nextStarted();
        PlanAddCustomerActivity more = open(PlanAddCustomerActivity.class, pick);
        String added = tick(more, 1, customers).get(0);
        tap(more.findViewById(R.id.top_right_text));
        handBack(edit, pick, more);
        tap(edit.findViewById(R.id.top_right_text));
        waitForRoute(code, "西线", java.util.Arrays.asList(added, customers.get(1)));

        PlanAddPlanActivity planAdd = open(PlanAddPlanActivity.class, plusMenu(tab, R.id.addPlan));
        tap(planAdd.findViewById(R.id.btn_addroute));
        Intent insert = nextStarted();
        PlanInstertRouteActivity pickRoute = open(PlanInstertRouteActivity.class, insert);
        click(rows((ListView) pickRoute.findViewById(R.id.list_route), 1), 0);
        tap(pickRoute.findViewById(R.id.top_right_text));
        tick(planAdd, 0, customers);
        handBack(planAdd, insert, pickRoute);
        tap(planAdd.findViewById(R.id.top_right_text));
        final String planCode = new VisitPlanHandler(RuntimeEnvironment.getApplication(), true).queryPlanCodes(planAdd.getIntent().getStringExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE))[0];
        final List<String> routeStops = java.util.Arrays.asList(added, customers.get(1));
        await(() -> planRow(planCode) != null && java.util.Arrays.asList(planRow(planCode).get("customerCodes").getAsString().split(",")).containsAll(routeStops));

        tap(routes.findViewById(R.id.btn_edit));
        PlanEditRouteActivity remove = open(PlanEditRouteActivity.class, nextStarted());
        click(rows((ListView) remove.findViewById(R.id.list_route), 1), 0);
        tap(remove.findViewById(R.id.btn_delete));
        waitFor(() -> server.store().row("E001", "ixnofen_route", code) == null);
        assertEquals(null, server.store().row("E001", "ixnofen_route", code));
    }

    private static boolean baiduMap(View view) {
        boolean found = view instanceof MapView;
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = baiduMap(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** A route without a name and a plan without a customer are refused with their messages; nothing reaches the server. */
    @Test
    public void aNamelessRouteAndAnEmptyPlanAreRefused() throws Exception {
        VisitFragment tab = visitTab();
        tapTomorrow(tab);
        int routes = server.store().changedSince("E001", "ixnofen_route", 0).size();
        tap(open(PlanRouteActivity.class, plusMenu(tab, R.id.routePlan)).findViewById(R.id.btn_addcustomer));
        PlanAddRouteActivity add = open(PlanAddRouteActivity.class, nextStarted());
        tick(add, 1, Collections.<String>emptyList());
        tap(add.findViewById(R.id.top_right_text));
        PlanNewRouteNameDialogActivity name = open(PlanNewRouteNameDialogActivity.class, nextStarted());
        tap(name.findViewById(R.id.newplanconfirm));
        assertEquals("线路名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!name.isFinishing());
        PlanAddPlanActivity plan = open(PlanAddPlanActivity.class, plusMenu(tab, R.id.addPlan));
        tap(plan.findViewById(R.id.top_right_text));
        assertEquals("请选择计划客户", ShadowToast.getTextOfLatestToast());
        assertTrue(!plan.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(routes, server.store().changedSince("E001", "ixnofen_route", 0).size());
    }

    /** The data of the last two visit signs that the server holds: {start, end}. */
    private static JsonObject[] lastVisit() {
        List<JsonObject> signs = server.store().uplinks("visit");
        return new JsonObject[]{signs.get(signs.size() - 2).getAsJsonObject("data"), signs.get(signs.size() - 1).getAsJsonObject("data")};
    }

    /** Taps the positive button of the latest dialog, once the dialog is laid out in its first frame. */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The customer's visit in the visits tab's day list, once it shows (with the status given, unless null) and the list is final (its loading bar gone: a late reload would swallow a tap). */
    private static VisitEntity dayItem(VisitFragment tab, final String customer, final String status) throws Exception {
        final ListView day = (ListView) tab.getView().findViewById(R.id.listView);
        final View loading = tab.getView().findViewById(R.id.loading_progressbar);
        final VisitEntity[] found = new VisitEntity[1];
        waitFor(() -> {
            found[0] = null;
            for (int i = 0; i < day.getCount(); i++) {
                Object item = day.getItemAtPosition(i);
                if (item instanceof VisitEntity && customer.equals(((VisitEntity) item).getCustomerCode())) {
                    found[0] = (VisitEntity) item;
                }
            }
            return found[0] != null && (status == null || status.equals(found[0].getVisitStatus())) && loading.getVisibility() != View.VISIBLE;
        });
        return found[0];
    }

    /** The view of the customer's row in the visits tab's day list, once a finger's drag up has folded the month to its week (the list below gets the room). */
    private static View dayRow(VisitFragment tab, String customer) throws Exception {
        dayItem(tab, customer, null);
        foldCalendar(tab);
        ListView day = (ListView) tab.getView().findViewById(R.id.listView);
        for (int i = 0; i < day.getCount(); i++) {
            if (isVisitOf(day.getItemAtPosition(i), customer)) {
                day.setSelection(i); // a finger's scroll to the row
            }
        }
        return shownView(rows(day, 1), customer);
    }

    /** The view of the customer's row among those the list shows. */
    private static View shownView(ListView day, String customer) {
        for (int i = 0; i < day.getChildCount(); i++) {
            if (isVisitOf(day.getItemAtPosition(day.getFirstVisiblePosition() + i), customer)) {
                return day.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger's drag up from the day's summary line (above the list): the month calendar folds to the chosen day's week. */
    private static void foldCalendar(VisitFragment tab) {
        View from = tab.getView().findViewById(R.id.plansum);
        int[] at = new int[2];
        from.getLocationInWindow(at);
        float x = at[0] + from.getWidth() / 2f, y = at[1] + from.getHeight() / 2f;
        for (int dy = 0; dy <= 200; dy += 20) {
            int action = dy == 0 ? android.view.MotionEvent.ACTION_DOWN : dy == 200 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            from.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, dy, action, x, y - dy, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // the fold's animation
    }

    private static boolean isVisitOf(Object item, String customer) {
        return item instanceof VisitEntity && customer.equals(((VisitEntity) item).getCustomerCode());
    }

    /** A visit: with the month folded (+ still opens its menu), today's plan customer (开始 on its row of the visits tab) is signed in at the location screen, its step form is filled, a companion picked and the visit is finished under the code it started with; the row shows it done. */
    @Test
    public void aVisitIsSignedInFilledAndFinished() throws Exception {
        planToday("C0002");
        final VisitFragment tab = visitTab();
        View begin = dayRow(tab, "C0002").findViewById(R.id.tiptext);
        png(tab.getActivity(), "visits-folded");
        assertEquals(TempCustomerActivity.class.getName(), plusMenu(tab, R.id.tempVisit).getComponent().getClassName());
        tap(begin);
        signInByLocation(tab.getActivity());
        CustomerVisitIngActivity visit = fillAndFinish(true);
        assertEquals(785, shadowOf(visit).getResultCode());
        JsonObject start = lastVisit()[0], end = lastVisit()[1];
        assertEquals("P001", end.get("accompanyVisitCode").getAsString());
        assertEquals("C0002 0 开始拜访", start.get("code").getAsString() + " " + start.get("temp_visit_falg").getAsString() + " " + start.get("signName").getAsString());
        assertEquals("C0002 结束拜访 人民路1号 " + start.get("visit_code").getAsString(), end.get("code").getAsString() + " " + end.get("signName").getAsString() + " " + end.get("address").getAsString() + " " + end.get("visit_code").getAsString());
        assertTrue(server.store().uplinks(null).toString().contains("客户要求下周送货"));
        assertTrue(server.store().changedSince("E001", "module_document", 0).toString().contains("约下周再访"));
        handBack(tab.getActivity(), visit.getIntent(), visit);
        assertEquals("0", dayItem(tab, "C0002", "0").getVisitStatus());
        tapDayRow(tab, "C0002");
        final IMWorkNewCardDetialActivity detail = open(IMWorkNewCardDetialActivity.class, nextStarted());
        await(() -> text(detail).contains("客户拜访 | 丰收饲料经销部 | 人民路1号 | 拜访记录 | 临时拜访 | 客户详情"));
        assertTrue(!detail.findViewById(R.id.et_im_work_comment).isShown());
        tap(detail.findViewById(R.id.bottom_customer_detail_layout));
        CustomerDetailActivity customer = open(CustomerDetailActivity.class, nextStarted());
        assertTrue(text(customer), text(customer).contains("丰收饲料经销部"));
        await(() -> text(customer).contains("客户状态 | 合作中")); // its card's 基本信息: the dealers' word, not the code
    }

    /** Taps the customer's row in the visits tab's day list. */
    private static void tapDayRow(VisitFragment tab, String customer) throws Exception {
        tap(dayRow(tab, customer));
    }

    /** On the visit screen opened next: the step form is filled and submitted, then the visit is finished at the device's place. */
    private static CustomerVisitIngActivity fillAndFinish() throws Exception {
        return fillAndFinish(false);
    }

    /** The same, with a companion picked first (accompanied) on the visit screen's 陪访人员 and the 临时拜访 step filled too. */
    private static CustomerVisitIngActivity fillAndFinish(boolean accompanied) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        final CustomerVisitIngActivity visit = open(CustomerVisitIngActivity.class, started[0]);
        if (accompanied) {
            pickAccompany(visit);
        }
        for (int row = 0; row <= (accompanied ? 2 : 0); row += 2) { // the steps' rows (a line between): 拜访记录, then 临时拜访 too
            tap(((ViewGroup) visit.findViewById(R.id.module_layout)).getChildAt(row));
            Intent stepIntent = nextStarted();
            final VisitDynamicActivity step = open(VisitDynamicActivity.class, stepIntent);
            shadowOf(Looper.getMainLooper()).idle();
            List<EditText> fields = new ArrayList<EditText>();
            StartApp.editTexts(step.getWindow().getDecorView(), fields);
            fields.get(0).setText(row == 0 ? "客户要求下周送货" : "顺路看望");
            fields.get(1).setText(row == 0 ? "12" : "约下周再访");
            if (row > 0) {
                png(step, "visit-temp-step");
            }
            tap(step.findViewById(R.id.top_right_text));
            confirm();
            waitFor(() -> {
                if (text(ShadowDialog.getLatestDialog()).contains("提交成功")) {
                    confirm();
                }
                return step.isFinishing();
            });
            handBack(visit, stepIntent, step);
        }
        waitFor(() -> {
            deviceAt(31.2304, 121.4737);
            return text(visit).contains("人民路1号");
        });
        assertTrue(text(visit), text(visit).contains("拜访记录 | 已提交"));
        final int signs = server.store().uplinks("visit").size();
        tap(visit.findViewById(R.id.top_right_text));
        confirm();
        waitFor(() -> server.store().uplinks("visit").size() == signs + 1);
        return visit;
    }

    /** 陪访人员 opens the picker of the enterprise's other staff (the seed's two; twelve once ten join, pulled down) below its 返回 and title; 返回 closes it, and opened again, 王经理's row hands him back. */
    private static void pickAccompany(CustomerVisitIngActivity visit) throws Exception {
        tap(visit.findViewById(R.id.accompany_layout));
        AccompanyListActivity picker = open(AccompanyListActivity.class, nextStarted());
        ListView list = rows((ListView) picker.findViewById(R.id.listview), 2);
        assertEquals(text(picker), 2, list.getCount());
        for (int i = 1; i <= 10; i++) {
            JsonObject emp = new JsonObject();
            emp.addProperty("code", "P1" + (10 + i));
            emp.addProperty("parentCode", "D110");
            emp.addProperty("name", "同事" + i);
            emp.addProperty("isEmployee", "1");
            server.store().put("E001", "v30_md_organization", emp);
        }
        StartApp.pullDown(picker, list);
        assertEquals(12, rows(list, 12).getCount());
        png(picker, "accompany-picker");
        assertTrue(text(picker), text(picker).startsWith("返回 | 选择陪访人员 | ") && text(picker).contains("王经理 | 华东销售部 | 张业务 | 上海办事处 | 同事1 | "));
        StartApp.fingerAt(picker.findViewById(R.id.top_activity_name));
        tap(picker.findViewById(R.id.top_left_text));
        assertTrue(picker.isFinishing());
        tap(visit.findViewById(R.id.accompany_layout));
        Intent next = nextStarted();
        picker = open(AccompanyListActivity.class, next);
        click(rows((ListView) picker.findViewById(R.id.listview), 12), 0);
        handBack(visit, next, picker);
        assertEquals("王经理", ((TextView) visit.findViewById(R.id.accompany_name)).getText().toString());
    }

    /** Saves the screen as target/<name>.png, to be looked at. */
    private static void png(Activity screen, String name) throws Exception {
        View decor = screen.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The location screen opened with the intent, once it lists the places around the device's fix. */
    private static InitiativeLocationActivity located(Intent intent) throws Exception {
        final InitiativeLocationActivity where = open(InitiativeLocationActivity.class, intent);
        waitFor(() -> {
            deviceAt(31.2304, 121.4737);
            return ((ListView) where.findViewById(R.id.listview)).getCount() > 0;
        });
        return where;
    }

    /** On the location screen the caller opened, the device's place is confirmed and handed back to the caller. */
    private static void signIn(Activity caller, Intent loc) throws Exception {
        InitiativeLocationActivity where = located(loc);
        tap(where.findViewById(R.id.top_right_text));
        handBack(caller, loc, where);
    }

    /** The location screen the caller opens: for a customer not yet labelled, after asking how to sign in (SelectUsedActivity): by location. */
    private static Intent locationAsked(Activity caller) {
        Intent next = nextStarted();
        if (SelectUsedActivity.class.getName().equals(next.getComponent().getClassName())) {
            SelectUsedActivity used = open(SelectUsedActivity.class, next);
            tap(used.findViewById(R.id.tv_loc));
            handBack(caller, next, used);
            next = nextStarted();
        }
        return next;
    }

    /** The caller signs in by location (asking how first where the customer is not labelled), at the device's place. */
    private static void signInByLocation(Activity caller) throws Exception {
        signIn(caller, locationAsked(caller));
    }

    /** A visit from the customer detail (a row of the visits tab's day list): start and end carry one visit code, and the detail offers a new visit. */
    @Test
    public void aVisitFromTheCustomerDetailIsPaired() throws Exception {
        planToday("C0003");
        tapDayRow(visitTab(), "C0003");
        CustomerDetailActivity detail = open(CustomerDetailActivity.class, nextStarted());
        assertTrue(text(detail), text(detail).contains("绿源生态猪场"));
        for (android.app.Dialog guide = ShadowDialog.getLatestDialog(); guide instanceof com.talnodex.widget.GuideDialog2 && guide.isShowing(); guide = ShadowDialog.getLatestDialog()) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS); // its first frame
            tap(guide.findViewById(android.R.id.content)); // the first-use tips, closed by a tap as a user does
        }
        tap(detail.findViewById(R.id.tv_visit));
        signInByLocation(detail);
        CustomerVisitIngActivity visit = fillAndFinish();
        String start = lastVisit()[0].get("visit_code").getAsString();
        assertTrue(!start.isEmpty());
        assertEquals("C0003 " + start, lastVisit()[1].get("code").getAsString() + " " + lastVisit()[1].get("visit_code").getAsString());
        handBack(detail, visit.getIntent(), visit);
        assertEquals("拜访客户", ((TextView) detail.findViewById(R.id.tv_visit)).getText().toString());
    }

    /** A customer of today's plan visited from the visits tab's 临时拜访 is visited as planned, under today's plan. */
    @Test
    public void aPlannedCustomerVisitedFromTemporaryVisitsCountsAsPlanned() throws Exception {
        planToday("C0002");
        TempCustomerActivity temp = open(TempCustomerActivity.class, plusMenu(visitTab(), R.id.tempVisit));
        ListView list = rows((ListView) temp.findViewById(R.id.listview), 2);
        int row = -1;
        for (int i = list.getHeaderViewsCount(); row < 0 && i < list.getChildCount(); i++) {
            if ("丰收饲料经销部".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_customer_name)).getText().toString())) {
                row = list.getFirstVisiblePosition() + i;
            }
        }
        visit(list, row);
        signInByLocation(temp);
        fillAndFinish();
        JsonObject start = lastVisit()[0];
        assertEquals("C0002 0", start.get("code").getAsString() + " " + start.get("temp_visit_falg").getAsString());
    }

    /** Two finished visits of today's plan are listed by the work tab's 拜访历史 tile (module 8901) under one 今天 header, each from its start to its end; the dealer's by its 查看历史拜访 (the 经销商 tile); each list pulled down. */
    @Test
    public void finishedVisitsAreListedInTheVisitHistories() throws Exception {
        planToday("C0003,C0002");
        VisitFragment tab = visitTab();
        for (String customer : new String[]{"C0003", "C0002"}) {
            tap(dayRow(tab, customer).findViewById(R.id.tiptext));
            signInByLocation(tab.getActivity());
            CustomerVisitIngActivity visit = fillAndFinish();
            handBack(tab.getActivity(), visit.getIntent(), visit);
        }
        List<JsonObject> signs = server.store().uplinks("visit");
        final String start = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(signs.get(signs.size() - 2).get("createon").getAsLong()));
        final View table = tab.getActivity().findViewById(R.id.tblmain);
        tap(((ViewGroup) tab.getActivity().findViewById(R.id.main_bottom_bar)).getChildAt(0));
        tapTile(table, "8901");
        final VisitHistoryActivity history = open(VisitHistoryActivity.class, nextStarted());
        StartApp.pullDown(history, history.findViewById(R.id.xListViewVisitHistory));
        await(() -> text(history).matches(".*\\| 今天 (\\| \\d\\d:\\d\\d-\\d\\d:\\d\\d \\| 拜访养殖户 \\| [^|]+ ){2}\\|") && text(history).contains(start + "-"));
        tapTile(table, "6");
        final ListView visits = rows((ListView) dealersHistory(nextStarted()).findViewById(R.id.xListView), 2);
        await(() -> StartApp.visibleText(visits).matches(start + "-\\d\\d:\\d\\d \\|.*"));
    }

    /** From the app's start, the salesman's work tab's tile of the module: the Intent it starts. */
    private static Intent tile(String module) throws Exception {
        final View table = StartApp.toHome("13800000002", "abc123").findViewById(R.id.tblmain);
        ShadowChoreographer.setPaused(true); // as visitTab: the location screen's endless animation
        await(() -> table.findViewWithTag(module) != null);
        while (nextStarted() != null) {
            // the work tab's first-use guide
        }
        tapTile(table, module);
        return nextStarted();
    }

    /** The work tab's 今日拜访 tile (module 29) opens today's visits. */
    private static TodayCustomVisitActivity todayVisits() throws Exception {
        return open(TodayCustomVisitActivity.class, tile("29"));
    }

    /** A finger's drag down over the list, once the records kept on the phone (none) are shown: the list's pull to refresh. */
    private static ListView pull(Activity screen, final ListView list) throws Exception {
        await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getCount());
        StartApp.pullDown(screen, list);
        return rows(list, 1);
    }

    /** The 拜访交流 tile (module 8904) lists the salesman's 参观交流 records, fetched from the server by a pull down, with their customer. */
    @Test
    public void theVisitAndCommunicationListIsPulledFromTheServer() throws Exception {
        VisitAndCommunicationActivity visits = open(VisitAndCommunicationActivity.class, tile("8904"));
        ListView list = (ListView) visits.findViewById(R.id.xListView);
        pull(visits, list);
        assertTrue(text(visits), text(visits).startsWith("参观交流 |") && text(visits).contains("| 丰收饲料经销部 | 养殖户:6 | 定金:2000"));
    }

    /** A dealer's 查看历史拜访 in the 经销商 tile's list lists its visit records, fetched from the server by a pull down. */
    @Test
    public void aDealersVisitHistoryIsPulledFromTheServer() throws Exception {
        HistoryListActivity history = dealersHistory(tile("6"));
        ListView visits = (ListView) history.findViewById(R.id.xListView);
        pull(history, visits);
        assertTrue(text(history), text(history).startsWith("拜访列表(丰收饲料经销部) |") && StartApp.visibleText(visits).matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d \\|.*"));
    }

    /** The 经销商 list the intent opens: 丰收饲料经销部's 查看历史拜访. */
    private static HistoryListActivity dealersHistory(Intent dealers) throws Exception {
        ListView list = rows((ListView) open(com.talnodex.activity.AgencyListActivity.class, dealers).findViewById(R.id.agency_listview), 1);
        View row = null;
        for (int i = 0; row == null && i < list.getChildCount(); i++) {
            if (StartApp.visibleText(list.getChildAt(i)).contains("丰收饲料经销部")) {
                row = list.getChildAt(i);
            }
        }
        tap(row.findViewById(R.id.listview_visithistory));
        return open(HistoryListActivity.class, nextStarted());
    }

    /** Today's visits (the 今日拜访 tile) list the customers of today's plan. */
    @Test
    public void todaysVisitsListTodaysPlan() throws Exception {
        planToday("C0002");
        TodayCustomVisitActivity today = todayVisits();
        ListView list = rows((ListView) today.findViewById(R.id.listview), 1);
        VisitCustomer first = (VisitCustomer) list.getItemAtPosition(0);
        assertEquals("C0002", first.getCustomer().getCode());
        assertTrue(text(today), text(today).contains("客户拜访") && text(today).contains("临时拜访") && !text(today).contains("客户信息"));
        click(list, 0);
        assertEquals(first.getCustomer().getName() + " | " + first.getCustomer().getAddress() + " | 客户信息 | 开始拜访 |", StartApp.visibleText(list.getChildAt(0)));
    }

    /** A temporary visit from today's visits (its 临时拜访): the customer is signed in, visited and finished as one temporary visit. */
    @Test
    public void aTemporaryVisitFromTodaysVisitsIsPaired() throws Exception {
        tap(todayVisits().findViewById(R.id.top_right_text));
        TempCustomerVisitActivity temp = open(TempCustomerVisitActivity.class, nextStarted());
        ListView list = rows((ListView) temp.findViewById(R.id.listview), 3);
        assertTrue(!list.getChildAt(2).findViewById(R.id.visit_btn).isShown());
        click(list, 2);
        assertTrue(list.getChildAt(2).findViewById(R.id.visit_btn).isShown());
        tap(list.getChildAt(2).findViewById(R.id.visit_btn));
        signInByLocation(temp);
        fillAndFinish();
        JsonObject start = lastVisit()[0], end = lastVisit()[1];
        assertEquals("C0001 1 " + start.get("visit_code").getAsString(), end.get("code").getAsString() + " " + end.get("temp_visit_falg").getAsString() + " " + end.get("visit_code").getAsString());
    }

    /** The points of the markers on the (stand-in) Baidu maps under a view. */
    private static List<LatLng> markers(View view) throws Exception {
        List<LatLng> out = new ArrayList<LatLng>();
        if (view instanceof MapView) {
            java.lang.reflect.Field overlays = BaiduMap.class.getDeclaredField("overlays");
            java.lang.reflect.Field position = Marker.class.getDeclaredField("position");
            overlays.setAccessible(true);
            position.setAccessible(true);
            for (Object o : (List<?>) overlays.get(((MapView) view).getMap())) {
                if (o instanceof Marker) {
                    out.add((LatLng) position.get(o));
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(markers(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** A customer's detail (客户详情 of today's visits) shows its place on the map screen when its name is tapped: the pin at its point and its address. */
    @Test
    public void aCustomersPlaceShowsOnTheMapFromItsDetail() throws Exception {
        planToday("C0002");
        ListView list = rows((ListView) todayVisits().findViewById(R.id.listview), 1);
        com.talnodex.dao.Customer customer = ((VisitCustomer) list.getItemAtPosition(0)).getCustomer();
        click(list, 0);
        tap(list.getChildAt(0).findViewById(R.id.custom_info));
        CustomerInfoDetailActivity info = open(CustomerInfoDetailActivity.class, nextStarted());
        tap(info.findViewById(R.id.customer_name));
        MapLocationActivity map = open(MapLocationActivity.class, nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        LatLng pin = markers(map.getWindow().getDecorView()).get(0);
        String[] lngLat = customer.getCoordinate().split(",");
        assertEquals(Double.parseDouble(lngLat[0]), pin.longitude, 0.02);
        assertEquals(Double.parseDouble(lngLat[1]), pin.latitude, 0.02);
        assertTrue(text(map), text(map).contains(customer.getAddress()));
    }

    /** The visits tab shows 我的拜访, the month and "+" above the calendar and the day's list; a customer outside today's plan visited from its "+" 临时拜访 is one temporary visit (start and end), and shows in today's list once finished; with a second customer visited, the list sorted by visit time (按拜访排序, latest first, then earliest first) shows the date of each last visit and 未拜访 on the customer never visited; sorted by creation time (按创建时间排序) it shows the three customers' creation dates once its loading dialog has closed by itself. */
    @Test
    public void aTemporaryVisitFromTheVisitsTabShowsInTodaysList() throws Exception {
        final VisitFragment tab = visitTab();
        View calendar = tab.getView().findViewById(R.id.calendarFlipper);
        final ListView day = (ListView) tab.getView().findViewById(R.id.listView);
        assertTrue(text(tab.getActivity()), text(tab.getActivity()).contains("我的拜访 | " + new java.text.SimpleDateFormat("yyyy年MM月").format(new java.util.Date())));
        assertTrue(tab.getView().findViewById(R.id.iv_top_right).isShown());
        int[] at = new int[2], below = new int[2];
        calendar.getLocationOnScreen(at);
        day.getLocationOnScreen(below);
        assertTrue(at[1] > 0 && below[1] >= at[1] + calendar.getHeight());
        Intent started = plusMenu(tab, R.id.tempVisit);
        TempCustomerActivity temp = open(TempCustomerActivity.class, started);
        ListView list = rows((ListView) temp.findViewById(R.id.listview), 1);
        String customer = ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tv_customer_name)).getText().toString();
        visit(list, list.getHeaderViewsCount());
        signInByLocation(temp);
        fillAndFinish();
        JsonObject start = lastVisit()[0], end = lastVisit()[1];
        assertEquals(customer + " 1 开始拜访", start.get("name").getAsString() + " " + start.get("temp_visit_falg").getAsString() + " " + start.get("signName").getAsString());
        assertEquals(start.get("visit_code").getAsString() + " 1 结束拜访", end.get("visit_code").getAsString() + " " + end.get("temp_visit_falg").getAsString() + " " + end.get("signName").getAsString());
        visit(list, list.getHeaderViewsCount() + 1);
        signInByLocation(temp);
        fillAndFinish();
        String visited = "(.*最近拜访：" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + "){2}";
        assertTrue(sortedBy(temp, 0, visited + ".*未拜访.*").contains(customer + " | 最近拜访："));
        sortedBy(temp, 0, ".*未拜访" + visited + ".*");
        png(temp, "temp-visits-by-visit");
        sortedBy(temp, 1, "(.*创建：\\d{4}-\\d\\d-\\d\\d){3}.*");
        for (String added : new String[]{"青禾饲料门市", "周记饲料店"}) { // + → 手动输入, 提交成功 → 退出: the list shows it at once
            tap(temp.findViewById(R.id.iv_top_right));
            tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.handputin_ll));
            Intent add = nextStarted();
            com.talnodex.convertible.DynamicNewCustomerActivity form = open(com.talnodex.convertible.DynamicNewCustomerActivity.class, add);
            CustomersScreensTest.fill(form, added, "", "", "", "", "潜在");
            tap(form.findViewById(R.id.top_right_text));
            confirm();
            await(() -> text(ShadowDialog.getLatestDialog()).contains("提交成功"));
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
            handBack(temp, add, form);
            await(() -> StartApp.visibleText(list).contains(added + " | 创建："));
        }
        png(temp, "temp-visits-added");
        visit(list, list.getHeaderViewsCount()); // the newest: 周记饲料店
        signInByLocation(temp);
        await(() -> "周记饲料店 1 开始拜访".equals(lastVisit()[1].get("name").getAsString() + " " + lastVisit()[1].get("temp_visit_falg").getAsString() + " " + lastVisit()[1].get("signName").getAsString()));
        temp.finish();
        handBack(tab.getActivity(), started, temp);
        assertEquals("1", dayItem(tab, start.get("code").getAsString(), null).getIsTemp());
    }

    /** Taps the entry (0 按拜访排序, 1 按创建时间排序) of the temporary visit list's sort menu: the list's text, once no dialog shows over it and its rows read as the pattern. */
    private static String sortedBy(TempCustomerActivity temp, int entry, final String rows) throws Exception {
        tap(temp.findViewById(R.id.ll_sort_customer));
        final ViewGroup menu = (ViewGroup) temp.findViewById(R.id.popFragment); // the menu's fragment shows it at a frame to come
        await(() -> menu.getChildCount() > 0 && ((ViewGroup) menu.getChildAt(0)).getChildCount() > entry);
        tap(((ViewGroup) menu.getChildAt(0)).getChildAt(entry));
        final ListView list = (ListView) temp.findViewById(R.id.listview);
        await(() -> !ShadowDialog.getLatestDialog().isShowing() && StartApp.visibleText(list).matches(rows));
        return StartApp.visibleText(list);
    }

    /** On a fresh phone the visits tab's round button opens the quick operations with their fixed 临时拜访, which opens the temporary visit's customer list. */
    @Test
    public void theQuickOperationsOpenTheTemporaryVisits() throws Exception {
        tap(visitTab().getView().findViewById(R.id.fab));
        QuickOperationActivity quick = open(QuickOperationActivity.class, nextStarted());
        png(quick, "quick-operations");
        assertTrue(text(quick), text(quick).contains("设置 | 临时拜访"));
        tap(((ViewGroup) quick.findViewById(R.id.operationTable)).getChildAt(0));
        assertEquals(TempCustomerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** With the 高德 map chosen, a customer's visit from the visits tab's 临时拜访 asks for the place: a place tapped in the location screen's list is pinned at the map's centre, at its point (GCJ-02, as the map draws). */
    @Test
    public void theGaodeMapPinsAPickedPlaceAtItsCentre() throws Exception {
        UserSession.setMapType("com.talnodex.sales.gaode");
        TempCustomerActivity temp = open(TempCustomerActivity.class, plusMenu(visitTab(), R.id.tempVisit));
        ListView list = rows((ListView) temp.findViewById(R.id.listview), 1);
        visit(list, list.getHeaderViewsCount());
        InitiativeLocationActivity where = located(locationAsked(temp));
        ListView places = rows((ListView) where.findViewById(R.id.listview), 1);
        com.talnodex.dao.PointInfo picked = (com.talnodex.dao.PointInfo) places.getItemAtPosition(0);
        click(places, 0);
        final com.amap.api.maps2d.AMap map = ((com.amap.api.maps2d.MapView) ((ViewGroup) where.findViewById(R.id.ll_mapview)).getChildAt(0)).getMap();
        final double[] place = {picked.getLatitude(), picked.getLongitude()};
        final java.lang.reflect.Field overlays = com.amap.api.maps2d.AMap.class.getDeclaredField("overlays");
        overlays.setAccessible(true);
        final List<String> points = new ArrayList<String>();
        waitFor(() -> {
            points.clear();
            points.add(near(map.a().target, place));
            for (Object o : (List<?>) overlays.get(map)) {
                if (o instanceof com.amap.api.maps2d.model.Marker) {
                    points.add(near(((com.amap.api.maps2d.model.Marker) o).getPosition(), place));
                }
            }
            return points.size() > 1 && !points.toString().contains("off");
        });
        assertTrue(points.toString(), points.size() > 1 && !points.toString().contains("off"));
    }

    /** "at" when the AMap point lies within about 10 m of the place ({latitude, longitude}), else "off" with both. */
    private static String near(com.amap.api.maps2d.model.LatLng p, double[] place) {
        boolean at = Math.abs(p.latitude - place[0]) < 1e-4 && Math.abs(p.longitude - place[1]) < 1e-4;
        return at ? "at" : "off " + p.latitude + "," + p.longitude + " not " + place[0] + "," + place[1];
    }

    /** From the visits tab's 临时拜访, a customer's visit asks for the place: the map chooser offers 高德 and 百度, and after switching to 百度 the camera's picture is uploaded with the place. */
    @Test
    public void theMapChooserSwitchesToBaiduAndThePictureIsKept() throws Exception {
        UserSession.setMapType("com.talnodex.sales.gaode");
        TempCustomerActivity temp = open(TempCustomerActivity.class, plusMenu(visitTab(), R.id.tempVisit));
        ListView list = rows((ListView) temp.findViewById(R.id.listview), 1);
        visit(list, list.getHeaderViewsCount());
        Intent loc = locationAsked(temp);
        org.robolectric.android.controller.ActivityController<InitiativeLocationActivity> screen = Robolectric.buildActivity(InitiativeLocationActivity.class, loc).setup();
        final InitiativeLocationActivity where = laidOut(screen.get());
        tap(where.findViewById(R.id.map_change_text));
        Intent choose = nextStarted();
        screen.pause(); // the chooser covers the screen; the 百度 map reports ready when it resumes
        MapListActivity chooser = open(MapListActivity.class, choose);
        assertTrue(text(chooser), text(chooser).contains("高德地图 | 百度地图 | 取消"));
        tap(chooser.findViewById(R.id.ll_tb));
        handBack(where, choose, chooser);
        screen.resume();
        assertTrue(baiduMap(where.findViewById(R.id.ll_mapview)));
        waitFor(() -> {
            deviceAt(31.2304, 121.4737);
            return ((ListView) where.findViewById(R.id.listview)).getCount() > 0;
        });
        tap(where.findViewById(R.id.iv_photo));
        Intent shot = nextStarted();
        screen.pause();
        handBack(where, shot, open(CameraActivity.class, shot));
        screen.resume();
        int photos = server.store().uplinks("photograph").size();
        tap(where.findViewById(R.id.top_right_text));
        assertTrue(!TextUtils.isEmpty(shadowOf(where).getResultIntent().getStringExtra("intent_key_visit_img")));
        waitFor(() -> server.store().uplinks("photograph").size() > photos);
        assertEquals(photos + 1, server.store().uplinks("photograph").size());
        JsonObject photo = server.store().uplinks("photograph").get(photos);
        assertEquals("121.4737,31.2304", photo.getAsJsonObject("data").getAsJsonArray("files").get(0).getAsJsonObject().get("poiInfo").getAsString());
        assertEquals(1, photo.getAsJsonArray("files").size());
    }
}
