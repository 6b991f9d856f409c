package ui.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.entity.ProductInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.BitmapUtil;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductViewActivityTest {
    private static String text(ProductViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEditsSharesAndRepublishesOwnProduct() throws Exception {
        String me = ProductFixture.member("本企业", "2", "2", "330100");
        ProductFixture.etpInfo(me, "0571-8888", "13900001111", "杭州市西湖区");
        String pid = ProductFixture.product(me, "履带吊", "102", "2");
        Map<String, String> row = ProductFixture.row("products", "ProductID", pid);
        row.put("Photos", "v.jpg_");
        row.put("PublishDate", "2015-01-01 00:00:00");
        ProductFixture.ossPicture("product/" + me + "/v.jpg_");
        Store store = ProductFixture.store();
        synchronized (store) {
            store.insert("evals", "EvalSysID", "e" + pid, "EtpSysID", me, "MSysID", "2", "Total", "90");
        }

        // Opened from my products, as a row tap there does.
        ProductFixture.login(me);
        MyListActivity list = Robolectric.buildActivity(MyListActivity.class).setup().get();
        Harness.waitFor(() -> !ProductFixture.busy(list));
        ((PullToRefreshListView) list.findViewById(R.id.lvMyList)).getRefreshableView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ProductViewActivity activity = Robolectric.buildActivity(ProductViewActivity.class, intent).setup().get();
        Harness.waitFor(() -> text(activity, R.id.tvQydh).length() > 0 && text(activity, R.id.tvPf).length() > 0
                && text(activity, R.id.tvPp).contains("B"));
        assertEquals("履带吊", text(activity, R.id.tvCpmc));
        assertEquals("0571-8888", text(activity, R.id.tvQydh));
        assertEquals("杭州市西湖区", text(activity, R.id.tvQydz));
        assertEquals("4.5分", text(activity, R.id.tvPf));
        // The photo comes from the OSS stand-in into the owner's folder.
        File photo = new File(BitmapUtil.getOutputMediaFileDir(BaseApplication.SDcardCommDir, "/product/" + me) + "v.jpg_");
        ProductFixture.waitTimed(photo::isFile);

        ProductFixture.menu(activity, 1);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3003, edit.requestCode);
        assertEquals(ProductActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(pid, ((ProductInfo) edit.intent.getSerializableExtra("proInfo")).getProductID());

        ProductFixture.menu(activity, 2);
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        synchronized (store) {
            assertEquals("8", store.find("shares", "RelateID", pid).get("RelateType"));
        }

        ProductFixture.menu(activity, 3);
        ProductFixture.waitTimed(() -> !ProductFixture.row("products", "ProductID", pid).get("PublishDate")
                .startsWith("2015"));
    }
}
