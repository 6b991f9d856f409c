/*
 * Shows the "me" tab fragment in a bare FragmentActivity and checks what each of its rows and
 * buttons opens. next taps a view and reads the start it caused from the application's record: a
 * class name when the intent names a component, otherwise its action, as used by the Forum_
 * shortcuts. One test logs a McenterFixture member in and checks the header and every target. The
 * other logs out and expects each shortcut except points to open LoginActivity.
 */
package ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import support.Harness;
import ui.mcenter.McenterFixture;

@RunWith(RobolectricTestRunner.class)
public class MyselfFragmentTest {
    /** The "me" tab in a plain fragment host, resumed as the tab shows it. */
    static View show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // add with only a tag gives the fragment no container; it still builds its view, which
        // getView returns.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "tab").commit();
        // commit() only schedules the transaction; running it now makes the view available before
        // show returns.
        host.getSupportFragmentManager().executePendingTransactions();
        return fragment.getView();
    }

    static String next(View v, int id) {
        v.findViewById(id).performClick();
        // Reading from the application's record rather than the host's picks up starts the
        // fragment makes through any context. If the click starts nothing, i is null and the test
        // fails here.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    @Test
    public void headerAndShortcutsOfALoggedInMember() throws Exception {
        String me = McenterFixture.member("张三", "1", "0");
        McenterFixture.login(me);
        View tab = show(new MyselfFragment());
        String text = Harness.screenText(tab);
        // The header joins the short name and the member number with " | ", so a fresh member "张三"
        // with member number 100 reads "张三 | 会员号：100".
        assertTrue(text, text.contains("张三 | 会员号：" + McenterFixture.row(me).get("MemberNo")));
        assertEquals(View.GONE, tab.findViewById(R.id.tvLogin_UserName).getVisibility());

        assertEquals(SettingActivity.class.getName(), next(tab, R.id.tvSetting));
        tab.findViewById(R.id.myself_Layout_wdpj).performClick();
        // The evaluation list needs the member's SysID as an extra, so this row is checked by hand
        // instead of through next.
        Intent eval = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ui.member.EvalListActivity", eval.getComponent().getClassName());
        assertEquals(me, eval.getStringExtra("EtpSysID"));
        assertEquals("ui.product.MyListActivity", next(tab, R.id.myself_Layout_wdcp));
        assertEquals("ui.member.DynamicActivity", next(tab, R.id.myself_Layout_wddt));
        assertEquals("ui.mcenter.MyCenterActivity", next(tab, R.id.myself_Layout_sjhy));
        assertEquals("Forum_MyShop", next(tab, R.id.myself_Layout_wdjf));
        assertEquals("Forum_MyMessage", next(tab, R.id.btnMessage));
        assertEquals("Forum_MyFavorite", next(tab, R.id.btnFavorite));
        assertEquals("Forum_MyBrowse", next(tab, R.id.btnBrowse));
        // Index 1 of getCompoundDrawables is the top drawable, so both buttons must show an icon
        // above their text.
        assertNotNull(((android.widget.Button) tab.findViewById(R.id.btnFavorite)).getCompoundDrawables()[1]);
        assertNotNull(((android.widget.Button) tab.findViewById(R.id.btnBrowse)).getCompoundDrawables()[1]);
    }

    @Test
    public void loggedOutShortcutsOpenLoginExceptPoints() throws Exception {
        McenterFixture.logout();
        View tab = show(new MyselfFragment());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvLogin_UserName).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.tvLogin_MemberNo).getVisibility());
        String login = LoginActivity.class.getName();
        for (int id : new int[] {R.id.tvLogin_UserName, R.id.myself_Layout_wdpj, R.id.myself_Layout_wdcp,
                R.id.myself_Layout_wddt, R.id.myself_Layout_sjhy, R.id.btnMessage, R.id.btnFavorite, R.id.btnBrowse}) {
            assertEquals(login, next(tab, id));
        }
        // Points is the only shortcut that still opens the forum action without a login.
        assertEquals("Forum_MyShop", next(tab, R.id.myself_Layout_wdjf));
    }
}
