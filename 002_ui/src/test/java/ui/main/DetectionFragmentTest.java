/*
 * Checks the forum entries on the detection tab against a forum package registered through the
 * package manager's shadow. With no such package the ivNew view shows; with it, each layout leads
 * to a forum action, and a version that differs from the server's makes the tab offer a download
 * that starts UpdateService.
 */
package ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ui.main.MyselfFragmentTest.next;
import static ui.main.MyselfFragmentTest.show;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.zaldevel.jzplatform.R;
import com.zaldevel.pluginclass.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Harness;

@RunWith(RobolectricTestRunner.class)
public class DetectionFragmentTest {
    /**
     * Registers a package under the forum's name with only the given version name set.
     */
    static void installForum(String version) {
        PackageInfo forum = new PackageInfo();
        forum.packageName = "com.zaldevel.forum";
        forum.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(forum);
    }

    @Test
    public void forumEntriesAndTheForumUpdateOffer() throws Exception {
        Harness.server(RuntimeEnvironment.getApplication());
        View tab = show(new DetectionFragment());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ivNew).getVisibility());

        // show is called again after the install so the new tab sees the package.
        installForum("0.9");
        tab = show(new DetectionFragment());
        assertEquals(View.GONE, tab.findViewById(R.id.ivNew).getVisibility());
        assertEquals("Forum_EWM", next(tab, R.id.detection_Layout_sys));
        assertEquals("Forum_MyFriend", next(tab, R.id.detection_Layout_wdhy));
        assertEquals("Forum_MyChat", next(tab, R.id.detection_Layout_wddh));
        assertEquals("Forum_MainForum", next(tab, R.id.detection_Layout_lb));

        // The server's forum version (1.0) differs from the installed one: the install offer starts the download.
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that starts the download here.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A condition that is true at once runs the main looper a single time, so the click's
        // posted work has run.
        Harness.waitFor(() -> true);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals("http://app.example/uploads/apk/forum.apk", update.getStringExtra("DownUrl"));
        assertEquals("200002", update.getStringExtra("DownID"));
    }

    @Test
    public void sameForumVersionOffersNothing() throws Exception {
        Harness.server(RuntimeEnvironment.getApplication());
        installForum("1.0");
        View tab = show(new DetectionFragment());
        assertEquals("Forum_MainForum", next(tab, R.id.detection_Layout_lb));
        // With equal versions nothing should appear, so the test runs the main looper for 1.5 s of
        // real time before checking that no dialog was shown.
        long end = System.currentTimeMillis() + 1500;
        Harness.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
