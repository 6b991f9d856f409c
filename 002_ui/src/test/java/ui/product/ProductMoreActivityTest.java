package ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductMoreActivityTest {
    /** The activity that the manifest maps an implicit intent to. */
    static String target(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info.activityInfo.name;
    }

    @Test
    public void listsOneMembersProductsAndOpensOne() throws Exception {
        String owner = ProductFixture.member("设备租赁公司", "2", "1", "");
        String pid = ProductFixture.product(owner, "塔吊", "102", "1");
        ProductFixture.product(owner, "叉车", "102", "2");

        // The forum's friend page opens it through Zaldevel_ProductMore.
        ForumHelper.OpenProductMore(RuntimeEnvironment.getApplication(), owner + "#设备租赁公司#2#4.5");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Zaldevel_ProductMore", intent.getAction());
        assertEquals(ProductMoreActivity.class.getName(), target(intent));
        ProductMoreActivity activity = Robolectric.buildActivity(ProductMoreActivity.class, intent).setup().get();
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.lvMyList)).getRefreshableView();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        assertEquals(2, adapter.getWrappedAdapter().getCount());
        String rows = Harness.screenText(adapter.getWrappedAdapter().getView(0, null, new FrameLayout(activity)))
                + Harness.screenText(adapter.getWrappedAdapter().getView(1, null, new FrameLayout(activity)));
        assertTrue(rows, rows.contains("塔吊") && rows.contains("叉车") && rows.contains("出售"));

        // A row opens the product through Zaldevel_ProSearch.
        int row = "塔吊".equals(((java.util.Map<?, ?>) adapter.getWrappedAdapter().getItem(0)).get("ProductName")) ? 1 : 2;
        list.performItemClick(null, row, row);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("Zaldevel_ProSearch", open.getAction());
        assertEquals(ProductSearchActivity.class.getName(), target(open));
        assertEquals(pid, open.getStringExtra("proID"));
        assertEquals(owner, open.getStringExtra("etpID"));
        assertEquals(4.5f, open.getFloatExtra("total", 0), 0.001);
    }
}
