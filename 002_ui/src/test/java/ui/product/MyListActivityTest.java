package ui.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import app.entity.EtpInfo;
import app.entity.ProductInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.jzplatform.R;

import data.database.ProductDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class MyListActivityTest {
    private static ListView list(MyListActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.lvMyList)).getRefreshableView();
    }

    private static View row(MyListActivity activity, int i) {
        return ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter()
                .getView(i, null, new FrameLayout(activity));
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MyListActivity open(String owner) throws Exception {
        ProductFixture.login(owner);
        MyListActivity activity = Robolectric.buildActivity(MyListActivity.class).setup().get();
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        return activity;
    }

    @Test
    public void listsRepublishesAndAddsOwnProducts() throws Exception {
        String me = ProductFixture.member("我的企业", "2", "1", "");
        String old = ProductFixture.product(me, "挖掘机", "101", "1");
        ProductFixture.row("products", "ProductID", old).put("PublishDate", "2015-01-01 00:00:00");
        ProductFixture.row("products", "ProductID", old).put("Photos", "a.jpg_");
        ProductFixture.ossPicture("product/" + me + "/a.jpg_s");
        ProductFixture.product(me, "起重机", "102", "3");
        MyListActivity activity = open(me);
        assertEquals(2, ProductDBUtil.getInstance(activity).listByMSysID(me).size());
        String screen = Harness.screenText(row(activity, 0)) + Harness.screenText(row(activity, 1));
        assertTrue(screen, screen.contains("挖掘机") && screen.contains("出租/出售") && screen.contains("￥100"));
        // The cover thumbnail comes from the OSS stand-in.
        String photo = ProductDBUtil.getInstance(activity).listByMSysID(me).get(1).get("PhotoPath");
        ProductFixture.waitTimed(() -> new java.io.File(photo + "s").isFile());

        // Republish all: queued, then replayed to the server.
        activity.findViewById(R.id.tvPublish).performClick();
        confirm();
        ProductFixture.waitTimed(() -> !ProductFixture.row("products", "ProductID", old).get("PublishDate")
                .startsWith("2015"));

        // A row opens the product page with the enterprise info.
        list(activity).performItemClick(null, 2, 2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(old, ((ProductInfo) view.getSerializableExtra("proInfo")).getProductID());
        assertTrue(view.hasExtra("etpInfo") && !view.hasExtra("pslInfo"));

        // Add: below five products the form opens.
        activity.findViewById(R.id.tvAdd).performClick();
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        assertEquals(ProductActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletesAProductInDeleteMode() throws Exception {
        String me = ProductFixture.member("个人卖家", "1", "1", "");
        String gone = ProductFixture.product(me, "旧货车", "201", "2");
        MyListActivity activity = open(me);
        activity.findViewById(R.id.tvDel).performClick();
        View row = row(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lldel).getVisibility());
        row.findViewById(R.id.lldel).performClick();
        confirm();
        assertNull(ProductDBUtil.getInstance(activity).listByMSysID(me));
        assertEquals(0, ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter().getCount());
        ProductFixture.waitTimed(() -> ProductFixture.row("products", "ProductID", gone) == null);
    }
}
