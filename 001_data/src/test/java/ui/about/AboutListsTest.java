/*
 * Checks the member's lists: browse history, favourites and messages. Each test seeds rows in the
 * replacement server's Store, opens the list activity by its action and waits until the adapter
 * holds the expected row count. It then taps rows and reads the intent each tap starts. The
 * message test also signs in to IM and sends reply, comment and push requests to the forum
 * controller as another member would, then watches the broadcasts that the app sends.
 */
package ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.calverio.GlobalApp;

import com.easemob.chat.EMChatManager;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.forum.R;
import com.zaldevel.server.Store;

import data.database.MessageWarnDBUtil;
import data.entity.MessageWarnORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import support.Harness;
import ui.down.DownloadsTest;

@RunWith(RobolectricTestRunner.class)
public class AboutListsTest {

    /**
     * Adds one relation row, a browse or a favourite, for a user; RelateType decides which page a
     * tap on that row opens.
     */
    static void relate(Store store, String table, String user, String type, String id, String title, String date) {
        // The store is shared with the running replacement, so each write holds the store's lock.
        synchronized (store) {
            store.insert(table, "CreateID", user, "RelateType", type, "RelateID", id, "Title", title, "CreateDate", date);
        }
    }

    /** Taps row i of a list and returns the intent it fired. */
    static Intent tap(ListView list, int i) {
        // Rows are reached through DownloadsTest.row, which skips past the list headers.
        DownloadsTest.row(list, i).findViewById(R.id.layoutMain).performClick();
        // Reads the next started activity that the application's shadow recorded; this is null if
        // the tap started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for an exact count, so a list that loads more or fewer rows than expected makes
     * Harness.waitFor time out.
     */
    static ListView open(Class<? extends Activity> cls, String action, int id, final int rows) throws Exception {
        Activity a = Robolectric.buildActivity(cls, new Intent(action)).setup().get();
        final ListView list = a.findViewById(id);
        Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void browseHistoryOpensNotesAndMemberPages() throws Exception {
        Store store = DownloadsTest.login("8116");
        // Type 6 is expected to open the note list, type 1 an enterprise search and type 7 a
        // person search, as the taps below assert.
        relate(store, "browses", "8116", "6", "8140", "看过的话题", "2024-05-01 10:00:00");
        relate(store, "browses", "8116", "1", "8117", "某企业", "2024-05-02 10:00:00");
        relate(store, "browses", "8116", "7", "8118", "某个人", "2024-05-03 10:00:00");
        // Rows come newest first: the 05-03 person row is row 0, the 05-02 enterprise row is row 1
        // and the 05-01 note row is row 2.
        ListView list = open(MyBrowseActivity.class, "Forum_MyBrowse", R.id.lvMyBrowse, 3);
        // getRootView covers the whole window, so the text holds every visible row; the person
        // row's label 个人信息 must show along with its title and date.
        String text = Harness.screenText(DownloadsTest.row(list, 0).getRootView());
        assertTrue(text, text.contains("某个人") && text.contains("个人信息") && text.contains("2024-05-03"));

        Intent i = tap(list, 0);
        assertEquals("Zaldevel_PslSearch", i.getAction());
        assertEquals("8118", i.getStringExtra("mSysId"));
        i = tap(list, 1);
        assertEquals("Zaldevel_EtpSearch", i.getAction());
        assertEquals("8117", i.getStringExtra("mSysId"));
        i = tap(list, 2);
        assertEquals("ui.main.ShownotelistActivity", i.getComponent().getClassName());
        assertEquals("8140", i.getStringExtra("SysID"));
    }

    @Test
    public void favouritesOpenResourcesAndProducts() throws Exception {
        Store store = DownloadsTest.login("8119");
        relate(store, "favorites", "8119", "5", "5", "下载说明", "2024-05-01 10:00:00");
        // This RelateID packs its fields with '#': field 0, P81, becomes proID, field 3, 12.5,
        // becomes the float total, and field 4, 8117, becomes etpID.
        relate(store, "favorites", "8119", "2", "P81#1#钻机#12.5#8117", "钻机", "2024-05-02 10:00:00");
        // The product row, dated 05-02, sorts above the 05-01 resource row.
        ListView list = open(MyFavoriteActivity.class, "Forum_MyFavorite", R.id.lvMyFavorite, 2);

        Intent i = tap(list, 0);
        assertEquals("Zaldevel_ProSearch", i.getAction());
        assertEquals("P81", i.getStringExtra("proID"));
        assertEquals(12.5f, i.getFloatExtra("total", 0), 0);
        assertEquals("8117", i.getStringExtra("etpID"));
        i = tap(list, 1);
        assertEquals("ui.down.DownFileActivity", i.getComponent().getClassName());
        assertEquals("5", i.getStringExtra("SysID"));
    }

    /** A call to the forum controller, as another member's app makes it. */
    static String forum(String action, Map<String, String> params) throws Exception {
        // The params go into the path through getHttpRequestXML, placed after the action name, on
        // top of the forum URL taken from the app's config.
        URL url = new URL(GlobalApp.getGlobalApp().GetAppConfig().getGetForumUrl() + "/" + action + "/"
                + CommFunClass.getHttpRequestXML(params));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // try-with-resources closes the stream; the reply body is decoded as UTF-8 and returned
        // whole, for example "true".
        try (InputStream in = conn.getInputStream()) {
            return CommFunClass.getUTF8String(in);
        }
    }

    static boolean broadcast(String action) {
        // Scans every broadcast the application has sent during this test, matching by action
        // only.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    @Test
    public void replyAndCommentNoticesArriveOverImAndAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 8122 exists in the store but is not logged in; it plays the other member.
        Store store = DownloadsTest.user("8122");
        // The login that counts is 8121, the note's author, whose IM account the loginIM broadcast
        // below signs in.
        DownloadsTest.login("8121");
        synchronized (store) {
            store.insert("notes", "SysID", "8141", "NoteID", "n8141", "ForumID", "8150", "Title", "消息测试话题", "FContext", "x",
                    "ImagePath", "", "IssueCity", "", "CreateDate", "2024-05-01 10:00:00", "ModifyDate",
                    "2024-05-01 10:00:00", "CreateID", "8121", "Creater", "U8121", "IsImage", "0", "IsEssence", "0",
                    "IsTop", "0", "ReadNum", "0");
        }
        app.sendBroadcast(new Intent("android.intent.action.loginIM"));
        shadowOf(Looper.getMainLooper()).idle();
        // The IM user must be the logged-in member before any notice can arrive.
        assertEquals("8121", EMChatManager.getInstance().getCurrentUser());
        MessageWarnDBUtil db = MessageWarnDBUtil.getInstance(app, GlobalApp.SDcardCommDir);
        // Empties the stored message warnings, so the list starts from zero.
        for (MessageWarnORM m : db.getList()) db.delete(m.getSysID().toString());

        // no messages yet
        open(MyMessageActivity.class, "Forum_MyMessage", R.id.lvMyMessage, 0);

        // another member replies to the note, then comments on it and notifies its author
        Map<String, String> p = new LinkedHashMap<String, String>();
        // A LinkedHashMap keeps the params in the order they are put.
        p.put("ReplyID", "r8141");
        p.put("NoteID", "8141");
        p.put("FContext", "回复内容");
        p.put("CreateID", "8122");
        // The reply names its note by NoteID 8141.
        assertEquals("true", forum("addReplyNotes", p));
        p.clear();
        p.put("MSysID", "8141");
        p.put("FContext", "评论内容");
        p.put("CreateID", "8122");
        // The comment names the same note through MSysID.
        assertEquals("true", forum("addNoteComment", p));
        p.clear();
        p.put("SysID", "8141");
        p.put("CType", "nc");
        // CreateID here is the note's author, 8121, the member the push goes to.
        p.put("CreateID", "8121");
        p.put("Title", "消息测试话题");
        forum("pushComment", p);
        // Idling delivers the pushed notice to the app, which must then broadcast MessageShow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcast("android.intent.action.MessageShow"));

        // Two rows are expected, one for the reply and one for the comment.
        ListView list = open(MyMessageActivity.class, "Forum_MyMessage", R.id.lvMyMessage, 2);
        String text = Harness.screenText(DownloadsTest.row(list, 0).getRootView());
        // The window text covers both rows: the reply row shows 回复话题 and the comment row shows
        // 评论主题.
        assertTrue(text, text.contains("消息测试话题") && text.contains("回复话题") && text.contains("评论主题"));
        // Row 0 opens the note list for note 8141.
        Intent i = tap(list, 0);
        assertEquals("ui.main.ShownotelistActivity", i.getComponent().getClassName());
        assertEquals("8141", i.getStringExtra("SysID"));
        // MessageClose has not been sent yet, with only the first notice opened.
        assertTrue(!broadcast("android.intent.action.MessageClose"));
        i = tap(list, 1);
        assertEquals("ui.main.ShownoteActivity", i.getComponent().getClassName());
        assertEquals("0", i.getStringExtra("NoteType"));
        // MessageClose is broadcast once the second notice is opened too.
        assertTrue(broadcast("android.intent.action.MessageClose"));
        // Signs IM out again at the end of the test.
        app.sendBroadcast(new Intent("android.intent.action.logoutIM"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
