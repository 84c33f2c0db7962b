package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnodex.activity.ContactDetailActivity;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.CustomerDetailActivity;
import com.talnodex.activity.CustomerRemarksActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The customer screens, opened as their callers open them after a login and the first sync. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomersScreensTest {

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
        // Each test is a fresh install: no earlier first sync (the preferences helper outlives a test).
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

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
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
    }

    /** The customer list opens a customer by its code (CustomerFragment.openCustomerDetail). */
    private static CustomerDetailActivity openCustomer(String code) throws Exception {
        CustomerDetailActivity detail = open(CustomerDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomerDetailActivity.class).putExtra("code", code));
        waitForText(detail, "赵老板");
        return detail;
    }

    @Test
    public void customerTabListsSearchesAndFiltersByOrganisation() throws Exception {
        MainFragmentActivity home = open(MainFragmentActivity.class, null);
        ((ViewGroup) home.findViewById(R.id.main_bottom_bar)).getChildAt(2).performClick();
        waitForText(home, "共3家客户");
        String text = text(home);
        assertTrue(text, text.contains("兴旺养殖场") && text.contains("绿源生态猪场") && text.contains("负责人：张业务"));

        home.findViewById(R.id.ll_search_customer).performClick();
        ((EditText) home.findViewById(R.id.customer_search)).setText("绿源");
        waitForText(home, "绿源生态猪场");
        assertFalse(text(home).contains("兴旺养殖场"));
        home.findViewById(R.id.search_cancel).performClick();

        home.findViewById(R.id.ll_filter_customer).performClick();
        Intent next = nextStarted();
        Activity filter = open(FilterOrgFragmentListActivity.class, next);
        ((EditText) filter.findViewById(R.id.cet_search)).setText("张");
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) filter.findViewById(R.id.listview_search);
        found.performItemClick(found.getChildAt(0), 0, 0);
        filter.findViewById(R.id.top_right_text).performClick();
        shadowOf(home).receiveResult(next, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitForText(home, "共1家客户");
        text = text(home);
        assertTrue(text, text.contains("绿源生态猪场") && !text.contains("兴旺养殖场"));
    }

    /** Details (the server's card form), contacts, tasks and news of a customer. */
    @Test
    public void customerDetailShowsTheCustomerAndItsContactsFromTheServer() throws Exception {
        CustomerDetailActivity detail = openCustomer("C0001");
        waitForText(detail, "母猪存栏");
        String text = text(detail);
        assertTrue(text, text.contains("母猪存栏 | 300 | 育肥猪存栏 | 1200"));
        assertTrue(text, text.contains("回访兴旺养殖场"));
        assertTrue(text, text.contains("兴旺养殖场扩建万头猪舍 | 来自：示例农业报 | 2023-11-02"));
        assertTrue(text, text.contains("兴旺养殖场"));
        assertTrue(text, text.contains("上海市松江区泗泾镇1号"));
        assertTrue(text, text.contains("赵老板"));
        assertTrue(text, text.contains("13900000011"));
    }

    @Test
    public void aContactOfTheCustomerOpensItsCard() throws Exception {
        CustomerDetailActivity detail = openCustomer("C0001");
        ((ViewGroup) detail.findViewById(R.id.ll_contact_list)).getChildAt(0).performClick();
        Intent next = nextStarted();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        String text = text(open(ContactDetailActivity.class, next));
        assertTrue(text, text.contains("赵老板"));
        assertTrue(text, text.contains("13900000011"));
    }

    @Test
    public void remarksEditedOnTheCustomerAreStoredByTheServer() throws Exception {
        CustomerDetailActivity detail = openCustomer("C0001");
        detail.findViewById(R.id.ll_customerdesc).performClick();
        Intent next = nextStarted();
        assertEquals(CustomerRemarksActivity.class.getName(), next.getComponent().getClassName());
        CustomerRemarksActivity remarks = open(CustomerRemarksActivity.class, next);
        ((EditText) remarks.findViewById(R.id.remark_edittext)).setText("周三上午拜访，带新饲料样品");
        remarks.findViewById(R.id.top_right_text).performClick();
        assertTrue(remarks.isFinishing());
        shadowOf(detail).receiveResult(next, shadowOf(remarks).getResultCode(), shadowOf(remarks).getResultIntent());
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "周三上午拜访，带新饲料样品".equals(description("C0001"));
            }
        });
        assertEquals("周三上午拜访，带新饲料样品", description("C0001"));
    }

    /** The contact list opens a colleague's card by IM id (ContactFragment); its data comes from the server. */
    @Test
    public void contactInfoShowsTheColleagueFromTheServer() throws Exception {
        ContactInfoActivity info = open(ContactInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ContactInfoActivity.class).putExtra("im_contact_id", "13800000002"));
        waitForText(info, "li@example.com");
        String text = text(info);
        assertTrue(text, text.contains("李业务"));
        assertTrue(text, text.contains("业务员"));
        assertTrue(text, text.contains("13800000002"));
    }

    private static String description(String code) {
        JsonObject row = server.store().row("E001", "v30_md_customer", code);
        return row == null || !row.has("description") ? null : row.get("description").getAsString();
    }
}
