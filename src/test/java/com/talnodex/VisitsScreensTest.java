package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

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
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The visit screens, opened as their callers open them after a login and the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitsScreensTest {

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
