/*
 * Runs the main screen's start-up chain under Robolectric and checks where it ends. freshInstall
 * clears four database helpers' cached instances so that each test starts from empty tables.
 * runForResult takes one for-result start off main's records, runs that screen until it finishes,
 * and hands its result back. start chains the guide (101), splash (102) and data loading (103)
 * that way, then opens the login guide. The tests use this chain to check data loading from the
 * server or the raw files, the skips on a second start, and the four tabs for a member who is
 * logged in.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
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

import app.calverio.GlobalApp;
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
        // getDeclaredField throws NoSuchFieldException unless each listed class declares a field
        // named "service". Setting it with a null receiver works only because that field is
        // static.
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] { CitysDBUtil.class, ClassDBUtil.class, RequestCacheDBUtil.class,
                data.database.AdvertiseDBUtil.class }) {
            Field f = c.getDeclaredField("service");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the screen that `from` started for a result, lets it run to its end and hands its result back. */
    static <T extends Activity> T runForResult(Activity from, Class<T> cls, int code, java.util.function.Consumer<T> user) throws Exception {
        // This entry holds both the intent and the request code, which the assertions below
        // compare.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // Without this removal the same start would stay in the plain list, and the later
        // getNextStartedActivity in start would return the guide's intent instead of the login
        // guide's.
        shadowOf(from).getNextStartedActivity(); // the same start, in the list of all starts
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(code, next.requestCode);
        final T act = Robolectric.buildActivity(cls, next.intent).setup().get();
        if (user != null) user.accept(act);
        // Each poll advances the main looper by 500 ms, so delayed posts such as the splash timer
        // can run until the screen finishes itself.
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return act.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // Delivering the result lets `from` move on and start the next screen, which the following
        // runForResult call expects to find.
        shadowOf(from).receiveResult(next.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        return act;
    }

    /** Guide, splash, data loading, login guide; returns the main screen. */
    static Activity[] start() throws Exception {
        // Building main triggers the first for-result start; every later step only reacts to
        // results fed back in.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The enter button shows on the last page; it records that the guide was seen.
        Activity guide = runForResult(main, GuideActivity.class, 101, g -> {
            ((ViewPager) g.findViewById(R.id.contentPager)).setCurrentItem(3);
            g.findViewById(R.id.btnOpenMain).performClick();
        });
        Activity welcome = runForResult(main, WelcomeActivity.class, 102, null);
        Activity init = runForResult(main, InitDateActivity.class, 103, null);
        // After data loading, main starts the login guide with a plain start, not for a result, so
        // it is read from the plain list.
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginGuideActivity.class.getName(), next.getComponent().getClassName());
        // Order is guide, splash, data loading, login guide, main; the tests here ignore the
        // array.
        return new Activity[] { guide, welcome, init, Robolectric.buildActivity(LoginGuideActivity.class, next).setup().get(), main };
    }

    @Test
    public void freshInstallRunsGuideSplashDataLoadingToLoginGuide() throws Exception {
        ReplacementServer server = Harness.server(app);
        synchronized (server.getStore()) {
            // The row exists only on the server, so finding it in the local table afterwards shows
            // that data loading pulled the cities from the server.
            server.getStore().insert("cities", "ID", "999100", "AREANAME", "测试市", "PARENTID", "330000",
                    "SHORTNAME", "测试", "LNG", "1", "LAT", "2", "LEVEL", "2", "SORT", "9", "FIRST", "C", "PYM", "ceshi");
        }
        start();
        // The "功能介绍" notification and, 2 s after the start, the usage statistics call.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id -1 is the id the notification is looked up by; its PendingIntent's saved intent is
        // the screen a tap would open.
        android.content.Intent tap = shadowOf(shadowOf(nm).getNotification(-1).contentIntent).getSavedIntent();
        assertEquals(OpenWeburlActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("pushurl").endsWith("/appstatement/pid/3.html"));
        // The preference flag is set once the statistics call is done, so the stats row is read
        // only after it.
        Harness.waitFor(() -> app.getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE)
                .getBoolean("Map_Share_AppConfig_UserstatInfo", false));
        synchronized (server.getStore()) {
            assertEquals("JzPlatform", server.getStore().table("stats").get(0).get("RelateApp"));
        }
        Map<String, Object> city = CitysDBUtil.getInstance(app).get("999100");
        assertEquals("测试", city.get("SHORTNAME"));
        // The forum reads the cities through the Citys provider.
        android.database.Cursor c = app.getContentResolver().query(data.shareprovider.Citys.City.CONTENT_URI,
                new String[] { "Id", "Areaname", "Shortname", "Lng", "Lat" }, "Areaname=?", new String[] { "测试市" }, null);
        // Column indexes follow the projection: 0 is Id and 2 is Shortname.
        assertTrue(c.moveToFirst());
        assertEquals("999100", c.getString(0));
        assertEquals("测试", c.getString(2));
        c.close();
        assertTrue(ClassDBUtil.getInstance(app).isExists());

        // A second start skips the guide; the tables are filled, so no data loading either.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // IfOpenGuide was recorded by the guide's button and the tables are non-empty, so only the
        // splash runs before the login guide.
        runForResult(again, WelcomeActivity.class, 102, null);
        assertEquals(LoginGuideActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerUnreachableTheDataComesFromTheRawFiles() throws Exception {
        // Port 1 on the loopback address refuses connections, so every request fails and loading
        // falls back to the bundled raw files.
        app.getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE).edit()
                .putString("Map_Share_AppConfig_GetMailUrl", "http://127.0.0.1:1/index.php/Admin/AppItf").commit();
        start();
        assertEquals("杭州", CitysDBUtil.getInstance(app).get("330100").get("SHORTNAME"));
        // Each class of raw/classes once (8 records).
        android.database.Cursor c = ClassDBUtil.getInstance(app).getWritableDatabase()
                .rawQuery("select count(*) from ProductClass", null);
        c.moveToFirst();
        // Eight rows, one per class in raw/classes, also shows that the fallback did not insert
        // any class twice.
        assertEquals(8, c.getInt(0));
        c.close();
    }

    /**
     * Clicks a tab button, checks the selected tag, then polls until every string in `shows`
     * appears in the tab's content. With no strings given, the first poll succeeds.
     */
    static void tab(Activity main, int button, String tag, int content, final String... shows) throws Exception {
        main.findViewById(button).performClick();
        assertEquals(tag, ((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        final android.view.View view = main.findViewById(content);
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (String text : shows) {
                if (!Harness.screenText(view).contains(text)) return false;
            }
            return true;
        });
    }

    @Test
    public void aLoggedInUserGetsTheFourTabs() throws Exception {
        ReplacementServer server = Harness.server(app);
        String id;
        synchronized (server.getStore()) {
            // nextId gives an unused id; the mobile number and member number are built from it, so
            // a run cannot clash with another user row.
            id = String.valueOf(server.getStore().nextId());
            server.getStore().insert("users", "SysID", id, "Mobile", "13900000" + id, "Password", "pw", "UserName", "张工",
                    "ShortName", "张工", "MemberNo", "1" + id, "MemberType", "1", "MemberRank", "1", "City", "330100",
                    "IsAgent", "0", "IMState", "1", "IMPassword", "im", "HeadPhoto", "", "Signature", "", "OtherType", "",
                    "OtherID", "", "CreateDate", "2015-06-01 09:00:00");
            server.getStore().insert("dynamics", "DynamicID", "d" + id, "MSysID", id, "MTitle", "新到挖掘机",
                    "MContext", "欢迎咨询", "Photos", "", "CreateDate", "2015-06-02 09:00:00");
        }
        // Marking the guide as seen skips request 101, so the chain starts at the splash.
        app.getSharedPreferences(Harness.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("Map_Share_AppConfig_IfOpenGuide", true).commit();
        // Saving the login before main is built makes main treat the user as logged in. The mobile
        // number passed at the end matches the server row.
        GlobalApp.getGlobalApp().SaveLoginInfo(new String[] { id, "张工", "13900000" + id, "1" + id, "1",
                "1", "张工", "0", "1", "im", "330100" }, "13900000" + id);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runForResult(main, WelcomeActivity.class, 102, null);
        runForResult(main, InitDateActivity.class, 103, null);
        // A logged-in user gets no login guide, so nothing else has been started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        // Home: the city of the login and the news; Dynamics: the feed; Discover: the forum not yet installed;
        // Me: the member.
        tab(main, R.id.rbTabHome, "home", R.id.TabHome, "杭州", "平台上线公告");
        final android.view.ViewGroup dots = (android.view.ViewGroup) main.findViewById(R.id.viewGroup);
        // The count is polled because the banner arrives after the tab's text.
        Harness.waitFor(() -> dots.getChildCount() == 1); // the city's banner (placeholder pages get no dot)
        tab(main, R.id.rbTabYellowpage, "yellowpage", R.id.TabYellowpage, "新到挖掘机", "张工");
        tab(main, R.id.rbTabDetection, "detection", R.id.TabDetection, "论坛", "我的对话");
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.ivNew).getVisibility());
        tab(main, R.id.rbTabMyself, "myself", R.id.TabMyself, "张工", "会员号：1" + id);
        // The next start shows the stored banner before any network answer.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked right after setup, with no polling, so the single dot must come from the banner
        // stored by the previous run.
        assertEquals(1, ((android.view.ViewGroup) next.findViewById(R.id.viewGroup)).getChildCount());
    }
}
