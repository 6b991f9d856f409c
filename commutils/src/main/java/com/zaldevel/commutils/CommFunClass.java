package com.zaldevel.commutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldevel.baseclass.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers shared by both apps. None of them declares a checked exception: many calls sit
 * outside try blocks.
 */
public class CommFunClass {

    private static final String TAG = "Zaldevel";

    /** Mainland mobile numbers: 11 digits starting with 13..19. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Device data sent with logins, registrations and statistics. Unknown values are "".
     */
    public static class PhoneInfo {
        public String DeviceId = "";
        public String IMEI = "";
        public String IMSI = "";
        public String MAC = "";
        public String Model = "";
        public String Release = "";
        public String SDK = "";
    }

    // ------------------------------------------------------------------ request and response

    /**
     * Builds the query part appended after ".../Controller/action/":
     * {@code <?xmlData=<postXml><K>V</K>...</postXml>}. Entries keep the map's order, values are
     * inserted verbatim (callers URL-encode free text themselves) and null renders as "null".
     */
    public static String getHttpRequestXML(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(String.format("<%s>%s</%s>", e.getKey(), e.getValue(), e.getKey()));
        }
        return "<?xmlData=<postXml>" + sb.toString() + "</postXml>";
    }

    /**
     * Reads the whole stream as UTF-8 text, exactly as sent (no line breaks added or removed), and
     * closes it. A read error is thrown unchecked so the caller's catch reports a network failure.
     */
    public static String getUTF8String(InputStream is) {
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ dates

    /** Now, formatted with pattern. */
    public static String getDateFarmat(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String getDateFarmat(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }

    /** Also takes a Long (unboxed). */
    public static String getDateFarmat(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * Parses text with pattern (a prefix parse, so "yyyy-MM-dd" also reads a full date-time).
     * Returns null when the text cannot be parsed.
     */
    public static Date getDateFarmat(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            LogE(e.getMessage());
            return null;
        }
    }

    /**
     * Reformats a server date ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") into pattern. Text that is
     * not such a date is returned unchanged.
     */
    public static String getDateStringFarmat(String text, String pattern) {
        if (IsEmpty(text)) {
            return text;
        }
        Date d = parseQuietly(text.trim(), "yyyy-MM-dd HH:mm:ss");
        if (d == null) {
            d = parseQuietly(text.trim(), "yyyy-MM-dd");
        }
        return d == null ? text : getDateFarmat(d, pattern);
    }

    private static Date parseQuietly(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ text

    public static boolean IsEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    /**
     * Cleans user text before it is sent or stored: null becomes "", CR/LF pairs become LF and
     * surrounding blanks are dropped.
     */
    public static String FormatText(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * Registration id sent as DeviceId on registration: MD5 (hex) of the mobile number and the
     * phone's device id, so it is stable for one phone and number.
     */
    public static String getRegID(String mobile, String deviceId) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest((mobile + "_" + deviceId).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02X", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return mobile + "_" + deviceId;
        }
    }

    // ------------------------------------------------------------------ logs and toasts

    /** Error log; tolerates a null message (e.getMessage() often is null). */
    public static void LogE(String msg) {
        Log.e(TAG, msg == null ? "null" : msg);
    }

    /**
     * Persistent log: appends a dated line to syslog.txt in the common folder, besides logcat.
     */
    public static void addSyslog(String msg) {
        String line = getDateFarmat("yyyy-MM-dd HH:mm:ss") + " " + msg;
        Log.i(TAG, line);
        if (BaseApplication.SDcardCommDir == null) {
            return;
        }
        try {
            FileWriter w = new FileWriter(new File(BaseApplication.SDcardCommDir, "syslog.txt"), true);
            try {
                w.write(line + "\n");
            } finally {
                w.close();
            }
        } catch (IOException e) {
            LogE(e.getMessage());
        }
    }

    public static void showShortToast(String text) {
        showToast(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT);
    }

    public static void showShortToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        showToast(BaseApplication.getInstance(), text, Toast.LENGTH_LONG);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /** Shows the toast on the main thread, whichever thread calls. */
    private static void showToast(final Context context, final String text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    // ------------------------------------------------------------------ sizes and views

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, for a ListView inside a
     * ScrollView.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = total + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    // ------------------------------------------------------------------ files

    /** Last path segment; without its extension when withExt is false. */
    public static String getFileName(String path, boolean withExt) {
        String name = getFileNameAndExtend(path);
        int dot = name.lastIndexOf('.');
        return (withExt || dot < 0) ? name : name.substring(0, dot);
    }

    /** Name plus extension: the last path segment. */
    public static String getFileNameAndExtend(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Human-readable size, e.g. "512B", "1.5KB", "2.25MB". */
    public static String getFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("0.##");
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024L * 1024) {
            return df.format(bytes / 1024.0) + "KB";
        } else if (bytes < 1024L * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024)) + "MB";
        }
        return df.format(bytes / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }

    // ------------------------------------------------------------------ network image

    /**
     * Downloads the image on a worker thread and sends what=1 with the Bitmap to handler. Nothing
     * is sent when the download or decoding fails.
     */
    public static void getUrlImage(final String url, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                    if (bitmap != null) {
                        handler.obtainMessage(1, bitmap).sendToTarget();
                    }
                } catch (Exception e) {
                    LogE(e.getMessage());
                }
            }
        }.start();
    }

    // ------------------------------------------------------------------ device

    /** versionName of an installed package, or "" if it is not installed. */
    public static String getAppVerName(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the device data. Each value that the phone refuses (missing permission, no radio)
     * stays "", so this never throws. DeviceId falls back to ANDROID_ID.
     */
    public static PhoneInfo getPhoneinfo(Context context) {
        PhoneInfo info = new PhoneInfo();
        info.Model = Build.MODEL == null ? "" : Build.MODEL;
        info.Release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        info.SDK = String.valueOf(Build.VERSION.SDK_INT);
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.IMEI = nz(tm.getDeviceId());
            info.IMSI = nz(tm.getSubscriberId());
        } catch (Exception e) {
            LogE(e.getMessage());
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            info.MAC = wi == null ? "" : nz(wi.getMacAddress());
        } catch (Exception e) {
            LogE(e.getMessage());
        }
        info.DeviceId = info.IMEI;
        if (IsEmpty(info.DeviceId)) {
            try {
                info.DeviceId = nz(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
            } catch (Exception e) {
                LogE(e.getMessage());
            }
        }
        return info;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
