/*
 * Tests product search and bulk contact on the result list. Each test seeds members and products
 * tagged with a unique key, so its searches match only its own data. search opens the list and
 * waits out loading both after start and after the search click. choose drives the ExpandTabView
 * dropdowns by reaching into the activity's private mViewArray panels. The contact tests follow
 * the hand-off to SendMessageActivity through the comma-terminated Ids and Names extras.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldevel.ExpandTabView.ExpandTabView;
import com.zaldevel.jzplatform.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.*;

import support.Harness;

import ui.member.SendMessageActivity;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {
    /**
     * A suffix built from nanoTime, added to every seeded name and to the search text so a search
     * only matches rows created in this test.
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the area and class dropdowns have their city and class tables
        // to list.
        baseData();
        key = "k" + System.nanoTime();
    }

    /** Opens the list as the home tab does (search box: Main; 出租/出售 tiles: ProType), then searches. */
    private ProductListActivity search(String text, String extra, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
                .putExtra(extra, value).putExtra("City", "杭州");
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        // settle is needed twice: once for the load the activity starts when created, and once for
        // the search the click triggers, so rows reflect the search text.
        settle(activity);
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
        activity.findViewById(R.id.tvSearch).performClick();
        settle(activity);
        return activity;
    }

    private static Object item(ProductListActivity activity, int i, String field) {
        return ((Map<?, ?>) rows(activity).getItem(i)).get(field);
    }

    /**
     * The dropdown panels are held in the private mViewArray list in tab order, and reflection
     * reads the one for a given tab.
     */
    private static View panel(ProductListActivity activity, int tab) throws Exception {
        Field f = ProductListActivity.class.getDeclaredField("mViewArray");
        f.setAccessible(true);
        return (View) ((List<?>) f.get(activity)).get(tab);
    }

    /** Picks group, then child, in the dropdown panel of tab. */
    private static void choose(ProductListActivity activity, int tab, int group, int child) throws Exception {
        ((ExpandTabView) activity.findViewById(R.id.etvScreen)).getChildAt(tab).performClick();
        View panel = panel(activity, tab);
        ((ListView) panel.findViewById(R.id.listView)).performItemClick(null, group, group);
        ListView children = (ListView) panel.findViewById(R.id.listView2); // none in the 筛选 panel
        if (children != null) children.performItemClick(null, child, child);
        // Choosing an item reloads the list, so settle waits for that reload before rows are read.
        settle(activity);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchesByTextTypeCityAndClassAndPages() throws Exception {
        String etp = member("杭州挖机" + key, "2", "3", "330100");
        product(etp, "挖掘机A" + key, "101", "1");
        product(etp, "起重机B" + key, "102", "1");
        String psl = member("上海个人" + key, "1", "1", "310100");
        product(psl, "货车C" + key, "201", "2");
        ProductListActivity activity = search(key, "Main", "1");
        assertEquals(2, rows(activity).getCount());
        // Rows are per member, not per product. The enterprise's two products share one row, whose
        // text reads 查看其它1个产品, and rank "3" shows as [钻石] with a score of 0分, so three products
        // give two rows.
        assertEquals("杭州挖机" + key + " | [钻石] | 0分 | 查看其它1个产品 |", Harness.screenText(row(activity, 0)));

        // Opening with ProType 出售 instead of Main leaves only the type "2" product, so the single
        // row is the personal member's.
        assertEquals(psl, item(search(key, "ProType", "出售"), 0, "SysID"));
        // 筛选: 个人 reloads at once, as 不限 does.
        choose(activity, 3, 5, 0);
        assertEquals(1, rows(activity).getCount());
        assertEquals(psl, item(activity, 0, "SysID"));
        // Resetting 筛选 to 不限 restores both members before the area and class choices below narrow
        // the same activity.
        choose(activity, 3, 0, 0);
        // The 筛选 dialog with only 个人 ticked: personal members' products of either type.
        ProductListActivity personal = search(key, "Main", "1");
        panel(personal, 3).performClick();
        // Item 2 of the 筛选 dialog is ticked and confirm applies it; settle then waits for the
        // reload.
        pick(2);
        confirm();
        settle(personal);
        assertEquals(1, rows(personal).getCount());
        assertEquals(psl, item(personal, 0, "SysID"));
        // 区域: 浙江 (after 全国, 北京, 广东, 上海), then 杭州; 类别: 车辆, then 货车.
        choose(activity, 0, 4, 1);
        assertEquals("杭州", ((ExpandTabView) activity.findViewById(R.id.etvScreen)).getTitle(0));
        assertEquals(1, rows(activity).getCount());
        assertEquals(etp, item(activity, 0, "SysID"));
        // 车辆 then 货车 matches nothing while the 杭州 area is still chosen, because the only 货车
        // (ClassID 201) belongs to the Shanghai member. The area and class filters therefore apply
        // together.
        choose(activity, 1, 2, 1);
        assertEquals(0, rows(activity).getCount());

        // Twelve members each own one matching product, more than the 10 rows the first load is
        // expected to show.
        for (int i = 0; i < 12; i++) product(member("m" + i + key, "1", "1", ""), "q" + key, "301", "1");
        ProductListActivity paged = search("q" + key, "Main", "1");
        assertEquals(10, rows(paged).getCount());
        // The pull-up listener is a private field of PullToRefreshBase. Reflection fetches it and
        // calls onPullUpToRefresh directly to load the next page, which adds the remaining 2 rows
        // for 12 in all.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(paged.findViewById(R.id.lvMyList)))
                .onPullUpToRefresh(null);
        settle(paged);
        assertEquals(12, rows(paged).getCount());
    }

    private ProductListActivity sixResults() throws Exception {
        // Six matching suppliers, one more than the five-contact limit that both contact tests
        // rely on.
        for (int i = 0; i < 6; i++) product(member("供应商" + i + key, "2", "1", ""), "z" + key, "101", "1");
        return search(key, "Main", "1");
    }

    @Test
    public void contactsTheFirstFiveResults() throws Exception {
        ProductListActivity activity = sixResults();
        activity.findViewById(R.id.tvZdlx).performClick();
        // tvZdlx asks for confirmation first. Once confirmed, only the first five of the six
        // members are passed on.
        confirm();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getStringExtra("Ids").split(",").length);
        // Splitting on the lookbehind (?<=,) keeps each comma with its name, so the first piece
        // must equal row 0's Name plus a comma.
        assertEquals(item(activity, 0, "Name") + ",", next.getStringExtra("Names").split("(?<=,)")[0]);
    }

    @Test
    public void freeContactStopsAtFivePicks() throws Exception {
        ProductListActivity activity = sixResults();
        activity.findViewById(R.id.tvZylx).performClick();
        String ids = "";
        for (int i = 0; i < 6; i++) {
            CheckBox cb = (CheckBox) row(activity, i).findViewById(R.id.cb);
            assertEquals(View.VISIBLE, cb.getVisibility());
            cb.setChecked(true);
            // Expected ids are built only for the first five rows, each followed by a comma, in
            // the same form as the Ids extra.
            ids += i < 5 ? item(activity, i, "SysID") + "," : "";
            // The sixth setChecked does not stick: the box stays unticked and the toast reports
            // the limit.
            assertEquals(i < 5, cb.isChecked());
        }
        assertEquals("一次选择不能超过5个", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tvEnter).performClick();
        assertEquals(ids, shadowOf(activity).getNextStartedActivity().getStringExtra("Ids"));
        // A second round sends to its own pick only.
        activity.findViewById(R.id.tvZylx).performClick();
        ((CheckBox) row(activity, 5).findViewById(R.id.cb)).setChecked(true);
        activity.findViewById(R.id.tvEnter).performClick();
        assertEquals(item(activity, 5, "SysID") + ",", shadowOf(activity).getNextStartedActivity().getStringExtra("Ids"));
    }

    @Test
    public void emptyResultHasNobodyToContact() throws Exception {
        ProductListActivity activity = search("none" + key, "Main", "1");
        assertEquals(0, rows(activity).getCount());
        // With no rows, confirming the automatic contact only shows a toast, and no
        // SendMessageActivity is started.
        activity.findViewById(R.id.tvZdlx).performClick();
        confirm();
        assertEquals("还没有查询结果", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
