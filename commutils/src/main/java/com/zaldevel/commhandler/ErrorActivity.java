/*
 * Screen that shows with an error text taken from the Error intent extra and lets the user close
 * it or upload that text as feedback. The upload runs on a background thread, which builds a
 * request from the manifest RelateApp meta-data, BaseApplication phone info and the URL-encoded
 * text. It sends the request as an HTTP POST and posts an outcome code to postHandler. HttpHandler
 * then calls back on the main thread: mHandlerFair may hide the progress, and mHandlerSuccess
 * shows a toast and finishes the activity.
 */
package com.zaldevel.commhandler;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.commutils.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ErrorActivity extends BaseActivity {
    /**
     * Created in onCreate before any click can start the upload; the upload thread reads it to
     * post its result.
     */
    HttpHandler postHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        final String bugContent = getIntent().getStringExtra("Error");
        Button btnExitApp = (Button) findViewById(R.id.btnExitApp);
        btnExitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button btnPostError = (Button) findViewById(R.id.btnPostError);
        btnPostError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPostFeedBack(bugContent);
            }
        });
        // Constructed on the main thread, so its callbacks run there and may touch the UI.
        postHandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                CommFunClass.showShortToast(ErrorActivity.this, getString(R.string.feedback_error));
                ErrorActivity.this.finish();
                if (returnCode == 999100) hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                // ifHideProgress is true when msg.obj is null, which holds for every failure sent
                // by getPostFeedBack, so the progress is hidden.
                if (ifHideProgress) hiddenProgress();
            }
        });
    }

    /**
     * Outcome codes put in msg.what are 999100 when the server replies HTTP 200 with a body of
     * exactly "true", and -2 for any other body. A non-200 status gives -4, a false
     * getCacheNetState() gives -1, and any exception gives -3. msg.obj is "true" only in the first
     * case and null otherwise.
     */
    private void getPostFeedBack(final String error) {
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            @Override
            public void run() {
                String s = null;
                int iReturnCode;
                HttpURLConnection conn = null;
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        // RelateApp is read from this activity's own manifest meta-data; if none
                        // is declared, metaData is null and the exception path gives -3.
                        ActivityInfo info = getPackageManager().
                                getActivityInfo(getComponentName(),
                                        PackageManager.GET_META_DATA);
                        Map<String, String> mapPost = new HashMap<>();
                        mapPost.put("RelateApp", info.metaData.getString("RelateApp"));
                        mapPost.put("DeviceId", BaseApplication.phoneinfo.DeviceId);
                        mapPost.put("SDK", BaseApplication.phoneinfo.SDK);
                        mapPost.put("Model", BaseApplication.phoneinfo.Model);
                        mapPost.put("Release", BaseApplication.phoneinfo.Release);
                        mapPost.put("Phone", "13900000000");
                        // Only the feedback text is URL-encoded; the other values are added as
                        // they are.
                        mapPost.put("FContent", URLEncoder.encode(error, "utf-8"));
                        String urlstr = "http://feedback.example/index.php/Admin/AppItf/Feedback/"
                                + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            String inputStr = CommFunClass.getUTF8String(inputStream);
                            if (inputStr.equals("true")) {
                                s = inputStr;
                                iReturnCode = 999100;
                            } else iReturnCode = -2;
                        } else iReturnCode = -4;
                    } else iReturnCode = -1;
                } catch (Exception e) {
                    iReturnCode = -3;
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including exceptions, so the connection is released
                    // before the result is posted.
                    if (conn != null) conn.disconnect();
                }
                // Sent after the try block whatever the outcome, so the handler receives exactly
                // one message per upload.
                Message httpMessage = postHandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = s;
                postHandler.sendMessage(httpMessage);
            }
        }.start();
    }
}
