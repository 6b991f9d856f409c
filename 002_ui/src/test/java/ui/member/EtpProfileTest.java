package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.entity.EtpInfo;

import com.zaldevel.jzplatform.R;

import data.database.EtpInfoDBUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import support.Harness;

public class EtpProfileTest extends MemberTestBase {

    static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J1 and J12: the preview's 编辑 opens the form; contacts, categories, photos; save is queued and replayed. */
    @Test
    public void editEnterpriseProfileIsSavedAndReplayed() throws Exception {
        member("2", "旧名", true);
        final EtppreviewActivity preview = open(EtppreviewActivity.class, intent(EtppreviewActivity.class));
        Harness.waitFor(() -> EtpInfoDBUtil.getInstance(app).get(me) != null);
        click(preview, R.id.tvMore);
        menu(1);
        Intent edit = shadowOf(preview).peekNextStartedActivityForResult().intent;
        EtpinfoActivity form = open(EtpinfoActivity.class, edit);
        ((EditText) form.findViewById(R.id.etQymc)).setText("新企业");
        ((EditText) form.findViewById(R.id.etQyjc)).setText("新");
        ((EditText) form.findViewById(R.id.etZcnf)).setText("2001");
        click(form, R.id.member_Layout_lxfs);
        InputLxfsActivity lxfs = open(InputLxfsActivity.class, shadowOf(form).peekNextStartedActivityForResult().intent);
        ((EditText) lxfs.findViewById(R.id.etQydh)).setText("0571123");
        ((EditText) lxfs.findViewById(R.id.etQysj)).setText("13900001111");
        click(lxfs, R.id.btnEnter);
        answer(form, lxfs);
        click(form, R.id.member_Layout_qylb);
        shadowOf(dialog()).clickOnItem(1);
        click(form, R.id.llCamera);
        assertEquals(3, pick(form, picture("p1.png")).getIntExtra("MaxPhotoNum", 0));
        ((android.widget.GridView) form.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
        assertEquals(9, pick(form, picture("q1.png")).getIntExtra("MaxPhotoNum", 0));
        click(form, R.id.tvEnter);
        Harness.waitFor(form::isFinishing);

        answer(preview, form);
        assertEquals("新企业", ((TextView) preview.findViewById(R.id.tvQymc)).getText().toString());
        assertEquals("13900001111", ((TextView) preview.findViewById(R.id.tvQysj)).getText().toString());
        replay();
        Map<String, String> e = row("etpinfo", "MSysID", me);
        assertEquals("新企业", e.get("EtpName"));
        assertEquals("12", e.get("EtpType"));
        assertEquals("0571123", e.get("Phone"));
        Map<String, String> photo = row("photos", "MSysID", me);
        assertTrue(new File(System.getProperty("oss.standin.dir"), "member/" + me + "/" + photo.get("FileName")).isFile());
        assertEquals("新企业", row("users", "SysID", me).get("UserName"));
    }

    /** F2 and J2: the me tab opens the preview, which syncs profile, photos, qualifications and rating. */
    @Test
    public void meTabPreviewSyncsFromServer() throws Exception {
        enterprise(true);
        ui.main.MainActivity main = open(ui.main.MainActivity.class, new Intent(app, ui.main.MainActivity.class));
        click(main, R.id.rbTabMyself);
        click(main, R.id.myself_Layout_wdzl);
        final EtppreviewActivity p = open(EtppreviewActivity.class, next(main, EtppreviewActivity.class));
        Harness.waitFor(() -> text(p, R.id.tvPjrs).equals("2人评价") && text(p, R.id.tvQyzz).equals("甲级资质")
                && p.etpInfo.getPhotoList() != null && new File(p.etpInfo.getPhotoList().get(0)).isFile());
        assertEquals("甲公司", text(p, R.id.tvQymc));
        assertEquals("甲公司", p.etpInfo.getEtpName());
        assertEquals("4.5分", text(p, R.id.tvPf));
        assertEquals("13900002222", text(p, R.id.tvQysj));
        assertEquals("甲级资质", EtpInfoDBUtil.getInstance(app).get(me).getIntelligence());
        click(p, R.id.tvPjrs);
        assertEquals(me, next(p, EvalListActivity.class).getStringExtra("EtpSysID"));
    }

    /** Check: the form refuses an empty enterprise name. */
    @Test
    public void emptyEnterpriseNameIsRefused() {
        member("2", "", true);
        EtpinfoActivity form = open(EtpinfoActivity.class, intent(EtpinfoActivity.class, "etpInfo", new EtpInfo()));
        click(form, R.id.tvEnter);
        assertEquals("企业名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
