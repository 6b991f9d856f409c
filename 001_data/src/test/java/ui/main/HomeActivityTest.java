/*
 * Drives the home screen in Robolectric against the replacement server. Each test seeds notes into
 * the server's store, starts HomeActivity with the Forum_MainForum action, and waits until the
 * adapter and section name are filled. It then pulls, ticks the hot or city filter, or presses
 * back, and checks the rows. Two nested classes stand in for outside pieces: a content provider
 * that serves two city rows, and a Geocoder shadow that places every fix in Shanghai. Every write
 * to the store here is made while holding the store object's lock.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.calverio.GlobalApp;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldevel.forum.R;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The main app's city provider, serving rows as the main app does (Id, Areaname, Shortname, Lng, Lat). */
    public static class CityProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored, so every query gets the same two rows:
            // Beijing 110100 and Shanghai 310100. The Shanghai code is the one the city test later
            // expects as the current city.
            MatrixCursor c = new MatrixCursor(new String[] {"Id", "Areaname", "Shortname", "Lng", "Lat"});
            c.addRow(new Object[] {"110100", "北京市", "北京", "116.40", "39.90"});
            c.addRow(new Object[] {"310100", "上海市", "上海", "121.47", "31.23"});
            return c;
        }

        /**
         * The remaining methods do nothing, so the provider can only be read.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The device's geocoder: every fix lies in Shanghai. */
    @Implements(Geocoder.class)
    public static class ShanghaiGeocoder {
        /**
         * Reports a geocoder as present. getFromLocation ignores the coordinates and max and
         * returns one address whose locality, 上海市, equals the Shanghai row's Areaname.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setLocality("上海市");
            a.setAddressLine(0, "上海市人民广场");
            return Collections.singletonList(a);
        }
    }

    /**
     * Adds a note to section 1 by user 2 whose CreateDate and ModifyDate are the same. The city is
     * an IssueCity code, or empty for none, and essence "1" makes it one of the notes the hot
     * filter shows.
     */
    static void note(Store store, String id, String title, String city, String essence, String date) {
        synchronized (store) {
            store.insert("notes", "SysID", id, "NoteID", "n" + id, "ForumID", "1", "Title", title, "FContext", "x",
                    "ImagePath", "", "IssueCity", city, "CreateDate", date, "ModifyDate", date, "CreateID", "2",
                    "Creater", "Admin", "IsImage", "0", "IsEssence", essence, "IsTop", "0", "ReadNum", "3");
        }
    }

    /**
     * The wait needs an adapter with at least one row and a shown section name. A caller that
     * seeds no note, and whose server holds none, leaves that condition unmet.
     */
    static HomeActivity start() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent("Forum_MainForum")).setup().get();
        Harness.waitFor(() -> activity.noteAdapter != null && activity.noteAdapter.getCount() > 0
                && activity.tvForumName.getText().length() > 0);
        return activity;
    }

    @Test
    public void opensSectionOneAndPagesThroughAllAndHot() throws Exception {
        Store store = Harness.server(RuntimeEnvironment.getApplication()).getStore();
        // Seeds 25 notes, SysID 910 to 934, stamped seconds 10 to 34. Only i == 12 is marked
        // essence.
        for (int i = 10; i < 35; i++) {
            note(store, "9" + i, "Topic " + i, "", i == 12 ? "1" : "0", "2024-01-02 10:00:" + i);
        }
        final HomeActivity activity = start();
        String text = Harness.screenText(activity.getWindow().getDecorView());
        assertTrue(text, text.contains("综合交流") && text.contains("大家的交流区") && text.contains("Topic 34"));
        // Only 20 of the 25 notes come in the first page.
        assertEquals(20, activity.noteAdapter.getCount());

        // pull up: the next page from the last row's date
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        // The listener field is private in the pull-to-refresh library, so reflection reads it and
        // calls onPullUpToRefresh directly instead of simulating a drag.
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) f.get(activity.lvnoteList)).onPullUpToRefresh(activity.lvnoteList);
        // The second page adds the 5 remaining notes: 20 + 5 = 25.
        Harness.waitFor(() -> activity.noteAdapter.getCount() == 25);

        // The hot filter replaces the list with essence notes only, which leaves just Topic 12.
        activity.findViewById(R.id.ckbHotNote).performClick();
        Harness.waitFor(() -> activity.noteAdapter.getCount() == 1);
        assertEquals("Topic 12", activity.notesList.get(0).getTitle());
    }

    @Test
    @Config(shadows = ShanghaiGeocoder.class)
    public void importsTheCitiesAndShowsTheNotesOfTheSameCity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = Harness.server(app).getStore();
        note(store, "960", "Shanghai topic", "310100", "0", "2024-02-01 10:00:00");
        note(store, "961", "Beijing topic", "110100", "0", "2024-02-01 10:00:01");
        // GlobalApp.onCreate found no cities and copies them from the main app's provider 2 s later
        Robolectric.setupContentProvider(CityProvider.class, "data.shareprovider.citys");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // These coordinates equal the Shanghai row's Lat and Lng, 31.23 and 121.47.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        final HomeActivity activity = start();
        // The fix resolves through the shadow geocoder's 上海市 locality to row 310100, and its
        // Shortname 上海 becomes the current short name.
        Harness.waitFor(() -> "310100".equals(GlobalApp.getGlobalApp().currentLocation.getCityNo()));
        assertEquals("上海", GlobalApp.getGlobalApp().currentLocation.getShortName());
        // The city filter keeps notes whose IssueCity is 310100, so of 960 and 961 only 960
        // remains.
        activity.findViewById(R.id.ckbCityNote).performClick();
        Harness.waitFor(() -> activity.notesList.size() == 1);
        assertEquals("Shanghai topic", activity.notesList.get(0).getTitle());
        // The row shows the imported Shortname, not the IssueCity code stored on the note.
        assertEquals("上海", activity.notesList.get(0).getCityName());
    }

    @Test
    public void theMainAppsSectionShortcutsOpenNamedSections() throws Exception {
        Harness.server(RuntimeEnvironment.getApplication());
        // Sections 3 and 4 are not inserted here, so their names must come from what the
        // replacement server already holds. The ForumID extra alone chooses the section.
        for (String[] section : new String[][] {{"3", "求租求购"}, {"4", "转让租赁"}}) {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                    new Intent("Forum_MainForum").putExtra("ForumID", section[0])).setup().get();
            Harness.waitFor(() -> activity.tvForumName.getText().length() > 0);
            assertEquals(section[1], activity.tvForumName.getText().toString());
        }
    }

    @Test
    public void backTwiceFinishes() throws Exception {
        Harness.server(RuntimeEnvironment.getApplication());
        // No intent action or seeded notes are needed, because only the back handling is checked.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the toast. The second press finishes the activity.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出聊吧", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    /** Pull-up pages by the last row's ModifyDate (field 10), so notes replied to after they were made are not skipped. */
    @Test
    public void pullUpContinuesFromTheLastRowsModifyDate() throws Exception {
        Store store = Harness.server(RuntimeEnvironment.getApplication()).getStore();
        for (int i = 10; i < 35; i++) {
            // Seeds the same 25 notes as the first test, none of them essence.
            note(store, "9" + i, "Topic " + i, "", "0", "2024-01-02 10:00:" + i);
            synchronized (store) {
                // Moves CreateDate one day before ModifyDate, so a cursor taken from CreateDate
                // would differ from one taken from ModifyDate.
                store.find("notes", "SysID", "9" + i).put("CreateDate", "2024-01-01 10:00:" + i);
            }
        }
        final HomeActivity activity = start();
        assertEquals(20, activity.noteAdapter.getCount());
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) f.get(activity.lvnoteList)).onPullUpToRefresh(activity.lvnoteList);
        Harness.waitFor(() -> activity.noteAdapter.getCount() == 25);
        // Index 24 is the last of 25 rows and holds the oldest note, Topic 10 at second 10. The
        // page was continued from ModifyDate.
        assertEquals("Topic 10", activity.notesList.get(24).getTitle());
    }
}
