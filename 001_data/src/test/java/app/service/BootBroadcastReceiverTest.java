/*
 * Robolectric tests of work done by the app's background broadcast handling against the Harness
 * replacement server. The first queues a section-icon request in the BootAppCacheDBUtil table and
 * expects the file to be stored, the server row updated and the queue emptied. The second sends
 * the loginIM and logoutIM broadcasts and checks the IM login state after each. The third queues a
 * request to an unreachable address and expects the row to stay queued. Tests that touch the
 * server's Store lock it, since the server works on it from other threads.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.calverio.GlobalApp;

import com.easemob.applib.ZhappHXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.server.Store;

import data.database.BootAppCacheDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {

    @Test
    public void queuedSectionIconIsUploadedAndItsRequestSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = Harness.server(app).getStore();
        // The server reads and writes the store from its own thread, so the insert is done under
        // the store's lock.
        synchronized (store) {
            // Section 950 starts with an empty ImagePath, so the later check shows that the queued
            // request changed it.
            store.insert("sections", "SysID", "950", "Name", "Queue test", "FContext", "", "ImagePath", "",
                    "ForumType", "2", "ForumAdmin", "2", "CreateID", "2", "CreateDate", Store.now(), "Audit", "1");
        }
        File icon = new File(app.getCacheDir(), "icon950.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            // Five known bytes, so the stored copy can be checked by its length.
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        // queued as CreatesectionActivity queues a new section's icon
        Map<String, String> map = new HashMap<String, String>();
        map.put("SysID", "950");
        map.put("ImagePath", "q950.png");
        final BootAppCacheDBUtil queue = BootAppCacheDBUtil.getInstance(app);
        // Queued with the request XML, the upload URL, the local icon file and the object key it
        // should be stored under.
        queue.insert(CommFunClass.getHttpRequestXML(map),
                GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl() + "/updateImageSection/",
                icon.getPath(), "forum/flogo/q950.png", 0, true);
        // Runs the main looper's tasks due within three seconds, then waitFor polls until the
        // background work has removed the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Harness.waitFor(() -> queue.getCount() == 0);

        // The stored object is read from the directory named by the oss.standin.dir system
        // property, under the same key that was queued.
        File stored = new File(System.getProperty("oss.standin.dir"), "forum/flogo/q950.png");
        assertTrue(Files.readAllBytes(stored.toPath()).length == 5);
        synchronized (store) {
            // Read under the same lock; the value comes from the request XML.
            assertEquals("q950.png", store.find("sections", "SysID", "950").get("ImagePath"));
        }
    }

    @Test
    public void logsInToImOnLoginImAndOutOnLogoutIm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.server(app);
        // Logs in as user "7", so a later IM login is expected to use that ID.
        Harness.login(app, "7", "Tester", "13800000007");
        // Logging out first gives a known starting state before the login broadcast is tested.
        app.sendBroadcast(new Intent("android.intent.action.logoutIM"));
        // The broadcast is delivered on the main looper, so it only takes effect once the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ZhappHXSDKHelper.getInstance().isLogined());

        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        shadowOf(Looper.getMainLooper()).idle();
        // The IM user is the app user's ID.
        assertEquals("7", EMChatManager.getInstance().getCurrentUser());

        app.sendBroadcast(new Intent("android.intent.action.logoutIM"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void aQueuedRequestThatCannotReachTheServerStaysQueued() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.server(app);
        Map<String, String> map = new HashMap<String, String>();
        map.put("SysID", "951");
        map.put("ImagePath", "");
        // queued as a section icon's removal; nothing listens on port 1 of this machine, so the
        // request after the OSS delete fails to connect, as when the network drops
        final BootAppCacheDBUtil queue = BootAppCacheDBUtil.getInstance(app);
        // Port 1 on the local host is used because nothing listens there, so the connection is
        // refused.
        queue.insert(CommFunClass.getHttpRequestXML(map), "http://127.0.0.1:1/index.php/Admin/AppItfForum/updateImageSection/",
                "q951.png", "forum/flogo/q951.png", 1, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Runs the main looper and sleeps in turns for three seconds of real time, giving the
        // background send time to fail.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The failed request is still the only row in the queue.
        assertEquals(1, queue.getCount());
    }
}
