package ui.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import app.calverio.GlobalApp;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import support.Harness;

import ui.app.InitDateActivity;

/** Test data in the server replacement, the logged-in member, and small screen helpers. */
public final class ProductFixture {
    private static int seq;

    public static Store store() {
        return Harness.server(RuntimeEnvironment.getApplication()).getStore();
    }

    /** A new member (type 1 person, 2 enterprise); returns its SysID. */
    public static String member(String name, String type, String rank, String city) {
        Store s = store();
        synchronized (s) {
            String id = Long.toString(s.nextId());
            s.insert("users", "SysID", id, "Mobile", "139" + id, "UserName", name, "ShortName", name, "MemberNo",
                    "2" + id, "MemberType", type, "MemberRank", rank, "City", city);
            return id;
        }
    }

    /** A product of owner; returns its ProductID. */
    public static String product(String owner, String name, String classId, String type) {
        Store s = store();
        synchronized (s) {
            String id = "p" + (++seq) + "-" + owner;
            s.insert("products", "ProductID", id, "MSysID", owner, "ProductType", type, "ProductName", name,
                    "ClassID", classId, "ProductPrice", "100", "ProductBrand", "B", "ProductUnit", "台", "Remark", "R",
                    "ValidTime", "2030-01-01", "PublishDate", Store.now(), "Photos", "");
            return id;
        }
    }

    public static void etpInfo(String id, String phone, String mobile, String address) {
        Store s = store();
        synchronized (s) {
            s.insert("etpinfo", "MSysID", id, "Phone", phone, "Mobile", mobile, "Address", address, "EtpName", "E");
        }
    }

    public static Map<String, String> row(String table, String key, String value) {
        Store s = store();
        synchronized (s) {
            return s.find(table, key, value);
        }
    }

    /** A picture in the OSS stand-in, as an earlier upload would have left it. */
    public static void ossPicture(String key) throws Exception {
        picture(new File(System.getProperty("oss.standin.dir"), key));
    }

    public static File picture(File f) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** The preferences that the app's login writes for this member. */
    public static void login(String id) {
        Map<String, String> u = row("users", "SysID", id);
        GlobalApp.getGlobalApp().SaveLoginInfo(new String[] {id, u.get("UserName"), u.get("Mobile"), u.get("MemberNo"),
                u.get("MemberType"), u.get("MemberRank"), u.get("ShortName"), "0", "1", "p", u.get("City")}, id);
    }

    /** Fills the local city and class tables from the server, as the app's first start does. */
    public static void baseData() throws Exception {
        store();
        Activity init = Robolectric.buildActivity(InitDateActivity.class).setup().get();
        Harness.waitFor(init::isFinishing);
    }

    /** Runs the main looper with the clock moving (the request-cache replay waits 3 s a row). */
    public static void waitTimed(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Waits until the screen's progress dialog is gone. */
    public static void settle(BaseActivity activity) throws Exception {
        Field f = BaseActivity.class.getDeclaredField("progress");
        f.setAccessible(true);
        Harness.waitFor(() -> f.get(activity) == null || !((android.app.Dialog) f.get(activity)).isShowing());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pick(int item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Clicks the screen's "more" button and the popup menu item with that id. */
    public static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.tvMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    public static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.lvMyList)).getRefreshableView();
    }

    /** The list's own adapter (inside the pull-to-refresh header and footer). */
    public static ListAdapter rows(Activity activity) {
        return ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter();
    }

    public static View row(Activity activity, int i) {
        return rows(activity).getView(i, null, new FrameLayout(activity));
    }
}
