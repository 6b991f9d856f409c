/*
 * Shared fixtures and helpers for the member UI tests, run under Robolectric. start() runs before
 * each test and takes the application and the Harness server's store. member and enterprise then
 * insert users and profile rows, and a login member also becomes me. The view helpers run the main
 * looper after acting, so posted work is done before the next assertion. oss, local and uploaded
 * map keys to files in the server's OSS directory and in the app's common directory, and replay
 * advances the looper until the request queue is empty.
 */
package ui.member;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.commutils.SerializableList;
import com.zaldevel.server.Store;

import data.database.RequestCacheDBUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import support.Harness;

/** Shared set-up of the member tests: server, members, the photo picker's answer, the queue replay. */
@RunWith(RobolectricTestRunner.class)
public abstract class MemberTestBase {
    /**
     * app and store are reset in start() for every test; me stays null until a member is created
     * with login true.
     */
    GlobalApp app;
    Store store;
    String me;

    @Before
    public void start() {
        app = (GlobalApp) RuntimeEnvironment.getApplication();
        store = Harness.server(app).getStore();
    }

    /** A member on the server; with login, the preferences that the app's login writes. */
    String member(String type, String name, boolean login) {
        // Ids come from store.nextId, so every member gets fresh derived values: id "5" gives
        // mobile "1395" and member number "85".
        String id = Long.toString(store.nextId());
        store.insert("users", "SysID", id, "Mobile", "139" + id, "UserName", name, "ShortName", name,
                "MemberNo", "8" + id, "MemberType", type);
        if (login) {
            // The first five slots carry the id, name, mobile, member number and type just
            // inserted, matching the users row.
            app.SaveLoginInfo(new String[] {id, name, "139" + id, "8" + id, type, "1", name, "0", "1", "p", ""}, "139" + id);
            // me always follows the latest member created with login, so a second login replaces
            // the first.
            me = id;
        }
        return id;
    }

    /** An enterprise member with a saved profile, photo, qualification image and two evaluations (80, 100). */
    String enterprise(boolean login) throws Exception {
        String id = member("2", "甲公司", login);
        // ShortName is changed after the insert, so the short name differs from the full name on
        // the enterprise pages.
        store.user(id).put("ShortName", "甲");
        store.insert("etpinfo", "MSysID", id, "EtpName", "甲公司", "Intelligence", "甲级资质", "Phone", "0571888",
                "Mobile", "13900002222");
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "p" + id + ".jpg_");
        store.insert("photos", "MSysID", id, "Kind", "intelligence", "FileName", "z" + id + ".jpg_");
        // Three keys: the photo, the qualification image and that image's key with an "s" suffix.
        oss("member/" + id + "/p" + id + ".jpg_", "member/" + id + "/z" + id + ".jpg_", "member/" + id + "/z" + id + ".jpg_s");
        for (String t : new String[] {"80", "100"}) {
            // EvalSysID is prefixed with the total ("80" + id, "100" + id), keeping the two rows
            // apart; both are from evaluator "2".
            store.insert("evals", "EvalSysID", t + id, "EtpSysID", id, "MSysID", "2", "MName", "客户", "Total", t,
                    "ServicePoints", t, "PricePoints", t, "QualityPoints", t, "Content", "好" + t, "Photos", "");
        }
        return id;
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static Intent intent(Class<?> c, String... extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
        // Extras are read as key/value pairs; an odd count runs past the end of the array and
        // throws.
        for (int i = 0; i < extras.length; i += 2) {
            it.putExtra(extras[i], extras[i + 1]);
        }
        return it;
    }

    static void click(Activity a, int id) {
        // performClick returns true only when the view has a click listener, so the assert catches
        // a dead view; idle then runs the posted main-thread work.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of a list or grid. */
    static void tap(Activity a, int id) {
        ((android.widget.AdapterView<?>) a.findViewById(id)).performItemClick(null, 0, 0);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // The latest dialog shown in the process, whichever screen opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item found by id, then idles so the chosen
        // action runs.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small PNG file standing for a picture on the device. */
    static String picture(String name) throws Exception {
        // An 8×8 PNG written to the cache directory; the same name overwrites an earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Pictures in the OSS stand-in under those keys (as earlier uploads would have left them). */
    static void oss(String... keys) throws Exception {
        for (String key : keys) {
            // Each key becomes a path under the directory named by a system property, which
            // uploaded() reads too.
            File f = new File(System.getProperty("oss.standin.dir"), key);
            // Keys contain slashes, so their parent directories are created before copying.
            f.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(picture("oss.png")).toPath(), f.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static File local(String path) {
        // Downloaded files land under BaseApplication.SDcardCommDir, under the same key the OSS
        // uses.
        return new File(com.zaldevel.baseclass.BaseApplication.SDcardCommDir, path);
    }

    static boolean uploaded(String key) {
        return new File(System.getProperty("oss.standin.dir"), key).isFile();
    }

    /** Picks photos as the screens offer it: the dialog's album entry, then the in-app picker's answer. */
    static Intent pick(Activity a, String... paths) {
        // Item 1 of the photo source dialog is the album entry; its for-result request is answered
        // with the paths as a urlList and returned so tests can check its extras.
        shadowOf(dialog()).clickOnItem(1);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(paths))));
        shadowOf(Looper.getMainLooper()).idle();
        return req;
    }

    /** The latest activity that a screen started for that class. */
    static Intent next(Activity a, Class<?> c) {
        // Intents of other classes are consumed and dropped on the way, so a later next() cannot
        // find them.
        for (Intent it = shadowOf(a).getNextStartedActivity(); it != null; it = shadowOf(a).getNextStartedActivity()) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(c.getName())) {
                return it;
            }
        }
        throw new AssertionError("not started: " + c.getName());
    }

    /** Hands a finished activity's result back to the activity that asked for it. */
    static void answer(Activity from, Activity to) {
        // Takes the next for-result request of from, so the screen under test must have been
        // opened with peek, not get.
        Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(req, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets BootReceiver replay the request queue (a row every 3 s) until it is empty. */
    void replay() throws Exception {
        final RequestCacheDBUtil q = RequestCacheDBUtil.getInstance(app);
        // Each poll moves the main looper clock 3 s ahead, enough for one queued row, until the
        // queue's count is 0.
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return q.getCount() == 0;
        });
    }

    Map<String, String> row(String table, String key, String value) {
        // The read holds the store's lock, so it cannot interleave with other code synchronized on
        // the store.
        synchronized (store) {
            return store.find(table, key, value);
        }
    }
}
