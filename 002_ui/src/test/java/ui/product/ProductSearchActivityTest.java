package ui.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchActivityTest {
    private static String text(ProductSearchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnotherMembersProductAndRecordsFavouriteVisitAndShare() throws Exception {
        String owner = ProductFixture.member("起重设备公司", "2", "1", "330100");
        ProductFixture.etpInfo(owner, "0571-1234", "13700002222", "杭州市滨江区");
        String pid = ProductFixture.product(owner, "汽车吊", "102", "1");
        ProductFixture.row("products", "ProductID", pid).put("Photos", "s1.jpg_");
        ProductFixture.ossPicture("product/" + owner + "/s1.jpg_");
        String me = ProductFixture.member("看客", "1", "1", "");
        ProductFixture.login(me);

        // Zaldevel_ProSearch, as the forum's favourites and browse lists and ProductMoreActivity fire it.
        ForumHelper.OpenProSearch(RuntimeEnvironment.getApplication(), pid + "#2#起重设备公司#4.5#" + owner);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductSearchActivity.class.getName(), ProductMoreActivityTest.target(intent));
        ProductSearchActivity activity = Robolectric.buildActivity(ProductSearchActivity.class, intent).setup().get();
        Harness.waitFor(() -> text(activity, R.id.tvCpmc).length() > 0 && text(activity, R.id.tvQydz).length() > 0);
        assertEquals("汽车吊", text(activity, R.id.tvCpmc));
        assertEquals("起重设备公司", text(activity, R.id.tvQymc));
        assertEquals("杭州市滨江区", text(activity, R.id.tvQydz));
        assertEquals("4.5分", text(activity, R.id.tvPf));

        // The visit is recorded under the 5-part product id.
        String proId = pid + "#2#起重设备公司#4.5#" + owner;
        Store store = ProductFixture.store();
        Harness.waitFor(() -> {
            synchronized (store) {
                return store.find("browses", "RelateID", proId) != null;
            }
        });

        ProductFixture.menu(activity, 1);
        Harness.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (store) {
            Map<String, String> fav = store.find("favorites", "RelateID", proId);
            assertEquals(me, fav.get("CreateID"));
            assertEquals("2", fav.get("RelateType"));
        }

        ProductFixture.menu(activity, 2);
        Harness.waitFor(() -> !ProductFixture.busy(activity));
        assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Call: both numbers are offered; the mobile one dials.
        activity.findViewById(R.id.rlLxfs).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700002222", call.getData().toString());
    }
}
