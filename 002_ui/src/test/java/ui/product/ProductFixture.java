package ui.product;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.calverio.GlobalApp;

import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import support.Harness;
import ui.app.InitDateActivity;

/** Members and products in the server replacement, a logged-in member, and the base data tables. */
public final class ProductFixture {
    private static int seq = (int) (System.nanoTime() % 100000);

    private ProductFixture() {
    }

    public static Store store() {
        ReplacementServer server = Harness.server(RuntimeEnvironment.getApplication());
        return server.getStore();
    }

    /** A new member (type 1 person, 2 enterprise) in the server's store; returns its SysID. */
    public static String member(String name, String type, String rank, String city) {
        Store store = store();
        synchronized (store) {
            String id = Long.toString(store.nextId());
            store.insert("users", "SysID", id, "Mobile", "139" + id, "Password", "x", "UserName", name,
                    "ShortName", name, "MemberNo", "2" + id, "MemberType", type, "MemberRank", rank, "City", city,
                    "IsAgent", "0", "IMState", "1", "IMPassword", "p", "HeadPhoto", "", "Signature", "",
                    "OtherType", "", "OtherID", "", "CreateDate", Store.now());
            return id;
        }
    }

    /** A product of owner in the server's store; returns its ProductID. */
    public static String product(String owner, String name, String classId, String type) {
        Store store = store();
        synchronized (store) {
            String id = "p" + (++seq) + "-" + owner;
            store.insert("products", "ProductID", id, "MSysID", owner, "ProductType", type, "ProductName", name,
                    "ClassID", classId, "ProductPrice", "100", "ProductBrand", "B", "ProductUnit", "台", "Remark",
                    "R", "ValidTime", "2030-01-01", "PublishDate", Store.now(), "Photos", "");
            return id;
        }
    }

    /** The enterprise profile of member id in the server's store. */
    public static void etpInfo(String id, String phone, String mobile, String address) {
        Store store = store();
        synchronized (store) {
            store.insert("etpinfo", "MSysID", id, "EtpType", "1", "Intelligence", "", "EtpRegCapital", "100",
                    "EtpRegYear", "2010", "EtpMainPage", "", "EtpWeixin", "", "EtpEngage", "设备", "Phone", phone,
                    "Mobile", mobile, "Address", address, "EContext", "", "ModifyDate", Store.now(), "City", "330100",
                    "EtpName", row("users", "SysID", id).get("UserName"));
        }
    }

    /** Clicks the screen's "more" button and the popup menu item with that id. */
    public static void menu(android.app.Activity activity, int itemId) {
        activity.findViewById(com.zaldevel.jzplatform.R.id.tvMore).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    public static Map<String, String> row(String table, String key, String value) {
        Store store = store();
        synchronized (store) {
            return store.find(table, key, value);
        }
    }

    /** Writes the preferences that the app's login writes for this member. */
    public static void login(String sysId) {
        Map<String, String> u = row("users", "SysID", sysId);
        GlobalApp.getGlobalApp().SaveLoginInfo(new String[] {sysId, u.get("UserName"), u.get("Mobile"),
                u.get("MemberNo"), u.get("MemberType"), u.get("MemberRank"), u.get("ShortName"), "0", "1", "p",
                u.get("City")}, u.get("Mobile"));
    }

    /** Fills the local city and class tables from the server, as the app's first start does. */
    public static void baseData() throws Exception {
        store();
        final Activity init = Robolectric.buildActivity(InitDateActivity.class).setup().get();
        Harness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return init.isFinishing();
            }
        });
    }

    /** A small picture stored in the OSS stand-in under key (as an earlier upload would have left it). */
    public static void ossPicture(String key) throws Exception {
        java.io.File f = new java.io.File(System.getProperty("oss.standin.dir"), key);
        f.getParentFile().mkdirs();
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Whether the screen's progress dialog is showing. */
    public static boolean busy(com.zaldevel.baseclass.BaseActivity activity) throws Exception {
        java.lang.reflect.Field f = com.zaldevel.baseclass.BaseActivity.class.getDeclaredField("progress");
        f.setAccessible(true);
        android.app.Dialog d = (android.app.Dialog) f.get(activity);
        return d != null && d.isShowing();
    }

    /** Runs the main looper with the clock moving (for delayed posts such as the request-cache replay). */
    public static void waitTimed(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }
}
