package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import data.database.CitysDBUtil;
import data.database.ClassDBUtil;
import data.database.RequestCacheDBUtil;
import support.Harness;
import ui.app.InitDateActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    /** A fresh install: the database helpers' singletons (kept by the shared sandbox) open this test's files. */
    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { CitysDBUtil.class, ClassDBUtil.class, RequestCacheDBUtil.class }) {
            Field f = c.getDeclaredField("service");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the screen that `from` started for a result, lets it run to its end and hands its result back. */
    static <T extends Activity> T runForResult(Activity from, Class<T> cls, int code, java.util.function.Consumer<T> user) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(code, next.requestCode);
        final T act = Robolectric.buildActivity(cls, next.intent).setup().get();
        System.out.println(cls.getSimpleName() + ": " + Harness.screenText(act.getWindow().getDecorView()));
        if (user != null) user.accept(act);
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return act.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        shadowOf(from).receiveResult(next.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        return act;
    }

    /** Guide, splash, data loading, login guide; returns the main screen. */
    Activity start(final boolean guide) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (guide) {
            // The enter button shows on the last page; it records that the guide was seen.
            runForResult(main, GuideActivity.class, 101, g -> {
                ((ViewPager) g.findViewById(R.id.contentPager)).setCurrentItem(3);
                g.findViewById(R.id.btnOpenMain).performClick();
            });
        }
        runForResult(main, WelcomeActivity.class, 102, null);
        runForResult(main, InitDateActivity.class, 103, null);
        assertEquals(LoginGuideActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    @Test
    public void freshInstallRunsGuideSplashDataLoadingToLoginGuide() throws Exception {
        ReplacementServer server = Harness.server(app);
        synchronized (server.getStore()) {
            server.getStore().insert("cities", "ID", "999100", "AREANAME", "测试市", "PARENTID", "330000",
                    "SHORTNAME", "测试", "LNG", "1", "LAT", "2", "LEVEL", "2", "SORT", "9", "FIRST", "C", "PYM", "ceshi");
        }
        Activity main = start(true);
        // The "功能介绍" notification and, 2 s after the start, the usage statistics call.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(-1));
        Harness.waitFor(() -> app.getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE)
                .getBoolean("Map_Share_AppConfig_UserstatInfo", false));
        synchronized (server.getStore()) {
            assertEquals("JzPlatform", server.getStore().table("stats").get(0).get("RelateApp"));
        }
        Map<String, Object> city = CitysDBUtil.getInstance(app).get("999100");
        assertEquals("测试", city.get("SHORTNAME"));
        assertTrue(ClassDBUtil.getInstance(app).isExists());

        // A second start skips the guide; the tables are filled, so no data loading either.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        runForResult(again, WelcomeActivity.class, 102, null);
        assertEquals(LoginGuideActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerUnreachableTheDataComesFromTheRawFiles() throws Exception {
        app.getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE).edit()
                .putString("Map_Share_AppConfig_GetMailUrl", "http://127.0.0.1:1/index.php/Admin/AppItf").commit();
        start(true);
        assertEquals("杭州", CitysDBUtil.getInstance(app).get("330100").get("SHORTNAME"));
        // Each class of raw/classes once (8 records).
        android.database.Cursor c = ClassDBUtil.getInstance(app).getWritableDatabase()
                .rawQuery("select count(*) from ProductClass", null);
        c.moveToFirst();
        assertEquals(8, c.getInt(0));
        c.close();
    }
}
