package ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zaldevel.server.ReplacementServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import support.Harness;

/** Test helpers for the account screens: users in the replacement's store, the app's login prefs. */
final class Accounts {
    private Accounts() {
    }

    static ReplacementServer server() {
        return Harness.server(RuntimeEnvironment.getApplication());
    }

    /** A user row as the replacement's RegUser writes it. */
    static Map<String, String> user(ReplacementServer server, String mobile, String password, String type) {
        synchronized (server.getStore()) {
            String id = Long.toString(server.getStore().nextId());
            return server.getStore().insert("users", "SysID", id, "Mobile", mobile, "Password", password,
                    "UserName", "", "ShortName", "", "MemberNo", "1" + id, "MemberType", type, "MemberRank", "1",
                    "City", "", "IsAgent", "0", "IMState", "1", "IMPassword", "pw" + id, "HeadPhoto", "",
                    "Signature", "", "OtherType", "", "OtherID", "", "CreateDate", "2024-01-01 10:00:00");
        }
    }

    static String pref(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE)
                .getString("Map_Share_AppConfig_" + key, "");
    }

    /** Blanks the login the way SettingActivity's logout does. */
    static void logout() {
        app.calverio.GlobalApp.getGlobalApp().ClearLoginInfo();
    }

    /** The class name of the next started activity not yet taken from the app's record, or "". */
    static String next(Activity a) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i == null || i.getComponent() == null ? "" : i.getComponent().getClassName();
    }

    /** Moves the main looper's clock on, for posted delays (BootReceiver's 3 s passes). */
    static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return false;
    }
}
