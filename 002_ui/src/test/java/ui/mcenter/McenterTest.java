/*
 * Exercises the member-centre screens against the replacement server, with members created and
 * logged in through McenterFixture. Activities are opened with open() and started screens are read
 * with next(). Text fields are filled through edit(), which runs the editor the form starts and
 * passes its result back. Tests check screen text, toasts, share records and the store's agents
 * and shares tables; relation() finds the agents row linking an inviter to a member. The agent
 * application also covers the id-number editor's check-digit handling and two ways the photo
 * upload can fail.
 */
package ui.mcenter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.mcenter.McenterFixture.*;
import static ui.product.ProductFixture.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.view.View;
import android.widget.*;

import cn.sharesdk.framework.ShareSDK;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.SerializableList;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.Map;

import support.Harness;
import ui.main.LoginActivity;
import ui.member.PersonalpreviewActivity;
import ui.product.ProductFixture;

@RunWith(RobolectricTestRunner.class)
public class McenterTest {
    static <T extends Activity> T open(Class<T> c, Intent i) {
        // Points the intent at class c, then creates, starts and resumes the activity through
        // Robolectric's setup.
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    static Intent next() {
        // Read from the application shadow, so it catches starts from any activity; each call
        // consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Map<String, String> relation(String inviter, String member) {
        Store s = store();
        synchronized (s) {
            // Scans the agents rows whose AgentID is the member for the one whose MSysID is the
            // inviter, and returns null when there is none.
            for (Map<String, String> r : s.findAll("agents", "AgentID", member)) {
                if (r.get("MSysID").equals(inviter)) return r;
            }
            return null;
        }
    }

    /** Taps a field of the form, types into the editor it opens, confirms (clicks times) and hands back the result. */
    @SuppressWarnings("unchecked")
    static Activity edit(Activity form, int field, String typed, int clicks) throws Exception {
        form.findViewById(field).performClick();
        ShadowActivity.IntentForResult req = shadowOf(form).getNextStartedActivityForResult();
        // The editor class is loaded by name from the intent the field started for result, so the
        // same helper drives any editor with etContent and btnEnter.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(req.intent.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(c, req.intent).setup().get();
        ((EditText) editor.findViewById(R.id.etContent)).setText(typed);
        // The click count matters for the id editor: a 17-digit number is completed on the first
        // confirm and returned on the second.
        for (int i = 0; i < clicks; i++) editor.findViewById(R.id.btnEnter).performClick();
        // The result is passed on only when the editor finished; otherwise the form is left as it
        // was, and the returned editor lets the caller check what it shows.
        if (editor.isFinishing()) shadowOf(form).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        return editor;
    }

    @Test
    public void myCentreShowsRankAndRoutesByAgentState() throws Exception {
        String me = member("李四", "1", "0");
        login(me);
        // A plain member with IsAgent 0 gets the ordinary rank text and the apply label, and the
        // agent entry leads to ApplyforActivity.
        MyCenterActivity c = open(MyCenterActivity.class, new Intent());
        assertEquals("普通用户(e讯号8" + me + ")", text(c, R.id.tvLogin_MemberNo));
        assertEquals("申请成为代理商", text(c, R.id.tvAgentName));
        c.findViewById(R.id.layoutDlsgl).performClick();
        assertEquals(ApplyforActivity.class.getName(), next().getComponent().getClassName());
        c.findViewById(R.id.layoutUser).performClick();
        assertEquals(PersonalpreviewActivity.class.getName(), next().getComponent().getClassName());
        c.findViewById(R.id.layoutHyjf).performClick();
        assertEquals("暂不开通", ShadowToast.getTextOfLatestToast());

        // IsAgent is set to 1 on the map row() returns and the login is saved again; the reopened
        // centre then shows the first-level rank and opens AgentManageActivity.
        row(me).put("IsAgent", "1");
        login(me);
        c = open(MyCenterActivity.class, new Intent());
        assertEquals("一级代理商(e讯号8" + me + ")", text(c, R.id.tvLogin_MemberNo));
        c.findViewById(R.id.layoutDlsgl).performClick();
        assertEquals(AgentManageActivity.class.getName(), next().getComponent().getClassName());
    }

    /** Posts the form; the photo's upload fails, the failure shows and the form stays. */
    static void postFailsAndKeepsTheForm(Activity a) throws Exception {
        ShadowToast.reset();
        a.findViewById(R.id.btnPost).performClick();
        // Waits until the latest dialog, the one shown while posting, has closed before reading
        // the toast.
        Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void applyingSendsTheFormAndThePhoto() throws Exception {
        // boss is the enterprise agent being applied to, passed as RelateID.
        String boss = member("总代理", "2", "1");
        String me = member("王五", "1", "0");
        login(me);
        ApplyforActivity a = open(ApplyforActivity.class, new Intent().putExtra("RelateID", boss));
        assertEquals("王五", text(a, R.id.tvUserName));
        // A 17-digit number is completed with its check digit; the second confirm returns it.
        edit(a, R.id.tvCardID, "11010519491231002", 2);
        edit(a, R.id.tvPhone, "0571-8888", 1);
        edit(a, R.id.tvAddress, "杭州市 西湖区#1", 1);
        a.findViewById(R.id.tvImage).performClick();
        ProductFixture.pick(1);
        ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.zaldevel.imageloader.ImageLoaderActivity", album.intent.getComponent().getClassName());
        File photo = ProductFixture.picture(new File(BaseApplication.SDcardCommDir, "card.jpg"));
        // The album result carries the photo path in a SerializableList under urlList.
        shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("urlList",
                new SerializableList(java.util.Arrays.asList(photo.getPath()))));
        ((EditText) a.findViewById(R.id.edtContext)).setText("本地 经销");

        ((CheckBox) a.findViewById(R.id.ckbReadXieyi)).setChecked(false);
        // With the agreement box cleared, posting is refused with a toast before any upload.
        a.findViewById(R.id.btnPost).performClick();
        assertEquals("你没有接受代理商协议！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) a.findViewById(R.id.ckbReadXieyi)).setChecked(true);
        // First failure: the chosen photo file no longer exists when the form is posted.
        photo.delete(); // the photo cannot be read
        postFailsAndKeepsTheForm(a);
        ProductFixture.picture(photo);
        // Second failure: the agent folder in the storage directory is emptied and replaced by an
        // empty file, so the upload cannot create the photo under it.
        File agents = new File(System.getProperty("oss.standin.dir"), "agent");
        for (File f : agents.isDirectory() ? agents.listFiles() : new File[0]) f.delete();
        agents.delete();
        agents.getParentFile().mkdirs();
        agents.createNewFile(); // the storage refuses the photo: its folder is a file
        postFailsAndKeepsTheForm(a);
        // With the blocking file gone, the third post succeeds and the screen finishes.
        agents.delete();
        a.findViewById(R.id.btnPost).performClick();
        Harness.waitFor(a::isFinishing);
        Map<String, String> r = relation(boss, me);
        // The agents row keeps the completed id number, phone, address and reason as typed, and
        // CardImage names the uploaded photo under agent/.
        assertEquals("11010519491231002X|0571-8888|杭州市 西湖区#1|本地 经销", r.get("CardID") + "|" + r.get("Phone")
                + "|" + r.get("Address") + "|" + r.get("Reason"));
        assertTrue(new File(System.getProperty("oss.standin.dir"), "agent/" + r.get("CardImage")).isFile());
    }

    @Test
    public void wrongIdNumberIsCorrectedNotReturned() throws Exception {
        login(member("赵六", "1", "0"));
        ApplyforActivity a = open(ApplyforActivity.class, new Intent());
        // The last digit 1 differs from the computed X, so the editor stays open, replaces that
        // digit with X and shows the invalid-number toast.
        Activity editor = edit(a, R.id.tvCardID, "110105194912310021", 1);
        assertFalse(editor.isFinishing());
        assertEquals("11010519491231002X", text(editor, R.id.etContent));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您输入的身份证号码是非法的"));
        // A 4-digit number is rejected by its length, and the form's field stays empty.
        edit(a, R.id.tvCardID, "1101", 1);
        assertEquals("请输入17或18位的身份证号码！", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.tvCardID));
        // Remainder 1 gives the check digit 0: a genuine number is returned as typed.
        edit(a, R.id.tvCardID, "310115199003074130", 1);
        assertEquals("310115199003074130", text(a, R.id.tvCardID));
    }

    @Test
    public void agentManagementListsAgentsAndCustomers() throws Exception {
        String me = member("一级代理", "2", "1");
        String agent = member("二级代理", "1", "2");
        String cust = member("客户甲", "1", "0");
        Store s = store();
        synchronized (s) {
            s.insert("agents", "MSysID", me, "AgentID", agent, "AgentType", "1", "CreateDate", "2016-03-04 10:00:00");
            s.insert("agents", "MSysID", me, "AgentID", cust, "AgentType", "2", "CreateDate", "2016-03-05 10:00:00");
        }
        login(me);
        AgentManageActivity m = open(AgentManageActivity.class, new Intent());
        // AgentType 1 rows fill the agents list mlvDls and AgentType 2 rows fill the customer list
        // mlvKh; both get their adapters only after loading.
        ListView dls = m.findViewById(R.id.mlvDls), kh = m.findViewById(R.id.mlvKh);
        Harness.waitFor(() -> dls.getAdapter() != null && kh.getAdapter() != null);
        View row = dls.getAdapter().getView(0, null, dls);
        // Only the date part of CreateDate is shown, and the new agent has no customers, so the
        // count is 0.
        assertEquals("二级代理 | 加入时间：2016-03-04 | 客户数：0 |", Harness.screenText(row));
        assertTrue(Harness.screenText(kh.getAdapter().getView(0, null, kh)).startsWith("客户甲 | 加入时间：2016-03-05"));
        row.findViewById(R.id.layoutMain).performClick();
        assertEquals(PersonalpreviewActivity.class.getName(), next().getComponent().getClassName());
        m.findViewById(R.id.layoutYqkh).performClick();
        // The invite-customer entry opens the QR screen with EwmType 2, while the next test opens
        // it with type 1.
        assertEquals("2", next().getStringExtra("EwmType"));
    }

    @Test
    public void invitationQrCodeIsMadeAndShared() throws Exception {
        String me = member("代理商丙", "2", "1");
        login(me);
        InviteEWMActivity q = open(InviteEWMActivity.class, new Intent().putExtra("EwmType", "1"));
        assertEquals("邀请代理商", text(q, R.id.tvBack));
        // The QR image is written under mcenter/heads with the member id in its file name.
        File png = new File(BaseApplication.SDcardCommDir, "mcenter/heads/ewm_dls_" + me + ".jpg_");
        Harness.waitFor(() -> ((ImageView) q.findViewById(R.id.ivEwm)).getDrawable() != null);
        // The saved image is read back with ImageIO and its ARGB pixels go through ZXing's
        // luminance source and hybrid binarizer; the decoded link ends with adls plus the member
        // id.
        java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(png);
        int[] px = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
        BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals("http://t.cn/Rykn4go?adls" + me, new QRCodeReader().decode(bin).getText());

        ShareSDK.clearShareRecords();
        ShadowAlertDialog.reset();
        q.findViewById(R.id.tvShare).performClick();
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ProductFixture.pick(2);
        Map<String, String> shared = ShareSDK.getShareRecords().get(0);
        assertEquals(png.getPath(), shared.get("imagePath"));
        // The share url ends in /pid/<SysID>.html, and the regex keeps only that number to find
        // the shares row.
        String pid = shared.get("url").replaceAll(".*/pid/(\\d+)\\.html", "$1");
        synchronized (store()) {
            assertEquals("5", store().find("shares", "SysID", pid).get("RelateType"));
        }
    }

    @Test
    public void receivingACustomerInvitationJoinsOnce() throws Exception {
        String boss = member("邀请人", "2", "1");
        // When logged out, the invitation screen sends the user to LoginActivity.
        McenterFixture.logout();
        open(ReceiveInviteActivity.class, new Intent("Zaldevel_ReceiveInvite"));
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        String me = member("受邀人", "1", "0");
        login(me);
        // InviteType 2 makes the new agents row a customer relation, stored as AgentType 2.
        Intent invite = new Intent("Zaldevel_ReceiveInvite").putExtra("InviteID", boss).putExtra("InviteType", "2");
        ReceiveInviteActivity r = open(ReceiveInviteActivity.class, invite);
        Harness.waitFor(() -> text(r, R.id.tvMemberType).equals("企业"));
        assertEquals("8" + boss, text(r, R.id.tvMemberNo));
        r.findViewById(R.id.btnReceive).performClick();
        Harness.waitFor(r::isFinishing);
        assertEquals("2", relation(boss, me).get("AgentType"));

        // The same invitation again: the server answers "exist" and the screen stays.
        ReceiveInviteActivity again = open(ReceiveInviteActivity.class, invite);
        again.findViewById(R.id.btnReceive).performClick();
        Harness.waitFor(() -> "已经加入过了！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
