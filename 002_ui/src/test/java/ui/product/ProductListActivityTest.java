package ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.ExpandTabView.ExpandTabView;
import com.zaldevel.jzplatform.R;

import data.adapter.SearchAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import support.Harness;
import ui.member.SendMessageActivity;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {
    private String key;

    @Before
    public void setUp() throws Exception {
        ProductFixture.baseData();
        key = "k" + System.nanoTime();
    }

    private ProductListActivity search(String text) throws Exception {
        return search(text, "Main", "1");
    }

    /** Opens the list as the home tab does (search box: Main; 出租/出售 tiles: ProType), types and searches. */
    private ProductListActivity search(String text, String extra, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)
                .putExtra(extra, value).putExtra("City", "杭州");
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
        activity.findViewById(R.id.tvSearch).performClick();
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        return activity;
    }

    private static SearchAdapter adapter(ProductListActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lvMyList)).getRefreshableView();
        return (SearchAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ProductListActivity activity, int i) {
        return adapter(activity).getView(i, null, new android.widget.FrameLayout(activity));
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void searchesByTextCityAndClassAndPages() throws Exception {
        String etp = ProductFixture.member("杭州挖机" + key, "2", "3", "330100");
        ProductFixture.product(etp, "挖掘机A" + key, "101", "1");
        ProductFixture.product(etp, "起重机B" + key, "102", "1");
        String psl = ProductFixture.member("上海个人" + key, "1", "1", "310100");
        ProductFixture.product(psl, "货车C" + key, "201", "2");
        ProductListActivity activity = search(key);
        SearchAdapter adapter = adapter(activity);
        assertEquals(2, adapter.getCount());
        String first = Harness.screenText(row(activity, 0)) + Harness.screenText(row(activity, 1));
        assertTrue(first, first.contains("杭州挖机" + key) && first.contains("[钻石]") && first.contains("查看其它1个产品"));

        // The 出售 tile keeps to products for sale.
        SearchAdapter sale = adapter(search(key, "ProType", "出售"));
        assertEquals(1, sale.getCount());
        assertEquals(psl, ((Map<?, ?>) sale.getItem(0)).get("SysID"));

        // The city tab: 浙江 (after 全国, 北京, 广东, 上海), then 杭州.
        ExpandTabView tabs = (ExpandTabView) activity.findViewById(R.id.etvScreen);
        tabs.getChildAt(0).performClick();
        ListView groups = (ListView) cityPanel(activity, 0).findViewById(R.id.listView);
        groups.performItemClick(null, 4, 4);
        ListView children = (ListView) cityPanel(activity, 0).findViewById(R.id.listView2);
        children.performItemClick(null, 1, 1);
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        assertEquals("杭州", tabs.getTitle(0));
        assertEquals(1, adapter.getCount());
        assertEquals(etp, ((Map<?, ?>) adapter.getItem(0)).get("SysID"));

        // The class tab: 车辆 then 货车 finds nobody in 杭州.
        tabs.getChildAt(1).performClick();
        ((ListView) cityPanel(activity, 1).findViewById(R.id.listView)).performItemClick(null, 2, 2);
        ((ListView) cityPanel(activity, 1).findViewById(R.id.listView2)).performItemClick(null, 1, 1);
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        assertEquals(0, adapter.getCount());

        // Paging: 12 members match a new key; pulling up loads the next page of the unfiltered search.
        for (int i = 0; i < 12; i++) {
            ProductFixture.product(ProductFixture.member("m" + i + key, "1", "1", ""), "q" + key, "301", "1");
        }
        ProductListActivity paged = search("q" + key);
        assertEquals(10, adapter(paged).getCount());
        pullUp(paged);
        Harness.waitFor(() -> !ProductFixture.busy(paged));
        assertEquals(12, adapter(paged).getCount());
    }

    private static View cityPanel(ProductListActivity activity, int index) throws Exception {
        Field f = ProductListActivity.class.getDeclaredField("mViewArray");
        f.setAccessible(true);
        return (View) ((java.util.List<?>) f.get(activity)).get(index);
    }

    @SuppressWarnings("unchecked")
    private static void pullUp(ProductListActivity activity) throws Exception {
        PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.lvMyList);
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list)).onPullUpToRefresh(list);
    }

    @Test
    public void contactsTheFirstFiveResults() throws Exception {
        for (int i = 0; i < 6; i++) {
            ProductFixture.product(ProductFixture.member("供应商" + i + key, "2", "1", ""), "z" + key, "101", "1");
        }
        ProductListActivity activity = search(key);
        activity.findViewById(R.id.tvZdlx).performClick();
        confirm();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getStringExtra("Ids").split(",").length);
        assertEquals(5, next.getStringExtra("Names").split(",").length);
    }

    @Test
    public void freeContactStopsAtFivePicks() throws Exception {
        for (int i = 0; i < 6; i++) {
            ProductFixture.product(ProductFixture.member("厂家" + i + key, "2", "1", ""), "z" + key, "101", "1");
        }
        ProductListActivity activity = search(key);
        activity.findViewById(R.id.tvZylx).performClick();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            CheckBox cb = (CheckBox) row(activity, i).findViewById(R.id.cb);
            assertEquals(View.VISIBLE, cb.getVisibility());
            cb.setChecked(true);
            if (i < 5) ids.append(((Map<?, ?>) adapter(activity).getItem(i)).get("SysID")).append(',');
            else assertTrue(!cb.isChecked());
        }
        assertEquals("一次选择不能超过5个", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.tvEnter).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ids.toString(), next.getStringExtra("Ids"));
    }

    @Test
    public void emptyResultHasNobodyToContact() throws Exception {
        ProductListActivity activity = search("none" + key);
        assertEquals(0, adapter(activity).getCount());
        activity.findViewById(R.id.tvZdlx).performClick();
        confirm();
        assertEquals("还没有查询结果", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
