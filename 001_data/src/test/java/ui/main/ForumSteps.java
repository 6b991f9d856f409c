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

/** What the forum tests share: a logged-in user of the replacement, the photo picker's answers, a clock. */
final class ForumSteps {
    static ReplacementServer server;

    private ForumSteps() {
    }

    /** Starts the replacement and logs in a user that it holds. */
    static Application login(String sysId, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = Harness.server(app);
        synchronized (server.getStore()) {
            if (server.getStore().user(sysId) == null) {
                server.getStore().insert("users", "SysID", sysId, "Mobile", "139" + sysId, "UserName", name,
                        "ShortName", name, "MemberNo", "1" + sysId);
            }
        }
        Harness.login(app, sysId, name, "139" + sysId);
        // the device knows where it is (the platform's geocoder of the host names no address)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.16);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return app;
    }

    /** A note stored in the replacement (created today at hh:mm:ss), as addNotes leaves it. */
    static Map<String, String> note(String forumId, String sysId, String by, String title, String time) {
        String date = Store.now().substring(0, 11) + time;
        synchronized (server.getStore()) {
            return server.getStore().insert("notes", "SysID", sysId, "NoteID", "n" + sysId, "ForumID", forumId,
                    "Title", title, "FContext", title + "的内容", "ImagePath", "", "IssueCity", "", "Latitude", "0",
                    "Longitude", "0", "IssueAddr", "", "CreateDate", date, "ModifyDate", date, "CreateID", by,
                    "Creater", server.getStore().displayName(by), "IsImage", "0", "IsEssence", "0", "IsTop", "0",
                    "ReadNum", "0");
        }
    }

    /** A reply to a note, as addReplyNotes leaves it. */
    static void reply(String noteId, String sysId, String by, String text, String time) {
        synchronized (server.getStore()) {
            server.getStore().insert("replies", "SysID", sysId, "ReplyID", "r" + sysId, "NoteID", noteId,
                    "FContext", text, "ImagePath", "", "IssueCity", "", "Latitude", "0", "Longitude", "0",
                    "CreateDate", Store.now().substring(0, 11) + time, "CreateID", by,
                    "Creater", server.getStore().displayName(by));
        }
    }

    /** Opens a note thread as a note list row does, once its replies have come. */
    static ShownotelistActivity openThread(String noteId) throws Exception {
        final ShownotelistActivity a = Robolectric.buildActivity(ShownotelistActivity.class,
                new Intent().putExtra("SysID", noteId).putExtra("IfAdmin", "0")).setup().get();
        final ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvReplyNoteList)).getRefreshableView();
        until(() -> listText(list).contains("1楼"));
        return a;
    }

    static Map<String, String> row(String table, String key, String value) {
        synchronized (server.getStore()) {
            return server.getStore().find(table, key, value);
        }
    }

    /** Like Harness.waitFor, but the main looper's clock moves on too (delayed posts, polls). */
    static void until(final Callable<Boolean> condition) throws Exception {
        Harness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    /** The list row (laid out) whose texts hold that text; fails when none does. */
    static View rowWith(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Harness.screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + Harness.screenText(list));
    }

    /** The texts of every row of a list (through its adapter, so rows off screen too). */
    static String listText(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(Harness.screenText(list.getAdapter().getView(i, null, list))).append(" / ");
        }
        return sb.toString();
    }

    /** Drags a pull-to-refresh view by dy pixels (up is negative) and lets go, as a finger does. */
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

    /** A real PNG file, as a camera or the crop tool would leave it. */
    static String png(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** Chooses "from the album" in the photo dialog and answers the picker with new image files. */
    static Intent pickPhotos(Activity activity, int count) throws Exception {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        List<String> files = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            files.add(png(activity.getCacheDir() + "/album/" + System.nanoTime() + ".png"));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(files)));
        return pick;
    }

    /** Answers the crop intent that the activity fired, writing the cropped image where it asked. */
    static void crop(Activity activity) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivity();
        png(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }
}
