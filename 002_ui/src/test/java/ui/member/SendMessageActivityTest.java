/*
 * Drives the send-message screen from start to finish. Three members are seeded in the server
 * store and the sender is logged in. The activity is then started with the comma-terminated Names,
 * Ids and Mobiles extras. After content is typed and send is clicked, the test waits for the
 * activity to finish. It then checks the toast and the stored messages row, and logs the second
 * recipient into the chat SDK to read the message sent to it.
 */
package ui.member;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.product.ProductFixture.*;

import android.content.Intent;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.*;
import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    @Test
    public void sendsASiteMessageToEachContact() throws Exception {
        String me = member("询价人", "1", "1", "");
        String a = member("甲", "2", "1", "");
        String b = member("乙", "2", "1", "");
        login(me);
        // The extras that ProductListActivity builds, each value followed by a comma.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class)
                .putExtra("Names", "甲,乙,").putExtra("Ids", a + "," + b + ",").putExtra("Mobiles", "1391,1392,");
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
        // The trailing comma in each extra must not add a further contact: "甲,乙," is expected to
        // count as 2.
        assertEquals("已选择2位联系人", text(activity, R.id.tvLxr));
        ((EditText) activity.findViewById(R.id.etContent)).setText("询价 挖掘机");
        activity.findViewById(R.id.btnEnter).performClick();
        Harness.waitFor(activity::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = row("messages", "msgFrom", me);
        // msgTo holds the recipient ids joined by commas without the trailing comma that the Ids
        // extra carried, so "a,b" rather than "a,b,".
        assertEquals(a + "," + b + "|询价 挖掘机", sent.get("msgTo") + "|" + sent.get("msgMessage"));

        // 乙 gets it through the chat service at login.
        EMChatManager.getInstance().login(b, "p", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        // The conversation is looked up by the sender's SysID, the chat user name the message is
        // expected to come from.
        EMConversation conversation = EMChatManager.getInstance().getConversation(me);
        assertEquals("询价 挖掘机", ((TextMessageBody) conversation.getAllMessages().get(0).getBody()).getMessage());
    }
}
