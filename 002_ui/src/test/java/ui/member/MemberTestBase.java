package ui.member;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import app.calverio.GlobalApp;

import com.zaldevel.commutils.SerializableList;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import data.database.RequestCacheDBUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import support.Harness;

/** Shared set-up of the member tests: server, a logged-in member, the photo picker's answer, the queue replay. */
@RunWith(RobolectricTestRunner.class)
public abstract class MemberTestBase {
    GlobalApp app;
    Store store;
    String me;

    @Before
    public void start() {
        app = (GlobalApp) RuntimeEnvironment.getApplication();
        ReplacementServer server = Harness.server(app);
        store = server.getStore();
    }

    /** A member on the server; with login, the preferences that the app's login writes. */
    String member(String type, String name, boolean login) {
        String id = Long.toString(store.nextId());
        store.insert("users", "SysID", id, "Mobile", "139" + id, "Password", "x", "UserName", name, "ShortName", name,
                "MemberNo", "8" + id, "MemberType", type, "MemberRank", "1", "City", "", "IsAgent", "0",
                "IMState", "1", "IMPassword", "p", "HeadPhoto", "", "Signature", "", "CreateDate", Store.now());
        if (login) {
            app.SaveLoginInfo(new String[] {id, name, "139" + id, "8" + id, type, "1", name, "0", "1", "p", ""}, "139" + id);
            me = id;
        }
        return id;
    }

    static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static Intent intent(Class<?> c, Object... extras) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof java.io.Serializable) {
                it.putExtra((String) extras[i], (java.io.Serializable) extras[i + 1]);
            }
        }
        return it;
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A small PNG file standing for a picture on the device. */
    static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Picks photos the way the screens offer it: the dialog's album entry, then the in-app picker's answer. */
    static Intent pick(Activity a, String... paths) {
        shadowOf(dialog()).clickOnItem(1);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(paths))));
        shadowOf(Looper.getMainLooper()).idle();
        return req;
    }

    /** The next activity that a screen started for that class (earlier ones skipped). */
    static Intent next(Activity a, Class<?> c) {
        for (Intent it = shadowOf(a).getNextStartedActivity(); it != null; it = shadowOf(a).getNextStartedActivity()) {
            if (it.getComponent() != null && it.getComponent().getClassName().equals(c.getName())) {
                return it;
            }
        }
        throw new AssertionError("not started: " + c.getName());
    }

    /** Puts a picture into the OSS stand-in under that key (as an earlier upload would have). */
    static void oss(String key) throws Exception {
        File f = new File(System.getProperty("oss.standin.dir"), key);
        f.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(picture("oss.png")).toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** An enterprise member on the server with a saved profile, photo, qualification image and two evaluations. */
    String enterprise(boolean login) throws Exception {
        String id = member("2", "甲公司", login);
        store.user(id).put("ShortName", "甲");
        store.insert("etpinfo", "MSysID", id, "EtpName", "甲公司", "ShortName", "甲", "EtpType", "11,12",
                "Intelligence", "甲级资质", "EtpRegCapital", "500", "EtpRegYear", "2001", "EtpMainPage", "",
                "EtpWeixin", "", "EtpEngage", "钢材", "Phone", "0571888", "Mobile", "13900002222", "Address", "杭州",
                "EContext", "简介", "City", "", "ModifyDate", Store.now());
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "p" + id + ".jpg_");
        store.insert("photos", "MSysID", id, "Kind", "intelligence", "FileName", "z" + id + ".jpg_");
        oss("member/" + id + "/p" + id + ".jpg_");
        oss("member/" + id + "/z" + id + ".jpg_");
        oss("member/" + id + "/z" + id + ".jpg_s");
        for (String t : new String[] {"80", "100"}) {
            store.insert("evals", "EvalSysID", t + id, "EtpSysID", id, "MSysID", "2", "MName", "客户", "Total", t,
                    "ServicePoints", t, "PricePoints", t, "QualityPoints", t, "Content", "好" + t, "Anonymous", "0",
                    "Photos", "", "CreateDate", Store.now());
        }
        return id;
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Hands a started activity's result back to the activity that asked for it. */
    static void answer(Activity from, Activity to) {
        Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(req, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets BootReceiver replay the request queue (3 s a row) until it is empty. */
    void replay() throws Exception {
        final RequestCacheDBUtil q = RequestCacheDBUtil.getInstance(app);
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return q.getCount() == 0;
        });
    }

    Map<String, String> row(String table, String key, String value) {
        synchronized (store) {
            return store.find(table, key, value);
        }
    }
}
