/*
 * Shares a title, link, text and optional local image to one of four social platforms through
 * ShareSDK. ShareLocalImage shows a list dialog and turns the tapped row into a platform name,
 * while ShareLocalQQ and ShareLocalWx go straight to one platform. All three end in share. It
 * fills one ShareParams, looks up the platform, attaches a listener that reports the outcome in a
 * toast, and starts the share.
 */
package app.calverio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * Sharing through ShareSDK. imagePath names a local image file, or is "" for none.
 */
public class ShareUtil {
    /**
     * Dialog labels. Entry i must match SHARE_PLATFORMS[i], because the tapped row index picks the
     * platform name. Both arrays hold four entries.
     */
    private static final String[] SHARE_NAMES = { "QQ", "QQ空间", "微信好友", "微信朋友圈" };
    /**
     * Names given to ShareSDK.getPlatform. For example, tapping the fourth row (which 3) shares to
     * "WechatMoments".
     */
    private static final String[] SHARE_PLATFORMS = { "QQ", "QZone", "Wechat", "WechatMoments" };

    /** Lets the user pick a platform, then shares there. context must be an Activity. */
    public static void ShareLocalImage(final Context context, final String title, final String url,
            final String text, final String imagePath) {
        // The negative button has a null listener, so it only closes the dialog and nothing is
        // shared.
        new AlertDialog.Builder(context).setTitle("分享到")
                .setItems(SHARE_NAMES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, 0 to 3, used directly as the index into
                        // SHARE_PLATFORMS.
                        share(context, SHARE_PLATFORMS[which], title, url, text, imagePath);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /** Shares to a QQ friend. */
    public static void ShareLocalQQ(Context context, String title, String url, String text, String imagePath) {
        share(context, "QQ", title, url, text, imagePath);
    }

    /** Shares to a WeChat friend. */
    public static void ShareLocalWx(Context context, String title, String url, String text, String imagePath) {
        share(context, "Wechat", title, url, text, imagePath);
    }

    private static void share(Context context, String name, String title, String url, String text,
            String imagePath) {
        // The toasts in the callbacks use the application context, so they don't hold on to the
        // caller's context.
        final Context app = context.getApplicationContext();
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        // The same url serves as both the title link and the page link.
        sp.setTitleUrl(url);
        sp.setUrl(url);
        sp.setText(text);
        // A null or empty path skips the image. Any other path is passed as is, without checking
        // that the file exists.
        if (imagePath != null && imagePath.length() > 0)
            sp.setImagePath(imagePath);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        Platform plat = ShareSDK.getPlatform(context, name);
        // A new listener is set on every share, replacing any earlier one on this Platform object.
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
        // Returns before the share finishes; the outcome arrives later through one of the three
        // callbacks above.
        plat.share(sp);
    }
}
