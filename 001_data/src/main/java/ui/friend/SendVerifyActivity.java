/*
 * Sends a friend request with a verification message to the user whose ID and name arrive as
 * intent extras. Pressing send, when the message is non-empty, shows a progress dialog and starts
 * a worker thread that posts the request and hands its result to an HttpHandler. The handler's
 * success callback treats any reply other than "false" or empty as an ID. It passes that ID to a
 * second, fire-and-forget request that notifies the friend, then closes the screen; the progress
 * dialog is hidden on both callbacks.
 */
package ui.friend;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.calverio.GlobalApp;

import com.zaldevel.baseclass.BaseActivity;
import com.zaldevel.commhandler.HandlerCallback;
import com.zaldevel.commhandler.HttpHandler;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.NetworkUtils;
import com.zaldevel.forum.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendVerifyActivity extends BaseActivity {
    //声明view变量
    TextView tvBack;
    TextView tvShortName;
    EditText edtSendVerify;
    /**
     * Enabled flow: the message field is filled with a default that includes the user's nickname,
     * so sending works without typing.
     */
    Button btnSend;
    //声明变量
    String FriendID,FriendName;
    //httphandle
    HttpHandler addFriendhandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_sendverify);

        //获得全局对象
        GlobalApp gApp=GlobalApp.getGlobalApp();
        //加载变量
        FriendID=this.getIntent().getStringExtra("FriendID");
        // Both extras are used as given; FriendID goes into both the request and the later
        // notification.
        FriendName=this.getIntent().getStringExtra("FriendName");

        //加载view
        tvShortName=(TextView)findViewById(R.id.tvShortName);
        tvShortName.setText(FriendName);

        //验证信息
        edtSendVerify = (EditText)findViewById(R.id.edtSendVerify);
        edtSendVerify.setText("我是"+gApp.GetAppConfig().getShortName());

        tvBack=(TextView)findViewById(R.id.tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty message is refused; whitespace-only text is sent.
                if(edtSendVerify.getText().toString()==null||"".equals(edtSendVerify.getText().toString())){
                    CommFunClass.showShortToast(SendVerifyActivity.this, "验证内容为空！");
                }
                else{
                    setAddFriend();
                }
            }
        });

        //申请结果处理
        addFriendhandler = new HttpHandler(new HandlerCallback() {
            @Override
            public void mHandlerSuccess(Object obj, int returnCode) {
                // "false" or an empty body counts as a failed request and the screen stays open
                // for another try.
                if (obj.toString().equals("false")||obj.toString().equals("")) {
                    CommFunClass.showShortToast(SendVerifyActivity.this, "发送申请失败！");
                }
                else{
                    // The reply body itself is forwarded as the SysID for the notification
                    // request.
                    String SysID=obj.toString();
                    setPushFriend(SysID);
                    finish();
                }
                // Runs after finish() too, so the progress dialog is dismissed before the screen
                // closes.
                hiddenProgress();
            }

            @Override
            public void mHandlerFair(boolean ifHideProgress) {
               hiddenProgress();
            }
        });

    }

    /**
     * Builds the request on a new thread and reports back through addFriendhandler. The codes are
     * 1 for an HTTP 200 with the body, -1 for no cached network, -4 for a non-200 status, and -3
     * for any exception.
     */
    private void setAddFriend() {
        showProgress(getString(com.zaldevel.ewm.R.string.Network_postpgstring));
        new Thread() {
            @Override
            public void run() {
                int iReturnCode = -2;
                // Stays "0" unless the status was 200, so failure paths still send a non-null
                // body.
                String getHttpObj="0";
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        // The message is URL-encoded as UTF-8 because it is placed in the URL path
                        // together with the sender and friend IDs.
                        mapPost.put("Remark", URLEncoder.encode(edtSendVerify.getText().toString(), "utf-8"));
                        mapPost.put("MSysID", gApp.GetAppConfig().getSysID());
                        mapPost.put("FriendID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/setAddFriend/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        if (conn.getResponseCode() == 200) {
                            // 获取响应的输入流对象
                            InputStream inputStream = conn.getInputStream();
                            getHttpObj = CommFunClass.getUTF8String(inputStream);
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

                Message httpMessage = addFriendhandler.obtainMessage();
                httpMessage.what = iReturnCode;
                httpMessage.obj = getHttpObj;
                addFriendhandler.sendMessage(httpMessage);
            }
        }.start();
    }

    /**
     * Its result is never reported and failures are only printed, so closing the screen right
     * after starting it does not depend on its outcome.
     */
    private void setPushFriend(final String pSysID) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (NetworkUtils.getCacheNetState()) {
                        GlobalApp gApp = GlobalApp.getGlobalApp();
                        Map<String, String> mapPost = new HashMap<String, String>();
                        mapPost.put("SysID", pSysID);
                        mapPost.put("FriendID", FriendID);
                        String urlstr = gApp.GetAppConfig().getGetFriendUrl() + "/pushAF/" + CommFunClass.getHttpRequestXML(mapPost);
                        URL url = new URL(urlstr);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(5000);

                        // Reading the status code is what makes HttpURLConnection send the
                        // request; the response itself is ignored.
                        conn.getResponseCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
