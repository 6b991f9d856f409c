/*
 * Covers the member section's dynamics screens: a member's own list, publishing with photos,
 * deleting a dynamic or a comment, and another member's list with praise, comment and share.
 * dynamic() seeds a dynamic with one photo and one comment, and mine() opens DynamicActivity once
 * that dynamic is listed. The static helpers read the list through its DynamicAdapter. Writes are
 * checked in the store only after replay(), and dialogs are confirmed through confirm(), which
 * also runs the main looper.
 */
package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;

import data.adapter.DynamicAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import support.Harness;
import ui.app.InputFormActivity;

public class DynamicTest extends MemberTestBase {

    /** A dynamic of that member on the server, with a photo (in the OSS stand-in) and one comment. */
    String dynamic(String owner, String commenter) throws Exception {
        // The dynamic id is D plus the store's next id, and the comment's id is E plus that; the
        // thumbnail is the photo name plus s, under dynamic/<owner>/.
        String did = "D" + store.nextId();
        store.insert("dynamics", "DynamicID", did, "MSysID", owner, "MTitle", "标题", "MContext", "内容", "Photos", "f.jpg_");
        store.insert("dynamicevals", "EvalSysID", "E" + did, "DynamicID", did, "MSysID", commenter, "MName", "评论人",
                "MType", "1", "Content", "不错");
        oss("dynamic/" + owner + "/f.jpg_s");
        return did;
    }

    static DynamicAdapter adapter(View list) {
        // The pull-to-refresh list wraps the DynamicAdapter in a HeaderViewListAdapter, and
        // unwrapping it gives positions without header offsets.
        return (DynamicAdapter) ((HeaderViewListAdapter) ((PullToRefreshListView) list).getRefreshableView().getAdapter())
                .getWrappedAdapter();
    }

    /** Row 0 as the list draws it, and one value of it. */
    static View row0(View list) {
        // Builds a fresh view for position 0 instead of reading a laid-out child, so it also works
        // before layout.
        return adapter(list).getView(0, null, (ViewGroup) list);
    }

    static Object item0(View list, String key) {
        return ((Map<?, ?>) adapter(list).getItem(0)).get(key);
    }

    /**
     * Adds member 2 as the commenter and returns only once the list holds the one seeded dynamic.
     */
    DynamicActivity mine() throws Exception {
        member("2", "我公司", true);
        dynamic(me, "2");
        final DynamicActivity a = open(DynamicActivity.class, intent(DynamicActivity.class));
        Harness.waitFor(() -> adapter(a.findViewById(R.id.lvMyList)).getCount() == 1);
        return a;
    }

    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the button's handler posted to the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My dynamics are listed with their comment and their downloaded thumbnail. */
    @Test
    public void myDynamicsAreListed() throws Exception {
        final DynamicActivity a = mine();
        // Waits for the thumbnail to reach local storage before iv1's visibility is checked.
        Harness.waitFor(() -> local("dynamic/" + me + "/f.jpg_s").isFile());
        View row = row0(a.findViewById(R.id.lvMyList));
        String shown = Harness.screenText(row);
        assertTrue(shown, shown.contains("内容") && shown.contains("评论人：") && shown.contains("不错"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv1).getVisibility());
    }

    /** An empty post is refused; the picker gets the free slots only and extra picks are dropped; queued with its photos. */
    @Test
    public void publishDynamicWithPhotos() throws Exception {
        final DynamicActivity a = mine();
        click(a, R.id.tvAdd);
        AddDynamicActivity add = open(AddDynamicActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        click(add, R.id.tvEnter);
        assertEquals("您还没有填入任何内容哦", ShadowToast.getTextOfLatestToast());
        click(add, R.id.rl1);
        // Three slots are free at first; after two picks only one is left, so picking two more
        // drops the extra with a toast.
        assertEquals(3, pick(add, picture("a.png"), picture("b.png")).getIntExtra("MaxPhotoNum", 0));
        click(add, R.id.rl3);
        assertEquals(1, pick(add, picture("c.png"), picture("d.png")).getIntExtra("MaxPhotoNum", 0));
        assertEquals("最多只能选择3张", ShadowToast.getTextOfLatestToast());
        type(add, R.id.etContent, "新品到货");
        click(add, R.id.tvEnter);
        Harness.waitFor(add::isFinishing);
        // answer() passes the add screen's result to a, and the new dynamic shows at row 0 before
        // any replay.
        answer(a, add);
        assertEquals("新品到货", item0(a.findViewById(R.id.lvMyList), "MTitle"));
        String did = (String) item0(a.findViewById(R.id.lvMyList), "DynamicID");
        replay();
        // After replay, the server row lists three photo names joined by ';'; the last one and its
        // thumbnail (name plus s) must be uploaded.
        String[] photos = row("dynamics", "DynamicID", did).get("Photos").split(";");
        assertEquals(3, photos.length);
        assertTrue(uploaded("dynamic/" + me + "/" + photos[2]) && uploaded("dynamic/" + me + "/" + photos[2] + "s"));
    }

    /** Delete mode, confirm; the row goes and the server deletes the dynamic. */
    @Test
    public void deleteOwnDynamic() throws Exception {
        final DynamicActivity a = mine();
        String did = (String) item0(a.findViewById(R.id.lvMyList), "DynamicID");
        click(a, R.id.tvDel);
        View row = row0(a.findViewById(R.id.lvMyList));
        // Delete mode gives the row a delete control, and performClick returns true only because a
        // click listener is set on it.
        assertTrue(row.findViewById(R.id.lldel).performClick());
        confirm();
        assertEquals(0, adapter(a.findViewById(R.id.lvMyList)).getCount());
        replay();
        assertNull(row("dynamics", "DynamicID", did));
    }

    /** The dynamic's author deletes a comment on it. */
    @Test
    public void deleteComment() throws Exception {
        final DynamicActivity a = mine();
        View list = a.findViewById(R.id.lvMyList);
        LinearLayout comment = (LinearLayout) ((LinearLayout) row0(list).findViewById(R.id.llEval)).getChildAt(0);
        // The comment's second child is the part that asks the dynamic's author to confirm
        // deleting it.
        comment.getChildAt(1).performClick();
        confirm();
        assertTrue(!Harness.screenText(row0(list)).contains("不错"));
        String did = (String) item0(list, "DynamicID");
        replay();
        assertNull(row("dynamicevals", "DynamicID", did));
    }

    /** Zaldevel_MyDynamic opens one member's dynamics under its name; praise, comment and share one. */
    @Test
    public void memberDynamicsPraiseCommentShare() throws Exception {
        String owner = member("2", "丁公司", false);
        member("1", "路人", true);
        String did = dynamic(owner, owner);
        // The intent ForumHelper starts is retargeted explicitly at DynamicListActivity so
        // Robolectric can build that screen from it.
        ForumHelper.OpenDynamic(app, owner);
        final DynamicListActivity a = open(DynamicListActivity.class, shadowOf(app).getNextStartedActivity()
                .setClass(app, DynamicListActivity.class));
        final View list = a.findViewById(R.id.lvMyList);
        Harness.waitFor(() -> text(a, R.id.tvName).equals("丁公司") && adapter(list).getCount() == 1);
        click(a, R.id.RlName);
        assertEquals(owner, next(a, EtpSearchActivity.class).getStringExtra("mSysId"));
        popup(list, R.id.llPraise);
        popup(list, R.id.llEval);
        InputFormActivity in = open(InputFormActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        type(in, R.id.etContent, "赞一个");
        click(in, R.id.btnEnter);
        answer(a, in);
        String shown = Harness.screenText(row0(list));
        assertTrue(shown, shown.contains("路人") && shown.contains("赞一个"));
        popup(list, R.id.llShare);
        // The share row appears without replay, with the dynamic as RelateID and RelateType 9.
        Harness.waitFor(() -> row("shares", "ShareID", me) != null);
        assertEquals("9|" + did, row("shares", "ShareID", me).get("RelateType") + "|" + row("shares", "ShareID", me).get("RelateID"));
        replay();
        assertEquals(me, row("dynamicpraise", "DynamicID", did).get("MSysID"));
        List<Map<String, String>> evals;
        synchronized (store) {
            evals = store.findAll("dynamicevals", "DynamicID", did);
        }
        // The seeded comment is expected first, so the new comment is at index 1.
        assertEquals("赞一个", evals.get(1).get("Content"));
    }

    /** Row 0's share icon, then that entry of the popup it opens. */
    static void popup(View list, int entry) {
        // Opens the popup from a freshly built row 0, taps the entry in the application's latest
        // PopupWindow, then idles the looper so the tap's posted work runs.
        row0(list).findViewById(R.id.ivShare).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
