/*
 * Tests the home tab of MainActivity, each test a fresh install talking to the replacement server:
 * setUp starts it and fills the city table, home logs in a new member, stores the city and starts
 * MainActivity, and next checks what a click started. Static helpers log members in, save login
 * prefs, place OSS objects, move the main clock and send location fixes; CityActivityTest also
 * uses them. The tests cover city choice by picker and by location, banner adverts and their
 * cache, news, dynamics, and the product and forum shortcuts.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import data.database.CitysDBUtil;
import support.Harness;
import ui.app.CityActivity;
import ui.member.EtpSearchActivity;
import ui.product.ProductListActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /** The platform Geocoder naming the city of every fix. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static so a test sets it before any fix; nothing resets it, so each test using this
         * shadow sets it first.
         */
        public static String city;

        @Implementation
        protected static boolean isPresent() {
            // The platform then reports a geocoder as available.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setLocality(city);
            return Collections.singletonList(a);
        }
    }

    /**
     * The page that the replacement's news and banner adverts link to, compared with the pushurl
     * extra.
     */
    private static final String NEWS = "http://app.example/index.php/Admin/AppWeb/shownews/pid/11.html";
    private ReplacementServer server;
    private MainActivity main;

    /** A new member of the replacement, logged in. */
    public static Map<String, String> login(ReplacementServer server, String memberNo, String type) {
        // nextId under the store's lock gives a unique id, and the mobile and names derive from
        // it: id 7 gives mobile 1397, UserName 用户7 and ShortName 简7.
        Store s = server.getStore();
        Map<String, String> u;
        synchronized (s) {
            String id = Long.toString(s.nextId());
            u = s.insert("users", "SysID", id, "Mobile", "139" + id, "Password", "pw", "UserName", "用户" + id,
                    "ShortName", "简" + id, "MemberNo", memberNo, "MemberType", type, "MemberRank", "1", "City", "",
                    "IsAgent", "0", "IMState", "1", "IMPassword", "im", "Signature", "-", "CreateDate", Store.now());
        }
        saveLogin(u);
        return u;
    }

    /** Writes the prefs as LoginActivity does with the AppLogin reply. */
    public static void saveLogin(Map<String, String> u) {
        // info[i] takes the value of keys[i], so the key order sets each value's place in the
        // array; a key absent from the row gives null.
        String[] keys = {"SysID", "UserName", "Mobile", "MemberNo", "MemberType", "MemberRank", "ShortName",
                "IsAgent", "IMState", "IMPassword", "City"};
        String[] info = new String[keys.length];
        for (int i = 0; i < keys.length; i++) info[i] = u.get(keys[i]);
        GlobalApp.getGlobalApp().SaveLoginInfo(info, u.get("Mobile"));
    }

    /** The local city table filled from the replacement's getCityList rows, as InitDateActivity does. */
    public static void loadCities(ReplacementServer server) {
        CitysDBUtil db = CitysDBUtil.getInstance(RuntimeEnvironment.getApplication());
        // An existing table is left alone, so calls from both setUp and CityActivityTest add no
        // duplicate rows.
        if (db.isExists()) return;
        synchronized (server.getStore()) {
            // Each row is copied, so the database insert gets its own map rather than the store's.
            for (Map<String, String> c : server.getStore().table("cities")) db.insert(new HashMap<String, String>(c));
        }
    }

    /** An object in the OSS stand-in, as an upload would have stored it. */
    public static void ossFile(String key) throws Exception {
        // oss.standin.dir is set by Harness.server, so this must run after it, as the banner test
        // does after setUp.
        File f = new File(System.getProperty("oss.standin.dir"), key);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[] {1, 2, 3});
        out.close();
    }

    public static void advance(long ms) {
        // Moves the main looper's clock on by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A fix from the platform's LocationManager. */
    public static void locate(Context context, double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the listeners the app registered with the manager.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    @Before
    public void setUp() {
        server = Harness.server(RuntimeEnvironment.getApplication());
        loadCities(server);
    }

    /** MainActivity for a new member with that city; the start-up chain's own screens are skipped. */
    private View home(String memberNo, String city) {
        // Each call logs in a new member of type 2; a second call in one test replaces the saved
        // login.
        login(server, memberNo, "2");
        // The city is stored before MainActivity is built, so the home tab reads it on start.
        GlobalApp.getGlobalApp().setCity(city);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main.getSupportFragmentManager().findFragmentById(R.id.TabHome).getView();
    }

    private Intent next(String className) {
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(className, i.getComponent().getClassName());
        return i;
    }

    @Test
    public void noCityChosenOpensThePickerAndItsChoiceIsKept() {
        // An empty city: after 5.1 s on the main clock the home tab has started the picker.
        View home = home("10500", "");
        advance(5100);
        Intent pick = next(CityActivity.class.getName());
        CityActivity picker = Robolectric.buildActivity(CityActivity.class, pick).setup().get();
        ((ListView) picker.findViewById(R.id.listview)).performItemClick(null, 3, 3);
        // The picker's result goes back to MainActivity with the request intent, as the platform
        // would deliver it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("330100", GlobalApp.getGlobalApp().getCity());
        assertEquals("杭州", ((TextView) home.findViewById(R.id.tvCity)).getText().toString());
    }

    @Test
    @Config(shadows = CityGeocoder.class)
    public void locatedCityIsOfferedUnlessTheMemberNoIsSpecial() throws Exception {
        CityGeocoder.city = "宁波市";
        // Member 10500 holds city 330100; the shadow names the fix 宁波市, another city, so a switch
        // is offered.
        View home = home("10500", "330100");
        locate(main, 29.87, 121.55);
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // advance(0) runs the tasks already due, so the city change is applied.
        advance(0);
        assertEquals("330200", GlobalApp.getGlobalApp().getCity());
        assertEquals("宁波市", ((TextView) home.findViewById(R.id.tvCity)).getText().toString());

        // Clearing the latest dialog makes the null check below refer to the second member only.
        ShadowAlertDialog.reset();
        // Member 12500 gets the same fix, and the test expects no offer.
        home("12500", "330100");
        locate(main, 29.87, 121.55);
        // Five rounds of 100 ms real sleep and 100 ms of main clock give the worker thread time
        // and run what it posts.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            advance(100);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerAdvertsOfTheCityOpenTheirPageAndAreCached() throws Exception {
        ossFile("advertise/banner1.jpg");
        View home = home("10500", "330100");
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        // 2.1 s on the main clock lets the delayed load start; waitFor then runs the looper until
        // the file is saved under SDcardCommDir and the pager has one page.
        advance(2100);
        File local = new File(GlobalApp.SDcardCommDir, "advertise/banner1.jpg");
        Harness.waitFor(() -> local.exists() && pager.getAdapter().getCount() == 1);
        advance(3000);
        assertEquals("杭州", ((TextView) home.findViewById(R.id.tvCity)).getText().toString());
        pager.getChildAt(0).performClick();
        assertEquals(NEWS, next(OpenWeburlActivity.class.getName()).getStringExtra("pushurl"));

        // The next start shows the stored advert before asking the server again.
        ViewPager cached = (ViewPager) home("10500", "330100").findViewById(R.id.viewPager);
        // The second MainActivity shows one page at once, tagged with the local file's path.
        assertEquals(1, cached.getAdapter().getCount());
        assertEquals(local.getAbsolutePath(), cached.getChildAt(0).getTag());
    }

    @Test
    public void homeNewsOpenTheNewsPage() throws Exception {
        View home = home("10500", "330100");
        ListView news = (ListView) home.findViewById(R.id.lvNews);
        // As with the banners, 2.1 s on the main clock comes before the load.
        advance(2100);
        Harness.waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
        // Rows start with their number, so the first news row reads 1 and then its title.
        assertTrue(Harness.screenText(news).startsWith("1 | 平台上线公告"));
        news.performItemClick(null, 0, 0);
        Intent page = next(OpenWeburlActivity.class.getName());
        assertEquals(NEWS, page.getStringExtra("pushurl"));
        // Back with no page to step back to closes the viewer.
        OpenWeburlActivity web = Robolectric.buildActivity(OpenWeburlActivity.class, page).setup().get();
        // A full back press, down then up, reaches the viewer's key handling.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }

    @Test
    public void homeDynamicsOpenTheMembersPage() throws Exception {
        // Two members, the author of type 2 and the personal one of type 1, each get one dynamic.
        Map<String, String> author = login(server, "10600", "2");
        Map<String, String> personal = login(server, "10700", "1");
        synchronized (server.getStore()) {
            server.getStore().insert("dynamics", "DynamicID", "home-dyn", "MSysID", author.get("SysID"),
                    "MTitle", "新设备到货", "MContext", "-", "Photos", "", "CreateDate", Store.now());
            server.getStore().insert("dynamics", "DynamicID", "own-dyn", "MSysID", personal.get("SysID"),
                    "MTitle", "个人动态", "MContext", "-", "Photos", "", "CreateDate", Store.now());
        }
        View home = home("10500", "330100");
        ListView dyn = (ListView) home.findViewById(R.id.lvDyn);
        home.findViewById(R.id.tvDyn).performClick();
        Harness.waitFor(() -> dyn.getAdapter() != null && dyn.getAdapter().getCount() > 0);
        // Only the author's dynamic is listed, not the type 1 member's.
        assertEquals(1, dyn.getAdapter().getCount());
        assertTrue(Harness.screenText(dyn).startsWith("1 | 新设备到货 | 简" + author.get("SysID")));
        dyn.performItemClick(null, 0, 0);
        Intent page = next(EtpSearchActivity.class.getName());
        // The members page gets the author's SysID and UserName, not the ShortName shown in the
        // row.
        assertEquals(author.get("SysID"), page.getStringExtra("mSysId"));
        assertEquals(author.get("UserName"), page.getStringExtra("mName"));
    }

    @Test
    public void productShortcutsOpenTheProductList() {
        View home = home("10500", "330100");
        // types[i] is the ProType expected for ids[i]; only the search box adds Main 1.
        String[] types = {null, "出租", "出售"};
        int[] ids = {R.id.etSearch, R.id.llSbcz, R.id.llJccs};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent list = next(ProductListActivity.class.getName());
            assertEquals(types[i], list.getStringExtra("ProType"));
            assertEquals(i == 0 ? "1" : null, list.getStringExtra("Main"));
        }
    }

    @Test
    public void forumShortcutsOpenTheirSections() {
        View home = home("10500", "330100");
        home.findViewById(R.id.llQzqg).performClick();
        Intent forum = shadowOf(main).getNextStartedActivity();
        // Each forum shortcut starts the Forum_MainForum action with its own ForumID.
        assertEquals("Forum_MainForum", forum.getAction());
        assertEquals("3", forum.getStringExtra("ForumID"));
        home.findViewById(R.id.llZrzh).performClick();
        assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("ForumID"));
    }
}
