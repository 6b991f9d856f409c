/*
 * Opens another member's product through the forum helper, as a logged-in viewer. It checks the
 * detail fields, the recorded visit, adding a favourite, the share dialog and calling. The address
 * comes from the etpinfo row and loads separately from the product name, so the test waits until
 * both are filled. The menu actions go through ProductFixture.menu and the More popup.
 */
package ui.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.content.Intent;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchActivityTest {
    @Test
    public void showsAnotherMembersProductWithFavouriteVisitShareAndCall() throws Exception {
        String owner = member("起重设备公司", "2", "1", "330100");
        etpInfo(owner, "0571-1234", "13700002222", "杭州市滨江区");
        String pid = product(owner, "汽车吊", "102", "1");
        String me = member("看客", "1", "1", "");
        login(me);

        // Zaldevel_ProSearch, as ProductMoreActivity and the forum's favourites and history fire it.
        String proId = pid + "#2#起重设备公司#4.5#" + owner;
        ForumHelper.OpenProSearch(RuntimeEnvironment.getApplication(), proId);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductSearchActivity.class.getName(), ProductMoreActivityTest.target(intent));
        ProductSearchActivity activity = Robolectric.buildActivity(ProductSearchActivity.class, intent).setup().get();
        Harness.waitFor(() -> text(activity, R.id.tvCpmc).length() > 0 && text(activity, R.id.tvQydz).length() > 0);
        assertEquals("汽车吊|起重设备公司|杭州市滨江区|4.5分", text(activity, R.id.tvCpmc) + "|"
                + text(activity, R.id.tvQymc) + "|" + text(activity, R.id.tvQydz) + "|" + text(activity, R.id.tvPf));
        // The visit is recorded under the 5-part product id.
        Harness.waitFor(() -> row("browses", "RelateID", proId) != null);

        // Menu item 1 saves the favourite; the row must record the viewer as CreateID with
        // RelateType 2.
        menu(activity, 1);
        Harness.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> fav = row("favorites", "RelateID", proId);
        assertEquals(me + "|2", fav.get("CreateID") + "|" + fav.get("RelateType"));

        // Item 2 shows a loading dialog before the share chooser, hence settle before its title is
        // read.
        menu(activity, 2);
        settle(activity);
        assertEquals("分享到", dialogTitle());

        // Call: office phone and mobile are offered; the mobile one dials.
        activity.findViewById(R.id.rlLxfs).performClick();
        // Choice 1 is the mobile number, and it must start ACTION_CALL with a tel: URI rather than
        // opening the dialer.
        pick(1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13700002222", call.getAction() + " " + call.getData());
    }
}
