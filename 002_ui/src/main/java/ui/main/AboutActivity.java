/*
 * Shows the installed version of this app on an about screen and lets the user check a server for
 * a newer one. Tapping the check-update row calls getAppNewVer, which starts a background thread
 * that requests the version for app ID 200001 and passes a result code and the reply text to
 * abouthandler. The success callback splits the reply at '#' and compares the first part with the
 * version read in onCreate. It then rewires the same row: a match makes later taps show a toast,
 * and a mismatch makes them start UpdateService with the second part as the download address.
 * onCreate must run first, since it builds abouthandler and reads the current version.
 */
package ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;
import com.zaldevel.pluginclass.UpdateService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity {
    TextView tvAppVerName;
    TextView tvBack;
    ImageView img_check_update;
    TextView tv_check_update;
    LinearLayout layout_check_update;
    HttpHandler abouthandler = null;
    private ImageView ivNew;
    /**
     * Installed version name, read once in onCreate; the success callback compares the server's
     * version against this exact string.
     */
    private String getBeginVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        img_check_update = (ImageView) findViewById(R.id.img_check_update);
        layout_check_update = (LinearLayout) findViewById(R.id.layout_check_update);
        // This first listener is replaced in mHandlerSuccess once a reply arrives, so what a tap
        // does depends on the last completed check.
        layout_check_update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getAppNewVer();
            }
        });
        ivNew = (ImageView) findViewById(R.id.ivNew);

        // The version is read for the package name given here, and that same string is shown and
        // later compared.
        getBeginVer = CommFunClass
                .getAppVerName(this, "com.zaldevel.jzplatform");
        tvAppVerName = (TextView) findViewById(R.id.tvAppVerName);
        tvAppVerName.setText(getString(com.zaldevel.commutils.R.string.ver_currentver) + getBeginVer);

        tv_check_update = (TextView) findViewById(R.id.tv_check_update);
        abouthandler = new HttpHandler(new HandlerCallback() {


            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Server reply has the form "version#downloadUrl"
                final String[] slValue = obj.toString().split("#");
                // The comparison is an exact string match: a reply of "2.0#X" against an installed
                // "2.0" hides the new-version badge, while "2.0.0#X" against "2.0" counts as a
                // different version and offers the download.
                if (slValue[0].toString().equals(getBeginVer)) {
                    ivNew.setVisibility(View.GONE);
                    layout_check_update
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommFunClass
                                            .showShortToast(
                                                    AboutActivity.this,
                                                    getString(com.zaldevel.commutils.R.string.ver_newappver));
                                }
                            });
                } else {
                    ivNew.setVisibility(View.VISIBLE);
                    tv_check_update.setText(getResources().getString(
                            com.zaldevel.commutils.R.string.ver_downupdte));
                    img_check_update.setImageResource(R.drawable.download24);

                    // The download address is stored on the view itself so the listener below can
                    // read it back through v.getTag() when the row is tapped.
                    layout_check_update.setTag(slValue[1]);
                    layout_check_update
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent updateIntent = new Intent(
                                            AboutActivity.this,
                                            UpdateService.class);
                                    updateIntent
                                            .putExtra(
                                                    "AppName",
                                                    getResources()
                                                            .getString(
                                                                    com.zaldevel.locsdk.R.string.app_name));
                                    updateIntent.putExtra("DownUrl", v.getTag()
                                            .toString());
                                    // The same ID that the version request sent as AppID is passed
                                    // on with the download request.
                                    updateIntent.putExtra("DownID", "200001");
                                    startService(updateIntent);
                                }
                            });
                }

                // Runs after either branch, so the progress dialog opened by getAppNewVer closes
                // once a reply has been handled.
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                // The progress dialog only closes when the failure callback is told to; otherwise
                // it stays on screen.
                if (ifHideProgress) {
                    hiddenProgress();
                }
            }
        });

    }

    private void getAppNewVer() {
        // The progress shown here stays until a handler callback hides it, because the thread
        // below never touches the views.
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            // Stays null unless the server answers with HTTP 200, so every other outcome passes a
            // null reply.
            String inputStr = null;

            public void run() {
                int iReturnCode = 0;

                try {
                    // Uses the cached network state, so when the device is marked offline no
                    // connection is attempted and the code is -1.
                    if (NetworkUtils.getCacheNetState()) {
                        // 连接服务器并获取返回值
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        String urlstr;

                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("AppID", "200001");

                        // The parameter map is turned into a request string and appended to the
                        // URL path; nothing is written to the request body even though the method
                        // is POST.
                        urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "/GetAppVer/"
                                + CommFunClass.getHttpRequestXML(mapPost);

                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        // Only reading is bounded, to 5000 ms; no connect timeout is set here, so
                        // the connection attempt uses the platform default.
                        conn.setReadTimeout(5000);
                        // Any status other than 200, including other 2xx codes, gives -4.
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
                    // Every exception, from a malformed URL to a failed read, ends up as -3.
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // The result code and reply are posted through abouthandler rather than calling
                // the callbacks from this thread.
                Message httpMessage = abouthandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                abouthandler.sendMessage(httpMessage);
            }
        }.start();
    }

}
