/*
 * Sends the broadcast that the Getui push service delivers, then checks the notification the
 * receiver posts: its title, its text and the content intent that opens a news page built from the
 * payload. A second push then checks that each notification carries its own page.
 */
package data.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void newsPushPostsANotificationThatOpensTheNewsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the Getui service delivers: action 10001 with the pass-through payload
        app.sendBroadcast(new Intent("com.igexin.sdk.action.forumpushappid").putExtra("action", 10001)
                .putExtra("payload", "new#42#Forum news".getBytes(StandardCharsets.UTF_8)));
        // The broadcast reaches the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One push must give exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("最新资讯", shadowOf(n).getContentTitle().toString());
        // The payload "new#42#Forum news" splits on '#': the last field, Forum news, becomes the
        // text, while the title is the fixed news heading.
        assertEquals("Forum news", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Zaldevel_ShowOpenURL", open.getAction());
        // The middle field, 42, becomes the pid in the page address, so this payload must yield
        // .../pid/42.html.
        assertEquals("http://forum.example/index.php/Admin/AppWeb/shownews/pid/42.html", open.getStringExtra("pushurl"));
        // A second news push opens its own page.
        app.sendBroadcast(new Intent("com.igexin.sdk.action.forumpushappid").putExtra("action", 10001)
                .putExtra("payload", "new#43#More news".getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
        // The second notification is looked up by id -2, and its pushurl must end in 43 rather
        // than in the first push's 42.
        open = shadowOf(shadowOf(nm).getNotification(-2).contentIntent).getSavedIntent();
        assertEquals("http://forum.example/index.php/Admin/AppWeb/shownews/pid/43.html", open.getStringExtra("pushurl"));
    }
}
