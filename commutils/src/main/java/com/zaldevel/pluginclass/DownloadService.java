package com.zaldevel.pluginclass;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;

import java.io.File;

/**
 * Downloads a forum resource file (extras FileName as CharSequence, FileExt, DownUrl, DownID) to
 * the "download" folder of the common folder as "FileName.FileExt", with the same progress
 * notification as UpdateService. When done, tapping the notification opens the file.
 */
public class DownloadService extends UpdateService {

    @Override
    protected String getTitle(Intent intent) {
        return String.valueOf(intent.getCharSequenceExtra("FileName"));
    }

    @Override
    protected File getTargetFile(Intent intent) {
        // A title may hold a '/', which would make a sub-folder.
        String name = getTitle(intent).replace('/', '_') + "." + intent.getStringExtra("FileExt");
        return new File(BaseApplication.SDcardCommDir + "/download", name);
    }

    @Override
    protected Intent getOpenIntent(File file) {
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onDownloaded(File file) {
        CommFunClass.showShortToast(getString(R.string.ver_downsuccess) + ": " + file.getPath());
    }
}
