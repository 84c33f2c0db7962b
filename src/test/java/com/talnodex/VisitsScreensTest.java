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

import com.google.gson.JsonObject;

import com.talnodex.activity.CustomerVisitIngActivity;
import com.talnodex.activity.InitiativeLocationActivity;
import com.talnodex.convertible.VisitDynamicActivity;
import com.talnodex.activity.MapListActivity;
import com.talnodex.activity.PlanActivity;
import com.talnodex.activity.PlanAddPlanActivity;
import com.talnodex.activity.TodayCustomVisitActivity;
import com.talnodex.activity.VisitHistoryActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.VisitCustomer;
import com.talnodex.handler.MainStartUpHandler;
import com.talnodex.handler.VisitPlanHandler;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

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
    private static void deviceAt(double lat, double lon) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in as the seeded salesman and runs the start-up sync as the loading screen does. */
    @Before
    public void loginAndSync() throws Exception {
        AppConfig.setServerHost(server.host());
        // The location screen's endless locating animation would chain frames inside one idle().
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final PreferenceHelper prefs = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication());
        prefs.putBoolean("sync_base_once", false);
        prefs.putBoolean("sync_data", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.log_in_tel)).setText("13800000002");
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

    /** A module of the work page opens its screen with the module id (MyWorkFragment). */
    private static <T extends Activity> T openModule(Class<T> screen, String moduleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("btntag", moduleId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity screen) {
        return StartApp.visibleText(screen.getWindow().getDecorView());
    }

    private static String text(android.app.Dialog dialog) {
        return dialog == null ? "" : StartApp.visibleText(dialog.getWindow().getDecorView());
    }

    /** On the plan calendar (today is chosen), adds a plan with the first customer; returns {date, plan code, customer code}. */
    private static String[] makePlanForToday() throws Exception {
        PlanActivity plan = openModule(PlanActivity.class, "84");
        plan.findViewById(R.id.btn_addplan).performClick();
        Intent next = nextStarted();
        assertEquals(PlanAddPlanActivity.class.getName(), next.getComponent().getClassName());
        String date = next.getStringExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE);
        PlanAddPlanActivity add = Robolectric.buildActivity(PlanAddPlanActivity.class, next).setup().get();
        final ListView list = (ListView) add.findViewById(R.id.list_plan);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        shadowOf(list).populateItems();
        int position = list.getHeaderViewsCount();
        String customer = ((CalendarEvent) list.getItemAtPosition(position)).getCustomer().getCode();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        add.findViewById(R.id.top_right_text).performClick();
        assertTrue(add.isFinishing());
        String code = new VisitPlanHandler(RuntimeEnvironment.getApplication(), true).queryPlanCodes(date)[0];
        return new String[]{date, code, customer};
    }

    /** The plan calendar adds a plan for the chosen day: a customer is picked and the server stores the plan. */
    @Test
    public void aPlanMadeOnThePlanScreenIsStoredByTheServer() throws Exception {
        final String[] made = makePlanForToday();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().row("E001", "v30_visitplan_tb", made[1]) != null;
            }
        });
        JsonObject stored = server.store().row("E001", "v30_visitplan_tb", made[1]);
        assertEquals(made[2], stored.get("customerCodes").getAsString());
        assertEquals(made[0], stored.get("planDate").getAsString());
    }

    /** Today's visits list the customers of today's plan (the server-side handler reads the account's database). */
    @Test
    public void todaysVisitsListTodaysPlan() throws Exception {
        String[] made = makePlanForToday();
        final TodayCustomVisitActivity today = openModule(TodayCustomVisitActivity.class, "29");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) today.findViewById(R.id.listview)).getCount() > 0;
            }
        });
        VisitCustomer first = (VisitCustomer) ((ListView) today.findViewById(R.id.listview)).getItemAtPosition(0);
        assertEquals(made[2], first.getCustomer().getCode());
    }

    /** Clicks the positive button of the latest dialog (its click is handled on the main looper). */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A visit: today's plan customer is signed in at the location screen, its step form is filled and the visit is finished. */
    @Test
    public void aVisitIsSignedInFilledAndFinished() throws Exception {
        String customer = makePlanForToday()[2];
        TodayCustomVisitActivity today = openModule(TodayCustomVisitActivity.class, "29");
        final ListView list = (ListView) today.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.visit_btn).performClick();
        Intent loc = nextStarted();
        final InitiativeLocationActivity where = Robolectric.buildActivity(InitiativeLocationActivity.class, loc).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                deviceAt(31.2304, 121.4737);
                return ((ListView) where.findViewById(R.id.listview)).getCount() > 0;
            }
        });
        where.findViewById(R.id.top_right_text).performClick();
        shadowOf(today).receiveResult(loc, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (started[0] = nextStarted()) != null;
            }
        });
        final CustomerVisitIngActivity visit = Robolectric.buildActivity(CustomerVisitIngActivity.class, started[0]).setup().get();
        ((ViewGroup) visit.findViewById(R.id.module_layout)).getChildAt(0).performClick();
        Intent stepIntent = nextStarted();
        final VisitDynamicActivity step = Robolectric.buildActivity(VisitDynamicActivity.class, stepIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> fields = new ArrayList<EditText>();
        editTexts(step.getWindow().getDecorView(), fields);
        fields.get(0).setText("客户要求下周送货");
        fields.get(1).setText("12");
        step.findViewById(R.id.top_right_text).performClick();
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (text(ShadowDialog.getLatestDialog()).contains("提交成功")) {
                    confirm();
                }
                return step.isFinishing();
            }
        });
        shadowOf(visit).receiveResult(stepIntent, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                deviceAt(31.2304, 121.4737);
                return text(visit).contains("人民路1号");
            }
        });
        assertTrue(text(visit), text(visit).contains("拜访记录 | 已提交"));
        visit.findViewById(R.id.top_right_text).performClick();
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.store().uplinks("visit").size() == 2;
            }
        });
        assertEquals(785, shadowOf(visit).getResultCode());
        List<JsonObject> signs = server.store().uplinks("visit");
        assertEquals(2, signs.size());
        JsonObject start = signs.get(0).getAsJsonObject("data"), end = signs.get(1).getAsJsonObject("data");
        assertEquals(customer + " 开始拜访", start.get("code").getAsString() + " " + start.get("signName").getAsString());
        assertEquals(customer + " 结束拜访 人民路1号", end.get("code").getAsString() + " " + end.get("signName").getAsString() + " " + end.get("address").getAsString());
        assertTrue(server.store().uplinks(null).toString().contains("客户要求下周送货"));
    }

    private static void editTexts(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Today's visits (module 29) and the visit history (module 8901) open from the work page; the map list from attendance. */
    @Test
    public void visitScreensOpenFromTheirCallers() throws Exception {
        String today = text(openModule(TodayCustomVisitActivity.class, "29"));
        assertTrue(today, today.contains("客户拜访") && today.contains("临时拜访"));
        VisitHistoryActivity history = openModule(VisitHistoryActivity.class, "8901");
        assertTrue(!history.isFinishing());
        MapListActivity map = Robolectric.buildActivity(MapListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapListActivity.class)).setup().get();
        assertTrue(!map.isFinishing());
    }
}
