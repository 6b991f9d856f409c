package ui.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.forum.R;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import support.Harness;

/** What the forum tests share: users and posts of the replacement, the user's steps, the picker, a clock. */
final class ForumSteps {
    static ReplacementServer server;

    private ForumSteps() {
    }

    /** Logs in a user that the replacement holds (made if new); the device has a location fix. */
    static Application login(String sysId, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = Harness.server(app);
        if (row("users", "SysID", sysId) == null) {
            insert("users", "SysID", sysId, "Mobile", "139" + sysId, "UserName", name, "ShortName", name);
        }
        Harness.login(app, sysId, name, "139" + sysId);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.16);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return app;
    }

    static Map<String, String> insert(String table, String... kv) {
        synchronized (server.getStore()) {
            return server.getStore().insert(table, kv);
        }
    }

    static Map<String, String> row(String table, String key, String value) {
        synchronized (server.getStore()) {
            return server.getStore().find(table, key, value);
        }
    }

    static void section(String id, String name, String admin, String image) {
        insert("sections", "SysID", id, "Name", name, "FContext", name + "的说明", "ImagePath", image,
                "ForumType", "2", "ForumAdmin", admin);
    }

    /** A note made today at that time, as the replacement stores it. */
    static void note(String forum, String id, String by, String title, String time) {
        String at = Store.now().substring(0, 11) + time;
        insert("notes", "SysID", id, "NoteID", "n" + id, "ForumID", forum, "Title", title, "FContext", title + "的内容",
                "ImagePath", "", "Latitude", "0", "CreateDate", at, "ModifyDate", at, "CreateID", by,
                "Creater", server.getStore().displayName(by), "IsImage", "0", "IsEssence", "0", "IsTop", "0");
    }

    /** A reply made today at that time. */
    static void reply(String noteId, String id, String by, String text, String time) {
        insert("replies", "SysID", id, "ReplyID", "r" + id, "NoteID", noteId, "FContext", text, "ImagePath", "",
                "Latitude", "0", "CreateDate", Store.now().substring(0, 11) + time, "CreateID", by,
                "Creater", server.getStore().displayName(by));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String screen(Activity a) {
        return Harness.screenText(a.getWindow().getDecorView());
    }

    static ListView pullList(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** A note thread, as a note list row opens it, once its replies have come. */
    static ShownotelistActivity openThread(String noteId) throws Exception {
        ShownotelistActivity a = start(ShownotelistActivity.class, new Intent().putExtra("SysID", noteId));
        until(() -> listText(pullList(a, R.id.lvReplyNoteList)).contains("1楼"));
        return a;
    }

    /** Like Harness.waitFor, but the main looper's clock moves on too (delayed posts, polls). */
    static void until(Callable<Boolean> condition) throws Exception {
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }

    /** The laid-out list row whose texts hold that text. */
    static View rowWith(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + Harness.screenText(list));
    }

    /** The texts of every row of a list, off screen too (rows made anew by its adapter). */
    static String listText(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(Harness.screenText(list.getAdapter().getView(i, null, list))).append(" / ");
        }
        return sb.toString();
    }

    /** A finger dragging the view by dy pixels (up is negative). */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 30; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, 100, y + dy * i / 30, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /** The file that the OSS stand-in holds under that key. */
    static File oss(String key) {
        return new File(System.getProperty("oss.standin.dir"), key);
    }

    /** A real PNG file, as a camera or the crop tool leaves one. */
    static String png(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** Chooses "from the album" in the photo dialog and answers the picker with new images. */
    static Intent pickPhotos(Activity a, int count) throws Exception {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = next(a);
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            files.add(png(a.getCacheDir() + "/album/" + System.nanoTime() + ".png"));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("urlList", new SerializableList(files)));
        return pick;
    }

    /** Answers the crop intent, writing the cropped image where it asked. */
    static void crop(Activity a) throws Exception {
        Intent crop = next(a);
        png(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }
}
