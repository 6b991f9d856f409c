package com.zaldevel.ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import app.calverio.GlobalApp;

import cn.sharesdk.framework.ShareSDK;

import com.zaldevel.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import support.Harness;
import ui.friend.AddFriendActivity;
import ui.friend.MyUserEWMActivity;
import ui.friend.ShowFriendActivity;

/** My QR code, and scanning one (picked picture, camera frames, typed link) into a member's profile. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private Application app;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Harness.server(app);
    }

    private String login(String name) throws Exception {
        String id;
        synchronized (server.getStore()) {
            id = String.valueOf(server.getStore().nextId());
            server.getStore().insert("users", "SysID", id, "Mobile", "139" + id, "UserName", name, "ShortName", name,
                    "MemberNo", "1" + id, "MemberType", "1", "City", "");
        }
        Harness.login(app, id, name, "139" + id);
        return id;
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Intent next(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        Harness.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The scanner as AddFriendActivity's menu opens it (扫一扫), for a result. */
    private CaptureActivity scanFrom(AddFriendActivity add) throws Exception {
        add.findViewById(com.zaldevel.forum.R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.zaldevel.forum.R.id.layoutSsEWM).performClick();
        Intent open = next(add);
        assertEquals(999103, shadowOf(add).getNextStartedActivityForResult().requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open).create().get();
        shadowOf(capture).setCallingActivity(new ComponentName(add, AddFriendActivity.class));
        return capture;
    }

    /** Hands the scanner's result back to AddFriendActivity (request 999103). */
    private static void back(AddFriendActivity add, CaptureActivity capture) {
        assertTrue(capture.isFinishing());
        shadowOf(add).receiveResult(new Intent(add, CaptureActivity.class), shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
    }

    @Test
    public void myQrCodeScannedFromAPictureOpensMyProfile() throws Exception {
        String me = login("田工");
        AddFriendActivity mine = start(AddFriendActivity.class, new Intent());
        mine.findViewById(com.zaldevel.forum.R.id.tvMenu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(com.zaldevel.forum.R.id.layoutMyEWM).performClick();
        final MyUserEWMActivity ewm = start(MyUserEWMActivity.class, next(mine));
        Harness.waitFor(() -> ((ImageView) ewm.findViewById(com.zaldevel.forum.R.id.ivEwm)).getDrawable() != null);
        ShareSDK.clearShareRecords();
        ewm.findViewById(com.zaldevel.forum.R.id.tvShareFriend).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("QQ", ShareSDK.getShareRecords().get(0).get("platform"));

        login("林工");
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        CaptureActivity capture = scanFrom(add);
        capture.findViewById(R.id.ivImage).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File code = new File(GlobalApp.SDcardCommDir, "friend/heads/ewm_logo_" + me + ".jpg_");
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(code)));
        back(add, capture);
        Intent open = shadowOf(add).getNextStartedActivity();
        assertEquals(ShowFriendActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(me, open.getStringExtra("FriendID"));
    }

    @Test
    public void forumEwmFromTheMainAppDecodesCameraFramesIntoTheProfile() throws Exception {
        login("范工");
        String member = login("彭工");
        File code = new File(GlobalApp.SDcardCommDir, "code.png");
        assertTrue(QRCodeUtil.createQRImage("http://share.example/app?af" + member, 240, 240, null, code.getPath()));
        Bitmap bm = BitmapFactory.decodeFile(code.getPath());
        int w = bm.getWidth(), h = bm.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (bm.getPixel(x, y) & 0xff);
        }

        CaptureActivity capture = start(CaptureActivity.class, new Intent("Forum_EWM"));
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(w, h);
        camera.setParameters(params);
        capture.surfaceCreated(null); // the preview surface is ready
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(camera).invokePreviewCallback(nv21);
        Intent open = next(capture);
        assertEquals("Forum_ShowFriend", open.getAction());
        assertEquals(member, open.getStringExtra("FriendID"));
        ShowFriendActivity profile = start(ShowFriendActivity.class, open);
        assertEquals(member, ReflectionHelpers.getField(profile, "FriendID"));
    }

    /** Types the link in EwmurlActivity (the scanner's ivEwm) and hands it back through the scanner. */
    private AddFriendActivity typed(String link) throws Exception {
        login("蔡工");
        AddFriendActivity add = start(AddFriendActivity.class, new Intent());
        CaptureActivity capture = scanFrom(add);
        capture.findViewById(R.id.ivEwm).performClick();
        Intent open = shadowOf(capture).getNextStartedActivity();
        EwmurlActivity url = start(EwmurlActivity.class, open);
        ((EditText) url.findViewById(R.id.edtEwmurl)).setText(link);
        url.findViewById(R.id.btnOK).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(999102, shadowOf(url).getResultCode());
        shadowOf(capture).receiveResult(open, 999102, shadowOf(url).getResultIntent());
        back(add, capture);
        return add;
    }

    @Test
    public void aTypedMemberLinkOpensTheProfile() throws Exception {
        AddFriendActivity add = typed("http://share.example/app?af42");
        assertEquals("42", shadowOf(add).getNextStartedActivity().getStringExtra("FriendID"));
    }

    @Test
    public void aCodeThatIsNotAMembersIsRefused() throws Exception {
        AddFriendActivity add = typed("http://example.com/shop?id=7");
        assertEquals(null, shadowOf(add).getNextStartedActivity());
        assertEquals("扫描的二维码没有好友信息！", ShadowToast.getTextOfLatestToast());
    }
}
