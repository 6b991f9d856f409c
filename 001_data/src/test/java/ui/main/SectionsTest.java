/*
 * Drives the section screens under Robolectric through ForumSteps. The tests cover following and
 * unfollowing, the directory, searching, creating, editing as admin, sharing, and the checks on
 * creating and on editing. Each test logs a user in and seeds sections or rows, then taps through
 * the activities. It checks the screen text, the rows in the server's tables, the files under oss,
 * and in one case the size of the upload queue in BootAppCacheDBUtil. The home helper starts a
 * section's screen and returns it only once its follow button is visible.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.ForumSteps.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldevel.forum.R;

import data.database.BootAppCacheDBUtil;
import data.database.SectionListDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import support.Harness;
import ui.down.DownClassActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /** A section's screen once its header has come. */
    private static HomeActivity home(String forumId) throws Exception {
        HomeActivity home = start(HomeActivity.class, new Intent().putExtra("ForumID", forumId));
        // The follow button becomes visible only once the section's data has loaded, so callers
        // can read its text at once.
        until(() -> home.findViewById(R.id.btnConcern).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Follow a section on its screen; unfollow it from "my sections" (long press, confirm). */
    @Test
    public void followsAndUnfollowsASection() throws Exception {
        Application app = login("6101", "钓友");
        // Section 8101 is seeded with user "2" as its admin, so the follower 6101 is a plain
        // member.
        section("8101", "钓鱼", "2", "");
        Button follow = home("8101").findViewById(R.id.btnConcern);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        // The label flips to "取消关注" once the follow is done, and a concerns row then links 6101 to
        // 8101.
        until(() -> "取消关注".equals(follow.getText().toString()));
        assertEquals("8101", row("concerns", "UserID", "6101").get("ForumID"));
        SectionListDBUtil.getInstance(app).deleteAll(); // no directory cached yet
        SectionsActivity a = start(SectionsActivity.class, new Intent());
        ListView mine = a.findViewById(R.id.lvMysections);
        until(() -> listText(mine).contains("钓鱼"));
        // A long press on the row asks for confirmation; the positive button confirms, and the
        // concerns row must then be gone.
        rowWith(mine, "钓鱼").findViewById(R.id.layoutMain).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> row("concerns", "UserID", "6101") == null);
    }

    /** The directory: my sections, all sections, the download count; rows open their screens. */
    @Test
    public void showsTheSectionDirectory() throws Exception {
        Application app = login("6201", "小吴");
        insert("concerns", "UserID", "6201", "ForumID", "1");
        // One resource in class 3 gives the download section a non-zero count, which the pattern
        // "资料共[1-9]\d*份" below requires.
        insert("resources", "SysID", "8201", "Title", "说明书", "ClassID", "3");
        SectionListDBUtil.getInstance(app).deleteAll();
        HomeActivity home = start(HomeActivity.class, new Intent());
        tap(home, R.id.BtnMoreSection);
        SectionsActivity a = start(SectionsActivity.class, next(home));
        ListView mine = a.findViewById(R.id.lvMysections);
        ListView all = a.findViewById(R.id.lvSectionsList);
        until(() -> listText(mine).contains("综合交流[官方]")
                && Harness.screenText(all).matches(".*资料下载\\[官方\\] \\| 资料共[1-9]\\d*份.*"));
        // The followed section 1 is listed under "my sections" only, not again in the full list.
        assertFalse(listText(all).contains("综合交流"));
        tap(rowWith(all, "资料下载"), R.id.layoutMain);
        // The download section opens DownClassActivity rather than a section screen.
        assertEquals(DownClassActivity.class.getName(), next(a).getComponent().getClassName());
        tap(rowWith(mine, "综合交流"), R.id.layoutMain);
        assertEquals("1", next(a).getStringExtra("ForumID"));
    }

    /** Search sections, follow a result; a name not found offers to create it; a pull searches again. */
    @Test
    public void searchesSectionsAndOffersToCreateOne() throws Exception {
        login("6301", "小郑");
        // Two sections both match "围棋", so the exact name exists and the create row must stay
        // hidden.
        section("8301", "围棋", "2", "");
        section("8302", "围棋入门", "2", "");
        SearchsectionsActivity a = start(SearchsectionsActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lvSectionsList);
        View create = a.findViewById(R.id.search_sections_Layout);
        type(a, R.id.edtSearch, "围棋");
        until(() -> listText(list).contains("围棋入门"));
        assertEquals(View.GONE, create.getVisibility()); // "围棋" exists
        // Following from a search row writes the concern for that row's section, 8302.
        tap(rowWith(list, "围棋入门"), R.id.btnConcern);
        until(() -> row("concerns", "UserID", "6301") != null);
        assertEquals("8302", row("concerns", "UserID", "6301").get("ForumID"));
        type(a, R.id.edtSearch, "围棋社");
        until(() -> listText(list).isEmpty());
        // When nothing matches, the create row shows the typed name, here "围棋社".
        assertTrue(create.getVisibility() == View.VISIBLE && Harness.screenText(create).equals("# 围棋社 创建此聊吧 |"));
        create.performClick();
        assertEquals("围棋社", next(a).getStringExtra("CreateName"));
        // The section is inserted after the search came back empty, so only the refresh below can
        // find it.
        section("8303", "围棋社", "2", "");
        PullToRefreshBase pull = a.findViewById(R.id.pull_refresh_scrollview);
        // The pull-to-refresh listener is read from its private field and called directly; calling
        // it is the pull down.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener) f.get(pull)).onRefresh(pull); // a pull down: the search again
        until(() -> listText(list).contains("围棋社"));
    }

    /** Create a section with a description and an icon (picked, cropped, queued to OSS). */
    @Test
    public void createsASectionWithAnIcon() throws Exception {
        login("6401", "小王");
        // The title comes only from the CreateName extra, so the row is found under "摄影" though no
        // title was typed.
        CreatesectionActivity a = start(CreatesectionActivity.class, new Intent().putExtra("CreateName", "摄影"));
        type(a, R.id.edtContext, "拍照交流");
        tap(a, R.id.ivSectionImage);
        // The icon picker asks for a single photo, and crop then finishes the pick.
        assertEquals(1, pickPhotos(a, 1).getIntExtra("MaxPhotoNum", 0));
        crop(a);
        tap(a, R.id.tvPost);
        until(a::isFinishing);
        assertEquals("聊吧创建提交完成，等待审核通过！", ShadowToast.getTextOfLatestToast());
        Map<String, String> s = row("sections", "Name", "摄影");
        // The stored row keeps the description and makes the creator 6401 the section's
        // ForumAdmin.
        assertEquals("拍照交流/6401", s.get("FContext") + "/" + s.get("ForumAdmin"));
        // The icon's upload is checked under "forum/flogo/" with the name stored in ImagePath,
        // once that name is filled in.
        until(() -> !s.get("ImagePath").isEmpty() && oss("forum/flogo/" + s.get("ImagePath")).exists());
    }

    /** The section's admin edits its description and gives it an icon. */
    @Test
    public void editsASectionAsItsAdmin() throws Exception {
        login("6501", "吧主");
        // User 6501 is made the admin of 8501, which is what brings the edit entry into the menu.
        section("8501", "跑步", "6501", "");
        HomeActivity home = home("8501");
        tap(home, R.id.tvMenu);
        tap(popup(), R.id.ckbModify);
        ModifysectionActivity a = start(ModifysectionActivity.class, next(home));
        // The editor opens with the description section() seeded for "跑步".
        assertEquals("跑步的说明", ((EditText) a.findViewById(R.id.edtContext)).getText().toString());
        type(a, R.id.edtContext, "每周六晨跑");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back with unsaved text opens a dialog instead of finishing. The negative button is
        // taken, and the editor is then used on as before.
        assertFalse(a.isFinishing()); // asks first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tap(a, R.id.ivSectionImage);
        pickPhotos(a, 1);
        crop(a);
        tap(a, R.id.tvPost);
        until(a::isFinishing);
        assertEquals("聊吧修改成功！", ShadowToast.getTextOfLatestToast());
        Map<String, String> s = row("sections", "SysID", "8501");
        assertEquals("每周六晨跑", s.get("FContext"));
        until(() -> !s.get("ImagePath").isEmpty() && oss("forum/flogo/" + s.get("ImagePath")).exists());
    }

    /** Share a section from its menu (a member who is not its admin). */
    @Test
    public void sharesASection() throws Exception {
        login("6601", "小冯");
        section("8601", "骑行", "2", "");
        tap(home("8601"), R.id.tvMenu);
        // The menu hides the edit entry for 6601, who is not the admin.
        assertEquals(View.GONE, popup().findViewById(R.id.ryModify).getVisibility());
        tap(popup(), R.id.ckbShareInfo);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // Item 3 of the share list must record the platform "WechatMoments" with the section's
        // name as title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Map<String, String> share = ShareSDK.getShareRecords().get(ShareSDK.getShareRecords().size() - 1);
        assertEquals("WechatMoments/骑行", share.get("platform") + "/" + share.get("title"));
        assertEquals("2", row("shares", "RelateID", "8601").get("RelateType"));
        // The shared link ends in "/pid/" plus the SysID of the shares row, so the link and the
        // stored share point to the same record.
        assertTrue(share.get("url").endsWith("/pid/" + row("shares", "RelateID", "8601").get("SysID") + ".html"));
    }

    /** The checks on creating: an empty title; a name that exists. */
    @Test
    public void refusesAnEmptyTitleAndANameThatExists() throws Exception {
        login("6701", "小陈");
        CreatesectionActivity a = start(CreatesectionActivity.class, new Intent());
        type(a, R.id.edtContext, "随便聊聊");
        tap(a, R.id.tvPost);
        // The first post, with only a description, is refused for the empty title.
        assertEquals("聊吧标题不能为空！", ShadowToast.getTextOfLatestToast());
        // "综合交流" is taken because section 1 already carries that name, so the second post is
        // refused and the editor stays open.
        type(a, R.id.edtTitle, "综合交流");
        tap(a, R.id.tvPost);
        until(() -> "聊吧名称已经存在！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    /** The check on editing: the text changed, the icon kept, so nothing is queued for the icon. */
    @Test
    public void anEditThatKeepsTheIconQueuesNothing() throws Exception {
        Application app = login("6801", "吧主");
        section("8801", "登山", "6801", "old.png");
        // A real PNG is written where the icon "old.png" lives, so the editor can load the
        // existing icon.
        png(oss("forum/flogo/old.png").getPath());
        home("8801");
        ModifysectionActivity a = start(ModifysectionActivity.class, new Intent().putExtra("ForumID", "8801"));
        // The delete mark appears once the existing icon is shown; the queue is only counted after
        // that.
        until(() -> a.findViewById(R.id.ivDelImage).getVisibility() == View.VISIBLE);
        int queued = BootAppCacheDBUtil.getInstance(app).getCount();
        type(a, R.id.edtContext, "新路线");
        tap(a, R.id.tvPost);
        until(a::isFinishing);
        // An unchanged queue count means the kept icon queued no upload, while the text change
        // still reached the row.
        assertEquals(queued, BootAppCacheDBUtil.getInstance(app).getCount());
        Map<String, String> s = row("sections", "SysID", "8801");
        assertEquals("新路线/old.png", s.get("FContext") + "/" + s.get("ImagePath"));
        assertTrue(oss("forum/flogo/old.png").exists());
    }
}
