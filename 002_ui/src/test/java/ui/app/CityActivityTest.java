/*
 * Drives the city picker in Robolectric against the in-process replacement server. Each test fills
 * the local city table, starts the picker as the home tab would, and checks search, the side bar's
 * letter jump or the located-city row. A chosen city comes back as the picker's result intent,
 * with cityName and cityId extras, and the picker finishes.
 */
package ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldevel.citylist.MySideBar;
import com.zaldevel.jzplatform.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import support.Harness;
import ui.main.HomeFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {
    private CityActivity picker;

    @Before
    public void setUp() {
        // The city table is filled before the picker is built, so its lists have rows on first
        // layout; Harness.server also drops the database singletons left by an earlier test.
        HomeFragmentTest.loadCities(Harness.server(RuntimeEnvironment.getApplication()));
        // Started as HomeFragment starts it (request 2022).
        Intent start = new Intent().setClass(RuntimeEnvironment.getApplication(), CityActivity.class);
        picker = Robolectric.buildActivity(CityActivity.class, start).setup().get();
    }

    @Test
    public void searchByPinyinOrNameReturnsTheCity() {
        EditText search = (EditText) picker.findViewById(R.id.etSearch);
        ListView found = (ListView) picker.findViewById(R.id.defaultlist);
        // A pinyin fragment switches to the search list and hides the grouped list; screenText
        // trims, so the row's last separator ends without a space.
        search.setText("ning");
        assertEquals(View.GONE, picker.findViewById(R.id.flGroupList).getVisibility());
        assertEquals("宁波 | 宁波市 |", Harness.screenText(found.getAdapter().getView(0, null, found)));
        search.setText("北京");
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        // Picking the only match sets the result and finishes; the extras carry the name and the
        // six-digit id.
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(picker.isFinishing());
        assertEquals("北京", result.getStringExtra("cityName"));
        assertEquals("110100", result.getStringExtra("cityId"));
        assertEquals(CityActivity.class.getName(), result.getComponent().getClassName());
    }

    /**
     * The qualifiers fix a 320 by 260 dp screen, so the bar's height, and from it the touch point,
     * is the same on each run.
     */
    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void sideBarJumpsToItsLetter() {
        MySideBar bar = (MySideBar) picker.findViewById(R.id.myview);
        ListView list = (ListView) picker.findViewById(R.id.listview);
        // The touch sits at 3.5/6 of the bar's height, e.g. 70 px on a 120 px bar; the test
        // expects it to select the letter H, list item 3.
        float y = bar.getHeight() * 3.5f / 6;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        // The jump goes through posted work, so the main looper is run before the list's position
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("H", ((com.zaldevel.citylist.ItemEntity) list.getAdapter().getItem(3)).getTitle());
        assertEquals(3, list.getFirstVisiblePosition());
        list.performItemClick(null, 3, 3);
        assertEquals("330100", shadowOf(picker).getResultIntent().getStringExtra("cityId"));
    }

    @Test
    @Config(shadows = HomeFragmentTest.CityGeocoder.class)
    public void locatedCityRowWaitsForTheFix() throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.listview);
        // Row 0 is the located-city row; with no fix yet a click only shows a toast and leaves the
        // picker open.
        list.performItemClick(null, 0, 0);
        assertEquals("尚未获取当前定位城市，请稍后。。。", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        HomeFragmentTest.CityGeocoder.city = "杭州市";
        HomeFragmentTest.locate(picker, 30.28, 120.15);
        // waitFor keeps running the main looper until the geocoder's 杭州市 shows in row 0 as 杭州.
        Harness.waitFor(() -> "杭州".equals(((com.zaldevel.citylist.ItemEntity) list.getAdapter().getItem(0)).getContent()));
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("杭州", result.getStringExtra("cityName"));
        // A row filled from the fix carries only the name, so the result has no cityId.
        assertNull(result.getStringExtra("cityId"));
    }
}
