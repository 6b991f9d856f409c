/*
 * Robolectric tests of a member's own profile: the enterprise and personal previews, their edit
 * forms, the category dialog and the length-limited text input. Edit tests run a fixed order: the
 * preview's menu item 1 starts the form, which is opened from the peeked request. Sub-screens are
 * answered back into the form, the form submits and finishes, answer returns its result to the
 * preview, and replay drains the queued requests before the server rows are checked. Sync tests
 * seed the server, open the preview from the me tab and wait until both the views and the local
 * database show the seeded values.
 */
package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;

import app.entity.EtpInfo;

import com.zaldevel.jzplatform.R;

import data.database.EtpInfoDBUtil;
import data.database.PersonalInfoDBUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import support.Harness;

import ui.main.MainActivity;

public class ProfileTest extends MemberTestBase {

    /** The preview's 编辑 opens the form; name, contacts, a category, a photo, a qualification; saved, queued, replayed. */
    @Test
    public void editEnterpriseProfileIsSavedAndReplayed() throws Exception {
        // A logged-in enterprise with no profile row; the test waits until the preview has stored
        // a local profile for me.
        member("2", "旧名", true);
        final EtppreviewActivity preview = open(EtppreviewActivity.class, intent(EtppreviewActivity.class));
        Harness.waitFor(() -> EtpInfoDBUtil.getInstance(app).get(me) != null);
        click(preview, R.id.tvMore);
        menu(1);
        // peek keeps the request queued for answer(preview, form) after saving.
        EtpinfoActivity form = open(EtpinfoActivity.class, shadowOf(preview).peekNextStartedActivityForResult().intent);
        type(form, R.id.etQymc, "新企业");
        type(form, R.id.etZcnf, "2001");
        click(form, R.id.member_Layout_lxfs);
        // The contact sub-screen is opened from the form's request, and answer(form, lxfs) later
        // hands back its two numbers.
        InputLxfsActivity lxfs = open(InputLxfsActivity.class, shadowOf(form).peekNextStartedActivityForResult().intent);
        type(lxfs, R.id.etQydh, "0571123");
        type(lxfs, R.id.etQysj, "13900001111");
        click(lxfs, R.id.btnEnter);
        answer(form, lxfs);
        click(form, R.id.member_Layout_qylb);
        // Category item i maps to code 11 + i, so item 1 is stored as EtpType 12, as
        // tenCategoriesAreKept also shows.
        shadowOf(dialog()).clickOnItem(1);
        click(form, R.id.llCamera);
        // The photo picker is asked for at most 3 pictures; the qualification picker is asked for
        // 9.
        assertEquals(3, pick(form, picture("p1.png")).getIntExtra("MaxPhotoNum", 0));
        tap(form, R.id.GridView);
        assertEquals(9, pick(form, picture("q1.png")).getIntExtra("MaxPhotoNum", 0));
        click(form, R.id.tvEnter);
        Harness.waitFor(form::isFinishing);
        answer(preview, form);
        // The preview shows the new name and mobile from the form's result before anything is
        // replayed.
        assertEquals("新企业", text(preview, R.id.tvQymc));
        assertEquals("13900001111", text(preview, R.id.tvQysj));
        replay();
        Map<String, String> e = row("etpinfo", "MSysID", me);
        assertEquals("新企业|12|0571123", e.get("EtpName") + "|" + e.get("EtpType") + "|" + e.get("Phone"));
        // The photo's file name is read from the server's photos row, and that file must have been
        // uploaded.
        assertTrue(uploaded("member/" + me + "/" + row("photos", "MSysID", me).get("FileName")));
        // Saving the enterprise name also renames the users row.
        assertEquals("新企业", row("users", "SysID", me).get("UserName"));
    }

    /** The me tab opens the preview, which syncs profile (16-field parse), photos, qualifications and rating. */
    @Test
    public void meTabPreviewSyncsFromServer() throws Exception {
        enterprise(true);
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        click(main, R.id.rbTabMyself);
        click(main, R.id.myself_Layout_wdzl);
        final EtppreviewActivity p = open(EtppreviewActivity.class, next(main, EtppreviewActivity.class));
        // 2人评价 counts the two evaluations seeded by enterprise(); the first photo must also exist
        // as a local file.
        Harness.waitFor(() -> text(p, R.id.tvPjrs).equals("2人评价") && text(p, R.id.tvQyzz).equals("甲级资质")
                && p.etpInfo.getPhotoList() != null && new File(p.etpInfo.getPhotoList().get(0)).isFile());
        assertEquals("甲公司", text(p, R.id.tvQymc));
        assertEquals("甲公司", p.etpInfo.getEtpName());
        assertEquals("4.5分", text(p, R.id.tvPf));
        // The synced mobile is also stored in the local enterprise database.
        assertEquals("13900002222", EtpInfoDBUtil.getInstance(app).get(me).getMobile());
        click(p, R.id.tvPjrs);
        assertEquals(me, next(p, EvalListActivity.class).getStringExtra("EtpSysID"));
    }

    /** Check: the form refuses an empty enterprise name. */
    @Test
    public void emptyEnterpriseNameIsRefused() {
        // Logged in with an empty name, and the form opened on an empty EtpInfo, so the name field
        // stays empty.
        member("2", "", true);
        EtpinfoActivity form = open(EtpinfoActivity.class, new Intent(app, EtpinfoActivity.class).putExtra("etpInfo", new EtpInfo()));
        click(form, R.id.tvEnter);
        assertEquals("企业名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }


    /** The category dialog takes all ten categories, as its limit (最多选择10个) allows. */
    @Test
    public void tenCategoriesAreKept() throws Exception {
        member("2", "甲公司", true);
        EtpinfoActivity form = open(EtpinfoActivity.class, new Intent(app, EtpinfoActivity.class).putExtra("etpInfo", new EtpInfo()));
        click(form, R.id.member_Layout_qylb);
        // Clicking the first ten items selects codes 11 to 20, in item order.
        for (int i = 0; i < 10; i++) {
            shadowOf(dialog()).clickOnItem(i);
        }
        // The selection lives in the private field etp, read here by reflection.
        Field etp = EtpinfoActivity.class.getDeclaredField("etp");
        etp.setAccessible(true);
        assertEquals("11,12,13,14,15,16,17,18,19,20", ((EtpInfo) etp.get(form)).getEtpTypeDm());
    }

    /** A stored text longer than the editor's limit (as the enterprise address, 20) opens cut to the limit. */
    @Test
    public void overlongStoredTextOpensCutToTheLimit() {
        // 22 characters, two more than the limit of 20.
        String stored = "浙江省杭州市西湖区文三路一百号某某大厦十八楼";
        ui.app.InputFormActivity in = open(ui.app.InputFormActivity.class, new Intent(app, ui.app.InputFormActivity.class)
                .putExtra("maxlength", 20).putExtra("title", "地址").putExtra("content", stored));
        assertEquals(stored.substring(0, 20), text(in, R.id.etContent));
        // The counter tvLen reads "0" once the text fills all 20 allowed characters.
        assertEquals("0", text(in, R.id.tvLen));
    }

    /** The me tab opens the personal preview, which syncs profile, photos and rating. */
    @Test
    public void meTabPersonalPreviewSyncsFromServer() throws Exception {
        String id = member("1", "张三", true);
        // Birthday, signature, occupation and mobile are seeded on the server only; the preview
        // must sync them.
        store.insert("personalinfo", "MSysID", id, "PersonalName", "张三", "Birthday", "1990-02-03", "Signature", "签名",
                "Occupation", "工程师", "Mobile", "13900003333");
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "h.jpg_");
        oss("member/" + id + "/h.jpg_");
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        click(main, R.id.rbTabMyself);
        click(main, R.id.myself_Layout_wdzl);
        final PersonalpreviewActivity p = open(PersonalpreviewActivity.class, next(main, PersonalpreviewActivity.class));
        // The photo is expected under the same key in the app's common directory.
        final File photo = local("member/" + id + "/h.jpg_");
        Harness.waitFor(() -> text(p, R.id.tvGxqm).equals("签名") && photo.isFile() && text(p, R.id.tvPjrs).length() > 0);
        assertEquals("1990-02-03", text(p, R.id.tvCsny));
        assertEquals("13900003333", text(p, R.id.tvMobile));
        // The member number is "8" + id, as member() writes it.
        assertEquals("8" + id, text(p, R.id.tv_yxh));
        assertEquals("0人评价", text(p, R.id.tvPjrs));
        // The synced occupation is kept in the local personal record, read back through getZy.
        assertEquals("工程师", PersonalInfoDBUtil.getInstance(app).get(id).getZy());
    }

    /** The preview's 编辑: name, sex, birth date in MyDataPick, a photo; saved, queued and replayed. */
    @Test
    public void editPersonalProfileIsSavedAndReplayed() throws Exception {
        member("1", "李四", true);
        final PersonalpreviewActivity preview = open(PersonalpreviewActivity.class, intent(PersonalpreviewActivity.class));
        // Waits until the preview has stored a local record for me before the edit starts.
        Harness.waitFor(() -> PersonalInfoDBUtil.getInstance(app).get(me) != null);
        click(preview, R.id.tvMore);
        menu(1);
        PersonalinfoActivity form = open(PersonalinfoActivity.class, shadowOf(preview).peekNextStartedActivityForResult().intent);
        type(form, R.id.etXm, "李四新");
        click(form, R.id.member_Layout_xb);
        // Item 1 of the sex dialog is 女, which the preview and the server row later show.
        shadowOf(dialog()).clickOnItem(1);
        click(form, R.id.member_Layout_csny);
        // The date dialog holds year, month and day pickers; 1985, 6 and 7 must come out
        // zero-padded as 1985-06-07.
        AlertDialog date = dialog();
        ((NumberPicker) date.findViewById(R.id.year)).setValue(1985);
        ((NumberPicker) date.findViewById(R.id.month)).setValue(6);
        ((NumberPicker) date.findViewById(R.id.day)).setValue(7);
        // The date is applied only after the positive button is clicked and the looper is idled.
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1985-06-07", text(form, R.id.tvCsny));
        click(form, R.id.llCamera);
        pick(form, picture("me.png"));
        click(form, R.id.tvEnter);
        Harness.waitFor(form::isFinishing);
        answer(preview, form);
        // The preview shows the new sex from the form's result, before the replay reaches the
        // server.
        assertEquals("女", text(preview, R.id.tvXb));
        replay();
        Map<String, String> e = row("personalinfo", "MSysID", me);
        assertEquals("李四新|女|1985-06-07", e.get("PersonalName") + "|" + e.get("Sex") + "|" + e.get("Birthday"));
        assertTrue(uploaded("member/" + me + "/" + row("photos", "MSysID", me).get("FileName")));
    }
}
