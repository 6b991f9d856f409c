/*
 * Checks the logged-in member's own product list. Rows come from products seeded in the server
 * store. The publish button renews the backdated product's PublishDate, and a row click opens
 * ProductViewActivity with the product and company extras. The add button starts ProductActivity,
 * and delete mode removes a product both locally and on the server. open is also used by
 * ProductViewActivityTest, which reaches the view screen through a row of this list.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.content.Intent;
import android.view.View;

import app.entity.ProductInfo;

import com.zaldevel.jzplatform.R;

import data.database.ProductDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class MyListActivityTest {
    /** My products, as the "my" tab opens them for the logged-in member. */
    static MyListActivity open(String owner) throws Exception {
        login(owner);
        MyListActivity activity = Robolectric.buildActivity(MyListActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    @Test
    public void listsRepublishesAndAddsOwnProducts() throws Exception {
        String me = member("我的企业", "2", "1", "");
        String old = product(me, "挖掘机", "101", "1");
        row("products", "ProductID", old).put("PublishDate", "2015-01-01 00:00:00");
        row("products", "ProductID", old).put("Photos", "a.jpg_");
        ossPicture("product/" + me + "/a.jpg_s");
        product(me, "起重机", "102", "3");
        MyListActivity activity = open(me);
        assertEquals(2, rows(activity).getCount());
        // Row 0 is 起重机, the product left with the current PublishDate, not the one backdated to
        // 2015. Its type "3" is shown as 出租/出售.
        assertTrue(Harness.screenText(row(activity, 0)).startsWith("起重机 | ￥100 | 台 | 出租/出售 |"));
        // The cover thumbnail comes from the OSS stand-in.
        String photo = ((Map<?, ?>) rows(activity).getItem(1)).get("PhotoPath") + "s";
        waitTimed(() -> new File(photo).isFile());

        activity.findViewById(R.id.tvPublish).performClick();
        confirm();
        // Republishing shows up as a PublishDate no longer starting with 2015. The write happens
        // later, so it is polled with a moving clock rather than checked at once.
        waitTimed(() -> !row("products", "ProductID", old).get("PublishDate").startsWith("2015"));

        // Position 2, not 1, because the pull-to-refresh header takes position 0 of the ListView.
        // Position 2 is therefore the second data row, the backdated product.
        list(activity).performItemClick(null, 2, 2);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(old, ((ProductInfo) view.getSerializableExtra("proInfo")).getProductID());
        assertTrue(view.hasExtra("etpInfo"));

        activity.findViewById(R.id.tvAdd).performClick();
        settle(activity);
        assertEquals(ProductActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletesAProductInDeleteMode() throws Exception {
        String me = member("个人卖家", "1", "1", "");
        String gone = product(me, "旧货车", "201", "2");
        MyListActivity activity = open(me);
        activity.findViewById(R.id.tvDel).performClick();
        View row = row(activity, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lldel).getVisibility());
        row.findViewById(R.id.lldel).performClick();
        confirm();
        // The local database is expected to give null for the owner once its only product is gone.
        // The server row disappears later, so it is polled.
        assertNull(ProductDBUtil.getInstance(activity).listByMSysID(me));
        assertEquals(0, rows(activity).getCount());
        waitTimed(() -> row("products", "ProductID", gone) == null);
    }
}
