// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (social sign-in and sharing SDK). Sign-in
// answers with a local account whose user id is made from the platform name and the
// "sharesdk.standin.account" system property (default "localuser"); nothing secret is involved.
// Sharing records what was shared (ShareSDK.getShareRecords) and reports completion. Listeners are
// called on the main thread, after the calling method has returned.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.name = name;
        this.db = new PlatformDb(context, name);
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        this.listener = l;
    }

    /** True once an account has signed in on this platform. */
    public boolean isValid() {
        return db.getUserId().length() > 0;
    }

    /** Signs in (if needed) and fetches the user's profile; reports ACTION_USER_INFOR. */
    public void showUser(String account) {
        if (!isValid()) {
            String acc = System.getProperty("sharesdk.standin.account", "localuser");
            db.put("userId", name.toLowerCase() + "-" + acc);
            db.put("userName", name + " " + acc);
            db.put("userIcon", "");
        }
        final HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", db.getUserId());
        res.put("nickname", db.getUserName());
        report(ACTION_USER_INFOR, res);
    }

    /** Shares sp on this platform; reports ACTION_SHARE. */
    public void share(ShareParams sp) {
        ShareSDK.record(name, sp);
        Log.i("ShareSDK", "shared to " + name + ": " + sp.getTitle() + " " + sp.getUrl());
        report(ACTION_SHARE, new HashMap<String, Object>());
    }

    private void report(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        if (l == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onComplete(Platform.this, action, res);
            }
        });
    }

    /** What to share. */
    public static class ShareParams {
        private String title, titleUrl, text, url, imagePath;
        private int shareType = SHARE_TEXT;

        public void setTitle(String s) { title = s; }
        public String getTitle() { return title; }
        public void setTitleUrl(String s) { titleUrl = s; }
        public String getTitleUrl() { return titleUrl; }
        public void setText(String s) { text = s; }
        public String getText() { return text; }
        public void setUrl(String s) { url = s; }
        public String getUrl() { return url; }
        public void setImagePath(String s) { imagePath = s; }
        public String getImagePath() { return imagePath; }
        public void setShareType(int t) { shareType = t; }
        public int getShareType() { return shareType; }
    }
}
