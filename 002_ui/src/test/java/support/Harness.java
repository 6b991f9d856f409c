package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.server.ReplacementServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Test and start support: the server replacement in-process, the main app's preferences pointing at it
 * (as a run would set them), and a wait that runs the main looper while worker threads finish.
 */
public final class Harness {
    public static final String PREFS = "com.zaldevel.jzplatform_preferences";
    private static ReplacementServer server;
    private static Object owner;

    private Harness() {
    }

    /** Starts the replacement once per test, routes fixed hosts to it, and points the app's URL key at it. */
    public static synchronized ReplacementServer server(Context context) {
        if (context.getApplicationContext() != owner) {
            // A new test (Robolectric makes a new application for each): a fresh install and a fresh server.
            owner = context.getApplicationContext();
            freshInstall();
            if (server != null) server.stop();
            File oss = new File(System.getProperty("java.io.tmpdir"), "oss-standin-" + ProcessHandle.current().pid());
            System.setProperty("oss.standin.dir", oss.getAbsolutePath());
            server = ReplacementServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("Map_Share_AppConfig_GetMailUrl", base() + "AppItf").commit();
        return server;
    }

    public static String base() {
        return "http://127.0.0.1:" + server.getPort() + "/index.php/Admin/";
    }

    /**
     * Each test is a fresh install: the database helpers' singletons, which the shared sandbox keeps from an
     * earlier test, are dropped so that they open this test's files.
     */
    public static void freshInstall() {
        try {
            File dir = new File(Harness.class.getClassLoader().getResource("data/database").toURI());
            for (String name : dir.list()) {
                if (!name.endsWith(".class") || name.contains("$")) continue;
                Class<?> c = Class.forName("data.database." + name.substring(0, name.length() - 6));
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The texts that a screen shows, in layout order. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }
}
