package ui.main;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Test
    public void refusesAnEmptyTextThenSendsFeedbackToTheServer() throws Exception {
        ReplacementServer server = Accounts.server();
        final FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        a.findViewById(R.id.btnPost).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edtContext)).setText("搜索太慢 & 100% 卡");
        ((EditText) a.findViewById(R.id.edtMobile)).setText("13877770001");
        a.findViewById(R.id.btnPost).performClick();
        Harness.waitFor(() -> a.isFinishing());
        assertEquals(a.getString(R.string.from_feedback_success), ShadowToast.getTextOfLatestToast());
        synchronized (server.getStore()) {
            List<Map<String, String>> rows = server.getStore().findAll("feedback", "Phone", "13877770001");
            assertEquals(1, rows.size());
            assertEquals("搜索太慢 & 100% 卡", rows.get(0).get("FContent"));
            assertEquals("JzPlatform", rows.get(0).get("RelateApp"));
        }
    }
}
