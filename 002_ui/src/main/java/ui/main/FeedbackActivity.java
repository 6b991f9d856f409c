/*
 * Collects a feedback text and an optional mobile number and sends them, with device details, to
 * the server's Feedback endpoint. The post button checks that the text is not empty; postFeedback
 * then shows a progress dialog and sends the request from a background thread, passing a result
 * code and the reply to feedbackhandler. Its success callback clears both fields, shows a success
 * toast and closes the screen. The failure callback only closes the progress dialog when its flag
 * is set.
 */
package ui.main;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.jzplatform.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
    TextView tvBack;
    Button btnPost;
    EditText edtContext;
    EditText edtMobile;
    HttpHandler feedbackhandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        edtContext = (EditText) findViewById(R.id.edtContext);
        edtMobile = (EditText) findViewById(R.id.edtMobile);
        tvBack = (TextView) findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        btnPost = (Button) findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty text is refused; a text made only of spaces passes and
                // is sent.
                if (edtContext.getText().toString().equals("")) {
                    CommFunClass.showShortToast(FeedbackActivity.this,
                            getString(R.string.from_feedback_noconnent));
                } else {
                    postFeedback();
                }
            }
        });

        feedbackhandler = new HttpHandler(new HandlerCallback() {

            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // Clears both fields, shows the toast and finishes; hiddenProgress still runs
                // after finish, so the dialog opened in postFeedback is closed.
                edtContext.setText("");
                edtMobile.setText("");
                CommFunClass.showShortToast(FeedbackActivity.this,
                        getString(R.string.from_feedback_success));
                finish();
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
                // When the flag is false the progress dialog stays up.
                if (ifHideProgress) {
                    hiddenProgress();
                }
            }
        });
    }

    private void postFeedback() {
        showProgress(getString(R.string.Network_postpgstring));
        new Thread() {
            String inputStr = null;

            public void run() {

                int iReturnCode = 0;

                try {
                    if (NetworkUtils.getCacheNetState()) {
                        // 连接服务器并获取返回值
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        String urlstr;
                        // Device details come from the phone information held on BaseApplication
                        // and go with every report.
                        CommFunClass.PhoneInfo pInfo = BaseApplication.phoneinfo;

                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("RelateApp", "JzPlatform");
                        mapPost.put("DeviceId", pInfo.DeviceId);
                        mapPost.put("SDK", pInfo.SDK);
                        mapPost.put("Model", pInfo.Model);
                        mapPost.put("Release", pInfo.Release);
                        // The phone number is sent as typed, possibly empty, while only the
                        // content below is URL-encoded, so spaces or '&' in the content cannot
                        // break the URL string.
                        mapPost.put("Phone", edtMobile.getText().toString());
                        mapPost.put("FContent",
                                URLEncoder.encode(edtContext.getText().toString(),
                                        "utf-8"));

                        // All parameters travel in the URL path through the request string;
                        // nothing is written to the POST body.
                        urlstr = gApp.GetAppConfig().getGetMainUrl()
                                + "/Feedback/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        conn.setRequestMethod("POST");
                        // Reading is limited to 5000 ms; the connect step uses the default
                        // timeout.
                        conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {// 连接成功

                            InputStream inputStream = conn.getInputStream();
                            inputStr = CommFunClass.getUTF8String(inputStream);// 取返回值
                            // Success needs the reply to equal "true" exactly, so "True" or "ok"
                            // count as a refusal and give -2.
                            if (inputStr.equals("true")) {
                                iReturnCode = 1;
                            } else {
                                // A refusal keeps the form; a null obj hides the progress.
                                iReturnCode = -2;
                                inputStr = null;
                            }
                        } else {
                            iReturnCode = -4;
                        }
                    } else {
                        iReturnCode = -1;
                    }
                } catch (Exception e) {
                    // Every exception, including from the URL encoding or the connection, gives
                    // -3.
                    iReturnCode = -3;
                    e.printStackTrace();
                }
                // The code and reply are posted to feedbackhandler rather than calling its
                // callbacks from this thread.
                Message httpMessage = feedbackhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = inputStr;
                feedbackhandler.sendMessage(httpMessage);
            }
        }.start();

    }
}
