package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.ForumSteps.row;
import static ui.main.ForumSteps.until;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import app.calverio.ForumConfig;
import app.calverio.GlobalApp;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.zaldevel.contact.ContactActivity;
import com.zaldevel.forum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** J9 + J10: write a note with emoji, photos, address and contacts; preview; it is published. */
    @Test
    public void writesPreviewsAndPublishesANote() throws Exception {
        Application app = ForumSteps.login("5101", "小王");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.BtnIssueNote).performClick();
        Intent issue = shadowOf(home).getNextStartedActivity();
        final IssuenoteActivity a = Robolectric.buildActivity(IssuenoteActivity.class, issue).setup().get();
        ((EditText) a.findViewById(R.id.edtTitle)).setText("周末钓鱼");
        EditText text = a.findViewById(R.id.edtContext);
        text.setText("去水库");
        a.findViewById(R.id.ivOpenEmoji).performClick();
        final ViewPager pager = a.findViewById(R.id.vp_contains);
        until(() -> pager.getChildCount() > 0);
        GridView faces = (GridView) pager.getChildAt(0);
        faces.performItemClick(null, 0, 0);
        // two photos from the album
        GridView photos = a.findViewById(R.id.GridView);
        photos.performItemClick(null, 0, 0);
        assertEquals(6, ForumSteps.pickPhotos(a, 2).getIntExtra("MaxPhotoNum", 0));
        assertEquals(3, photos.getAdapter().getCount());
        // my address, as the locator reports it
        GlobalApp.getGlobalApp().getLocatiionData.onGetBaiduLoc(30.25, 120.16, "", "杭州", "杭州市西湖路1号");
        a.findViewById(R.id.ivOpenLocation).performClick();
        // a contact from the phone book
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new PhoneBook());
        a.findViewById(R.id.ivOpenContact).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        ContactActivity book = Robolectric.buildActivity(ContactActivity.class, pick).setup().get();
        ListView list = book.findViewById(R.id.contact_list);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.ckb_Choose).performClick();
        book.findViewById(R.id.tvChoose).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        String body = text.getText().toString();
        assertTrue(body, body.matches("\\[e\\w+\\]去水库 杭州市西湖路1号 \\[姓名\\]老张\n\\[电话\\]13800001111"));

        a.findViewById(R.id.tvPost).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals("note", preview.getStringExtra("OprType"));
        final PreviewnoteActivity p = Robolectric.buildActivity(PreviewnoteActivity.class, preview).setup().get();
        assertTrue(Harness.screenText(p.getWindow().getDecorView()).contains("周末钓鱼 | 综合交流"));
        until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> note = row("notes", "NoteID", preview.getStringExtra("UUID"));
        assertEquals("周末钓鱼", note.get("Title"));
        assertEquals(body, note.get("FContext"));
        assertEquals("1", note.get("IsImage"));
        for (String img : note.get("ImagePath").split(",")) {
            String key = note.get("CreateDate").substring(0, 10).replace("-", "") + "/" + img;
            until(() -> ForumSteps.oss("forum/notes/" + key).exists() && ForumSteps.oss("forum/notes/" + key + "s").exists());
        }
    }

    /** J11: a note thread with replies and paging, the menu's switches, favourite and share, the admin's switches. */
    @Test
    public void readsANoteThreadWithItsMenuAndAdminSwitches() throws Exception {
        final Application app = ForumSteps.login("5302", "老李");
        ForumSteps.login("5301", "版主");
        synchronized (ForumSteps.server.getStore()) {
            ForumSteps.server.getStore().insert("sections", "SysID", "7301", "Name", "读书", "FContext", "读书交流",
                    "ImagePath", "", "ForumType", "2", "ForumAdmin", "5301");
        }
        ForumSteps.note("7301", "7311", "5302", "好书推荐", "08:00:00");
        for (int i = 1; i <= 11; i++) {
            ForumSteps.reply("7311", String.valueOf(7320 + i), i % 2 == 0 ? "5301" : "5302", "第" + i + "条回复",
                    String.format("09:%02d:00", i));
        }
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("ForumID", "7301")).setup().get();
        until(() -> home.ifForumAdmin);
        final ListView notes = ((PullToRefreshListView) home.findViewById(R.id.lvnoteList)).getRefreshableView();
        final Object before = notes.getAdapter();
        home.findViewById(R.id.ckbAllNote).performClick();
        until(() -> notes.getAdapter() != before && Harness.screenText(notes).contains("好书推荐"));
        ForumSteps.rowWith(notes, "好书推荐").findViewById(R.id.layoutMain).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("IfAdmin"));
        final ShownotelistActivity a = Robolectric.buildActivity(ShownotelistActivity.class, open).setup().get();
        final PullToRefreshListView thread = a.findViewById(R.id.lvReplyNoteList);
        until(() -> ForumSteps.listText(thread.getRefreshableView()).contains("10楼"));
        String screen = Harness.screenText(a.getWindow().getDecorView());
        assertTrue(screen, screen.contains("好书推荐 | 读书 | 11") && screen.contains("主楼"));
        assertEquals("6", row("browses", "RelateID", "7311").get("RelateType"));
        // pull up: the next page
        thread.getRefreshableView().setSelection(thread.getRefreshableView().getAdapter().getCount() - 1);
        until(() -> true);
        ForumSteps.drag(thread, -600);
        until(() -> ForumSteps.listText(thread.getRefreshableView()).contains("11楼 | 第11条回复"));
        // the menu: no pictures, the landlord only, favourite, share
        a.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnShowImage).performClick();
        assertTrue(!ForumConfig.getForumConfig().getSetConfig().getIfShowImage());
        a.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnShowCreater).performClick();
        until(() -> !ForumSteps.listText(thread.getRefreshableView()).contains("第2条回复"));
        assertTrue(ForumSteps.listText(thread.getRefreshableView()).contains("第11条回复"));
        a.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnFavorites).performClick();
        until(() -> row("favorites", "RelateID", "7311") != null);
        a.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnShareInfo).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        until(() -> !ShareSDK.getShareRecords().isEmpty());
        Map<String, String> share = ShareSDK.getShareRecords().get(ShareSDK.getShareRecords().size() - 1);
        assertEquals("好书推荐", share.get("title"));
        assertEquals("3", row("shares", "RelateID", "7311").get("RelateType"));
        // the admin's essence and top switches
        a.findViewById(R.id.iv_IsEssence).performClick();
        a.findViewById(R.id.iv_IsTop).performClick();
        until(() -> "1".equals(row("notes", "SysID", "7311").get("IsEssence")) && "1".equals(row("notes", "SysID", "7311").get("IsTop")));
        // opened again (the note now cached), new replies come from the server too
        ForumSteps.reply("7311", "7340", "5302", "第12条回复", "10:00:00");
        ShownotelistActivity again = Robolectric.buildActivity(ShownotelistActivity.class, open).setup().get();
        until(() -> ForumSteps.listText(((PullToRefreshListView) again.findViewById(R.id.lvReplyNoteList)).getRefreshableView()).contains("第12条回复"));
    }

    /** J8: search notes from a section's screen and open one. */
    @Test
    public void searchesNotes() throws Exception {
        ForumSteps.login("5401", "小赵");
        ForumSteps.note("1", "7411", "5401", "露营装备清单", "08:00:00");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tvSearch).performClick();
        final SearchnotesActivity a = Robolectric.buildActivity(SearchnotesActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.edtSearch)).setText("露营");
        final ListView list = a.findViewById(R.id.lvSearchNotes);
        until(() -> ForumSteps.listText(list).contains("露营装备清单 | 小赵"));
        ForumSteps.rowWith(list, "露营装备清单").findViewById(R.id.layoutMain).performClick();
        assertEquals("7411", shadowOf(a).getNextStartedActivity().getStringExtra("SysID"));
    }

    /** J12 + J10: reply to a note from its thread; the preview publishes the reply. */
    @Test
    public void repliesToANote() throws Exception {
        ForumSteps.login("5501", "楼主");
        ForumSteps.login("5502", "小钱");
        ForumSteps.note("1", "7511", "5501", "求推荐相机", "08:00:00");
        ForumSteps.reply("7511", "7512", "5501", "预算五千", "08:10:00");
        ShownotelistActivity thread = ForumSteps.openThread("7511");
        thread.findViewById(R.id.BtnReplyNote).performClick();
        ReplynoteActivity a = Robolectric.buildActivity(ReplynoteActivity.class,
                shadowOf(thread).getNextStartedActivity()).setup().get();
        assertEquals("求推荐相机", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        until(() -> GlobalApp.getGlobalApp().currentLocation.getAddress() != null);
        ((EditText) a.findViewById(R.id.edtContext)).setText("微单就够了");
        a.findViewById(R.id.tvPost).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals("reply", preview.getStringExtra("OprType"));
        PreviewnoteActivity p = Robolectric.buildActivity(PreviewnoteActivity.class, preview).setup().get();
        String screen = Harness.screenText(p.getWindow().getDecorView());
        assertTrue(screen, screen.contains("求推荐相机 | 综合交流") && screen.contains("小钱") && screen.contains("微单就够了"));
        until(() -> "发布成功!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> reply = row("replies", "ReplyID", preview.getStringExtra("UUID"));
        assertEquals("7511", reply.get("NoteID"));
        assertEquals("微单就够了", reply.get("FContext"));
    }

    /** J13: open one reply, praise and un-praise it, comment on it. */
    @Test
    public void praisesAndCommentsOnAReply() throws Exception {
        final Application app = ForumSteps.login("5601", "楼主");
        ForumSteps.login("5602", "小孙");
        ForumSteps.note("1", "7611", "5601", "周末爬山", "08:00:00");
        ForumSteps.reply("7611", "7612", "5601", "早上七点集合", "08:10:00");
        ShownotelistActivity thread = ForumSteps.openThread("7611");
        ListView list = ((PullToRefreshListView) thread.findViewById(R.id.lvReplyNoteList)).getRefreshableView();
        ForumSteps.rowWith(list, "早上七点集合").findViewById(R.id.layoutContext).performClick();
        Intent open = shadowOf(thread).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("NoteType"));
        final ShownoteActivity a = Robolectric.buildActivity(ShownoteActivity.class, open).setup().get();
        final TextView praise = a.findViewById(R.id.tvPraise);
        until(() -> a.findViewById(R.id.layout_process).getVisibility() == View.GONE);
        assertTrue(Harness.screenText(a.getWindow().getDecorView()).contains("早上七点集合"));
        a.findViewById(R.id.ivComment).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutPraise).performClick();
        until(() -> "1赞".equals(praise.getText().toString()));
        assertEquals("5602", ForumSteps.row("praises", "MSysID", "7612").get("CreateID"));
        a.findViewById(R.id.ivComment).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutPraise).performClick();
        until(() -> "0赞".equals(praise.getText().toString()));
        assertEquals(null, ForumSteps.row("praises", "MSysID", "7612"));
        // the user taps the box (the host's activity reports focus only when told)
        shadowOf(a).setCurrentFocus(a.findViewById(R.id.edtComment));
        ((EditText) a.findViewById(R.id.edtComment)).setText("我也去");
        a.findViewById(R.id.btnSave).performClick();
        until(() -> "1评论".equals(((TextView) a.findViewById(R.id.tvComment)).getText().toString()));
        assertTrue(Harness.screenText(a.findViewById(R.id.lvComment)).contains("我也去"));
        assertEquals("我也去", ForumSteps.row("comments", "MSysID", "7612").get("FContext"));
    }

    /** J14: report a post from its author's name in the thread. */
    @Test
    public void reportsAPost() throws Exception {
        final Application app = ForumSteps.login("5701", "广告号");
        ForumSteps.login("5702", "小周");
        ForumSteps.note("1", "7711", "5701", "低价代办", "08:00:00");
        ForumSteps.reply("7711", "7712", "5701", "加我微信", "08:10:00");
        ShownotelistActivity thread = ForumSteps.openThread("7711");
        ListView list = ((PullToRefreshListView) thread.findViewById(R.id.lvReplyNoteList)).getRefreshableView();
        ForumSteps.rowWith(list, "主楼").findViewById(R.id.tvTypeName).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layoutGgqz).performClick();
        until(() -> ForumSteps.row("reports", "RelateID", "7711") != null);
        Map<String, String> report = ForumSteps.row("reports", "RelateID", "7711");
        assertEquals("1", report.get("RelateType"));
        assertEquals("3", report.get("ReportType"));
        assertEquals("5702", report.get("CreateID"));
    }

    /** The note editor's checks: a title is required; six photos at most, the picker asks for what is left. */
    @Test
    public void requiresATitleAndTakesSixPhotosAtMost() throws Exception {
        ForumSteps.login("5801", "小林");
        IssuenoteActivity a = Robolectric.buildActivity(IssuenoteActivity.class,
                new Intent().putExtra("ForumID", "1").putExtra("ForumName", "综合交流")).setup().get();
        ((EditText) a.findViewById(R.id.edtContext)).setText("没有标题");
        a.findViewById(R.id.tvPost).performClick();
        assertEquals("标题不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        GridView photos = a.findViewById(R.id.GridView);
        photos.performItemClick(null, 0, 0);
        assertEquals(6, ForumSteps.pickPhotos(a, 4).getIntExtra("MaxPhotoNum", 0));
        assertEquals(5, photos.getAdapter().getCount()); // four and the add tile
        photos.performItemClick(null, 4, 4);
        assertEquals(2, ForumSteps.pickPhotos(a, 2).getIntExtra("MaxPhotoNum", 0));
        assertEquals(6, photos.getAdapter().getCount()); // six, no add tile
        photos.performItemClick(null, 5, 5); // a photo: tapping removes it
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertEquals(6, photos.getAdapter().getCount()); // five and the add tile again
        photos.performItemClick(null, 5, 5);
        assertEquals(1, ForumSteps.pickPhotos(a, 1).getIntExtra("MaxPhotoNum", 0));
    }

    /** The phone book of the device, as the contacts provider answers. */
    static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY});
            c.addRow(new Object[] {"老张", "138-0000-1111", "LAO ZHANG"});
            c.addRow(new Object[] {"小李", "13900002222", "XIAO LI"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
