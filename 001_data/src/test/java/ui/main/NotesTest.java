/*
 * Drives the forum's note screens end to end under Robolectric through the ForumSteps helpers.
 * Each test seeds users, sections, notes and replies, starts an activity and taps its views. It
 * carries the intent a screen fired (taken with next) into the next start. It then checks both the
 * screen text and the rows written to the server's tables, or the files under oss. Most checks go
 * through until, because loading, publishing and uploading finish after the tap rather than inside
 * it. PhoneBook answers the contact picker's queries.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.ForumSteps.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.calverio.ForumConfig;
import app.calverio.GlobalApp;

import cn.sharesdk.framework.ShareSDK;

import com.zaldevel.contact.ContactActivity;
import com.zaldevel.forum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** A note with emoji, photos, my address and a contact; previewed, queued, published. */
    @Test
    public void writesPreviewsAndPublishesANote() throws Exception {
        // User 5101 is logged in before any screen starts, so the editor, preview and note rows
        // all carry this user.
        login("5101", "小王");
        HomeActivity home = start(HomeActivity.class, new Intent());
        tap(home, R.id.BtnIssueNote);
        // The editor is started with the intent the home screen's issue button fired, so it gets
        // whatever extras that tap put there.
        IssuenoteActivity a = start(IssuenoteActivity.class, next(home));
        type(a, R.id.edtTitle, "周末钓鱼");
        type(a, R.id.edtContext, "去水库");
        tap(a, R.id.ivOpenEmoji);
        ViewPager faces = a.findViewById(R.id.vp_contains);
        // The emoji pager fills its pages after the tap, so the first GridView is only clicked
        // once it exists.
        until(() -> faces.getChildCount() > 0);
        ((GridView) faces.getChildAt(0)).performItemClick(null, 0, 0);
        ((GridView) a.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
        // This adds two photos to the editor; the ImagePath check below expects exactly these two.
        pickPhotos(a, 2);
        // Feeds a location fix straight into GlobalApp's location callback, so the location button
        // has "杭州市西湖路1号" to append to the body.
        GlobalApp.getGlobalApp().getLocatiionData.onGetBaiduLoc(30.25, 120.16, "", "杭州", "杭州市西湖路1号");
        tap(a, R.id.ivOpenLocation);
        // From here on, contact queries are answered by PhoneBook, so the picker lists only its
        // two rows.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        tap(a, R.id.ivOpenContact);
        Intent pick = next(a);
        ContactActivity book = start(ContactActivity.class, pick);
        ListView contacts = book.findViewById(R.id.contact_list);
        // Only the row for "老张" is ticked; "小李" must not show up in the body.
        tap(rowWith(contacts, "老张"), R.id.ckb_Choose);
        tap(book, R.id.tvChoose);
        // Hands the picker's result code and intent back to the editor, as the platform would
        // after the picker finishes.
        shadowOf(a).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        String body = ((TextView) a.findViewById(R.id.edtContext)).getText().toString();
        // The body must start with one emoji code such as "[e…]", then the typed text, the address
        // and the contact. The number "138-0000-1111" from PhoneBook must come out as
        // "13800001111", so the dashes are stripped on the way in.
        assertTrue(body, body.matches("\\[e\\w+\\]去水库 杭州市西湖路1号 \\[姓名\\]老张\n\\[电话\\]13800001111"));
        tap(a, R.id.tvPost);
        // Posting does not publish directly; it opens the preview, whose intent carries the new
        // note's UUID.
        Intent preview = next(a);
        PreviewnoteActivity p = start(PreviewnoteActivity.class, preview);
        assertTrue(screen(p).contains("周末钓鱼 | 综合交流"));
        // The preview publishes by itself, with no further tap; the success toast marks the end of
        // that.
        until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The UUID extra from the preview intent is the NoteID key of the stored row.
        Map<String, String> note = row("notes", "NoteID", preview.getStringExtra("UUID"));
        assertEquals("周末钓鱼", note.get("Title"));
        assertEquals(body, note.get("FContext"));
        // The upload folder is dated from CreateDate: for "2024-03-01 09:00:00", the first ten
        // characters become "20240301", giving "forum/notes/20240301/".
        String dir = "forum/notes/" + note.get("CreateDate").substring(0, 10).replace("-", "") + "/";
        String[] images = note.get("ImagePath").split(",");
        assertEquals(2, images.length);
        for (String img : images) {
            // Each image name must exist twice in storage: as given, and with "s" appended.
            until(() -> oss(dir + img).exists() && oss(dir + img + "s").exists());
        }
    }

    /** The editor's checks: a title is needed; six photos at most, the picker is asked for what is left. */
    @Test
    public void requiresATitleAndTakesSixPhotosAtMost() throws Exception {
        // No title is typed in this test, so the first post must be refused before any photo work.
        login("5801", "小林");
        IssuenoteActivity a = start(IssuenoteActivity.class, new Intent().putExtra("ForumID", "1"));
        type(a, R.id.edtContext, "没有标题");
        tap(a, R.id.tvPost);
        assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
        // A null from next means the refused post started no preview.
        assertNull(next(a));
        GridView photos = a.findViewById(R.id.GridView);
        photos.performItemClick(null, 0, 0);
        // With no photos, the add tile sits at position 0 and asks the picker for 6. Picking 4
        // leaves the adapter at 4 photos plus the add tile.
        assertEquals(6, pickPhotos(a, 4).getIntExtra("MaxPhotoNum", 0));
        assertEquals(5, photos.getAdapter().getCount()); // four and the add tile
        photos.performItemClick(null, 4, 4);
        // The add tile is now at position 4 and asks only for the 2 that remain of 6.
        assertEquals(2, pickPhotos(a, 2).getIntExtra("MaxPhotoNum", 0));
        assertEquals(6, photos.getAdapter().getCount()); // six, no add tile
        photos.performItemClick(null, 5, 5); // tapping a photo removes it
        // Removing a photo starts no activity, unlike tapping the add tile.
        assertNull(next(a));
        photos.performItemClick(null, 5, 5); // the add tile is back
        // With five photos the add tile returns at position 5, and the picker is asked for 1.
        assertEquals(1, pickPhotos(a, 1).getIntExtra("MaxPhotoNum", 0));
    }

    /** Search notes from a section's screen and open one. */
    @Test
    public void searchesNotes() throws Exception {
        login("5401", "小赵");
        // Seeds a note titled "露营装备清单" by user 5401, so the search can list it under that user's
        // name.
        note("1", "7411", "5401", "露营装备清单", "08:00:00");
        HomeActivity home = start(HomeActivity.class, new Intent());
        tap(home, R.id.tvSearch);
        SearchnotesActivity a = start(SearchnotesActivity.class, next(home));
        type(a, R.id.edtSearch, "露营");
        ListView list = a.findViewById(R.id.lvSearchNotes);
        // The search runs after typing with no button tap, so the list is polled until the row
        // "title | author" appears.
        until(() -> listText(list).contains("露营装备清单 | 小赵"));
        tap(rowWith(list, "露营装备清单"), R.id.layoutMain);
        // Opening a result passes the note's SysID, here 7411.
        assertEquals("7411", next(a).getStringExtra("SysID"));
    }

    /** A thread with replies and paging; the menu's pictures, landlord only, favourite, share; the admin's switches. */
    @Test
    public void readsANoteThread() throws Exception {
        // Two users are logged in, and 5301, logged in last, is the one the screens act as. 5301
        // is also the admin given to section 7301 below.
        login("5302", "老李");
        login("5301", "版主");
        section("7301", "读书", "5301", "");
        note("7301", "7311", "5302", "好书推荐", "08:00:00");
        for (int i = 1; i <= 11; i++) {
            // Eleven replies with ids 7321 to 7331 at 09:01 to 09:11. Even ones come from the
            // admin 5301 and odd ones from the note's author 5302, which the landlord-only filter
            // below depends on.
            reply("7311", "" + (7320 + i), i % 2 == 0 ? "5301" : "5302", "第" + i + "条回复", String.format("09:%02d:00", i));
        }
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("ForumID", "7301"));
        // Admin rights are looked up after start, so the list reload below must wait for
        // ifForumAdmin.
        until(() -> home.ifForumAdmin);
        ListView notes = pullList(home, R.id.lvnoteList);
        // The current adapter is kept so the wait below can tell that the list was rebuilt after
        // the tap.
        Object before = notes.getAdapter();
        tap(home, R.id.ckbAllNote); // the list again, now with the admin's rights
        until(() -> notes.getAdapter() != before && Harness.screenText(notes).contains("好书推荐"));
        tap(rowWith(notes, "好书推荐"), R.id.layoutMain);
        Intent open = next(home);
        // Because the list was reloaded with admin rights, the note is opened with IfAdmin "1",
        // which shows the essence and top switches used at the end.
        assertEquals("1", open.getStringExtra("IfAdmin"));
        ShownotelistActivity a = start(ShownotelistActivity.class, open);
        ListView thread = pullList(a, R.id.lvReplyNoteList);
        // The first page reaches floor 10; floor 11 must only appear after the pull up.
        until(() -> listText(thread).contains("10楼"));
        // The header shows title, section and the reply count 11, and the main post is labelled
        // "主楼".
        assertTrue(screen(a), screen(a).contains("好书推荐 | 读书 | 11") && screen(a).contains("主楼"));
        // Opening the thread records a browse row for note 7311 with RelateType "6".
        assertEquals("6", row("browses", "RelateID", "7311").get("RelateType"));
        // The list is scrolled to its last row, and one looper pass lets it settle, so the drag
        // that follows counts as a pull up at the end.
        thread.setSelection(thread.getAdapter().getCount() - 1);
        until(() -> true);
        drag(a.findViewById(R.id.lvReplyNoteList), -600); // pull up: the next page
        until(() -> listText(thread).contains("11楼 | 第11条回复"));
        tap(a, R.id.tvMenu);
        tap(popup(), R.id.btnShowImage);
        // The first menu choice turns image display off in ForumConfig's settings.
        assertFalse(ForumConfig.getForumConfig().getSetConfig().getIfShowImage());
        tap(a, R.id.tvMenu);
        tap(popup(), R.id.btnShowCreater);
        // Landlord only keeps the author 5302's replies. Reply 2 (by the admin) goes and reply 11
        // (by the author) stays.
        until(() -> !listText(thread).contains("第2条回复") && listText(thread).contains("第11条回复"));
        tap(a, R.id.tvMenu);
        tap(popup(), R.id.btnFavorites);
        until(() -> row("favorites", "RelateID", "7311") != null);
        tap(a, R.id.tvMenu);
        tap(popup(), R.id.btnShareInfo);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The share dialog's list is filled after it opens; item 0 is taken, and the newest
        // ShareSDK record must carry the note's title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("好书推荐", ShareSDK.getShareRecords().get(ShareSDK.getShareRecords().size() - 1).get("title"));
        // A note's share is stored with RelateType "3"; SectionsTest expects "2" for a section's.
        assertEquals("3", row("shares", "RelateID", "7311").get("RelateType"));
        tap(a, R.id.iv_IsEssence);
        tap(a, R.id.iv_IsTop);
        Map<String, String> n = row("notes", "SysID", "7311");
        // The essence and top taps are checked through the note row's IsEssence and IsTop flags
        // both reading "1".
        until(() -> "1".equals(n.get("IsEssence")) && "1".equals(n.get("IsTop")));
    }

    /** Reply from the thread; the preview publishes the reply. */
    @Test
    public void repliesToANote() throws Exception {
        // The note's author 5501 also writes the first reply; 5502, logged in last, is the one
        // replying.
        login("5501", "楼主");
        login("5502", "小钱");
        note("1", "7511", "5501", "求推荐相机", "08:00:00");
        reply("7511", "7512", "5501", "预算五千", "08:10:00");
        ShownotelistActivity thread = openThread("7511");
        tap(thread, R.id.BtnReplyNote);
        ReplynoteActivity a = start(ReplynoteActivity.class, next(thread));
        // The reply editor shows the title of the note being answered.
        assertEquals("求推荐相机", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        // Typing and posting wait until GlobalApp's current location carries an address.
        until(() -> GlobalApp.getGlobalApp().currentLocation.getAddress() != null);
        type(a, R.id.edtContext, "微单就够了");
        tap(a, R.id.tvPost);
        Intent preview = next(a);
        // OprType "reply" makes the preview publish a reply rather than a note.
        assertEquals("reply", preview.getStringExtra("OprType"));
        String screen = screen(start(PreviewnoteActivity.class, preview));
        assertTrue(screen, screen.contains("求推荐相机 | 综合交流") && screen.contains("小钱") && screen.contains("微单就够了"));
        until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
        // As with notes, the preview's UUID extra keys the stored row, here ReplyID in replies.
        Map<String, String> reply = row("replies", "ReplyID", preview.getStringExtra("UUID"));
        assertEquals("7511", reply.get("NoteID"));
        assertEquals("微单就够了", reply.get("FContext"));
    }

    /** Open one reply, praise and un-praise it, comment on it. */
    @Test
    public void praisesAndCommentsOnAReply() throws Exception {
        login("5601", "楼主");
        login("5602", "小孙");
        note("1", "7611", "5601", "周末爬山", "08:00:00");
        reply("7611", "7612", "5601", "早上七点集合", "08:10:00");
        // Only 5602, logged in last, praises and comments; the reply 7612 belongs to 5601.
        ShownotelistActivity thread = openThread("7611");
        // praised in the thread; bound again, as after scrolling off and back, the row keeps it and takes it back
        ListView replies = pullList(thread, R.id.lvReplyNoteList);
        // In the thread, the comment icon of the reply's row opens a popup whose praise entry
        // toggles the praise.
        tap(rowWith(replies, "早上七点集合"), R.id.ivComment);
        tap(popup(), R.id.layoutPraise);
        until(() -> row("praises", "MSysID", "7612") != null);
        // The row shows "1赞" once the praise row for 7612 exists.
        until(() -> listText(replies).contains("1赞"));
        ((BaseAdapter) ((HeaderViewListAdapter) replies.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        // After the rebind, a second praise from the same row removes the praise row again.
        tap(rowWith(replies, "早上七点集合"), R.id.ivComment);
        tap(popup(), R.id.layoutPraise);
        until(() -> row("praises", "MSysID", "7612") == null);
        tap(rowWith(replies, "早上七点集合"), R.id.layoutContext);
        Intent open = next(thread);
        // Tapping the reply's text opens it alone with NoteType "1".
        assertEquals("1", open.getStringExtra("NoteType"));
        ShownoteActivity a = start(ShownoteActivity.class, open);
        TextView praise = a.findViewById(R.id.tvPraise);
        // The praise label is only read once the loading layout is gone.
        until(() -> a.findViewById(R.id.layout_process).getVisibility() == View.GONE);
        tap(a, R.id.ivComment);
        tap(popup(), R.id.layoutPraise);
        until(() -> "1赞".equals(praise.getText().toString()));
        // Praising from the single-reply screen stores the acting user 5602 as CreateID.
        assertEquals("5602", row("praises", "MSysID", "7612").get("CreateID"));
        tap(a, R.id.ivComment);
        tap(popup(), R.id.layoutPraise);
        until(() -> "0赞".equals(praise.getText().toString()));
        assertNull(row("praises", "MSysID", "7612"));
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.edtComment)); // the user is in the box
        type(a, R.id.edtComment, "我也去");
        tap(a, R.id.btnSave);
        // Saving updates the comment count label and the list, and writes the text to comments
        // keyed by the reply's id.
        until(() -> "1评论".equals(((TextView) a.findViewById(R.id.tvComment)).getText().toString()));
        assertTrue(Harness.screenText(a.findViewById(R.id.lvComment)).contains("我也去"));
        assertEquals("我也去", row("comments", "MSysID", "7612").get("FContext"));
    }

    /** Report a post from its author's name in the thread. */
    @Test
    public void reportsAPost() throws Exception {
        login("5701", "广告号");
        login("5702", "小周");
        // Both the note and its first reply come from 5701; 5702, logged in last, reports.
        note("1", "7711", "5701", "低价代办", "08:00:00");
        reply("7711", "7712", "5701", "加我微信", "08:10:00");
        ShownotelistActivity thread = openThread("7711");
        // The popup is opened by tapping the author name on the main post's row.
        tap(rowWith(pullList(thread, R.id.lvReplyNoteList), "主楼"), R.id.tvTypeName);
        tap(popup(), R.id.layoutGgqz);
        until(() -> row("reports", "RelateID", "7711") != null);
        Map<String, String> report = row("reports", "RelateID", "7711");
        // The report is checked in one string: RelateType 1, ReportType 3, and the reporter 5702
        // as CreateID.
        assertEquals("1/3/5702", report.get("RelateType") + "/" + report.get("ReportType") + "/" + report.get("CreateID"));
    }

    /** The device's phone book, as the contacts provider answers. */
    static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any query, whatever its uri, projection or selection, gets the same cursor with
            // name, number and sort key columns. The number "138-0000-1111" keeps its dashes here.
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY});
            c.addRow(new Object[] {"老张", "138-0000-1111", "LAO ZHANG"});
            c.addRow(new Object[] {"小李", "13900002222", "XIAO LI"});
            return c;
        }

        /**
         * Returning true reports the provider as ready; the write methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
