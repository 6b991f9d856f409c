package com.zaldevel.commutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.zaldevel.baseclass.BaseConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

/**
 * Image files of the apps. Pictures are stored as JPEG under names "<name>.jpg_"
 * (BaseConstants.File_Jpg); a thumbnail is the same path with "s" appended.
 */
public class BitmapUtil {

    /** Largest side of a full image returned by getimage. */
    private static final int IMAGE_SIDE = 1024;
    /** Largest side of a thumbnail returned by getthumbnailimage. */
    private static final int THUMB_SIDE = 200;

    /**
     * Folder baseDir/subDir, created if missing, ending in "/". subDir may start or end with "/"
     * and may be "".
     */
    public static String getOutputMediaFileDir(String baseDir, String subDir) {
        String sub = subDir == null ? "" : subDir;
        while (sub.startsWith("/")) {
            sub = sub.substring(1);
        }
        while (sub.endsWith("/")) {
            sub = sub.substring(0, sub.length() - 1);
        }
        String dir = sub.length() == 0 ? baseDir + "/" : baseDir + "/" + sub + "/";
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /** A new, unique picture path in baseDir/subDir: "<uuid>.jpg_". */
    public static String getOutputMediaFile(String baseDir, String subDir) {
        return getOutputMediaFileDir(baseDir, subDir) + getOutputMediaFile(UUID.randomUUID().toString());
    }

    /** The fixed picture path baseDir/subDir/name.jpg_. */
    public static String getOutputMediaFile(String baseDir, String subDir, String name) {
        return getOutputMediaFileDir(baseDir, subDir) + getOutputMediaFile(name);
    }

    /** The bare file name (no folder) of picture name: "name.jpg_". */
    public static String getOutputMediaFile(String name) {
        return name + "." + BaseConstants.File_Jpg;
    }

    /** Thumbnail path of picture name in baseDir/subDir: ".../name.jpg_s". */
    public static String getOutputMediaSmallImage(String baseDir, String subDir, String name) {
        return getOutputMediaFileDir(baseDir, subDir) + getOutputMediaFile(name) + "s";
    }

    /** Path of an existing named file (name with its extension) in baseDir/subDir. */
    public static String getOutputMediaFileAndExtend(String baseDir, String subDir, String fileName) {
        return getOutputMediaFileDir(baseDir, subDir) + fileName;
    }

    /** The picture at path, scaled down so that its longer side is at most 1024 px. */
    public static Bitmap getimage(String path) {
        return decodeSampled(path, IMAGE_SIDE);
    }

    /** A thumbnail of the picture at path, longer side at most 200 px. */
    public static Bitmap getthumbnailimage(String path) {
        return decodeSampled(path, THUMB_SIDE);
    }

    private static Bitmap decodeSampled(String path, int maxSide) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int side = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (side / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bm = BitmapFactory.decodeFile(path, opts);
        if (bm == null) {
            return null;
        }
        int longer = Math.max(bm.getWidth(), bm.getHeight());
        if (longer <= maxSide) {
            return bm;
        }
        float scale = (float) maxSide / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
                Math.max(1, (int) (bm.getHeight() * scale)), true);
        if (scaled != bm) {
            bm.recycle();
        }
        return scaled;
    }

    /**
     * Writes bm as JPEG to path (creating its folder) and returns path; "" when nothing could be
     * written.
     */
    public static String saveBitmap(Bitmap bm, String path) {
        if (bm == null || path == null) {
            return "";
        }
        try {
            File f = new File(path);
            if (f.getParentFile() != null && !f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(f);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            return path;
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
            return "";
        }
    }

    /** A drawable resource decoded as a bitmap (RGB_565 to save memory). */
    public static Bitmap ReadBitmapById(Context context, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            InputStream is = context.getResources().openRawResource(resId);
            try {
                return BitmapFactory.decodeStream(is, null, opts);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
            return null;
        }
    }

    /** A frame of the video at videoPath, or null. */
    public static Bitmap getVideoThumbnail(String videoPath) {
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
