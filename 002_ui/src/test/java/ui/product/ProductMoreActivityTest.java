/*
 * Follows the forum's route into one member's product list and on to a product page. At each step
 * the package manager checks which activity the implicit intent resolves to. The list must show
 * both of the owner's products with their type labels. A row click must pass the product id, the
 * owner id and the score from the forum string on to the search activity.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.app.Application;
import android.content.Intent;

import com.zaldevel.commutils.ForumHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductMoreActivityTest {
    /** The activity that the manifest maps an implicit intent to. */
    static String target(Intent intent) {
        // resolveActivity is called with no flags; activityInfo.name of the match is the full
        // class name compared against below.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void listsOneMembersProductsAndOpensOne() throws Exception {
        String owner = member("设备租赁公司", "2", "1", "");
        String pid = product(owner, "塔吊", "102", "1");
        product(owner, "叉车", "102", "2");

        // The forum's friend page opens it through Zaldevel_ProductMore.
        Application app = RuntimeEnvironment.getApplication();
        // The last #-separated field, 4.5, is expected to come back as the float total extra when
        // a product is opened.
        ForumHelper.OpenProductMore(app, owner + "#设备租赁公司#2#4.5");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductMoreActivity.class.getName(), target(intent));
        ProductMoreActivity activity = Robolectric.buildActivity(ProductMoreActivity.class, intent).setup().get();
        settle(activity);
        assertEquals(2, rows(activity).getCount());
        String shown = Harness.screenText(row(activity, 0)) + Harness.screenText(row(activity, 1));
        assertTrue(shown, shown.startsWith("塔吊 | ￥100 | 台 | 出租 |") && shown.contains("叉车 | ￥100 | 台 | 出售 |"));

        // A row opens the product through Zaldevel_ProSearch.
        list(activity).performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductSearchActivity.class.getName(), target(open));
        // Position 1 is the first data row after the list header, the 塔吊 product, so its pid is
        // what must be passed.
        assertEquals(pid + "|" + owner + "|4.5", open.getStringExtra("proID") + "|" + open.getStringExtra("etpID")
                + "|" + open.getFloatExtra("total", 0));
    }
}
