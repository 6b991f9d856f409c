/*
 * onCreate clears the shared selection, binds the views and click handlers, and starts a worker
 * thread that scans the MediaStore. The worker posts the folders back through mHandler, so
 * mFolders and the views change only on the UI thread. showFolder gives the grid a fresh adapter
 * for each folder. The folder popup is built once, over the same mFolders list. The picks live in
 * ImageLoaderQYZPAdapter.mSelectedImage, which Done copies into the result.
 */
package com.zaldevel.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;
import com.zaldevel.commutils.SerializableList;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app album picker. Lists the pictures that the MediaStore knows, grouped by folder; the
 * folder with the most pictures is shown first and the bottom bar switches folders. Extra
 * "MaxPhotoNum" (int, default 3) caps the selection. "Done" returns RESULT_OK with extra
 * "urlList" = SerializableList of the chosen full paths; back, or done with nothing chosen,
 * returns RESULT_CANCELED.
 */
public class ImageLoaderActivity extends Activity {

    /** One picture folder: its path and the names of its pictures, newest first. */
    private static class ImageFolder {
        /**
         * Absolute path of the folder, taken from File.getAbsolutePath.
         */
        String dir;
        List<String> names = new ArrayList<String>();

        String getName() {
            // Keeps the text after the last '/', e.g. "/sdcard/DCIM/Camera" gives "Camera"; with
            // no '/', lastIndexOf returns -1 and the whole string is kept.
            return dir.substring(dir.lastIndexOf('/') + 1);
        }
    }

    private final List<ImageFolder> mFolders = new ArrayList<ImageFolder>();
    private final Handler mHandler = new Handler();
    private int mMaxPhotoNum;
    private GridView mGridView;
    private TextView mChooseDir;
    private TextView mTotalCount;
    private TextView mEnter;
    private PopupWindow mDirPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_loader);
        // Without the extra, the cap is 3; setEnterText needs this value, so it is read before the
        // label is first set.
        mMaxPhotoNum = getIntent().getIntExtra("MaxPhotoNum", 3);
        // The selection is static in the adapter; a new pick starts empty.
        ImageLoaderQYZPAdapter.mSelectedImage.clear();

        mGridView = (GridView) findViewById(R.id.id_gridView);
        mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
        mTotalCount = (TextView) findViewById(R.id.id_total_count);
        mEnter = (TextView) findViewById(R.id.id_enter);
        setEnterText(0);

        findViewById(R.id.id_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the static selection, so the result does not change if the selection is
                // cleared later.
                List<String> chosen = new ArrayList<String>(ImageLoaderQYZPAdapter.mSelectedImage);
                // Nothing chosen is reported like back, so the caller gets no urlList.
                if (chosen.isEmpty()) {
                    setResult(RESULT_CANCELED);
                } else {
                    Intent data = new Intent();
                    data.putExtra("urlList", new SerializableList(chosen));
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
        findViewById(R.id.id_bottom_ly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirPopup(v);
            }
        });

        // The MediaStore query may take a while: run it off the UI thread.
        new Thread() {
            @Override
            public void run() {
                final List<ImageFolder> folders = scanImages();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and refills the list in place, because the popup's adapter holds
                        // this same list object.
                        mFolders.clear();
                        mFolders.addAll(folders);
                        ImageFolder biggest = null;
                        for (ImageFolder f : mFolders) {
                            // Strict '>' keeps the earlier folder on a tie, e.g. A(5) then B(5)
                            // gives A; earlier folders are those whose newest picture is more
                            // recent.
                            if (biggest == null || f.names.size() > biggest.names.size()) {
                                biggest = f;
                            }
                        }
                        // biggest stays null when no picture was found, and showFolder then shows
                        // the empty state.
                        showFolder(biggest);
                    }
                });
            }
        }.start();
    }

    /** Called by the grid adapter after each (de)selection. */
    public void setEnterText(int selectedCount) {
        // E.g. 2 picked with a cap of 3 shows "(2/3)" after the label text.
        mEnter.setText("完成(" + selectedCount + "/" + mMaxPhotoNum + ")");
    }

    private List<ImageFolder> scanImages() {
        // LinkedHashMap keeps folders in the order in which they first appear; with the cursor
        // sorted newest first, that is the order of each folder's newest picture.
        Map<String, ImageFolder> byDir = new LinkedHashMap<String, ImageFolder>();
        Cursor cursor = null;
        try {
            // Asks only for the file path column, and only for JPEG and PNG rows.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                    new String[]{"image/jpeg", "image/png"},
                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                File parent = path == null ? null : new File(path).getParentFile();
                // Rows with a null path, or a path without a parent folder, are skipped.
                if (parent == null) {
                    continue;
                }
                ImageFolder folder = byDir.get(parent.getAbsolutePath());
                if (folder == null) {
                    folder = new ImageFolder();
                    folder.dir = parent.getAbsolutePath();
                    byDir.put(folder.dir, folder);
                }
                // Every folder gets its first name as soon as it is created, so names is never
                // empty; the popup's names.get(0) depends on this.
                folder.names.add(new File(path).getName());
            }
        } catch (RuntimeException e) {
            // A failed query is logged, and the folders collected so far are still returned.
            CommFunClass.LogE(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<ImageFolder>(byDir.values());
    }

    private void showFolder(ImageFolder folder) {
        if (folder == null) {
            mChooseDir.setText("");
            mTotalCount.setText("0" + getString(R.string.str_picount));
            CommFunClass.showShortToast(this, "没有找到图片");
            return;
        }
        // Each folder gets a new adapter with its names and directory; the static selection is not
        // cleared here, so picks survive a switch of folder.
        ImageLoaderQYZPAdapter adapter = new ImageLoaderQYZPAdapter(this, folder.names,
                R.layout.imageloader_grid_item, folder.dir);
        adapter.setMaxPicCount(mMaxPhotoNum);
        mGridView.setAdapter(adapter);
        mChooseDir.setText(folder.getName());
        mTotalCount.setText(folder.names.size() + getString(R.string.str_picount));
    }

    /** Folder list above the bottom bar; picking one shows its pictures. */
    private void showDirPopup(View anchor) {
        // Before the scan has posted its results, or when it found nothing, there is nothing to
        // list.
        if (mFolders.isEmpty()) {
            return;
        }
        // Built on the first tap only; later taps reuse the popup and its adapter.
        if (mDirPopup == null) {
            View content = LayoutInflater.from(this).inflate(R.layout.imageloader_list_dir, null);
            ListView list = (ListView) content.findViewById(R.id.id_list_dir);
            list.setAdapter(new CommonAdapter<ImageFolder>(this, mFolders, R.layout.imageloader_list_dir_item) {
                @Override
                public void convert(ViewHolder helper, ImageFolder item) {
                    // Sets a placeholder first, so a reused row does not keep the previous
                    // folder's cover while the thumbnail loads.
                    helper.setImageResource(R.id.id_dir_item_image, R.drawable.pic_dir);
                    // The cover is the folder's first name, which is its newest picture.
                    helper.setImageByUrl(R.id.id_dir_item_image, item.dir + "/" + item.names.get(0));
                    ((TextView) helper.getView(R.id.id_dir_item_name)).setText(item.getName());
                    ((TextView) helper.getView(R.id.id_dir_item_count)).setText(
                            item.names.size() + getString(R.string.str_picount));
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A list position equals an mFolders index, because the adapter wraps that
                    // same list.
                    showFolder(mFolders.get(position));
                    mDirPopup.dismiss();
                }
            });
            mDirPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDisplayMetrics().heightPixels * 7 / 10, true);
            mDirPopup.setBackgroundDrawable(new ColorDrawable(0xffffffff));
            // The background and outside-touch setting let a tap outside the popup close it.
            mDirPopup.setOutsideTouchable(true);
        }
        // With BOTTOM gravity, the y offset raises the popup by the anchor's height, so it sits
        // just above the bottom bar.
        mDirPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }
}
