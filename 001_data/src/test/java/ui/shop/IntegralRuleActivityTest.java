/*
 * Checks under Robolectric that ForumHelper.OpenMyShop starts an intent resolving to
 * IntegralRuleActivity. A guest who opens it is sent to the login action and the screen finishes.
 * After Harness.login, the same intent shows the rule texts, and the back control closes the
 * screen.
 */
package ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.forum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class IntegralRuleActivityTest {

    @Test
    public void myPointsShowsTheRulesToAMemberAndSendsAGuestToTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.server(app);
        ForumHelper.OpenMyShop(app); // as the main app's 我的积分 does
        // OpenMyShop only starts an activity, so the shadow's record of that intent is the way to
        // learn its target; the same intent is then reused for both launches.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IntegralRuleActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        IntegralRuleActivity guest = Robolectric.buildActivity(IntegralRuleActivity.class, open).setup().get();
        // During setup, the guest launch must start the Zaldevel_ShowLogin action carrying
        // Forum_MyShop in OpenActivity, and finish itself.
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals("Zaldevel_ShowLogin", gate.getAction());
        assertEquals("Forum_MyShop", gate.getStringExtra("OpenActivity"));
        assertTrue(guest.isFinishing());

        Harness.login(app, "7", "韩工", "1397");
        // This is the identical intent launched after login, and this time the screen must stay
        // open.
        IntegralRuleActivity member = Robolectric.buildActivity(IntegralRuleActivity.class, open).setup().get();
        assertFalse(member.isFinishing());
        assertEquals("返回 | 积分规则 | 每日签到 | 每天签到可以获得积分。 | 话题规则 | 在论坛发表话题、回复话题可以获得积分。 | "
                + "兑换规则 | 积分可以用来兑换。 | 分享规则 | 把内容分享给朋友可以获得积分。 |",
                Harness.screenText(member.getWindow().getDecorView()));
        member.findViewById(R.id.tvBack).performClick();
        assertTrue(member.isFinishing());
    }
}
