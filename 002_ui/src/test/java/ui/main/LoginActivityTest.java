/*
 * Checks the login screen against users inserted in the replacement's store. A right mobile and
 * password finish the screen into MainActivity and fill the login prefs; a member whose IMState is
 * 0 gets it set to 1 after login; empty fields or a wrong password leave the screen open with a
 * toast.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Fills both fields and presses login; empty fields are caught on the click, wrong credentials
     * only after the server replies.
     */
    private static void enter(LoginActivity a, String mobile, String password) {
        ((EditText) a.findViewById(R.id.edtLoginID)).setText(mobile);
        ((EditText) a.findViewById(R.id.edtLoginPsw)).setText(password);
        a.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void logsInByMobileAndPassword() throws Exception {
        ReplacementServer server = Accounts.server();
        // The password holds a space and #, so it must be encoded to match the stored one.
        Map<String, String> u = Accounts.user(server, "13844440001", "my pw#1", "2");
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity a = c.get();
        enter(a, "13844440001", "my pw#1");
        Harness.waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), Accounts.next(a));
        assertEquals(u.get("SysID"), Accounts.pref("SysID"));
        assertEquals("2", Accounts.pref("MemberType"));
        assertEquals("13844440001", Accounts.pref("LoginId"));
        // the closed screen is no longer kept for exitApp
        List<?> held = ReflectionHelpers.getField(BaseApplication.getInstance(), "ActivityList");
        // ActivityList is read by reflection; the finished screen stays in it until destroy, which
        // the controller runs next.
        assertTrue(held.contains(a));
        c.pause().stop().destroy();
        assertFalse(held.contains(a));
    }

    @Test
    public void memberWithoutIMAccountLogsInToMainAndGetsOne() throws Exception {
        ReplacementServer server = Accounts.server();
        final Map<String, String> u = Accounts.user(server, "13844440003", "pw", "2");
        synchronized (server.getStore()) {
            // IMState is changed in the live row under the lock, so the login sees a member
            // without an IM account.
            u.put("IMState", "0");
        }
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(a, "13844440003", "pw");
        Harness.waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), Accounts.next(a));
        // The screen finishes first and the IM account is set up afterwards, so a second wait
        // watches the row until IMState is 1.
        Harness.waitFor(() -> {
            synchronized (server.getStore()) {
                return "1".equals(u.get("IMState"));
            }
        });
    }

    @Test
    public void refusesAnEmptyFieldAndAWrongPassword() throws Exception {
        ReplacementServer server = Accounts.server();
        Accounts.user(server, "13844440002", "right", "2");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty-field toasts are checked at once, as they come without a server call.
        enter(a, "", "right");
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        enter(a, "13844440002", "");
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        enter(a, "13844440002", "wrong");
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast().equals(a.getString(R.string.str_login_error)));
        assertFalse(a.isFinishing());
        // Accounts.pref returns "" for an unset key, so this shows a failed login wrote no SysID.
        assertEquals("", Accounts.pref("SysID"));
    }
}
