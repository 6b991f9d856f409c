/*
 * Walks the forgotten-password path from the login screen: the forget link, a verify code that the
 * replacement keeps in its verify table, then ModifyPwdActivity, whose new password lands in the
 * user's row and sends the app to LoginGuideActivity.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {
    @Test
    public void setsANewPasswordAfterTheForgetCode() throws Exception {
        final ReplacementServer server = Accounts.server();
        final Map<String, String> u = Accounts.user(server, "13855550001", "old", "1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgetPwd).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals("忘记密码", open.getStringExtra("openType"));

        // The intent from the login screen is reused so ForgetPwdActivity gets its openType extra.
        final ForgetPwdActivity f = Robolectric.buildActivity(ForgetPwdActivity.class, open).setup().get();
        ((EditText) f.findViewById(R.id.edtLoginmobile)).setText("13855550001");
        f.findViewById(R.id.btnGetVerify).performClick();
        // The code is read from the server's store, so waitFor runs until the verify row for this
        // mobile exists.
        Harness.waitFor(() -> {
            synchronized (server.getStore()) {
                return server.getStore().find("verify", "Mobile", "13855550001") != null;
            }
        });
        synchronized (server.getStore()) {
            ((EditText) f.findViewById(R.id.edtVerifycode))
                    .setText(server.getStore().find("verify", "Mobile", "13855550001").get("Code"));
        }
        f.findViewById(R.id.btnReg).performClick();
        Harness.waitFor(() -> f.isFinishing());
        // Only once the code is accepted does the screen finish and start ModifyPwdActivity.
        Intent modify = shadowOf(f).getNextStartedActivity();
        assertEquals(ModifyPwdActivity.class.getName(), modify.getComponent().getClassName());

        final ModifyPwdActivity m = Robolectric.buildActivity(ModifyPwdActivity.class, modify).setup().get();
        ((EditText) m.findViewById(R.id.edtLoginpsw)).setText("Qx7+plus");
        ((EditText) m.findViewById(R.id.edtLoginpswOK)).setText("Qx7+plus");
        // The password holds a +, which must reach the server unchanged to match below.
        m.findViewById(R.id.btnReg).performClick();
        Harness.waitFor(() -> m.isFinishing());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginGuideActivity.class.getName(), Accounts.next(m));
        synchronized (server.getStore()) {
            // u is the row map returned by insert, and the assertion reads the new Password from
            // it under the store's lock.
            assertEquals("Qx7+plus", u.get("Password"));
        }
    }
}
