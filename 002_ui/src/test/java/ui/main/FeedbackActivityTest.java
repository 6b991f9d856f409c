/*
 * Checks the feedback screen against the replacement server. An empty text is refused with a
 * toast; a filled form is stored in the server's feedback table and closes the screen; a reply of
 * false from a one-shot local socket keeps the form and its text.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // The text holds & and %, so a stored FContent that matches it exactly shows the form
        // encoding survives the trip.
        a.findViewById(R.id.btnPost).performClick();
        Harness.waitFor(() -> a.isFinishing());
        assertEquals(a.getString(R.string.from_feedback_success), ShadowToast.getTextOfLatestToast());
        // The store is read under its own lock, as the server's threads write to it.
        synchronized (server.getStore()) {
            List<Map<String, String>> rows = server.getStore().findAll("feedback", "Phone", "13877770001");
            assertEquals(1, rows.size());
            assertEquals("搜索太慢 & 100% 卡", rows.get(0).get("FContent"));
            assertEquals("JzPlatform", rows.get(0).get("RelateApp"));
        }
    }

    @Test
    public void aRefusedFeedbackKeepsTheForm() throws Exception {
        Accounts.server();
        // A backlog of 1 is enough: the thread below accepts one connection, reads the request
        // once, answers 200 with the body false, then closes.
        final ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = refusing.accept()) {
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nfalse".getBytes());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // The pref is set after Accounts.server, because each Harness.server call rewrites
        // GetMailUrl to the replacement.
        RuntimeEnvironment.getApplication().getSharedPreferences(Harness.PREFS, 0).edit().putString(
                "Map_Share_AppConfig_GetMailUrl", "http://127.0.0.1:" + refusing.getLocalPort() + "/AppItf").commit();
        try {
            final FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.edtContext)).setText("闪退");
            a.findViewById(R.id.btnPost).performClick();
            // The latest dialog is the one shown during the post; waiting for it to close waits
            // for the reply.
            Harness.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("返回数据有误", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            assertEquals("闪退", ((EditText) a.findViewById(R.id.edtContext)).getText().toString());
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            refusing.close();
        }
    }
}
