/*
 * Checks the download area end to end against the replacement server: the category list with its
 * admin menu, a paged resource list, search across categories, a resource's page with favourite
 * and download, and the limit of three downloads a day. Helpers seed members and resources
 * straight into the Store, log a member in through Harness, and open each activity with the intent
 * the app fired. row and settle also serve other test classes for reading list rows and waiting on
 * worker results that nothing visible marks. Rows added with SysIDs starting with 81 are dropped
 * after each test.
 */
package ui.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.forum.R;
import com.zaldevel.pluginclass.DownloadService;
import com.zaldevel.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /** A member of the replacement. */
    public static Store user(String id) throws Exception {
        // Harness.server starts a fresh replacement whenever the test's application is new, so
        // each test gets its own store.
        Store store = Harness.server(RuntimeEnvironment.getApplication()).getStore();
        synchronized (store) {
            // Inserts only when the member is absent, so calling user twice for one id is
            // harmless.
            if (store.user(id) == null) {
                // The names, mobile and member number follow the pattern that Harness.login
                // writes: id 8111 gives U8111, 1398111 and 18111.
                store.insert("users", "SysID", id, "Mobile", "139" + id, "Password", "pw", "UserName", "U" + id,
                        "ShortName", "U" + id, "MemberNo", "1" + id, "MemberType", "0", "MemberRank", "1");
            }
        }
        return store;
    }

    /** A member, logged in as the main app would leave it. */
    public static Store login(String id) throws Exception {
        Store store = user(id);
        // Writes the main app's login preferences to match the store row.
        Harness.login(RuntimeEnvironment.getApplication(), id, "U" + id, "139" + id);
        return store;
    }

    static void resource(Store store, String id, String cls, String title, String file, String date) {
        synchronized (store) {
            // Every seeded resource shares OssDir t11, an empty FileSize and creator U8111, and
            // gets a Remark of 备注 plus its id.
            store.insert("resources", "SysID", id, "ClassID", cls, "Title", title, "OssDir", "t11", "FileName", file,
                    "FileSize", "", "Creater", "U8111", "CreateDate", date, "DownloadNum", "0", "Remark", "备注" + id);
        }
    }

    /** Drops the categories and resources that a test added, so that other tests see the seeded ones. */
    @After
    public void dropAddedRows() throws Exception {
        Store store = Harness.server(RuntimeEnvironment.getApplication()).getStore();
        synchronized (store) {
            // Only test rows use ids beginning with 81: 8120 is dropped, while the seeded 5 stays.
            store.table("resources").removeIf(r -> r.get("SysID").startsWith("81"));
            store.table("categories").removeIf(r -> r.get("SysID").startsWith("81"));
        }
    }

    /** Starts the activity that an intent fired by the app names, with that intent. */
    static <T extends Activity> T open(Class<T> cls, Intent fired) {
        // Fails first if the app aimed its intent at another activity.
        assertEquals(cls.getName(), fired.getComponent().getClassName());
        // The fired intent is passed on as it is, so its extras reach the activity.
        return Robolectric.buildActivity(cls, fired).setup().get();
    }

    public static View row(ListView list, int i) {
        // Forces the adapter's row views to be built, because otherwise the ListView may have no
        // children to read.
        shadowOf(list).populateItems();
        // Skips the header views, so i is the data position: with one header, row 0 is child 1.
        return list.getChildAt(i + list.getHeaderViewsCount());
    }

    /** Lets the worker threads of a screen answer when nothing visible marks the end. */
    static void settle() throws Exception {
        // A fixed 1.5 s of wall time, during which waitFor idles the main looper every 20 ms.
        final long end = System.currentTimeMillis() + 1500;
        Harness.waitFor(() -> System.currentTimeMillis() > end);
    }

    static DownClassActivity openDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as SectionListAdapter opens section 2
        DownClassActivity a = Robolectric.buildActivity(DownClassActivity.class,
                new Intent(app, DownClassActivity.class).putExtra("ForumName", "资料下载")).setup().get();
        final ListView list = a.findViewById(R.id.lvDownClass);
        final TextView remark = a.findViewById(R.id.tvRemark);
        // Ready means at least two categories plus the section remark text filled in.
        Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2 && remark.length() > 0);
        return a;
    }

    @Test
    public void categoriesWithAdminMenuAndAnEmptyCategory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 8111 is logged in and is named below in the section's admin list.
        Store store = login("8111");
        String admins;
        synchronized (store) {
            // The ForumAdmin of section 2 becomes "2,8111"; the value returned is kept so that
            // finally can write it back.
            admins = store.find("sections", "SysID", "2").put("ForumAdmin", "2,8111");
        }
        try {
            DownClassActivity a = openDownloads();
            String text = Harness.screenText(a.getWindow().getDecorView());
            // The section title and both seeded categories must show.
            assertTrue(text, text.contains("资料与文件下载") && text.contains("技术资料") && text.contains("合同与表格模板"));

            a.findViewById(R.id.tvMenu).performClick();
            // The menu is a popup window, and its content view is read from the application
            // shadow.
            View menu = shadowOf(app).getLatestPopupWindow().getContentView();
            // The modify row shows because 8111 is an admin.
            assertEquals(View.VISIBLE, menu.findViewById(R.id.ryModify).getVisibility());
            menu.findViewById(R.id.ckbModify).performClick();
            // The modify entry opens the section editor for section 2.
            Intent modify = shadowOf(a).getNextStartedActivity();
            assertEquals("ui.main.ModifysectionActivity", modify.getComponent().getClassName());
            assertEquals("2", modify.getStringExtra("ForumID"));

            // the second category ("常用表格") holds no resources: its list stays empty
            ListView list = a.findViewById(R.id.lvDownClass);
            // Tapping a category's text fires DownListActivity with the category as "id,name".
            row(list, 1).findViewById(R.id.tvFContext).performClick();
            Intent fired = shadowOf(a).getNextStartedActivity();
            // Category 4 is the one with no resources.
            assertEquals("4,常用表格", fired.getStringExtra("DownClass"));
            DownListActivity empty = open(DownListActivity.class, fired);
            settle();
            // With no rows returned, the adapter is never created.
            assertNull(empty.downlistAdapter);
        } finally {
            // Restores the section's admins even when an assertion failed.
            synchronized (store) {
                store.find("sections", "SysID", "2").put("ForumAdmin", admins);
            }
        }
    }

    @Test
    public void resourceListPagesAndOpensAResource() throws Exception {
        Store store = login("8111");
        synchronized (store) {
            store.insert("categories", "SysID", "8120", "Name", "分页分类", "FContext", "十二份");
        }
        // Twelve resources, 8110 to 8121, go into category 8120; their seconds 10 to 21 all have
        // two digits, so string order matches time order.
        for (int i = 10; i < 22; i++) {
            resource(store, "81" + i, "8120", "文件" + i, "f" + i + ".pdf", "2024-03-01 10:00:" + i);
        }
        Application app = RuntimeEnvironment.getApplication();
        final DownListActivity a = open(DownListActivity.class,
                new Intent(app, DownListActivity.class).putExtra("DownClass", "8120,分页分类"));
        // The first page holds ten rows, newest first, so 文件21 leads.
        Harness.waitFor(() -> a.downlistAdapter != null && a.dataList.size() == 10);
        assertEquals("文件21", a.dataList.get(0).getTitle());

        // The pull-up listener is a private field of PullToRefreshBase, and calling it directly
        // asks for the next page without a drag gesture.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) f.get(a.lvDownloadList)).onPullUpToRefresh(a.lvDownloadList);
        Harness.waitFor(() -> a.dataList.size() == 12);
        // The second page adds the two oldest rows, so 文件10 ends up last.
        assertEquals("文件10", a.dataList.get(11).getTitle());

        row(a.lvDownloadList.getRefreshableView(), 0).findViewById(R.id.layoutMain).performClick();
        // Row 0 is 文件21, so its page opens with SysID 8121.
        assertEquals("8121", shadowOf(a).getNextStartedActivity().getStringExtra("SysID"));
    }

    @Test
    public void searchFindsResourcesOfAllCategories() throws Exception {
        Store store = login("8111");
        // Two matching resources, in the different categories 3 and 4.
        resource(store, "8130", "3", "液压泵手册", "pump.doc", "2024-04-01 10:00:00");
        resource(store, "8131", "4", "液压泵合同", "pump.xls", "2024-04-01 11:00:00");
        DownClassActivity start = openDownloads();
        start.findViewById(R.id.tvSearch).performClick();
        final DownSearchActivity a = open(DownSearchActivity.class, shadowOf(start).getNextStartedActivity());
        // Opened from the category list, the search spans all categories.
        assertEquals("搜索所有分类", ((TextView) a.findViewById(R.id.tvCategoryName)).getText().toString());

        a.edtSearch.setText("液压"); // typed on before this reply came: it is dropped
        a.edtSearch.setText("液压泵");
        // Both rows arrive for the final text.
        Harness.waitFor(() -> a.dataList.size() == 2);
        // Extra time for any late reply to the first text; had it been added, the count would be
        // 4.
        settle();
        assertEquals(2, a.dataList.size());
        // Newest first: the 11:00 contract comes before the 10:00 manual.
        assertEquals("液压泵合同", a.dataList.get(0).getTitle());
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) f.get(a.lvDownloadList)).onPullUpToRefresh(a.lvDownloadList);
        settle(); // past the last page: the rows stay
        // The adapter still holds two rows after the extra page request.
        assertEquals(2, a.downlistAdapter.getCount());
        row(a.lvDownloadList.getRefreshableView(), 1).findViewById(R.id.layoutMain).performClick();
        // Row 1 is the manual, 8130.
        assertEquals("8130", shadowOf(a).getNextStartedActivity().getStringExtra("SysID"));
    }

    @Test
    public void viewFavouriteAndDownloadAResource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Store store = login("8112");
        openDownloads(); // stores the category names
        final DownFileActivity a = open(DownFileActivity.class,
                new Intent(app, DownFileActivity.class).putExtra("SysID", "5"));
        // The title text appearing shows that the resource's details have loaded.
        Harness.waitFor(() -> a.tvTitle.length() > 0);
        String text = Harness.screenText(a.getWindow().getDecorView());
        // The category name 技术资料 comes from what openDownloads stored.
        assertTrue(text, text.contains("技术资料") && text.contains("下载说明") && text.contains("资料下载区的使用说明"));

        a.btnFavorites.performClick();
        // pMyFavorit turns "1" once the favourite request succeeds, and the store row then holds
        // the title.
        Harness.waitFor(() -> "1".equals(a.pMyFavorit));
        synchronized (store) {
            assertEquals("下载说明", store.findAll("favorites", "CreateID", "8112").get(0).get("Title"));
        }

        a.btnDownloads.performClick();
        // The download goes through a started service, which the shadow records but does not run.
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("9995", service.getStringExtra("DownID"));
        // A worker thread writes the download record, so the test waits for it.
        Harness.waitFor(() -> {
            synchronized (store) {
                return store.findAll("downloads", "CreateID", "8112").size() == 1;
            }
        });

        // the service fetches the file from the fixed bucket host, which the proxy setting routes to the replacement
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        // Started by hand with the same intent, the service saves the file under the download
        // folder, named by the resource title, as 下载说明.txt.
        final File saved = new File(BaseApplication.SDcardCommDir + "/download/下载说明.txt");
        // The file appears once the service's worker finishes.
        Harness.waitFor(() -> saved.isFile());
        assertEquals("资料下载区使用说明：每人每天可下载3份资料。",
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, the one the service posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void noDownloadOnceTheDailyLimitIsReached() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = login("8113");
        synchronized (store) {
            // Three downloads dated now use up today's quota before the page opens.
            for (int i = 0; i < 3; i++) {
                store.insert("downloads", "ResourceID", "5", "CreateID", "8113", "CreateDate", Store.now());
            }
        }
        final DownFileActivity a = open(DownFileActivity.class,
                new Intent(app, DownFileActivity.class).putExtra("SysID", "5"));
        Harness.waitFor(() -> a.tvTitle.length() > 0);
        a.btnDownloads.performClick();
        // The fourth attempt is refused with this toast.
        assertEquals("每天下载资料不能超过3次", ShadowToast.getTextOfLatestToast());
        // No service is started for the refused attempt.
        assertNull(shadowOf(a).getNextStartedService());
        // Gives any stray request time to land before the rows are counted.
        settle();
        synchronized (store) {
            // Still three rows, so the refusal wrote nothing.
            assertEquals(3, store.findAll("downloads", "CreateID", "8113").size());
        }
    }

    @Test
    public void theDailyLimitHoldsWithinOneVisit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Store store = login("8114");
        final DownFileActivity a = open(DownFileActivity.class,
                new Intent(app, DownFileActivity.class).putExtra("SysID", "5"));
        Harness.waitFor(() -> a.tvTitle.length() > 0);
        // Each of three clicks within one visit starts the service.
        for (int i = 0; i < 3; i++) {
            a.btnDownloads.performClick();
            assertEquals(DownloadService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        }
        // It is refused even though the page was opened before any download today.
        a.btnDownloads.performClick(); // the fourth today
        assertEquals("每天下载资料不能超过3次", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedService());
        // Workers write the three records, so the test waits for the count.
        Harness.waitFor(() -> {
            synchronized (store) {
                return store.findAll("downloads", "CreateID", "8114").size() == 3;
            }
        });
    }
}
