/*
 * Robolectric tests of a member's public pages (enterprise and person), the evaluation list and
 * the evaluation form, all run against the server store that MemberTestBase sets up. Each test
 * seeds rows with store.insert and picture files with oss, then opens a screen with open and
 * drives it with click, tap, menu and pick. It then waits with Harness.waitFor until the screen
 * has loaded its data before asserting on view text, started intents or server rows.
 * enterprisePage and personPage build the shared fixtures, and writing flows call replay so the
 * queued requests reach the server before its rows are read.
 */
package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.imagebrowser.ImageBrowserActivity;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import support.Harness;

import ui.product.ProductSearchActivity;

public class MemberPageTest extends MemberTestBase {

    /** A product and a dynamic of that member on the server. */
    void productAndDynamic(String id) {
        // Keys are derived from the member id, so each member gets its own rows: id "5" gives
        // product "P5" and dynamic "D5".
        store.insert("products", "ProductID", "P" + id, "MSysID", id, "ProductType", "2", "ProductName", "钢管", "Photos", "c.jpg_");
        store.insert("dynamics", "DynamicID", "D" + id, "MSysID", id, "MTitle", "开业", "Photos", "d.jpg_");
    }

    /**
     * Row count of a plain ListView's adapter, used inside waitFor conditions to tell when a list
     * has loaded.
     */
    static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    /** An enterprise's public page, opened (as the search rows do) by a logged-in person. */
    EtpSearchActivity enterprisePage() throws Exception {
        // The visitor logs in first, so me is the visitor; enterprise(false) then adds the visited
        // enterprise without changing the login.
        member("1", "访客", true);
        String id = enterprise(false);
        productAndDynamic(id);
        // Puts the product's picture under its key so that the product list can fetch it; the
        // enterprise test later waits for its local copy.
        oss("product/" + id + "/c.jpg_s");
        final EtpSearchActivity a = open(EtpSearchActivity.class, intent(EtpSearchActivity.class, "mSysId", id, "mName", "甲公司"));
        // Member number, rating count and both lists fill in asynchronously, so all four are
        // awaited before the page is returned.
        Harness.waitFor(() -> text(a, R.id.tvExh).length() > 0 && text(a, R.id.tvPjrs).length() > 0
                && count(a, R.id.lvPro) == 1 && count(a, R.id.lvDt) == 1);
        return a;
    }

    PslSearchActivity personPage() throws Exception {
        member("2", "乙公司", true);
        // The viewer is a type "2" member logged in first; the visited person is type "1" and not
        // logged in.
        String id = member("1", "王五", false);
        store.insert("personalinfo", "MSysID", id, "PersonalName", "王五", "Signature", "你好", "Mobile", "13900004444");
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "w.jpg_");
        oss("member/" + id + "/w.jpg_");
        productAndDynamic(id);
        final PslSearchActivity a = open(PslSearchActivity.class, intent(PslSearchActivity.class, "mSysId", id, "mName", "王五"));
        // Besides text and lists, this also waits for the profile photo's local copy under
        // member/<id>/.
        Harness.waitFor(() -> text(a, R.id.tvGxqm).equals("你好") && text(a, R.id.tv_yxh).length() > 0
                && count(a, R.id.lvPro) == 1 && count(a, R.id.lvDt) == 1 && text(a, R.id.tvPjrs).length() > 0
                && local("member/" + id + "/w.jpg_").isFile());
        return a;
    }

    /** Profile (18-field parse), products, dynamics, rating; the visit is recorded as type 1. */
    @Test
    public void enterprisePageShowsEverythingAndRecordsTheVisit() throws Exception {
        EtpSearchActivity a = enterprisePage();
        String id = a.etpInfo.getmSysID();
        // The expected member number is "8" + id, as member() writes it. The expected 4.5分 equals
        // the mean of the two seeded totals, (80 + 100) / 2 = 90, divided by 20.
        assertEquals("甲公司|甲|8" + id + "|4.5分", text(a, R.id.tvQymc) + "|" + text(a, R.id.tvQyjc) + "|"
                + text(a, R.id.tvExh) + "|" + text(a, R.id.tvPf));
        // RelateID is the visited enterprise's id, so this finds the visit row written when the
        // page opened.
        assertEquals("1", row("browses", "RelateID", id).get("RelateType"));
        // The product thumbnail's download finishes before its row is tapped.
        Harness.waitFor(() -> local("product/" + id + "/c.jpg_s").isFile());
        tap(a, R.id.lvPro);
        // next discards non-matching started intents; tapping a product on the enterprise page
        // must pass mType "2".
        assertEquals("2", next(a, ProductSearchActivity.class).getStringExtra("mType"));
        tap(a, R.id.lvDt);
        assertEquals(id, next(a, DynamicListActivity.class).getStringExtra("MSysID"));
    }

    /** Profile, member number, photo, product, dynamic, no rating yet; the visit is recorded as type 7. */
    @Test
    public void personPageShowsEverythingAndRecordsTheVisit() throws Exception {
        PslSearchActivity a = personPage();
        // The person's id is read back from the extra that opened the page.
        String id = a.getIntent().getStringExtra("mSysId");
        // No evaluations are seeded for the person, so the rating line reads 0人评价.
        assertEquals("13900004444|8" + id + "|0人评价", text(a, R.id.tvMobile) + "|" + text(a, R.id.tv_yxh) + "|" + text(a, R.id.tvPjrs));
        tap(a, R.id.lvPro);
        assertEquals("1", next(a, ProductSearchActivity.class).getStringExtra("mType"));
        // Here the browse row is awaited before it is read.
        Harness.waitFor(() -> row("browses", "RelateID", id) != null);
        assertEquals("7", row("browses", "RelateID", id).get("RelateType"));
    }

    /** 收藏 on the enterprise page stores a favourite of type 1. */
    @Test
    public void favouriteEnterprise() throws Exception {
        click(enterprisePage(), R.id.tvMore);
        // Menu item id 1 of the tvMore popup is 收藏 on this page.
        menu(1);
        Harness.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The favourite is looked up by CreateID, the logged-in visitor's id.
        assertEquals("甲公司|1", row("favorites", "CreateID", me).get("Title") + "|" + row("favorites", "CreateID", me).get("RelateType"));
    }

    /** 分享 on the person page posts the share (type 7) and offers the platforms. */
    @Test
    public void sharePerson() throws Exception {
        PslSearchActivity a = personPage();
        click(a, R.id.tvMore);
        menu(2);
        // The share row is keyed by ShareID = me, and the platform dialog must also be showing.
        Harness.waitFor(() -> row("shares", "ShareID", me) != null && dialog() != null && dialog().isShowing());
        assertEquals("7|" + a.getIntent().getStringExtra("mSysId"),
                row("shares", "ShareID", me).get("RelateType") + "|" + row("shares", "ShareID", me).get("RelateID"));
    }

    /** The contact row lists the numbers and calls the chosen one. */
    @Test
    public void callEnterprise() throws Exception {
        EtpSearchActivity a = enterprisePage();
        click(a, R.id.rlLxfs);
        // Choosing item 1 of the number list must start ACTION_CALL with the mobile 13900002222
        // that enterprise() seeds.
        shadowOf(dialog()).clickOnItem(1);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13900002222", call.getAction() + " " + call.getDataString());
    }

    /** A photo opens the image browser; a qualification image opens the player, which fetches and shows it. */
    @Test
    public void openEnterprisePictures() throws Exception {
        EtpSearchActivity a = enterprisePage();
        final String id = a.etpInfo.getmSysID();
        ViewPager vp = (ViewPager) a.findViewById(R.id.vpPic);
        Harness.waitFor(() -> vp.getAdapter().getCount() == 1);
        // The pager may not have built its page yet, so the page is instantiated by hand, giving
        // child 0 to click.
        if (vp.getChildCount() == 0) {
            vp.getAdapter().instantiateItem(vp, 0);
        }
        vp.getChildAt(0).performClick();
        // The imgs extra ends with the photo key seeded by enterprise().
        assertTrue(next(a, ImageBrowserActivity.class).getStringExtra("imgs").endsWith("member/" + id + "/p" + id + ".jpg_"));
        tap(a, R.id.gvZzry);
        Intent play = next(a, ImagePlayerActivity.class);
        // The ossList extra carries the qualification image's key; the player opened with the same
        // intent downloads it.
        assertEquals("member/" + id + "/z" + id + ".jpg_", play.getStringExtra("ossList"));
        final ImagePlayerActivity player = open(ImagePlayerActivity.class, play);
        // The download indicator turning GONE marks the end of the fetch, after which the file
        // must exist under saveDir.
        Harness.waitFor(() -> player.findViewById(com.zaldevel.commutils.R.id.rpbDownload).getVisibility() == View.GONE);
        assertTrue(new File(play.getStringExtra("saveDir"), play.getStringExtra("ossList")).isFile());
    }

    /** The actions that the forum fires (ForumHelper) open their screens; editing with no saved profile shows the preview. */
    @Test
    public void forumActionsOpenMemberScreens() {
        // A logged-in type "2" member; each of the five ForumHelper calls starts one activity on
        // the application.
        member("2", "丙公司", true);
        ForumHelper.OpenEtpInfo(app);
        ForumHelper.OpenEtpSearch(app, me);
        ForumHelper.OpenPrlSearch(app, me);
        ForumHelper.OpenDynamic(app, me);
        ForumHelper.OpenPrlInfo(app);
        Intent it = null;
        // The expected names run in reverse call order, so each getNextStartedActivity call yields
        // the most recent remaining intent; the last one read, and left in it, is OpenEtpInfo's.
        for (String c : new String[] {"PersonalinfoActivity", "DynamicListActivity", "PslSearchActivity",
                "EtpSearchActivity", "EtpinfoActivity"}) {
            it = shadowOf(app).getNextStartedActivity();
            assertEquals("ui.member." + c, app.getPackageManager().resolveActivity(it, 0).activityInfo.name);
        }
        // The form is opened with OpenEtpInfo's intent; with no saved profile it must start the
        // preview and finish itself.
        EtpinfoActivity form = open(EtpinfoActivity.class, it.setClass(app, EtpinfoActivity.class));
        next(form, EtppreviewActivity.class);
        assertTrue(form.isFinishing());
    }

    /** The list's rows, with the pull-to-refresh header and footer (2 more). */
    static ListAdapter rows(Activity a) {
        // Count = data rows + 2, for the pull-to-refresh header and footer.
        return ((PullToRefreshListView) a.findViewById(R.id.lvMyList)).getRefreshableView().getAdapter();
    }

    /** The text of one list row as the screen draws it. */
    static String rowText(Activity a, int position) {
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lvMyList);
        // A fresh row view is built for that position with the refreshable ListView as parent, so
        // its text is what the screen would draw.
        return Harness.screenText(rows(a).getView(position, null, lv.getRefreshableView()));
    }

    /** The list shows the summary and each evaluation; 评价 opens the form for that member. */
    @Test
    public void evaluationListShowsSummaryAndRows() throws Exception {
        member("1", "看客", true);
        String id = enterprise(false);
        final EvalListActivity a = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        // 5 rows = header + footer + summary + the two seeded evaluations; position 1 is the
        // summary, then the evaluations with totals 100 and 80.
        Harness.waitFor(() -> rows(a).getCount() == 5);
        assertTrue(rowText(a, 1).contains("4.5") && rowText(a, 2).contains("好100") && rowText(a, 3).contains("好80"));
        // The loading dialog must have closed once the rows arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(a, R.id.tvEval);
        // 评价 starts the form for a result, with mSysID set to the enterprise's id.
        assertEquals(id, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("mSysID"));
    }

    /** Check: a member with no evaluations shows an empty list and no endless loading dialog. */
    @Test
    public void memberWithNoEvaluations() throws Exception {
        member("1", "看客", true);
        String id = member("2", "新公司", false);
        final EvalListActivity a = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Only the header and footer remain: no summary row and no evaluations.
        assertEquals(2, rows(a).getCount());
        // The 评价 button stays visible even when there is nothing to list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEval).getVisibility());
    }

    /** No score is refused; a score, text, points and a photo are queued and stored. */
    @Test
    public void writeEvaluation() throws Exception {
        member("1", "评价人", true);
        String id = member("2", "被评公司", false);
        final EvalListActivity list = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        click(list, R.id.tvEval);
        // peek leaves the request in the queue, so that answer(list, form) can take it later.
        KhpjActivity form = open(KhpjActivity.class, shadowOf(list).peekNextStartedActivityForResult().intent);
        // Submitting before choosing a satisfaction level must be refused with a toast.
        click(form, R.id.btnEnter);
        assertEquals("您还没有选择满意度哦", ShadowToast.getTextOfLatestToast());
        // llTotal4 gives Total 80 and the seek bar at 70 gives ServicePoints 70, both checked on
        // the server row below.
        click(form, R.id.llTotal4);
        ((SeekBar) form.findViewById(R.id.sbFw)).setProgress(70);
        type(form, R.id.etContent, "很好");
        // rl1 opens the photo source dialog, which pick then answers with one picture.
        click(form, R.id.rl1);
        pick(form, picture("e.png"));
        click(form, R.id.btnEnter);
        Harness.waitFor(form::isFinishing);
        assertEquals("评价成功！稍候即可生效！", ShadowToast.getTextOfLatestToast());
        // The form queues its request; replay drains the queue so the evals row exists on the
        // server.
        replay();
        // The list gets the form's result only after the replay, so its reload sees the new
        // evaluation.
        answer(list, form);
        Map<String, String> ev = row("evals", "EtpSysID", id);
        assertEquals("80|70|很好", ev.get("Total") + "|" + ev.get("ServicePoints") + "|" + ev.get("Content"));
        // The uploaded key is eval/<id>/ plus the stored Photos name plus "s".
        assertTrue(uploaded("eval/" + id + "/" + ev.get("Photos") + "s"));
        // 4 rows = header + footer + summary + the one new evaluation, which sits at position 2.
        Harness.waitFor(() -> rows(list).getCount() == 4);
        assertTrue(rowText(list, 2).contains("很好"));
    }
}
