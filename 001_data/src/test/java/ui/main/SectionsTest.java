package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.ForumSteps.row;
import static ui.main.ForumSteps.until;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;

import com.zaldevel.forum.R;

import data.database.BootAppCacheDBUtil;
import data.database.SectionListDBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import support.Harness;
import ui.down.DownClassActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    private static void section(String id, String name, String admin, String image) {
        synchronized (ForumSteps.server.getStore()) {
            ForumSteps.server.getStore().insert("sections", "SysID", id, "Name", name, "FContext", name + "的说明",
                    "ImagePath", image, "ForumType", "2", "ForumAdmin", admin, "CreateID", admin);
        }
    }

    private static HomeActivity home(String forumId) throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("ForumID", forumId)).setup().get();
        until(() -> home.findViewById(R.id.btnConcern).getVisibility() == View.VISIBLE);
        return home;
    }

    /** J2: follow a section on its screen, unfollow it from "my sections" (long press, confirm). */
    @Test
    public void followsAndUnfollowsASection() throws Exception {
        Application app = ForumSteps.login("6101", "钓友");
        section("8101", "钓鱼", "2", "");
        final Button follow = home("8101").findViewById(R.id.btnConcern);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        until(() -> "取消关注".equals(follow.getText().toString()));
        assertEquals("8101", row("concerns", "UserID", "6101").get("ForumID"));

        SectionListDBUtil.getInstance(app).deleteAll(); // no directory cached yet
        SectionsActivity a = Robolectric.buildActivity(SectionsActivity.class).setup().get();
        final ListView mine = a.findViewById(R.id.lvMysections);
        until(() -> ForumSteps.listText(mine).contains("钓鱼"));
        ForumSteps.rowWith(mine, "钓鱼").findViewById(R.id.layoutMain).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> row("concerns", "UserID", "6101") == null);
    }

    /** J3: the section directory: my sections, all sections, the download count; rows open their screens. */
    @Test
    public void showsTheSectionDirectory() throws Exception {
        Application app = ForumSteps.login("6201", "小吴");
        synchronized (ForumSteps.server.getStore()) {
            ForumSteps.server.getStore().insert("concerns", "UserID", "6201", "ForumID", "1");
            ForumSteps.server.getStore().insert("resources", "SysID", "8201", "Title", "说明书", "ClassID", "3");
        }
        SectionListDBUtil.getInstance(app).deleteAll();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.BtnMoreSection).performClick();
        final SectionsActivity a = Robolectric.buildActivity(SectionsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView mine = a.findViewById(R.id.lvMysections);
        final ListView all = a.findViewById(R.id.lvSectionsList);
        until(() -> ForumSteps.listText(mine).contains("综合交流[官方]")
                && Harness.screenText(all).matches(".*资料下载\\[官方\\] \\| 资料共[1-9]\\d*份.*"));
        assertFalse(ForumSteps.listText(all).contains("综合交流"));
        ForumSteps.rowWith(all, "资料下载").findViewById(R.id.layoutMain).performClick();
        assertEquals(DownClassActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ForumSteps.rowWith(mine, "综合交流").findViewById(R.id.layoutMain).performClick();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("ForumID"));
    }

    /** J4: search sections, follow a result; a name not found offers to create it. */
    @Test
    public void searchesSectionsAndOffersToCreateOne() throws Exception {
        ForumSteps.login("6301", "小郑");
        section("8301", "围棋", "2", "");
        section("8302", "围棋入门", "2", "");
        SearchsectionsActivity a = Robolectric.buildActivity(SearchsectionsActivity.class).setup().get();
        EditText search = a.findViewById(R.id.edtSearch);
        final ListView list = a.findViewById(R.id.lvSectionsList);
        final View create = a.findViewById(R.id.search_sections_Layout);
        search.setText("围棋");
        until(() -> ForumSteps.listText(list).contains("围棋入门"));
        assertEquals(View.GONE, create.getVisibility()); // "围棋" exists
        ForumSteps.rowWith(list, "围棋入门").findViewById(R.id.btnConcern).performClick();
        until(() -> row("concerns", "UserID", "6301") != null);
        assertEquals("8302", row("concerns", "UserID", "6301").get("ForumID"));
        search.setText("围棋社");
        until(() -> ForumSteps.listText(list).isEmpty());
        assertEquals(View.VISIBLE, create.getVisibility());
        assertTrue(Harness.screenText(create).contains("# 围棋社 创建此聊吧"));
        create.performClick();
        assertEquals("围棋社", shadowOf(a).getNextStartedActivity().getStringExtra("CreateName"));
    }

    /** J5: create a section with a description and an icon (picked, cropped, queued to OSS). */
    @Test
    public void createsASectionWithAnIcon() throws Exception {
        ForumSteps.login("6401", "小王");
        final CreatesectionActivity a = Robolectric.buildActivity(CreatesectionActivity.class,
                new Intent().putExtra("CreateName", "摄影")).setup().get();
        ((EditText) a.findViewById(R.id.edtContext)).setText("拍照交流");
        a.findViewById(R.id.ivSectionImage).performClick();
        assertEquals(1, ForumSteps.pickPhotos(a, 1).getIntExtra("MaxPhotoNum", 0));
        ForumSteps.crop(a);
        a.findViewById(R.id.tvPost).performClick();
        until(a::isFinishing);
        assertEquals("聊吧创建提交完成，等待审核通过！", ShadowToast.getTextOfLatestToast());
        final Map<String, String> s = row("sections", "Name", "摄影");
        assertEquals("拍照交流", s.get("FContext"));
        assertEquals("6401", s.get("ForumAdmin"));
        until(() -> !s.get("ImagePath").isEmpty() && ForumSteps.oss("forum/flogo/" + s.get("ImagePath")).exists());
    }

    /** J6: the section's admin edits its description and gives it an icon. */
    @Test
    public void editsASectionAsItsAdmin() throws Exception {
        Application app = ForumSteps.login("6501", "吧主");
        section("8501", "跑步", "6501", "");
        HomeActivity home = home("8501");
        assertTrue(home.ifForumAdmin);
        home.findViewById(R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ckbModify).performClick();
        final ModifysectionActivity a = Robolectric.buildActivity(ModifysectionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText text = a.findViewById(R.id.edtContext);
        assertEquals("跑步的说明", text.getText().toString());
        text.setText("每周六晨跑");
        a.findViewById(R.id.ivSectionImage).performClick();
        ForumSteps.pickPhotos(a, 1);
        ForumSteps.crop(a);
        a.findViewById(R.id.tvPost).performClick();
        until(a::isFinishing);
        assertEquals("聊吧修改成功！", ShadowToast.getTextOfLatestToast());
        final Map<String, String> s = row("sections", "SysID", "8501");
        assertEquals("每周六晨跑", s.get("FContext"));
        until(() -> !s.get("ImagePath").isEmpty() && ForumSteps.oss("forum/flogo/" + s.get("ImagePath")).exists());
    }

    /** J7: share a section from its menu. */
    @Test
    public void sharesASection() throws Exception {
        Application app = ForumSteps.login("6601", "小冯");
        section("8601", "骑行", "2", "");
        HomeActivity home = home("8601");
        home.findViewById(R.id.tvMenu).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.ryModify).getVisibility());
        menu.findViewById(R.id.ckbShareInfo).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        Map<String, String> share = ShareSDK.getShareRecords().get(ShareSDK.getShareRecords().size() - 1);
        assertEquals("WechatMoments", share.get("platform"));
        assertEquals("骑行", share.get("title"));
        assertEquals("2", row("shares", "RelateID", "8601").get("RelateType"));
        assertTrue(share.get("url").endsWith("/pid/" + row("shares", "RelateID", "8601").get("SysID") + ".html"));
    }

    /** The checks on creating: an empty title; a name that exists. */
    @Test
    public void refusesAnEmptyTitleAndANameThatExists() throws Exception {
        ForumSteps.login("6701", "小陈");
        final CreatesectionActivity a = Robolectric.buildActivity(CreatesectionActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edtContext)).setText("随便聊聊");
        a.findViewById(R.id.tvPost).performClick();
        assertEquals("聊吧标题不能为空！", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edtTitle)).setText("综合交流");
        a.findViewById(R.id.tvPost).performClick();
        until(() -> "聊吧名称已经存在！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    /** The check on editing: text alone changed, the icon kept: nothing is queued for it. */
    @Test
    public void anEditThatKeepsTheIconQueuesNothing() throws Exception {
        Application app = ForumSteps.login("6801", "吧主");
        section("8801", "登山", "6801", "old.png");
        ForumSteps.png(ForumSteps.oss("forum/flogo/old.png").getPath());
        home("8801");
        final ModifysectionActivity a = Robolectric.buildActivity(ModifysectionActivity.class,
                new Intent().putExtra("ForumID", "8801")).setup().get();
        until(() -> a.findViewById(R.id.ivDelImage).getVisibility() == View.VISIBLE);
        int queued = BootAppCacheDBUtil.getInstance(app).getCount();
        ((EditText) a.findViewById(R.id.edtContext)).setText("新路线");
        a.findViewById(R.id.tvPost).performClick();
        until(a::isFinishing);
        assertEquals("新路线", row("sections", "SysID", "8801").get("FContext"));
        assertEquals(queued, BootAppCacheDBUtil.getInstance(app).getCount());
        assertEquals("old.png", row("sections", "SysID", "8801").get("ImagePath"));
        assertTrue(ForumSteps.oss("forum/flogo/old.png").exists());
    }
}
