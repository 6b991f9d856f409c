/*
 * Checks the registration-info screen for an enterprise member, using helpers that other tests in
 * this package call. picture writes a small JPEG where a file picker or crop step would leave one.
 * pickAvatar drives the avatar flow: a choice dialog, the in-app album picker, then a crop intent
 * whose output file the test writes itself before returning RESULT_OK. waitForUploads polls until
 * the head image file exists and the request cache is empty, or until Accounts.tick returns true.
 * The test then checks the saved preferences and the server row.
 */
package ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.zaldevel.commutils.SerializableList;
import com.zaldevel.imageloader.ImageLoaderActivity;
import com.zaldevel.jzplatform.R;
import com.zaldevel.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import data.database.RequestCacheDBUtil;
import support.Harness;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the picked avatar
public class ReginfoActivityTest {
    /** A picture file, as the album or the crop app leaves it. */
    static String picture(File file) throws Exception {
        // mkdirs comes first because FileOutputStream does not create missing parent directories.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // An 8x8 bitmap is enough for ImageView.setImageURI to decode under native graphics.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** Taps the avatar, picks one picture in the in-app album picker and lets the crop app write its output. */
    static void pickAvatar(Activity a) throws Exception {
        a.findViewById(R.id.HeadIcon).performClick();
        // Position 1 in the dialog's list is the choice that opens the album picker, as the next
        // assertion checks.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageLoaderActivity.class.getName(), pick.getComponent().getClassName());
        String photo = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/p1.jpg"));
        // The picker's result carries the chosen paths as a SerializableList under "urlList"; here
        // it holds one path.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("urlList", new SerializableList(Arrays.asList(photo))));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData().getPath());
        // No crop app runs under Robolectric, so the test creates the file at EXTRA_OUTPUT before
        // delivering the result. The screen reads the cropped image from there.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
    }

    /** Waits until the queued avatar uploads have reached the OSS stand-in. */
    static void waitForUploads(String sysId) throws Exception {
        // The uploaded name is the SysID followed by "_head.jpg_", for example "42_head.jpg_" for
        // SysID 42.
        final File head = new File(System.getProperty("oss.standin.dir"), "friend/heads/" + sysId + "_head.jpg_");
        // && binds tighter than ||, so the wait ends when tick returns true, or when the file
        // exists and the request cache is empty.
        Harness.waitFor(() -> Accounts.tick()
                || head.isFile() && RequestCacheDBUtil.getInstance(RuntimeEnvironment.getApplication()).getCount() == 0);
    }

    @Test
    public void completesAnEnterpriseProfileWithACroppedAvatar() throws Exception {
        ReplacementServer server = Accounts.server();
        // The account starts with MemberType "0"; finishing the enterprise profile must change it
        // to "2".
        Map<String, String> u = Accounts.user(server, "13822220001", "pw", "0");
        String id = u.get("SysID");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReginfoActivity.class).putExtra("pSysID", id);
        final ReginfoActivity a = Robolectric.buildActivity(ReginfoActivity.class, intent).setup().get();
        pickAvatar(a);
        ((EditText) a.findViewById(R.id.edtQc)).setText("Acme Building Co");
        ((EditText) a.findViewById(R.id.edtJc)).setText("Acme");
        a.findViewById(R.id.btnReg).performClick();
        Harness.waitFor(() -> a.isFinishing());
        assertEquals(MainActivity.class.getName(), Accounts.next(a));
        assertEquals(id, Accounts.pref("SysID"));
        assertEquals("2", Accounts.pref("MemberType"));
        waitForUploads(id);
        synchronized (server.getStore()) {
            // u is read again after the screen ran, so these checks see the server's updates to
            // that same row.
            assertEquals("Acme Building Co", u.get("UserName"));
            assertEquals("Acme", u.get("ShortName"));
            assertEquals("2", u.get("MemberType"));
            // HeadPhoto holds the stored file name, which must exist in the same heads folder that
            // waitForUploads watches.
            assertTrue(new File(System.getProperty("oss.standin.dir"), "friend/heads/" + u.get("HeadPhoto")).isFile());
        }
    }
}
