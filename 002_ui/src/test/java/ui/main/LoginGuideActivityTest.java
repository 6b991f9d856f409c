/*
 * Drives the login guide's QQ and WeChat sign-in buttons under Robolectric, against a
 * ReplacementServer obtained through Accounts. signIn builds the guide, empties the record of
 * started activities, taps one button and returns the intent started after Accounts.next reports
 * something. The QQ test follows an unknown user through the registration screen to a stored
 * member, logs out, and signs in again. The WeChat test seeds a member that is already linked to a
 * WeChat id.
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
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picked avatar
public class LoginGuideActivityTest {
    /** Opens the login guide, taps a sign-in button and waits for the screen it opens. */
    private static Intent signIn(int button) throws Exception {
        // setup() runs create, start and resume, so the buttons are laid out and clickable before
        // the tap.
        final LoginGuideActivity a = Robolectric.buildActivity(LoginGuideActivity.class).setup().get();
        // Each getNextStartedActivity call removes one entry. The empty loop therefore stops once
        // the record is empty, so the read after the tap can only return what the tap started.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the started-activity record is the whole app's: drop what earlier screens started
        }
        a.findViewById(button).performClick();
        // Polling until Accounts.next is non-empty keeps the started intent from being read before
        // the sign-in has chosen a screen.
        Harness.waitFor(() -> !Accounts.next(a).isEmpty());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void qqSignInRegistersAPersonThenLogsIn() throws Exception {
        ReplacementServer server = Accounts.server();
        Intent reg = signIn(R.id.tvQQLogin);
        // An unknown QQ identity is sent to registration, with the account type and the
        // third-party user id passed as extras.
        assertEquals(ReginfoOtherActivity.class.getName(), reg.getComponent().getClassName());
        assertEquals("QQ", reg.getStringExtra("pRegType"));
        assertEquals("qq-localuser", reg.getStringExtra("pUserId"));

        final ReginfoOtherActivity r = Robolectric.buildActivity(ReginfoOtherActivity.class, reg).setup().get();
        // Choosing the personal type fills the nickname from the QQ profile, which the next
        // assertion checks.
        r.findViewById(R.id.rdPersonal).performClick();
        assertEquals("QQ localuser", ((EditText) r.findViewById(R.id.edtNc)).getText().toString());
        ReginfoActivityTest.pickAvatar(r);
        r.findViewById(R.id.btnReg).performClick();
        // Registration ends by finishing the screen; the next screen and the saved SysID are only
        // checked after that.
        Harness.waitFor(() -> r.isFinishing());
        assertEquals(MainActivity.class.getName(), Accounts.next(r));
        String id = Accounts.pref("SysID");
        ReginfoActivityTest.waitForUploads(id);
        synchronized (server.getStore()) {
            Map<String, String> u = server.getStore().user(id);
            assertEquals("QQ", u.get("OtherType"));
            // MemberType "1" is what the personal choice stores on the server.
            assertEquals("1", u.get("MemberType"));
            assertEquals("QQ localuser", u.get("ShortName"));
        }

        Accounts.logout();
        // Once the identity is registered, the same button goes straight to the main screen and
        // keeps the SysID saved at registration.
        assertEquals(MainActivity.class.getName(), signIn(R.id.tvQQLogin).getComponent().getClassName());
        assertEquals(id, Accounts.pref("SysID"));
    }

    @Test
    public void weChatSignInLogsInAKnownAccount() throws Exception {
        ReplacementServer server = Accounts.server();
        // The map is edited below and read again afterwards, so the test treats it as the row the
        // server keeps. Edits take the store's lock.
        Map<String, String> u = Accounts.user(server, "13833330001", "pw", "2");
        synchronized (server.getStore()) {
            u.put("OtherType", "WX");
            u.put("OtherID", "wechat-localuser");
        }
        assertEquals(MainActivity.class.getName(), signIn(R.id.tvWeixinLogin).getComponent().getClassName());
        assertEquals(u.get("SysID"), Accounts.pref("SysID"));
        // The IM password is the account password followed by the SysID; for SysID 42 that gives
        // "pw42".
        assertEquals("pw" + u.get("SysID"), Accounts.pref("IMPassword"));
    }
}
