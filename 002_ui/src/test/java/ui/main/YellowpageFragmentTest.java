/*
 * Drives the yellow-page tab of MainActivity, and FriendDynamicActivity, against the replacement
 * server. setUp registers two members and a friends row, so the second member, me, sees the first
 * member's dynamics. Each test seeds dynamics with dynamics(), opens the tab with start() and
 * waits for rows. It then acts through a row's popup, the comment form or pulls on the list, and
 * checks the screen text. After replayed() lets queued writes reach the server, it also checks the
 * store's tables. host and root must point at the activity and view holding the list before row(),
 * popup() or comment() run.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.HomeFragmentTest.advance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.calverio.GlobalApp;
import support.Harness;
import ui.app.InputFormActivity;
import ui.member.PslSearchActivity;

@RunWith(RobolectricTestRunner.class)
public class YellowpageFragmentTest {
    private ReplacementServer server;
    private Map<String, String> friend;
    private Map<String, String> me;
    private MainActivity main;
    private ActivityController<MainActivity> controller;
    /**
     * Activity that receives the comment form's result: start() makes it MainActivity, and the
     * last test makes it a FriendDynamicActivity.
     */
    private Activity host;
    /**
     * View under which every helper looks up lvMyList, so it must be set before rows(), row() or
     * pull() are used.
     */
    private View root;

    @Before
    public void setUp() {
        server = Harness.server(RuntimeEnvironment.getApplication());
        // friend logs in before me; the empty-feed test shows that the member logged in last is
        // the one the tab loads for.
        friend = HomeFragmentTest.login(server, "10700", "1");
        me = HomeFragmentTest.login(server, "10800", "2");
        // The store is locked for each access here, as in every other store access in these tests.
        synchronized (server.getStore()) {
            // This friends row, owned by me and naming friend as FriendID, is what puts friend's
            // dynamics into me's feed.
            server.getStore().insert("friends", "MSysID", me.get("SysID"), "FriendID", friend.get("SysID"));
        }
    }

    /**
     * Inserts n dynamics of friend with ids d<SysID>-1 to d<SysID>-n, all with the same photos
     * value (names joined by ';', empty for none), and returns the last id; n=11 returns
     * d<SysID>-11, the dynamic the feed shows on top.
     */
    private String dynamics(int n, String photos) {
        synchronized (server.getStore()) {
            for (int i = 1; i <= n; i++) {
                server.getStore().insert("dynamics", "DynamicID", "d" + friend.get("SysID") + "-" + i,
                        "MSysID", friend.get("SysID"), "MTitle", "动态" + i, "MContext", "内容" + i,
                        "Photos", photos, "CreateDate", Store.now());
            }
        }
        return "d" + friend.get("SysID") + "-" + n;
    }

    /**
     * Creates, starts and resumes MainActivity, switches to the yellow-page tab by clicking its
     * radio button, and keeps the tab fragment's view as root.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        host = main = controller.get();
        main.findViewById(R.id.rbTabYellowpage).performClick();
        root = tab();
    }

    /**
     * Looked up afresh on each call, so callers get the fragment's current view rather than the
     * one kept in root.
     */
    private View tab() {
        return main.getSupportFragmentManager().findFragmentById(R.id.TabYellowpage).getView();
    }

    private PullToRefreshListView feed() {
        return (PullToRefreshListView) root.findViewById(R.id.lvMyList);
    }

    /**
     * Counts data rows only: the adapter's count minus header and footer views, so 12 items with
     * one header and one footer give 10; it is 0 while the list has no adapter.
     */
    private int rows() {
        ListView lv = feed().getRefreshableView();
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The first dynamic's row as the list shows it now. */
    private View row() {
        // Advances first so pending work lands; the row is the first child that has a share icon,
        // which skips header views.
        advance(50);
        ListView lv = feed().getRefreshableView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).findViewById(R.id.ivShare) != null) return lv.getChildAt(i);
        }
        throw new AssertionError("no row");
    }

    /** Opens the row's praise/comment/share popup and taps one of its entries. */
    private void popup(int entry) {
        row().findViewById(R.id.ivShare).performClick();
        // The popup is taken as the latest PopupWindow the application shadow saw, so it must be
        // the one the share icon just opened.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Comments on the first row through InputFormActivity, whose result the host hands on. */
    private void comment(String text) {
        popup(R.id.llEval);
        // Takes the intent the popup started for result from host, runs InputFormActivity with it,
        // types and confirms, then hands the form's result intent back to host as RESULT_OK.
        Intent form = shadowOf(host).getNextStartedActivityForResult().intent;
        InputFormActivity input = Robolectric.buildActivity(InputFormActivity.class, form).setup().get();
        ((EditText) input.findViewById(R.id.etContent)).setText(text);
        input.findViewById(R.id.btnEnter).performClick();
        shadowOf(host).receiveResult(form, Activity.RESULT_OK, shadowOf(input).getResultIntent());
    }

    /** Lets BootReceiver replay the queued writes until the replacement holds what cond asks. */
    private void replayed(Callable<Boolean> cond) throws Exception {
        // Polls at most 100 rounds; each round calls advance(3100) and sleeps 50 ms of real time
        // so background threads can deliver, and the final assert fails the test if cond is still
        // false.
        for (int i = 0; i < 100 && !cond.call(); i++) {
            advance(3100);
            Thread.sleep(50);
        }
        assertTrue(cond.call());
    }

    private List<Map<String, String>> stored(String table, String dynamicId) {
        synchronized (server.getStore()) {
            return server.getStore().findAll(table, "DynamicID", dynamicId);
        }
    }

    /** A finger dragging the list down from its top, or up at its end. */
    private void pull(boolean down) {
        PullToRefreshListView v = feed();
        // Scrolls 50 steps of 200 px to the top (down) or to the end (up) first, so the gesture
        // starts at the edge the refresh listens at.
        for (int i = 0; i < 50; i++) v.getRefreshableView().scrollListBy(down ? -200 : 200);
        long t = SystemClock.uptimeMillis();
        // The finger lands 20 px inside the edge it pulls from and moves in 10 steps of 30 px, 300
        // px in all, with events 10 ms apart, then lifts at t+200.
        float y = down ? 20 : v.getHeight() - 20;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            y += down ? 30 : -30;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, y, 0));
    }

    @Test
    public void feedPagesUpToTheLastPageAndRefreshes() throws Exception {
        // Eleven dynamics fill one page of ten and leave one for the next page; p1s is put in
        // storage as the thumbnail of photo p1.
        dynamics(11, "p1");
        HomeFragmentTest.ossFile("dynamic/" + friend.get("SysID") + "/p1s");
        start();
        Harness.waitFor(() -> rows() == 10);
        // The thumbnail is downloaded into the app's common directory under the same relative path
        // it has in storage.
        File thumb = new File(GlobalApp.SDcardCommDir, "dynamic/" + friend.get("SysID") + "/p1s");
        Harness.waitFor(thumb::exists);
        // The top row starts with the author's short name as login created it, then the title and
        // content of dynamic 11.
        assertTrue(Harness.screenText(row()).startsWith("简" + friend.get("SysID") + " | 动态11 | 内容11"));
        // Pulling up at the end loads the second page, which holds the one remaining row.
        pull(false);
        Harness.waitFor(() -> rows() == 11);
        // Past the last page: nothing is added and the refresh ends.
        pull(false);
        Harness.waitFor(() -> !feed().isRefreshing());
        assertEquals(11, rows());
        // Pulling down from the top reloads from the first page, which brings the count back to
        // 10.
        pull(true);
        Harness.waitFor(() -> rows() == 10 && !feed().isRefreshing());
    }

    @Test
    public void emptyFeedThenAnotherLoginReloadsOnResume() throws Exception {
        // A third member with no friends row logs in last, so the feed loads empty although friend
        // has a dynamic.
        dynamics(1, "");
        HomeFragmentTest.login(server, "10900", "1");
        start();
        Harness.waitFor(() -> !feed().isRefreshing());
        advance(500);
        assertEquals(0, rows());
        // Saving me's login and cycling pause and resume makes the tab reload for me, who does see
        // friend's dynamic.
        HomeFragmentTest.saveLogin(me);
        controller.pause().resume();
        Harness.waitFor(() -> rows() == 1);
    }

    @Test
    public void praiseAndUnpraiseReachTheServer() throws Exception {
        String id = dynamics(1, "");
        start();
        Harness.waitFor(() -> rows() == 1);
        // The praise shows me's name on the row at once, but the server gets it only when the
        // queued write is replayed; praising again removes the name, first on screen and then on
        // the server.
        popup(R.id.llPraise);
        assertTrue(Harness.screenText(row()).contains("简" + me.get("SysID")));
        replayed(() -> stored("dynamicpraise", id).size() == 1);
        popup(R.id.llPraise);
        assertTrue(!Harness.screenText(row()).contains("简" + me.get("SysID")));
        replayed(() -> stored("dynamicpraise", id).isEmpty());
    }

    @Test
    public void commentThroughTheInputFormThenDeleteIt() throws Exception {
        String id = dynamics(1, "");
        start();
        Harness.waitFor(() -> rows() == 1);
        comment("不错");
        // The comment is on the row before the queued write has reached the dynamicevals table.
        assertTrue(Harness.screenText(row()).contains("简" + me.get("SysID") + "： | 不错"));
        replayed(() -> stored("dynamicevals", id).size() == 1);
        assertEquals("不错", stored("dynamicevals", id).get(0).get("Content"));

        // The first comment view inside llEval; its second child is the part that asks for delete
        // confirmation.
        ViewGroup comment = (ViewGroup) ((ViewGroup) row().findViewById(R.id.llEval)).getChildAt(0);
        comment.getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // advance(0) runs what the confirm posted; with its only comment gone, llEval is hidden.
        advance(0);
        assertEquals(View.GONE, row().findViewById(R.id.llEval).getVisibility());
        replayed(() -> stored("dynamicevals", id).isEmpty());
    }

    @Test
    public void shareADynamic() throws Exception {
        String id = dynamics(1, "");
        start();
        Harness.waitFor(() -> rows() == 1);
        // Share records are cleared so that get(0) below is this test's share.
        ShareSDK.clearShareRecords();
        popup(R.id.llShare);
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Taps the first entry of the chooser; the share is recorded both by ShareSDK and as a
        // shares row on the server, and that row's SysID ends the shared url.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Map<String, String> share = ShareSDK.getShareRecords().get(0);
        Map<String, String> stored;
        synchronized (server.getStore()) {
            stored = server.getStore().find("shares", "RelateID", id);
        }
        assertEquals("9", stored.get("RelateType"));
        assertEquals(me.get("SysID"), stored.get("ShareID"));
        assertEquals("QQ", share.get("platform"));
        assertEquals("http://share.example/index.php/Home/Share/index/pid/" + stored.get("SysID") + ".html", share.get("url"));
        assertEquals("动态1", share.get("title"));
    }

    @Test
    public void photosOpenInThePlayerAndTheAuthorsPage() throws Exception {
        String dir = "dynamic/" + friend.get("SysID") + "/";
        // Both photos and their thumbnails (name plus s) are put in storage, and the dynamic lists
        // them as p1;p2.
        for (String k : new String[] {"p1", "p1s", "p2", "p2s"}) HomeFragmentTest.ossFile(dir + k);
        dynamics(1, "p1;p2");
        start();
        Harness.waitFor(() -> rows() == 1 && row().findViewById(R.id.iv2).getVisibility() == View.VISIBLE);
        row().findViewById(R.id.iv2).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagePlayerActivity.class.getName(), play.getComponent().getClassName());
        // Tapping the second photo opens the player at index 1, and running the player downloads
        // the full-size p2.
        assertEquals(1, play.getIntExtra("index", 0));
        Robolectric.buildActivity(ImagePlayerActivity.class, play).setup();
        File full = new File(GlobalApp.SDcardCommDir, dir + "p2");
        Harness.waitFor(full::exists);

        // Tapping the author's name opens PslSearchActivity for friend's SysID.
        row().findViewById(R.id.tvName).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(PslSearchActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(friend.get("SysID"), page.getStringExtra("mSysId"));
    }

    @Test
    public void friendsAndChatShortcutsOrInstallTheBundledForum() throws Exception {
        start();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tab().findViewById(R.id.ckbFriend).performClick();
        // Without the forum package installed, the friends shortcut writes the bundled apk into
        // the download directory and starts an install view of it.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(GlobalApp.SDcardCommDir, "download/ZaldevelForum.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(apk.length() > 0);

        // Once the package manager knows the forum package, both shortcuts start intents with
        // their own actions instead.
        shadowOf(main.getPackageManager()).addPackage("com.zaldevel.forum");
        tab().findViewById(R.id.ckbFriend).performClick();
        assertEquals("Forum_MyFriend", shadowOf(main).getNextStartedActivity().getAction());
        tab().findViewById(R.id.ckbMessage).performClick();
        assertEquals("Forum_MyChat", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void friendDynamicActivityTakesItsCommentResultItself() throws Exception {
        // Nothing in the app starts this screen; it is started here the plain way.
        String id = dynamics(1, "");
        // FriendDynamicActivity is its own host here, so comment() hands the form result to it
        // directly, and the comment still reaches the server after replay.
        host = Robolectric.buildActivity(FriendDynamicActivity.class).setup().get();
        root = host.getWindow().getDecorView();
        Harness.waitFor(() -> rows() == 1);
        comment("好");
        replayed(() -> stored("dynamicevals", id).size() == 1);
    }
}
