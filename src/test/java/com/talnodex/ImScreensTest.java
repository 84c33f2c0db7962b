/*
 * Robolectric tests of the chat features, each against a fresh stub server, with IM logged out
 * first so that every login signs in to IM anew. The static home field holds the home screen of
 * the latest login. logInAs replaces it and home() makes one for the owner's account when none
 * exists. The navigation helpers all start from it: the message tab, its entries, the contacts and
 * the group or customer chats. Screens the app starts are caught as intents and built by hand,
 * with their results passed back through receiveResult. waitFor polls wherever the server or IM
 * answers asynchronously, and several tests log in as a second or third account in the same
 * process to see what the first one sent.
 */
package com.talnodex;

import static com.talnodex.StartJobsTest.nextStarted;
import static com.talnodex.StartJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.CreateChatActivity;
import com.easemob.chatuidemo.activity.GroupAtSelectActivity;
import com.easemob.chatuidemo.activity.IMGroupSettingActivity;
import com.easemob.chatuidemo.activity.SearchRecordActivity;
import com.talnodex.activity.ContactActivity;
import com.talnodex.activity.SelectGroupActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.activity.ContactInfoActivity;
import com.talnodex.activity.IMCustomerConversationActivity;
import com.talnodex.activity.IMSearchActivity;
import com.talnodex.activity.IMSecActivity;
import com.talnodex.activity.IMCustomerSetActivity;
import com.talnodex.activity.LocalDataListActivity;
import com.talnodex.activity.ShareActivity;
import com.talnodex.adapter.VoicePlayer;
import com.talnodex.exreport.view.workexecute.WorkExecuteMapActivity;
import com.talnodex.report.WorkExecuteChartActivity;
import com.talnodex.activity.IMNoticeDetailActivity;
import com.talnodex.activity.IMWorkMessageActivity;
import com.talnodex.service.PerformRemindDataService;
import com.talnodex.entity.SearchResult2;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.widget.SearchListFragment;
import com.talnodex.widget.ptrListview.PtrFrameLayout;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.service.AutoLoginImService;
import com.talnodex.util.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The IM screens: sign-in after login, one-to-one chat, group settings, chat record search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImScreensTest {

    /**
     * Static so that the static serverGroup helper can reach it. Unlike in HomeTest it is started
     * anew before each test, so the server's state is fresh each time, while IM data kept for an
     * account may remain from earlier tests, as comments below note.
     */
    private static StubServer server;

    @Before
    public void startServerAndLogIn() throws Exception {
        // A new server for each test, so that group edits, memos and removals made by one test do
        // not reach the next test's server.
        server = StubServer.start(0);
        AppConfig.setServerHost(server.host());
        EMChatManager.getInstance().logout(); // the login signs in to IM
        // Cleared so that home() logs in again and does not reuse a screen bound to the previous
        // test's server.
        home = null;
        AppConfig.storageRoot = Environment.getExternalStorageDirectory() + "/"; // this test's device, not an earlier one's
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Set only by logInAs, and every navigation helper starts from it, so it is the screen of
     * whichever account logged in last.
     */
    private static MainFragmentActivity home;

    /** The home screen of the account logged in, the owner's when none has logged in yet. */
    private static MainFragmentActivity home() throws Exception {
        // Tests that start with a helper get the owner's account here; a test that needs another
        // account calls logInAs first.
        if (home == null) {
            logInAs("13800000001");
        }
        return home;
    }

    /** The conversation list of the home screen's message tab, shown anew from its bottom bar. */
    private static ListView messageTab() throws Exception {
        LinearLayout bar = (LinearLayout) home().findViewById(R.id.main_bottom_bar);
        tap(bar.getChildAt(0));
        // Tapping the first tab before the message tab forces a real switch, so the message tab is
        // shown anew even if it was already the current one.
        tap(bar.getChildAt(5));
        return (ListView) home.findViewById(R.id.conversation_list);
    }

    /** The screen that the entry of the message tab's row opens. */
    private static Activity fromMessageTab(int entry, Class<? extends Activity> screen) throws Exception {
        messageTab();
        // entry is a view id found on the home screen, such as the contacts, new-chat, secretary
        // or work-messages entry.
        tap(home.findViewById(entry));
        return started(screen);
    }

    /** The screen of the given class, once the app starts it (past others, such as a first-use guide). */
    private static Activity started(final Class<? extends Activity> screen) throws Exception {
        // StartJobsTest.started supplies the intent the app launched for the class. Building it
        // and calling setup() here is what runs the screen under Robolectric.
        return Robolectric.buildActivity(screen, StartJobsTest.started(screen)).setup().get();
    }

    /** A finger's tap (StartApp.tapOn) on the view once its window is laid out, then the time a list row's press shows (its list answers after it). */
    private static void tap(View view) {
        // The first idle lets pending layout finish, so the tap lands on measured bounds.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        StartApp.tapOn(view);
        // The pressed-state duration plus 50 ms passes, because a list delivers its click only
        // after the press has shown.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getPressedStateDuration() + 50, TimeUnit.MILLISECONDS);
    }

    /** The row (or grid cell) at the adapter's position, as the list has laid it out in its window. */
    private static View row(AbsListView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // A list's children are only its laid-out rows, so the adapter position is offset by the
        // first visible one. Position 7 with first visible 5 is child 2, and a position outside
        // the window gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The row that the list shows in its window whose text starts so, or null. */
    private static View rowShowing(AbsListView list, String start) {
        // Only laid-out children are searched, unlike rowOf, which asks the adapter for every
        // position. A matching row scrolled out of view gives null.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartApp.visibleText(list.getChildAt(i)).startsWith(start)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger's slow drag up the scrolling screen that holds the view, far enough that all of the view shows; then a tap on it. */
    private static void dragAndTap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        View scroller = view;
        // Climbs the parents until it reaches a ScrollView, so the view must sit inside one.
        while (!(scroller instanceof ScrollView)) {
            scroller = (View) scroller.getParent();
        }
        int[] at = new int[2], box = new int[2];
        view.getLocationInWindow(at);
        scroller.getLocationInWindow(box);
        // How far the view's bottom hangs below the scroller's bottom, in window coordinates. With
        // the view at 900 and 120 tall, and the scroller at 100 and 800 tall, that is 1020 minus
        // 900, or 120 px to lift.
        int lift = at[1] + view.getHeight() - (box[1] + scroller.getHeight());
        if (lift > 0) {
            // The first stretch of movement, up to the touch slop, does not scroll, so the slop is
            // added, plus 10 px of margin. With a slop of 16 the example lifts 146 px.
            lift += ViewConfiguration.get(scroller.getContext()).getScaledTouchSlop() + 10;
            // The finger starts centred and 5 px above the scroller's bottom edge, so it begins
            // inside the scroller.
            float x = box[0] + scroller.getWidth() / 2f, y = box[1] + scroller.getHeight() - 5;
            View window = scroller.getRootView();
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            // Moves of 10 px, 100 ms apart, capped at lift, so the scroll follows the finger. For
            // a lift of 146 the moves run 10, 20, up to 140, then 146, where min clamps 150.
            for (int moved = 10, t = 100; moved < lift + 10; moved += 10, t += 100) {
                window.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x, y - Math.min(moved, lift), 0));
            }
            window.dispatchTouchEvent(MotionEvent.obtain(0, 100000, MotionEvent.ACTION_UP, x, y - lift, 0)); // held still: no fling
            // A second of looper time lets the scroll settle before the tap.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        // The tap comes whether or not a drag was needed.
        tap(view);
    }

    /** The chat whose row on the message tab starts with the name, opened from there. */
    private static Activity chatOnTab(final String name) throws Exception {
        tapOnTab(messageTab(), name);
        return started(ChatActivity.class);
    }

    /**
     * A finger's tap on the message tab's row that starts with the name, once the rows have stood still for a second: the
     * server's list, merged after the phone's own, reorders them, and a tap answered after that would open another row.
     */
    private static void tapOnTab(final ListView list, final String name) throws Exception {
        // Single-element arrays let the anonymous Callable keep state from one poll to the next,
        // since the locals it captures must be final.
        final String[] rows = {""};
        final long[] since = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String now = "";
                // Every adapter position is read, not just the laid-out rows, so a change off
                // screen also resets the stability clock.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    now += StartApp.visibleText(list.getAdapter().getView(i, null, list)) + "\n";
                }
                if (!now.equals(rows[0])) {
                    rows[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                // True only once the name is listed and the list's text has not changed for over a
                // second of wall-clock time, measured from the last change a poll saw.
                return rowOf(list, name) >= 0 && System.currentTimeMillis() - since[0] > 1000;
            }
        });
        tap(rowShowing(list, name));
    }

    /** Whether the conversation's newest message is a text one of that text (an earlier test's may be an image). */
    private static boolean lastTextIs(EMConversation conversation, String text) {
        // A null last message, or one that is not text, gives false, so the caller keeps waiting.
        EMMessage last = conversation.getLastMessage();
        return last != null && last.getBody() instanceof TextMessageBody
                && text.equals(((TextMessageBody) last.getBody()).getMessage());
    }

    /** The account logs in from the app's start, once the screens started before (a first-use guide) are passed. */
    private static void logInAs(String account) throws Exception {
        // Drains every intent started so far, so nextStarted after the login returns only intents
        // started later.
        while (nextStarted() != null) {
        }
        // Every account here logs in with the same password.
        home = StartApp.toHome(account, "abc123");
    }

    /** The contact list, opened from the message tab's row. */
    private static ListView contacts() throws Exception {
        Activity contacts = fromMessageTab(R.id.conversation_contacts, ContactActivity.class);
        // The title must sit in its bar above the list, as assertTitleInBar checks.
        assertTitleInBar(contacts, R.id.country_lvcountry);
        return (ListView) contacts.findViewById(R.id.country_lvcountry);
    }

    /** The chat of the group so named, opened from the group list of the message tab's contacts. */
    private static Activity groupChatFromContacts(final String name) throws Exception {
        ListView list = contacts();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // the IM sign-in's groups, which the group list reads only as it opens
                for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
                    // A group counts only once the app's own group map, keyed by group id, holds
                    // it under that name. The IM group by itself is not enough.
                    IMGroup known = SOSApplication.getInstance().getGroups().get(group.getGroupId());
                    if (known != null && name.equals(known.getGroupName())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Row 0 is the list's header. It holds the group entry here, and the search entry used by
        // the contact search test.
        tap(row(list, 0).findViewById(R.id.re_chatroom));
        Activity select = started(SelectGroupActivity.class);
        assertTitleInBar(select, R.id.listview_select_group);
        ListView groups = (ListView) select.findViewById(R.id.listview_select_group);
        // rowShowing gives null when no row on screen starts with the name.
        tap(rowShowing(groups, name));
        return started(ChatActivity.class);
    }

    /** The new-chat screen of the message tab with the people so named picked, its OK tapped. */
    private static Activity newChat(String... names) throws Exception {
        Activity pick = fromMessageTab(R.id.conversation_new_chat, CreateChatActivity.class);
        ListView people = (ListView) pick.findViewById(R.id.pick_friends);
        // Each row whose friend name is among names is tapped once, which picks it. Rows with
        // other names are left alone.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = row(people, i);
            if (Arrays.asList(names).contains(((TextView) row.findViewById(R.id.name_of_friend)).getText().toString())) {
                tap(row);
            }
        }
        // top_right_text is the picker's OK. Callers then build the chat screen this starts,
        // through started.
        tap(pick.findViewById(R.id.top_right_text));
        return pick;
    }

    /** The settings of the group, opened from the title bar of its chat. */
    private static Activity groupSettings(Activity chat) throws Exception {
        tap(chat.findViewById(R.id.em_chat_group_setting));
        return started(IMGroupSettingActivity.class);
    }


    /** The screen's title stands in its title bar: level with the back text, right of it, above the content view. */
    private static void assertTitleInBar(Activity screen, int content) {
        View back = screen.findViewById(R.id.top_left_text), title = screen.findViewById(R.id.top_activity_name);
        int[] b = new int[2], t = new int[2], c = new int[2];
        back.getLocationOnScreen(b);
        title.getLocationOnScreen(t);
        screen.findViewById(content).getLocationOnScreen(c);
        // The vertical centres may differ by at most 1 px, which allows for the rounding of
        // integer halving. The title must start right of the back text, and its bottom must not
        // pass the content's top. For example, back at y 20 and 40 tall has centre 40, and a title
        // at y 22 and 36 tall also has centre 40.
        assertTrue(Math.abs(b[1] + back.getHeight() / 2 - t[1] - title.getHeight() / 2) <= 1 && t[0] > b[0] && t[1] + title.getHeight() <= c[1]);
    }

    /** Opens the screen with the intent that the app started. */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // Unlike started, this takes an intent already pulled, usually from nextStarted.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The conversation screen of customer 兴旺养殖场 (C0001), opened as a new chat from the message tab. */
    private static Activity customerTalk() throws Exception {
        // The customer is picked on the new-chat screen, and its conversation screen is then built
        // from the intent the app starts.
        startCustomerChat();
        return started(IMCustomerConversationActivity.class);
    }


    @Test
    public void loginSignsInToImAndLoadsGroupsAndFriends() throws Exception {
        // The login alone must connect IM and load the groups, with G1 named by the server.
        logInAs("13800000001");
        assertTrue(EMChatManager.getInstance().isConnected());
        assertEquals("华东销售群", SOSApplication.getInstance().getGroups().get("G1").getGroupName());
        // The IM account is the login id itself.
        assertEquals("13800000001", UserSession.getImAccount());
    }

    @Test
    public void messageTabListsTheServersConversationsAndOpensAChat() throws Exception {
        logInAs("13800000001");
        EMChatManager.getInstance().deleteConversation("13800000002"); // an earlier test's chat, kept for the account
        logInAs("13800000001"); // a new home screen's tab loads the server's list, past the deletion
        final ListView list = messageTab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // the group's name comes with the IM sign-in's groups
                // rowOf reads the adapter, so rows out of view count too.
                return rowOf(list, "李业务") >= 0 && rowOf(list, "华东销售群") >= 0;
            }
        });
        assertTrue(rowOf(list, "华东销售群") >= 0);
        tapOnTab(list, "李业务");
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by the other account's id in the userId extra, and its display
        // name goes in nick.
        assertEquals("13800000002", chat.getStringExtra("userId"));
        assertEquals("李业务", chat.getStringExtra("nick"));
    }

    @Test
    public void messageTabShowsAReceivedChatsUnreadCount() throws Exception {
        Activity chat = chatOnTab("李业务");
        ((EditText) chat.findViewById(R.id.em_chat_input)).setText("客户名单发你了");
        tap(chat.findViewById(R.id.em_chat_send));
        final ListView shown = (ListView) chat.findViewById(R.id.em_chat_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // the roamed history has come in too
                // Position 0 holds the oldest message, so its id becoming M1 means the server's
                // history has been put in front.
                return "M1".equals(((EMMessage) shown.getAdapter().getItem(0)).getMsgId());
            }
        });
        // The account switches only after the send has gone out and the history has arrived. The
        // received side is then read through the second login's IM client.
        logInAs("13800000002");
        final EMConversation received = EMChatManager.getInstance().getConversation("13800000001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastTextIs(received, "客户名单发你了");
            }
        });
        ListView list = messageTab();
        assertTrue(received.getUnreadMsgCount() > 0);
        // The unread count is read first, so the row must show the sender's name followed by that
        // count in brackets; a count of 2 shows as " (2)".
        assertTrue(rowOf(list, "王经理 (" + received.getUnreadMsgCount() + ")") >= 0);
    }

    @Test
    public void aNewChatStaysOnTheMessageTabAfterTheServersListLoads() throws Exception {
        newChat("张业务");
        Activity chat = started(ChatActivity.class);
        ((EditText) chat.findViewById(R.id.em_chat_input)).setText("样品到了吗");
        tap(chat.findViewById(R.id.em_chat_send));
        // Signed in anew, the tab loads the server's list after the chat (a late answer of its first load may drop it meanwhile).
        logInAs("13800000001");
        final ListView list = messageTab();
        Callable<Boolean> listed = new Callable<Boolean>() {
            public Boolean call() { // the server's list, kept, holds the chat; its conversations beside it (earlier tests' chats may be kept)
                // The app's saved conversation list for the current user, kept in settings under a
                // key built from the user id, must hold the third account's id.
                return com.easemob.chatuidemo.roam.utils.SettingManager.getValue(RuntimeEnvironment.getApplication(), "local_conversations_"
                        + UserSession.getCurrentUserId(), "").contains("13800000003") && list.getAdapter().getCount() >= 2 && rowOf(list, "张业务") >= 0;
            }
        };
        waitFor(listed);
        // Called again after the wait, so the assertion reports the final state itself.
        assertTrue(listed.call());
    }

    @Test
    public void contactListShowsTheImDirectoryAndOpensAContact() throws Exception {
        ListView list = contacts();
        assertEquals(4, list.getAdapter().getCount()); // the header, then the three employees, oneself among them
        // A nonzero height shows that the list really took space in its layout, beyond having rows
        // in its adapter.
        assertTrue(list.getHeight() > 0);
        // Row 1 is the first person after the header.
        tap(row(list, 1));
        Intent info = nextStarted();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("13800000002", info.getStringExtra("im_contact_id"));
    }

    @Test
    public void contactListsGroupEntryListsTheGroupsAndOpensAGroupChat() throws Exception {
        Activity chat = groupChatFromContacts("华东销售群");
        assertEquals("G1", chat.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void autoLoginServiceSignsInWithItsCredentials() throws Exception {
        // The service starts from a logged-out IM client, so the connection checked below comes
        // from its own login.
        EMChatManager.getInstance().logout();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AutoLoginImService.class)
                .putExtra("loginId", "13800000001").putExtra("password", "x");
        // create(), then startCommand with flags 0 and start id 1, as the system would deliver the
        // intent.
        Robolectric.buildService(AutoLoginImService.class, start).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMChatManager.getInstance().isConnected();
            }
        });
        assertTrue(EMChatManager.getInstance().isConnected());
    }

    @Test
    public void chatTextReachesTheOtherAccountUnread() throws Exception {
        Activity chat = chatOnTab("李业务");
        assertEquals("李业务", ((TextView) chat.findViewById(R.id.em_chat_title)).getText().toString());
        ((EditText) chat.findViewById(R.id.em_chat_input)).setText("下午三点开会");
        tap(chat.findViewById(R.id.em_chat_send));

        EMConversation conversation = EMChatManager.getInstance().getConversation("13800000002");
        EMMessage last = conversation.getLastMessage();
        assertEquals("下午三点开会", ((TextMessageBody) last.getBody()).getMessage());
        // The status is already SUCCESS right after the tap, with no wait in between.
        assertEquals(EMMessage.Status.SUCCESS, last.status);
        final ListView list = (ListView) chat.findViewById(R.id.em_chat_list);
        assertTrue(list.getAdapter().getCount() >= 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // the roamed history has come in too
                return "M1".equals(((EMMessage) list.getAdapter().getItem(0)).getMsgId());
            }
        });

        logInAs("13800000002");
        final EMConversation received = EMChatManager.getInstance().getConversation("13800000001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one unread message: the second account has no other unread message in
                // this conversation.
                return received.getUnreadMsgCount() == 1 && lastTextIs(received, "下午三点开会");
            }
        });

        assertEquals("下午三点开会", ((TextMessageBody) received.getLastMessage().getBody()).getMessage());
        Activity reply = chatOnTab("王经理");
        // Opening the chat reads its messages, so the unread count drops to 0.
        assertEquals(0, received.getUnreadMsgCount());
        assertTrue(((ListView) reply.findViewById(R.id.em_chat_list)).getAdapter().getCount() >= 1);
    }

    /** The group that the server keeps under the id, as its member 13800000001 reads it. */
    private static String serverGroup(String id) throws Exception {
        // Posts the JSON as the userImReqStr form field and returns the raw reply, which callers
        // search as text.
        return StartApp.post(server.host(), "im/getGroupInfo.do", "userImReqStr", "{\"loginId\":\"13800000001\",\"imGroupId\":\"" + id + "\"}");
    }

    @Test
    public void groupIsCreatedRenamedAndLeftWithMembersTold() throws Exception {
        newChat("李业务", "张业务");
        Activity chat = started(ChatActivity.class);
        final String id = chat.getIntent().getStringExtra("groupId");
        // A substring check on the reply, so the picked ids must appear in this order, each
        // followed by a comma.
        assertTrue(serverGroup(id).contains("13800000002,13800000003,"));
        final TextView title = (TextView) chat.findViewById(R.id.em_chat_title);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // the chat service tells the creator's IM of its new group
                return "群聊".equals(title.getText().toString());
            }
        });
        assertEquals("群聊", title.getText().toString());

        // The title bar's setting button opens the group's settings screen.
        Activity settings = groupSettings(chat);
        tap(settings.findViewById(R.id.rl_group_name));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.group_change_value)).setText("周会群");
        // The rename must reach the server and the open chat's title, so both are polled together.
        tap(rename.findViewById(R.id.group_setting_dialog_ok));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverGroup(id).contains("周会群") && "周会群".equals(title.getText().toString());
            }
        });
        // The new name must show on the message tab's row and in the contacts' group list, and the
        // group list must open the same group id.
        assertEquals("周会群", ((TextView) chatOnTab("周会群").findViewById(R.id.em_chat_title)).getText().toString());
        assertEquals(id, groupChatFromContacts("周会群").getIntent().getStringExtra("groupId"));

        logInAs("13800000002");
        // The second account learns the new name only after it signs in, so its group map is
        // polled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                IMGroup g = SOSApplication.getInstance().getGroupMap().get(id);
                return g != null && "周会群".equals(g.getGroupName());
            }
        });
        final Activity left = groupChatFromContacts("周会群");
        Activity mine = groupSettings(left);
        // The exit button lies below the fold of the settings screen, so it is dragged into view
        // first.
        dragAndTap(mine.findViewById(R.id.btn_exit_grp));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.group_setting_dialog_ok));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server must drop the second account, and its chat must close.
                return !serverGroup(id).contains("13800000002") && left.isFinishing();
            }
        });
        // The third account stays in the group after the second leaves.
        assertTrue(serverGroup(id).contains("13800000003,"));
        assertTrue(left.isFinishing() && mine.isFinishing()); // the group's chat closes with its settings
    }

    /** The grid cell of the member named so on the group screen, as the grid shows it, or null. */
    private static View memberCell(GridView grid, String name) {
        // Cells are read through row(), so only cells the grid has laid out are compared, and the
        // first match wins.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = row(grid, i);
            if (name.equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void memberIsOpenedRemovedAndAddedBackFromTheGroupGridAndTheGroupDissolved() throws Exception {
        final Activity settings = groupSettings(chatOnTab("华东销售群"));
        final GridView grid = (GridView) settings.findViewById(R.id.group_gridview);
        // A screenshot of the settings as first shown.
        CustomersScreensTest.png(settings, "im-group-settings");
        tap(memberCell(grid, "李业务").findViewById(R.id.button_avatar));
        // Tapping a member's avatar opens that member's contact info by IM id.
        assertEquals("13800000002", nextStarted().getStringExtra("im_contact_id"));
        tap(row(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.button_avatar)); // the remove cell
        // The delete badges show only after the remove cell is tapped, so this order is needed.
        tap(memberCell(grid, "张业务").findViewById(R.id.badge_delete));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !serverGroup("G1").contains("13800000003") && memberCell(grid, "张业务") == null;
            }
        });

        // With one member gone, the last two cells are still add and then remove, so count minus 2
        // is the add cell.
        tap(row(grid, grid.getAdapter().getCount() - 2).findViewById(R.id.button_avatar)); // the add cell
        Intent add = nextStarted();
        Activity pick = open(CreateChatActivity.class, add);
        ListView people = (ListView) pick.findViewById(R.id.pick_friends);
        // Exactly one person is offered. Tapping that person and OK brings the removed member
        // back, as the wait below checks.
        assertEquals(1, people.getAdapter().getCount());
        assertTrue(people.getHeight() > 0);
        tap(row(people, 0));
        tap(pick.findViewById(R.id.top_right_text));
        // The picker's result is handed to the settings screen by hand, since Robolectric does not
        // route results between activities built separately.
        shadowOf(settings).receiveResult(add, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverGroup("G1").contains("13800000003") && memberCell(grid, "张业务") != null;
            }
        });

        dragAndTap(settings.findViewById(R.id.btn_exitdel_grp));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.group_setting_dialog_ok));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Once the group is dissolved, the server answers G1 with its not-found text, and
                // the settings screen closes.
                return serverGroup("G1").contains("群组不存在") && settings.isFinishing();
            }
        });
        assertTrue(serverGroup("G1").contains("群组不存在") && settings.isFinishing());
    }

    @Test
    public void aManagerWhoRemovedEveryOtherMemberStillSeesHimselfAndTheAddCell() throws Exception {
        Activity chat = chatOnTab("华东销售群");
        final GridView before = (GridView) groupSettings(chat).findViewById(R.id.group_gridview);
        tap(row(before, before.getAdapter().getCount() - 1).findViewById(R.id.button_avatar)); // the remove cell
        for (final String name : new String[]{"张业务", "李业务"}) {
            tap(memberCell(before, name).findViewById(R.id.badge_delete));
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Each name maps to its account id, so the wait checks that this member is
                    // gone both from the server's list and from the grid.
                    return !serverGroup("G1").contains(name.equals("张业务") ? "13800000003" : "13800000002")
                            && memberCell(before, name) == null;
                }
            });
        }
        // Settings are opened again, so the grid is built from the new membership.
        GridView grid = (GridView) groupSettings(chat).findViewById(R.id.group_gridview);
        // Two cells: the manager's own cell and an add cell, with no remove cell once no other
        // member is left.
        assertEquals(2, grid.getAdapter().getCount());
        assertNotNull(memberCell(grid, "王经理"));
        assertEquals("", ((TextView) row(grid, 1).findViewById(R.id.tv_name)).getText().toString()); // the add cell
    }

    @Test
    public void onlyTheGroupsManagerGetsTheRemoveCell() throws Exception {
        logInAs("13800000002");
        Activity settings = groupSettings(groupChatFromContacts("华东销售群"));
        GridView grid = (GridView) settings.findViewById(R.id.group_gridview);
        int buttons = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter's getView is used, not row(), so cells out of view are counted too.
            View cell = grid.getAdapter().getView(i, null, grid);
            // A cell with empty name text is a button cell. A member who is not the manager gets
            // one such cell, where the manager gets two.
            buttons += ((TextView) cell.findViewById(R.id.tv_name)).getText().length() == 0 ? 1 : 0;
        }
        assertEquals(1, buttons);
    }

    @Test
    public void atInAGroupChatPicksAMemberWhoGetsTheMention() throws Exception {
        Activity chat = chatOnTab("华东销售群");
        EditText input = (EditText) chat.findViewById(R.id.em_chat_input);
        // Typing @ with the cursor after it makes the chat start the member picker for the group.
        input.setText("@");
        input.setSelection(1);
        Intent at = nextStarted();
        assertEquals("G1", at.getStringExtra(GroupAtSelectActivity.GROUP_ID));
        Activity pick = open(GroupAtSelectActivity.class, at);
        ListView members = (ListView) pick.findViewById(R.id.pick_friends);
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = row(members, i);
            if ("张业务".equals(((TextView) row.findViewById(R.id.name_of_friend)).getText().toString())) {
                tap(row);
            }
        }
        // The picked member returns to the chat through its result and is put into the input, so
        // the text is appended after the mention.
        shadowOf(chat).receiveResult(at, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        input.append("明早碰头");
        tap(chat.findViewById(R.id.em_chat_send));

        logInAs("13800000003");
        final EMConversation received = EMChatManager.getInstance().getConversation("G1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return received.getLastMessage() != null;
            }
        });
        // The sent text is the @, the member's name, a space, then the appended words.
        assertEquals("@张业务 明早碰头", ((TextMessageBody) received.getLastMessage().getBody()).getMessage());
    }

    @Test
    public void commandMessagesFromTheServerChangeTheGroup() throws Exception {
        logInAs("13800000001"); // the device that changes the group
        logInAs("13800000002");
        // The edit is posted straight to the server as the first account, with no screen involved.
        // The second account's app learns of it only through messages the server sends.
        StartApp.post(server.host(), "im/editGroup.do", "userImReqStr", "{\"loginId\":\"13800000001\",\"imGroupId\":\"G1\","
                + "\"groupName\":\"华东周会群\",\"removeMembers\":\"13800000003,\",\"isUpdateMember\":\"1\"}");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                IMGroup g1 = SOSApplication.getInstance().getGroupMap().get("G1");
                return "华东周会群".equals(g1.getGroupName()) && !g1.getNonFixedMembers().contains("13800000003");
            }
        });
        // The non-fixed members left are exactly the second account, with its trailing comma.
        assertEquals("13800000002,", SOSApplication.getInstance().getGroupMap().get("G1").getNonFixedMembers());
    }

    @Test
    public void chatLoadsRoamedHistoryFromTheServer() throws Exception {
        logInAs("13800000001");
        EMChatManager.getInstance().deleteConversation("13800000002"); // an earlier test's chat, kept for the account
        logInAs("13800000001"); // a new home screen's tab loads the server's list, past the deletion
        Activity chat = chatOnTab("李业务");
        final ListView list = (ListView) chat.findViewById(R.id.em_chat_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 2;
            }
        });
        // Position 0 is the oldest message, the roamed one the opened account sent, so its
        // direction is SEND.
        EMMessage first = (EMMessage) list.getAdapter().getItem(0);
        assertEquals("明天上午去兴旺养殖场拜访", ((TextMessageBody) first.getBody()).getMessage());
        assertEquals(EMMessage.Direct.SEND, first.direct);
    }

    @Test
    public void contactSearchFindsAFriendByNameAndOpensIt() throws Exception {
        ListView contacts = contacts();
        tap(row(contacts, 0).findViewById(R.id.im_search));
        // A FragmentActivity, so its fragment manager can find the results fragment.
        FragmentActivity search = (FragmentActivity) started(IMSearchActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // laid out
        View picture = search.findViewById(R.id.iv_default_chat);
        assertTrue(picture.isShown() && picture.getHeight() > 0 && !search.findViewById(R.id.iv_default_work).isShown());
        CustomersScreensTest.png(search, "im-search-default");
        ((EditText) search.findViewById(R.id.et_keyword)).setText("李");
        // The results live in the fragment tagged searchListFragment.
        final SearchListFragment results = (SearchListFragment) search.getSupportFragmentManager().findFragmentByTag("searchListFragment");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.getAdapter() != null && !results.getAdapter().isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // laid out
        assertFalse(picture.getGlobalVisibleRect(new android.graphics.Rect())); // the results in its place
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS); // a user reads them a while
        ListView list = (ListView) results.getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Results mix types of data, and the first whose data is a friend is tapped.
            if (item instanceof SearchResult2 && ((SearchResult2) item).getData() instanceof IMFriend) {
                tap(row(list, i));
                break;
            }
        }
        Intent info = nextStarted();
        assertEquals(ContactInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("13800000002", info.getStringExtra("im_contact_id"));
    }

    /** The memos the server keeps of customer C0001's conversation, as 13800000001 asks for them. */
    private static final String MEMOS = "{\"loginId\":\"13800000001\",\"customerCode\":\"C0001\",\"pageSize\":\"13\",\"isMemo\":\"1\"}";

    /** The row of the list whose text starts so, or -1. */
    private static int rowOf(ListView list, String start) {
        // Builds each position's view from the adapter, so rows not laid out count too, and
        // returns the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (StartApp.visibleText(list.getAdapter().getView(i, null, list)).startsWith(start)) {
                return i;
            }
        }
        return -1;
    }

    /** Starts a chat with customer 兴旺养殖场 from the message tab's new-chat screen (customer picker). */
    private static void startCustomerChat() throws Exception {
        Activity create = fromMessageTab(R.id.conversation_new_chat, CreateChatActivity.class);
        // select_customer opens the local customer list as a picker.
        tap(create.findViewById(R.id.select_customer));
        Intent pickIntent = nextStarted();
        Activity pick = Robolectric.buildActivity(LocalDataListActivity.class, pickIntent).setup().get();
        final ListView customers = (ListView) pick.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(customers, "兴旺养殖场") >= 0;
            }
        });
        // The customer list fills asynchronously, hence the wait above before the row is looked
        // up.
        tap(rowShowing(customers, "兴旺养殖场"));
        // The picked customer returns to the new-chat screen through its result, which then starts
        // the conversation screen.
        shadowOf(create).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
    }

    /** The message tab of a new home screen, once it lists the customer's conversation. */
    private static ListView messageTabWithTheCustomer() throws Exception {
        // The customer's row appears only after the list loads, so callers wait on it.
        final ListView list = messageTab();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rowOf(list, "兴旺养殖场") >= 0;
            }
        });
        return list;
    }

    @Test
    public void customerChatPickedForANewChatIsListedOnTheMessageTab() throws Exception {
        customerTalk();
        ListView list = messageTabWithTheCustomer();
        tapOnTab(list, "兴旺养殖场");
        // Opening the customer's row starts a screen with the customer's code as the customerCode
        // extra.
        assertEquals("C0001", nextStarted().getStringExtra("customerCode"));
    }

    @Test
    public void customerChatPinnedInItsSettingsComesFirstOnTheMessageTab() throws Exception {
        Activity talk = customerTalk();
        tap(talk.findViewById(R.id.top_right_btn));
        Activity set = started(IMCustomerSetActivity.class);
        // tb_top is the pin toggle in the customer chat's settings.
        tap(set.findViewById(R.id.tb_top));
        Activity chat = chatOnTab("李业务");
        ((EditText) chat.findViewById(R.id.em_chat_input)).setText("样品到了吗");
        tap(chat.findViewById(R.id.em_chat_send));
        // A chat is sent after pinning, so the customer's row is checked at index 0 even though
        // the chat is newer.
        assertEquals(0, rowOf(messageTabWithTheCustomer(), "兴旺养殖场")); // before the newer chat
    }

    @Test
    public void customerConversationKeepsAMemoOnTheServer() throws Exception {
        Activity talk = customerTalk();
        ((EditText) talk.findViewById(R.id.et_sendmessage)).setText("周五送样品");
        // The sent text is kept as a memo on the server, and the downlink query in MEMOS finds it.
        tap(talk.findViewById(R.id.btn_send));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return StartApp.post(server.host(), "downlinkdata/downlink.do", "userImReqStr", MEMOS).contains("周五送样品");
            }
        });
        assertTrue(StartApp.post(server.host(), "downlinkdata/downlink.do", "userImReqStr", MEMOS).contains("周五送样品"));
    }

    @Test
    public void aMemoAnotherAccountAddedShowsWhenTheCustomersConversationOpensAgain() throws Exception {
        logInAs("13800000002"); // the account that writes the memos from its own device
        logInAs("13800000001");
        // %d fills the memo id (M1, M2) and %s the memo text.
        String memo = "{\"loginId\":\"13800000002\",\"customerCode\":\"C0001\",\"id\":\"M%d\",\"text\":\"%s\"}";
        StartApp.post(server.host(), "uplinkdata/uplink.do", "userImReqStr", String.format(memo, 1, "周五送样品"));
        final ListView seen = (ListView) customerTalk().findViewById(R.id.conversation_item_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seen.getAdapter().getCount() == 1;
            }
        });
        // The second memo is posted only after the open screen has shown the first.
        StartApp.post(server.host(), "uplinkdata/uplink.do", "userImReqStr", String.format(memo, 2, "样品已签收"));
        // Opening the conversation again must show both memos, so a reopen reloads from the
        // server.
        final ListView memos = (ListView) customerTalk().findViewById(R.id.conversation_item_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return memos.getAdapter().getCount() == 2;
            }
        });
        assertEquals(2, memos.getAdapter().getCount());
    }

    @Test
    public void voiceMemoOfACustomerReachesAnotherAccountWithItsSound() throws Exception {
        Activity talk = customerTalk();
        tap(talk.findViewById(R.id.btn_set_mode_voice));
        View speak = talk.findViewById(R.id.btn_press_to_speak);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device has its card
        float[] finger = StartApp.fingerAt(speak); // held down on 按住说话 while the clip records
        speak.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, finger[0], finger[1], 0));
        // the microphone records nothing here: the clip's sound goes into the file it records to
        java.lang.reflect.Field recorder = IMCustomerConversationActivity.class.getDeclaredField("voiceRecorder");
        recorder.setAccessible(true);
        // These bytes are the clip's content, and they must reach the other account's device
        // unchanged.
        byte[] sound = "#!AMR\n clip".getBytes("UTF-8");
        java.nio.file.Files.write(new File(((VoiceRecorder) recorder.get(talk)).getVoiceFilePath()).toPath(), sound);
        // A real sleep past one second, so the recorded length becomes 1, which the server's reply
        // and the 1" label below check.
        Thread.sleep(1100);
        speak.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, finger[0], finger[1], 0));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A sound length of 1 and a files path under /files/ in the memo show that the
                // upload finished.
                return StartApp.post(server.host(), "downlinkdata/downlink.do", "userImReqStr", MEMOS).contains("\"soundLength\":\"1\",\"files\":\"/files/");
            }
        });

        logInAs("13800000002");
        Activity other = customerTalk();
        final ListView memos = (ListView) other.findViewById(R.id.conversation_item_list);
        final File[] heard = new File[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < memos.getAdapter().getCount(); i++) {
                    // Each memo's view is built on every poll, and the wait relies on this to
                    // bring the clip's file into the voice folder.
                    memos.getAdapter().getView(i, null, memos);
                }
                File[] clips = PathUtil.getInstance().getVoicePath().listFiles();
                for (File f : clips == null ? new File[0] : clips) {
                    // The last file whose name contains _C0001 is the one kept.
                    heard[0] = f.getName().contains("_C0001") ? f : heard[0];
                }
                // A length equal to the sent bytes means the file is whole.
                return heard[0] != null && heard[0].length() == sound.length;
            }
        });
        assertArrayEquals(sound, java.nio.file.Files.readAllBytes(heard[0].toPath()));

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) { // the device's player knows the clip: a second long
                // MediaInfo takes a duration of 1000 ms and a preparation delay of 0.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        tap(other.findViewById(R.id.btn_more)); // "+" folds away the work panel that the screen opens with, under the memos
        View memo = null;
        for (int i = 0; i < memos.getAdapter().getCount(); i++) {
            View row = row(memos, i);
            // The last row with a visible incoming voice bubble is the one kept.
            memo = row != null && row.findViewById(R.id.rl_voice_from).getVisibility() == View.VISIBLE ? row : memo;
        }
        CustomersScreensTest.png(other, "im-voice-memo");
        // A one-second clip is labelled 1 followed by a double quote.
        assertEquals("1\"", ((TextView) memo.findViewById(R.id.tv_length_from)).getText().toString());
        tap(memo.findViewById(R.id.rl_voice_from));
        // Tapping the bubble starts playback, and its icon animation runs.
        assertTrue(VoicePlayer.playing);
        assertTrue(((AnimationDrawable) ((ImageView) memo.findViewById(R.id.iv_voice_from)).getDrawable()).isRunning());
    }

    @Test
    public void groupSettingPinsTheGroupOnTheServer() throws Exception {
        Activity chat = chatOnTab("华东销售群");
        Activity settings = groupSettings(chat);
        // The settings screen shows the group's current name.
        assertEquals("华东销售群", ((TextView) settings.findViewById(R.id.change_group_name)).getText().toString());
        // The pin switch lies below the fold, so it is dragged into view; the server then reports
        // is_top as true for the group.
        dragAndTap(settings.findViewById(R.id.rl_switch_ahead_group));
        final String query = "{\"loginId\":\"13800000001\",\"imGroupId\":\"G1\"}";
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return StartApp.post(server.host(), "im/getGroupInfo.do", "userImReqStr", query).contains("\"is_top\":true");
            }
        });
        assertTrue(StartApp.post(server.host(), "im/getGroupInfo.do", "userImReqStr", query).contains("\"is_top\":true"));

        dragAndTap(settings.findViewById(R.id.group_search_records));
        Intent search = nextStarted();
        assertEquals(SearchRecordActivity.class.getName(), search.getComponent().getClassName());
        Activity records = open(SearchRecordActivity.class, search);
        // The record search screen must have an action bar, since its filter box lives there.
        assertNotNull(records.getActionBar());
    }

    @Test
    public void groupChatRecordSearchFindsAReceivedMessage() throws Exception {
        logInAs("13800000002");
        Activity chat = groupChatFromContacts("华东销售群");
        ((EditText) chat.findViewById(R.id.em_chat_input)).setText("周五前交月度报表");
        // Sent as the second account, so the first account sees it as a received message.
        tap(chat.findViewById(R.id.em_chat_send));
        logInAs("13800000001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The group conversation is polled until the message has reached the first
                // account's IM.
                return lastTextIs(EMChatManager.getInstance().getConversation("G1"), "周五前交月度报表");
            }
        });
        tapOnTab(messageTab(), "华东销售群");
        // A controller and not a plain activity, so the chat can be paused and resumed around its
        // settings.
        ActivityController<ChatActivity> groupChat = Robolectric.buildActivity(ChatActivity.class, StartJobsTest.started(ChatActivity.class)).setup();
        Activity settings = groupSettings(groupChat.get());
        groupChat.pause(); // behind its settings
        dragAndTap(settings.findViewById(R.id.group_search_records));
        Activity records = started(SearchRecordActivity.class);
        // The filter box is in the action bar's custom view, not in the content.
        EditText box = (EditText) records.getActionBar().getCustomView().findViewById(R.id.filter_msgrecord_edit);
        box.setText("库存");
        ListView found = (ListView) records.findViewById(R.id.msgrecord_result);
        // Filtering follows each text change, with no wait between setText and the count. A word
        // absent from the message gives 0 rows, and a word in it gives 1.
        assertEquals(0, found.getAdapter().getCount());
        box.setText("报表");
        assertEquals(1, found.getAdapter().getCount());
        tap(row(found, 0));
        // Tapping a result shows the record list.
        assertEquals(View.VISIBLE, records.findViewById(R.id.search_record_list).getVisibility());

        dragAndTap(settings.findViewById(R.id.group_clear_records));
        CustomersScreensTest.png(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "im-clear-question");
        // The dialog's text must start with the clear-records question.
        assertTrue(StartApp.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("确定清空聊天记录吗？"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.group_setting_dialog_ok));
        // Confirming closes the settings and empties the group conversation.
        assertTrue(settings.isFinishing());
        assertEquals(0, EMChatManager.getInstance().getConversation("G1").getAllMsgCount());
        groupChat.resume(); // the chat in front again
        ListView messages = (ListView) groupChat.get().findViewById(R.id.em_chat_list);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The resumed chat reloads and shows none of the cleared messages.
        assertEquals(0, messages.getCount());
        ((EditText) groupChat.get().findViewById(R.id.em_chat_input)).setText("月度报表改到下周");
        tap(groupChat.get().findViewById(R.id.em_chat_send));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        CustomersScreensTest.png(groupChat.get(), "im-chat-cleared");
        // The new message is the only one listed.
        assertEquals(1, messages.getCount());
        assertTrue(StartApp.visibleText(messages).contains("月度报表改到下周"));
    }

    @Test
    public void secretaryShowsTheReminderItsAlarmStored() throws Exception {
        fromMessageTab(R.id.conversation_secretary, IMSecActivity.class); // the first account's secretary
        logInAs("13800000002"); // after a log-out, in the same process
        // every day a work day, so the alarm's work-day check passes on any day the test runs
        RuntimeEnvironment.getApplication().getSharedPreferences("talnodex_workday", 0).edit().putInt("workDays", 127).commit();
        // The two alarm kinds run in turn, each in its own service instance.
        for (String alarm : new String[]{"visit_attended_flag", "visit_flag"}) {
            final PerformRemindDataService remind = Robolectric.buildService(PerformRemindDataService.class, new Intent()
                    .putExtra("remind_alarm_service_intent", alarm)).create().startCommand(0, 1).get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The service signals completion only by stopping itself, so that is what the
                    // test waits on.
                    return shadowOf(remind).isStoppedBySelf();
                }
            });
            assertTrue(alarm + ": the service stops itself once its reminder is sent", shadowOf(remind).isStoppedBySelf());
        }
        Activity sec = fromMessageTab(R.id.conversation_secretary, IMSecActivity.class);
        final ListView list = (ListView) sec.findViewById(R.id.sec_item_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The secretary lists the two reminders the services stored.
                return list.getAdapter().getCount() == 2;
            }
        });
        CustomersScreensTest.png(sec, "im-secretary");
        assertTrue(StartApp.visibleText(list).contains("上班签到")); // rows the list shows
        // The button on today's visit card starts a screen that is checked by class name.
        tap(list.findViewById(R.id.visit_plan_start_btn)); // today's visit card, with no plan: 临时拜访
        assertEquals(com.talnodex.activity.TempCustomerActivity.class.getName(), StartJobsTest.nextStarted().getComponent().getClassName());
        tap(sec.findViewById(R.id.tv_filter));
        // The filter opens a list inside popFragment, and the attendance entry is picked from it.
        tap(rowShowing((ListView) ((ViewGroup) sec.findViewById(R.id.popFragment)).getChildAt(0), "考勤"));
        final PtrFrameLayout pull = (PtrFrameLayout) sec.findViewById(R.id.ptr_im_sec);
        for (int pulls = 0; pulls < 2; pulls++) { // past the last card, then once more
            StartApp.pullDown(sec, list);
            // Each pull must put the header in the refreshing state at once, then return it to
            // idle.
            assertEquals(PtrFrameLayout.STATE_REFRESHING, pull.getState());
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return pull.getState() == PtrFrameLayout.STATE_IDLE;
                }
            });
            assertEquals(PtrFrameLayout.STATE_IDLE, pull.getState()); // the header back to its idle words
        }
        CustomersScreensTest.png(sec, "im-sec-attendance-pulled");
        // After filtering to attendance and pulling twice, one card is left.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The work messages of the message tab, once they list a notice pushed to the owner's phone. */
    private static ListView workMessagesWithAPushedNotice() throws Exception {
        // The notice in the shape the notice list reads, with code N002 and type notice.
        String notice = "{\"code\":\"N002\",\"noticeTitle\":\"年终盘点安排\",\"noticeType\":\"notice\","
                + "\"noticeContent\":\"12月28日起盘点库存。\",\"noticeSendTime\":\"2023-11-15 06:13:20\"}"; // the form the notice list reads
        // The owner's home screen must exist first, so the app is running to receive the push.
        home();
        // The push arrives as a broadcast with topic common and the notice's UTF-8 bytes as the
        // message.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("talnodex.intent.action.MESSAGE_RECEIVE")
                .putExtra("pushMessageBaseReceiver_key_topicName", "common")
                .putExtra("pushMessageBaseReceiver_key_message", notice.getBytes("UTF-8")));
        // Idling lets the receiver store the notice before the work messages open.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Activity messages = fromMessageTab(R.id.conversation_work_messages, IMWorkMessageActivity.class);
        final ListView list = (ListView) messages.findViewById(R.id.publize_list_ptr);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // The title must sit in its bar above the list.
        assertTitleInBar(messages, R.id.publize_list_ptr);
        return list;
    }

    @Test
    public void pushedNoticeOpensFromTheWorkMessagesInItsDetail() throws Exception {
        ListView list = workMessagesWithAPushedNotice();
        // The row reads the type label, a separator, then the title.
        assertTrue(StartApp.visibleText(list).startsWith("公告 | 年终盘点安排"));
        // Header rows come before the first notice, so its position equals the header count.
        tap(row(list, list.getHeaderViewsCount()));
        Activity detail = open(IMNoticeDetailActivity.class, nextStarted());
        // The detail shows title, date and content, joined by separators.
        assertTrue(StartApp.visibleText(detail.getWindow().getDecorView()).contains("年终盘点安排 | 2023-11-15 | 12月28日起盘点库存。"));
        // Opening the detail marks the stored notice as read.
        assertTrue(new IMWorkMessage.Dao().getMsgByCode(IMWorkMessage.TYPE_NOTICE, "N002").isRead());
    }

    @Test
    public void noticeDetailStillShowsItsNoticeWhenThePhoneIsTurned() throws Exception {
        ListView list = workMessagesWithAPushedNotice();
        tap(row(list, list.getHeaderViewsCount()));
        ActivityController<IMNoticeDetailActivity> detail = Robolectric.buildActivity(IMNoticeDetailActivity.class, nextStarted()).setup();
        detail.recreate(); // the system's part: the screen made anew for the turned phone
        // After recreation, the same title, date and content must still show.
        assertTrue(StartApp.visibleText(detail.get().getWindow().getDecorView()).contains("年终盘点安排 | 2023-11-15 | 12月28日起盘点库存。"));
    }

    /** The share screen of the work-execution map (its 分享 shows on a salesman's track), reached from its card on the report tab, subscribed there. */
    private static Activity shareOfTheWorkExecutionMap() throws Exception {
        logInAs("13800000002"); // 李业务's phone, which sends his visit of today
        // A visit is posted as the second account, with coordinates, so that the first account's
        // map has a card for that salesman.
        StartApp.post(server.host(), "uplinkdata/uplink.do", "uplinkStr", "{\"type\":\"visit\",\"data\":{\"account\":\"13800000002\","
                + "\"code\":\"C0002\",\"visit_code\":\"V-share\",\"lat\":\"31.12\",\"lng\":\"121.26\"}}");
        logInAs("13800000001");
        // The chart is opened by the title of its report-tab card, through ReportsScreensTest.
        Activity chart = ReportsScreensTest.openFromReportTab(home, "工作执行", null, WorkExecuteChartActivity.class);
        tap(chart.findViewById(R.id.tv_location));
        final Activity map = started(WorkExecuteMapActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { // 李业务's card under the map, from the server
                // The salesman's card under the map comes from the server, so the pager's text is
                // polled.
                return StartApp.visibleText(map.findViewById(R.id.view_pager)).startsWith("李业务");
            }
        });
        tap(((ViewGroup) map.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.right_ll)); // its track, where 分享 shows
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The share button shows only once the track is open, hence the wait.
                return map.findViewById(R.id.btn_share).getVisibility() == View.VISIBLE;
            }
        });
        tap(map.findViewById(R.id.btn_share));
        return started(ShareActivity.class);
    }

    @Test
    public void imageSharedToAChatReachesTheOtherAccountWithItsFile() throws Exception {
        Activity share = shareOfTheWorkExecutionMap();
        // The share screen gets the snapshot's path as the file_path extra, and the file fills
        // later.
        final File file = new File(share.getIntent().getStringExtra("file_path"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return file.length() > 0; // the map's snapshot
            }
        });
        // The snapshot's bytes are kept to compare with what the other account receives.
        byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
        assertTitleInBar(share, R.id.create_chat);
        tap(share.findViewById(R.id.create_chat));
        Intent pickIntent = nextStarted();
        Activity pick = open(CreateChatActivity.class, pickIntent);
        ListView people = (ListView) pick.findViewById(R.id.pick_friends);
        // Rows show an initial letter, a separator, then the name.
        tap(rowShowing(people, "Z | 张业务"));
        tap(pick.findViewById(R.id.top_right_text));
        // The picked person returns to the share screen, which then shows the send dialog.
        shadowOf(share).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Dialog send = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // laid out
        CustomersScreensTest.png(send.getWindow().getDecorView(), "im-share-dialog");
        for (int button : new int[]{R.id.cancel, R.id.ok}) { // each word whole on its button
            TextView word = (TextView) send.findViewById(button);
            // One line, and no wider than the button minus its left and right padding.
            assertTrue(word.getLineCount() == 1 && word.getLayout().getLineWidth(0) <= word.getWidth() - word.getTotalPaddingLeft() - word.getTotalPaddingRight());
        }
        tap(send.findViewById(R.id.ok));

        // The third account, the one picked, receives the image.
        logInAs("13800000003");
        final EMConversation received = EMChatManager.getInstance().getConversation("13800000001");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the newest message is an image.
                return received.getLastMessage() != null && received.getLastMessage().getType() == EMMessage.Type.IMAGE;
            }
        });
        String local = ((ImageMessageBody) received.getLastMessage().getBody()).getLocalUrl();
        // The file the receiver keeps locally must hold the same bytes as the sent snapshot.
        assertArrayEquals(png, java.nio.file.Files.readAllBytes(new File(local).toPath()));
    }
}
