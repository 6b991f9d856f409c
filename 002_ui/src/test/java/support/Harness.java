package support;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.server.ReplacementServer;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Test and start support: the server replacement in-process, the main app's preferences pointing at it
 * (as a run would set them), and a wait that runs the main looper while worker threads finish.
 */
public final class Harness {
    public static final String PREFS = "com.zaldevel.jzplatform_preferences";
    private static ReplacementServer server;

    private Harness() {
    }

    /** Starts the replacement once per JVM, routes fixed hosts to it, and points the app's URL key at it. */
    public static synchronized ReplacementServer server(Context context) {
        if (server == null) {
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
