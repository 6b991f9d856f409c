/*
 * Covers the settings screen and the about screen: which screens each row opens, the version check
 * and APK download, cache clearing and logout. serverVersion edits the version the server holds
 * for app 200001, and the @After step sets it back to "1.0" so the next test sees the installed
 * version again. click and toastAfter tap a view and read the resulting start or toast from
 * Robolectric's shadows. The update test runs UpdateService directly from the intent the screen
 * started, then checks the notification, the downloaded bytes and the install intent.
 */
package ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.jzplatform.R;
import com.zaldevel.pluginclass.UpdateService;
import com.zaldevel.server.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import support.Harness;
import ui.mcenter.McenterFixture;
import ui.product.ProductFixture;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the main app's version on the server (the seed has the installed 1.0). */
    static void serverVersion(String v) {
        Store s = McenterFixture.store();
        synchronized (s) {
            // find returns the row itself, so put changes the server's data in place; the store's
            // lock is held while it does.
            s.find("appver", "AppID", "200001").put("Version", v);
        }
    }

    @After
    public void restore() {
        serverVersion("1.0");
    }

    static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The application's record also catches starts made through the application context.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String toastAfter(Activity a, int id) throws Exception {
        // Resetting first means the wait ends only on a toast raised by this click.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        McenterFixture.logout();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0", ((TextView) s.findViewById(R.id.tvAppVerName)).getText().toString());
        // With nobody logged in, the logout button is hidden.
        assertEquals(View.GONE, s.findViewById(R.id.btnLogout).getVisibility());
        Intent intro = click(s, R.id.setting_intro_Layout);
        assertEquals(OpenWeburlActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getStringExtra("pushurl").endsWith("/appstatement/pid/3.html"));
        Intent pwd = click(s, R.id.setting_modpwd_Layout);
        assertEquals(ForgetPwdActivity.class.getName(), pwd.getComponent().getClassName());
        assertEquals("修改密码", pwd.getStringExtra("openType"));
        assertEquals(FeedbackActivity.class.getName(), click(s, R.id.setting_feedback_Layout).getComponent().getClassName());
        // Rating opens the market page of the app's package as a data URI.
        assertEquals("market://details?id=com.zaldevel.jzplatform", click(s, R.id.setting_pingjia_Layout).getDataString());
        assertEquals(AboutActivity.class.getName(), click(s, R.id.setting_about_Layout).getComponent().getClassName());
    }

    @Test
    public void newVersionIsDownloadedWithProgressNotification() throws Exception {
        serverVersion("1.1");
        // The seed's URL is under /uploads/: the server serves it from the OSS stand-in's folder.
        File apk = new File(System.getProperty("oss.standin.dir"), "apk/jzplatform.apk");
        apk.getParentFile().mkdirs();
        // The array is mostly zeros; comparing it byte for byte with the download checks that the
        // file arrives whole.
        byte[] bytes = new byte[100000];
        bytes[0] = 'P';
        Files.write(apk.toPath(), bytes);

        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.setting_newver_Layout).performClick();
        // The first tap only checks for an update; the new-version mark appears once the server
        // reports 1.1.
        Harness.waitFor(() -> s.findViewById(R.id.ivNew).getVisibility() == View.VISIBLE);
        // With a newer version known, the second tap starts the download service instead of
        // checking again.
        s.findViewById(R.id.setting_newver_Layout).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals("200001", start.getStringExtra("DownID"));

        NotificationManager nm = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
        // Flags 0 and start id 1 are what startCommand passes to onStartCommand.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The notification id matches the DownID 200001, so each download has its own
        // notification.
        Harness.waitFor(() -> shadowOf(nm).getNotification(200001) != null);
        assertEquals(com.zaldevel.commutils.R.layout.plugin_bind_view,
                shadowOf(nm).getNotification(200001).contentView.getLayoutId());
        File got = new File(BaseApplication.SDcardCommDir, "jzplatform.apk");
        Harness.waitFor(() -> got.isFile());
        assertArrayEquals(bytes, Files.readAllBytes(got.toPath()));
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After the download the flags are exactly FLAG_AUTO_CANCEL, so tapping the notification
        // removes it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, shadowOf(nm).getNotification(200001).flags);
    }

    @Test
    public void sameVersionSaysUpToDate() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.setting_newver_Layout).performClick();
        // The first check is allowed to settle so that toastAfter counts only the toast from the
        // second tap.
        ProductFixture.settle(s);
        assertEquals("已是最新版本", toastAfter(s, R.id.setting_newver_Layout));
        assertEquals(View.GONE, s.findViewById(R.id.ivNew).getVisibility());
    }

    @Test
    public void clearCacheKeepsOnlyData() throws Exception {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        File kept = new File(BaseApplication.SDcardCommDir, "data/x");
        File gone = new File(BaseApplication.SDcardCommDir, "mcenter/heads/y");
        for (File f : new File[] {kept, gone}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        ShadowToast.reset();
        s.findViewById(R.id.setting_clear_Layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(kept.isFile());
        // The whole mcenter folder goes, not just the file, while the data folder survives.
        assertFalse(gone.getParentFile().getParentFile().exists());
    }

    @Test
    public void aboutChecksForANewVersion() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The about screen shows the installed version with a prefix, unlike the bare version
        // shown in settings.
        assertEquals("当前版本：1.0", ((TextView) a.findViewById(R.id.tvAppVerName)).getText().toString());
        serverVersion("2.0");
        a.findViewById(R.id.layout_check_update).performClick();
        Harness.waitFor(() -> a.findViewById(R.id.ivNew).getVisibility() == View.VISIBLE);
        // A newer version changes the action text to "下载更新", and the next tap starts the download
        // service.
        assertEquals("下载更新", ((TextView) a.findViewById(R.id.tv_check_update)).getText().toString());
        a.findViewById(R.id.layout_check_update).performClick();
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("http://app.example/uploads/apk/jzplatform.apk", start.getStringExtra("DownUrl"));
    }

    @Test
    public void logsOutToTheLoginGuide() throws Exception {
        Accounts.server();
        app.calverio.GlobalApp.getGlobalApp().SaveLoginInfo(
                new String[] {"77", "Acme", "13866660001", "100077", "2", "1", "Acme", "0", "1", "pw", "1"}, "13866660001");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.setting_modpwd_Layout).performClick();
        // The password row opens the same change-password screen whether or not a user is logged
        // in.
        assertEquals("修改密码", shadowOf(a).getNextStartedActivity().getStringExtra("openType"));

        View logout = a.findViewById(R.id.btnLogout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        // Logout empties the saved SysID and MemberType rather than deleting them, so they read
        // back as "".
        assertEquals("", Accounts.pref("SysID"));
        assertEquals("", Accounts.pref("MemberType"));
        assertEquals(LoginGuideActivity.class.getName(), Accounts.next(a));
        assertTrue(a.isFinishing());
        boolean sent = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // |= keeps the flag true once any broadcast carries the IM logout action, whatever
            // comes after it.
            sent |= "android.intent.action.logoutIM".equals(i.getAction());
        }
        assertTrue(sent);
    }
}
