package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import support.Harness;

public class EvalTest extends MemberTestBase {

    /** The list's rows, with the pull-to-refresh header and footer (2 more). */
    static ListAdapter rows(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.lvMyList)).getRefreshableView().getAdapter();
    }

    /** The text of one list row as the screen draws it. */
    static String rowText(Activity a, int position) {
        PullToRefreshListView lv = (PullToRefreshListView) a.findViewById(R.id.lvMyList);
        return Harness.screenText(rows(a).getView(position, null, lv.getRefreshableView()));
    }

    /** J13: the list shows the summary and each evaluation; 评价 opens the form for that member. */
    @Test
    public void evaluationListShowsSummaryAndRows() throws Exception {
        member("1", "看客", true);
        String id = enterprise(false);
        final EvalListActivity a = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        Harness.waitFor(() -> rows(a).getCount() == 5);
        assertTrue(rowText(a, 1).contains("4.5"));
        assertTrue(rowText(a, 2).contains("好100"));
        assertTrue(rowText(a, 3).contains("好80"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(a, R.id.tvEval);
        assertEquals(id, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("mSysID"));
    }

    /** Check: a member with no evaluations shows an empty list and no endless loading dialog. */
    @Test
    public void memberWithNoEvaluations() throws Exception {
        member("1", "看客", true);
        String id = member("2", "新公司", false);
        final EvalListActivity a = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows(a).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEval).getVisibility());
    }

    /** J14 (and its check): no score is refused; a score, text, points and a photo are queued and stored. */
    @Test
    public void writeEvaluation() throws Exception {
        member("1", "评价人", true);
        String id = member("2", "被评公司", false);
        final EvalListActivity list = open(EvalListActivity.class, intent(EvalListActivity.class, "EtpSysID", id));
        click(list, R.id.tvEval);
        KhpjActivity form = open(KhpjActivity.class, shadowOf(list).peekNextStartedActivityForResult().intent);
        click(form, R.id.btnEnter);
        assertEquals("您还没有选择满意度哦", ShadowToast.getTextOfLatestToast());
        click(form, R.id.llTotal4);
        ((SeekBar) form.findViewById(R.id.sbFw)).setProgress(70);
        ((EditText) form.findViewById(R.id.etContent)).setText("很好");
        click(form, R.id.rl1);
        pick(form, picture("e.png"));
        click(form, R.id.btnEnter);
        Harness.waitFor(form::isFinishing);
        assertEquals("评价成功！稍候即可生效！", ShadowToast.getTextOfLatestToast());
        replay();
        answer(list, form);
        Map<String, String> ev = row("evals", "EtpSysID", id);
        assertEquals("80", ev.get("Total"));
        assertEquals("70", ev.get("ServicePoints"));
        assertEquals("很好", ev.get("Content"));
        assertTrue(new File(System.getProperty("oss.standin.dir"), "eval/" + id + "/" + ev.get("Photos") + "s").isFile());
        Harness.waitFor(() -> rows(list).getCount() == 4);
        assertTrue(rowText(list, 2).contains("很好"));
    }
}
