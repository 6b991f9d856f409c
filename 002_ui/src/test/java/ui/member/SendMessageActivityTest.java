package ui.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.TextMessageBody;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import support.Harness;
import ui.product.ProductFixture;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    private SendMessageActivity open(String a, String b) {
        // The extras that ProductListActivity builds, each value followed by a comma.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class)
                .putExtra("Names", "甲,乙,").putExtra("Ids", a + "," + b + ",").putExtra("Mobiles", "1391,1392,");
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
        assertEquals("已选择2位联系人", ((android.widget.TextView) activity.findViewById(R.id.tvLxr)).getText().toString());
        ((EditText) activity.findViewById(R.id.etContent)).setText("询价 挖掘机");
        return activity;
    }

    @Test
    public void sendsASiteMessageToEachContact() throws Exception {
        String me = ProductFixture.member("询价人", "1", "1", "");
        String a = ProductFixture.member("甲", "2", "1", "");
        String b = ProductFixture.member("乙", "2", "1", "");
        ProductFixture.login(me);
        SendMessageActivity activity = open(a, b);
        activity.findViewById(R.id.btnEnter).performClick();
        Harness.waitFor(activity::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        Store store = ProductFixture.store();
        synchronized (store) {
            List<Map<String, String>> sent = store.findAll("messages", "msgFrom", me);
            assertEquals(1, sent.size());
            assertEquals(a + "," + b, sent.get(0).get("msgTo"));
            assertEquals("询价 挖掘机", sent.get(0).get("msgMessage"));
        }
        // The receiver gets it through the chat service at login.
        EMChatManager.getInstance().login(b, "p", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        EMConversation conversation = EMChatManager.getInstance().getConversation(me);
        assertEquals(1, conversation.getAllMsgCount());
        assertEquals("询价 挖掘机", ((TextMessageBody) conversation.getAllMessages().get(0).getBody()).getMessage());
    }

    @Test
    public void sendsTextMessagesByPhone() throws Exception {
        SendMessageActivity activity = open("7", "9");
        activity.findViewById(R.id.tvSjdx).performClick();
        activity.findViewById(R.id.btnEnter).performClick();
        assertEquals("短信已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("1392", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(activity.isFinishing());
    }
}
