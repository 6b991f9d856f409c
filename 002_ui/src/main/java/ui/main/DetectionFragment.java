/*
 * Builds a screen of four entries that each open part of a separate forum app when it is
 * installed. When it is missing, they copy that app's bundled APK out of the assets and launch the
 * system installer. onResume refreshes the new badge ivNew from whether the forum package is
 * present. Only the forum entry also runs getLoadForm, which requests the version for app ID
 * 200002 on a background thread and hands the result to getVerHandler. Its success callback
 * compares the reply's version with the installed forum version and, if they differ, offers a
 * dialog that starts UpdateService with the reply's download address.
 */
package ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.ForumHelper;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.pluginclass.UpdateService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DetectionFragment extends Fragment {

    LinearLayout detection_Layout_sys;
    LinearLayout detection_Layout_wdhy;
    LinearLayout detection_Layout_lb;
    LinearLayout detection_Layout_wddh;
    /**
     * Created in onCreateView; getLoadForm posts to it, so the view must exist before any version
     * check runs.
     */
    HttpHandler getVerHandler = null;
    /**
     * Visible only while the forum app is missing; initForumInstall sets it on each resume.
     */
    ImageView ivNew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.main_detection, container,
                false);
        ivNew = (ImageView) convertView.findViewById(R.id.ivNew);
        getVerHandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // A null reply makes obj.toString() throw, and that exception is swallowed here,
                // so no dialog and no error are shown.
                try {
                    // Server reply has the form "version#downloadUrl"
                    final String[] slValue = obj.toString().split("#");
                    // The reply is compared against the version of the separate forum package, not
                    // this app: for a reply "3.1#X" and an installed "3.0" the dialog appears,
                    // while an equal string shows nothing.
                    String getBeginVer = CommFunClass.getAppVerName(
                            getActivity(), "com.zaldevel.forum");
                    if (!slValue[0].toString().equals(getBeginVer)) {
                        // The install action is on the negative button, and the positive button's
                        // listener does nothing, so that button only closes the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("安装")
                                .setMessage("e讯聊吧有新版本，需要安装吗？")
                                .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setNegativeButton("安装", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent updateIntent = new Intent(getActivity(), UpdateService.class);
                                updateIntent.putExtra("AppName", getString(R.string.from_detection_lb));
                                // slValue is final so this listener can read the download address
                                // when the button is pressed, after the callback has returned.
                                updateIntent.putExtra("DownUrl", slValue[1]);
                                updateIntent.putExtra("DownID", "200002");
                                getActivity().startService(updateIntent);
                            }
                        }).show();
                    }
                } catch (Exception e) {

                }
            }

            // Failures are ignored; the version check on this screen shows no progress dialog, so
            // there is nothing to hide.
            @Override
            public void mHandlerFair(boolean ifHideProgress) {

            }
        });
        // Each of the four entries checks that the forum package is installed and falls back to
        // InstallForum, so a tap on any of them can trigger the APK copy.
        detection_Layout_sys = (LinearLayout) convertView.findViewById(R.id.detection_Layout_sys);
        detection_Layout_sys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
                    ForumHelper.OpenEWM(v.getContext());
                } else {
                    InstallForum();
                }

            }
        });
        detection_Layout_wdhy = (LinearLayout) convertView.findViewById(R.id.detection_Layout_wdhy);
        detection_Layout_wdhy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
                    ForumHelper.OpenFriend(v.getContext());
                } else {
                    InstallForum();
                }
            }
        });
        detection_Layout_lb = (LinearLayout) convertView.findViewById(R.id.detection_Layout_lb);
        detection_Layout_lb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
                        ForumHelper.OpenForum(v.getContext());
                        // The version check runs only after the forum has been opened from this
                        // entry; the other entries never check for forum updates.
                        getLoadForm();
                    } else {
                        InstallForum();
                    }
                } catch (Exception ex) {
                    // Failures from opening the forum or starting the check go to the system log
                    // helper and are not shown to the user.
                    CommFunClass.addSyslog("openforum:" + ex.getMessage());
                }
            }
        });
        detection_Layout_wddh = (LinearLayout) convertView.findViewById(R.id.detection_Layout_wddh);
        detection_Layout_wddh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ForumHelper.isAppInstalled(v.getContext(), "com.zaldevel.forum")) {
                    ForumHelper.OpenMyChat(v.getContext());
                } else {
                    InstallForum();
                }
            }
        });
        return convertView;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the badge clears when the user comes back after installing the
        // forum app.
        initForumInstall();
        super.onResume();
    }

    public void initForumInstall() {
        if (ForumHelper.isAppInstalled(getActivity(), "com.zaldevel.forum")) {
            ivNew.setVisibility(View.GONE);
        } else {
            ivNew.setVisibility(View.VISIBLE);
        }
    }

    // Copies the bundled forum APK to the SD card and opens the installer
    private void InstallForum() {
        AssetManager assetManager = GlobalApp.getGlobalApp().getAssets();
        try {
            String fileName = "ZaldevelForum.apk";
            // The APK goes into a download folder under the shared SD-card directory, and the
            // installer later opens it from the same path.
            String newFileDir = BaseApplication.SDcardCommDir + "/download/";
            File mediaStorageDir = new File(newFileDir);
            // If the folder cannot be created, the FileOutputStream below throws and the outer
            // catch reports the error as a toast.
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();// 如果不存在，创建一个文件夹
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(fileName);
                fileName = newFileDir + fileName;
                // Opening the output truncates any earlier copy, so each call rewrites the whole
                // APK.
                out = new FileOutputStream(fileName);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in chunks of up to 1024 bytes; read returns -1 at the end of the asset,
                // which ends the loop, and only the bytes actually read are written.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } finally {
                // The nested finally closes the output even when closing the input throws, so both
                // streams are released before the error escapes.
                try {
                    if (in != null) in.close();
                } finally {
                    if (out != null) out.close();
                }
            }
            Intent intent = new Intent();
            // Starts the installer in a new task rather than inside this activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // The path is rebuilt from the directory and name because fileName now holds the full
            // path; the APK MIME type makes the system route the file to its package installer.
            intent.setDataAndType(Uri.fromFile(new File(newFileDir + "ZaldevelForum.apk")), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception ex) {
            // Any failure in the copy or the launch is logged and shown as a short toast with the
            // exception text, with no retry.
            Log.e("InstallForum", "install failed", ex);
            Toast.makeText(GlobalApp.getGlobalApp(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    private void getLoadForm() {
        // Follows the same request pattern as the about screen's check, but with AppID 200002 and
        // without a progress dialog.
        new Thread() {
            String inputStr = null;

            public void run() {
                int iReturnCode = 0;

                try {
                    // When the cached state says offline, the code is -1 and no connection is
                    // opened.
                    if (NetworkUtils.getCacheNetState()) {
                        // 连接服务器并获取返回值
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        String urlstr;

                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("AppID", "200002");

                        urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "/GetAppVer/"
                                + CommFunClass.getHttpRequestXML(mapPost);

                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setRequestMethod("POST");
                        // Only reading is limited, to 5000 ms; the connect step keeps its default
                        // timeout.
                        conn.setReadTimeout(5000);
                        // Non-200 replies give -4 and leave inputStr null.
                        if (conn.getResponseCode() == 200) {// 连接成功

                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);// 取返回值
                            iReturnCode = 1;
                        } else {
                            iReturnCode = -4;
                        }
                    } else {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // The code and reply are posted to getVerHandler for the callbacks set up in
                // onCreateView.
                Message httpMessage = getVerHandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                getVerHandler.sendMessage(httpMessage);
            }
        }.start();
    }

}
