// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (social sign-in and sharing SDK): hands out
// local platforms and keeps a record of every share, which a test can read, instead of talking to
// QQ or WeChat.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareSDK {
    private static final List<Map<String, String>> shareRecords = new ArrayList<Map<String, String>>();

    /** Returns the platform of that name ("QQ", "Wechat", "WechatMoments", ...). */
    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }

    /** Stand-in only: every share made so far, oldest first (keys platform, title, titleUrl, text, url, imagePath, shareType). */
    public static synchronized List<Map<String, String>> getShareRecords() {
        return new ArrayList<Map<String, String>>(shareRecords);
    }

    /** Stand-in only: forgets the recorded shares. */
    public static synchronized void clearShareRecords() {
        shareRecords.clear();
    }

    static synchronized void record(String platform, Platform.ShareParams sp) {
        Map<String, String> rec = new HashMap<String, String>();
        rec.put("platform", platform);
        rec.put("title", sp.getTitle());
        rec.put("titleUrl", sp.getTitleUrl());
        rec.put("text", sp.getText());
        rec.put("url", sp.getUrl());
        rec.put("imagePath", sp.getImagePath());
        rec.put("shareType", String.valueOf(sp.getShareType()));
        shareRecords.add(rec);
    }
}
