package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import data.database.PersonalInfoDBUtil;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import support.Harness;

public class PersonalProfileTest extends MemberTestBase {

    /** F2 and J4: the me tab opens the personal preview, which syncs profile, photos and rating. */
    @Test
    public void meTabPersonalPreviewSyncsFromServer() throws Exception {
        String id = member("1", "张三", true);
        store.insert("personalinfo", "MSysID", id, "PersonalName", "张三", "Sex", "男", "Birthday", "1990-02-03",
                "Signature", "签名", "Occupation", "工程师", "CompanyName", "", "SchoolName", "", "Phone", "",
                "Mobile", "13900003333", "QQ", "123", "Email", "", "Interest", "", "EContext", "", "City", "",
                "ModifyDate", Store.now());
        store.insert("photos", "MSysID", id, "Kind", "photo", "FileName", "h" + id + ".jpg_");
        oss("member/" + id + "/h" + id + ".jpg_");
        ui.main.MainActivity main = open(ui.main.MainActivity.class, new Intent(app, ui.main.MainActivity.class));
        click(main, R.id.rbTabMyself);
        click(main, R.id.myself_Layout_wdzl);
        final PersonalpreviewActivity p = open(PersonalpreviewActivity.class, next(main, PersonalpreviewActivity.class));
        final File photo = new File(com.zaldevel.baseclass.BaseApplication.SDcardCommDir, "member/" + id + "/h" + id + ".jpg_");
        Harness.waitFor(() -> text(p, R.id.tvGxqm).equals("签名") && photo.isFile() && text(p, R.id.tvPjrs).length() > 0);
        assertEquals("1990-02-03", text(p, R.id.tvCsny));
        assertEquals("13900003333", text(p, R.id.tvMobile));
        assertEquals("8" + id, text(p, R.id.tv_yxh));
        assertEquals("工程师", PersonalInfoDBUtil.getInstance(app).get(id).getZy());
    }

    /** J3: the preview's 编辑: name, sex, birth date in MyDataPick, a photo; saved, queued and replayed. */
    @Test
    public void editPersonalProfileIsSavedAndReplayed() throws Exception {
        member("1", "李四", true);
        final PersonalpreviewActivity preview = open(PersonalpreviewActivity.class, intent(PersonalpreviewActivity.class));
        Harness.waitFor(() -> PersonalInfoDBUtil.getInstance(app).get(me) != null);
        click(preview, R.id.tvMore);
        EtpProfileTest.menu(1);
        PersonalinfoActivity form = open(PersonalinfoActivity.class, shadowOf(preview).peekNextStartedActivityForResult().intent);
        ((EditText) form.findViewById(R.id.etXm)).setText("李四新");
        ((EditText) form.findViewById(R.id.etQq)).setText("456");
        click(form, R.id.member_Layout_xb);
        shadowOf(dialog()).clickOnItem(1);
        click(form, R.id.member_Layout_csny);
        AlertDialog date = dialog();
        ((NumberPicker) date.findViewById(R.id.year)).setValue(1985);
        ((NumberPicker) date.findViewById(R.id.month)).setValue(6);
        ((NumberPicker) date.findViewById(R.id.day)).setValue(7);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1985-06-07", text(form, R.id.tvCsny));
        click(form, R.id.llCamera);
        pick(form, picture("me.png"));
        click(form, R.id.tvEnter);
        Harness.waitFor(form::isFinishing);
        answer(preview, form);
        assertEquals("女", text(preview, R.id.tvXb));
        replay();
        Map<String, String> e = row("personalinfo", "MSysID", me);
        assertEquals("李四新", e.get("PersonalName"));
        assertEquals("1985-06-07", e.get("Birthday"));
        assertEquals("456", e.get("QQ"));
        Map<String, String> photo = row("photos", "MSysID", me);
        assertTrue(new File(System.getProperty("oss.standin.dir"), "member/" + me + "/" + photo.get("FileName")).isFile());
    }
}
