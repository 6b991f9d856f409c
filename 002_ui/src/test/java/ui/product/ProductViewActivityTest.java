/*
 * Opens an own product from a row of MyListActivity and checks the detail screen, the downloaded
 * photo and the edit, share and republish menu actions. The product is given a photo name and a
 * 2015 publish date. A matching picture is placed in the upload folder and an evals row is added,
 * so each step has something to observe.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import app.entity.ProductInfo;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductViewActivityTest {
    @Test
    public void showsEditsSharesAndRepublishesOwnProduct() throws Exception {
        String me = member("本企业", "2", "2", "330100");
        etpInfo(me, "0571-8888", "13900001111", "杭州市西湖区");
        String pid = product(me, "履带吊", "102", "2");
        Map<String, String> row = row("products", "ProductID", pid);
        row.put("Photos", "v.jpg_");
        row.put("PublishDate", "2015-01-01 00:00:00");
        ossPicture("product/" + me + "/v.jpg_");
        // This single evaluation with Total 90 is what the screen must show as 4.5分.
        store().insert("evals", "EvalSysID", "e" + pid, "EtpSysID", me, "MSysID", "2", "Total", "90");

        // Opened by a row of my products.
        MyListActivity list = MyListActivityTest.open(me);
        // Position 1 is the only data row after the list header, and the intent it starts is used
        // directly to build the view activity.
        list(list).performItemClick(null, 1, 1);
        ProductViewActivity activity = Robolectric.buildActivity(ProductViewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Harness.waitFor(() -> text(activity, R.id.tvQydh).length() > 0 && text(activity, R.id.tvPf).length() > 0);
        assertEquals("履带吊|品牌:B|杭州市西湖区|0571-8888|4.5分", text(activity, R.id.tvCpmc) + "|"
                + text(activity, R.id.tvPp) + "|" + text(activity, R.id.tvQydz) + "|" + text(activity, R.id.tvQydh)
                + "|" + text(activity, R.id.tvPf));
        // The photo is downloaded into the SD-card folder for /product/<owner> under the name from
        // the Photos column. waitTimed moves the clock until the file exists.
        File photo = new File(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product/" + me) + "v.jpg_");
        waitTimed(photo::isFile);

        menu(activity, 1);
        IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // Edit must start ProductActivity for a result with request code 3003, passing the same
        // ProductInfo.
        assertEquals(ProductActivity.class.getName() + "3003", edit.intent.getComponent().getClassName() + edit.requestCode);
        assertEquals(pid, ((ProductInfo) edit.intent.getSerializableExtra("proInfo")).getProductID());

        menu(activity, 2);
        settle(activity);
        assertEquals("分享到", dialogTitle());
        // Sharing records a shares row keyed by the plain ProductID with RelateType 8.
        assertEquals("8", row("shares", "RelateID", pid).get("RelateType"));

        menu(activity, 3);
        // Menu item 3 republishes, which shows once the stored PublishDate no longer starts with
        // 2015.
        waitTimed(() -> !row("products", "ProductID", pid).get("PublishDate").startsWith("2015"));
    }
}
