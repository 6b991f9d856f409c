package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.imagebrowser.ImageBrowserActivity;
import com.zaldevel.jzplatform.R;
import com.zaldevel.media.ImagePlayerActivity;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import support.Harness;
import ui.product.ProductSearchActivity;

public class MemberPageTest extends MemberTestBase {

    /** An enterprise with a product and a dynamic, and its public page opened by a logged-in viewer. */
    EtpSearchActivity enterprisePage() throws Exception {
        member("1", "访客", true);
        String id = enterprise(false);
        store.insert("products", "ProductID", "P" + id, "MSysID", id, "ProductType", "2", "ProductName", "钢管",
                "ClassID", "", "ProductPrice", "10", "ProductBrand", "", "ProductUnit", "吨", "Remark", "",
                "ValidTime", "", "PublishDate", "2015-05-05", "Photos", "c.jpg_");
        store.insert("dynamics", "DynamicID", "D" + id, "MSysID", id, "MTitle", "开业", "MContext", "开业了",
                "Photos", "d.jpg_", "CreateDate", Store.now());
        oss("product/" + id + "/c.jpg_s");
        final EtpSearchActivity a = open(EtpSearchActivity.class, intent(EtpSearchActivity.class, "mSysId", id, "mName", "甲公司"));
        Harness.waitFor(() -> text(a, R.id.tvExh).length() > 0 && text(a, R.id.tvPjrs).length() > 0
                && count(a, R.id.lvPro) == 1 && count(a, R.id.lvDt) == 1);
        return a;
    }

    static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    PslSearchActivity personPage() throws Exception {
        member("2", "乙公司", true);
        String id = member("1", "王五", false);
        store.insert("personalinfo", "MSysID", id, "PersonalName", "王五", "Sex", "男", "Birthday", "", "Signature",
                "你好", "Occupation", "", "CompanyName", "", "SchoolName", "", "Phone", "", "Mobile", "13900004444",
                "QQ", "", "Email", "", "Interest", "", "EContext", "", "City", "", "ModifyDate", Store.now());
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "w.jpg_");
        oss("member/" + id + "/w.jpg_");
        store.insert("products", "ProductID", "P" + id, "MSysID", id, "ProductType", "1", "ProductName", "吊车",
                "ClassID", "", "ProductPrice", "9", "ProductBrand", "", "ProductUnit", "台", "Remark", "",
                "ValidTime", "", "PublishDate", "2015-05-05", "Photos", "");
        store.insert("dynamics", "DynamicID", "D" + id, "MSysID", id, "MTitle", "出租", "MContext", "",
                "Photos", "", "CreateDate", Store.now());
        final PslSearchActivity a = open(PslSearchActivity.class, intent(PslSearchActivity.class, "mSysId", id, "mName", "王五"));
        final File photo = new File(com.zaldevel.baseclass.BaseApplication.SDcardCommDir, "member/" + id + "/w.jpg_");
        Harness.waitFor(() -> text(a, R.id.tvGxqm).equals("你好") && text(a, R.id.tv_yxh).length() > 0
                && count(a, R.id.lvPro) == 1 && count(a, R.id.lvDt) == 1 && text(a, R.id.tvPjrs).length() > 0
                && photo.isFile());
        return a;
    }

    /** J5 and J8: the enterprise page shows profile (18-field reply), photos, products, dynamics, rating; visit recorded. */
    @Test
    public void enterprisePageShowsEverythingAndRecordsTheVisit() throws Exception {
        EtpSearchActivity a = enterprisePage();
        String id = a.etpInfo.getmSysID();
        assertEquals("甲", text(a, R.id.tvQyjc));
        assertEquals("8" + id, text(a, R.id.tvExh));
        assertEquals("甲公司", text(a, R.id.tvQymc));
        assertEquals("4.5分", text(a, R.id.tvPf));
        assertEquals("1", row("browses", "RelateID", id).get("RelateType"));
        Harness.waitFor(() -> new File(com.zaldevel.baseclass.BaseApplication.SDcardCommDir, "product/" + id + "/c.jpg_s").isFile());
        ((ListView) a.findViewById(R.id.lvPro)).performItemClick(null, 0, 0);
        Intent pro = next(a, ProductSearchActivity.class);
        assertEquals("2", pro.getStringExtra("mType"));
        ((ListView) a.findViewById(R.id.lvDt)).performItemClick(null, 0, 0);
        assertEquals(id, next(a, DynamicListActivity.class).getStringExtra("MSysID"));
    }

    /** J6 and J8: the person page shows profile, member number, photo, product, dynamic and (no) rating; visit recorded as type 7. */
    @Test
    public void personPageShowsProfileAndRecordsTheVisit() throws Exception {
        PslSearchActivity a = personPage();
        String id = a.getIntent().getStringExtra("mSysId");
        assertEquals("13900004444", text(a, R.id.tvMobile));
        assertEquals("8" + id, text(a, R.id.tv_yxh));
        assertEquals("0人评价", text(a, R.id.tvPjrs));
        ((ListView) a.findViewById(R.id.lvPro)).performItemClick(null, 0, 0);
        assertEquals("1", next(a, ProductSearchActivity.class).getStringExtra("mType"));
        Harness.waitFor(() -> row("browses", "RelateID", id) != null);
        assertEquals("7", row("browses", "RelateID", id).get("RelateType"));
    }

    /** J7: 收藏 on the enterprise page stores a favourite of type 1. */
    @Test
    public void favouriteEnterprise() throws Exception {
        EtpSearchActivity a = enterprisePage();
        click(a, R.id.tvMore);
        EtpProfileTest.menu(1);
        Harness.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("甲公司", row("favorites", "CreateID", me).get("Title"));
        assertEquals("1", row("favorites", "CreateID", me).get("RelateType"));
    }

    /** J9: 分享 on the person page posts the share and offers the platforms. */
    @Test
    public void sharePerson() throws Exception {
        PslSearchActivity a = personPage();
        click(a, R.id.tvMore);
        EtpProfileTest.menu(2);
        Harness.waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals("7", row("shares", "ShareID", me).get("RelateType"));
        assertEquals(a.getIntent().getStringExtra("mSysId"), row("shares", "ShareID", me).get("RelateID"));
    }

    /** J10: the contact row lists the numbers and calls the chosen one. */
    @Test
    public void callEnterprise() throws Exception {
        EtpSearchActivity a = enterprisePage();
        click(a, R.id.rlLxfs);
        shadowOf(dialog()).clickOnItem(1);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900002222", call.getDataString());
    }

    /** J11: a photo opens the image browser; a qualification image opens the player, which fetches it. */
    @Test
    public void openEnterprisePictures() throws Exception {
        EtpSearchActivity a = enterprisePage();
        final String id = a.etpInfo.getmSysID();
        ViewPager vp = (ViewPager) a.findViewById(R.id.vpPic);
        Harness.waitFor(() -> vp.getAdapter().getCount() == 1);
        if (vp.getChildCount() == 0) {
            vp.getAdapter().instantiateItem(vp, 0);
        }
        vp.getChildAt(0).performClick();
        Intent browse = next(a, ImageBrowserActivity.class);
        assertTrue(browse.getStringExtra("imgs").endsWith("member/" + id + "/p" + id + ".jpg_"));
        ((GridView) a.findViewById(R.id.gvZzry)).performItemClick(null, 0, 0);
        Intent play = next(a, ImagePlayerActivity.class);
        assertEquals("member/" + id + "/z" + id + ".jpg_", play.getStringExtra("ossList"));
        final ImagePlayerActivity player = open(ImagePlayerActivity.class, play);
        Harness.waitFor(() -> player.findViewById(com.zaldevel.commutils.R.id.rpbDownload).getVisibility() == View.GONE);
        assertTrue(new File(play.getStringExtra("saveDir"), "member/" + id + "/z" + id + ".jpg_").isFile());
    }

    /** The actions that the forum app fires (ForumHelper) open their screens; the edit action without a saved profile shows the preview. */
    @Test
    public void forumActionsOpenMemberScreens() {
        member("2", "丙公司", true);
        ForumHelper.OpenEtpInfo(app);
        ForumHelper.OpenEtpSearch(app, me);
        ForumHelper.OpenPrlSearch(app, me);
        ForumHelper.OpenDynamic(app, me);
        ForumHelper.OpenPrlInfo(app);
        Intent it = null;
        for (String c : new String[] {"PersonalinfoActivity", "DynamicListActivity", "PslSearchActivity",
                "EtpSearchActivity", "EtpinfoActivity"}) {
            it = shadowOf(app).getNextStartedActivity();
            ResolveInfo ri = app.getPackageManager().resolveActivity(it, 0);
            assertEquals("ui.member." + c, ri.activityInfo.name);
        }
        EtpinfoActivity form = open(EtpinfoActivity.class, it.setClass(app, EtpinfoActivity.class));
        next(form, EtppreviewActivity.class);
        assertTrue(form.isFinishing());
    }
}
