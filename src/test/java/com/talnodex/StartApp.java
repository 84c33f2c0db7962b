package com.talnodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;
import com.talnodex.splash.SplashActivity;
import com.talnodex.user.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The README's start command: boots the app under Robolectric as Android would (the Application
 * from the manifest, then the launcher activity), follows the app's own flow (the login screen is
 * filled with the account and password given), and for each screen that shows saves a PNG under
 * target/screens/ and prints its visible text.
 * Properties: start.host (host:port of the server; without it a stand-in server is started on a
 * free loopback port), start.account, start.password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String host = System.getProperty("start.host");
        StubServer server = null;
        if (host == null || host.isEmpty()) {
            server = StubServer.start(0);
            host = server.host();
        }
        String account = System.getProperty("start.account", "13800000001");
        String password = System.getProperty("start.password", "abc123");
        AppConfig.setServerHost(host);
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> seen = new ArrayList<String>();
        boolean loginTried = false;
        try {
            for (int step = 0; step < 60; step++) {
                settle();
                String name = current.getClass().getSimpleName();
                if (!seen.contains(name)) {
                    seen.add(name);
                    save(current, new File(dir, String.format("%02d-%s.png", seen.size(), name)));
                    System.out.println("== screen " + name + ": " + visibleText(current.getWindow().getDecorView()));
                }
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    current = Robolectric.buildActivity(cls, next).setup().get();
                    continue;
                }
                if (current instanceof LoginActivity && !loginTried) {
                    loginTried = true;
                    ((EditText) current.findViewById(R.id.log_in_tel)).setText(account);
                    ((EditText) current.findViewById(R.id.log_in_passwords)).setText(password);
                    current.findViewById(R.id.log_in_btn).performClick();
                } else if (current.getClass().getSimpleName().equals("MainWelcomeActivity")) {
                    current.findViewById(R.id.btn_wel_login).performClick();
                } else if (current.getClass().getSimpleName().equals("MainFragmentActivity") && step > 5) {
                    break;
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
        System.out.println("== screens shown: " + seen);
    }

    /** Lets the main looper and the app's background requests run for a while. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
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
