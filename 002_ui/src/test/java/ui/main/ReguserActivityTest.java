/*
 * Exercises mobile registration against a server from Harness. open stores the server in a field
 * before building the activity, so code and askCode, which read that field, need open to run
 * first. askCode types a number, requests a code and returns whatever code the server issued, or
 * null if a toast came first. One test registers with the issued code. The other checks the
 * agreement box, a mobile number already taken, and a wrong code.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ReguserActivityTest {
    private ReplacementServer server;

    private ReguserActivity open() {
        server = Harness.server(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(ReguserActivity.class).setup().get();
    }

    private static void type(ReguserActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Asks for a code for mobile and waits for the toast or until the server has issued it. */
    private String askCode(final ReguserActivity a, final String mobile) throws Exception {
        type(a, R.id.edtLoginmobile, mobile);
        a.findViewById(R.id.btnGetVerify).performClick();
        // Two ends are possible: a refusal shows a toast and issues no code; otherwise a verify
        // row appears.
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0 || code(mobile) != null);
        return code(mobile);
    }

    private String code(String mobile) {
        synchronized (server.getStore()) {
            // find returns null until the server has issued a code for that number, which the null
            // check turns into a null result.
            Map<String, String> v = server.getStore().find("verify", "Mobile", mobile);
            return v == null ? null : v.get("Code");
        }
    }

    @Test
    public void registersByMobileWithTheIssuedCode() throws Exception {
        final ReguserActivity a = open();
        String code = askCode(a, "13811110001");
        // The space and the ampersand check that the password reaches the server unchanged through
        // the request encoding.
        type(a, R.id.edtLoginpsw, "pw 1&2");
        type(a, R.id.edtVerifycode, code);
        a.findViewById(R.id.btnReg).performClick();
        Harness.waitFor(() -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReginfoActivity.class.getName(), next.getComponent().getClassName());
        synchronized (server.getStore()) {
            Map<String, String> u = server.getStore().userByMobile("13811110001");
            assertEquals(u.get("SysID"), next.getStringExtra("pSysID"));
            assertEquals("pw 1&2", u.get("Password"));
            // Mobile registration creates the account with MemberType "0"; the type is only chosen
            // on the next screen.
            assertEquals("0", u.get("MemberType"));
        }
    }

    @Test
    public void refusesWithoutAgreementTakenMobileAndWrongCode() throws Exception {
        final ReguserActivity a = open();
        // The first click unchecks the agreement, which disables both buttons; the second click
        // re-enables them for the rest of the test.
        a.findViewById(R.id.ckbReadXieyi).performClick();
        assertFalse(a.findViewById(R.id.btnReg).isEnabled());
        assertFalse(a.findViewById(R.id.btnGetVerify).isEnabled());
        a.findViewById(R.id.ckbReadXieyi).performClick();

        synchronized (server.getStore()) {
            // Only SysID and Mobile are set, which is enough for the server to report the number
            // as taken.
            server.getStore().insert("users", "SysID", "990001", "Mobile", "13811110002");
        }
        askCode(a, "13811110002");
        assertEquals("该手机号已经被注册，请换一个号码试试", ShadowToast.getTextOfLatestToast());

        // Resetting clears the earlier toast, so the wait below can only end on a new one.
        ShadowToast.reset();
        type(a, R.id.edtLoginmobile, "13811110003");
        a.findViewById(R.id.btnGetVerify).performClick();
        Harness.waitFor(() -> code("13811110003") != null);
        type(a, R.id.edtLoginpsw, "secret");
        // Prefixing "x" guarantees a mismatch with the issued code.
        type(a, R.id.edtVerifycode, "x" + code("13811110003"));
        a.findViewById(R.id.btnReg).performClick();
        Harness.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("输入的验证码无效", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the screen open.
        assertFalse(a.isFinishing());
    }
}
