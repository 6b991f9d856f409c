/*
 * Writes two small PNG files and opens ImageBrowserActivity with their comma-joined paths in imgs
 * and 1 in index. It then checks that the pager has two pages and starts on the second, and that
 * viewGroup has one child per picture.
 */
package com.zaldevel.imagebrowser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.zaldevel.jzplatform.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserActivityTest {
    /**
     * Writes a 4x4 PNG into the cache directory and returns its absolute path, so the browser has
     * real local files to decode.
     */
    private String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void showsTwoLocalPicturesWithTheSecondSelected() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageBrowserActivity.class)
                .putExtra("imgs", picture("a.png") + "," + picture("b.png")).putExtra("index", 1);
        ImageBrowserActivity activity = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpPic);
        assertEquals(2, pager.getAdapter().getCount());
        // The index is zero-based, so 1 selects the second picture.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.viewGroup)).getChildCount());
    }
}
