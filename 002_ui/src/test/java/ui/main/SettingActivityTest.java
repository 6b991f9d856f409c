package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void logsOutToTheLoginGuide() throws Exception {
        Accounts.server();
        app.calverio.GlobalApp.getGlobalApp().SaveLoginInfo(
                new String[] {"77", "Acme", "13866660001", "100077", "2", "1", "Acme", "0", "1", "pw", "1"}, "13866660001");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.setting_modpwd_Layout).performClick();
        assertEquals("修改密码", shadowOf(a).getNextStartedActivity().getStringExtra("openType"));

        View logout = a.findViewById(R.id.btnLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertEquals("", Accounts.pref("SysID"));
        assertEquals("", Accounts.pref("MemberType"));
        assertEquals(LoginGuideActivity.class.getName(), Accounts.next(a));
        assertTrue(a.isFinishing());
        boolean sent = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "android.intent.action.logoutIM".equals(i.getAction());
        }
        assertTrue(sent);
    }
}
