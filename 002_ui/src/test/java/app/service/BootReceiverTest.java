/*
 * Tests the queue that replays saved requests and uploads, the provider over that queue, and two
 * message broadcasts, under Robolectric against a local ReplacementServer. The replay tests queue
 * rows in RequestCacheDBUtil, advance the main looper in 500 ms steps until the wanted rows are
 * gone, then check the server's store or the uploaded file. Another test checks that the
 * RequestCaches provider reads, updates and deletes one row by id. The last test checks that
 * MessageShow and MessageClose set and clear GlobalApp's message flag. The server's Store is
 * always read and written inside synchronized on the store.
 */
package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.server.ReplacementServer;
import com.zaldevel.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import data.database.RequestCacheDBUtil;
import data.shareprovider.RequestCaches;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** A new member with one dynamic (DynamicID prefix + member id); the praise request for it, as DynamicAdapter queues it. */
    private static Map<String, String> praiseOfNewDynamic(Store store, String name, String prefix) {
        String id;
        // Drawing the id and inserting both rows under one lock keeps them together for any other
        // code that synchronizes on the store.
        synchronized (store) {
            id = String.valueOf(store.nextId());
            store.insert("users", "SysID", id, "UserName", name, "ShortName", name, "MemberType", "1");
            store.insert("dynamics", "DynamicID", prefix + id, "MSysID", id, "MTitle", "t", "MContext", "c",
                    "Photos", "", "CreateDate", "2015-06-02 09:00:00");
        }
        Map<String, String> xml = new HashMap<String, String>();
        // The prefix keeps each test's dynamics apart: prefix q with id 12 gives DynamicID q12,
        // which the assertions later look up.
        xml.put("DynamicID", prefix + id);
        xml.put("MSysID", id);
        xml.put("MType", "1");
        return xml;
    }

    @Test
    public void queuedRequestAndUploadReachTheServerAndTheOssStandIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the static field service to null makes getInstance below set up afresh, for this
        // test's database file.
        Field f = RequestCacheDBUtil.class.getDeclaredField("service"); // this test's database file
        f.setAccessible(true);
        f.set(null, null);
        ReplacementServer server = Harness.server(app);
        Store store = server.getStore();
        // A praise, queued as DynamicAdapter queues it, and an avatar upload, queued as ReginfoActivity does.
        Map<String, String> xml = praiseOfNewDynamic(store, "李四", "q");
        String id = xml.get("MSysID");
        String url = GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/dynamicPraise/";
        File head = new File(BaseApplication.SDcardCommDir, "head" + id + ".jpg");
        // Three known bytes let the test compare the uploaded copy byte for byte.
        Files.write(head.toPath(), new byte[] { 1, 2, 3 });
        RequestCacheDBUtil cache = RequestCacheDBUtil.getInstance(app);
        // This is a request row, holding an XML body and a target URL but no file.
        cache.insert(CommFunClass.getHttpRequestXML(xml), url, null, null, null, true);
        // This is an upload row, holding a local file path and a remote key but no request body.
        cache.insert(null, null, head.getPath(), "friend/heads/" + id + "_head.jpg_", 0, true);

        // BootReceiver takes one row every 3 s until the table is empty.
        Harness.waitFor(() -> {
            // Each poll moves the main looper's clock on 500 ms, so about six polls pass per
            // replay tick.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cache.getCount() == 0;
        });
        synchronized (store) {
            assertEquals(1, store.findAll("dynamicpraise", "DynamicID", "q" + id).size());
        }
        // Each of the two queued rows is taken by one loop: the praise is sent once.
        assertEquals(1, ShadowLog.getLogsForTag("requestUrl").size());
        // The uploaded copy must lie at its remote key under the directory named by this system
        // property, and hold the same three bytes.
        File stored = new File(System.getProperty("oss.standin.dir"), "friend/heads/" + id + "_head.jpg_");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void providerAnswersTheRequestCacheContractByRowId() {
        Application app = RuntimeEnvironment.getApplication();
        Harness.freshInstall();
        // insert returns the new row's id, and appending it to the contract URI addresses that row
        // alone.
        Uri row = ContentUris.withAppendedId(RequestCaches.RequestCache.CONTENT_URI,
                RequestCacheDBUtil.getInstance(app).insert("x", "u", null, null, null, false));
        Cursor c = app.getContentResolver().query(row, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        ContentValues v = new ContentValues();
        v.put("RunCount", 1);
        // Each call must report exactly one affected row, showing that the id in the URI picks out
        // that row.
        assertEquals(1, app.getContentResolver().update(row, v, null, null));
        assertEquals(1, app.getContentResolver().delete(row, null, null));
    }

    @Test
    public void messageShowAndCloseSwitchTheBadgeFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling the main looper runs the app's receivers before the flag is read.
        app.sendBroadcast(new Intent("android.intent.action.MessageShow"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GlobalApp.getGlobalApp().getMessage());
        app.sendBroadcast(new Intent("android.intent.action.MessageClose")); // as the forum sends it
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GlobalApp.getGlobalApp().getMessage());
    }

    @Test
    public void aRequestThatCannotConnectDoesNotStopTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field f = RequestCacheDBUtil.class.getDeclaredField("service");
        f.setAccessible(true);
        f.set(null, null);
        ReplacementServer server = Harness.server(app);
        Store store = server.getStore();
        Map<String, String> xml = praiseOfNewDynamic(store, "王五", "r");
        String id = xml.get("MSysID");
        RequestCacheDBUtil cache = RequestCacheDBUtil.getInstance(app);
        // nothing listens on port 1 of this machine: the older row's request throws, as with no network
        cache.insert(CommFunClass.getHttpRequestXML(xml), "http://127.0.0.1:1/Member/dynamicPraise/", null, null, null, false);
        // The short sleep gives the two rows different insert times, so the unreachable one is the
        // older row.
        Thread.sleep(5);
        cache.insert(CommFunClass.getHttpRequestXML(xml),
                GlobalApp.getGlobalApp().GetAppConfig().getGetMainUrl() + "Member/dynamicPraise/", null, null, null, false);
        // one replay loop: the one that the app started with (jzRunService)
        Harness.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The test waits until one row is left: the failed request stays queued while the
            // later one is sent and removed.
            return cache.getCount() == 1;
        });
        synchronized (store) {
            // A praise in the store shows that the failed first row did not stop the loop from
            // sending the second.
            assertEquals(1, store.findAll("dynamicpraise", "DynamicID", "r" + id).size());
        }
    }
}
