/*
 * Runs each download requested through startService on its own worker thread. A static set shared
 * by all instances holds the active DownIDs, so a repeated request is refused with a toast. Each
 * thread streams the response into a ".part" file beside the target while updating an ongoing
 * progress notification, then renames the file into place, switches the notification to a final
 * dismissable state and calls onDownloaded. The service stops itself once the set is empty; this
 * is checked after each download and when a null intent arrives. Subclasses change the title,
 * target file, open intent and final step through four protected hooks.
 */
package com.zaldevel.pluginclass;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads an APK (extras AppName, DownUrl, DownID) on a worker thread into the common folder,
 * with a progress notification (layout plugin_bind_view), then starts the package installer.
 * A second start with a DownID that is still downloading only shows a toast.
 * <p>
 * DownloadService reuses this download and changes only the target file and the last step.
 */
public class UpdateService extends Service {

    /** DownIDs being downloaded, by any instance. */
    private static final Set<String> sRunning = new HashSet<String>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is reached only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to download, so the service only stops if no other
        // download is running.
        if (intent == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // String.valueOf turns a missing DownID into the key "null", and requests without an ID
        // share that key.
        final String downId = String.valueOf(intent.getStringExtra("DownID"));
        final String url = intent.getStringExtra("DownUrl");
        final String title = getTitle(intent);
        final File target = getTargetFile(intent);
        // The check and the add happen under one lock, so two starts with the same ID cannot both
        // pass.
        synchronized (sRunning) {
            if (sRunning.contains(downId)) {
                CommFunClass.showShortToast(this, title + getString(R.string.ver_existtask));
                return START_NOT_STICKY;
            }
            sRunning.add(downId);
        }
        // onStartCommand runs on the main thread, and Android forbids network access there, so the
        // transfer runs on a new thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    download(downId, url, title, target);
                } finally {
                    // Runs even when download throws, so the ID is always released, a later retry
                    // is accepted and the service can stop.
                    synchronized (sRunning) {
                        sRunning.remove(downId);
                    }
                    stopIfIdle();
                }
            }
        }.start();
        // NOT_STICKY means a killed process does not restart the service, and a partial download
        // is not resumed.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        synchronized (sRunning) {
            if (sRunning.isEmpty()) {
                stopSelf();
            }
        }
    }

    /** Name shown in the notification. */
    protected String getTitle(Intent intent) {
        return String.valueOf(intent.getStringExtra("AppName"));
    }

    /** Where the file is saved: the URL's file name (or DownID.apk) in the common folder. */
    protected File getTargetFile(Intent intent) {
        // Gives getFileNameAndExtend a non-null string even when DownUrl is missing.
        String url = String.valueOf(intent.getStringExtra("DownUrl"));
        String name = CommFunClass.getFileNameAndExtend(url);
        // Any name that does not end in ".apk" in any letter case is replaced; for example, DownID
        // "42" gives "42.apk".
        if (!name.toLowerCase().endsWith(".apk")) {
            name = intent.getStringExtra("DownID") + ".apk";
        }
        return new File(BaseApplication.SDcardCommDir, name);
    }

    /** What opens the downloaded file: the package installer. */
    protected Intent getOpenIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // NEW_TASK is required to start an activity from a non-activity context such as a Service
        // or a notification.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Called once the file is complete: starts the install. */
    protected void onDownloaded(File file) {
        try {
            // Failures such as no installed handler are only logged, so the worker thread still
            // reaches its cleanup.
            startActivity(getOpenIntent(file));
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
        }
    }

    private void download(String downId, String url, String title, File target) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Each download gets its own notification id, so parallel downloads show separate
        // notifications.
        int notifyId = notifyId(downId);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.plugin_bind_view);
        views.setTextViewText(R.id.tvDownloadInfo, title + " " + getString(R.string.ver_downloading));
        views.setTextViewText(R.id.tvScale, "0%");
        views.setProgressBar(R.id.pbBar, 100, 0, false);
        Notification notification = new Notification(R.drawable.ic_launcher, title, System.currentTimeMillis());
        // The ongoing flag keeps the progress notification from being swiped away while the
        // transfer runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.contentView = views;
        // Uses notifyId as the request code, which keeps each download's PendingIntent separate;
        // the empty Intent is replaced once the download finishes.
        notification.contentIntent = PendingIntent.getActivity(this, notifyId, new Intent(), 0);
        nm.notify(notifyId, notification);

        // Writing to a ".part" sibling means the target name only ever holds a complete file.
        File part = new File(target.getPath() + ".part");
        boolean ok = false;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 is treated as a failure through the catch below.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLength returns -1 when the length is unknown; the percent then stays 0 and
            // the bar only moves in the final update.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(part);
                byte[] buf = new byte[8192];
                long done = 0;
                int lastPercent = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // The long arithmetic keeps done * 100 from overflowing for large files; for
                    // example, 52,000 of 1,000,000 bytes gives 5.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Refresh the notification every 5 percent only.
                    if (percent >= lastPercent + 5) {
                        lastPercent = percent;
                        views.setProgressBar(R.id.pbBar, 100, percent, false);
                        views.setTextViewText(R.id.tvScale, percent + "%");
                        nm.notify(notifyId, notification);
                    }
                }
            } finally {
                // Streams and connection are released even when reading fails, before the
                // exception reaches the outer catch.
                if (out != null) {
                    out.close();
                }
                in.close();
                conn.disconnect();
            }
            // An existing file is removed first, because renameTo may fail when the destination
            // already exists.
            if (target.exists()) {
                target.delete();
            }
            // Success requires the rename to succeed; a completed transfer whose rename fails
            // still counts as an error.
            ok = part.renameTo(target);
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
        }
        if (!ok) {
            // Every failure path, including a failed rename, discards the partial file.
            part.delete();
        }

        // Final state: tapping opens the file on success; the notification then goes away.
        views.setProgressBar(R.id.pbBar, 100, ok ? 100 : 0, false);
        views.setTextViewText(R.id.tvScale, ok ? "100%" : "");
        views.setTextViewText(R.id.tvDownloadInfo,
                title + " " + getString(ok ? R.string.ver_downsuccess : R.string.ver_downerror));
        // Replacing the ongoing flag makes the final notification dismissable.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        if (ok) {
            // FLAG_UPDATE_CURRENT swaps the empty intent registered earlier under the same request
            // code for the open intent.
            notification.contentIntent = PendingIntent.getActivity(this, notifyId, getOpenIntent(target),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        nm.notify(notifyId, notification);
        if (ok) {
            // The hook runs on the worker thread, after the final notification is posted.
            onDownloaded(target);
        }
    }

    /**
     * Numeric IDs are used as they are ("42" gives 42); any other text falls back to its hashCode.
     */
    private static int notifyId(String downId) {
        try {
            return Integer.parseInt(downId);
        } catch (NumberFormatException e) {
            return downId.hashCode();
        }
    }
}
