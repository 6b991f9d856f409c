/*
 * Each row view carries its holder as a tag, so a recycled view brings back its holder and the
 * view lookups already cached in it. setImageByUrl marks the ImageView with the path it wants and
 * serves thumbnails from a static LRU cache. On a miss it decodes on a three-thread pool and
 * applies the bitmap on the main thread only if the view still wants that path. The cache and the
 * pool are shared by all holders.
 */
package com.zaldevel.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldevel.commutils.BitmapUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Row holder of CommonAdapter: inflates the row once, caches its views by id, and loads local
 * pictures as thumbnails in the background (memory-cached, and never shown in a row that has
 * meanwhile been reused for another picture).
 */
public class ViewHolder {

    /**
     * The budget is an eighth of the VM's maximum heap, in bytes, e.g. 256 MB gives 32 MB. The min
     * keeps the cast to int from overflowing.
     */
    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Counts bytes so that sizes match the byte budget, e.g. 200x200 ARGB_8888 is
                    // 800 bytes per row times 200 rows = 160000.
                    return value.getRowBytes() * value.getHeight();
                }
            };
    private static final ExecutorService sLoader = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            // Daemon threads do not keep the JVM alive.
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // The tag is what get() reads back when this view is recycled.
        mConvertView.setTag(this);
    }

    /** The holder of convertView, or a new row when there is none to reuse. */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        // Assumes convertView was made by this class for the same layout; otherwise the tag is not
        // a ViewHolder.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            // Caches the lookup, so findViewById runs once per id for each row view.
            mViews.put(viewId, view);
        }
        return view;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ((ImageView) getView(viewId)).setImageResource(resId);
        return this;
    }

    /** Shows a thumbnail of the local picture at localPath, loading it in the background. */
    public ViewHolder setImageByUrl(int viewId, final String localPath) {
        final ImageView iv = (ImageView) getView(viewId);
        // Tagging before any return means a load still pending for an earlier path is ignored once
        // this row shows another path.
        iv.setTag(localPath);
        Bitmap cached = sCache.get(localPath);
        if (cached != null) {
            iv.setImageBitmap(cached);
            return this;
        }
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = BitmapUtil.getthumbnailimage(localPath);
                // A failed decode leaves whatever image the view already had.
                if (bm == null) {
                    return;
                }
                sCache.put(localPath, bm);
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been reused for another path while decoding, so a
                        // stale bitmap is dropped; it stays cached for later use.
                        if (localPath.equals(iv.getTag())) {
                            iv.setImageBitmap(bm);
                        }
                    }
                });
            }
        });
        return this;
    }
}
