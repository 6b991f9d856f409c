package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import data.adapter.DynamicAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import support.Harness;
import ui.app.InputFormActivity;

public class DynamicTest extends MemberTestBase {

    /** A dynamic of that member on the server, with a photo (in the OSS stand-in) and one comment. */
    String dynamic(String owner, String commenter) throws Exception {
        String did = "D" + store.nextId();
        store.insert("dynamics", "DynamicID", did, "MSysID", owner, "MTitle", "标题" + did, "MContext", "内容",
                "Photos", "f.jpg_", "CreateDate", Store.now());
        store.insert("dynamicevals", "EvalSysID", "E" + did, "DynamicID", did, "MSysID", commenter, "MName", "评论人",
                "MType", "1", "Content", "不错", "CreateDate", Store.now());
        oss("dynamic/" + owner + "/f.jpg_s");
        return did;
    }

    static DynamicAdapter adapter(View list) {
        return (DynamicAdapter) ((android.widget.HeaderViewListAdapter) ((com.handmark.pulltorefresh.library.PullToRefreshListView) list)
                .getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** A row as the list draws it. */
    static View row(View list, int position) {
        return adapter(list).getView(position, null, (ViewGroup) list);
    }

    DynamicActivity mine() throws Exception {
        member("2", "我公司", true);
        dynamic(me, "2");
        final DynamicActivity a = open(DynamicActivity.class, intent(DynamicActivity.class));
        Harness.waitFor(() -> adapter(a.findViewById(R.id.lvMyList)).getCount() == 1);
        return a;
    }

    /** J15: my dynamics are listed with their comment and their downloaded thumbnail. */
    @Test
    public void myDynamicsAreListed() throws Exception {
        final DynamicActivity a = mine();
        final File thumb = new File(com.zaldevel.baseclass.BaseApplication.SDcardCommDir, "dynamic/" + me + "/f.jpg_s");
        Harness.waitFor(thumb::isFile);
        View row = row(a.findViewById(R.id.lvMyList), 0);
        String shown = Harness.screenText(row);
        assertTrue(shown, shown.contains("内容") && shown.contains("评论人：") && shown.contains("不错"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv1).getVisibility());
    }

    /** J16 and its checks: an empty post is refused, the picker is offered the free slots only and extra picks are dropped; the post is queued with its photos and put at the top. */
    @Test
    public void publishDynamicWithPhotos() throws Exception {
        final DynamicActivity a = mine();
        click(a, R.id.tvAdd);
        AddDynamicActivity add = open(AddDynamicActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        click(add, R.id.tvEnter);
        assertEquals("您还没有填入任何内容哦", ShadowToast.getTextOfLatestToast());
        click(add, R.id.rl1);
        assertEquals(3, pick(add, picture("a.png"), picture("b.png")).getIntExtra("MaxPhotoNum", 0));
        click(add, R.id.rl3);
        assertEquals(1, pick(add, picture("c.png"), picture("d.png")).getIntExtra("MaxPhotoNum", 0));
        assertEquals("最多只能选择3张", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etContent)).setText("新品到货");
        click(add, R.id.tvEnter);
        Harness.waitFor(add::isFinishing);
        answer(a, add);
        assertEquals("新品到货", adapter(a.findViewById(R.id.lvMyList)).getItem(0) instanceof Map
                ? ((Map<?, ?>) adapter(a.findViewById(R.id.lvMyList)).getItem(0)).get("MTitle") : null);
        replay();
        Map<String, String> d = null;
        synchronized (store) {
            for (Map<String, String> r : store.findAll("dynamics", "MSysID", me)) {
                d = r.get("MContext").equals("新品到货") ? r : d;
            }
        }
        String[] photos = d.get("Photos").split(";");
        assertEquals(3, photos.length);
        assertTrue(new File(System.getProperty("oss.standin.dir"), "dynamic/" + me + "/" + photos[2] + "s").isFile());
    }

    /** J20: delete mode, confirm, the row goes and the server deletes the dynamic. */
    @Test
    public void deleteOwnDynamic() throws Exception {
        final DynamicActivity a = mine();
        String did = (String) ((Map<?, ?>) adapter(a.findViewById(R.id.lvMyList)).getItem(0)).get("DynamicID");
        click(a, R.id.tvDel);
        View row = row(a.findViewById(R.id.lvMyList), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lldel).getVisibility());
        row.findViewById(R.id.lldel).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter(a.findViewById(R.id.lvMyList)).getCount());
        replay();
        assertNull(row("dynamics", "DynamicID", did));
    }

    /** J19: the dynamic's author deletes a comment on it. */
    @Test
    public void deleteComment() throws Exception {
        final DynamicActivity a = mine();
        View row = row(a.findViewById(R.id.lvMyList), 0);
        LinearLayout comment = (LinearLayout) ((LinearLayout) row.findViewById(R.id.llEval)).getChildAt(0);
        comment.getChildAt(1).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = Harness.screenText(row(a.findViewById(R.id.lvMyList), 0));
        assertTrue(shown, !shown.contains("不错"));
        String did = (String) ((Map<?, ?>) adapter(a.findViewById(R.id.lvMyList)).getItem(0)).get("DynamicID");
        replay();
        assertNull(row("dynamicevals", "DynamicID", did));
    }

    /** J17 and J18: Zaldevel_MyDynamic opens one member's dynamics under its name; praise, comment and share one. */
    @Test
    public void memberDynamicsPraiseCommentShare() throws Exception {
        String owner = member("2", "丁公司", false);
        member("1", "路人", true);
        String did = dynamic(owner, owner);
        ForumHelper.OpenDynamic(app, owner);
        final DynamicListActivity a = open(DynamicListActivity.class, shadowOf(app).getNextStartedActivity()
                .setClass(app, DynamicListActivity.class));
        final View list = a.findViewById(R.id.lvMyList);
        Harness.waitFor(() -> text(a, R.id.tvName).equals("丁公司") && adapter(list).getCount() == 1);
        click(a, R.id.RlName);
        assertEquals(owner, next(a, EtpSearchActivity.class).getStringExtra("mSysId"));

        row(list, 0).findViewById(R.id.ivShare).performClick();
        popup().getContentView().findViewById(R.id.llPraise).performClick();
        row(list, 0).findViewById(R.id.ivShare).performClick();
        popup().getContentView().findViewById(R.id.llEval).performClick();
        InputFormActivity in = open(InputFormActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
        ((EditText) in.findViewById(R.id.etContent)).setText("赞一个");
        click(in, R.id.btnEnter);
        answer(a, in);
        String shown = Harness.screenText(row(list, 0));
        assertTrue(shown, shown.contains("路人") && shown.contains("赞一个"));
        row(list, 0).findViewById(R.id.ivShare).performClick();
        popup().getContentView().findViewById(R.id.llShare).performClick();
        Harness.waitFor(() -> row("shares", "ShareID", me) != null);
        assertEquals("9", row("shares", "ShareID", me).get("RelateType"));
        assertEquals(did, row("shares", "ShareID", me).get("RelateID"));
        replay();
        assertEquals(me, row("dynamicpraise", "DynamicID", did).get("MSysID"));
        List<Map<String, String>> evals;
        synchronized (store) {
            evals = store.findAll("dynamicevals", "DynamicID", did);
        }
        assertEquals("赞一个", evals.get(1).get("Content"));
    }

    static PopupWindow popup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
