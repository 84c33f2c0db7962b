package com.talnodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.splash.SplashActivity;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.userdefined.gesture.GestureLockHelper;
import com.talnodex.util.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The README's start command: boots the app under Robolectric as Android would (the Application
 * from the manifest, then the launcher activity), follows the app's own flow (the login screen is
 * filled with the account and password given, a first gesture pattern is drawn and confirmed),
 * and for each screen that shows saves a PNG under target/screens/ and prints its visible text.
 * Properties: start.host (host:port of the server; without it a stand-in server is started on a
 * free loopback port), start.account, start.password, start.log (true prints the app's log).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Map<Activity, Intent> startIntents = new HashMap<Activity, Intent>();
    private final Map<Activity, ActivityController<? extends Activity>> parents = new HashMap<Activity, ActivityController<? extends Activity>>();
    private final List<String> seen = new ArrayList<String>();
    /** Where each screen's PNG goes (the README's start); null for tests, which save none. */
    private File screens;

    @Test
    public void start() throws Exception {
        String host = System.getProperty("start.host");
        StubServer server = null;
        if (host == null || host.isEmpty()) {
            server = StubServer.start(0);
            host = server.host();
        }
        AppConfig.setServerHost(host);
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        screens = new File("target/screens");
        screens.mkdirs();
        try {
            run(System.getProperty("start.account", "13800000001"), System.getProperty("start.password", "abc123"));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
        System.out.println("== screens shown: " + seen);
    }

    /**
     * From the app's start (its launcher screen) to the home screen, as a user goes: through the
     * welcome and login screens with the account given, a gesture pattern, and the start-up
     * download; each screen is the one the app started. An earlier login is forgotten first, as
     * after a logout. Returns the home screen.
     */
    static MainFragmentActivity toHome(String account, String password) throws Exception {
        UserSession.init(RuntimeEnvironment.getApplication()); // the session store of this test's application
        UserSession.clearAllUserData();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before this start (an earlier login's, or ones a test followed) are no step of it
        }
        return (MainFragmentActivity) new StartApp().run(account, password);
    }

    private Activity run(String account, String password) throws Exception {
        push(Robolectric.buildActivity(SplashActivity.class), null);
        boolean loginTried = false;
        String lastToast = null;
        Dialog lastDialog = null;
        for (int step = 0; step < 40 && !stack.isEmpty(); step++) {
            Activity current = stack.peek().get();
            String name = current.getClass().getSimpleName();
            if (!seen.contains(name)) {
                seen.add(name);
                if (screens != null) {
                    // a screen started with the frames paused is laid out by the next frame
                    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                    save(current, new File(screens, String.format("%02d-%s.png", seen.size(), name)));
                    System.out.println("== screen " + name + ": " + visibleText(current.getWindow().getDecorView()));
                }
            }
            if (current instanceof MainFragmentActivity) {
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                return current;
            }
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (screens != null && dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("== dialog: " + visibleText(dialog.getWindow().getDecorView()));
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (screens != null && toast != null && !toast.equals(lastToast)) {
                lastToast = toast;
                System.out.println("== toast: " + toast);
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // LoadingActivity's endless pulse would chain frames inside one idle() for good;
                // paused, frames come only as the looper's clock moves on.
                ShadowChoreographer.setPaused(cls == LoadingActivity.class);
                push(Robolectric.buildActivity(cls, next), next);
                continue;
            }
            popFinished();
            if (stack.isEmpty() || stack.peek().get() != current) {
                continue;
            }
            if (current instanceof LoginActivity && !loginTried) {
                loginTried = true;
                ((EditText) current.findViewById(R.id.log_in_tel)).setText(account);
                ((EditText) current.findViewById(R.id.log_in_passwords)).setText(password);
                tapOn(current.findViewById(R.id.log_in_btn));
            } else if (name.equals("MainWelcomeActivity")) {
                tapOn(current.findViewById(R.id.btn_wel_login));
            } else if (name.equals("GestureEditActivity") || name.equals("GestureVerifyActivity")) {
                draw(current, 1, 2, 3, 6, 9);
            }
        }
        throw new AssertionError("the home screen was not reached; screens shown: " + seen);
    }

    private void push(ActivityController<? extends Activity> controller, Intent intent) {
        ActivityController<? extends Activity> parent = stack.peek();
        Activity activity = controller.setup().get();
        stack.push(controller);
        startIntents.put(activity, intent);
        parents.put(activity, parent);
    }

    /** Drops finished screens; a result goes back to the screen that asked for it. */
    private void popFinished() {
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            Activity done = stack.pop().get();
            Activity parent = parents.get(done) == null ? null : parents.get(done).get();
            if (parent != null && !parent.isFinishing() && startIntents.get(done) != null) {
                shadowOf(parent).receiveResult(startIntents.get(done), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
        }
    }

    /** Draws a pattern on the screen's gesture lock: nodes 1..9, row by row. */
    static void draw(Activity activity, int... nodes) {
        View lock = find(activity.getWindow().getDecorView(), GestureLockHelper.class);
        if (lock == null) {
            return;
        }
        float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
        float left = (lock.getWidth() - cell * 3) / 2, top = (lock.getHeight() - cell * 3) / 2;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            float x = left + cell * ((nodes[i] - 1) % 3) + cell / 2;
            float y = top + cell * ((nodes[i] - 1) / 3) + cell / 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            lock.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
            if (i == nodes.length - 1) {
                lock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * A finger's drag down over the list from its top (a pull-to-refresh, for screens with no refresh button), once the
     * screen's first load (the records kept on the phone, under a progress dialog) is shown.
     */
    static void pullDown(Activity screen, View list) throws Exception {
        waitForNoDialog();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        for (int y = 0; y <= 300; y += 30) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, y, y == 0 ? MotionEvent.ACTION_DOWN
                    : y == 300 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, at[0] + 100, at[1] + 10 + y, 0));
        }
    }

    /** Waits for the dialog over the screen (its loading) to close by itself. */
    static void waitForNoDialog() throws Exception {
        StartJobsTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** A finger's tap on the middle of the view (fingerAt), delivered to its window as a device does. */
    static void tapOn(View view) {
        float[] at = fingerAt(view);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's long press on the middle of the view (fingerAt), then the time its answer takes. */
    static void pressOn(View view) {
        float[] at = fingerAt(view);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(android.view.ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Where a finger lands on the view: its middle, in its window, once a view shown has its size (a finger waits until it sees
     *  it). A view with no size, or whose middle lies outside its window or is cut off by a parent (there the finger would land
     *  on what lies beyond), fails the test. */
    static float[] fingerAt(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && view.isShown() && (view.getWidth() <= 0 || view.getHeight() <= 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // a view just shown is laid out at a frame to come
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        android.graphics.Rect shown = new android.graphics.Rect();
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || !view.getGlobalVisibleRect(shown) || !shown.contains((int) x, (int) y)) {
            View window = view.getRootView();
            throw new AssertionError("a finger can't find " + view + ": " + view.getWidth() + "x" + view.getHeight() + " at "
                    + at[0] + "," + at[1] + ", shown " + shown + " in a window of " + window.getWidth() + "x" + window.getHeight());
        }
        return new float[]{x, y};
    }

    /** A request of another phone to the server on the host: the form field holding the JSON; the answer's text. */
    static String post(String host, String path, String field, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://" + host + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write((field + "=" + java.net.URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static void stopAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                stopAnimations(group.getChildAt(i));
            }
        }
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper and the app's background requests run for a while. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            // Endless view animations (a pulsing text) would keep the looper busy forever here.
            for (ActivityController<? extends Activity> c : stack) {
                stopAnimations(c.get().getWindow().getDecorView());
            }
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            if (screens == null && (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || stack.peek().get().isFinishing())) {
                return;
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int h = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** The text fields shown under the view, in the order they stand. */
    static void editTexts(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            editTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                text.append(t).append(" | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
