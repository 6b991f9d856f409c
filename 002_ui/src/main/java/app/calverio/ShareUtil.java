/*
 * Wraps ShareSDK for two jobs: sharing a web page to a platform picked in a dialog, and preparing
 * the QQ or WeChat platform for third-party login. ShowShare maps the picked row to a platform
 * name and hands off to share, which fills ShareParams and reports the outcome by toast. login
 * only attaches a listener to the returned Platform and starts no action itself. Once the
 * user-info action completes, the listener broadcasts Otherlogin within this app's package, tagged
 * with loginType.
 */
package app.calverio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.zaldevel.baseclass.BaseConstants;

import java.util.HashMap;

/**
 * Sharing and QQ/WeChat sign-in through ShareSDK.
 */
public class ShareUtil {
    /**
     * Row i of the dialog shows SHARE_NAMES[i] and shares to SHARE_PLATFORMS[i], so both arrays
     * must keep the same length and order; picking the third row (index 2) shares to Wechat.
     */
    private static final String[] SHARE_NAMES = { "QQ", "QQ空间", "微信好友", "微信朋友圈" };
    private static final String[] SHARE_PLATFORMS = { "QQ", "QZone", "Wechat", "WechatMoments" };

    /**
     * Lets the user pick a platform, then shares the title, link, text and image (imagePath may be
     * "" for none) there. context must be an Activity.
     */
    public static void ShowShare(final Context context, final String title, final String url,
            final String text, final String imagePath) {
        new AlertDialog.Builder(context).setTitle("分享到")
                .setItems(SHARE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(context, SHARE_PLATFORMS[which], title, url, text, imagePath);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** The QQ platform; once its profile is fetched, Otherlogin is broadcast with loginType "QQ". */
    public static Platform loginQQ(Context context) {
        return login(context, "QQ", "QQ");
    }

    /** The WeChat platform; once its profile is fetched, Otherlogin is broadcast with loginType "WX". */
    public static Platform loginWx(Context context) {
        return login(context, "Wechat", "WX");
    }

    private static Platform login(Context context, String name, final String loginType) {
        // The listener runs after this call has returned, so the toasts and the broadcast use the
        // application context rather than the passed one.
        final Context app = context.getApplicationContext();
        Platform plat = ShareSDK.getPlatform(context, name);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                // Only completion of the user-info action counts as a finished login; any other
                // completed action sends nothing.
                if (action != Platform.ACTION_USER_INFOR)
                    return;
                Intent intent = new Intent(BaseConstants.Broadcast_Otherlogin);
                // setPackage limits delivery to receivers of this app.
                intent.setPackage(app.getPackageName());
                intent.putExtra("loginType", loginType);
                app.sendBroadcast(intent);
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                Toast.makeText(app, "登录失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(app, "登录已取消", Toast.LENGTH_SHORT).show();
            }
        });
        return plat;
    }

    private static void share(Context context, String name, String title, String url, String text,
            String imagePath) {
        final Context app = context.getApplicationContext();
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        // Both link fields get the same url, because platforms differ in which of the two they
        // read.
        sp.setTitleUrl(url);
        sp.setUrl(url);
        sp.setText(text);
        // A null or empty imagePath leaves the image unset, so only title, text and link are
        // shared.
        if (imagePath != null && imagePath.length() > 0)
            sp.setImagePath(imagePath);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform plat = ShareSDK.getPlatform(context, name);
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                Toast.makeText(app, "分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                Toast.makeText(app, "分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                Toast.makeText(app, "分享已取消", Toast.LENGTH_SHORT).show();
            }
        });
        // The result is reported only through the listener set above, never by a return value.
        plat.share(sp);
    }
}
